/*
 * Opens the encrypted SQLCipher file DigiTokManager.db and defines its schema: three question
 * tables with the same columns. In each table pk is the integer primary key and id keeps the
 * question's own identifier. SQLiteOpenHelper calls onCreate when the file is first created and
 * onUpgrade when DATABASE_VERSION is higher than the version stored in the file. DBManager reaches
 * the database only through this helper.
 */
package com.ralrelin.digitokiql.database;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "DigiTokManager.db";
    /**
     * Raising this value makes the next open run onUpgrade, which deletes every stored question.
     */
    public static final int DATABASE_VERSION = 1;


    /**
     * The null argument selects the default cursor factory.
     */
    public DatabaseHelper(@Nullable Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * Each table has its own try block, so if creating one table fails the error is logged and the
     * remaining tables are still created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {

            db.execSQL("CREATE TABLE `QuizQuestions` (`pk` INTEGER PRIMARY KEY, id INTEGER, `question` TEXT, `answer` TEXT, `option_a` TEXT, `option_b` TEXT, `option_c` TEXT, `option_d` TEXT, `answer_media` TEXT, `description` TEXT,`bouncer` TEXT, `preQuestionsMedia` TEXT, `preOptionsMedia`TEXT, `tag`TEXT, `question_time`INTEGER, `analytics_time`INTEGER, `option_time`INTEGER, `positive_points`REAL, `negative_points` REAL,`description_time`INTEGER)");
        } catch (net.sqlcipher.SQLException e) {
            Log.d("SQLiteHelper", "onCreate: " + e.getMessage());
            e.printStackTrace();
        }

        try {

            db.execSQL("CREATE TABLE `PracticeQuestions` (`pk` INTEGER PRIMARY KEY, id INTEGER , `question` TEXT, `answer` TEXT, `option_a` TEXT, `option_b` TEXT, `option_c` TEXT, `option_d` TEXT, `answer_media` TEXT, `description` TEXT,`bouncer` TEXT, `preQuestionsMedia` TEXT, `preOptionsMedia`TEXT, `tag`TEXT, `question_time`INTEGER, `analytics_time`INTEGER, `option_time`INTEGER, `positive_points`REAL, `negative_points` REAL,`description_time`INTEGER)");
        } catch (net.sqlcipher.SQLException e) {
            Log.d("SQLiteHelper", "onCreate: " + e.getMessage());
            e.printStackTrace();
        }

        try {

            db.execSQL("CREATE TABLE`HindiQuestions`(`pk`INTEGER PRIMARY KEY,`id` INTEGER , `question` TEXT, `answer` TEXT, `option_a` TEXT, `option_b` TEXT, `option_c` TEXT, `option_d` TEXT, `answer_media` TEXT, `description` TEXT,`bouncer` TEXT, `preQuestionsMedia` TEXT, `preOptionsMedia`TEXT, `tag`TEXT, `question_time`INTEGER, `analytics_time`INTEGER, `option_time`INTEGER, `positive_points`REAL, `negative_points` REAL ,`description_time`INTEGER)");
        } catch (net.sqlcipher.SQLException e) {
            Log.d("SQLiteHelper", "onCreate: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Drops all three tables whatever oldVersion and newVersion are, then rebuilds them empty
     * through onCreate, so no rows carry over to the new version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "`QuizQuestions`");
        db.execSQL("DROP TABLE IF EXISTS " + "`HindiQuestions`");
        db.execSQL("DROP TABLE IF EXISTS " + "`PracticeQuestions`");

        onCreate(db);
    }


}
