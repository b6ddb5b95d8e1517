/*
 * Holds one question record: its answer, four options, media references, timing values, scoring
 * and tags, all in fields named with hi or _hi. A single constructor fills every field, and the
 * getters return them unchanged. Because the fields are public, any caller may also overwrite
 * them. Nothing is validated, so nulls or negative values pass straight through.
 */
package com.ralrelin.digitokiql.model;

public class HindiQue {
    public String question_hi;
    public String answer_hi;

    public int hi_id;

    public String answermedia_hi;
    public String description_hi;
    public String hi_optionA;
    public String hi_optionB;
    public String hi_optionC;
    public String hi_optionD;
    public String hi_preQuestionsMedia;
    public String hi_preOptionsMedia;

    /**
     * The -1 initial values and the empty tags_hi are replaced as soon as the constructor body
     * runs, since it assigns every one of these fields. They would survive only in a constructor
     * that skipped those assignments.
     */
    public int hi_questionTime =-1;
    public int hi_analyticsTime =-1;
    public int hi_optionTime =-1;
    /**
     * Points are float, unlike the int timing fields, so fractional scores such as 0.25 are kept.
     */
    public float hi_positivePoints =-1;
    public float hi_negativePoints =-1;
    public int descriptionTime =-1;
    public String tags_hi="";

    /**
     * hi_id is the first argument here. The list ends with the two float point values, then
     * tags_hi, then descriptionTime. Positional callers must match this order exactly, since
     * swapping adjacent String arguments, or adjacent int arguments, still compiles.
     */
    public HindiQue( int hi_id,String question_hi, String answer_hi, String answermedia_hi,
                     String description_hi, String hi_optionA,
                     String hi_optionB, String hi_optionC,
                    String hi_optionD, String hi_preQuestionsMedia, String hi_preOptionsMedia,
                    int hi_questionTime, int hi_analyticsTime,
                    int hi_optionTime, float hi_positivePoints,
                    float hi_negativePoints,String tags_hi, int descriptionTime) {
        this.hi_id=hi_id;
        this.question_hi = question_hi;
        this.answer_hi = answer_hi;
        this.answermedia_hi = answermedia_hi;
        this.description_hi = description_hi;
        this.hi_optionA = hi_optionA;
        this.hi_optionB = hi_optionB;
        this.hi_optionC = hi_optionC;
        this.hi_optionD = hi_optionD;
        this.hi_preQuestionsMedia = hi_preQuestionsMedia;
        this.hi_preOptionsMedia = hi_preOptionsMedia;
        this.hi_questionTime = hi_questionTime;
        this.hi_analyticsTime = hi_analyticsTime;
        this.hi_optionTime = hi_optionTime;
        this.hi_positivePoints = hi_positivePoints;
        this.hi_negativePoints = hi_negativePoints;
        this.tags_hi = tags_hi;
        this.descriptionTime=descriptionTime;

    }

    public String getQuestion_hi() {
        return question_hi;
    }
    public int getHi_id() {
        return hi_id;
    }
    public String getAnswer_hi() {
        return answer_hi;
    }

    public String getAnswermedia_hi() {
        return answermedia_hi;
    }

    public String getDescription_hi() {
        return description_hi;
    }

    public String getHi_optionA() {
        return hi_optionA;
    }

    public String getHi_optionB() {
        return hi_optionB;
    }

    public String getHi_optionC() {

        return hi_optionC;
    }

    public String getHi_optionD() {

        return hi_optionD;
    }

    public String getHi_preQuestionsMedia() {

        return hi_preQuestionsMedia;
    }

    public String getHi_preOptionsMedia() {
        return hi_preOptionsMedia;
    }

    public int getHi_questionTime() {
        return hi_questionTime;
    }

    public int getHi_analyticsTime() {
        return hi_analyticsTime;
    }

    public int getHi_optionTime() {
        return hi_optionTime;
    }

    public float getHi_positivePoints() {
        return hi_positivePoints;
    }

    public float getHi_negativePoints() {
        return hi_negativePoints;
    }

    public int getDescriptionTime() {
        return descriptionTime;
    }

    public String getTags_hi() {
        return tags_hi;
    }
}
