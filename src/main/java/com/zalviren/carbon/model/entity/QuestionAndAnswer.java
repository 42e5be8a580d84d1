package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.QuestionAndAnswerJsonApi;

/**
 * The Q&A of a session or live stream, where attendees ask questions.
 */
public class QuestionAndAnswer {

    private long id;
    private String name;

    public QuestionAndAnswer() {
    }

    public static QuestionAndAnswer fromJsonApi(QuestionAndAnswerJsonApi jsonApi) {
        if (jsonApi == null) return null;
        QuestionAndAnswer questionAndAnswer = new QuestionAndAnswer();
        questionAndAnswer.id = JsonApiIds.idOf(jsonApi);
        questionAndAnswer.name = jsonApi.getName();
        return questionAndAnswer;
    }
}
