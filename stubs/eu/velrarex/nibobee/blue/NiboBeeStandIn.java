/*
 * write() gathers each byte into a line until a newline. answer() then parses the line after its
 * first '$' and writes the reply into the socket's input feeder, so registers changed by requests
 * and by set() share one array.
 */
package eu.velrarex.nibobee.blue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the NIBObee robot, which these machines lack: a plain replacement that plays the
 * robot's side of RobotComm's line protocol under Robolectric. It is bonded to Robolectric's
 * Bluetooth adapter as a device of the uncategorized major class and answers on the RFCOMM socket
 * that MainActivity connects.
 *
 * It holds 32 registers, register 0 the NIBObee id 0x4E62. For each request line "$...\n" it
 * applies every "!idx,val" and answers one line: "*", then "!idx,val" for each register that this
 * line set or asked for ("?idx") and each register reported ("#idx", kept until "~idx"), indexes
 * and values in lowercase hex, then "\n". The sensor registers hold what whoever runs it sets.
 * The answer is written on the writer's own thread, so it is there when RobotComm reads.
 */
public class NiboBeeStandIn extends PipedOutputStream {
  public final BluetoothDevice device;
  private final int[] registers = new int[32];
  private final boolean[] reported = new boolean[32];
  private final PipedOutputStream answers;
  private final StringBuilder line = new StringBuilder();

  public NiboBeeStandIn(String address) throws IOException {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    device = adapter.getRemoteDevice(address);
    shadowOf(device).setName("NIBObee");
    shadowOf(device).setBluetoothClass(bluetoothClass(BluetoothClass.Device.Major.UNCATEGORIZED));
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
    bonded.add(device);
    shadowOf(adapter).setBondedDevices(bonded);
    // Robolectric hands every RFCOMM socket call the same socket.
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    shadowOf(socket).setOutputStream(this);
    answers = shadowOf(socket).getInputStreamFeeder();
    registers[NiboBeeRobot.NSPREG_BOTID] = 0x4E62;
  }

  /** A BluetoothClass through its hidden constructor, as the system makes them. */
  public static BluetoothClass bluetoothClass(int deviceClass) {
    return ReflectionHelpers.callConstructor(BluetoothClass.class,
        ClassParameter.from(int.class, deviceClass));
  }

  public int get(int idx) {
    return registers[idx];
  }

  public void set(int idx, int val) {
    registers[idx] = val;
  }

  @Override
  public void write(int b) throws IOException {
    if (b == '\n') {
      answer(line.toString());
      line.setLength(0);
    } else {
      line.append((char) b);
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    for (int i = off; i < off + len; i++) {
      write(b[i]);
    }
  }

  private void answer(String request) throws IOException {
    boolean[] answered = reported.clone();
    int pos = request.indexOf('$') + 1;
    while (pos > 0 && pos < request.length()) {
      char mark = request.charAt(pos);
      int end = hexEnd(request, pos + 1);
      int idx = Integer.parseInt(request.substring(pos + 1, end), 16);
      pos = end;
      if (mark == '!') {
        end = hexEnd(request, pos + 1);
        registers[idx] = Integer.parseInt(request.substring(pos + 1, end), 16);
        pos = end;
      }
      answered[idx] |= mark != '~';
      if (mark == '#' || mark == '~') reported[idx] = mark == '#';
    }
    StringBuilder ans = new StringBuilder("*");
    for (int idx = 0; idx < registers.length; idx++) {
      if (answered[idx]) {
        ans.append('!').append(Integer.toHexString(idx)).append(',')
            .append(Integer.toHexString(registers[idx]));
      }
    }
    answers.write(ans.append('\n').toString().getBytes());
    answers.flush();
  }

  private static int hexEnd(String s, int pos) {
    while (pos < s.length() && Character.digit(s.charAt(pos), 16) >= 0) pos++;
    return pos;
  }
}
