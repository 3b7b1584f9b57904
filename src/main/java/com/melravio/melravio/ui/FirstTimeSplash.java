package com.melravio.melravio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.melravio.melravio.app.MyApp;
import com.melravio.tajmahal.R;

/**
 * Welcome screen shown once, on the first run. SplashScreen opens it and has already cleared the
 * first-run flag (Preferences.setAppOpenedFirstTime), so nothing is stored here. "Get Started"
 * opens the home screen and closes this one, so back does not return to it.
 */
public class FirstTimeSplash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time_splash);
        MyApp.set_cur_cntxt(this);

        Button getStartedButton = (Button) findViewById(R.id.btn_get_started);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirstTimeSplash.this, HomeScreen.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp.set_cur_cntxt(this);
    }
}
