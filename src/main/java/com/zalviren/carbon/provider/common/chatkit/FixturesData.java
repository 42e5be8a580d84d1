/*
 * Supplies random values for chat fixtures, taken from fixed lists or from random UUIDs. All
 * members are static, and the pickers share one Random, so each pick moves the same sequence. The
 * constructor holds no state.
 */
package com.zalviren.carbon.provider.common.chatkit;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Random sample values for chat fixtures.
 */
class FixturesData {

    /**
     * One generator shared by every picker; java.util.Random is thread-safe.
     */
    static final Random rnd = new Random();

    /**
     * Arrays.asList gives fixed-size lists, so add or remove throws; only set works.
     */
    static final List<String> names = Arrays.asList("Ada Lovelace", "Alan Turing", "Grace Hopper", "Edsger Dijkstra");

    static final List<String> avatars = Arrays.asList(
            "https://example.com/avatar/1.png",
            "https://example.com/avatar/2.png",
            "https://example.com/avatar/3.png",
            "https://example.com/avatar/4.png");

    static final List<String> images = Arrays.asList(
            "https://example.com/image/1.png",
            "https://example.com/image/2.png");

    static final List<String> messages = Arrays.asList(
            "Hello!", "See you at the keynote.", "Which room is the workshop in?", "Thanks, that helps.");

    static final List<String> groupChatTitles = Arrays.asList("Speakers", "Volunteers", "Sponsors");

    FixturesData() {
    }

    static String getRandomId() {
        // A fresh random UUID on each call, so ids do not repeat from the lists.
        return UUID.randomUUID().toString();
    }

    static String getRandomImage() {
        // nextInt(size) gives 0 to size-1, so with two images the index is 0 or 1.
        return images.get(rnd.nextInt(images.size()));
    }

    static String getRandomMessage() {
        return messages.get(rnd.nextInt(messages.size()));
    }

    static String getRandomGroupChatTitle() {
        return groupChatTitles.get(rnd.nextInt(groupChatTitles.size()));
    }
}
