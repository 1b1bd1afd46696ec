/*
 * Shows live magnetometer readings as a rounded field strength, a progress bar, per-axis values
 * and a scrolling history plot, and vibrates when the strength is high. onCreate builds the views
 * and plot, then registers this activity for magnetic field events. Each event in onSensorChanged
 * updates the text, bar and plot series, while a Redrawer repaints the plot on its own schedule.
 * onStart shows a notice until the user accepts it, and that acceptance is stored in default
 * shared preferences. onResume registers and starts redraws, and onPause unregisters and pauses
 * them, so sensor updates stop while the screen is hidden.
 */
package com.pelrovia.metaldetector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidplot.util.Redrawer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;

import java.text.DecimalFormat;

public class MetalActivity extends AppCompatActivity implements SensorEventListener {
    ProgressBar progressBar;
    TextView strengthText, xval, yval, zval;
    Vibrator v;

    /**
     * Cap on plotted samples. With the removal check in onSensorChanged, the series settles at 151
     * points, indices 0 to 150, which matches the domain boundaries.
     */
    private static final int HISTORY_SIZE = 150;
    private XYPlot historyPlot = null;
    private Redrawer redrawer;
    private SimpleXYSeries MFSeries = null;

    SensorManager sensorManager;
    Sensor magnetometer;
    Float x, y, z;
    Double magnitude;

    /*
    * Disclaimer prompt
    * */
    @Override
    protected void onStart() {
        super.onStart();


        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            // The notice appears on every start until its button stores "agreed" under the "agree"
            // key, and a missing key reads as "not agreed". It is skipped entirely on devices
            // without a magnetometer.
            if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("agree", "not agreed").equals("agreed")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setIcon(R.mipmap.ic_launcher);
                // Not cancelable, so back or an outside tap cannot dismiss it; only the button
                // closes it and records agreement.
                alertDialog.setCancelable(false);
                alertDialog.setTitle("Important:");
                alertDialog.setMessage("Thank you for using Metal Detector, this app uses phone's sensors to detect mmagnetic field nearby. Sometimes, the readings may not be accurate due to uncalibrated sensor. " +
                        "User intervention is required to use the app. If the reading is stuck, gently shake the phone making a figure 8 pattern to re-calibrate the sensors. ");
                alertDialog.setPositiveButton("Okay!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("agree", "agreed").commit();
                                dialog.dismiss();
                            }
                        });
                alertDialog.create();
                alertDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metal);

        progressBar = findViewById(R.id.progress);
        // setProgress clamps to the max, so readings of 200 µT or more show a full bar, while the
        // plot range extends to 250.
        progressBar.setMax(200);

        strengthText = findViewById(R.id.textView);
        xval = findViewById(R.id.valX);
        yval = findViewById(R.id.valY);
        zval = findViewById(R.id.valZ);

        v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        historyPlot = findViewById(R.id.dynamicXYPlot2);

        // setup the history plot:
        MFSeries = new SimpleXYSeries("Magnetic Field");
        // Implicit x values make each sample's index its x coordinate, which is why addLast passes
        // null for x.
        MFSeries.useImplicitXVals();

        historyPlot.setRangeBoundaries(0, 250, BoundaryMode.FIXED);
        historyPlot.setDomainBoundaries(0, HISTORY_SIZE, BoundaryMode.FIXED);
        historyPlot.addSeries(MFSeries, new LineAndPointFormatter(Color.rgb(100, 100, 200), null, null, null));
        historyPlot.setDomainStepMode(StepMode.INCREMENT_BY_FIT);
        historyPlot.setDomainStepValue(HISTORY_SIZE);
        historyPlot.setRangeStepMode(StepMode.INCREMENT_BY_FIT);
        historyPlot.setRangeStepValue(30);
        historyPlot.setLinesPerRangeLabel(10);
        historyPlot.setLinesPerDomainLabel(10);
        historyPlot.setDomainLabel("Time");
        historyPlot.getDomainTitle().pack();
        historyPlot.setRangeLabel("Magnetic Field (uT)");
        historyPlot.getRangeTitle().pack();
        historyPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#"));
        historyPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("#"));

        // Repaints the plot on a background schedule and starts immediately, so onSensorChanged
        // only changes series data and never redraws the plot itself.
        redrawer = new Redrawer(historyPlot, 100, true);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // The third argument is a requested sampling period in microseconds, 1000 here, and
            // the system treats it as a hint.
            sensorManager.registerListener(this, magnetometer, 1000);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Metal Detector")
                    .setMessage("Your device does not have a magnetic field sensor, and the app will not work on your phone. Please try on another device with built-in magnetic sensor!")
                    .setPositiveButton("Okay!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(R.mipmap.ic_launcher_round)
                    .show();
        }

        // With no sensor, magnetometer stays null and the listener is removed, while the
        // explanatory dialog above stays on screen.
        if (magnetometer == null) {
            System.out.println("Failed to attach to orSensor.");
            cleanup();
        }

    }

    /*
    * Main changes on sensor value occur at this method
    * */
    public void onSensorChanged(SensorEvent event) {
        // Field components along the device axes, in microtesla.
        x = event.values[0];
        y = event.values[1];
        z = event.values[2];

        // Total field strength is the vector length; for example x=30, y=40, z=0 gives 50,
        // displayed as "50 µT".
        magnitude = Math.sqrt((x * x + y * y + z * z));

        long rounded_num = Math.round(magnitude);

        strengthText.setText(rounded_num + " \u00B5T");
        progressBar.setProgress((int) rounded_num);

        // Dropping the oldest point before appending keeps a sliding window: at 151 points one is
        // removed and one added, so the size stays at 151.
        if (MFSeries.size() > HISTORY_SIZE) {
            MFSeries.removeFirst();
        }

        MFSeries.addLast(null, rounded_num);

        xval.setText("x=" + String.valueOf(Math.round(x)));
        yval.setText("y=" + String.valueOf(Math.round(y)));
        zval.setText("z=" + String.valueOf(Math.round(z)));

        // At 70 µT or more, each event triggers a 100 ms vibration, so a strong field buzzes
        // repeatedly while events keep arriving.
        if (rounded_num >= 70) {
            v.vibrate(100);
        }

    }


    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, magnetometer, 1000);
        redrawer.start();
    }

    protected void onRestart() {
        super.onRestart();
        sensorManager.registerListener(this, magnetometer, 1000);
        redrawer.start();
    }

    protected void onPause() {
        super.onPause();
        redrawer.pause();
        // Unregistering stops sensor events while the activity is paused; onResume registers
        // again.
        sensorManager.unregisterListener(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        // finish ends the Redrawer's background work for good, unlike pause.
        redrawer.finish();
        sensorManager.unregisterListener(this);
    }

    private void cleanup() {
        sensorManager.unregisterListener(this);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
