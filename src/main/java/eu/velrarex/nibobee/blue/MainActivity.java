package eu.velrarex.nibobee.blue;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the main activity of the NiboBee controller app.
 * 
 * It connects to a NiboBee over Bluetooth, drives it by tilting the device
 * and periodically shows the reported data.
 * 
 * There is the start-up dialog with bluetooth device managment and an options
 * menu implemented.
 * 
 * @category Main
 */
public class MainActivity extends Activity 
    implements SensorEventListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
    DialogInterface.OnClickListener 
{
  public String TAG = "MainActivity";
  public RobotComm comm;
  public NiboBeeRobot robot;
  public static final String ACTION_CONNECT = "eu.velrarex.nibobee.blue.CONNECT";
  private static final int DIALOG_SELECT_DEVICE = 1;
  
  private NiboBeeView viewNiboBee;
  private Vibrator vibrator;
  private Handler mHandler = new Handler();
  private long mTimerInterval = 100;
  private long mStartTime;
  private long raceStartTime = 0;
  private long raceTime = 0;
  private PowerManager.WakeLock wakeLock;
  // Bluetooth selection
  private List<Map<String, String>> pairedDevices = new LinkedList<Map<String, String>>();
  private SimpleAdapter btDevicesAdapter;
  private String address = null;
  // Accelerometer
  private SensorManager sensorManager;
  private Sensor gravitySensor;
  private double[] sensorData = new double[2];
  private int mDisplayRotation; 
  // stick input
  private double direction;
  private double intensity;

  /**
   * Start up method for the Activity. Called by the system when the Activity
   * window is about to be shown.
   * 
   * Some basic initialization is done here. most initialisation is done in resume.
   * 
   *  @param savedInstanceState the saved instance state
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // prevent display off while running
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
    
    super.onCreate(savedInstanceState);     
    Log.i(TAG, "onCreate()");
    // don't rotate screen, for now...
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    comm = new RobotComm(32);
    
    setContentView(R.layout.activity_main);

    addGravitySensor();

    btDevicesAdapter = new SimpleAdapter(this,
        pairedDevices,
        android.R.layout.two_line_list_item,
        new String[] { "name", "address" }, 
        new int[] { android.R.id.text1,
          android.R.id.text2 });
     
    setTitle("not connected!");
    // Initialize view
    viewNiboBee = findViewById(R.id.imageView1);
    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    // texts
    viewNiboBee.setFormatVoltage(""+this.getResources().getText(R.string.supply_text));
    viewNiboBee.setFormatOdo(""+this.getResources().getText(R.string.odometry_text));
    viewNiboBee.setFormatLine(""+this.getResources().getText(R.string.floor_text));
    viewNiboBee.setFormatSpeed(""+this.getResources().getText(R.string.speed_text));
    viewNiboBee.setDisconnectedText(""+this.getResources().getText(R.string.text_not_connected));
    // Touch the view to start or stop the race
    viewNiboBee.setOnClickListener(mRaceClickListener);
  }
  
  /**
   * Destroy method for the activity. Everything will be destroyed.
   */
  @Override
  public void onDestroy()
  {
    Log.i(TAG, "onDestroy()");
    comm.disconnectBTDevice();
    super.onDestroy();
  }
  
  /**
   * Start up method for the Activity. Will be called when the Activity window is
   * maybe not shown. But notice, resume and pause will not only be called after
   * a start up.
   * 
   *  It activates some bluetooth managing stuff.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    Log.i(TAG, "onStart()");
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    registerReceiver(mBlueToothInfoDiscoveryListener, intentFilter);
    
    updatePairedDevices();
  }

  /**
   * Resume method for Activity. Will be called when the Activity gets focus.
   * 
   * It activates some BlueTooth handling and registers the gravitySenser for the tilt.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    
    mDisplayRotation = getWindowManager().getDefaultDisplay().getRotation();
    
    Log.i(TAG, "onResume()");
    // address is set only in onNewIntent and never cleared, so every later resume reconnects to
    // the same device.
    if (address != null)
    {
      connectDevice(address);
    }
    // Paired with the release in onPause. The dim wake lock keeps the screen on while driving.
    wakeLock.acquire();
    if (robot!=null) 
    {
    	robot.resume();
    }
    if (gravitySensor != null)
    {
      // Without an accelerometer, gravitySensor stays null and no listener is registered, so the
      // tilt input stays at 0.
      sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    // restart mUpdateTimeTask
    startTimer();
  }

  /**
   * 
   * Pause method for Activity. Will be called when the Activity losses focus.
   * 
   * Pauses the robot, stops the timer and unregisters the gravitySenser.
   */
  @Override
  public void onPause()
  {
    // stop mUpdateTimeTask
    Log.i(TAG, "onPause()");
    // robot.pause stops the motors and syncs before the timer stops, so no tick sends new motor
    // values afterwards.
    if (robot!=null) robot.pause();
    stopTimer();
    if (gravitySensor != null)
    {
      sensorManager.unregisterListener(this);
    }
    wakeLock.release();
    super.onPause();
  }
  
  /**
   * Stop method for the Activity.
   * 
   * Will be called when the Activity invisible.
   * 
   * It only unregisters the bluetooth device discovery listener.
   */
  @Override
  public void onStop()
  {
    Log.i(TAG, "onStop()");
    // Paired with registerReceiver in onStart.
    unregisterReceiver(mBlueToothInfoDiscoveryListener);
    super.onStop();
  }
  
  
  /**
   * Create the options menu - the standard menu - accessed with cellphone menu key.
   * 
   *  Will be called when the options menu is accessed.
   * 
   *  The menu consists of "Connect" and "Settings".
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.optionsmenu, menu);
    return true;
  }
  
  /**
   * Item in the options menu is selected.
   * 
   * "Settings" opens the activity viewing the preferences of NIBOBee BLUE.
   * "Connect" opens the dialog with the selectable bluetooth devices.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
    switch (item.getItemId())
    {
      case R.id.menu_settings:
        // display settings
        Intent setupIntent = new Intent(this, SettingsActivity.class);
        startActivity(setupIntent);
        break;
      case R.id.menu_connect:
        startBTScan();
        showDialog(DIALOG_SELECT_DEVICE);
        break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  
  /**
   * activate handling of new intents...
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
    // Only intents whose "action" extra is "connect" store a new address. The connection itself is
    // made in onResume.
    if (intent.hasExtra("action") && intent.getExtras().getString("action").equals("connect"))
    {
      address = intent.getExtras().getString("address");
      Log.i(TAG, "intent connect address=" + address);
    }
    else
    {
      super.onNewIntent(intent);
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  

  /**
   * Accuracy callback of the NIBOBeeBlue app.
   * 
   * Automatically called when the gravity sensor has changed its accuracy.
   * 
   * @param sensor The sensor of which the accuracy has changed.
   * @param accuracy The new accuracy.
   */
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
    // unused
  }
  
  /**
   * Rotates the raw accelerometer x/y into display coordinates, so a tilt means the same relative
   * to the screen. Any other rotation value leaves data unchanged.
   */
  private void transformSensorEvent(SensorEvent event, double[] data)
  {
    switch (mDisplayRotation)
    {
      case Surface.ROTATION_0:
        data[0] = event.values[0];
        data[1] = event.values[1];
        break;
      case Surface.ROTATION_90:
        data[0] = -event.values[1];
        data[1] = event.values[0];
        break;
      case Surface.ROTATION_180:
        data[0] = -event.values[0];
        data[1] = -event.values[1];
        break;
      case Surface.ROTATION_270:
        data[0] = event.values[1];
        data[1] = -event.values[0];
        break;
    }
  }
  
  /**
   * Sensor callback of the NIBOBeeBlue app.
   * 
   * Automatically called when the accelerometer detects a change.
   * 
   * @param event The new sensor event.
   */
  public void onSensorChanged(SensorEvent event)
  {
    // Readings are stored only while connected. Otherwise sensorData keeps its last values, which
    // are zeros before the first reading.
    if (comm.isConnected() && robot != null)
    {
      transformSensorEvent(event, sensorData);
    }
  }
  
  /**
   * Clips a signed value into a range.
   * @param lo the minimum value
   * @param val the value
   * @param hi the maximum value
   * @return the clipped value
   */
  private int clipInterval(int lo, int val, int hi)
  {
    // Bounds are inclusive, and lo must not be greater than hi.
    if (val < lo)
    {
      return lo;
    }
    else if (val > hi)
    {
      return hi;
    }
    else
    {
      return val;
    }
  }
  
  /**
   * Looks up the accelerometer used for the tilt input.
   */
  private void addGravitySensor()
  {
    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);  
    // use only the first accelerometer
    Iterator<Sensor> iter = sensors.iterator();
    if (iter.hasNext())
    {
      gravitySensor = iter.next();
    }
  }
  
  /**
   * Handles Bluetooth discovery and discovered devices.
   * 
   * If a new device is discovered, comparing for the device type
   * entry is done and the device is finally added to the device list.
   */
  private BroadcastReceiver mBlueToothInfoDiscoveryListener = new BroadcastReceiver() 
  {
    /**
     * A new device discovered notification.
     * @param context Application context
     * @param intent Intent for the action.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      Log.i(TAG, "BroadcastReceiver.onReceive()");
      String action = intent.getAction();
      if (BluetoothDevice.ACTION_FOUND.equals(action)) 
      {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Bonded devices are already added by updatePairedDevices, so only unbonded ones are added
        // here to avoid duplicates.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED)
        {
          addBTDevice(device);
        }
      } 
      else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
      {
      }    
    }
  };
  
  /**
   * Refreshes the device list and starts a Bluetooth discovery.
   */
  private void startBTScan()
  {
    updatePairedDevices();
    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
    bta.startDiscovery();
    Log.i(TAG, "startDiscovery()");
  }
  
  /**
   * Add a discovered device to the list of available devices.
   * @param device The discovered device.
   */
  private void addBTDevice(BluetoothDevice device)
  {
    BluetoothClass bclass = device.getBluetoothClass();
    // Only devices of the uncategorized major class are listed, and bonded ones get a "*" after
    // the name.
    if(bclass.getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED)
    {
      Map<String, String> eintrag = new HashMap<String, String>();
      String name = device.getName();
      String address = device.getAddress();
      if (device.getBondState() == BluetoothDevice.BOND_BONDED)
      {
        name = name + "*";
      }
      eintrag.put("name", name);
      eintrag.put("address", address);
      pairedDevices.add(eintrag);
      btDevicesAdapter.notifyDataSetChanged();
    }
  }

  /**
   * onCreateDialog for the device selection dialog.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case DIALOG_SELECT_DEVICE:
        dialog = new AlertDialog.Builder(this)
        .setTitle("select a device to connect")
        .setAdapter(btDevicesAdapter, this)
        .setNegativeButton("Abort", this)
        .create();
        break;
    }
    if (dialog != null)
    {
      dialog.setOnCancelListener(this);
      dialog.setOnDismissListener(this);
    }
    else
    {
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Refills the device list with the bonded Bluetooth devices.
   */
  private void updatePairedDevices()
  {
    //aktualisiere Geräteliste
    pairedDevices.clear();
    // The adapter is notified of the emptied list before the devices are re-added.
    btDevicesAdapter.notifyDataSetChanged();
    
    //lese alle gepairten bluetooth devices
    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
    Set<BluetoothDevice> devs = bta.getBondedDevices();
    if (devs.size() > 0)
    {
      for (BluetoothDevice device : devs)
      {
        addBTDevice(device);
      }
    }
  }
  
  /**
   * open a bluetooth connection
   */
  private void connectDevice(String address)
  {
    Log.i(TAG, "connectDevice(address=" + address + ")");
    ProgressDialog dialog = new ProgressDialog(this);
    dialog.setMessage("Connecting...");
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    dialog.show();
    setTitle("connecting...");
    // robot stays null unless the bot id check passes, so timer and sensor callbacks skip the
    // robot while connecting or after a failure.
    robot = null;
    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
    // Discovery is cancelled because a running discovery slows down a Bluetooth connection.
    if (bta.isDiscovering()) 
    {
      bta.cancelDiscovery();
    }
    BluetoothDevice dev = bta.getRemoteDevice(address);
    comm.connectBTDevice(dev);
    // test if connection is established
    if (comm.isConnected())
    {
      // check robot type
      Log.i(TAG, "starting request");
      // The bot id is fetched by update() before checkDevice reads it.
      comm.request(NiboBeeRobot.NSPREG_BOTID);
      if (comm.update())
      {
        Log.i(TAG, "update success");
        if (NiboBeeRobot.checkDevice(comm))
        {
          robot = new NiboBeeRobot(comm);
          Log.i(TAG, "NIBObee connected");
        }
      }
      else
      {
        Log.e(TAG, "update error");
      }
    }
    if (robot != null)
    {
      // resume turns on all LEDs and stops the motors. reportDynamic(true) then enables the
      // reports whose values onTimerEvent reads.
      robot.resume();
      robot.requestStatic();
      robot.reportDynamic(true);
      if (comm.update())
      {
        Log.i(TAG, "NIBObee initialized");
        setTitle("NIBObee connected");
      }
    }
    else
    {
      setTitle("not connected!");
    }
    dialog.dismiss();
  }
  
  //
  // OnClickListener (and more) for device select menu
  //
  
  /**
   * Called when the dialog is dismissed.
   */
  public void onDismiss(DialogInterface dialog)
  {
    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
    bta.cancelDiscovery();
  }

  /**
   * Called when the dialog is canceled.
   */
  public void onCancel(DialogInterface dialog)
  {
  }

  /**
   * Called when a button is pressed or a list item is clicked in the device selection dialog.
   * The selected device address is passed to MainActivity with an explicit Intent.
   */
  public void onClick(DialogInterface dialog, int which)
  {
    // Non-negative values are list positions in the same order as pairedDevices. Negative values
    // are button ids, such as the "Abort" button.
    if (which >= 0)
    {
      String address = pairedDevices.get(which).get("address");
      // The address is passed to this activity through an Intent: onNewIntent stores it and the
      // following onResume connects.
      Intent i = new Intent(this, MainActivity.class);
      i.putExtra("action", "connect");
      i.putExtra("address", address);
      dialog.dismiss();
      startActivity(i);
    }
    else if (which == DialogInterface.BUTTON_NEUTRAL)
    {
      startBTScan();
      showDialog(DIALOG_SELECT_DEVICE);
    }
    else
    {
      Toast.makeText(getApplicationContext(), "OK " + which, Toast.LENGTH_SHORT).show();
    }
  }
  
  //
  // Timer stuff
  //
  
  /**
   * Timer event, called every mTimerInterval milliseconds.
   */
  private void onTimerEvent()
  {
    // Runs only with an open link and a verified NiboBee. connectDevice sets robot to null first,
    // so ticks during connecting do nothing.
    if (comm.isConnected() && robot != null)
    {
      calculateInput();
      double l = intensity * cos(direction);
      double r = intensity * sin(direction);
      // abs_l is taken before l is changed, so r is damped by the undamped l.
      double abs_l = abs(l);
      // Each component is damped by half the size of the other. At l=r≈0.707 both become ≈0.457,
      // so l+r stays near 0.91 instead of 1.41.
      l = l * (1 - (abs(r/2.0)));
      r = r * (1 - (abs_l/2.0));
      // Differential mix: the sum drives one motor and the difference the other, both scaled by
      // 960. For example, straight ahead (l=1, r=0) gives 960 for both motors, while l=0, r=1
      // gives 960 and -960, so the robot turns on the spot.
      int r1 = (int) (960.0 * (l + r));
      int r2 = (int) (960.0 * (l - r));
      // Both values are clipped to -1024..1023, since MOTOR_MINIMUM_PWM is -1024.
      r1 = clipInterval(NiboBeeRobot.MOTOR_MINIMUM_PWM, r1, 1023);
      r2 = clipInterval(NiboBeeRobot.MOTOR_MINIMUM_PWM, r2, 1023);
      // start motor with storm semaphor
      if (viewNiboBee.signalLights > 0) {
        raceTime = SystemClock.uptimeMillis();
        long dt = raceTime - raceStartTime;
        // During the first 6000 ms all four LEDs blink. ddt is the tenth of a second within the
        // current second, so the LEDs are on for the first 300 ms of each second. Example: dt=2250
        // gives ddt=2 (on) and signalLights=3.
        if (dt < 6000) {
          long ddt = (dt/100) % 10;
          robot.setLedStatus(NiboBeeRobot.LED_LEFT_YELLOW, ddt < 3);
          robot.setLedStatus(NiboBeeRobot.LED_LEFT_RED, ddt < 3);
          robot.setLedStatus(NiboBeeRobot.LED_RIGHT_RED, ddt < 3);
          robot.setLedStatus(NiboBeeRobot.LED_RIGHT_YELLOW, ddt < 3);
          viewNiboBee.signalLights = (int) (dt/1000) + 1;
          viewNiboBee.timerText = String.format("%02d:%02d.%1d", 0, 0, 0);
        } else {
          if (viewNiboBee.signalLights != 7) {
            robot.setLedStatus(NiboBeeRobot.LED_LEFT_YELLOW, true);
            robot.setLedStatus(NiboBeeRobot.LED_LEFT_RED, true);
            robot.setLedStatus(NiboBeeRobot.LED_RIGHT_RED, true);
            robot.setLedStatus(NiboBeeRobot.LED_RIGHT_YELLOW, true);
            viewNiboBee.signalLights = 7;
          }
          // Race time counts from the end of the countdown, so dt=75300 gives 75 seconds and 3
          // tenths, shown as "01:15.3".
          dt -= 6000;
          int seconds = (int) dt/1000;
          int tenths = (int) (dt/100)%10;
          int minutes = seconds / 60;
          seconds = seconds % 60;
          viewNiboBee.timerText = String.format("%02d:%02d.%1d", minutes, seconds, tenths);
        }
      } else {
        // Idle pattern: both yellow LEDs on, both red LEDs off.
        robot.setLedStatus(NiboBeeRobot.LED_LEFT_YELLOW, true);
        robot.setLedStatus(NiboBeeRobot.LED_LEFT_RED, false);
        robot.setLedStatus(NiboBeeRobot.LED_RIGHT_RED, false);
        robot.setLedStatus(NiboBeeRobot.LED_RIGHT_YELLOW, true);
      }
      // The motors stay at 0 until signalLights reaches 7, and the speed shown on screen is 0 as
      // well.
      if (viewNiboBee.signalLights != 7) {
        r1 = 0;
        r2 = 0;
      }
      // The mask turns negative values into their 16-bit two's complement form, so -960 becomes
      // 64576 (0xFC40). Positive values pass unchanged.
      robot.setMotorPWM(r1 & 0xFFFF, r2 & 0xFFFF);
      // Sync robot
      robot.sync();
      // Show on GUI
      viewNiboBee.connected = true;
      // line sensors
      viewNiboBee.lineL = robot.getLineValue(NiboBeeRobot.LINE_LEFT);
      viewNiboBee.lineC = robot.getLineValue(NiboBeeRobot.LINE_CENTER);
      viewNiboBee.lineR = robot.getLineValue(NiboBeeRobot.LINE_RIGHT);
      // feelers
      viewNiboBee.feelerL = robot.getSensorLeft();
      viewNiboBee.feelerR = robot.getSensorRight();
      // leds
      viewNiboBee.led0 = robot.getLedStatus(NiboBeeRobot.LED_LEFT_YELLOW);
      viewNiboBee.led1 = robot.getLedStatus(NiboBeeRobot.LED_LEFT_RED);
      viewNiboBee.led2 = robot.getLedStatus(NiboBeeRobot.LED_RIGHT_RED);
      viewNiboBee.led3 = robot.getLedStatus(NiboBeeRobot.LED_RIGHT_YELLOW);
      // speed and odometry
      viewNiboBee.speedL = r1;
      viewNiboBee.speedR = r2;
      viewNiboBee.odoL = robot.getOdometryLeftAbs();
      viewNiboBee.odoR = robot.getOdometryRightAbs();
      // voltage
      viewNiboBee.voltage = (float) (robot.getSupplyVoltage() / 1000.0);
      // Redraw GUI
      viewNiboBee.invalidate();
      // vibrate as soon as we have contact
      if (vibrator != null)
      {
        if (robot.getSensorLeft() != 0 || robot.getSensorRight() != 0)
        {
          vibrator.vibrate(200);
        }
        else
        {
          vibrator.cancel();
        }
      }
    }
  }

  private void calculateInput()
  {
    // The axes are scaled differently: y by 1/4 and x by 1/8. x is then squared with its sign
    // kept, so small sideways tilts count less. Example: sensorData[0] = -4 gives x=0.5, then
    // 0.25.
    double y = -sensorData[1]/4.0;
    double x = -sensorData[0]/8.0;
    double m1 = 3 * PI / 2;
    double m2 = PI;
    // square edge
    if (x > 0) x = x * x; else x = - (x * x);
    // cut off
    if (y < -1) {
      y = -1;
    }
    if (y > 1) {
      y = 1;
    }
    if (x < -1) {
      x = -1;
    }
    if (x > 1) {
      x = 1;
    }
    // Intensity is the larger of |x| and |y|, which lies in 0..1 after the clamping above.
    if (abs(x) > abs(y)) {
      intensity = abs(x);
    } else {
      intensity = abs(y);
    }
    // atan2(x, y) measures the angle from the y axis: tilt along y with x=0 gives 0, and pure
    // sideways tilt gives ±PI/2.
    direction = atan2(x,y);
    // Each branch rescales the angle with linearShift: 0..3PI/4 is scaled onto 0..PI/2, so PI/2
    // becomes PI/3, and 3PI/4..PI onto PI/2..PI; the same below 0.
    if (direction > m1/2) {
      direction = linearShift(m1/2, PI, direction, m2/2, PI);
    } else if (direction > 0) {
      direction = linearShift(0, m1/2, direction, 0, m2/2);
    } else if (direction > -m1/2) {
      direction = linearShift(-m1/2, 0, direction, -m2/2, 0);
    } else {
      direction = linearShift(-PI, -m1/2, direction, -PI, -m2/2);
    }
  }
  
  /**
   * Maps x linearly from x1..x2 onto y1..y2 without clamping, e.g. linearShift(0, 10, 5, 0, 100) =
   * 50. If x1 equals x2, this divides by zero.
   */
  private double linearShift(double x1, double x2, double x, double y1, double y2)
  {
    return ((x-x1) / (x2-x1) * (y2-y1)) + y1;
  }
  
  /**
   * start/restart mUpdateTimeTask that is automatically 
   * executed repeatedly after mTimerInterval milliseconds. 
   */
  void startTimer()
  {
    // make sure we only have one instance in the handler queue
    mHandler.removeCallbacks(mUpdateTimeTask);
    // The first tick comes one interval after start. The removal above keeps at most one pending
    // task, since onResume calls this on every resume.
    mStartTime = SystemClock.uptimeMillis() + mTimerInterval;
    mHandler.postAtTime(mUpdateTimeTask, mStartTime);
  }

  void stopTimer()
  {
    mHandler.removeCallbacks(mUpdateTimeTask);
    // After removal no tick is pending until startTimer runs again.
    mStartTime = 0;
  }
  
  private Runnable mUpdateTimeTask = new Runnable()
  {
    public void run()
    { 
      onTimerEvent();
      // mStartTime advances in whole intervals past now. With interval 100, mStartTime 1000 and
      // now 1250, the next tick is at 1300.
      long now = SystemClock.uptimeMillis();
      // skip missed intervals so scheduling does not fall behind when busy
      while (mStartTime <= now) mStartTime += mTimerInterval;
      mHandler.postAtTime(this, mStartTime);
    }
  };
  
  // racing car accelerator
  private View.OnClickListener mRaceClickListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // A tap while idle starts the countdown at 1 and records its start time. Any other tap
      // returns to idle, which stops the motors.
      if (viewNiboBee.signalLights == 0) {
        viewNiboBee.signalLights = 1;
        raceTime = SystemClock.uptimeMillis();
        raceStartTime = raceTime;
      } else {
        viewNiboBee.signalLights = 0;
      }
    }
  };
  
}
