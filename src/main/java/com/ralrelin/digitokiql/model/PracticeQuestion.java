/*
 * Holds one practice question: its text, answer and answer media, a description, four options,
 * media shown before the question and before the options, tags, an id, timings and points. There
 * are two constructors: a short one that sets only the text and media fields, and a full one that
 * sets every field. The getters return fields unchanged. Only the question text and the answer
 * media have setters, though every field is public.
 */
package com.ralrelin.digitokiql.model;

public class PracticeQuestion {
    public String question;
    public String answer;
    public String answermedia;
    public String description;
    public String optionA;
    public String optionB;
    public String optionC;
    public String optionD;
    public String preQuestionsMedia;
    public String preOptionsMedia;
    /**
     * These defaults matter for the short constructor, which leaves tags empty, _id at 0 and every
     * time and point value at -1. The full constructor overwrites them all.
     */
    public String tags="";
    public int _id;
    public int questionTime =-1;
    public int analyticsTime =-1;
    public int optionTime =-1;
    public int descriptionTime =-1;
    /**
     * Points are float while times are int, so fractional scores are kept.
     */
    public float positivePoints =-1;
    public float negativePoints =-1;


    /**
     * A question built this way has no id, so get_id returns 0, and the getters for times and
     * points return -1.
     */
    public PracticeQuestion(String question, String answer, String answermedia,
                     String description, String optionA,
                     String optionB, String optionC,
                     String optionD, String preQuestionsMedia, String preOptionsMedia) {
        this.question=question;
        this.answer=answer;
        this.answermedia=answermedia;
        this.description=description;
        this.optionA=optionA;
        this.optionB=optionB;
        this.optionC = optionC;
        this.optionD = optionD;
        this.preQuestionsMedia = preQuestionsMedia;
        this.preOptionsMedia = preOptionsMedia;
    }


    public String getQuestion() {
        return question;
    }

    public int get_id() {
        return _id;
    }

    public String getAnswer() {
        return answer;
    }

    public String getAnswermedia() {
        return answermedia;
    }

    public void setAnswermedia(String answermedia) {
        this.answermedia = answermedia;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getDescription() {
        return description;
    }

    public String getOptionA() {
        return optionA;
    }

    public String getOptionB() {
        return optionB;
    }

    public String getOptionC() {

        return optionC;
    }

    public String getOptionD() {

        return optionD;
    }

    public String getPreQuestionsMedia() {

        return preQuestionsMedia;
    }

    public String getPreOptionsMedia() {
        return preOptionsMedia;
    }

    public int getQuestionTime() {
        return questionTime;
    }

    public int getAnalyticsTime() {
        return analyticsTime;
    }

    public int getOptionTime() {
        return optionTime;
    }

    public float getPositivePoints() {
        return positivePoints;
    }

    public float getNegativePoints() {
        return negativePoints;
    }

    public int getDescriptionTime() {
        return descriptionTime;
    }
    public String getTags() {
        return tags;
    }
    /**
     * After preOptionsMedia, the parameter order is tags, questionTime, analyticsTime, optionTime,
     * descriptionTime, positivePoints, negativePoints. Questions takes descriptionTime last
     * instead, so code that builds both types from the same values cannot reuse one argument
     * order.
     */
    public PracticeQuestion(int _id,String question, String answer, String answermedia,
                            String description, String optionA,
                            String optionB, String optionC,
                            String optionD, String preQuestionsMedia,
                            String preOptionsMedia,
                            String tags,
                            int questionTime, int analyticsTime,
                            int optionTime, int descriptionTime,
                            float positivePoints,
                            float negativePoints) {

        this._id=_id;
        this.question = question;
        this.answer = answer;
        this.answermedia = answermedia;
        this.description = description;
        this.optionA = optionA;
        this.optionB = optionB;
        this.optionC = optionC;
        this.optionD = optionD;
        this.preQuestionsMedia = preQuestionsMedia;
        this.preOptionsMedia = preOptionsMedia;
        this.tags = tags;
        this.questionTime = questionTime;
        this.analyticsTime = analyticsTime;
        this.optionTime = optionTime;
        this.descriptionTime=descriptionTime;
        this.positivePoints = positivePoints;
        this.negativePoints = negativePoints;

    }

}
