/*
 * Builds sample chat messages for the chat UI. It draws on the random source, name and avatar
 * lists and random text/image helpers of FixturesData. Each message gets a random id and one of
 * two fixed authors, with ids "0" and "1". Meeting fixtures link that author to the signed-in
 * session user.
 */
package com.zalviren.carbon.provider.common.chatkit;

import com.zalviren.carbon.model.chatkit.ChatUser;
import com.zalviren.carbon.model.chatkit.Message;
import com.zalviren.carbon.model.chatkit.entity.Image;
import com.zalviren.carbon.model.chatkit.entity.Voice;
import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.drarerex.frame.provider.utils.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class MessagesFixtures extends FixturesData {

    /**
     * Throwing here makes the class impossible to instantiate, even through reflection.
     */
    private MessagesFixtures() {
        throw new AssertionError();
    }

    public static Message getEmptyMessage() {
        return new Message(getRandomId(), getUser(), null);
    }

    public static Message getImageMessage() {
        Message message = getEmptyMessage();
        message.setImage(new Image(getRandomImage()));
        return message;
    }

    public static Message getMeetingMessage(boolean fromPeer) {

        Message message = getEmptyMessage();

        Meeting meeting = new Meeting();
        // The meeting id is the negated current epoch seconds, so at 1000 seconds the id is -1000.
        meeting.setId(DateHelper.currentTimeSeconds() * -1);
        meeting.setName(getRandomGroupChatTitle());

        // getUser returns id "0" or "1", so parseLong yields 0 or 1 here.
        long userId = Long.parseLong(getUser().getId());
        long currentUserId = SessionManager.getCurrentUser().getId();
        // With fromPeer true the fixture user is the source and the session user is the target;
        // with false the two are swapped.
        meeting.setSourceId(fromPeer ? userId : currentUserId);
        meeting.setTargetId(fromPeer ? currentUserId : userId);
        meeting.setConversationId(message.getId());

        message.setMeeting(meeting);

        return message;
    }

    public static ArrayList<Message> getMessages(Date startDate) {
        ArrayList<Message> messages = new ArrayList<>();

        // Builds ten groups of one to five messages each, so 10 to 50 messages in total. In even
        // groups, every j divisible by 3 is an image: with a count of 4, j=0 and j=3 are images.
        for (int i = 0; i < 10; i++) {

            int count = rnd.nextInt(5) + 1;

            for (int j = 0; j < count; j++) {

                Message message;
                if (i % 2 == 0 && j % 3 == 0) {
                    message = getImageMessage();
                } else {
                    message = getTextMessage();
                }
                Calendar calendar = Calendar.getInstance();
                if (startDate != null) {
                    calendar.setTime(startDate);
                }
                calendar.add(Calendar.DAY_OF_MONTH, -(i * i + 1));
                messages.add(message);
            }
        }
        return messages;
    }

    public static Message getTextMessage() {
        return getTextMessage(getRandomMessage());
    }

    public static Message getTextMessage(String text) {
        return new Message(getRandomId(), getUser(), text);
    }

    public static Message getVoiceMessage() {
        Message message = getEmptyMessage();
        // The voice duration is rnd.nextInt(200) + 30, so it ranges from 30 to 229.
        message.setVoice(new Voice("http://example.com", rnd.nextInt(200) + 30));
        return message;
    }

    private static ChatUser getUser() {
        // A single coin flip picks the id, name and avatar together, so index 0 or index 1 is used
        // for all three.
        boolean even = rnd.nextBoolean();
        return new ChatUser(even ? "0" : "1",
                even ? names.get(0) : names.get(1),
                even ? avatars.get(0) : avatars.get(1),
                true);
    }
}
