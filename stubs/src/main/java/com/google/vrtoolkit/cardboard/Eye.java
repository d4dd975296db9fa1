/*
 * Stand-in for the VR SDK's eye, which no registry serves. With no head sensor the eye view stays
 * identity; the perspective is built from the clipping planes over a fixed field of view.
 */
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class Eye {
    private static final float FIELD_OF_VIEW = 90f;

    public static class Type {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final float[] mEyeView = new float[16];
    private final float[] mPerspective = new float[16];

    public Eye(int type) {
        Matrix.setIdentityM(mEyeView, 0);
    }

    public float[] getEyeView() {
        return mEyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        Matrix.perspectiveM(mPerspective, 0, FIELD_OF_VIEW, 1f, zNear, zFar);
        return mPerspective;
    }
}
