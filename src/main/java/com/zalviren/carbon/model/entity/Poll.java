package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A poll of a component, session or live stream: a question and its options with their votes.
 */
public class Poll {

    private long id;
    private String question;
    private List<Option> options;

    public long getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public List<Option> getOptions() {
        return options;
    }

    public long getTotalVoteCount() {
        long total = 0;
        if (options != null) {
            for (Option option : options) {
                total += option.voteCount;
            }
        }
        return total;
    }

    /**
     * The option's share of all votes, in whole percent; 0 while nobody has voted.
     */
    public int getPercent(Option option) {
        final long total = getTotalVoteCount();
        return total == 0 ? 0 : Math.round(option.voteCount * 100f / total);
    }

    public static class Option {
        private long id;
        private String text;
        @SerializedName("vote_count")
        private long voteCount;

        public long getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public long getVoteCount() {
            return voteCount;
        }
    }

    /**
     * The user's answer to a poll: the option chosen.
     */
    public static class Answer {
        @SerializedName("poll_id")
        private long pollId;
        @SerializedName("option_id")
        private long optionId;

        public long getPollId() {
            return pollId;
        }

        public long getOptionId() {
            return optionId;
        }
    }
}
