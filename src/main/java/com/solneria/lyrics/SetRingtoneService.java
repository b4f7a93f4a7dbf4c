package com.solneria.lyrics;

import android.app.IntentService;
import android.content.Intent;

/**
 * Copies an item's audio file to the public folder of its ringtone type and sets it as that
 * default sound; broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
