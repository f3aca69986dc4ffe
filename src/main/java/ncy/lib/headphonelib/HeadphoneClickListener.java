/*
 * Receives the detected click kind and the button it came from.
 */
package ncy.lib.headphonelib;

public interface HeadphoneClickListener {
    void onHeadphoneClickSignal(Headphone.HeadphoneClickEvent event, Headphone.ClickEvent clickEvent);
}
