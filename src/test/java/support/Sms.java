/*
 * Builds an SMS_RECEIVED intent whose single pdus entry encodes sender and text as one SMS-DELIVER
 * PDU.
 */
package support;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The SMS_RECEIVED broadcast a phone makes of a text message (a GSM SMS-DELIVER PDU, UCS-2). */
public class Sms {
    public static Intent received(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(sender.length());
        pdu.write(0x81);
        // Address digits are packed two per byte, low nibble first, with F padding an odd count:
        // 10690000 gives 01 96 00 00.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x00});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // With UCS-2 the length counts octets, two per UTF-16 unit, so ab gives 4.
        pdu.write(body.length);
        pdu.writeBytes(body);
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()});
    }
}
