// Stand-in for ShareSDK's WeChat part (not served by any registry): a message from WeChat.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public interface IMediaObject {}

    public IMediaObject mediaObject;
}
