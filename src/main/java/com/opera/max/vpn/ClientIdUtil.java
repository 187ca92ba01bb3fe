/*
 * Builds a client id as lowercase hex. It tries the SHA-256 of the telephony device id first, then
 * the SHA-256 of Build.SERIAL, and finally 32 random bytes from SecureRandom. Each path gives 64
 * hex characters. The random fallback differs on every call, which is why BoostConfig stores the
 * id it gets.
 */
package com.opera.max.vpn;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

final class ClientIdUtil {
	public static String getDeviceClientId(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String clientId = null;

		String deviceId = tm.getDeviceId();
		if (deviceId != null && !deviceId.isEmpty()) {
			// An empty id is treated like a missing one and falls through to the serial.
			clientId = sha256Hex(deviceId);
		}

		if (clientId == null) {
			String serial = Build.SERIAL;
			if (serial != null && !serial.isEmpty()) {
				clientId = sha256Hex(serial);
			}

			if (clientId == null) {
				byte[] clientIdBytes = new byte[32];
				Random random = new SecureRandom();
				random.nextBytes(clientIdBytes);
				clientId = new String(toHex(clientIdBytes));
			}
		}

		return clientId;
	}
	
	/**
	 * Returns null if SHA-256 or UTF-8 is unavailable, which makes getDeviceClientId try its next
	 * source.
	 */
	private static String sha256Hex(String s) {
		String result = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(s.getBytes("UTF-8"));
			result = new String(toHex(digest.digest()));
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	private static char[] toHex(final byte[] b) {
		char[] map = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		char[] chars = new char[b.length * 2];
		for (int i = 0; i < b.length; ++i) {
			// Masking after the shift handles negative bytes: byte -1 (0xff) >> 4 is -1, and & 0xf
			// gives 15, so the output is "ff".
			chars[i * 2] = map[(b[i] >> 4) & 0xf];
			chars[i * 2 + 1] = map[b[i] & 0xf];
		}

		return chars;
	}
}
