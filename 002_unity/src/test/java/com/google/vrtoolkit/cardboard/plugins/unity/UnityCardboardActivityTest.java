/*
 * Tests that start UnityCardboardActivity under Robolectric and judge it by the log lines
 * UnityPlayer and CardboardView write for each call, or by the callbacks a recording subclass
 * collects. Before a launch, shadows of ActivityManager, BluetoothAdapter and InputManager set up
 * the running task, bonded devices and input devices the activity finds at start. ZBlueToothEvent
 * keeps its state in static fields, so a before hook fixes its key-down delay and an after hook
 * releases it for the next test. Most tests clear ShadowLog after launch, so their asserts see
 * only the lines of the step under test.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;
import com.google.vrtoolkit.cardboard.Eye;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

/** UnityCardboardActivity as Android starts it, read through what reaches the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UnityCardboardActivityTest {
    /**
     * Prefix of every message the activity sends to the manager object; each status or button name
     * is appended after the trailing space.
     */
    private static final String MANAGER = "UnitySendMessage BaoFengZeemoteManager ";
    /**
     * KEYCODE_BUTTON_L1, whose Android value 102 is what the recorded calls show.
     */
    private static final int L1 = KeyEvent.KEYCODE_BUTTON_L1;

    /** Records the ZKeyCallback calls that ZBlueToothEvent makes. */
    public static class RecordingActivity extends UnityCardboardActivity {
        /**
         * The calls in the order they arrive, as "down 102", "long 102", "up 102", "attach" or
         * "detach".
         */
        final List<String> calls = new ArrayList<>();

        /**
         * The key overrides record and then call super, so the base activity still handles each
         * key.
         */
        @Override public boolean onZKeyDown(int keyCode) { calls.add("down " + keyCode); return super.onZKeyDown(keyCode); }
        @Override public boolean onZKeyUp(int keyCode) { calls.add("up " + keyCode); return super.onZKeyUp(keyCode); }
        @Override public boolean onZKeyLongPress(int keyCode) { calls.add("long " + keyCode); return super.onZKeyLongPress(keyCode); }
        /**
         * Attach and detach only record and skip super, so whatever the base activity does on
         * attach or detach is left out of these tests.
         */
        @Override public void onDeviceAttach() { calls.add("attach"); }
        @Override public void onDeviceDetatch() { calls.add("detach"); }
    }

    /**
     * The application context, whose system services and registered receivers the test shapes and
     * inspects through shadows.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default adapter, which bond() enables and gives bonded devices, and which the tests ask
     * whether discovery is running.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void holdKeysForTheTest() {
        // Repeated key downs stay held back until a key up, however long a test runs.
        ZBlueToothEvent.setKeyDownDelay(Integer.MAX_VALUE);
    }

    @After
    public void releaseGamepad() {
        // ZBlueToothEvent keeps its state in static fields: stop its polling and let go of the key.
        ZBlueToothEvent.releaseListener();
        ZBlueToothEvent.handleKeyUp(L1, key(KeyEvent.ACTION_UP, L1));
        ZBlueToothEvent.setEnable(true);
    }

    /** Starts the activity on top of its task, as Android would. */
    private <T extends UnityCardboardActivity> ActivityController<T> launch(Class<T> type) {
        // The task list is set so that its top activity is the one being launched, as it would be
        // on a device.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, type);
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type).setup();
    }

    private static List<String> logged(String tag) {
        // Keeps only the message text, in the order logged, so asserts can compare plain lists.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static KeyEvent key(int action, int keyCode) {
        // A key with repeat count 0 and no flags; the long-press key at 411 is built separately
        // because it needs FLAG_LONG_PRESS.
        return new KeyEvent(action, keyCode);
    }

    /** A joystick reading from the gamepad, raw values as in InputDeviceStateTest. */
    private static MotionEvent stick(int rawX, int rawY) {
        MotionEvent event = InputDeviceStateTest.reading(rawX, rawY);
        // The event's device is set to the joystick with X and Y ranges; without it the event
        // would report no device.
        shadowOf(event).setDevice(InputDeviceStateTest.joystick());
        return event;
    }

    private BluetoothDevice bond(String name) {
        // Each call replaces the bonded set with one device; a null name stands for a device whose
        // name is not known yet.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    private void plugInGamepad() {
        // Registers the joystick with the input manager, so a bonded gamepad also has a matching
        // input device.
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(InputDeviceStateTest.joystick());
    }

    private static void idle() {
        // Runs every task posted to the main looper, such as work queued by broadcast receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Start and its Bluetooth status.

    @Test
    public void startReportsBluetoothOff() {
        // No bond() call is made, and bond() is the only place that enables the adapter, so the
        // start reports BLUETOOTH_OPEN_FAILED before the player resumes.
        launch(UnityCardboardActivity.class);
        assertEquals(Arrays.asList(MANAGER + "ZeemoteStatus BLUETOOTH_OPEN_FAILED", "resume"), logged("UnityPlayer"));
    }

    @Test
    public void startFailsWithoutGamepad() {
        // A bonded device whose name is not known yet is no gamepad.
        bond(null);
        launch(UnityCardboardActivity.class);
        bond("Phone");
        launch(UnityCardboardActivity.class);
        // A gamepad that is bonded but has no input device is no connection either.
        bond("Mojing");
        launch(UnityCardboardActivity.class);
        // The log is never cleared between the three launches, so each launch adds one
        // CONNECT_FAILED and the total must be 3.
        assertEquals(3, logged("UnityPlayer").stream().filter((MANAGER + "ZeemoteStatus CONNECT_FAILED")::equals).count());
    }

    @Test
    public void startConnectsGamepadAndFollowsItsBond() {
        BluetoothDevice gamepad = bond("Mojing");
        plugInGamepad();
        // Destroyed before the gamepad is found, the activity stops discovery and lets go of its receiver.
        launch(UnityCardboardActivity.class).destroy();
        assertFalse(adapter.isDiscovering());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());

        UnityCardboardActivity activity = launch(UnityCardboardActivity.class).get();
        assertTrue(adapter.isDiscovering());

        // The broadcasts go through the activity's own sendBroadcast, so they reach the receiver
        // the launch registered.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, gamepad));
        shadowOf(gamepad).setBondState(BluetoothDevice.BOND_BONDED);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, gamepad));
        idle();
        assertFalse(adapter.isDiscovering());
        // The log keeps the lines from both launches and the broadcasts, so the test counts
        // CONNECT_SUCCED instead of matching the whole list.
        assertEquals(3, logged("UnityPlayer").stream().filter((MANAGER + "ZeemoteStatus CONNECT_SUCCED")::equals).count());
    }

    // Lifecycle, keys and joystick.

    @Test
    public void lifecycleReachesPlayer() {
        ActivityController<UnityCardboardActivity> controller = launch(UnityCardboardActivity.class);
        // Clearing drops the lines from setup, so the list starts at the pause below.
        ShadowLog.clear();
        Configuration landscape = new Configuration(context.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.pause().resume().windowFocusChanged(false).configurationChange(landscape).destroy();
        List<String> player = logged("UnityPlayer");
        assertEquals(Arrays.asList("pause", "resume", "windowFocusChanged false"), player.subList(0, 3));
        // The player's line carries the Configuration's string form, which names the landscape
        // orientation with "land".
        assertTrue(player.get(3).startsWith("configurationChanged") && player.get(3).contains("land"));
        // After the configuration change the only line left is the quit from destroy, so the
        // player quits exactly once.
        assertEquals(Arrays.asList("quit"), player.subList(4, player.size()));
    }

    @Test
    public void keysReachManager() {
        ActivityController<UnityCardboardActivity> controller = launch(UnityCardboardActivity.class);
        UnityCardboardActivity activity = controller.get();
        ShadowLog.clear();
        for (int code : new int[] {L1, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_HOME,
                KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BACK}) {
            activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code));
        }
        // An ACTION_MULTIPLE key with code A and repeat count 3, which the activity is expected to
        // hand to the player unchanged.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3));
        // R1 and BACK finish the activity; the player quits once, when Android destroys it.
        assertTrue(activity.isFinishing());
        controller.destroy();
        List<String> player = logged("UnityPlayer");
        // The checked mapping: L1 sends OK, L2 sends MENU, HOME pauses the player, and R1 and BACK
        // both send BACK.
        assertEquals(Arrays.asList(MANAGER + "ZeemoteDownBtn OK", MANAGER + "ZeemoteDownBtn MENU", "pause",
                MANAGER + "ZeemoteDownBtn BACK", MANAGER + "ZeemoteDownBtn BACK"), player.subList(0, 5));
        assertTrue(player.get(5).startsWith("injectEvent KeyEvent { action=ACTION_MULTIPLE"));
        assertEquals(Arrays.asList("quit"), player.subList(6, player.size()));
    }

    @Test
    public void joystickSendsDirections() {
        UnityCardboardActivity activity = launch(UnityCardboardActivity.class).get();
        ShadowLog.clear();
        // Left (10, 20), right (-10, 5), up (20, 10) and down (20, -10), each back to the centre.
        int[][] readings = {{1042, 5}, {0, 0}, {-627, 625}, {0, 0}, {5, 1090}, {0, 0}, {21, -579}, {0, 0}};
        for (int[] reading : readings) {
            activity.dispatchGenericMotionEvent(stick(reading[0], reading[1]));
        }
        // A held direction is sent again on every averNum-th (20th) reading.
        for (int i = 0; i < 20; i++) {
            activity.dispatchGenericMotionEvent(stick(1042, 5));
        }
        List<String> expected = new ArrayList<>();
        for (String button : new String[] {"LEFT_BUTTON", "RIGHT_BUTTON", "UP_BUTTON", "DOWN_BUTTON"}) {
            expected.add(MANAGER + "ZeemoteDownBtn " + button);
            expected.add(MANAGER + "ZeemoteDownBtn CENTER_POSITION");
        }
        expected.add(MANAGER + "ZeemoteDownBtn LEFT_BUTTON");
        expected.add(MANAGER + "ZeemoteDownBtn LEFT_BUTTON");
        assertEquals(expected, logged("UnityPlayer"));
    }

    // Calls from Unity scripts.

    @Test
    public void cardboardEventsReachUnity() {
        UnityCardboardActivity activity = launch(UnityCardboardActivity.class).get();
        ShadowLog.clear();
        activity.onInsertedIntoCardboard(new CardboardDeviceParams());
        activity.onCardboardTrigger();
        // Before initFromUnity supplies the object name, neither the insertion nor the trigger
        // sends anything.
        assertEquals(Collections.emptyList(), logged("UnityPlayer"));
        activity.initFromUnity("Cardboard");
        activity.onCardboardTrigger();
        activity.onRemovedFromCardboard();

        // An insertion that is removed before the name is known is not replayed.
        UnityCardboardActivity removed = launch(UnityCardboardActivity.class).get();
        ShadowLog.clear();
        removed.onInsertedIntoCardboard(new CardboardDeviceParams());
        removed.onRemovedFromCardboard();
        removed.initFromUnity("Cardboard");
        // The removal is sent at once with a null object name, and initFromUnity afterwards
        // replays nothing.
        assertEquals(Arrays.asList("UnitySendMessage null OnRemovedFromCardboardInternal "), logged("UnityPlayer"));
    }

    @Test
    public void tapBecomesTrigger() {
        UnityCardboardActivity activity = launch(UnityCardboardActivity.class).get();
        activity.initFromUnity("Cardboard");
        activity.setConvertTapIntoTrigger(true);
        ShadowLog.clear();
        // With conversion on, the tap becomes one trigger message to the named object, and no
        // touch event is injected.
        tap(activity);
        assertEquals(Arrays.asList("UnitySendMessage Cardboard OnCardboardTriggerInternal "), logged("UnityPlayer"));

        activity.setConvertTapIntoTrigger(false);
        ShadowLog.clear();
        tap(activity);
        List<String> player = logged("UnityPlayer");
        assertEquals(2, player.size());
        assertTrue(player.get(0).startsWith("injectEvent MotionEvent { action=ACTION_DOWN"));
        // With conversion off, the down and the up reach the player as injected MotionEvents, in
        // that order.
        assertTrue(player.get(1).startsWith("injectEvent MotionEvent { action=ACTION_UP"));
    }

    private static void tap(UnityCardboardActivity activity) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The main looper is advanced past the double-tap timeout plus 100 ms, so work delayed by
        // that timeout runs before the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    @Test
    public void frameParamsHoldFiveMatrices() {
        UnityCardboardActivity activity = launch(UnityCardboardActivity.class).get();
        float[] params = activity.getFrameParams(0.1f, 100f);
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        float[] perspective = new Eye(Eye.Type.LEFT).getPerspective(0.1f, 100f);
        // 80 floats are five 4×4 matrices, 16 floats each.
        assertEquals(80, params.length);
        for (int matrix = 0; matrix < 5; matrix++) {
            // Matrices 2 and 4 must equal a left eye's perspective for the same planes; the other
            // three are identity, since the head and eye views here are identity.
            float[] expected = matrix == 2 || matrix == 4 ? perspective : identity;
            assertArrayEquals(expected, Arrays.copyOfRange(params, matrix * 16, matrix * 16 + 16), 0f);
        }
    }

    @Test
    public void injectedTouchesReachPlayer() {
        UnityCardboardActivity activity = launch(UnityCardboardActivity.class).get();
        ShadowLog.clear();
        long downTime = activity.injectTouchDown(10, 20);
        // Advancing the looper 100 ms also moves SystemClock, so the up's eventTime must be
        // downTime + 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.injectTouchUp(10, 20, downTime);
        activity.injectMouseMove(30, 40);
        List<String> player = logged("UnityPlayer");
        assertTrue(player.get(0).contains("action=ACTION_DOWN") && player.get(0).contains("downTime=" + downTime));
        assertTrue(player.get(1).contains("action=ACTION_UP") && player.get(1).contains("downTime=" + downTime)
                && player.get(1).contains("eventTime=" + (downTime + 100)));
        // The mouse move arrives as a hover move at x 30.
        assertTrue(player.get(2).contains("action=ACTION_HOVER_MOVE") && player.get(2).contains("x[0]=30.0"));
    }

    @Test
    public void renderingCallsReachCardboardView() {
        UnityCardboardActivity activity = launch(UnityCardboardActivity.class).get();
        ShadowLog.clear();
        // One static call logs two lines, undistortTexture 7 and then renderUiLayer, in that
        // order.
        UnityCardboardActivity.renderUndistortedTexture(7);
        activity.setEnableAlignmentMarker(true);
        activity.setEnableSettingsButton(false);
        assertEquals(Arrays.asList("undistortTexture 7", "renderUiLayer", "setAlignmentMarkerEnabled true",
                "setSettingsButtonEnabled false"), logged("CardboardView"));
    }

    @Test
    public void quitCallsQuitPlayer() {
        UnityCardboardActivity activity = launch(UnityCardboardActivity.class).get();
        ShadowLog.clear();
        activity.exitMovie();
        activity.UnityCallQuit();
        // The two calls log quit three times, not two; the test pins that exact count.
        assertEquals(Arrays.asList("quit", "quit", "quit"), logged("UnityPlayer"));
    }

    // The gamepad library, which the activity joins as its listener.

    @Test
    public void gamepadKeysReachCallback() {
        RecordingActivity activity = launch(RecordingActivity.class).get();
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, L1));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, L1));
        // A down with repeat count 1 and FLAG_LONG_PRESS is what produces the "long" call.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, L1, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, L1));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, L1));
        // The second down comes inside the key-down delay and is held back; the key up ends it.
        assertEquals(Arrays.asList("down 102", "long 102", "up 102", "down 102"), activity.calls);
    }

    @Test
    public void gamepadKeysPassAfterTheDelay() throws InterruptedException {
        RecordingActivity activity = launch(RecordingActivity.class).get();
        // The delay is lowered from the before hook's maximum to 50 ms for this test.
        ZBlueToothEvent.setKeyDownDelay(50);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, L1));
        // The test waits with Thread.sleep, ten times the delay, before the second down.
        Thread.sleep(500);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, L1));
        assertEquals(Arrays.asList("down 102", "down 102"), activity.calls);
    }

    @Test
    public void gamepadJoystickGivesDpadKeys() {
        RecordingActivity activity = launch(RecordingActivity.class).get();
        for (int i = 0; i < 10; i++) {
            activity.dispatchGenericMotionEvent(stick(1042, 5));
        }
        activity.dispatchGenericMotionEvent(stick(0, 0));
        int left = KeyEvent.KEYCODE_DPAD_LEFT;
        // Ten left readings give one down and one long press of DPAD_LEFT, and the centred reading
        // gives the up.
        assertEquals(Arrays.asList("down " + left, "long " + left, "up " + left), activity.calls);
    }

    @Test
    public void disabledGamepadCallsNothing() {
        RecordingActivity activity = launch(RecordingActivity.class).get();
        // The after hook turns the gamepad back on, so this switch does not carry into later
        // tests.
        ZBlueToothEvent.setEnable(false);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, L1));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, L1));
        activity.dispatchGenericMotionEvent(stick(1042, 5));
        // Neither keys nor the joystick reach the callback while the gamepad is off.
        assertEquals(Collections.emptyList(), activity.calls);
    }

    @Test
    public void gamepadR1QuitsPlayer() {
        launch(UnityCardboardActivity.class);
        ShadowLog.clear();
        // The key goes straight to the library, not through the activity, and the listener that
        // was registered at launch quits the player.
        ZBlueToothEvent.handleKeyDown(KeyEvent.KEYCODE_BUTTON_R1, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        assertEquals(Arrays.asList("quit"), logged("UnityPlayer"));
    }

    @Test
    public void gamepadConnectionIsPolled() throws InterruptedException {
        bond("Mojing");
        plugInGamepad();
        ActivityController<RecordingActivity> controller = launch(RecordingActivity.class);
        // The connection comes from polling, not from the launch, so the test waits up to 5 s,
        // checking every 50 ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (!ZBlueToothEvent.isConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(ZBlueToothEvent.isConnected());
        // The next poll, 3 s on, finds the same gamepad and calls nothing more.
        Thread.sleep(3500);
        idle();
        // A poll that finds the same gamepad calls nothing more, so only the first attach is
        // recorded.
        assertEquals(Arrays.asList("attach"), controller.get().calls);

        controller.destroy();
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        // Even after destroy and with no bonded device, one more poll period leaves the connected
        // flag set.
        Thread.sleep(3500);
        assertTrue(ZBlueToothEvent.isConnected());
    }
}
