/*
 * Lists the earlier quizzes handed over as JSON texts, one row each, titled by its place counted
 * from 1 and dated from startTime. A tap parses that row's text for its question ids and switches
 * the stored practice flag on. It then sets the Globals routing values and starts the game screen
 * with the ids, so the replay runs as practice.
 */
package com.ralrelin.digitokiql.iql.AlphaQuiz.Previous_Quiz;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.GamePlay.GamePlayBaseActivity;
import com.ralrelin.digitokiql.iql.Globals;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * One row per earlier weekly quiz. Each element is the JSON text of a quiz object holding its
 * "questionIds" (ints or digit strings), as in the FetchQuiz reply; quiz N is dated startTime
 * plus N-1 weeks. Tapping a row replays that quiz as an Alpha practice game.
 */
public class Previous_Quiz_Adapter extends RecyclerView.Adapter<Previous_Quiz_Adapter.QuizViewHolder> {

    /**
     * Start of the first quiz in yyyy-MM-dd'T'HH:mm:ss form; may be null.
     */
    private String startTime;
    /**
     * Read by position when rows are bound and tapped, so row i shows and plays element i.
     */
    private ArrayList<String> quizzes;
    private Context context;
    private int stackId;
    private String authToken;
    private int gameId;

    public Previous_Quiz_Adapter(String startTime, ArrayList<String> quizzes, Context context, int stackId,
                                 String authToken, int gameId) {
        this.startTime = startTime;
        this.quizzes = quizzes;
        this.context = context;
        this.stackId = stackId;
        this.authToken = authToken;
        this.gameId = gameId;
    }

    @Override
    public int getItemCount() {
        return quizzes.size();
    }

    @NonNull
    @Override
    public QuizViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.previous_quiz_row, parent, false);
        return new QuizViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QuizViewHolder holder, int position) {
        holder.titleText.setText("Quiz " + (position + 1));
        holder.dateText.setText(quizDate(position));
        // The position is looked up at tap time rather than captured at bind time.
        holder.itemView.setOnClickListener(v -> playQuiz(holder.getAdapterPosition()));
    }

    /**
     * The week's date as "dd MMM yyyy", or an empty text when startTime is missing or unreadable.
     */
    private String quizDate(int position) {
        if (startTime == null) {
            return "";
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // Parsed in the device's time zone; DateFormat.parse ignores text after the seconds,
            // so a trailing fraction or zone letter does not cause a ParseException.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(startTime));
            // Adds seven days per position: the third row (position 2) shows the start plus 14
            // days, rolling into the next year where needed.
            calendar.add(Calendar.WEEK_OF_YEAR, position);
            return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(calendar.getTime());
        } catch (ParseException e) {
            return "";
        }
    }

    private void playQuiz(int position) {
        JsonArray questionIds = JsonParser.parseString(quizzes.get(position)).getAsJsonObject()
                .getAsJsonArray("questionIds");
        String[] ids = new String[questionIds.size()];
        for (int i = 0; i < questionIds.size(); i++) {
            // getAsString reads both a number and a string, so 12 and "12" both become 12, without
            // the quote stripping Alpha_RulesActivity needs.
            ids[i] = questionIds.get(i).getAsString();
        }

        // Practice flag on, unlike the rules screen's gameIntent, which turns it off before a live
        // quiz.
        SharedPrefManager.getInstance(context).setPracticeGame(true);
        // Same routing values as an Alpha game picked in SelectGameActivity.
        Globals.GameID = gameId;
        Globals.Gametype = 0;
        Globals.Quiztype = 1;

        Intent intent = new Intent(context, GamePlayBaseActivity.class);
        intent.putExtra("GameId", gameId);
        intent.putExtra("StackId", stackId);
        intent.putExtra("Ids", ids);
        context.startActivity(intent);
    }

    public static class QuizViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView dateText;

        public QuizViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.previous_quiz_title);
            dateText = itemView.findViewById(R.id.previous_quiz_date);
        }
    }
}
