/*
 * Returns the screen density factor, or 1.0 when the context or its display metrics can't be
 * reached.
 */
package net.mivatix.brokenbrush;

import android.util.DisplayMetrics;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DeviceManager {
    public static float getDensity() {
        float density = 1.0f;
        try {
            DisplayMetrics displayMetrics = Cocos2dxActivity.getContext().getResources().getDisplayMetrics();
            density = displayMetrics.density;
        } catch (Exception ignored) {
        }
        return density;
    }
}
