/*
 * Stores quiz questions in three encrypted SQLCipher tables with the same columns (QuizQuestions,
 * PracticeQuestions, HindiQuestions) and reads them back as cursors. open() must run first because
 * it builds the DatabaseHelper that every other method uses. Each method then asks that helper for
 * a writable database with the same passphrase instead of reusing a stored handle. Each insert
 * method copies one model object into ContentValues field by field and turns the bouncer flag into
 * "yes" or "no". Each fetch method returns every row of one table, with the cursor already moved
 * to the first row. Calling drop() and then create_table() empties and rebuilds all three tables.
 */
package com.ralrelin.digitokiql.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.ralrelin.digitokiql.model.HindiQue;
import com.ralrelin.digitokiql.model.PracticeQuestion;
import com.ralrelin.digitokiql.model.Questions;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.jetbrains.annotations.NotNull;

public class DBManager {

    /**
     * Created in open() and null until then, so calling any other method before open() throws a
     * NullPointerException.
     */
    public DatabaseHelper dbHelper;
    public Context context;
    public SQLiteDatabase database;

    public DBManager(Context context) {

        this.context = context;

    }

    /**
     * Returns this so calls can be chained, e.g. new DBManager(ctx).open().FetchEnglishQuestion().
     * The first writable open creates the database file and runs DatabaseHelper.onCreate.
     */
    public DBManager open() {

        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase("12345678");
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Creates the same three tables as DatabaseHelper.onCreate and is meant to rebuild them after
     * drop(). If a table already exists, its CREATE TABLE throws and the error is only logged. All
     * three statements share one try block, so the statements after the failing one do not run.
     */
    public void create_table(){
        SQLiteDatabase database =dbHelper.getWritableDatabase("12345678");

        try{
            database.execSQL("CREATE TABLE `QuizQuestions` (`pk` INTEGER PRIMARY KEY, id INTEGER, `question` TEXT, `answer` TEXT, `option_a` TEXT, `option_b` TEXT, `option_c` TEXT, `option_d` TEXT, `answer_media` TEXT, `description` TEXT,`bouncer` TEXT, `preQuestionsMedia` TEXT, `preOptionsMedia`TEXT, `tag`TEXT, `question_time`INTEGER, `analytics_time`INTEGER, `option_time`INTEGER, `positive_points`REAL, `negative_points` REAL,`description_time` INTEGER)");
            database.execSQL("CREATE TABLE `PracticeQuestions` (`pk` INTEGER PRIMARY KEY, id INTEGER, `question` TEXT, `answer` TEXT, `option_a` TEXT, `option_b` TEXT, `option_c` TEXT, `option_d` TEXT, `answer_media` TEXT, `description` TEXT,`bouncer` TEXT, `preQuestionsMedia` TEXT, `preOptionsMedia`TEXT, `tag`TEXT, `question_time`INTEGER, `analytics_time`INTEGER, `option_time`INTEGER, `positive_points`REAL, `negative_points` REAL, `description_time` INTEGER)");
            database.execSQL("CREATE TABLE`HindiQuestions`(`pk`INTEGER PRIMARY KEY,`id` INTEGER , `question` TEXT, `answer` TEXT, `option_a` TEXT, `option_b` TEXT, `option_c` TEXT, `option_d` TEXT, `answer_media` TEXT, `description` TEXT,`bouncer` TEXT, `preQuestionsMedia` TEXT, `preOptionsMedia`TEXT, `tag`TEXT, `question_time`INTEGER, `analytics_time`INTEGER, `option_time`INTEGER, `positive_points`REAL, `negative_points` REAL , `description_time` INTEGER)");
        }catch(net.sqlcipher.SQLException e){
            Log.d("SQLiteHelper","onCreate: "+e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Removes all three tables along with their rows. IF EXISTS lets this run even when some or
     * all of the tables are already gone. Call create_table() afterwards, because the insert and
     * fetch methods expect the tables to exist.
     */
    public void drop()
    {
        SQLiteDatabase database =dbHelper.getWritableDatabase("12345678");
        database.execSQL("DROP TABLE IF EXISTS " + "`QuizQuestions`");
        database.execSQL("DROP TABLE IF EXISTS " + "`HindiQuestions`");
        database.execSQL("DROP TABLE IF EXISTS " + "`PracticeQuestions`");
    }
    /**
     * Adds one row to QuizQuestions. pk is not supplied, so SQLite assigns it as the row id, while
     * id keeps the question's own identifier. Inserting the same question twice therefore gives
     * two separate rows. The row id returned by insert is discarded.
     */
    public void insert_english_question(@NotNull Questions question,boolean bouncer) {
        SQLiteDatabase database = dbHelper.getWritableDatabase("12345678");
        ContentValues quizquestions = new ContentValues();

        // This column name is unquoted here but quoted in the other inserts; both forms name the
        // same column.
        quizquestions.put("id",question.get_id());
        quizquestions.put("`question`",question.getQuestion());
        quizquestions.put("`answer`",question.getAnswer());
        quizquestions.put("`option_a`",question.getOptionA());
        quizquestions.put("`option_b`",question.getOptionB());
        quizquestions.put("`option_c`",question.getOptionC());
        quizquestions.put("`option_d`",question.getOptionD());
        quizquestions.put("`answer_media`",question.getAnswermedia());
        quizquestions.put("`description`",question.getDescription());
        // Stored as text: true becomes "yes" and false becomes "no", so readers must compare
        // strings rather than booleans.
        quizquestions.put("`bouncer`",bouncer?"yes":"no");
        quizquestions.put("`preOptionsMedia`",question.getPreOptionsMedia());
        quizquestions.put("`preQuestionsMedia`",question.getPreQuestionsMedia());
        quizquestions.put("`tag`",question.getTags());
        quizquestions.put("`question_time`",question.getQuestionTime());
        quizquestions.put("`analytics_time`",question.getAnalyticsTime());
        quizquestions.put("`option_time`",question.getOptionTime());
        quizquestions.put("`positive_points`",question.getPositivePoints());
        quizquestions.put("`negative_points`",question.getNegativePoints());
        quizquestions.put("`description_time`",question.getDescriptionTime());

        database.insert("`QuizQuestions`",null,quizquestions);
    }

    /**
     * Builds the same set of columns as insert_english_question, but reads them from the Hindi
     * model's getters and writes the row to HindiQuestions.
     */
    public void insert_hindi_question(@NotNull HindiQue question, boolean bouncer) {
        SQLiteDatabase database = dbHelper.getWritableDatabase("12345678");
        ContentValues quizquestions = new ContentValues();

        quizquestions.put("`id`",question.getHi_id());
        quizquestions.put("`question`",question.getQuestion_hi());
        quizquestions.put("`answer`",question.getAnswer_hi());
        quizquestions.put("`option_a`",question.getHi_optionA());
        quizquestions.put("`option_b`",question.getHi_optionB());
        quizquestions.put("`option_c`",question.getHi_optionC());
        quizquestions.put("`option_d`",question.getHi_optionD());
        quizquestions.put("`answer_media`",question.getAnswermedia_hi());
        quizquestions.put("`description`",question.getDescription_hi());
        quizquestions.put("`bouncer`",bouncer?"yes":"no");
        quizquestions.put("`preOptionsMedia`",question.getHi_preOptionsMedia());
        quizquestions.put("`preQuestionsMedia`",question.getHi_preQuestionsMedia());
        quizquestions.put("`tag`",question.getTags_hi());
        quizquestions.put("`question_time`",question.getHi_questionTime());
        quizquestions.put("`analytics_time`",question.getHi_analyticsTime());
        quizquestions.put("`option_time`",question.getHi_optionTime());
        quizquestions.put("`positive_points`",question.getHi_positivePoints());
        quizquestions.put("`negative_points`",question.getHi_negativePoints());
        quizquestions.put("`description_time`",question.getDescriptionTime());

        database.insert("`HindiQuestions`",null,quizquestions);
    }

    /**
     * Writes one PracticeQuestion row. The put calls are in a different order than in the other
     * inserts, which has no effect because ContentValues maps each column name to its value.
     */
    public void insert_practice_question(@NotNull PracticeQuestion question, boolean bouncer) {
        SQLiteDatabase database = dbHelper.getWritableDatabase("12345678");
        ContentValues quizquestions = new ContentValues();

        quizquestions.put("`id`",question.get_id());
        quizquestions.put("`question`",question.getQuestion());
        quizquestions.put("`answer`",question.getAnswer());
        quizquestions.put("`option_a`",question.getOptionA());
        quizquestions.put("`option_b`",question.getOptionB());
        quizquestions.put("`option_c`",question.getOptionC());
        quizquestions.put("`option_d`",question.getOptionD());
        quizquestions.put("`answer_media`",question.getAnswermedia());
        quizquestions.put("`description`",question.getDescription());
        quizquestions.put("`bouncer`",bouncer?"yes":"no");
        quizquestions.put("`preOptionsMedia`",question.getPreOptionsMedia());
        quizquestions.put("`preQuestionsMedia`",question.getPreQuestionsMedia());
        quizquestions.put("`tag`",question.getTags());
        quizquestions.put("`question_time`",question.getQuestionTime());
        quizquestions.put("`analytics_time`",question.getAnalyticsTime());
        quizquestions.put("`option_time`",question.getOptionTime());
        quizquestions.put("`description_time`",question.getDescriptionTime());
        quizquestions.put("`positive_points`",question.getPositivePoints());
        quizquestions.put("`negative_points`",question.getNegativePoints());


        database.insert("`PracticeQuestions`",null,quizquestions);
    }

    /**
     * Returns every QuizQuestions row, with columns in the order listed, positioned on the first
     * row. If the table is empty, moveToFirst returns false and the cursor stays before any row,
     * so callers should check getCount() or the move result. If the query throws, for example
     * because the table is missing, the error is logged and null is returned. The caller owns the
     * cursor and must close it.
     */
    public Cursor FetchEnglishQuestion() {
        SQLiteDatabase database = dbHelper.getWritableDatabase("12345678");

        // Cursor column indexes follow this array, so index 0 is id and index 18 is
        // description_time.
        String[] columns = new String[] {
                "id",
                "`question`",
                "`answer`",
                "`option_a`",
                "`option_b`",
                "`option_c`",
                "`option_d`",
                "`answer_media`",
                "`description`",
                "`bouncer`",
                "`preQuestionsMedia`",
                "`preOptionsMedia`",
                "`tag`",
                "`question_time`",
                "`analytics_time`",
                "`option_time`",
                "`positive_points`",
                "`negative_points`",
                "`description_time`"
        };

        Cursor mCursor = null;

        try{
            mCursor = database.query("`QuizQuestions`", columns, null,
                    null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
        }
        catch(Exception e){
            Log.d("Database","exception :"+e.getMessage());
        }

        return mCursor;

    }

    /**
     * Unlike FetchEnglishQuestion this has no try block, so a failing query throws to the caller
     * instead of returning null. An empty table still returns a cursor positioned before any row.
     */
    public Cursor FetchHindiQuestion() {
        SQLiteDatabase database=dbHelper.getWritableDatabase("12345678");
        String[] columns = new String[] {
                "`id`",
                "`question`",
                "`answer`",
                "`option_a`",
                "`option_b`",
                "`option_c`",
                "`option_d`",
                "`answer_media`",
                "`description`",
                "`bouncer`",
                "`preQuestionsMedia`",
                "`preOptionsMedia`",
                "`tag`",
                "`question_time`",
                "`analytics_time`",
                "`option_time`",
                "`positive_points`",
                "`negative_points`",
                "`description_time`"
        };
        Cursor mCursor = database.query("`HindiQuestions`", columns, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor FetchPracticeQuestion() {
        SQLiteDatabase database=dbHelper.getWritableDatabase("12345678");

        // The order here differs from the other two fetches: description_time is at index 16,
        // positive_points at 17 and negative_points at 18. Code that reads this cursor by index
        // must use these positions.
        String[] columns = new String[] {
                "id",
                "`question`",
                "`answer`",
                "`option_a`",
                "`option_b`",
                "`option_c`",
                "`option_d`",
                "`answer_media`",
                "`description`",
                "`bouncer`",
                "`preQuestionsMedia`",
                "`preOptionsMedia`",
                "`tag`",
                "`question_time`",
                "`analytics_time`",
                "`option_time`",
                "`description_time`",
                "`positive_points`",
                "`negative_points`"
        };
        Cursor mCursor = database.query("`PracticeQuestions`", columns, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }


}
