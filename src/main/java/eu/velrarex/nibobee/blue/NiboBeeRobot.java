package eu.velrarex.nibobee.blue;

/**
 * This class will care about left and right motor steering as well as line
 * sensor readings and obstacle sensors and bumpers.
 * 
 * This class can be used to easily control the NIBObee through the
 * registers of the given RobotComm.
 */
public class NiboBeeRobot extends Robot
{

  // Register IDs
  public static final int  NSPREG_BOTID     = 0;
  public static final int  NSPREG_VERSION   = 1;
  public static final int  NSPREG_VSUPPLY   = 2;
  public static final int  NSPREG_LEDS      = 3;
  public static final int  NSPREG_SENS      = 4;
  public static final int  NSPREG_MOTMODE   = 6;
  public static final int  NSPREG_MOTL      = 7;
  public static final int  NSPREG_MOTR      = 8;
  public static final int  NSPREG_MOTSPEED  = 9;
  public static final int  NSPREG_ODOL      = 13;
  public static final int  NSPREG_ODOR      = 14;
  public static final int  NSPREG_LINEC     = 16;
  public static final int  NSPREG_LINEL     = 17;
  public static final int  NSPREG_LINER     = 18;

  public static final int  LINE_LEFT = 0;
  public static final int  LINE_CENTER = 1;
  public static final int  LINE_RIGHT = 2;
  public static final int  LINE_MINIMUM = 0;
  public static final int  LINE_MAXIMUM = 255;
  public static final int  MOTOR_MINIMUM_PWM = -1024;
  public static final int  MOTOR_MAXIMUM_PWM = 1024;
  public static final int  MOTOR_MINIMUM_SPEED = -200;
  public static final int  MOTOR_MAXIMUM_SPEED = 200;
  public static final int  ODOMETRY_MINIMUM = -32768;
  public static final int  ODOMETRY_MAXIMUM = 32767;
  public static final int  ODOMETRY_MINIMUM_SPEED = -200;
  public static final int  ODOMETRY_MAXIMUM_SPEED = 200;
  
  public static final int LED_LEFT_YELLOW = 0;
  public static final int LED_LEFT_RED = 1;
  public static final int LED_RIGHT_RED = 2;
  public static final int LED_RIGHT_YELLOW = 3;
  
  private int odoLeft = 0;
  private int odoRight = 0;
  
  /**
   * @param rc the communication link to the robot
   */
  public NiboBeeRobot(RobotComm rc)
  {
    super(rc);
  }

  /**
   * checks whether the remote device is NIBObee
   * 
   * The remote device ID is stored inside RobotComm during
   * initial request and response process to the register
   * interface
   * 
   * @return true if the bot id register holds the NIBObee id
   */
  public static boolean checkDevice(RobotComm rc)
  {
    // Reads the locally held bot id register, so it must have been requested and updated first, as
    // connectDevice does.
    return (0x4E62 == rc.get(NSPREG_BOTID));
  }

  // stuff

  /**
   * requests static data, the version register
   */
  @Override
  public void requestStatic()
  {
    rc.request(NSPREG_VERSION);
  }

  /**
   * enables or disables the reports of the dynamic registers:
   * supply voltage, sensors, odometry and line sensors
   */
  @Override
  public void reportDynamic(boolean enable)
  {
    rc.report(NSPREG_VSUPPLY, enable);
    rc.report(NSPREG_SENS, enable);
    rc.report(NSPREG_ODOL, enable);
    rc.report(NSPREG_ODOR, enable);
    rc.report(NSPREG_LINEC, enable);
    rc.report(NSPREG_LINEL, enable);
    rc.report(NSPREG_LINER, enable);
  }

  // operation
  @Override
  public void resume()
  {
    super.resume();
    // All LEDs on and motors stopped, then sync sends this state to the robot.
    setLedStatus(LED_LEFT_RED, true);
    setLedStatus(LED_LEFT_YELLOW, true);
    setLedStatus(LED_RIGHT_RED, true);
    setLedStatus(LED_RIGHT_YELLOW, true);
    stopMotor();
    sync();
  }
  
  @Override
  public void pause()
  {
    // Mirrors resume: LEDs off and motors stopped are synced before super.pause.
    setLedStatus(LED_LEFT_RED, false);
    setLedStatus(LED_LEFT_YELLOW, false);
    setLedStatus(LED_RIGHT_RED, false);
    setLedStatus(LED_RIGHT_YELLOW, false);
    stopMotor();
    sync();
    super.pause();
  }

  // ----------------------------------------------------------------
  // Sensor-Modul

  /**
   * returns supply voltage
   * @return supply voltage
   */
  public int getSupplyVoltage()
  {
    // MainActivity divides this by 1000.0 for display.
    return rc.get(NSPREG_VSUPPLY);
  }

  /**
   * set led status
   * @param led led number
   * @param status led status
   * 
   */
  public void setLedStatus(int led, boolean status)
  {
    // Read-modify-write of the LED bit mask, where led is a bit index 0..3. Example: 0b0001 with
    // led 2 set gives 0b0101. The whole register is written each time.
    int value = rc.get(NSPREG_LEDS);
    if (status)
    {
      value |= 1 << led;
    }
    else
    {
      value &= ~(1 << led);
    }
    rc.set(NSPREG_LEDS, value);
  }

  /**
   * get led status
   * @param led led number
   * @return led status
   */
  public boolean getLedStatus(int led)
  {
    int value = rc.get(NSPREG_LEDS);
    // Shift binds tighter than &, so this tests bit led of value.
    return (1 << led & value) != 0;
  }

  /**
   * get line sensor value
   * @param index line sensor number
   * @return line sensor reading
   */
  public int getLineValue(int index)
  {
    int value = 0;
    switch (index)
    {
      case LINE_LEFT:
        value = rc.get(NSPREG_LINEL);
        break;
      case LINE_CENTER:
        value = rc.get(NSPREG_LINEC);
        break;
      case LINE_RIGHT:
        value = rc.get(NSPREG_LINER);
        break;
    }
    // An unknown index returns 0.
    return value;
  }

  // ----------------------------------------------------------------
  // Motor-Modul

  /**
   * set motor values
   * @param left left motor value
   * @param right right motor value
   */
  public void setMotorPWM(int left, int right)
  {
    // The mode is written on every call, so switching back from speed or stop mode needs no
    // separate step. MainActivity passes negative values masked to 16 bits.
    rc.set(NSPREG_MOTMODE, 2);
    rc.set(NSPREG_MOTL, left);
    rc.set(NSPREG_MOTR, right);
  }

  /**
   * set motor speed values
   * @param left left motor speed value
   * @param right right motor speed value
   */
  public void setMotorSpeed(int left, int right)
  {
    // Same registers as setMotorPWM, but with mode 3.
    rc.set(NSPREG_MOTMODE, 3);
    rc.set(NSPREG_MOTL, left);
    rc.set(NSPREG_MOTR, right);
  }

  /**
   * stop motor movement
   */
  public void stopMotor()
  {
    // Mode 1 with both values 0. resume and pause call sync right after this.
    rc.set(NSPREG_MOTMODE, 1);
    rc.set(NSPREG_MOTL, 0);
    rc.set(NSPREG_MOTR, 0);
  }

  // ----------------------------------------------------------------
  // Sens-Modul

  /**
   * get feeler left
   * @return feeler left
   */
  public int getSensorLeft()
  {
    int val = rc.get(NSPREG_SENS);
    // Bit 0 gives 1, bit 1 gives -1, and neither gives 0; bit 0 wins if both are set. The right
    // feeler uses bits 4 and 5, so 0x21 reads as left 1 and right -1.
    return ((val & 0x01) != 0 ? 1 : (val & 0x02) != 0 ? -1 : 0);
  }

  /**
   * get feeler right
   * @return feeler right
   */
  public int getSensorRight()
  {
    int val = rc.get(NSPREG_SENS);
    return ((val & 0x10) != 0 ? 1 : (val & 0x20) != 0 ? -1 : 0);
  }

  // ----------------------------------------------------------------
  // Encoder-Modul

  /**
   * get odometry left abs
   * @return odometry left
   */
  public int getOdometryLeftAbs()
  {
    return rc.get(NSPREG_ODOL); 
  }

  /**
   * get odometry right abs
   * @return odometry right
   */
  public int getOdometryRightAbs()
  {
    return rc.get(NSPREG_ODOR); 
  }

  /**
   * get odometry left diff
   * @return odometry left
   */
  public int getOdometryLeftInc()
  {
    int val = rc.get(NSPREG_ODOL);
    // Returns the difference since the previous call. The first call returns the full register
    // value because odoLeft starts at 0: readings 120 then 150 return 120, then 30. A second call
    // with no new reading returns 0.
    int result = (val - this.odoLeft);
    this.odoLeft = val;
    return result; 
  }

  /**
   * get odometry right diff
   * @return odometry right
   */
  public int getOdometryRightInc()
  {
    // Same as getOdometryLeftInc, with its own stored reading.
    int val = rc.get(NSPREG_ODOR);
    int result = (val - this.odoRight);
    this.odoRight = val;
    return result; 
  }

}
