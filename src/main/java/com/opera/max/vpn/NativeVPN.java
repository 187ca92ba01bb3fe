/*
 * Loads the native library and offers static methods that pass events on to InteropBridge,
 * UsageController and AppServices. It also encodes the control messages that VpnController writes
 * to the native loop's pipe. Each message starts with one tag byte, followed by its payload in
 * native byte order. Strings are sent as a 4-byte byte count followed by the bytes from
 * String.getBytes, which uses the platform default charset. The two native methods are bound to
 * the library loaded when the class is initialised.
 */
package com.opera.max.vpn;

import android.util.SparseArray;

import com.opera.max.interop.bridge.DirectModeSettings;
import com.opera.max.interop.bridge.InteropBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeVPN {
	static {
		// Runs once, when the class is initialised, so runLoop and tryStartFeedbackProcess are
		// linked before any caller can reach them.
		System.loadLibrary("native_vpn");
	}

	public static boolean protect(int fd) {
		return InteropBridge.isAppAllowed(fd);
	}

	/**
	 * The result is -1 unless DirectModeSettings.featureOff is set, in which case getPolicyCode
	 * supplies it; when the feature is on, the call only switches direct mode and still returns
	 * -1.
	 */
	public static int getNewTUN(boolean v6) {
		int fd = -1;

		if (DirectModeSettings.featureOff) {
			fd = InteropBridge.getPolicyCode(v6);
		} else {
			InteropBridge.setDirectModeEnabled(v6);
		}

		return fd;
	}

	public static void notifyVideoStatsPending(int[] uids) {
		InteropBridge.setWhitelistUids(uids);
	}

	public static void updateDataUsage(long[] data) {
		UsageController.recordUsage(data);
	}

	public static void notifyBlocked(int[] uids) {
		UsageController.recordBlocked(uids);
	}

	public static void notifyTurboConnectionSucceeded() {
		InteropBridge.setTurboServiceAvailable(true);
	}

	public static void notifyTurboConnectionFailed() {
		InteropBridge.setTurboServiceAvailable(false);
	}

	public static void notifyGeoIpBlocked() {
		InteropBridge.enablePeriodicGeoIpCheck();
	}

	public static void onDirectModeHashReceived(boolean success) {
		if (success) {
			AppServices.getInstance().onDirectModeHashValid();
		} else {
			AppServices.getInstance().onDirectModeHashInvalid();
		}
	}

	/**
	 * Two bytes, tag 1 then 1 or 0 (for example, true gives 01 01); single bytes do not depend on
	 * byte order, and updateDirectMode sends this message when direct mode changes.
	 */
	static public byte[] encodeFlagMessage(boolean flag) {
		byte[] result = new byte[2];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.nativeOrder());

		buffer.put((byte) 1);
		buffer.put((byte)(flag ? 1 : 0));

		// The arrays are sized exactly, so no bytes remain; a size that is too small throws
		// BufferOverflowException at the put, even when assertions are off.
		assert buffer.remaining() == 0;
		return result;
	}

	/**
	 * Tag 10 and a 4-byte id make 5 bytes; for example, id 2 on a little-endian device gives 0A 02
	 * 00 00 00.
	 */
	static public byte[] encodeIdMessage(int id) {
		byte[] result = new byte[5];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.nativeOrder());

		buffer.put((byte) 10);
		buffer.putInt(id);

		assert buffer.remaining() == 0;
		return result;
	}

	/**
	 * The length field counts bytes, not chars: "ab" gives 1 + 4 + 2 = 7 bytes, with tag 11 first.
	 */
	static public byte[] encodeStringMessage(String str) {
		byte[] data = str.getBytes();
		byte[] result = new byte[data.length + 1 + 4];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.nativeOrder());

		buffer.put((byte) 11);
		buffer.putInt(data.length);
		buffer.put(data);

		assert buffer.remaining() == 0;
		return result;
	}

	/**
	 * The same 2-byte layout as encodeFlagMessage, with tag 4.
	 */
	static public byte[] encodeToggle(boolean state) {
		final byte [] result = new byte[2];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.nativeOrder());

		buffer.put((byte) 4);
		buffer.put((byte)(state ? 1 : 0));

		assert buffer.remaining() == 0;
		return result;
	}

	/**
	 * The same 2-byte layout, with tag 5.
	 */
	static public byte[] encodeSwitch(boolean state) {
		final byte [] result = new byte[2];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.nativeOrder());

		buffer.put((byte) 5);
		buffer.put((byte)(state ? 1 : 0));

		assert buffer.remaining() == 0;
		return result;
	}

	/**
	 * Tag 0, the count, then each uid; three uids take 5 + 12 = 17 bytes, and an empty array still
	 * gives a 5-byte message with count 0.
	 */
	static public byte[] encodeUidList(int[] uids) {
		byte [] result = new byte[5 + uids.length * 4];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put((byte) 0);
		buffer.putInt(uids.length);
		for (int uid: uids) {
			buffer.putInt(uid);
		}
		assert buffer.remaining() == 0;
		return result;
	}

	/**
	 * Tag 6, 4-byte length, the string bytes, then the uid count and each uid.
	 */
	static public byte[] encodeStringWithUids(String str, int[] uids) {
		byte[] data1 = str.getBytes();
		byte [] result = new byte[1 + 4 + data1.length + 4 + uids.length * 4];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put((byte) 6);
		buffer.putInt(data1.length);
		buffer.put(data1);
		buffer.putInt(uids.length);
		for (int uid: uids) {
			buffer.putInt(uid);
		}
		assert buffer.remaining() == 0;
		return result;
	}

	/**
	 * The total size is not known in advance, so the bytes go to a growable stream: tag 7, the
	 * entry count, then for each entry its key, its byte length and its bytes.
	 */
	public static byte[] encodeStringMap(SparseArray<String> strMap) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte [] intBytes = new byte[4];
		ByteBuffer buffer = ByteBuffer.wrap(intBytes);
		buffer.order(ByteOrder.nativeOrder());
		try {
			output.write(7);
			buffer.putInt(strMap.size());
			((Buffer) buffer).flip();
			output.write(intBytes);
			for (int i = 0; i < strMap.size(); ++i) {
				int key = strMap.keyAt(i);
				buffer.putInt(key);
				((Buffer) buffer).flip();
				output.write(intBytes);
				byte [] dataBytes = strMap.get(key).getBytes();
				buffer.putInt(dataBytes.length);
				((Buffer) buffer).flip();
				output.write(intBytes);
				output.write(dataBytes);
			}
		}
		catch (IOException e) {
			// A failure returns null instead of a partial message; sendAppInfoMap sends nothing in
			// that case.
			e.printStackTrace();
			output = null;
		}
		return output == null? null : output.toByteArray();
	}

	/**
	 * Tag 2, the 4-byte byte count, then the string bytes.
	 */
	public static byte[] encodeStringValue(String str) {
		byte [] data = str.getBytes();
		byte [] result = new byte[1 + data.length + 4];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put((byte) 2);
		buffer.putInt(data.length);
		buffer.put(data);
		assert buffer.remaining() == 0;
		return result;
	}

	/**
	 * Tag 8 with 1 or 0; the network callback uses it to send the turbo flag.
	 */
	public static byte[] encodeFlagValue(boolean flag) {
		byte [] result = new byte[2];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put((byte) 8);
		buffer.put((byte)(flag? 1 : 0));
		assert buffer.remaining() == 0;
		return result;
	}

	/**
	 * Tag 3 and a 4-byte value, 5 bytes in total.
	 */
	public static byte[] encodeIntMessage(int value) {
		byte [] result = new byte[1 + 4];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put((byte) 3);
		buffer.putInt(value);
		assert buffer.remaining() == 0;
		return(result);
	}

	/**
	 * Tag 9, the byte count, then the bytes.
	 */
	public static byte[] encodeNamedString(String value) {
		byte [] data = value.getBytes();
		byte [] result = new byte[1 + 4 + data.length];
		ByteBuffer buffer = ByteBuffer.wrap(result);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put((byte) 9);
		buffer.putInt(data.length);
		buffer.put(data);
		assert buffer.remaining() == 0;
		return result;
	}

	/**
	 * VpnController calls this on its own thread, passing the tunnel descriptor and the pipe's
	 * read end; a false return or any throwable makes it post restartTask.
	 */
	static public native boolean runLoop(
		int tun,
		int monitor,
		String dataDir,
		int videoQuality,
		int lastCheck,
		boolean direct,
		boolean turboOn,
		boolean optimizeVideo,
		boolean optedIn,
		String serverAddress
	);

	static public native int tryStartFeedbackProcess(
		String dataDir,
		String packageName,
		String siteUrl,
		boolean attachLogs,
		String annotation
	);
}
