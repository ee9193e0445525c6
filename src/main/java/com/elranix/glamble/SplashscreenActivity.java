/*
 * Shows the splash layout for three seconds, then opens ScanActivity with a fade and finishes
 * itself, so Back does not return to the splash. Tapping the layout skips the wait.
 */
package com.elranix.glamble;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class SplashscreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        // The total is 3000 ms with a tick every 1000 ms. onTick is empty, so only onFinish
        // matters.
        CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                startBluetoothActivity();
            }
        }.start();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.activity_splashscreen);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the timer stops onFinish from starting ScanActivity a second time
                // after a tap.
                countDownTimer.cancel();
                startBluetoothActivity();
            }
        });
    }

    private void startBluetoothActivity() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, ScanActivity.class);

        startActivity(intent);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

        // Removes the splash from the back stack.
        finish();

    }

}
