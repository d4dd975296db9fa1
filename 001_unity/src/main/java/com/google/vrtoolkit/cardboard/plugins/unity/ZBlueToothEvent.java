/*
 * Turns gamepad input into key callbacks for one listener, all through static state. The host
 * forwards its key and generic motion events to the handle methods. The three shoulder buttons map
 * straight to down, up and long-press callbacks, while joystick motion is decoded by a per-device
 * InputDeviceState and mapped to D-pad directions. setListener starts a timer that polls bonded
 * Bluetooth devices and input devices every three seconds, raising attach or detach only when the
 * connection state flips. Each callback is posted to the listener's UI thread and dropped unless
 * that activity is the top task's top activity.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ZBlueToothEvent {
	
	/**
	 * Must also be an Activity: every notification casts it to post on the UI thread.
	 */
	private static ZKeyCallback mCallback;
	static private BluetoothAdapter mAdapter;
	/**
	 * True while a joystick direction is held, so a release sends one key up.
	 */
	private static boolean onKey = false;
	/**
	 * Joystick direction samples since the last -128 sample; the tenth triggers long press.
	 */
	private static int keyNum = 0;
    /**
     * D-pad code of the held direction, 0 when none.
     */
    private static int currentKeyCode;
    
    /**
     * InputDeviceState per device id, created on the first motion event from that device and kept.
     */
    private static SparseArray<InputDeviceState> mInputDeviceStates = new SparseArray<InputDeviceState>();

    /**
     * Largest absolute decoded joystick value that still counts as a direction press.
     */
    static private int keyStep = 30;
    
    /**
     * With 1, every sample of a held direction re-sends key down.
     */
    static private int averNum = 1;
    
    /**
     * Cleared by an accepted key down and set again by key up or mKeyDownDelay ms later, so held
     * directions repeat key down at most once per delay.
     */
    static private boolean mKeyEnable = true;
    
    static private int mKeyDownDelay = 500;
	
	public static void setListener(ZKeyCallback callback) {
		// When disabled, the listener is not replaced and polling doesn't start.
		if(!isEnable)
			return;
		mCallback = callback;
		onKey = false;
		keyNum = 0;
		getConnect();
    }
	
	public static void releaseListener() {
		mCallback = null;
		if(mTimer != null)
		{
			mTimer.cancel();	
			mTimer = null;
		}
	}
	
	public static void setKeyDownDelay(int delay)
	{
		// Non-positive delays become 1 ms before reaching Timer.schedule.
		if(delay <= 0)
			delay = 1;
		mKeyDownDelay = delay;
	}
	
	/**
	 * Last polled connection state; attach and detach fire only when it flips.
	 */
	private static boolean isConnected = false;
	public static boolean isConnected()
	{
		return isConnected;
	}
	
	private static boolean isEnable = true;
	public static void setEnable(boolean enable)
	{
		isEnable = enable;
		if(!isEnable && mTimer != null)
		{
			mTimer.cancel();	
			mTimer = null;
		}
		return;
	}
	
	
	
	private static void onDeviceAttach()
	{
		// Returning early when already connected keeps the repeating poll from reporting the same
		// attach again.
		if(!isEnable || isConnected)
			return;
		isConnected = true;
		if(mCallback != null)
		{
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Checked again on the UI thread because releaseListener may have cleared the
					// callback in between.
					if (mCallback != null && isTopActivity(activity))
					{
						mCallback.onDeviceAttach();
					}
				}
			});
		}
		
	}
	
	private static void onKeyDown(final int keyCode)
	{
		if(!isEnable)
			return ;
		if(!mKeyEnable)
			return;
		// Blocks further key downs until a key up or the timer below re-enables them.
		mKeyEnable = false;
		if(mCallback != null)
		{
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (mCallback != null && isTopActivity(activity))
					{
						mCallback.onZKeyDown(keyCode);
					}
				}
			});
		}
	    // A new Timer per accepted key down reopens key downs after mKeyDownDelay ms, 500 by
	    // default.
	    new Timer().schedule(new TimerTask() {
	        public void run() {
	             mKeyEnable = true;
	        }
	    }, mKeyDownDelay);
	}
	
	private static void onKeyUp(final int keyCode)
	{
		if(!isEnable)
			return ;
		// Re-enables key down at once, so a release followed by a fresh press isn't held back by
		// the delay.
		mKeyEnable = true;
		if(mCallback != null)
		{
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
	
				public void run() {
					if (mCallback != null && isTopActivity(activity)){
						
						mCallback.onZKeyUp(keyCode);
					}
				}
			});
		}	
	}
	
	private static void onKeyLongPress(final int keyCode)
	{
		if(!isEnable)
			return ;
		if(mCallback != null)
		{

			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (mCallback != null && isTopActivity(activity))
					{
						mCallback.onZKeyLongPress(keyCode);
					}
				}
			});
		}	
	}
	
	private static void onDeviceDetatch()
	{
		if(!isEnable || !isConnected)
			return ;
		isConnected = false;
		if(mCallback != null)
		{
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (mCallback != null && isTopActivity(activity))
					{
						mCallback.onDeviceDetatch();
					}
				}
			});
		}
		
	}
	
	private static boolean isTopActivity(Activity activity) {
        ActivityManager am = (ActivityManager)activity.getSystemService( Context.ACTIVITY_SERVICE );
        // Compares the running task's top activity by class name; contains() also matches longer
        // names that include this one.
        ComponentName cn = am.getRunningTasks( 1 ).get( 0 ).topActivity;
        return cn.getClassName().contains(activity.getClass().getName());
    }
    
    public static boolean handleKeyDown(int keyCode, KeyEvent event) {
        switch( keyCode) {
	        case KeyEvent.KEYCODE_BUTTON_L1:
	        	onKeyDown(KeyEvent.KEYCODE_BUTTON_L1);
	            // Tracking lets the framework report a long press for this key, which the host
	            // passes to handleKeyLongPress.
	            event.startTracking();
	            return true;
	        case KeyEvent.KEYCODE_BUTTON_R1:
	        	onKeyDown(KeyEvent.KEYCODE_BUTTON_R1);
	            event.startTracking();
	            return true;
	        case KeyEvent.KEYCODE_BUTTON_L2:
	        	onKeyDown(KeyEvent.KEYCODE_BUTTON_L2);
	            event.startTracking();
	            return true;
        }
    	// Other keys return false so the host keeps its default handling.
    	return false;
    }

    public static boolean handleKeyUp(int keyCode, KeyEvent event) {
        switch( keyCode) {
	        case KeyEvent.KEYCODE_BUTTON_L1:
	        	onKeyUp(KeyEvent.KEYCODE_BUTTON_L1);
	            return true;
	        case KeyEvent.KEYCODE_BUTTON_R1:
	        	onKeyUp(KeyEvent.KEYCODE_BUTTON_R1);
	            return true;
	        case KeyEvent.KEYCODE_BUTTON_L2:
	        	onKeyUp(KeyEvent.KEYCODE_BUTTON_L2);
	            return true;
        }
    	return false;
    } 

    public static boolean handleKeyLongPress(int keyCode, KeyEvent event) {
        switch( keyCode) {
	        case KeyEvent.KEYCODE_BUTTON_L1:
	        	onKeyLongPress(KeyEvent.KEYCODE_BUTTON_L1);
	            return true;
	        case KeyEvent.KEYCODE_BUTTON_R1:
	        	onKeyLongPress(KeyEvent.KEYCODE_BUTTON_R1);
	            return true;
	        case KeyEvent.KEYCODE_BUTTON_L2:
	        	onKeyLongPress(KeyEvent.KEYCODE_BUTTON_L2);
	            return true;
        }
    	return false;
    }
    
    public static void handleGenericMotionEvent(MotionEvent event) {
    	// Only joystick-class move events are decoded; all others are ignored.
    	if((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
            	InputDeviceState state = getInputDeviceState(event);
                if (state != null) {
                	int[] values = state.onJoystickMotion(event);
                	int x = values[0], y = values[1];
                	// Both -128 means a failed checksum or a centred stick, so any held direction
                	// is released and the long-press count restarts.
                	if (x == -128 && y == -128)
                	{
                		keyNum = 0;
                		checkAndInitKeyState();
                	}
                	else if (x == 0 || (x >= 0 && y == -128) || (x >= 0 && y > 0 && 1f * x / y < 1f) || (x >= 0 && y < 0 && y != -128 && 1f * x / y >= -1f))
                	{
                		// The first matching branch wins. This one takes x = 0, or non-negative x
                		// below |y|; e.g. x = 10, y = 50 gives LEFT, while x = 40, y = 50 lands
                		// here but exceeds keyStep and releases instead.
                		if (x <= keyStep) {
                			currentKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                			handleKeyState();
						}
						else {
							checkAndInitKeyState();
						}
                	}
                	else if(x == -1 || (x <= -1 && y == -128) || (x <= -1 && x != -128 && y > 0 && 1f * x / y <= -1f) || (x <= -1 && x != -128 && y < 0 && 1f * x / y < 1f))
                	{
                		// Negative x with |x| at least y when y is positive, or below |y| when y
                		// is negative; e.g. x = -10, y = 5 gives RIGHT.
                		if(x >= -keyStep) {
                			currentKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                			handleKeyState();
						}
						else {	
							checkAndInitKeyState();
						}
                	}
                	else if(y == 0 || (y >= 0 && x == -128) || (y >= 0 && x>=0 && 1f*x/y >= 1f) || (y >= 0 && x < 0 && x!=-128 && 1f*x/y < -1f))
                	{
                		// Reached for y >= 0 once |x| is at least y; e.g. x = 50, y = 20 gives UP
                		// since 20 is within keyStep.
                		if(y <= keyStep) {
                			currentKeyCode = KeyEvent.KEYCODE_DPAD_UP;
                			handleKeyState();
						}
						else {	
							checkAndInitKeyState();
						}
                	}
                	else if(y == -1 || (y <= -1 && x == -128) || (y <= -1 && y!=-128 && x > 0 && 1f*x/y < -1f) || (y <= -1  && y != -128 && x <= -1 && 1f*x/y >= 1f))
                	{
                		// The remaining negative-y sector maps to DOWN, e.g. x = 50, y = -10; a
                		// sample matching no branch changes nothing.
                		if(y >= -keyStep) {
							currentKeyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                			handleKeyState();
						}
						else {		
							checkAndInitKeyState();
						}
                	}
                }
            }
            
         }
	}
    
	private static void checkAndInitKeyState(){
		// Key up goes out only if a direction was actually pressed.
		if (onKey && currentKeyCode > 0) {
			onKeyUp(currentKeyCode);
		}
		currentKeyCode = 0;
		onKey = false;
	}
	
	private static void handleKeyState(){
		++keyNum;
		// With averNum at 1, every sample re-sends key down, which onKeyDown then limits to one
		// per mKeyDownDelay.
		if(!onKey || (keyNum % averNum == 0))
		{
			onKeyDown(currentKeyCode);
			onKey = true;
		}
		// Fires once per hold, on exactly the tenth sample, since keyNum keeps climbing until a
		// -128 sample resets it.
		if(keyNum == 10)
		{
			onKeyLongPress(currentKeyCode);
		}
	}
	
    private static InputDeviceState getInputDeviceState(InputEvent event) {
    	int deviceId = event.getDeviceId();
    	InputDeviceState state = mInputDeviceStates.get(deviceId);
        // A missing device yields null and caches nothing, so the next event tries again.
        if (state == null) {
        	InputDevice device = event.getDevice();
            if (device == null) {
                return null;
            }
            state = new InputDeviceState(device);
            mInputDeviceStates.put(deviceId, state);
        }
        return state;
    }
    
    @SuppressLint("NewApi")
	public static void getConnect() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter nothing happens and no poll starts; a disabled adapter reports
        // detach, which fires only if currently connected.
        if (mAdapter != null) {
            if (mAdapter.isEnabled()) {
                checkConnect();
            }else{
            	ZBlueToothEvent.onDeviceDetatch();
            }
        }
    }
	private static Timer mTimer;
    protected static void checkConnect() {
    	// Cancels any earlier poll so only one timer runs.
    	if(mTimer != null)
    	{
			mTimer.cancel();	
			mTimer = null;
		}
    	mTimer = new Timer();
		// First poll after 1 s, then every 3 s.
		mTimer.schedule(new TimerTask() {

			public void run()
			{
				boolean connected = false;
				// Exceptions are swallowed so one failed poll doesn't end the Timer thread and
				// later polls still run.
				try
				{
					Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
					search:
					for (BluetoothDevice device : devices) {
						// Only bonded devices whose name starts with the fixed prefix count. The
						// input-device scan below doesn't depend on which one matched: any input
						// device with exactly that name, or with "hid" in its name in any case,
						// means connected.
						if (device.getName() != null && device.getName().startsWith("Mojing")) {
							int[] deviceIds=InputDevice.getDeviceIds();
				    	    for(int i=0;i<deviceIds.length;i++)
				    	    {
				    	        InputDevice inputDevice = InputDevice.getDevice(deviceIds[i]);
				    	        if (inputDevice == null)
				    	        	continue;
				    	        String deviceName = inputDevice.getName();
				    	        if (deviceName.equals("Mojing") || deviceName.toLowerCase().contains("hid"))
				    	        {
				    	        	connected = true;
				    	        	break search;
				    	        }
				    	    }
						}
					}
					if (connected){
						ZBlueToothEvent.onDeviceAttach();
					} else {
						ZBlueToothEvent.onDeviceDetatch();
					}
				}catch (Exception ignored)
				{
				}
			}
		}, 1000, 3000);
    }
}
