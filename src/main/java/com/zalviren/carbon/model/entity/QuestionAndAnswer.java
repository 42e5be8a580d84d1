package com.zalviren.carbon.model.entity;

/**
 * The Q&A of a session or live stream, where attendees ask questions.
 */
public class QuestionAndAnswer {

    private long id;
    private String name;
}
