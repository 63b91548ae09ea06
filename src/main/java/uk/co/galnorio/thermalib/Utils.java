/*
 * Static helpers for null-tolerant text, fixed-width strings in byte buffers, byte-region
 * comparison, Celsius-to-Fahrenheit conversion, filtering the device list by transport, and
 * "name:message" debug logging.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility methods used by thermalib
 *
 */

class Utils {

  public static String safeString(@Nullable Object obj) {
    return  (obj == null ? "<null>" : obj.toString());
  }

  /**
   * Always throws, so it never returns normally.
   */
  static void unimplemented(final String method) {
    throw new IllegalStateException(String.format("%s: unimplemented", method));
  }

  static void logTiming(Device d, String logString) {
    logDebug("TIMING", d.getDeviceName(), logString);
  }

  private static void logDebug(String tag, String deviceName, String logString) {
    Log.d(tag, deviceName + ":" + logString);
  }

  /**
   * Check whether length bytes of subset, starting at subsetPosition, match the bytes of
   * array starting at startPosition
   */
  static boolean regionMatches(byte[] array, int startPosition, byte[] subset, int subsetPosition, int length) {

    // Stops at the first mismatch or at the end of either array, so the result is true only when
    // all length bytes compared equal. For array {1,2,3} from 1 and subset {2,3} from 0, length 2
    // gives true and length 3 gives false; length 0 is always true.
    int i = 0;
    while(i < length && startPosition < array.length && subsetPosition < subset.length && array[startPosition] == subset[subsetPosition]) {
      i++;
      startPosition++;
      subsetPosition++;
    }

    return (i == length);
  }

  static byte[] writeFixedString(String s, byte[] array, int position, int maxLen, Charset charset) {
    byte[] sBytes = s.getBytes(charset);

    // Ensure truncation if necessary
    while(sBytes.length > maxLen) {
      // Drops one character at a time and re-encodes, so a multi-byte character is never cut in
      // half.
      s = s.substring(0, s.length() - 1);
      sBytes = s.getBytes(charset);
    }

    // Pad to maxLen bytes if needed
    if(sBytes.length < maxLen) {
      sBytes = Arrays.copyOf(sBytes, maxLen);
    }

    // The field is always exactly maxLen zero-padded bytes. A short buffer is grown, for example
    // length 4, position 2 and maxLen 5 give length 7, so callers must use the returned array.
    if(array.length < position + sBytes.length) {
      array = Arrays.copyOf(array, position + sBytes.length);
    }

    System.arraycopy(sBytes, 0, array, position, sBytes.length);

    return array;
  }

  static String readString(byte[] array, int position, int length, Charset charset) {
    String s = "";
    // A null array, a negative position or a non-positive length gives an empty string. Any
    // padding zeros are decoded along with the text.
    if(array != null && position >= 0 && length > 0) {
      byte[] sBytes = new byte[length];
      System.arraycopy(array, position, sBytes, 0, length);
      s = new String(sBytes, charset);
    }

    return s;
  }

  static List<Device> getDevicesByTransport(Context context, int transport) {
    List<Device> devices = new ArrayList<>();
    for(Device d : ThermaLib.instance(context).getDeviceList()) {
      if(d.getTransportType() == transport) {
        devices.add(d);
      }
    }

    return devices;
  }

  static float convertTemperature(float temperature, Device.Unit temperatureUnit) {
    // Only convert valid temperatures
    if(temperature != Sensor.NO_VALUE) {
      // Sensor.NO_VALUE passes through unchanged. Only FAHRENHEIT converts; any other unit returns
      // the input as it is.
      switch(temperatureUnit) {
        case FAHRENHEIT:
          temperature = celsiusToFahrenheit(temperature);
          break;
        default:
          break;
      }
    }
    return temperature;
  }

  static float celsiusToFahrenheit(float celsius) {
    // For example, 100 gives 212.
    return (celsius * 9 / 5) + 32;
  }

  static boolean isNotEmpty(String s) {
    return s != null && s.length() > 0;
  }
}
