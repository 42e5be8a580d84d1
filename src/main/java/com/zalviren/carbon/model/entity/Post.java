/*
 * Builds wall posts from JSON:API resources and gathers the users met along the way. The private
 * fromJsonApi does the work: it copies the post fields, turns the mini user into a User whose id
 * becomes userId, and appends that user to the shared list. It then converts the comments, passing
 * them the same list, and the liker attendees. The single-post overload picks the author out of
 * that list. The list overload threads one list through every post, so the caller gets the users
 * of a whole page in order. isLiked, isCommented and isReporting are not set by conversion;
 * callers set them, along with adjusted counts.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.CommentJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MiniAttendeeJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.PostJsonApi;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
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
    private long userId;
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

    /**
     * The post with its comments and likers; outUser[0] receives its author.
     */
    public static Post fromJsonApi(PostJsonApi jsonApi, User[] outUser) {
        // The list starts empty, so a converted author lands at index 0, ahead of any comment
        // authors.
        List<User> users = new ArrayList<>();
        Post post = fromJsonApi(jsonApi, users);
        // With no mini user, index 0 could hold a comment's author, so outUser[0] is then left
        // untouched. A null resource gives a null post, and since users stays empty the check
        // stops before jsonApi is read.
        if (outUser != null && outUser.length > 0 && !users.isEmpty() && jsonApi.getMiniUserJsonApi() != null) outUser[0] = users.get(0);
        return post;
    }

    /**
     * The posts of a wall page; users receives the author of each post, then the authors of its
     * comments.
     */
    public static List<Post> fromJsonApi(List<PostJsonApi> jsonApis, List users) {
        // The raw list is cast to List<User>, so the caller must pass a list that holds Users. It
        // is the same list for every post, so users pile up across the page.
        return JsonApiIds.convert(jsonApis, (PostJsonApi jsonApi) -> fromJsonApi(jsonApi, (List<User>) users));
    }

    private static Post fromJsonApi(PostJsonApi jsonApi, List<User> users) {
        if (jsonApi == null) return null;
        Post post = new Post();
        post.id = JsonApiIds.idOf(jsonApi);
        post.componentId = jsonApi.getComponentId();
        post.attendeeId = jsonApi.getAttendeeId();
        post.text = jsonApi.getText();
        post.pictureUrl = jsonApi.getPictureUrl();
        post.createdAt = jsonApi.getCreatedAt();
        post.likeCount = jsonApi.getLikeCount();
        post.commentCount = jsonApi.getCommentCount();
        // With no author, userId stays 0 and nothing is added to users.
        User author = User.fromJsonApi(jsonApi.getMiniUserJsonApi());
        if (author != null) {
            post.userId = author.getId();
            users.add(author);
        }
        // The comments get the same users list, so their authors follow this post's author.
        post.comments.addAll(JsonApiIds.convert(jsonApi.getCommentJsonApiList(), (CommentJsonApi comment) -> Comment.fromJsonApi(comment, users)));
        post.likerAttendees.addAll(JsonApiIds.convert(jsonApi.getMiniAttendeeJsonApiList(), MiniAttendee::fromJsonApi));
        return post;
    }

    public long getId() {
        return id;
    }

    public long getComponentId() {
        return componentId;
    }

    public long getUserId() {
        return userId;
    }

    public String getText() {
        return text;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public long getCommentCount() {
        return commentCount;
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

    /**
     * Builds a new RealmList holding the given comments; null gives an empty list. Adding to or
     * removing from the passed list afterwards does not change the post.
     */
    public void setComments(List<Comment> comments) {
        this.comments = new RealmList<>();
        if (comments != null) this.comments.addAll(comments);
    }

    public List<MiniAttendee> getLikerAttendees() {
        return likerAttendees;
    }

    /**
     * Same as setComments: a new list, and null gives an empty one.
     */
    public void setLikerAttendees(List<MiniAttendee> likerAttendees) {
        this.likerAttendees = new RealmList<>();
        if (likerAttendees != null) this.likerAttendees.addAll(likerAttendees);
    }

    /**
     * Adds the comment, replacing a comment with the same id.
     */
    public void addComment(Comment comment) {
        // Removing first keeps at most one comment per id, and the new one goes to the end.
        // Example: ids [1, 2], then adding comment 1 gives [2, 1].
        if (comments == null) comments = new RealmList<>();
        removeComment(comment.getId());
        comments.add(comment);
    }

    /**
     * Removes every comment with this id and passes over null entries. A null list or an unknown
     * id changes nothing.
     */
    public void removeComment(long commentId) {
        if (comments == null) return;
        for (Iterator<Comment> iterator = comments.iterator(); iterator.hasNext(); ) {
            Comment comment = iterator.next();
            if (comment != null && comment.getId() == commentId) iterator.remove();
        }
    }
}
