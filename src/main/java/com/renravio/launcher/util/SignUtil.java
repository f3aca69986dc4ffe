/*
 * Computes an HMAC-SHA1 signature of a text, with both text and key encoded as UTF-8.
 */
package com.renravio.launcher.util;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtil {
    /**
     * HMAC-SHA1 of content under key, in upper-case hex; null if it can't be made.
     */
    public static String sign(String content, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "HmacSHA1"));
            byte[] digest = mac.doFinal(content.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0 to 255, so byte -1 prints as "FF"; the 20 digest bytes make 40
                // characters.
                builder.append(String.format("%02X", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // A null key or content also ends here and returns null.
            return null;
        }
    }
}
