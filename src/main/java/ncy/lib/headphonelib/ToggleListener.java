/*
 * Callback receiving the boolean state after something is toggled.
 */
package ncy.lib.headphonelib;

public interface ToggleListener {
    void onToggled(boolean actived);
}
