// Stand-in for ShareSDK's WeChat part (not served by any registry): the activity WeChat starts. It
// reads WeChat's request from the intent ("wx_request": "get" or "show", and "wx_ext_info" for an
// app-extend message), hands it to the app's handler, and closes.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXMediaMessage msg = new WXMediaMessage();
        String extInfo = getIntent().getStringExtra("wx_ext_info");
        if (extInfo != null) {
            WXAppExtendObject object = new WXAppExtendObject();
            object.extInfo = extInfo;
            msg.mediaObject = object;
        }
        if ("show".equals(getIntent().getStringExtra("wx_request"))) {
            onShowMessageFromWXReq(msg);
        } else {
            onGetMessageFromWXReq(msg);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
