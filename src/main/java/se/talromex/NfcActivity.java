/*
 * Logs the data string of each intent it receives, on start and on any new intent, then finishes
 * without showing anything.
 */
package se.talromex;

import android.content.Intent;
import android.util.Log;

import roboguice.activity.RoboFragmentActivity;

public class NfcActivity extends RoboFragmentActivity {
    @Override
    protected void onStart() {
        super.onStart();
        dispatchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        dispatchIntent(intent);
    }

    public void dispatchIntent(Intent intent) {
        Log.d("CDN.NFC", "NFC " + intent.getDataString());
        finish();
    }

}
