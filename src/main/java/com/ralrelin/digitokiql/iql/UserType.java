/*
 * First choice screen of the IQL flow. One button leads through RequestIQLCode to code entry, and
 * the other goes to the open-participant profile. Either way this activity finishes with a fade,
 * so Back from the next screen cannot pop back here. RequestIQLCode starts this screen again
 * itself when Back is pressed.
 */
package com.ralrelin.digitokiql.iql;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.profile.Open_Participant_Profile;

/**
 * Asks whether the player is an IQL participant (with a code from school) or an open participant.
 */
public class UserType extends MusicBaseActivity {
    /**
     * The two buttons are looked up in onCreate after setContentView; before that they are null.
     */
    public Button iqlButton, openButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_type);

        iqlButton = findViewById(R.id.iql_participant);
        openButton = findViewById(R.id.open_participant);

        iqlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserType.this, RequestIQLCode.class));
                // Finishing here takes the choice screen off the stack, so only RequestIQLCode's
                // own Back handling brings it back.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserType.this, Open_Participant_Profile.class));
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }
}
