/*
 * Stand-in for the VR SDK's CardboardActivity, which no registry serves. No viewer or NFC tag is
 * here, so nothing calls the three hooks but the code that hosts the activity.
 */
package com.google.vrtoolkit.cardboard;

import android.app.Activity;

public class CardboardActivity extends Activity {
    public void setCardboardView(CardboardView cardboardView) {
    }

    public void onCardboardTrigger() {
    }

    public void onInsertedIntoCardboard(CardboardDeviceParams cardboardDeviceParams) {
    }

    public void onRemovedFromCardboard() {
    }
}
