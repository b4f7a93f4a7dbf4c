/*
 * Runs one background fetch per execute. doInBackground reads the page into memory, parse takes
 * the body text and splits it into six numbers and a title, and onPostExecute hands the outcome to
 * the listener on the main thread. Failures are not thrown across threads: fail stores the text
 * and code in fields and returns null, and onPostExecute reads those fields when the result is
 * null. An AsyncTask runs only once, so each fetch needs a new Downloader.
 */
package com.solneria.lyrics;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (7.html) of a live stream's server and reads its one line:
 * current listeners, stream status, peak, maximum, unique listeners, bitrate, song title.
 * The result, or the error with its text and code, goes to the listener on the main thread.
 */
public class Downloader extends AsyncTask<String, Void, DownloadResult> implements TrackInfoTask {

    /**
     * Codes given to onError: the page is not a status page (-1, text = the page), it could not be
     * fetched (-2, text = the error), its line is short or has a non-number field (-3, text = the page).
     */
    public interface DownloadListener {
        void onResult(DownloadResult result);
        void onError(String data, int code);
    }

    /**
     * DOTALL lets the body span line breaks. The greedy group reaches the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    private String errorData;
    private int errorCode;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        String page;
        // Resolving the absolute path "/7.html" against the stream address drops the address's own
        // path and query, keeping only scheme, host and port.
        try {
            // The status page sits at the root of the stream's server, e.g. http://host:8000/7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The raw bytes are collected first and decoded once, so a multibyte character
                // split across two reads stays intact.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                page = out.toString("UTF-8");
            } finally {
                // Disconnect runs even when reading throws; that IOException is still caught below
                // as code -2.
                connection.disconnect();
            }
        } catch (IOException e) {
            // e.toString() gives the exception class as well as its message.
            return fail(e.toString(), -2);
        }
        return parse(page);
    }

    /**
     * Null, with errorData and errorCode set, when the page is not a well-formed status page.
     */
    DownloadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) return fail(page, -1);
        // The limit of 7 keeps commas in the song title inside the last field. For example
        // "5,1,10,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = body.group(1).split(",", 7);
        // Fewer than six commas means a field is missing.
        if (fields.length < 7) return fail(page, -3);
        int[] numbers = new int[6];
        try {
            // Only the first six fields must be numbers, and trim allows spaces around the commas.
            // The title is kept as sent, without trimming.
            for (int i = 0; i < 6; i++) numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return fail(page, -3);
        }
        // The field order is current, status, peak, max, unique, bitrate, title.
        return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
    }

    /**
     * Returns null so callers can write return fail(...). AsyncTask runs onPostExecute after
     * doInBackground, so the fields are set before the main thread reads them.
     */
    private DownloadResult fail(String data, int code) {
        errorData = data;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // A null result always comes from fail, so errorData and errorCode are set whenever this
        // branch is taken.
        if (result != null)
            listener.onResult(result);
        else
            listener.onError(errorData, errorCode);
    }
}
