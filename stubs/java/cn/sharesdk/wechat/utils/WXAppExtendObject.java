// Stand-in for ShareSDK's WeChat part (not served by any registry): an app-extend message body.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
