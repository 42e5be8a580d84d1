package com.zalviren.carbon.model.entity;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Iterator;
import java.util.List;

/**
 * A post of a wall component, created at createdAt (epoch seconds). isLiked, isCommented and
 * isReporting tell what the current user did with it.
 */
public class Post extends RealmObject {

    @PrimaryKey
    private long id;
    private long componentId;
    private long attendeeId;
    private String text;
    private String pictureUrl;
    private long createdAt;
    private long likeCount;
    private long commentCount;
    private boolean isLiked;
    private boolean isCommented;
    private boolean isReporting;
    private RealmList<Comment> comments = new RealmList<>();
    private RealmList<MiniAttendee> likerAttendees = new RealmList<>();

    public Post() {
    }

    public long getId() {
        return id;
    }

    public long getComponentId() {
        return componentId;
    }

    public void setReporting(boolean reporting) {
        isReporting = reporting;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public void setCommented(boolean commented) {
        isCommented = commented;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = new RealmList<>();
        if (comments != null) this.comments.addAll(comments);
    }

    public List<MiniAttendee> getLikerAttendees() {
        return likerAttendees;
    }

    public void setLikerAttendees(List<MiniAttendee> likerAttendees) {
        this.likerAttendees = new RealmList<>();
        if (likerAttendees != null) this.likerAttendees.addAll(likerAttendees);
    }

    /**
     * Adds the comment, replacing a comment with the same id.
     */
    public void addComment(Comment comment) {
        if (comments == null) comments = new RealmList<>();
        removeComment(comment.getId());
        comments.add(comment);
    }

    public void removeComment(long commentId) {
        if (comments == null) return;
        for (Iterator<Comment> iterator = comments.iterator(); iterator.hasNext(); ) {
            Comment comment = iterator.next();
            if (comment != null && comment.getId() == commentId) iterator.remove();
        }
    }
}
