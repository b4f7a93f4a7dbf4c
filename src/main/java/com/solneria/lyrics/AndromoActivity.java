/*
 * Base class for the app's screens. onCreate calls the subclass's setContentView() hook, then sets
 * up the theme's action bar: it shows the Up arrow per isParentReachable(), or hides the bar when
 * isToolbarEnabled() is false. On API 21 and up it also tints the status bar. onPostCreate reports
 * the primary colour through onToolbarSwatchReady, and the first onResume calls onDelayedAdLoad.
 * Pressing Up goes through getParentClass, which resolves the class names from
 * getParentClassNamesArray() by reflection.
 */
package com.solneria.lyrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. Its onCreate lays out the screen through the setContentView() hook
 * and sets up the toolbar (the theme's action bar) when isToolbarEnabled(); Up leaves a detail
 * screen, or goes to the first reachable class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set on the first onResume, so onDelayedAdLoad runs at most once per screen instance even if
     * the screen is resumed many times.
     */
    private boolean adsLoaded;

    /** Says whether a screen has somewhere to go Up to. */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /** True for a detail screen, or when a parent class other than the screen itself exists. */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity))
                return false;
            AndromoActivity screen = (AndromoActivity) activity;
            // getParentClass skips the screen's own class and any name that does not load, so an
            // array naming only this class counts as no parent.
            return screen.isDetailActivity() || screen.getParentClass() != null;
        }
    }

    /**
     * Called once from onCreate, right after super.onCreate and before the action bar is looked up
     * and configured.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Defaults to false, so the Up arrow stays hidden unless a subclass overrides this.
     * onOptionsItemSelected still handles the home item either way.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * The names are tried in order, and the first that loads and is not this screen's class
     * becomes the parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the window itself; otherwise the status bar takes the theme's dark colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once the toolbar's colour is known; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called when the screen is shown and its ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            // With no action bar in the theme, getSupportActionBar returns null and this step is
            // skipped.
            if (isToolbarEnabled())
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                toolbar.hide();
        }
        // Window.setStatusBarColor exists only from API 21.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            // A result of 0 is taken as "attribute not set", and the status bar keeps its colour.
            int dark = ThemeUtils.resolveThemeAttribute(this, R.attr.colorPrimaryDark);
            if (dark != 0)
                getWindow().setStatusBarColor(ContextCompat.getColor(this, dark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primary = ThemeUtils.resolveThemeAttribute(this, R.attr.colorPrimary);
        // The text colour is always passed as -1, and the swatch is -1 when the theme has no
        // colorPrimary.
        onToolbarSwatchReady(primary != 0 ? ContextCompat.getColor(this, primary) : -1, -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!adsLoaded) {
            adsLoaded = true;
            onDelayedAdLoad();
        }
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Ends a screen's onCreateOptionsMenu after it inflated its own items; show says whether the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The base class's result is dropped; the caller's show flag decides whether the menu
        // appears.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            // A detail screen simply finishes and returns to whatever opened it. Otherwise the
            // parent is started with CLEAR_TOP, so an instance of it already in the task is
            // brought forward with the screens above it closed, and this screen then finishes.
            if (!isDetailActivity() && parent != null)
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            if (name.equals(getClass().getName()))
                continue;
            try {
                // Class.forName loads the parent class. For example, {"x.Missing", "x.Home"}
                // yields x.Home when x.Missing is not in the app.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // not in this build
            }
        }
        return null;
    }
}
