/*
 * Plays the whole app as one Robolectric test. It optionally registers a magnetometer, launches
 * the launcher activity, then launches whatever that activity started after one simulated second.
 * It accepts every shown dialog, replays the readings while printing the screen, and saves a
 * picture of the final window. The screen field is shared with text, so it must be set before any
 * reading is printed. Native graphics mode is what makes drawing the decor view yield real pixels
 * for the PNG.
 */
package com.pelrovia.metaldetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start of the app, not a test: Robolectric plays the phone. It launches the manifest's
 * launcher activity, answers dialogs as a user would, sends the magnetometer readings given in
 * -Dreadings ("x,y,z x,y,z ...", in µT) and prints what the screen shows. With -Dsensor=none the
 * phone has no magnetometer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Activity screen;

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Any value other than "none", unset included, adds the sensor, and it must be added
        // before launch so the activity finds it.
        if (!"none".equals(System.getProperty("sensor"))) {
            shadowOf(sensors).addSensor(magnetometer);
        }

        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("Launched " + splash.getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // If the splash started nothing during the idle, this intent is null and launch fails with
        // a NullPointerException.
        screen = launch(shadowOf(splash).getNextStartedActivity());
        System.out.println("Then " + screen.getClass().getSimpleName() + "; splash finished: " + splash.isFinishing());

        // Each shown dialog is cast to AlertDialog, so any other kind would raise a
        // ClassCastException; its positive button is clicked and the idle below runs the resulting
        // dismissal and writes.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("Dialog \"" + shadowOf(alert).getTitle() + "\": " + shadowOf(alert).getMessage());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("agree = " + PreferenceManager.getDefaultSharedPreferences(app).getString("agree", null));

        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // With the default empty string, the split yields one empty token that is skipped, so no
        // event is sent. Each token needs at least three comma-separated numbers; fewer raise
        // ArrayIndexOutOfBoundsException, extra parts are ignored, and non-numbers raise
        // NumberFormatException.
        for (String reading : System.getProperty("readings", "").trim().split("\\s+")) {
            if (reading.isEmpty()) {
                continue;
            }
            String[] xyz = reading.split(",");
            float[] values = {Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2])};
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, values).build(), magnetometer);
            System.out.println("Reading " + reading + ": " + text(R.id.textView) + ", bar " + ((ProgressBar) screen.findViewById(R.id.progress)).getProgress()
                    + ", " + text(R.id.valX) + " " + text(R.id.valY) + " " + text(R.id.valZ)
                    + ", plot points " + ((XYPlot) screen.findViewById(R.id.dynamicXYPlot2)).getRegistry().getSeriesList().get(0).size()
                    + ", " + (vibrator.isVibrating() ? "vibrated " + vibrator.getMilliseconds() + " ms" : "no vibration"));
            // Advancing a second between readings lets delayed work from one reading run before
            // the next reading is sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        View root = screen.getWindow().getDecorView();
        // The size comes from the layout done by setup; the target directory must already exist,
        // or the stream below throws FileNotFoundException, and PNG ignores the quality value.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }

    /**
     * The class is resolved from the intent's component name, and the intent is passed on so the
     * activity receives it. A missing class throws ClassNotFoundException, and asSubclass throws
     * ClassCastException for a class that is not an Activity.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Reads from screen, so it is valid only after run has assigned it.
     */
    private CharSequence text(int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
