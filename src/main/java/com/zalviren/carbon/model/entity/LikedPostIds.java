package com.zalviren.carbon.model.entity;

import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.zalviren.carbon.provider.manager.session.SessionManager;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Collection;
import java.util.List;

/**
 * The posts of one wall owner (e.g. an event) that the current user liked. Its id is
 * "<current user id>_<owner id>", the key WallHelper.getInteractedPostHolderId finds it by.
 */
public class LikedPostIds extends RealmObject {

    @PrimaryKey
    private String id;
    private RealmList<Long> postIds = new RealmList<>();

    public LikedPostIds() {
    }

    public LikedPostIds(long ownerId) {
        this.id = TextUtilsFrame.join("_", String.valueOf(SessionManager.getCurrentUser().getId()), String.valueOf(ownerId));
    }

    /**
     * Adds the ids not held yet.
     */
    public void addInteractedPostIdList(List<Long> ids) {
        for (Long postId : ids) if (postId != null && !postIds.contains(postId)) postIds.add(postId);
    }

    public Collection<Long> getInteractedPostIds() {
        return postIds;
    }
}
