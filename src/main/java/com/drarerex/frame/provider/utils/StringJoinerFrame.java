/*
 * Joins parts one at a time with a fixed delimiter into a builder that grows with each add.
 */
package com.drarerex.frame.provider.utils;

/**
 * Joins the added parts with the delimiter; empty when nothing was added.
 */
public class StringJoinerFrame {

    private final String delimiter;

    private final StringBuilder builder = new StringBuilder();

    /**
     * This flag, not the builder's length, decides the delimiter, so "" then "b" with "," gives
     * ",b".
     */
    private boolean empty = true;

    public StringJoinerFrame(String delimiter) {
        this.delimiter = delimiter;
    }

    public StringJoinerFrame add(String part) {
        if (!empty) {
            builder.append(delimiter);
        }
        // StringBuilder appends a null part as the text "null".
        builder.append(part);
        empty = false;
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
