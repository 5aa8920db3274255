/*
 * Plain holder for one FAQ entry's id and question text, filled by KefuFragment from the fqa array
 * and shown by QuestionAdapter.
 */
package com.melrolor.sdk.api.ui.dialog;

public class QuestionItem {

    private String id;
    private String question;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}
