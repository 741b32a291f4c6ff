/*
 * Checks what AppActivity sets up on launch: its look, orientation and volume stream, and whether
 * it registers itself and starts the store, which only the task root does. It also checks that the
 * installer package picks the store and that hint counts saved in two preference files under two
 * key styles are merged and saved back once. It also checks that screen density comes from the
 * running activity. Each test starts from launch(null) or a Robolectric controller and reads state
 * through StoreManager's and DeviceManager's static accessors.
 */
package net.mivatix.brokenbrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;

import host.LaunchApp;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextThemeWrapper;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest extends StoreTestBase {
    @Test
    public void taskRootRegistersItselfAndStartsTheStore() throws Exception {
        // A null installer makes the store Google Play, as installerChoosesTheStore shows.
        AppActivity activity = launch(null);

        ShadowContextThemeWrapper theme = Shadow.extract(activity);
        assertEquals(R.style.AppTheme, (int) theme.callGetThemeResId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertSame(activity, AppActivity.getInstance());
        // The store starts in the background, so the test waits up to 5000 ms for it to be ready.
        assertTrue(LaunchApp.waitFor(StoreManager::canMakePurchases, 5000));
    }

    @Test
    public void secondActivityNeitherRegistersNorStartsTheStore() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
        // An activity that is not the task root leaves both the static instance and the Play
        // helper unset.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();

        assertNull(AppActivity.getInstance());
        assertNull(((StoreManagerPlay) StoreManager.getInstance()).mHelper);
    }

    @Test
    public void installerChoosesTheStore() throws Exception {
        launch(null);
        String[][] installerToStore = {
            {"com.amazon.venezia", "Amazon"}, {"com.android.vending", "Google Play"}, {null, "Google Play"}};
        for (String[] pair : installerToStore) {
            // The chosen store is cached in this static field, so clearing it makes getStoreName
            // decide again from the new installer.
            setStatic(StoreManager.class, "mStoreManager", null);
            app.getPackageManager().setInstallerPackageName(app.getPackageName(), pair[0]);
            assertEquals(pair[1], StoreManager.getStoreName());
        }
    }

    @Test
    public void hintsMergeBothFilesAndKeyStylesAndSaveTotalsOnce() {
        String prefixed = app.getPackageName() + ".";
        SharedPreferences appActivity = app.getSharedPreferences("AppActivity", Context.MODE_PRIVATE);
        // hints1 counts 1 in each file and hints4 counts 1 under the prefixed key, so the negative
        // counts take nothing away from the expected 2*40 + 200 + 20.
        appActivity.edit().putInt("hints1", 1).putInt("hints4", -3).putInt(prefixed + "hints4", 1).commit();
        app.getSharedPreferences("BrokenBrush", Context.MODE_PRIVATE).edit().putInt("hints1", 1)
                .putInt(prefixed + "hints1", -5).putBoolean(prefixed + "unlock", true).commit();

        launch(null);
        assertEquals(2 * 40 + 200 + 20, StoreManager.getPurchasedHints());
        assertTrue(StoreManager.getPurchasedUnlock());

        // A save followed by a load must give the same totals, not double them, and must write the
        // merged hints1 count of 2 under the plain key.
        StoreManager.getInstance().saveData();
        StoreManager.getInstance().loadData();
        assertEquals(2 * 40 + 200 + 20, StoreManager.getPurchasedHints());
        assertEquals(2, appActivity.getInt("hints1", 0));
        assertTrue(appActivity.getBoolean("unlock", false));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void densityComesFromTheRunningActivity() throws Exception {
        launch(null);
        // The xhdpi qualifier gives a density of 2.0 while an activity runs; with no activity
        // context the density falls back to 1.0.
        assertEquals(2.0f, DeviceManager.getDensity(), 0);

        setStatic(Cocos2dxActivity.class, "sContext", null);
        assertEquals(1.0f, DeviceManager.getDensity(), 0);
    }
}
