/*
 * Holds one quiz question: its text, answer and answer media, a description, four options, media
 * shown before the question and before the options, tags, an id, three timing values plus a
 * description time, and positive and negative points. A short constructor sets only the text and
 * media fields; the full one sets every field. The getters hand values back unchanged. Only
 * question and answermedia have setters, yet every field is public and writable.
 */
package com.ralrelin.digitokiql.model;

public class Questions {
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
     * With the short constructor these initial values remain: tags empty, _id 0, and every time
     * and point value -1, which is what the getters then report.
     */
    public String tags = "";
    public int _id;
    public int questionTime = -1;
    public int analyticsTime = -1;
    public int optionTime = -1;
    /**
     * Points are float, so fractional scores are kept, and an int argument is widened to float
     * automatically.
     */
    public float positivePoints = -1;
    public float negativePoints = -1;
    public int descriptionTime = -1;

    public Questions(String question, String answer, String answermedia,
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

    /**
     * Replaces the answer media reference; no other media field has a setter.
     */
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
     * descriptionTime is the last parameter here, after negativePoints, whereas PracticeQuestion
     * takes it before the points. Argument lists copied between the two constructors must
     * therefore be reordered.
     */
    public Questions(int _id, String question, String answer, String answermedia,
                     String description, String optionA,
                     String optionB, String optionC,
                     String optionD, String preQuestionsMedia,
                     String preOptionsMedia,
                     String tags,
                     int questionTime, int analyticsTime,
                     int optionTime,
                     float positivePoints,
                     float negativePoints, int descriptionTime) {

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
        this.positivePoints = positivePoints;
        this.negativePoints = negativePoints;
        this.descriptionTime = descriptionTime;
    }

}
