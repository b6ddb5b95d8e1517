/*
 * Process-wide mutable state that activities read and write directly, with no synchronization.
 * Server_url comes from the "digitok.server" system property when it is set, otherwise from a
 * built-in default. STAGE is sent with the sign-in request, and screenName records which screen
 * opened profile setup.
 */
package com.ralrelin.digitokiql.iql;

public class Globals {
  public static int lifeLine;
  public static int countdowntime = 30;
  public static int Questionindex = -1;
  public static int QuizNo = 3;
  public static int UserScore = 25;
  public static int GameID;
  public static int Gametype;
  public static int Quiztype;
  public static String gameovermessage = "Practice makes perfect ";
  public static boolean doublex;
  public static boolean isFlowCompleted;
  public static boolean bouncerstatus;
  public static boolean count;
  public static long useronline = 1;
  public static String screenName = "";

  public static String version="";
  public static String STAGE = "PRODUCTION";
  public static String Server_url = System.getProperty("digitok.server", "wss://game-api.example");
  public static boolean description_state;


}
