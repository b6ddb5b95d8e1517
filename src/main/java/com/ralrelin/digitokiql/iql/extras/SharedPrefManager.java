/*
 * Keeps the user session, game flags and downloaded text in the app's default SharedPreferences,
 * with one getter and setter pair per key. Every accessor reads the preferences through the static
 * mCtx, so a context must be stored through getInstance or the Context constructor before any
 * call. Writes use apply(), which updates the in-memory copy at once and saves to disk in the
 * background, so a read right after a write sees the new value. userLogin fills the session keys,
 * getUser and isLoggedIn read them back, and logout and removeAuthToken wipe the whole preferences
 * file.
 */
package com.ralrelin.digitokiql.iql.extras;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrelin.digitokiql.iql.LoginActivity;
import com.ralrelin.digitokiql.model.User;

import java.util.ArrayList;

public class SharedPrefManager {

    /**
     * Each constant names one entry in the default preferences, so two constants holding the same
     * string address the same entry.
     */
    public static final String KEY_USERNAME = "USERNAME";
    public static final String KEY_GENDER = "GENDER";
    public static final String KEY_PHONE = "PHONE";
    public static final String KEY_NAME = "NAME";
    public static final String KEY_ID = "USER_ID";
    public static final String KEY_EMAIL = "EMAIL";
    public static final String KEY_CITY = "CITY";
    public static final String KEY_SCHOOL = "SCHOOL";
    public static final String KEY_IQL_CODE = "IQLCODE";
    public static final String KEY_IQL_GRADE = "IQLGRADE";
    /**
     * Holds the same string as PROFILEPIC, so setProfilePicture and userLogin write the entry that
     * logout and removeAuthToken remove through this constant.
     */
    public static final String KEY_PROFILEPICTURE = "PROFILEPICTURE";
    public static final String KEY_TOKEN = "TOKEN";
    public static final String KEY_PERSON_NAME = "PERSONNAME";
    public static final String LIFESTATE = "LIFESTATE";
    public static final String HEARTLIFE = "HEARTLIFE";
    public static final String TWOXLIFE = "TWOXLIFE";
    public static final String RULES = "RULES";
    public static final String LANGUAGE = "GAME_LANGUAGE";
    public static final String BACKGROUNDIMAGE = "BACKIMAGE";
    public static final String GAMELOGO = "GAMELOGO";
    public static final String isflowcompleted = "ISFLOWCOMPLETED";
    public static final String GameDate = "GAMEDATE";
    public static final String GameTime = "GAMETIME";
    public static final String BANKON = "BANKON";
    public static final String BANKITSTATE = "BANKITSTATE";
    public static final String BankPoints = "BANKPOINT";
    public static final String Aboutus = "ABOUTUS";
    public static final String Privacy = "PRIVACY";
    public static final String TandC = "TERMSANDCONDITION";
    public static final String PRACTICEGAME = "PRACTICEGAME";
    /**
     * Holds a String, distinct from TotalScores, which stores an int under its own key.
     */
    public static final String TotalPoints = "TOTALPOINT";
    public static final String Anim = "Anim";
    public static final String TotalScores = "TOTALSCORE";
    public static final String PROFILEPIC = "PROFILEPICTURE";
    public static final String QUESTION_KEY = "QUESTIONS";

    /**
     * Created by the first getInstance call and then returned to every caller for the rest of the
     * process.
     */
    public static SharedPrefManager mInstance;
    /**
     * Static, so it is shared by all instances. Any call to the Context constructor replaces it
     * for everyone, including the cached singleton.
     */
    public static Context mCtx;

    /**
     * Leaves mCtx as it was, which is null if no context was ever stored; accessors on such an
     * instance fail until one is set.
     */
    public SharedPrefManager() {
    }

    public SharedPrefManager(Context context) {
        mCtx = context;
    }

    /**
     * Synchronized so two threads cannot both create the instance. Once it exists, the context
     * passed in is ignored and mCtx keeps the first one.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }

    /**
     * Only ever writes true; the flag goes back to false only when logout or removeAuthToken
     * clears the file.
     */
    public void SetFlowCompleted() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(isflowcompleted, true);
        editor.apply();
    }

    public String getTotalPoints() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Returns "" when the points were never stored.
        return sp.getString(TotalPoints, "");
    }

    public void setTotalPoints(String totalPoints) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TotalPoints, totalPoints);
        editor.apply();
    }

    public boolean getFlowCompleted() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getBoolean(isflowcompleted, false);
    }

    public void setbankOn(String on) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(BANKON, on);
        editor.apply();
    }

    /**
     * Returns the raw string set by setbankOn, or "" when unset.
     */
    public String getBankon() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getString(BANKON, "");

    }

    public void setTotalScores(int points) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(TotalScores, points);
        editor.apply();
    }

    public int getTotalScores() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Defaults to 0, so a fresh install reports no score.
        return sp.getInt(TotalScores, 0);
    }

    /**
     * No getter for BankPoints appears here; the value sits in preferences until the file is
     * cleared.
     */
    public void setBankPoints(String bankpoints) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(BankPoints, bankpoints);
        editor.apply();
    }

    public void setPracticeGame(boolean practiceGame) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PRACTICEGAME, practiceGame);
        editor.apply();
    }

    public boolean getPracticeGame() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getBoolean(PRACTICEGAME, false);
    }

    public void setBankitstate(boolean state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(BANKITSTATE, state);
        editor.apply();
    }

    /**
     * Deletes the entry instead of writing false, so after this the key is absent.
     */
    public void removeBankitstate() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(BANKITSTATE);
        editor.apply();
    }

    public void set2xUsed(boolean is2xUsed) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        // Uses the literal key "2x", which is not among the constants; get2x and remove2x use the
        // same literal and must stay in step with it.
        editor.putBoolean("2x", is2xUsed);
        editor.apply();
    }

    public void remove2x() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        // After removal, get2x falls back to its default of false.
        editor.remove("2x");
        editor.apply();
    }

    public void setAboutUs(String aboutus) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(Aboutus, aboutus);
        editor.apply();
    }

    public String getAboutUs() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Returns "" until setAboutUs has stored text.
        return sp.getString(Aboutus, "");
    }

    public String getTermsAndCondition() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getString(TandC, "");

    }

    public void setAnim(String anim) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(Anim, anim);
        editor.apply();
    }

    /**
     * Returns "" when unset or after removeAnim.
     */
    public String getAnim() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getString(Anim, "");
    }

    public void removeAnim() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(Anim);
        editor.apply();
    }

    public boolean get2x() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getBoolean("2x", false);
    }

    public boolean getBackgroundMusicState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // The shared literal key "state" defaults to true, so background music counts as on until
        // setBackgroundMusicState(false) is called.
        return sp.getBoolean("state", true);
    }

    public void setBackgroundMusicState(boolean state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("state", state);
        editor.apply();
    }

    public boolean getIngameMusicState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Defaults to true, matching the background-music default.
        return sp.getBoolean("inGameMusic", true);
    }

    public void setInGameMusicState(boolean state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("inGameMusic", state);
        editor.apply();
    }

    /**
     * Decodes the JSON array written by setRules. With nothing stored, the string is "" and Gson
     * returns null, so callers get null rather than an empty list.
     */
    public ArrayList<String> getRules() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        String json = sp.getString(RULES, "");
        Gson gson = new Gson();
        ArrayList<String> arrayList = gson.fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
        return arrayList;
    }

    public void setRules(ArrayList<String> arrayList) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        // Serialises the list as a JSON array, for example ["a","b"] becomes the string ["a","b"]
        // with quotes kept, which getRules parses back.
        String json = gson.toJson(arrayList);
        editor.putString(RULES, json);
        editor.apply();
    }

    public void setChatMode(boolean chatMode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("chatmode", chatMode);
        editor.apply();
    }

    public boolean getChatMode() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Uses the literal key "chatmode", defaulting to false.
        return sp.getBoolean("chatmode", false);
    }

    public void setLifeState(boolean state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(LIFESTATE, state);
        editor.apply();
    }

    public void setHeartLife(boolean state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(HEARTLIFE, state);
        editor.apply();
    }

    public boolean getHeartLife() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Defaults to true, unlike getLifeState, which defaults to false.
        return sp.getBoolean(HEARTLIFE, true);
    }

    public boolean getLifeState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Returns false both when never set and after removeLifeState.
        return sp.getBoolean(LIFESTATE, false);
    }

    public void setTwoXLife(boolean state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(TWOXLIFE, state);
        editor.apply();
    }

    public boolean getTwoXLIFE() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Defaults to true when nothing is stored.
        return sp.getBoolean(TWOXLIFE, true);
    }

    public void removeLifeState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(LIFESTATE);
        editor.apply();
    }

    public void removeLanguage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        // After removal, getLanguage returns "".
        editor.remove(LANGUAGE);
        editor.apply();
    }

    /**
     * Replaces only the token; the other session fields written by userLogin stay as they are.
     */
    public void updateAuthToken(String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_TOKEN, token);
        editor.apply();
    }

    /**
     * Editor.clear() runs before the other edits when the batch is applied, so the whole default
     * preferences file is emptied. Music settings, language, rules, the flow flag and scores all
     * go, not only the keys removed one by one.
     */
    public void removeAuthToken() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_ID);
        editor.remove(KEY_PHONE);
        editor.remove(KEY_NAME);
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_GENDER);
        editor.remove(KEY_EMAIL);
        editor.remove(KEY_SCHOOL);
        editor.remove(KEY_CITY);
        editor.remove(KEY_PROFILEPICTURE);
        editor.remove(KEY_PERSON_NAME);
        editor.clear();
        editor.apply();
    }

    /**
     * Writes the entry that getUser also reads as the profile picture.
     */
    public void setProfilePicture(String profilePicture) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PROFILEPIC, profilePicture);
        editor.apply();
    }

    public String getProfilePicture() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getString(PROFILEPIC, "");
    }

    public String getAuthToken() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Reads the same entry that isLoggedIn returns; "" means no token is stored.
        return sp.getString(KEY_TOKEN, "");
    }

    public String getIQLCode() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Returns "" until setIQLCode stores a code.
        return sp.getString(KEY_IQL_CODE, "");
    }

    public void setIQLCode(String iqlcode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_IQL_CODE, iqlcode);
        editor.apply();
    }

    public void setTime(String time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(GameTime, time);
        editor.apply();
    }

    /**
     * Returns the string saved by setTime, or "" when unset.
     */
    public String getGameTime() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getString(GameTime, "");
    }

    public void setDate(String date) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(GameDate, date);
        editor.apply();
    }

    /**
     * Returns the string saved by setDate, or "" when unset.
     */
    public String getgameDate() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getString(GameDate, "");
    }

    public void setTermsAndCondition(String terms) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TandC, terms);
        editor.apply();
    }

    public void setLanguage(String language) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LANGUAGE, language);
        editor.apply();
    }

    /**
     * Returns "" when no language is stored or after removeLanguage.
     */
    public String getLanguage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getString(LANGUAGE, "");
    }

    public void setiqlgrade(String grade) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_IQL_GRADE, grade);
        editor.apply();
    }

    public String getiqlgrade() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Reads the grade saved by setiqlgrade, or "" when unset.
        return sp.getString(KEY_IQL_GRADE, "");
    }

    public void setprivacy(String privacy) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(Privacy, privacy);
        editor.apply();
    }

    public String getprivacy() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getString(Privacy, "");
    }

    /**
     * Stores under GAMELOGO, the key that loadGameURL reads back.
     */
    public void savelogoURL(String url) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(GAMELOGO, url);
        editor.apply();
    }

    public String loadGameURL() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return sp.getString(GAMELOGO, "");
    }

    public String loadBackgroundURL() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Returns "" when no background URL is stored.
        return sp.getString(BACKGROUNDIMAGE, "");
    }

    /**
     * Writes every session field in one editor batch, so apply() makes them visible together. The
     * id is stored as an int and must be read with getInt, which getUser does.
     */
    public void userLogin(User user, String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_ID, user.get_id());
        editor.putString(KEY_PHONE, user.getPhone());
        editor.putString(KEY_NAME, user.getName());
        editor.putString(KEY_USERNAME, user.getUsername());
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putString(KEY_GENDER, user.getGender());
        editor.putString(KEY_TOKEN, token);
        editor.putString(KEY_SCHOOL, user.getSchoolName());
        editor.putString(KEY_CITY, user.getCity());
        editor.putString(PROFILEPIC, user.getProfilePicture());
        editor.putString(KEY_PERSON_NAME, user.getPerson_name());
        editor.apply();
    }

    // Returns the stored auth token, or an empty string when no user is logged in
    public String isLoggedIn() {
        // Logs only whether a token exists, never the token itself.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        Log.d("LoggedIn", "isLoggedIn: values\n" + (sp.contains(KEY_TOKEN) ? "<token present>" : "No Value"));
        return sp.getString(KEY_TOKEN, "");
    }

    /**
     * Builds a User from the stored session. Missing entries come back as -1 for the id and "" for
     * each string, so a logged-out state yields a User with id -1 rather than null. The stored
     * username is not among the constructor arguments.
     */
    public User getUser() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        return new User(
                sp.getInt(KEY_ID, -1),
                sp.getString(KEY_NAME, ""),
                sp.getString(KEY_PHONE, ""),
                sp.getString(KEY_EMAIL, ""),
                sp.getString(KEY_GENDER, ""),
                sp.getString(KEY_SCHOOL, ""),
                sp.getString(KEY_CITY, ""),
                sp.getString(PROFILEPIC, ""),
                sp.getString(KEY_PERSON_NAME, ""));
    }

    /**
     * Empties the whole preferences file, like removeAuthToken, and then opens the login screen.
     */
    public void logout() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_ID);
        editor.remove(KEY_PHONE);
        editor.remove(KEY_NAME);
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_GENDER);
        editor.remove(KEY_EMAIL);
        editor.remove(KEY_SCHOOL);
        editor.remove(KEY_CITY);
        editor.remove(KEY_PERSON_NAME);
        editor.remove(KEY_PROFILEPICTURE);
        editor.clear();
        editor.apply();
        // Runs after apply(), whose in-memory update is immediate, so the login screen already
        // sees empty preferences.
        mCtx.startActivity(new Intent(mCtx, LoginActivity.class));
    }

}
