package com.zalviren.carbon.provider.helper;

import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;

import io.reactivex.Single;

public final class MessagesHelper {

    private MessagesHelper() {
    }

    /**
     * Opens a conversation at what the user has not read yet: the messages created after the
     * user's last read time.
     */
    public static Single<ConversationOpener> getConversationOpener(FirestoreInteractor firestoreInteractor, String conversationId) {
        return firestoreInteractor.getConversation(conversationId)
                .flatMap(firestoreInteractor::getConversationReadTime)
                .map(ConversationOpener::new);
    }
}
