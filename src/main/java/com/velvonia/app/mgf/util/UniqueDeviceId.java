/*
 * Builds a device identifier by hashing up to three phone and system identifiers into a UUID. It
 * returns the fixed string when all hashes are 0 or reading any of them throws.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class UniqueDeviceId {
  private static final String FIXED_UUID = "INVALID_UNIQUE_DEVICE_ID";

  public static String get(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      String deviceId = tm.getDeviceId();
      String serialId = tm.getSimSerialNumber();

      String androidId = Settings.Secure.getString(
          context.getContentResolver(),
          Settings.Secure.ANDROID_ID);

      // The UUID's high half is the ANDROID_ID hash. The low half puts the device id hash in its
      // upper 32 bits and ORs in the SIM serial hash. When that int hash is negative, sign
      // extension sets all the upper bits.
      long androidIdHash = androidId == null ? 0 : androidId.hashCode();

      long deviceIdHash = deviceId == null ? 0 :  (long) deviceId.hashCode() << 32;
      long serialIdHash = serialId == null ? 0 : (long) serialId.hashCode();

      if(androidIdHash == 0 && deviceIdHash == 0 && serialIdHash == 0) return FIXED_UUID;

      String uniqueId = new UUID(
          androidIdHash,
          deviceIdHash | serialIdHash).toString();
      return uniqueId;
    } catch (Exception e) {
      return FIXED_UUID;
    }

  }
}
