/*
 * Watches incoming SMS broadcasts, decodes each PDU into a message, and passes a code to the
 * listener given at construction when the body contains the app_name string resource.
 */
package com.renravio.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.dordano.accountsdk.R;
import com.dordano.accountsdk.util.LogUtils;

/**
 * 短信广播接收者
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * Receives the extracted code. It is an empty string when the matching message has no colon.
     */
    public interface VerifyCodeListener {
        void verifyCode(String code);
    }

    private VerifyCodeListener listener;

    public SMSBroadcastReceiver(VerifyCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d("SMSBroadcastReceiver", intent.getAction());
        // SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED"
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            SmsMessage sms;
            // Each PDU in the extra is decoded on its own, so a message split into several parts
            // can call the listener more than once.
            Object objs[] = (Object[]) intent.getExtras().get("pdus");
            // 遍历获取短信内容
            for (Object obj : objs) {
                // 创建短信对象
                byte[] pdu = (byte[]) obj;
                sms = SmsMessage.createFromPdu(pdu);
                // 获取短信
                LogUtils.d("SMSBroadcastReceiver", sms.getDisplayOriginatingAddress());
                String message = sms.getDisplayMessageBody();
                // A message without the app name is ignored, and a listener call happens only for
                // matching messages.
                if (message != null && message.contains(context.getResources().getString(R.string.app_name))) {
                    listener.verifyCode(extractCode(message));
                }
            }
        }
    }

    // 取冒号后的6个字符（不足6个时取到末尾）作为验证码
    private String extractCode(String message) {
        // Example: "Code:123456 sent" has its colon at index 4, so end is min(11, 16) = 11 and the
        // result is "123456". A space after the colon is kept, so "Code: 123456" gives " 12345".
        int start, end;
        String code = "";
        start = message.indexOf(":");
        if (start >= 0) {
            end = Math.min(start + 7, message.length());
            code = message.substring(start + 1, end);
        }
        return code;
    }

}
