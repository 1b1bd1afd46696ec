/*
 * Drives Splash and MetalActivity under Robolectric against a fake magnetometer held in the shadow
 * sensor manager. The tests cover the launch handoff, the disclaimer and its stored answer, the
 * warning shown without a sensor, the readouts and plot length, the vibration threshold and when
 * the listener is registered. Each test opens the screen through open and then feeds values
 * through read. JUnit builds a new instance for every test method, so the fields are never shared
 * between tests.
 */
package com.pelrovia.metaldetector;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MetalDetectorTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    /**
     * The same Sensor object is registered in open and named in read, so events reach whatever
     * listener the activity attached to it.
     */
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /**
     * The sensor is added before setup because setup runs create, start and resume, where the
     * activity looks it up; adding it later would leave the screen in its no-magnetometer state.
     */
    private ActivityController<MetalActivity> open(boolean withMagnetometer) {
        if (withMagnetometer) {
            sensors.addSensor(magnetometer);
        }
        return Robolectric.buildActivity(MetalActivity.class).setup();
    }

    /**
     * Delivers one x, y, z event in µT to the registered listeners at once, so assertions can
     * follow without idling the looper.
     */
    private void read(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {x, y, z}).build(), magnetometer);
    }

    @Test
    public void launcherSplashOpensDetectorAfterOneSecondAndFinishes() throws Exception {
        String launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
        assertEquals(Splash.class.getName(), launcher);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertFalse(splash.isFinishing());
        // The assertFalse before this shows nothing finishes at creation; advancing the main
        // looper clock one second runs the delayed handoff.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MetalActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(shadowOf(splash).hasCancelledPendingTransitions());
    }

    @Test
    public void disclaimerStaysUntilOkayStoresAgreed() {
        open(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Important:", shadowOf(dialog).getTitle());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the click, so the dismissal and the preference write are
        // done before they are checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("agreed", PreferenceManager.getDefaultSharedPreferences(app).getString("agree", null));
        // With "agree" already stored, a second screen shows no new dialog, so the shown list
        // still holds only the first one.
        open(true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withoutMagnetometerWarnsOnlyAndSurvivesPauseAndResume() {
        ActivityController<MetalActivity> screen = open(false);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Metal Detector", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Passes if the full lifecycle round trip throws nothing while no sensor is registered.
        screen.pause().stop().restart().start().resume();
    }

    @Test
    public void readingShowsRoundedStrengthBarAxesAndPlotKeeps151Points() {
        MetalActivity screen = open(true).get();
        // Strength is sqrt(30.4² + 40² + 0.4²) = sqrt(2524.32) ≈ 50.24, shown as 50; the axes
        // round 30.4 to 30 and -0.4 to 0, not "-0".
        read(30.4f, 40, -0.4f);
        assertEquals("50 µT", ((TextView) screen.findViewById(R.id.textView)).getText().toString());
        assertEquals(50, ((ProgressBar) screen.findViewById(R.id.progress)).getProgress());
        assertEquals("x=30 y=40 z=0", ((TextView) screen.findViewById(R.id.valX)).getText() + " "
                + ((TextView) screen.findViewById(R.id.valY)).getText() + " " + ((TextView) screen.findViewById(R.id.valZ)).getText());
        // With 161 readings sent in all, a series size of 151 shows that older points are dropped
        // once the limit is reached.
        for (int i = 0; i < 160; i++) {
            read(1, 0, 0);
        }
        assertEquals(151, ((XYPlot) screen.findViewById(R.id.dynamicXYPlot2)).getRegistry().getSeriesList().get(0).size());
    }

    @Test
    public void vibratesFor100msFromRounded70uT() {
        open(true);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // 69.4 rounds to 69, below the threshold, and 69.5 rounds up to 70, so the threshold
        // applies to the rounded strength and includes 70.
        read(69.4f, 0, 0);
        assertFalse(shadowOf(vibrator).isVibrating());
        read(0, 69.5f, 0);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void listensOnlyWhileShown() {
        ActivityController<MetalActivity> screen = open(true);
        screen.pause();
        assertFalse(sensors.hasListener(screen.get()));
        screen.resume();
        assertTrue(sensors.hasListener(screen.get(), magnetometer));
        // The listener is back after restart even though neither start nor resume was called
        // again.
        screen.pause().stop().restart();
        assertTrue(sensors.hasListener(screen.get(), magnetometer));
    }
}
