/*
 * Provides a reversible string scrambling pair and small device and clock helpers. encrypt
 * Base64-encodes the UTF-8 text, XORs each byte with the Base64 form of a fixed key repeated
 * cyclically, then Base64-encodes the result; decrypt undoes those three steps in reverse order.
 * Both swallow every exception and return an empty string instead of throwing. The other methods
 * report the device ID, phone type, app version name and the current date or time as short digit
 * strings.
 */
package com.quararex.location.codec;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CodecUtils {
    private final static String TAG = CodecUtils.class.getName();

    public static String decrypt(String encrypted) {
        // Stays empty if any step throws, so malformed input gives an empty string rather than an
        // exception.
        String ret = "";
        try {
            StringBuffer sb = new StringBuffer();
            byte[] decrypted = Base64.decode(encrypted, 2);
            int lenDecrypted = decrypted.length;
            String encryptedKey = "REPLACE_WITH_CRYPT_KEY";
            byte[] keyBytes = encryptedKey.getBytes("UTF-8");
            byte[] keyBase64 = Base64.encode(keyBytes, 2);
            int lenKey = keyBase64.length;

            // XOR with the same cycling key bytes that encrypt used restores the inner Base64
            // text; byte i uses key byte i%lenKey, so with a 4-byte key, byte 5 uses key byte 1.
            for (int i = 0; i < lenDecrypted; i++) {
                char c = (char)((decrypted[i]^keyBase64[i%lenKey]));
                sb.append(String.valueOf(c));
            }
            byte[] base64Bytes = Base64.decode(sb.toString(), 2);
            ret = new String(base64Bytes, "UTF-8");
        } catch (Exception e) {
        }
        return ret;
    }

    public static String encrypt(String orig) {
        String ret = "";
        // Null or empty input skips all work and returns an empty string.
        if(!TextUtils.isEmpty(orig)){
            try {
                StringBuffer sb = new StringBuffer();
                byte[] inputWord = orig.getBytes("UTF-8");

                inputWord = Base64.encode(inputWord, 2);
                int lenInput = inputWord.length;

                String encryptedKey = "REPLACE_WITH_CRYPT_KEY";
                byte[] keyBytes = encryptedKey.getBytes("UTF-8");
                byte[] keyBase64 = Base64.encode(keyBytes, 2);
                int lenKey = keyBase64.length;

                for (int i = 0; i < lenInput; i++) {
                    // Both operands are Base64 characters, so each XOR result stays below 128.
                    char c = (char) (inputWord[i] ^ keyBase64[i%lenKey]);
                    sb.append(String.valueOf(c));
                }
                // Since every char is below 128, UTF-8 gives exactly one byte per char, so the XOR
                // bytes reach the outer Base64 unchanged.
                byte[] base64Bytes = Base64.encode(sb.toString().getBytes("UTF-8"), 2);
                ret = new String(base64Bytes, "UTF-8");
            } catch (Exception e) {
            }
        }
        return ret;
    }

    public static String getDeviceId(final Context context) {
        // Fixed fallback returned when telephony is unavailable, the call throws, or it yields an
        // empty ID.
        String deviceId = "123456789";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "123456789";
            }
        } catch (Exception e) {
            deviceId = "123456789";
        }
        return deviceId;
    }

    public static String getDateStamp() {
        // Uses the default locale and time zone and gives eight digits: year, then month, then
        // day.
        SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd");
        String time = df1.format(new Date());
        return time;
    }

    public static String getTimeStamp() {
        // 24-hour hours and minutes, zero padded, so 9:05 gives 0905.
        SimpleDateFormat df1 = new SimpleDateFormat("HHmm");
        String time = df1.format(new Date());
        return time;
    }

    public static String getHourStamp() {
        // Hour of day from 0 to 23 without padding, so nine o'clock gives 9.
        SimpleDateFormat df1 = new SimpleDateFormat("H");
        String time = df1.format(new Date());
        return time;
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (NameNotFoundException e) {
        }
        // Reached only when the package manager does not know this app's own package name.
        return "";
    }

    /**
     * 电话类型，获取不到 TelephonyManager 时返回 PHONE_TYPE_NONE
     */
    public static int getPhoneType(final Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(null != telephonyManager){
            return telephonyManager.getPhoneType();
        }
        return TelephonyManager.PHONE_TYPE_NONE;
    }
}
