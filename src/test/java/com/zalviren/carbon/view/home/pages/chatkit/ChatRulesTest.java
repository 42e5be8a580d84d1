/*
 * Checks the chat data rules through FirestoreInteractor, CryptoInteractor and static presenter
 * helpers, with no screen involved. Before each test the session user becomes user 1 and a
 * conversation with user 2 is created. send writes text messages into it as either member, pausing
 * so that creation times differ. Every asynchronous call goes through ChatTestSupport.await, which
 * waits until the Single or Completable answers. The tests cover newest-first paging with a
 * creation-time cursor, unread counts against the read mark, texts sealed per conversation id, how
 * group chat ids are built, and the ten-second typing window.
 */
package com.zalviren.carbon.view.home.pages.chatkit;

import static com.zalviren.carbon.view.home.pages.chatkit.ChatTestSupport.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.firestore.DocumentSnapshot;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.core.AppComponent;
import com.zalviren.carbon.model.chatkit.Conversation;
import com.zalviren.carbon.model.chatkit.Message;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.firestore.crypto.CryptoInteractor;
import com.zalviren.carbon.view.home.pages.chatkit.conversation.ConversationListPresenterImpl;
import com.zalviren.carbon.view.home.pages.chatkit.message.MessageListPresenterImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the chat screens rest on: message order and paging, unread counts, the sealed texts
 * and where group chats meet.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private FirestoreInteractor firestore;
    private Conversation conversation;

    @Before
    public void adaTalksToBen() throws Exception {
        AppComponent app = CarbonApp.getInstance().getAppComponent();
        // createConversation below is given only user 2, so the session user set here is the
        // conversation's other member and the reader for countUnread and updateConversationRead.
        app.sessionManager().setUser(User.getUnknownUser(1));
        firestore = app.firestoreInteractor();
        conversation = await(firestore.createConversation(Arrays.asList(2L)));
    }

    private Message send(long sender, String text) throws InterruptedException {
        // Without the pause two sends could share a creation time, so neither the newest-first
        // order nor the exclusive cursor in the paging test would be certain.
        Thread.sleep(3); // one message a millisecond per sender, as its id holds the time
        // The sender is passed in, so a test can write as user 2 while the session stays user 1;
        // the member list comes from the conversation.
        return await(firestore.createTextMessage(conversation.getId(), conversation.getMemberIds(), sender, text, null));
    }

    /**
     * Reduces messages to their texts so a whole page can be compared with one list, in order.
     */
    private static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<>();
        for (Message message : messages) texts.add(message.getText());
        return texts;
    }

    @Test
    public void messagesComeNewestFirstByPagesAndWithoutTheOnesTheUserDeleted() throws Exception {
        send(1, "one");
        Message two = send(2, "two");
        send(1, "three");
        send(2, "four");
        String id = conversation.getId();
        // Long.MAX_VALUE as the cursor puts no upper bound on creation time, and the limit of 2
        // keeps the two newest.
        assertEquals(Arrays.asList("four", "three"), texts(await(firestore.getMessageList(id, Long.MAX_VALUE, 2))));
        // The second entry of that first page is three; its creation time becomes the cursor for
        // the next page.
        long beforeThree = await(firestore.getMessageList(id, Long.MAX_VALUE, 2)).get(1).getCreatedAtLong();
        // The cursor is exclusive: the page holds only messages created before three, so three is
        // not repeated and the other two follow, newest first.
        assertEquals(Arrays.asList("two", "one"), texts(await(firestore.getMessageList(id, beforeThree, 2))));

        // Deleting two as the session user leaves it out of every later list.
        await(firestore.deleteMessage(id, two.getId()));
        // A limit of 10 is above the four sent, so the whole remaining history comes back and the
        // gap shows.
        assertEquals(Arrays.asList("four", "three", "one"), texts(await(firestore.getMessageList(id, Long.MAX_VALUE, 10))));
    }

    @Test
    public void unreadCountsOthersMessagesSinceTheUserLastRead() throws Exception {
        send(2, "hi");
        send(1, "hello");
        // hi from user 2 counts and hello from user 1 does not, since only others' messages count,
        // which gives 1.
        assertEquals(1, (int) await(ConversationListPresenterImpl.countUnread(firestore, conversation, 1)));
        // Moves user 1's read mark past both messages, so neither counts any more.
        await(firestore.updateConversationRead(conversation));
        assertEquals(0, (int) await(ConversationListPresenterImpl.countUnread(firestore, conversation, 1)));
        send(2, "are you there?");
        send(2, "?");
        // The two messages from user 2 after the mark give 2.
        assertEquals(2, (int) await(ConversationListPresenterImpl.countUnread(firestore, conversation, 1)));
    }

    @Test
    public void textsAreStoredSealedWithTheConversationAndOpenOnlyWithIt() throws Exception {
        send(1, "secret plan");
        // Reads the raw stored document past the interactor, to see what the text field actually
        // holds.
        DocumentSnapshot stored = firestore.getMessagesCollectionRef(conversation.getId()).get().getResult().getDocuments().get(0);
        String sealed = stored.getString("text");
        assertNotEquals("secret plan", sealed);
        // getMessageList hands back the plain text, so it opens the sealed field on the way out.
        assertEquals("secret plan", await(firestore.getMessageList(conversation.getId(), Long.MAX_VALUE, 1)).get(0).getText());

        CryptoInteractor crypto = CarbonApp.getInstance().getAppComponent().cryptoInteractor();
        // The conversation id is the key: decrypting with it gives the text back.
        assertEquals("secret plan", await(crypto.decrypt(sealed, conversation.getId())));
        // another conversation cannot open it and gets the input back
        assertEquals(sealed, await(crypto.decrypt(sealed, "another")));
        // Sealing the same text with the same key twice gives different results, so sealed values
        // cannot be compared to match texts.
        assertNotEquals(await(crypto.encrypt("x", "c")), await(crypto.encrypt("x", "c")));
    }

    @Test
    public void groupChatsMeetPerPageAndPlace() throws Exception {
        // The id joins five parts with underscores, an empty part for each null: 101, three empty
        // parts and 7 give 101____7.
        assertEquals("101____7", await(firestore.getGroupChatId(101L, null, null, null, 7L)));
        // The same value in the second part gives another id, so a value's place in the id tells
        // what it is.
        assertNotEquals(await(firestore.getGroupChatId(101L, 7L, null, null, null)),
                await(firestore.getGroupChatId(101L, null, null, null, 7L)));
        // The three-argument form fills the second part and leaves the last three empty:
        // 101_400___.
        assertEquals("101_400___", await(firestore.getGroupChatId(101L, 400L, null)));
    }

    @Test
    public void typingShowsForOtherMembersMarksWithinTenSeconds() {
        // Typing marks are in milliseconds, and the window is ten seconds.
        long now = 1_000_000L;
        DocumentSnapshot snapshot = conversationWithTyping(1L, now - 1000);
        // User 1's own mark, one second old, does not count for user 1.
        assertFalse(MessageListPresenterImpl.isOtherTyping(snapshot, 1, now));
        snapshot = conversationWithTyping(2L, now - 1000);
        // User 2's mark, one second old, shows as typing.
        assertTrue(MessageListPresenterImpl.isOtherTyping(snapshot, 1, now));
        snapshot = conversationWithTyping(2L, now - 11_000);
        // Eleven seconds old is outside the ten-second window.
        assertFalse(MessageListPresenterImpl.isOtherTyping(snapshot, 1, now));
    }

    private DocumentSnapshot conversationWithTyping(long userId, long at) {
        // update replaces the whole typing_map field, so each call leaves a single member's mark;
        // the document is then read back for the check.
        firestore.getConversationDocumentRef(conversation.getId()).update("typing_map", new java.util.HashMap<String, Object>() {{
            put(String.valueOf(userId), at);
        }});
        return firestore.getConversationDocumentRef(conversation.getId()).get().getResult();
    }
}
