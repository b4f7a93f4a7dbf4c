package com.solneria.lyrics;

import java.io.File;
import java.net.Socket;

/**
 * Starts the stand-in podcast host (a plain static HTTP server over stubs/host) on localhost,
 * unless one already answers there.
 */
public final class StubHost {

    public static final int PORT = 8765;
    public static final String URL = "http://localhost:" + PORT + "/";
    private static Process process;

    public static synchronized void start() throws Exception {
        // Nothing is launched if this JVM already started the server or something already accepts
        // connections on the port.
        if (process != null || answers()) {
            return;
        }
        process = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(PORT), "--bind", "127.0.0.1")
                .directory(new File("stubs/host")).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "stub-host.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits up to 100 tries of 100 ms (about 10 s), and returns even if the port never
        // answers.
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
