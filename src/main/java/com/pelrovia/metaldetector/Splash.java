/*
 * Shows a logo screen for SPLASH_TIME_OUT milliseconds, then opens MetalActivity without a
 * transition animation and closes itself.
 */
package com.pelrovia.metaldetector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

public class Splash extends Activity {



    private static int SPLASH_TIME_OUT = 1000;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        imageView = findViewById(R.id.imgLogo);
        imageView.requestLayout();


        // The delayed Runnable runs on the main thread after one second.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity

                openDetector();
                // Finishing removes the splash from the back stack, so pressing back from the
                // detector does not return here.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }


    private void openDetector() {
        startActivity(new Intent(this, MetalActivity.class));
        // Zero for both animations makes the switch to the detector instant.
        overridePendingTransition(0,0);


    }


}
