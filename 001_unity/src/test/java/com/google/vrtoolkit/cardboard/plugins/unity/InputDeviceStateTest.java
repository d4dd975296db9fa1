package com.google.vrtoolkit.cardboard.plugins.unity;

import static org.junit.Assert.assertArrayEquals;

import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The joystick's packed readings, decoded as the gamepad sends them. */
@RunWith(RobolectricTestRunner.class)
public class InputDeviceStateTest {

    /**
     * Id 7 matches the device id that reading() passes to MotionEvent.obtain, so the event and
     * this device agree.
     */
    static InputDevice joystick() {
        return new InputDevice.Builder().setId(7).setName("Mojing")
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .build();
    }

    /** A joystick move whose axes carry the given raw readings, each a 4096th. */
    static MotionEvent reading(int rawX, int rawY) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Each raw reading travels as a float in 4096ths: 1042 arrives as 1042 / 4096, about
        // 0.254.
        coords.setAxisValue(MotionEvent.AXIS_X, rawX / 4096f);
        coords.setAxisValue(MotionEvent.AXIS_Y, rawY / 4096f);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    /**
     * A fresh InputDeviceState for every reading, so no test sees state left by an earlier one.
     */
    private static int[] decode(int rawX, int rawY) {
        return new InputDeviceState(joystick()).onJoystickMotion(reading(rawX, rawY)).clone();
    }

    @Test
    public void goodReadingsGiveXAndY() {
        assertArrayEquals(new int[] {10, 20}, decode(1042, 5));
        // A negative raw value puts the 8-bit value below zero: 200 becomes -56.
        assertArrayEquals(new int[] {-56, 20}, decode(-1662, 117));
    }

    @Test
    public void checksumOfSixteenWrapsToZero() {
        assertArrayEquals(new int[] {170, 170}, decode(1290, 1290));
    }

    @Test
    public void badReadingsGiveTheInvalidMarker() {
        // The checksum bits of the good reading above, one bit off.
        assertArrayEquals(new int[] {-128, -128}, decode(1042, 21));
        // Both axes at zero are the centred stick, which the checksum rejects.
        assertArrayEquals(new int[] {-128, -128}, decode(0, 0));
    }
}
