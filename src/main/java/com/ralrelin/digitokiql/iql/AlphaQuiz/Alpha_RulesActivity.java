/*
 * Builds the Alpha rules screen on top of the shared rules screen. Once the base has read the
 * stack id, opened the socket and set up Play, it asks the server for the stack's list and keeps
 * the first stack's earlier quizzes, which the previous-quiz button hands on. Every server reply
 * arrives in output on the socket's thread. There it is told apart by its keys, and either the
 * game opens with the quiz's question ids or a refusal is shown.
 */
package com.ralrelin.digitokiql.iql.AlphaQuiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.GamePlay.RulesBaseActivity;
import com.ralrelin.digitokiql.iql.Globals;

/**
 * Rules of the weekly Alpha quiz. The stack (stacksList) gives the earlier quizzes for
 * Previous_Quiz_Activity; Play asks for this week's quiz (FetchQuiz) and starts the game with its
 * question ids.
 */
public class Alpha_RulesActivity extends RulesBaseActivity {
    public Button previousButton;
    /** JSON array text of the stack's ended quizzes and the first one's start, from stacksList. */
    public String weekArray, startTime;

    /**
     * Game type 0 and quiz type 1 are the values setGlobals writes into Globals for this screen.
     */
    public Alpha_RulesActivity() {
        super(0, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets stackId and prefManager and opens the socket this
        // request goes out on.
        fetchStack();

        previousButton = findViewById(R.id.previous_quiz_btn);
        previousButton.setVisibility(View.VISIBLE);
        // Until the stacksList reply arrives, weekArray and startTime are still null when passed
        // on.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Alpha_RulesActivity.this, Previous_Quiz_Activity.class);
                intent.putExtra("weekArray", weekArray);
                intent.putExtra("startTime", startTime);
                intent.putExtra("StackId", stackId);
                intent.putExtra("authToken", prefManager.getAuthToken());
                intent.putExtra("GameId", gameId);
                intent.putExtra("GameName", gameName);
                open(intent);
            }
        });
    }

    private void fetchStack() {
        // Sends {action: stacksList, data: {stage, authToken, condition: {id: stackId}}}.
        JsonObject object = new JsonObject(), data = new JsonObject(), condition = new JsonObject();
        condition.addProperty("id", stackId);
        data.addProperty("stage", Globals.STAGE);
        data.addProperty("authToken", prefManager.getAuthToken());
        data.add("condition", condition);
        object.addProperty("action", "stacksList");
        object.add("data", data);
        send(object.toString());
    }

    /**
     * FetchQuiz replies carry isPlayed/quiz; the stacksList reply carries a data array.
     */
    @Override
    public void output(JsonObject object) {
        if (object.has("isPlayed") || object.has("quiz")) {
            if (isPlayed(object)) {
                refuse("You Have Already Played this Quiz!");
            } else if (hasQuiz(object)) {
                JsonArray questionIds = object.getAsJsonObject("quiz").getAsJsonArray("questionIds");
                final String[] ids = new String[questionIds.size()];
                for (int i = 0; i < questionIds.size(); i++) {
                    // String.valueOf gives the element's JSON text, so a string id 12 comes out as
                    // "12" with its quotes, which are then stripped; a numeric 12 is already 12.
                    ids[i] = String.valueOf(questionIds.get(i)).replaceAll("\"", "");
                }
                // The game screen is opened on the main thread, since this reply came on the
                // socket's thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = gameIntent();
                        intent.putExtra("Ids", ids);
                        open(intent);
                    }
                });
            } else {
                refuse(message(object));
            }
        } else if (object.has("data") && object.get("data").isJsonArray()) {
            JsonArray stacks = object.getAsJsonArray("data");
            // An empty list leaves weekArray and startTime as they were, and startTime comes from
            // the first earlier quiz only.
            if (stacks.size() > 0) {
                JsonArray previous = stacks.get(0).getAsJsonObject().getAsJsonArray("previousQuizzes");
                weekArray = previous.toString();
                if (previous.size() > 0) {
                    startTime = previous.get(0).getAsJsonObject().get("startTime").getAsString();
                }
            }
        } else {
            refuse(message(object));
        }
    }
}
