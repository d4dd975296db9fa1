/*
 * Receives the gamepad and connection notifications ZBlueToothEvent posts on the UI thread; the
 * implementer must also be an Activity.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

public interface ZKeyCallback {
	public boolean onZKeyDown(int keyCode);
	public boolean onZKeyUp(int keyCode);
	public boolean onZKeyLongPress(int keyCode);
	public void onDeviceAttach();
	public void onDeviceDetatch();
}
