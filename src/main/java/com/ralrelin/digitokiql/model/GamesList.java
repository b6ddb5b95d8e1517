/*
 * Holds the values for one game listing entry. The constructor sets them once and the getters read
 * them back. Every field is also public, so callers can change any of them directly.
 */
package com.ralrelin.digitokiql.model;

public class GamesList {
    public int id, gameType, QuizType;
    public String gameName, imageSrc, tagLine, msg,titleImage, gameBackground;
    public int stackId;
    public boolean isavailable;
    /**
     * The argument order differs from the field order: tagLine comes before imageSrc, and stackId
     * before gameBackground. Positional calls must follow this signature, not the declarations.
     */
    public GamesList(int id, String gameName, String tagLine, String imageSrc,int stackId, String gameBackground, boolean isavailable, int gameType,
                     String msg, int QuizType, String titleImage)
    {
        this.id=id;
        this.gameName=gameName;
        this.tagLine=tagLine;
        this.imageSrc=imageSrc;
        this.gameBackground=gameBackground;
        this.stackId=stackId;
        this.isavailable=isavailable;
        this.gameType=gameType;
        this.msg = msg;
        this.QuizType = QuizType;
        this.titleImage = titleImage;
    }

    public String getGameBackground() {
        return gameBackground;
    }

    public String getGameName() {
        return gameName;
    }

    public int getGameType() {
        return gameType;
    }

    public int getId() {
        return id;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public String getMsg() {
        return msg;
    }

    public int getQuizType() {
        return QuizType;
    }

    public int getStackId() {
        return stackId;
    }

    public String getTagLine() {
        return tagLine;
    }

    public String gettitleImage() {
        return titleImage;
    }

    /**
     * Returns isavailable; the getter name is the field name with an is prefix added.
     */
    public boolean isIsavailable() {
        return isavailable;
    }
}
