/*
 * Screen in the IQL sign-up path that sits between UserType and ValidateIQLCode. Its one button
 * replaces it with ValidateIQLCode, and Back replaces it with UserType. Both paths finish this
 * activity and fade, so it never stays on the stack beneath the next screen.
 */
package com.ralrelin.digitokiql.iql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralrelin.digitokiql.R;

/**
 * Tells an IQL participant to keep the code from school ready, then leads to ValidateIQLCode.
 */
public class RequestIQLCode extends MusicBaseActivity {
    public Button haveCodeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_iql_code);

        haveCodeButton = findViewById(R.id.have_code);
        haveCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RequestIQLCode.this, ValidateIQLCode.class));
                finish();
                // overridePendingTransition applies to the transition just requested, so it has to
                // come right after startActivity and finish.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes this screen by default. Starting UserType explicitly makes
        // Back always land on the choice screen, whatever lies below on the stack.
        startActivity(new Intent(this, UserType.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
