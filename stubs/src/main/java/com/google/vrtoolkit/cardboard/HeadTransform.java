/*
 * Stand-in for the VR SDK's head pose, which no registry serves. With no head sensor the head
 * view is identity.
 */
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class HeadTransform {
    public void getHeadView(float[] headView, int offset) {
        Matrix.setIdentityM(headView, offset);
    }
}
