/*
 * Hosts the quiz play screen in a single container and picks its first fragment from the Globals
 * game and quiz types, using ids and times from the launching Intent. Fragments in the countdown
 * flow call send_data to swap the container to a question or request-question fragment, with the
 * game data packed into a Bundle. A screen-dim wake lock is taken in onCreate and held until
 * onDestroy releases it, so the display stays on for the whole game.
 */
package com.ralrelin.digitokiql.iql.GamePlay;

import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.BetaQuiz.Beta_Countdown_Fragment;
import com.ralrelin.digitokiql.iql.GamePlay.Fragments.Countdown_Fragment;
import com.ralrelin.digitokiql.iql.GamePlay.Fragments.QuestionFragment;
import com.ralrelin.digitokiql.iql.GamePlay.Fragments.RequestQuestion_fragment;
import com.ralrelin.digitokiql.iql.GammaQuiz.Gamma_Countdown_Fragment;
import com.ralrelin.digitokiql.iql.Globals;

public class GamePlayBaseActivity extends AppCompatActivity implements Countdown_Fragment.sendinfo {

    /**
     * Created and acquired in onCreate and released in onDestroy; acquire is called without a
     * timeout, so the lock lasts as long as the activity.
     */
    public PowerManager.WakeLock wakeLock;
    public int gameId,stackId,secondsLeft, question1;
    public String[] ids;
    public String gameTime, currentTime;
    public Fragment currentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays
        // while the game runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_game_play_base);


        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        wakeLock.acquire();

        // Missing int ids read as -1 and missing counters as 0, while ids, gameTime and
        // currentTime come back null when the Intent lacks them.
        gameId = getIntent().getIntExtra("GameId",-1);
        stackId = getIntent().getIntExtra("StackId",-1);
        ids = getIntent().getStringArrayExtra("Ids");
        gameTime = getIntent().getStringExtra("GameTime");
        currentTime = getIntent().getStringExtra("currentTime");
        secondsLeft = getIntent().getIntExtra("secondsLeft", 0);
        question1 = getIntent().getIntExtra("Question1", 0);
        // Gametype 0 needs Quiztype 1, while Gametype 1 and 2 take Quiztype 2 or 3; any other
        // pairing adds no fragment and the container stays empty. Gametype 2 also checks
        // screenName to go straight to requesting a question instead of counting down.
        if(Globals.Gametype==0 && Globals.Quiztype==1){
            getSupportFragmentManager().beginTransaction().replace(R.id.gameplaybaseactivity, new Countdown_Fragment(gameId,stackId,ids)).commit();
        }
        else if(Globals.Gametype==1 && (Globals.Quiztype==2||Globals.Quiztype==3)){
            getSupportFragmentManager().beginTransaction().replace(R.id.gameplaybaseactivity,new  Beta_Countdown_Fragment(gameId,stackId,gameTime,currentTime)).commit();
        }
        else if(Globals.Gametype==2 && (Globals.Quiztype==2||Globals.Quiztype==3)){
            if(Globals.screenName.equals("RequestQuestion"))
            getSupportFragmentManager().beginTransaction().replace(R.id.gameplaybaseactivity,new  RequestQuestion_fragment(gameId,stackId, question1)).commit();
            else
            getSupportFragmentManager().beginTransaction().replace(R.id.gameplaybaseactivity,new  Gamma_Countdown_Fragment(gameId,stackId,gameTime,currentTime,secondsLeft, question1)).commit();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        wakeLock.release();

    }

    //data from fragment to activity
    @Override
    public void send_data(String fragmentName, int game_id, int stack_id, String token, int question_number, long onlineUsers, boolean finalQuestion, int questionId)
    {
        // A name matching neither case leaves currentFragment holding its earlier value; if that
        // is still null, the bundle is built but nothing is shown.
        switch (fragmentName) {
            case "QuestionFragment":
                currentFragment = new QuestionFragment();
                break;

            case "RequestQuestionFragment":
                currentFragment = new RequestQuestion_fragment();
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("GameId", game_id);
        bundle.putInt("StackId", stackId);
        bundle.putInt("Question1", question_number);
        bundle.putLong("UsersOnline", onlineUsers);
        bundle.putBoolean("FinalQuestion", finalQuestion);
        bundle.putInt("QuestionId", questionId);

        if (currentFragment != null) {
            currentFragment.setArguments(bundle);
            // commitAllowingStateLoss lets the swap run even after the activity has saved its
            // state, though the transaction may then be lost on restore; addToBackStack lets the
            // back key undo each swap.
            getSupportFragmentManager().
                    beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.gameplaybaseactivity, currentFragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        }
    }
}
