package com.tellalin.sdk.utils;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.exceptions.TellalinException;

import java.security.MessageDigest;

/**
 * Hex MD5 digests, used for request tokens and cache file names.
 */
public class HashUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, e.g. "" gives "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String md5(String text) throws TellalinException {
        // Any failure, including null text, is rethrown as TellalinException.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // "%02x" pads each byte to two digits, so 16 digest bytes always give 32
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.printStackTrace("Could not hash", e);
            throw new TellalinException("Could not hash: " + e.getMessage());
        }
    }
}
