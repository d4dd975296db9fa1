/*
 * Hosts a Unity player inside a Cardboard activity and connects the two in both directions. Unity
 * calls in to get the current head and eye matrices, inject synthetic touch or mouse events and
 * undistort a rendered texture, while Cardboard trigger, insertion and removal events go back to a
 * Unity object whose name Unity supplies through initFromUnity. At creation the activity also
 * scans bonded Bluetooth devices for a named controller and reports the result to a fixed manager
 * object through UnitySendMessage. Key presses and joystick motion are turned into directional
 * button messages, and joystick repeats are paced by the shared onKey and keyNum fields.
 * Lifecycle, focus and configuration callbacks are passed on to the UnityPlayer.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardDeviceParams;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.unity3d.player.UnityPlayer;

import java.util.Set;

/**
 * Implements ZKeyCallback so that onCreate can register the activity as the ZBlueToothEvent
 * listener, and releases that listener in onDestroy.
 */
public class UnityCardboardActivity extends CardboardActivity implements ZKeyCallback{

    /**
     * Five 16-float matrices make mFrameParams 5 * 16 = 80 floats long.
     */
    private static final int NUM_RETURNED_MATRICES = 5;
    private static final int MATRIX_SIZE = 16;
    /**
     * Set in onCreate and read by the static renderUndistortedTexture, which does nothing while
     * this is still null.
     */
    private static UnityCardboardActivity sActivity;
    private UnityPlayer mUnityPlayer;
    private CardboardView mCardboardView;
    private String mUnityObjectName;
    private HeadTransform mHeadTransform;
    private Eye mLeftEye;
    private Eye mRightEye;
    private Eye mMonocular;
    /**
     * Offsets in floats: head at 0, left view at 16, left perspective at 32, right view at 48,
     * right perspective at 64.
     */
    private float[] mFrameParams; // head, view(left), perspective(left), view(right), perspective(right)
    /**
     * Records an insertion that arrived before Unity supplied an object name, so that
     * initFromUnity can send it later.
     */
    private boolean mInitialCardboardInsertedEvent = false;
    /**
     * Per-device cache keyed by input device id, filled lazily by getInputDeviceState.
     */
    private SparseArray<InputDeviceState> mInputDeviceStates  = new SparseArray<InputDeviceState>();
    /**
     * Joystick pacing state: onKey is true once a direction message has been sent, and keyNum
     * counts in-range samples, so one repeat fires every averNum (20) samples and only while the
     * axis value stays within keyStep (30).
     */
    private boolean onKey = false;
    private int keyNum = 0;
    private int keyStep=30;
    private int averNum=20;
    private boolean mRemovedFromCardboard = false;

    public static UnityCardboardActivity getActivity(){
        return sActivity;
    }

    /**
     * Sends the stored insertion only if no removal happened in between; the flag is not cleared,
     * so a second call with no removal in between sends it again.
     */
    public void initFromUnity(String unityObjectName){
        mUnityObjectName = unityObjectName;
        if (mInitialCardboardInsertedEvent && !mRemovedFromCardboard) {
          UnityPlayer.UnitySendMessage(mUnityObjectName, "OnInsertedIntoCardboardInternal", "");
        }
    }

    /**
     * Returns the same shared array each time, so its contents change on the next call; onCreate
     * must have allocated the array and the eye objects first.
     */
    public float[] getFrameParams(float zNear, float zFar){

        // Fills the head transform and the eye objects in place, so it must run before any of them
        // is read below.
        mCardboardView.getCurrentEyeParams(mHeadTransform, mLeftEye, mRightEye, mMonocular);

        mHeadTransform.getHeadView(mFrameParams, 0);
        System.arraycopy(mLeftEye.getEyeView(), 0, mFrameParams, MATRIX_SIZE, MATRIX_SIZE);

        // The perspective is rebuilt from zNear and zFar on every call, so a change in clip planes
        // takes effect on the next frame.
        System.arraycopy(mLeftEye.getPerspective(zNear, zFar), 0, mFrameParams, MATRIX_SIZE*2, MATRIX_SIZE);

        System.arraycopy(mRightEye.getEyeView(), 0, mFrameParams, MATRIX_SIZE*3, MATRIX_SIZE);
        System.arraycopy(mRightEye.getPerspective(zNear, zFar), 0, mFrameParams, MATRIX_SIZE*4, MATRIX_SIZE);

        return mFrameParams;
    }

    static {
        // Runs once when the class loads, before any instance exists.
        System.loadLibrary("RenderingPlugin");
    }

    /**
     * A negative sentinel can't match a real time, because SystemClock.uptimeMillis is never
     * negative.
     */
    private static final long NO_DOWNTIME = -1;

    /**
     * The returned event time is meant to be passed as downTime to injectTouchUp, so that the down
     * and up events form one gesture.
     */
    public long injectTouchDown(int x, int y) {
        return injectMotionEventInternal(MotionEvent.ACTION_DOWN, x, y, InputDevice.SOURCE_TOUCHSCREEN, NO_DOWNTIME);
    }

    public void injectTouchUp(int x, int y, long downTime) {
        injectMotionEventInternal(MotionEvent.ACTION_UP, x, y, InputDevice.SOURCE_TOUCHSCREEN, downTime);
    }

    public void injectMouseMove(int x, int y) {
        injectMotionEventInternal(MotionEvent.ACTION_HOVER_MOVE, x, y, InputDevice.SOURCE_MOUSE, NO_DOWNTIME);
    }

    /**
     * Builds a single-pointer event with no meta state, tags its source and hands it to Unity. It
     * returns the event time, which is also the down time when no down time was given.
     */
    private long injectMotionEventInternal(int action, int x, int y, int source, long downTime) {
        long eventTime = SystemClock.uptimeMillis();
        if (downTime == NO_DOWNTIME) {
            downTime = eventTime;
        }
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        event.setSource(source);
        mUnityPlayer.injectEvent(event);
        // Puts the event back in the MotionEvent pool, so it must come after injectEvent and the
        // event must not be used afterwards.
        event.recycle();
        return eventTime;
    }

    /**
     * Static, so callers need no reference to the activity; before onCreate the call is silently
     * dropped.
     */
    public static void renderUndistortedTexture(int textureId) {
        if (sActivity != null) {
            sActivity.renderUndistortedTextureInternal(textureId);
        }
    }

    private void renderUndistortedTextureInternal(int textureId) {
        mCardboardView.undistortTexture(textureId);
        mCardboardView.renderUiLayer();
    }

    public void setEnableAlignmentMarker(boolean enabled) {
        mCardboardView.setAlignmentMarkerEnabled(enabled);
    }

    public void setEnableSettingsButton(boolean enabled) {
        mCardboardView.setSettingsButtonEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        Instance=this;
        // Allocated here once and reused, which is why getFrameParams depends on onCreate having
        // run.
        mFrameParams = new float[NUM_RETURNED_MATRICES * MATRIX_SIZE];
        mHeadTransform = new HeadTransform();
        mMonocular = new Eye(Eye.Type.MONOCULAR);
        mLeftEye = new Eye(Eye.Type.LEFT);
        mRightEye = new Eye(Eye.Type.RIGHT);

        // The UnityPlayer is the visible content view and takes focus, so that key events reach
        // this activity with Unity in front.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // The CardboardView is not the content view; it is given to the base activity through
        // setCardboardView and used for distortion, UI rendering and touch handling.
        mCardboardView = new CardboardView(this);
        mCardboardView.setDistortionCorrectionTextureFormat(GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5);
        setCardboardView(mCardboardView);
        // The Bluetooth check runs once per creation and reports its status to the manager object.
        getConnect();
        ZBlueToothEvent.setListener(this);

        // Only confirmed single taps are considered, and they become a trigger only while
        // mConvertTapIntoTrigger is true; the detector is fed from dispatchTouchEvent.
        mTapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mConvertTapIntoTrigger) {
              onCardboardTrigger();
              return true;
            }
            return false;
          }
        });
    }
    private String pagetype="",albumid="",resid="",typeid="",title="";
    public void ReportVV(String type,String utime)
    {
    }
    public void ReportClick(String roampageid)
    {
    }
    public void ReportClickChange(String str)
    {
    }
    public static UnityCardboardActivity Instance;
    /**
     * Walks the bonded devices in order. A device whose name lacks the prefix, or a matching
     * device with no matching input device, each send CONNECT_FAILED, so several failures can come
     * before a success. For example, with two unrelated bonded devices followed by a connected
     * match, two failures are sent and then a success. Nothing is sent when there is no adapter.
     */
    public void getConnect()
    {
    	mAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mAdapter != null){//如果蓝牙设备可用    
            if(mAdapter.isEnabled()){//判断蓝牙开启是否开启
                Set<BluetoothDevice> devices = mAdapter.getBondedDevices();//获取蓝牙连接的设备信息  
                for(BluetoothDevice device : devices)  {
                    Log.d("test2", String.valueOf(device.getName()));
                    if(device.getName() != null && device.getName().startsWith("Mojing")){//判断设备名是否是以Mojing开头
                        address = device.getAddress();
                        boolean connected = false;
                        // The input device list is searched as a whole, apart from which bonded
                        // device matched; the first name that fits counts as connected.
                        int[] deviceIds = InputDevice.getDeviceIds();
                        for(int i=0; i<deviceIds.length; i++){
                            InputDevice inputDevice = InputDevice.getDevice(deviceIds[i]);
                            if(inputDevice == null)
                                continue;
                            String deviceName = inputDevice.getName();
                            if(deviceName.equals("Broadcom Bluetooth HID") || deviceName.equals("Mojing")){//判断设备列表中是否有Mojing
                            	connected=true;                          	
                                break;
                            }
                        }
                        if(connected){
	                        IntentFilter intentFilter = new IntentFilter();
	                        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
	                        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
	                        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
	                        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	                        // The flag lets onDestroy unregister only a receiver that was
	                        // registered, since unregistering an unknown receiver throws
	                        // IllegalArgumentException.
	                        registerReceiver(receiver, intentFilter);
	                        mReceiverRegistered = true;
	                        // Discovery stays running until the receiver sees the saved address or
	                        // onDestroy cancels it.
	                        mAdapter.startDiscovery();
	                        UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteStatus", "CONNECT_SUCCED");
	                        return;
                        }else{
                        	UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteStatus", "CONNECT_FAILED");
                        }
                    }else{
                        UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteStatus", "CONNECT_FAILED");
                    }
                }     
            }else {
            	UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteStatus", "BLUETOOTH_OPEN_FAILED");
            }
        }
    }

    private GestureDetector mTapDetector;
    /**
     * False by default, so taps go to Unity until setConvertTapIntoTrigger(true) is called.
     */
    private boolean mConvertTapIntoTrigger;
    public void setConvertTapIntoTrigger(boolean enabled) {
        mConvertTapIntoTrigger = enabled;
    }

    /**
     * Triggers that come before initFromUnity are dropped, not stored as insertion is.
     */
    @Override
    public void onCardboardTrigger() {
        super.onCardboardTrigger();
        if (mUnityObjectName != null) {
            UnityPlayer.UnitySendMessage(mUnityObjectName, "OnCardboardTriggerInternal", "");
        }
    }

    /**
     * Without an object name, the insertion is only flagged, and initFromUnity sends it once the
     * name arrives.
     */
    @Override
    public void onInsertedIntoCardboard(CardboardDeviceParams cardboardDeviceParams) {
        super.onInsertedIntoCardboard(cardboardDeviceParams);
        if (mUnityObjectName == null) {
            mInitialCardboardInsertedEvent = true;
            mRemovedFromCardboard = false;
        } else {
            UnityPlayer.UnitySendMessage(mUnityObjectName, "OnInsertedIntoCardboardInternal", "");
        }
    }

    /**
     * Setting the flag stops a flagged insertion from being replayed by a later initFromUnity.
     */
    @Override
    public void onRemovedFromCardboard() {
        super.onRemovedFromCardboard();
        mRemovedFromCardboard = true;
        UnityPlayer.UnitySendMessage(mUnityObjectName, "OnRemovedFromCardboardInternal", "");
    }

    /**
     * Releases the listener, then unregisters the receiver once and stops discovery, then quits
     * Unity before the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        ZBlueToothEvent.releaseListener();
        if (mReceiverRegistered) {
            mReceiverRegistered = false;
            unregisterReceiver(receiver);
            mAdapter.cancelDiscovery();
        }
        mUnityPlayer.quit();
        finish();
        super.onDestroy();
    }

    /**
     * The order mirrors onResume: the base pauses before Unity, and Unity resumes before the base.
     */
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override protected void onResume()
    {
        mUnityPlayer.resume();
        super.onResume();
    }

    /**
     * Quits only the Unity player; the activity itself is left running.
     */
    public  void exitMovie()
    {
        Log.i("Unity3d", "exitMovie");
        mUnityPlayer.quit();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * ACTION_MULTIPLE events go straight to Unity; all other key events take the normal path to
     * onKeyDown and onKeyUp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
          return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * ZBlueToothEvent.handleKeyDown sees every key first, and Unity still receives every key
     * afterwards, including Back and Home.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = ZBlueToothEvent.handleKeyDown(keyCode, event);
        // These keys reuse the controller mapping with repeat false, so R1 also finishes the
        // activity.
        if(keyCode==KeyEvent.KEYCODE_BUTTON_L1 || keyCode==KeyEvent.KEYCODE_BUTTON_R1 || keyCode==KeyEvent.KEYCODE_BUTTON_L2){
        	onZKeyDown(keyCode,false);
        }
        else if(keyCode==KeyEvent.KEYCODE_BACK){
            UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteDownBtn", "BACK");
            finish();
        }else if(keyCode==KeyEvent.KEYCODE_HOME){
        	this.onPause();
        }
        // A key the gamepad library handled is reported handled, so that its long press follows.
        return mUnityPlayer.onKeyDown(keyCode, event) || handled;
    }

    /**
     * Short-circuits, so the base class runs only when ZBlueToothEvent.handleKeyUp returns false;
     * UnityPlayer is not given key-up events here.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return ZBlueToothEvent.handleKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    /**
     * Same short-circuit order as onKeyUp: the base class runs only if
     * ZBlueToothEvent.handleKeyLongPress returns false.
     */
    @Override public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        return ZBlueToothEvent.handleKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    public void onDeviceAttach(){
        
    }
    public void onDeviceDetatch(){
        
    }

	/**
	 * Callback for the registered listener: R1 quits the Unity player, and every key returns
	 * false.
	 */
	@Override
	public boolean onZKeyDown(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_R1:
			mUnityPlayer.quit();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Returns false for every key without acting on it.
	 */
	@Override
	public boolean onZKeyLongPress(int keyCode) {
		return false;
	}

	/**
	 * Returns false for every key without acting on it.
	 */
	@Override
	public boolean onZKeyUp(int keyCode) {
		return false;
	}

	/**
	 * Quits Unity, then runs this class's own onDestroy body directly.
	 */
	public void UnityCallQuit() {
        mUnityPlayer.quit();
        this.onDestroy();
    }

    /**
     * When repeat is false this sends the down-button message; when true, the up-button message.
     * This applies to each direction and to L1 and L2. R1 ignores repeat: it sends BACK and then
     * finishes the activity. Unlisted key codes do nothing.
     */
    public void onZKeyDown(int keyCode,boolean repeat){
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            	
				if(!repeat)
                	UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteDownBtn", "UP_BUTTON");
				else
					UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteUpBtn", "UP_BUTTON");
                 break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            	
				if(!repeat)
					UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteDownBtn", "DOWN_BUTTON");
				else
					UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteUpBtn", "DOWN_BUTTON");
                 break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            	
				if(!repeat)
                	UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteDownBtn", "LEFT_BUTTON");
				else
					UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteUpBtn", "LEFT_BUTTON");
                 break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            	
				if(!repeat)
                	UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteDownBtn", "RIGHT_BUTTON");
				else
					UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteUpBtn", "RIGHT_BUTTON");
                 break;
            case KeyEvent.KEYCODE_BUTTON_L1:
            	
				if(!repeat)
                	UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteDownBtn", "OK");
				else 
					UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteUpBtn", "OK");
                 break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                 UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteDownBtn", "BACK");
                 finish();
                 break;
            case KeyEvent.KEYCODE_BUTTON_L2:
				if(!repeat)
					UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteDownBtn", "MENU");
				else
					UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteUpBtn", "MENU");
                break;
        }
    }

    /**
     * Lazily creates and caches one state per device id. When the event has no device, null is
     * returned and nothing is cached, so the lookup is tried again on the next event.
     */
    private InputDeviceState getInputDeviceState(InputEvent event) {
        int deviceId = event.getDeviceId();      
        InputDeviceState state = mInputDeviceStates.get(deviceId);
        if (state == null) {
            final InputDevice device = event.getDevice();
            if (device == null) {
                return null;
            }
            state = new InputDeviceState(device);
            mInputDeviceStates.put(deviceId, state);             
        }
        return state;
    }
    
    private BluetoothAdapter mAdapter;
    private String address;
    private boolean mReceiverRegistered = false;
    /**
     * Reacts only to devices whose address matches the one saved in getConnect, compared without
     * case: finding it stops discovery, and reaching BOND_BONDED sends CONNECT_SUCCED again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {   //注册广播，连接成功后开启
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("test2",action+"---");
            if(BluetoothDevice.ACTION_FOUND.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
                Log.d("test2",device.getAddress()+"---"+address);
                if(device.getAddress().equalsIgnoreCase(address)){  
                    mAdapter.cancelDiscovery();                 
                }
            }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
                if(device.getAddress().equalsIgnoreCase(address)){
                    int connectState = device.getBondState();
                    switch(connectState){
                        case BluetoothDevice.BOND_NONE: 
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            break;
                        case BluetoothDevice.BOND_BONDED:
							UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteStatus", "CONNECT_SUCCED");
                            break;
                    }
                }
            }
        }
    };

	/**
	 * ZBlueToothEvent.handleGenericMotionEvent sees every event, only joystick move events are
	 * mapped to directions, and every event is still passed to Unity at the end.
	 */
	@Override public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        ZBlueToothEvent.handleGenericMotionEvent(event);
        //如果发射事件源自一个joystick
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && event.getAction() == MotionEvent.ACTION_MOVE)
        {      
            InputDeviceState state = getInputDeviceState(event);
            if (state != null)
            {
                // Only the first two elements of the returned array are read: x drives left and
                // right, y drives up and down.
                int values[]= state.onJoystickMotion(event);
                int x=values[0];
                int y=values[1];
                // Both axes at -128 mark the centred stick: the pacing state is reset and
                // CENTER_POSITION is sent.
                if(x==-128&&y==-128)
                {
                    keyNum=0;
                    onKey=false;
                	UnityPlayer.UnitySendMessage("BaoFengZeemoteManager", "ZeemoteDownBtn", "CENTER_POSITION");
                }
                else 
                {
                	// Branches are tried in order and the first match wins, so a sample that
                	// passes several tests (for example x == 0) is always treated as left. The
                	// float cast keeps the ratio from truncating: x = 5, y = -4 gives -1.25,
                	// which fails ">= -1", while integer division would give -1 and pass.
                	if(x==0||x>=0&&y==-128||x>=0&&y>0&&(1.0f*x/y)<1||x>=0&&y<=-1&&y!=-128&&1.0f*x/y>=-1)//左                   
                	{
                		// Only values within keyStep (30) of zero count. For example, x = 10 and
                		// y = 20 give a ratio of 0.5 and take this branch, and 10 <= 30 fires it.
                		// A larger value clears onKey without sending anything.
                		if(x<=keyStep)
                		{
                			keyNum++;
                			// The first in-range sample sends at once; after that only samples
                			// where keyNum is a multiple of 20 send. keyNum is reset only at the
                			// centre, so the count carries across direction changes.
                			if(onKey==false||keyNum%averNum==0)
                			{
                				this.onZKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, false);
                				onKey=true;
                			}
                		}
                		else
                		{
                			onKey=false;
                		}
                	}
                	else if(x==-1||x<=-1&&y==-128||x<=-1&&x!=-128&&y>0&&(1.0f*x/y)<=-1||x<=-1&&x!=-128&&y<=-1&&1.0f*x/y<1)//右                       
                    {
                		if(x>=-keyStep)
                		{
                			keyNum++;
                			if(onKey==false||keyNum%averNum==0)
                			{
                				this.onZKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, false);
                				onKey=true;
                			}
                		}
                		else
                		{
                			onKey=false;
                		}
                    }
                	else if(y==0||y>=0&&x==-128||y>0&&x>0&&1.0f*x/y>=1||y>0&&x<=-1&&x!=-128&&1.0f*x/y<-1)//上                       
                    {
                		if(y<=keyStep)
                		{
                			keyNum++;
                			if(onKey==false||keyNum%averNum==0)
                			{
                				this.onZKeyDown(KeyEvent.KEYCODE_DPAD_UP, false);
                				onKey=true;
                			}
                		}
                		else
                		{
                			onKey=false;
                		}
                        
                    }
                	else if(y==-1||y<=-1&&x==-128||y<=-1&&y!=-128&&x>0&&1.0f*x/y<-1||y<=-1&&y!=-128&&x<=-1&&1.0f*x/y>=1)//下                      
                    {
                		if(y>=-keyStep)
                		{
                			keyNum++;
                			if(onKey==false||keyNum%averNum==0)
                			{
                				this.onZKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, false);
                				onKey=true;
                			}
                		}
                		else
                		{
                			onKey=false;
                		}
                        
                    }
                }
            }
        }
        //虽然处理了该事件但应该把它进一步发射到其他接受者。 
        return mUnityPlayer.dispatchGenericMotionEvent(event);
    }

	/**
	 * The CardboardView gets the first chance at every touch. The tap detector sees every touch it
	 * doesn't consume, and while conversion is on, all of those touches are kept from Unity, not
	 * just taps.
	 */
	@Override  
    public boolean dispatchTouchEvent(MotionEvent event) {
      if (mCardboardView.dispatchTouchEvent(event)) {
        return true;
      }
      mTapDetector.onTouchEvent(event);
      if (mConvertTapIntoTrigger) {
        return true;
      }
      return mUnityPlayer.injectEvent(event);
    }

	/**
	 * Generic motion events that reach this handler are injected into Unity directly.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {                
                 return mUnityPlayer.injectEvent(event);
        }
}
