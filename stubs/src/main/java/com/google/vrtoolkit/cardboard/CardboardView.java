/*
 * Stand-in for the VR SDK's rendering view, which no registry serves. It draws nothing: each call
 * that would reach the renderer leaves one log line naming the call and its arguments.
 */
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class CardboardView extends View {
    private static final String TAG = "CardboardView";

    public CardboardView(Context context) {
        super(context);
    }

    public void setDistortionCorrectionTextureFormat(int format, int type) {
        Log.i(TAG, "setDistortionCorrectionTextureFormat " + format + " " + type);
    }

    /** No head sensor is here, so the head and the eyes keep the matrices they hold. */
    public void getCurrentEyeParams(HeadTransform head, Eye leftEye, Eye rightEye, Eye monocular) {
    }

    public void undistortTexture(int textureId) {
        Log.i(TAG, "undistortTexture " + textureId);
    }

    public void renderUiLayer() {
        Log.i(TAG, "renderUiLayer");
    }

    public void setAlignmentMarkerEnabled(boolean enabled) {
        Log.i(TAG, "setAlignmentMarkerEnabled " + enabled);
    }

    public void setSettingsButtonEnabled(boolean enabled) {
        Log.i(TAG, "setSettingsButtonEnabled " + enabled);
    }
}
