/*
 * Robolectric tests check the app's custom widgets and its Glide setup by building each one in a
 * bare activity or the application context and asserting on results that can be seen from outside.
 * A shared helper lays out a RecyclerView that uses a two-column ColumnGridLayoutManager at a
 * chosen width. It fires a global layout pass and returns the resulting span count, after checking
 * that the count survives a detach and reattach. Screen size comes from each test's @Config
 * qualifiers, so the same helper can give different counts.
 */
package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Returns the span count the manager settles on for a list of the given width and 500 px
     * height. The manager is built with 2, the value the small-screen test expects back.
     */
    private int spanCountAtWidth(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list, new FrameLayout.LayoutParams(width, 500));
        // Measuring and laying out by hand gives the list its exact width at once, before any
        // count is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 500);
        // Fired by hand so that any global-layout listener runs before the span count is read.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        int spanCount = manager.getSpanCount();
        // Attached again, the list keeps the count that its width gives.
        FrameLayout parent = (FrameLayout) list.getParent();
        // Removing and re-adding the list runs its detach and attach paths. The second layout
        // callback must leave the count unchanged.
        parent.removeView(list);
        parent.addView(list);
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(spanCount, manager.getSpanCount());
        return spanCount;
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void columnGridPicksMoreColumnsOnALargeScreen() {
        // At twice the reference width on an xlarge landscape screen, four columns are expected,
        // double the starting two.
        int reference = ScreenUtils.getReferenceWidth(RuntimeEnvironment.getApplication());
        assertEquals(4, spanCountAtWidth(reference * 2));
    }

    @Test
    @Config(qualifiers = "small")
    public void columnGridKeepsItsSpanCountOnASmallScreen() {
        // On a small screen even a 2000 px width is expected to keep the starting two columns.
        assertEquals(2, spanCountAtWidth(2000));
    }

    @Test
    public void detachingRecyclerViewReleasesItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        activity.setContentView(list);
        // An empty adapter is enough, since only whether the reference is dropped is checked.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup p, int t) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int p) { }
            @Override public int getItemCount() { return 0; }
        });
        ((FrameLayout) list.getParent()).removeView(list);
        // Removing the list from its parent detaches it from the window, and that alone is
        // expected to clear the adapter.
        assertNull(list.getAdapter());
    }

    /**
     * Native graphics mode makes Canvas really draw into the Bitmap, so pixel colours can be read
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsLayoutDrawsItsScrimOverTheInsets() {
        Context context = RuntimeEnvironment.getApplication();
        // Opaque red as insetForeground is the scrim colour the pixel checks look for.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, attrs);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        // A 10 px top inset, applied after layout, leaves rows 0 to 9 as the area the scrim should
        // cover.
        layout.fitSystemWindows(new Rect(0, 10, 0, 0));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Pixel (50, 5) is inside the 10 px inset and must be red. Pixel (50, 50) is below it and,
        // with no background, must stay transparent.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        ScrollingTextView text = new ScrollingTextView(RuntimeEnvironment.getApplication());
        // The view is never attached or given focus, yet after clearFocus it is still expected to
        // report itself focused.
        text.clearFocus();
        assertTrue(text.isFocused());
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is looked up with getDeclaredMethod and made accessible, so the test can
        // read the format that the application's Glide singleton was built with.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
