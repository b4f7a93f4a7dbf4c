/*
 * Settings activity built from the podcast_preferences XML, plus a static reader that any
 * component can call for the stored player mode.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings screen, opened from the screens' menus. The player mode says whether an
 * episode that is not in the cache is streamed or downloaded first.
 */
public class PodcastPreferences extends PreferenceActivity {

    /**
     * Preference key shared with the XML; the stored value must be the name of a PlayerMode
     * constant.
     */
    static final String KEY_PLAYER_MODE = "player_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlayerMode getPlayerMode(Context context) {
        // Without a stored value the mode is STREAM; a stored string that names no constant makes
        // valueOf throw IllegalArgumentException.
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
        return PlayerMode.valueOf(mode);
    }
}
