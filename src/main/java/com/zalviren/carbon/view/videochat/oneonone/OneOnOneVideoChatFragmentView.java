/*
 * The one-on-one call view adds the conversation id and opening its messages from a minimum
 * creation time.
 */
package com.zalviren.carbon.view.videochat.oneonone;

import com.zalviren.carbon.view.videochat.base.BaseVideoChatFragmentView;

public interface OneOnOneVideoChatFragmentView extends BaseVideoChatFragmentView {

    String getConversationId();

    void openMessages(long minCreatedAt);
}
