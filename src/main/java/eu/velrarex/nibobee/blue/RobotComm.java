/*
 * Mirrors an array of integer registers of a robot over a Bluetooth RFCOMM socket. set, request
 * and report only mark per-register flags; update then turns the flags into one text request line,
 * writes it, reads the reply up to a newline, and parseAnswer copies the returned values into the
 * register array. connectBTDevice must succeed first, or update returns false without any I/O. The
 * register arrays are shared by every method and are not guarded against concurrent calls.
 */
package eu.velrarex.nibobee.blue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.UUID;

public class RobotComm {
	public static String TAG = "Robot";
	
	/**
	 * Bit flags kept per register in registerStates; a register can hold several at once.
	 */
	private static int REGISTER_DIRTY = 0x01;
	private static int REGISTER_GET   = 0x02;
	private static int REGISTER_REPORT = 0x04;
	private static int REGISTER_UNREPORT = 0x08;
	
	private BluetoothSocket socket;
	OutputStream os;
	InputStream is;
	private BluetoothDevice device;
	/**
	 * Parallel arrays indexed by register number and sized once in the constructor; callers must
	 * pass an index below registerCount, since get, set, request and report index them directly.
	 */
	private int[] registerValues;
	private int[] registerStates;
	
	public RobotComm(int registerCount) {
		registerValues = new int[registerCount];
		registerStates = new int[registerCount];
	}
	
	public void connectBTDevice(BluetoothDevice device) {
		this.device = device;
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		
		try {
			socket = this.device.createRfcommSocketToServiceRecord(uuid);
			Log.i(TAG, "socket created!");
			socket.connect();
			Log.i(TAG, "socket connected!");
			os = socket.getOutputStream();
			is = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, "not connected!");
			// Closes and clears the socket, so isConnected() reports false after a failed connect.
			disconnectBTDevice();
		}
	}
	
	public void disconnectBTDevice() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Fields are cleared even if close fails, so isConnected reports false afterwards.
		socket = null;
		device = null;
		os = null;
		is = null;
	}
	
	public boolean isConnected() {
		return socket != null;
	}
	
	public int get(int idx) {
		return registerValues[idx];
	}
	
	public void set(int idx, int val) {
		registerValues[idx] = val;
		// The flag stays until a reply carries this register, so the value is resent on each
		// update until then.
		registerStates[idx] |= REGISTER_DIRTY;
	}
	
	public void request(int idx) {
		registerStates[idx] |= REGISTER_GET;
	}
	
	public void report(int idx, boolean enable) {
		// Both report flags are cleared before one is set, so only the latest choice is sent.
		registerStates[idx] &= ~(REGISTER_REPORT|REGISTER_UNREPORT);
		registerStates[idx] |= enable ? REGISTER_REPORT : REGISTER_UNREPORT;
	}

	/**
	 * Every index and value is sent as lowercase hex. For example, register 10 set to 255 gives
	 * "$!a,ff\n". No flags are cleared here: DIRTY and GET clear only when the reply carries that
	 * register, and REPORT or UNREPORT, whichever report() set last, stays set.
	 */
	private String buildRequest() {
		//$ {!addr,val} {?addr} {#addr} {~addr}
		String req = "$";
		int idx = 0;
		for (int state : registerStates) {
			if ((state & REGISTER_DIRTY) != 0) {
				req += "!"+Integer.toHexString(idx)+","+Integer.toHexString(registerValues[idx]);
			}
			if ((state & REGISTER_GET) != 0) {
				req += "?"+Integer.toHexString(idx);
			}
			if ((state & REGISTER_REPORT) != 0) {
				req += "#"+Integer.toHexString(idx);
			}
			if ((state & REGISTER_UNREPORT) != 0) {
				req += "~"+Integer.toHexString(idx);
			}
			idx++;
		}
		req += "\n";
		return req;
	}
	
	/**
	 * Returns false when disconnected; otherwise it sends one request line and blocks reading the
	 * reply, returning parseAnswer's result or false on a read error.
	 */
	public boolean update() {
		if (!isConnected()) {
			return false;
		}
		String request = buildRequest();
		try {
			os.write(request.getBytes());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		int c, pos = 0;
		try {
			// Starts at 512 bytes and doubles each time it fills: 512, then 1024, then 2048.
			byte[] buffer = new byte[512];
			// Reads until a chunk ends with a newline or the stream ends; a full buffer is doubled.
			while ((c = is.read(buffer, pos, buffer.length-pos)) >= 0) {
				pos += c;
				if (buffer[pos-1] == '\n') break;
				if (pos == buffer.length) buffer = Arrays.copyOf(buffer, pos * 2);
			}
			String ans = new String(buffer, 0, pos);
			return parseAnswer(ans);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads lowercase hex digits; the mark before each read and the reset after the loop push back
	 * the first non-digit, so on "1f,2" it returns 31 and the next read gives ','.
	 */
	private int parseInt(StringReader sr) throws IOException {
		String val = "";
		while (true) {
			sr.mark(0);
			int c = sr.read();
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) val += (char)c; 
			else break;
		}
		sr.reset();
		return Integer.parseInt(val, 16);
	}
	
	private void expectChar(StringReader sr, char c) throws IOException {
		sr.read();
	}
	
	private boolean parseAnswer(String ans) {
		StringReader sr = new StringReader(ans);
		try {
			int c;
			// Text before the first '*' is skipped.
			while ((c = sr.read()) != -1) {
				if (c == '*') {
					while (true) { //while more registers
						c = sr.read();
						// Characters other than '!' and '*', such as the trailing newline, are
						// skipped by the switch.
						switch (c) {
						case -1:
							return true;
						case '!':
							//parse int register
							int idx = parseInt(sr);
							expectChar(sr, ',');
							int val = parseInt(sr);
							// An out-of-range index is read but dropped; a valid one takes the
							// value and loses DIRTY and GET, so "*!a,ff" sets register 10 to 255.
							if (idx >= 0 && idx < registerValues.length) {
								registerValues[idx] = val;
								registerStates[idx] &= ~(REGISTER_DIRTY|REGISTER_GET);
							}
							break;
						case '*':
							//another star
							break;
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		// Reached only when the answer held no '*', which still counts as success.
		return true;
	}
}
