package com.zalviren.carbon.model.entity;

/**
 * A question asked in a Q&A.
 */
public class Question {

    private long id;
    private String text;
    private boolean anonymous;
}
