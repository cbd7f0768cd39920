/*
 * Checks RobotComm's request and answer lines and NiboBeeRobot's register helpers without an
 * activity. Each test gets a fresh RobotComm connected to a Robolectric Bluetooth device. update()
 * feeds one canned answer, runs one comm.update() and captures the request line that comm wrote.
 * The register tests only call comm.get and comm.set, with no socket traffic.
 */
package eu.velrarex.nibobee.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.io.InputStream;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The rules of RobotComm's protocol and of NiboBeeRobot's registers, as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class RobotLibraryTest {
  private RobotComm comm = new RobotComm(32);
  private NiboBeeRobot robot = new NiboBeeRobot(comm);
  private ShadowBluetoothSocket socket;
  private String sent;

  @Before
  public void connect() throws Exception {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
    comm.connectBTDevice(device);
    // A second RFCOMM call returns the socket comm already holds, so this shadow reaches comm's
    // streams.
    socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
  }

  /** One update() that gets the given answer; the request line it sent is kept in sent. */
  private boolean update(String answer) throws Exception {
    // The answer is queued before update(), so it is waiting when comm reads after sending its
    // line.
    socket.getInputStreamFeeder().write(answer.getBytes());
    boolean result = comm.update();
    InputStream sink = socket.getOutputStreamSink();
    byte[] line = new byte[sink.available()];
    sink.read(line);
    sent = new String(line);
    return result;
  }

  @Test
  public void requestLineCarriesMarksUntilAnswered() throws Exception {
    comm.set(10, 255);
    comm.set(3, 9);
    comm.request(1);
    comm.report(2, true);
    comm.report(4, false);
    // Marks go out in register order, with numbers in lowercase hex. Text before * is ignored, so
    // register 5 stays 0, and 1f4 gives 500.
    assertTrue(update("!5,7 noise*!a,ff!1,3!2,1f4\n"));
    assertEquals("$?1#2!3,9~4!a,ff\n", sent);
    assertEquals(3, comm.get(1));
    assertEquals(500, comm.get(2));
    assertEquals(0, comm.get(5));

    // A set or request is dropped once an answer carries its register: ?1 and !a went, while !3,9
    // stays until the next answer. Reporting marks (# and ~) stay on every line.
    assertTrue(update("*!3,9\n"));
    assertEquals("$#2!3,9~4\n", sent);
    assertTrue(update("*\n"));
    assertEquals("$#2~4\n", sent);
    comm.report(2, false);
    assertTrue(update("*\n"));
    assertEquals("$~2~4\n", sent);
  }

  @Test
  public void answerSkipsOutOfRangeIndexAndFailsOnMalformedNumber() throws Exception {
    // Index 0x40 is past RobotComm(32)'s range and is skipped, while !3,1f still gives 31. A
    // missing index makes update() return false.
    assertTrue(update("*!40,5!3,1f\n"));
    assertEquals(31, comm.get(3));
    assertFalse(update("*!,5\n"));
  }

  @Test
  public void answerLongerThanOneBufferIsReadWhole() throws Exception {
    // The line is 556 bytes: *, 110 items of five characters, !4,2 and the newline.
    assertTrue(update("*" + "!3,1f".repeat(110) + "!4,2\n"));
    assertEquals(2, comm.get(4));
  }

  @Test
  public void ledMaskSetsAndClearsBits() {
    robot.setLedStatus(NiboBeeRobot.LED_LEFT_YELLOW, true);
    robot.setLedStatus(NiboBeeRobot.LED_RIGHT_RED, true);
    // Together these give 0x05 and yellow cleared leaves 0x04, so they are bits 0 and 2 of
    // NSPREG_LEDS.
    assertEquals(0x05, comm.get(NiboBeeRobot.NSPREG_LEDS));
    robot.setLedStatus(NiboBeeRobot.LED_LEFT_YELLOW, false);
    assertEquals(0x04, comm.get(NiboBeeRobot.NSPREG_LEDS));
    assertTrue(robot.getLedStatus(NiboBeeRobot.LED_RIGHT_RED));
    assertFalse(robot.getLedStatus(NiboBeeRobot.LED_LEFT_YELLOW));
  }

  @Test
  public void feelersAndLineSensorsReadTheirRegisters() {
    comm.set(NiboBeeRobot.NSPREG_SENS, 0x21);
    assertEquals(1, robot.getSensorLeft());
    assertEquals(-1, robot.getSensorRight());
    comm.set(NiboBeeRobot.NSPREG_SENS, 0x13);
    assertEquals(1, robot.getSensorLeft());
    assertEquals(1, robot.getSensorRight());
    comm.set(NiboBeeRobot.NSPREG_SENS, 0x02);
    assertEquals(-1, robot.getSensorLeft());
    assertEquals(0, robot.getSensorRight());

    comm.set(NiboBeeRobot.NSPREG_LINEL, 1);
    comm.set(NiboBeeRobot.NSPREG_LINEC, 2);
    comm.set(NiboBeeRobot.NSPREG_LINER, 3);
    assertEquals(1, robot.getLineValue(NiboBeeRobot.LINE_LEFT));
    assertEquals(2, robot.getLineValue(NiboBeeRobot.LINE_CENTER));
    assertEquals(3, robot.getLineValue(NiboBeeRobot.LINE_RIGHT));
  }

  @Test
  public void motorModesSetModeAndValues() {
    robot.setMotorPWM(100, 0xFF9C);
    // 0xFF9C is -100 as a 16-bit value, and it is stored unchanged.
    assertEquals(2, comm.get(NiboBeeRobot.NSPREG_MOTMODE));
    assertEquals(100, comm.get(NiboBeeRobot.NSPREG_MOTL));
    assertEquals(0xFF9C, comm.get(NiboBeeRobot.NSPREG_MOTR));
    robot.setMotorSpeed(50, 60);
    assertEquals(3, comm.get(NiboBeeRobot.NSPREG_MOTMODE));
    robot.stopMotor();
    assertEquals(1, comm.get(NiboBeeRobot.NSPREG_MOTMODE));
    assertEquals(0, comm.get(NiboBeeRobot.NSPREG_MOTL));
    assertEquals(0, comm.get(NiboBeeRobot.NSPREG_MOTR));
  }

  @Test
  public void odometryIncrementsSincePreviousReading() {
    comm.set(NiboBeeRobot.NSPREG_ODOL, 120);
    comm.set(NiboBeeRobot.NSPREG_ODOR, 7);
    // Each Inc call returns the change since the last Inc call on that side: 120 from 0, then 30,
    // then 0. Abs returns the raw 150, and the right side keeps its own baseline.
    assertEquals(120, robot.getOdometryLeftInc());
    comm.set(NiboBeeRobot.NSPREG_ODOL, 150);
    assertEquals(30, robot.getOdometryLeftInc());
    assertEquals(0, robot.getOdometryLeftInc());
    assertEquals(150, robot.getOdometryLeftAbs());
    assertEquals(7, robot.getOdometryRightInc());
  }
}
