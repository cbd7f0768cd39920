/*
 * Runs MainActivity under Robolectric with a bonded NiboBeeStandIn answering on the RFCOMM socket,
 * and checks the title, the NiboBeeView fields and the registers of bee. Each test builds bee
 * first and sets any registers it needs. It then calls start() and, when a robot is needed,
 * connect(). Timed work on the main looper runs only as idle() advances its clock, so every check
 * of values that change over time follows an idle() long enough for updates to run.
 */
package eu.velrarex.nibobee.blue;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The jobs of MainActivity as Android runs them, with the NIBObee stand-in bonded. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private NiboBeeStandIn bee;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private NiboBeeView view;

  @Before
  public void bondStandIn() throws Exception {
    bee = new NiboBeeStandIn("00:11:22:33:44:55");
  }

  private void start() {
    // setup() takes the activity through create, start and resume, so the title and view already
    // show the not-connected state.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    view = activity.findViewById(R.id.imageView1);
  }

  private void menu(int id) {
    activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
  }

  /** Picks the first listed device and hands the dialog's Intent to the running activity. */
  private void connect() throws Exception {
    // the dialog's Intent reaches this running activity only as singleTop
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, activity.getPackageManager()
        .getActivityInfo(activity.getComponentName(), 0).launchMode);
    menu(R.id.menu_connect);
    // Item 0 is bee, listed before any discovery result arrives.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    // getNextStartedActivity takes the Intent that the dialog's choice started. Android pauses a
    // resumed activity before onNewIntent, hence the order pause, newIntent, resume.
    controller.pause().newIntent(shadowOf(activity).getNextStartedActivity()).resume();
  }

  private void idle(long millis) {
    // Advances the paused main looper's clock by millis and runs every task due by then, such as
    // posted toasts and the activity's timed updates.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private void tap(float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
  }

  private String title() {
    return activity.getTitle().toString();
  }

  @Test
  public void startShowsRobotScreenNotConnected() {
    start();
    assertTrue(activity.getApplication() instanceof NiboBeeBlue);
    assertEquals("not connected!", title());
    assertFalse(view.connected);
    assertEquals(activity.getString(R.string.text_not_connected), view.getDisconnectedText());
    assertEquals(activity.getString(R.string.supply_text), view.getFormatVoltage());
    assertTrue(shadowOf(activity.getApplication())
        .hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
  }

  @Test
  public void connectDialogListsUncategorizedDevicesAndAborts() {
    start();
    menu(R.id.menu_connect);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter list = dialog.getListView().getAdapter();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    assertEquals("select a device to connect", shadowOf(dialog).getTitle().toString());
    // Only bee is listed before discovery returns anything; its entry reads NIBObee* though the
    // device is named NIBObee.
    assertEquals(1, list.getCount());
    assertEquals("NIBObee*", ((Map<?, ?>) list.getItem(0)).get("name"));
    assertTrue(adapter.isDiscovering());

    // 0x1F00 is the uncategorized major class, as bee has, so bee2 is added; 0x0200 is the phone
    // class and is left out.
    found("00:00:00:00:00:01", "bee2", 0x1F00);
    found("00:00:00:00:00:02", "phone", 0x0200);
    assertEquals(2, list.getCount());
    assertEquals("bee2", ((Map<?, ?>) list.getItem(1)).get("name"));

    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // The toast is posted, so the looper must run before it can be read; -2 is
    // DialogInterface.BUTTON_NEGATIVE.
    idle(100);
    assertEquals("OK -2", ShadowToast.getTextOfLatestToast());
    assertFalse(dialog.isShowing());
    assertFalse(adapter.isDiscovering());
  }

  private void found(String address, String name, int deviceClass) {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    shadowOf(device).setName(name);
    shadowOf(device).setBluetoothClass(NiboBeeStandIn.bluetoothClass(deviceClass));
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    // idle(0) runs the receiver call that sendBroadcast posted to the main looper.
    idle(0);
  }

  @Test
  public void connectChecksNiboBeeAndInitializesRobot() throws Exception {
    start();
    connect();
    assertEquals("NIBObee connected", title());
    assertNotNull(activity.robot);
    // Connecting writes all four LED bits and motor mode 1, the mode stopMotor sets in
    // RobotLibraryTest.
    assertEquals(0x0F, bee.get(NiboBeeRobot.NSPREG_LEDS));
    assertEquals(1, bee.get(NiboBeeRobot.NSPREG_MOTMODE));
  }

  @Test
  public void connectRefusesAnotherDeviceId() throws Exception {
    bee.set(NiboBeeRobot.NSPREG_BOTID, 0x1234);
    start();
    connect();
    assertEquals("not connected!", title());
    assertNull(activity.robot);
  }

  @Test
  public void connectFailsWhenSocketDoesNotConnect() throws Exception {
    // Robolectric gives every RFCOMM call on this device the same socket, so closing it here makes
    // the activity's connect fail.
    bee.device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
    start();
    connect();
    assertEquals("not connected!", title());
    assertFalse(activity.comm.isConnected());
  }

  @Test
  public void liveViewShowsRobotRegisters() throws Exception {
    // These register values reach the view after the first updates. For example, supply 4870
    // becomes voltage 4.87, and SENS 0x21 becomes left feeler 1 and right feeler -1.
    bee.set(NiboBeeRobot.NSPREG_VSUPPLY, 4870);
    bee.set(NiboBeeRobot.NSPREG_SENS, 0x21);
    bee.set(NiboBeeRobot.NSPREG_ODOL, 120);
    bee.set(NiboBeeRobot.NSPREG_ODOR, 135);
    bee.set(NiboBeeRobot.NSPREG_LINEL, 40);
    bee.set(NiboBeeRobot.NSPREG_LINEC, 600);
    bee.set(NiboBeeRobot.NSPREG_LINER, 45);
    start();
    connect();
    idle(200);
    assertTrue(view.connected);
    assertEquals(4.87f, view.voltage, 0.001f);
    assertEquals(120, view.odoL);
    assertEquals(135, view.odoR);
    assertEquals(40, (int) view.lineL);
    assertEquals(600, (int) view.lineC);
    assertEquals(45, (int) view.lineR);
    assertEquals(1, view.feelerL);
    assertEquals(-1, view.feelerR);
    assertTrue(view.led0 && !view.led1 && !view.led2 && view.led3);
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    // A touched feeler makes the phone vibrate; clearing SENS below must stop it within 100 ms.
    assertTrue(shadowOf(vibrator).isVibrating());
    // the formats take the values that the view draws
    view.draw(new Canvas(Bitmap.createBitmap(440, 600, Bitmap.Config.ARGB_8888)));

    bee.set(NiboBeeRobot.NSPREG_SENS, 0);
    idle(100);
    assertEquals(0, view.feelerL);
    assertFalse(shadowOf(vibrator).isVibrating());
  }

  @Test
  public void tapStartsCountdownThenRaceAndTapAgainStops() throws Exception {
    start();
    connect();
    idle(100);
    // A tap at the corner must not start the countdown, so no lights come on.
    tap(1, 1);
    assertEquals(0, view.signalLights);

    tap(view.getWidth() / 2f, view.getHeight() / 2f);
    // The timer reads 0 at 2.3 s after the tap and 1.5 s at 7.5 s, so it starts about 6 s after
    // the tap. That is why the tilt test waits 6100 ms.
    idle(2300);
    assertEquals(3, view.signalLights);
    assertEquals("00:00.0", view.timerText);
    idle(5200);
    assertEquals(7, view.signalLights);
    assertEquals("00:01.5", view.timerText);

    tap(view.getWidth() / 2f, view.getHeight() / 2f);
    // A tap during the race stops it: the lights go off, the LEDs read 0x09 (bits 0 and 3) and the
    // left motor reads zero.
    idle(100);
    assertEquals(0, view.signalLights);
    assertEquals(0x09, bee.get(NiboBeeRobot.NSPREG_LEDS));
    assertEquals(0, bee.get(NiboBeeRobot.NSPREG_MOTL));
  }

  @Test
  public void tiltDrivesMotorsOnlyWhileRaceRuns() throws Exception {
    SensorManager sensors =
        (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    // The accelerometer must exist before start(), or the activity finds no sensor to listen to.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    start();
    connect();
    tilt(sensors, 0, -4);
    assertEquals(0, view.speedL);
    assertEquals(0, bee.get(NiboBeeRobot.NSPREG_MOTR));

    tap(view.getWidth() / 2f, view.getHeight() / 2f);
    idle(6100);
    // A tilt along y alone gives both sides the same positive speed, and MOTR receives it
    // unchanged.
    tilt(sensors, 0, -4);
    assertTrue(view.speedL > 0);
    assertEquals(view.speedL, view.speedR);
    assertEquals(view.speedL, bee.get(NiboBeeRobot.NSPREG_MOTR));
    // right and slightly back turns right: the right motor runs backwards
    tilt(sensors, -8, 0.5f);
    assertTrue(view.speedR < 0);
    // MOTR holds a 16-bit value, so a negative speed such as 0xFF9C must be cast to short to read
    // -100.
    assertEquals(view.speedR, (short) bee.get(NiboBeeRobot.NSPREG_MOTR));
  }

  private void tilt(SensorManager sensors, float x, float y) {
    Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 9.8f}).build());
    idle(100);
  }

  @Test
  public void settingsItemOpensSettingsActivity() {
    start();
    menu(R.id.menu_settings);
    assertEquals("Settings", ShadowToast.getTextOfLatestToast());
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    assertNotNull(settings.getPreferenceScreen());
  }

  @Test
  public void pauseStopsRobotAndResumeReconnects() throws Exception {
    start();
    connect();
    idle(200);
    controller.pause();
    // Pausing clears the LEDs and sets motor mode 1 before the activity leaves the foreground.
    assertEquals(0, bee.get(NiboBeeRobot.NSPREG_LEDS));
    assertEquals(1, bee.get(NiboBeeRobot.NSPREG_MOTMODE));
    bee.set(NiboBeeRobot.NSPREG_ODOL, 77);
    // A register changed while paused must not reach the view, so updates stop with the pause.
    idle(500);
    assertNotEquals(77, view.odoL);

    controller.resume();
    assertEquals("NIBObee connected", title());
    idle(200);
    // After resume the new odometry value of 77 appears, so both the link and the updates came
    // back.
    assertEquals(77, view.odoL);

    controller.pause().stop().destroy();
    assertFalse(activity.comm.isConnected());
  }
}
