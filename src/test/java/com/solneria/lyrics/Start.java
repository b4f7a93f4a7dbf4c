/*
 * Sets up the launcher screen named by the screen system property with the HTTP host and audio
 * services available, and lets it idle for 5 s. It then measures and lays out the decor view at
 * 1080 by 1920 so the text dump and the picture share the same layout. print writes the visible
 * text as an indented tree, and the same view is drawn into a PNG under target.
 */
package com.solneria.lyrics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: `mvn -q test -Dtest=Start -Dscreen=<class>` sets up the named launcher screen as the
 * device would, with the stand-in podcast host running, prints what it shows and writes
 * target/<class>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Podcast_1586519433_6d715875b2");
        Class<?> type;
        try {
            type = Class.forName("com.solneria.lyrics." + screen);
        } catch (ClassNotFoundException e) {
            // An unknown class name ends the run with a message instead of a failure.
            System.out.println(screen + " is not in the build yet.");
            return;
        }
        StubHost.start();
        DeviceHost.bindable(AudioService.class, AudioCacheService.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type.asSubclass(Activity.class)).setup();
        Activity activity = controller.get();
        DeviceHost.idle(5000);
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1080 by 1920 before anything reads
        // it, matching the bitmap size below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getTitle());
        print(root, "");
        // NATIVE graphics mode lets this draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Invisible or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recycler rows are labelled 'row i:' and their contents indented four more spaces;
            // other groups keep the indent, so nesting shows only for list rows.
            boolean list = view instanceof android.support.v7.widget.RecyclerView;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (list) {
                    System.out.println(indent + "row " + i + ":");
                }
                print(group.getChildAt(i), list ? indent + "    " : indent);
            }
        }
    }
}
