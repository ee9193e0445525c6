/*
 * Displays an overlay screen that closes when its root layout is tapped or Back is pressed, and
 * both paths fade it out.
 */
package com.elranix.glamble;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class keyOverlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_overlay);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.keyOv_root);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity(){
        finish();
        // This is called after finish. It gives no enter animation and fades the overlay out as it
        // leaves.
        overridePendingTransition(0,R.anim.fade_out);
    }

}
