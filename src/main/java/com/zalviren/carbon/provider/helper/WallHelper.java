/*
 * Merges posts and comments from the server with what is stored in Realm, keeps per-user holders
 * of reported, liked and commented post ids, and announces changes on the app event bus. The load
 * and handle methods wrap their work in RxJava Singles. The input is deferred through a Callable,
 * merged with Realm data, written back through RealmInteractorImpl, and for post lists or comment
 * changes an event is then posted. Overloads without a Realm open the default Realm for the call
 * and delegate to the one that takes a Realm. The synchronized static methods share the class
 * lock.
 */
package com.zalviren.carbon.provider.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Comment;
import com.zalviren.carbon.model.entity.CommentedPostIds;
import com.zalviren.carbon.model.entity.LikedPostIds;
import com.zalviren.carbon.model.entity.Post;
import com.zalviren.carbon.model.entity.ReportedPostIds;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.jsonapi.CommentJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.PostJsonApi;
import com.zalviren.carbon.model.event.BaseUpdateEvent;
import com.zalviren.carbon.model.event.InsertCommentEvent;
import com.zalviren.carbon.model.event.UpdateCommentEvent;
import com.zalviren.carbon.model.event.UpdatePostListEvent;
import com.zalviren.carbon.model.response.CarbonObjectDocument;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.drarerex.frame.provider.event.EventBusManager;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmModel;

import java.util.ArrayList;
import java.util.List;

public class WallHelper {

  /**
   * Fetched once when the class loads; every event leaves through postBusEvent.
   */
  private static final EventBusManager EVENT_BUS_MANAGER = BasePresenterImpl.getEventBusManager();

  // get

  @Nullable
  public static <T extends RealmModel> T getInteractedPostHolder(Class<T> clazz, long postId) {
    try (Realm defaultInstance = Realm.getDefaultInstance()) {
      return getInteractedPostHolder(defaultInstance, clazz, postId);
    }
  }

  @Nullable
  public static <T extends RealmModel> T getInteractedPostHolderFromRealm(Realm realm, Class<T> clazz, long postId) {
    // The holder key combines the current session user's id with the given value; findFirst yields
    // null when no holder row matches.
    String id = getInteractedPostHolderId(postId);
    return realm.where(clazz).equalTo("id", id).findFirst();
  }

  public static String getInteractedPostHolderId(long postId) {
    // Needs a signed-in session user, since its id is read without a null check.
    User currentUser = SessionManager.getCurrentUser();
    return getInteractedPostHolderId(currentUser.getId(), postId);
  }

  // holder id is "<userId>_<postId>"
  public static String getInteractedPostHolderId(long userId, long postId) {
    // For example, userId 42 and postId 7 give "42_7".
    return TextUtilsFrame.join("_", String.valueOf(userId), String.valueOf(postId));
  }

  @Nullable
  public static <T extends RealmModel> T getInteractedPostHolder(Realm realm, Class<T> clazz, long postId) {
    // The holder is passed through copyObjectProperties so the result can outlive the Realm that
    // callers close afterwards.
    return RealmInteractorImpl.copyObjectProperties(realm, getInteractedPostHolderFromRealm(realm, clazz, postId));
  }

  public static synchronized ArrayList<Comment> getPostCommentList(long postId) {
    try (Realm defaultInstance = Realm.getDefaultInstance()) {
      return getPostCommentList(defaultInstance, postId);
    }
  }

  public static synchronized List<Comment> getPostCommentListFromRealm(Realm realm, long postId) {
    // findAll returns a RealmResults tied to this Realm, so the list is only usable while the
    // Realm stays open; getPostCommentList copies it before closing.
    return realm.where(Comment.class)
      .equalTo("postId", postId)
      .findAll();
  }

  public static synchronized List<Comment> getPostCommentListOfAttendee(long attendeeId, long postId) {
    try (Realm defaultInstance = Realm.getDefaultInstance()) {
      return getPostCommentListOfAttendee(defaultInstance, attendeeId, postId);
    }
  }

  public static synchronized List<Comment> getPostCommentListOfCurrentUser(long eventId, long postId) {
    try (Realm defaultInstance = Realm.getDefaultInstance()) {
      return getPostCommentListOfCurrentUser(defaultInstance, eventId, postId);
    }
  }

  // load

  public static Single<Post> loadPost(Post post, long userId) {
    // The callable's post is merged with the stored interaction flags, comments and likers, then
    // saved; the Single emits what copyToRealmOrUpdateAsync emits.
    return Single.fromCallable(new PostLoadCallable(post))
      .flatMap(localPost -> Single.just(updatePostFromRealm(localPost, userId)))
      .flatMap(RealmInteractorImpl::copyToRealmOrUpdateAsync);
  }

  public static Single<List<Post>> loadPostList(List<Post> postList, long userId, long updateEventId) {
    // All posts share one lookup of interaction ids before being saved. The update event, carrying
    // updateEventId, is posted only when the saved list is non-empty.
    return Single.fromCallable(() -> updatePostListFromRealm(postList, userId))
      .flatMap(RealmInteractorImpl::copyToRealmOrUpdateAsync)
      .flatMap(localPostList -> {
        if (ListUtils.isNotEmptyCollection(localPostList)) {
          postBusEvent(new UpdatePostListEvent(updateEventId));
        }
        return Single.just(localPostList);
      });
  }

  // handle response

  public static Single<Post> handlePostJsonApi(CarbonObjectDocument<PostJsonApi> document) {
    return Single.fromCallable(new PostJsonApiCallable(document))
      .flatMap(localDocument -> {
        // One-slot out array that Post.fromJsonApi may fill with a User parsed from the document.
        User[] outUser = new User[1];
        Post post = Post.fromJsonApi(localDocument.get(), outUser);
        if (post == null) {
          // A document that yields no post becomes an error signal instead of a null emission.
          return Single.error(new NullPointerException("couldn't fetch post"));
        }
        if (ListUtils.isNotEmptyArray(outUser)) {
          User user = outUser[0];
          if (user != null) {
            // Locally held token, uid, email, accounts, bio, place and ghost flag are merged into
            // the parsed user before it is saved, so for those fields the local values win over
            // the document's.
            UserHelper.updateMiniUserFromLocal(user);
            RealmInteractorImpl.copyToRealmOrUpdateSync(user);
          }
        }
        return Single.just(post);
      });
  }

  public static Single<Comment> handleCommentJsonApi(CarbonObjectDocument<CommentJsonApi> document) {
    return Single.fromCallable(new CommentJsonApiCallable(document))
      .flatMap(localDocument -> {
        User[] outUser = new User[1];
        // Same steps as handlePostJsonApi, applied to a comment document.
        Comment comment = Comment.fromJsonApi(localDocument.get(), outUser);
        if (comment == null) {
          return Single.error(new NullPointerException("couldn't fetch comment"));
        }
        if (ListUtils.isNotEmptyArray(outUser)) {
          User user = outUser[0];
          if (user != null) {
            UserHelper.updateMiniUserFromLocal(user);
            RealmInteractorImpl.copyToRealmOrUpdateSync(user);
          }
        }
        return Single.just(comment);
      });
  }

  /**
   * The class lock covers only building the Single; the work inside flatMap runs at subscription,
   * outside it. A non-null comment is added; a null comment deletes commentId. tryRemove affects
   * only the commented-id holder, so a deletion with tryRemove false still removes the comment but
   * keeps the post id in the holder.
   */
  public static synchronized Single<Post> handleCommentAddition(long userId, @NonNull Post post, long commentId,
                                                                @Nullable Comment comment, boolean tryRemove) {
    return Single.fromCallable(new PostCallable(post))
      .flatMap(localPost -> {
        Post result;
        try (Realm defaultInstance = Realm.getDefaultInstance()) {
          long postId = localPost.getId();
          // comment ids
          CommentedPostIds commentedPostIdList = getInteractedPostHolder(CommentedPostIds.class, userId);
          // A missing holder is created fresh so the add or remove below always has a target.
          if (commentedPostIdList == null) {
            commentedPostIdList = new CommentedPostIds(userId);
          }
          if (comment != null) {
            commentedPostIdList.addCommentedPostId(postId);
          } else if (tryRemove) {
            commentedPostIdList.removeCommentedPostId(postId);
          }
          // The holder is saved even when neither branch changed it.
          RealmInteractorImpl.copyToRealmOrUpdateSync(commentedPostIdList);
          // post
          updatePostFromRealm(localPost, userId);
          if (comment != null) {
            localPost.addComment(comment);
          } else {
            // delete comment
            defaultInstance.executeTransaction(realm -> {
              // Runs inside the write transaction; an id with no stored comment deletes nothing,
              // and a found one is removed together with whatever deleteCascade removes with it.
              Comment deletingComment = RealmInteractorImpl.getRealmObjectById(realm, Comment.class, commentId);
              if (deletingComment != null) {
                RealmInteractorImpl.deleteCascade(realm, deletingComment);
              }
            });
            // remove from post
            localPost.removeComment(commentId);
          }
          // Saves the post with its flags and comment list after the change.
          RealmInteractorImpl.copyToRealmOrUpdateSync(localPost);
          // bus
          BaseUpdateEvent<Comment> updateEvent;
          if (comment != null) {
            updateEvent = new InsertCommentEvent(comment);
          } else {
            // A deletion is announced with a bare Comment carrying only its id and post id, with
            // the flag set to true.
            Comment commentWithId = new Comment();
            commentWithId.setId(commentId);
            commentWithId.setPostId(postId);
            updateEvent = new UpdateCommentEvent(commentWithId, true);
          }
          postBusEvent(updateEvent);
          result = localPost;
        }
        return Single.just(result);
      });
  }

  // handle post interactions

  private static void handlePostInteractionIds(Realm realm, long userId, List<Long> reportedPostIds,
                                              List<Long> likedPostIds, List<Long> commentedPostIds) {
    // Appends each holder's ids, looked up with the userId value as key, to the caller's lists; a
    // missing holder adds nothing.
    ReportedPostIds reportedPostIdList = getInteractedPostHolder(realm, ReportedPostIds.class, userId);
    if (reportedPostIdList != null) {
      reportedPostIds.addAll(reportedPostIdList.getReportedPostIds());
    }
    LikedPostIds likedPostIdList = getInteractedPostHolder(realm, LikedPostIds.class, userId);
    if (likedPostIdList != null) {
      likedPostIds.addAll(likedPostIdList.getInteractedPostIds());
    }
    CommentedPostIds commentedPostIdList = getInteractedPostHolder(realm, CommentedPostIds.class, userId);
    if (commentedPostIdList != null) {
      commentedPostIds.addAll(commentedPostIdList.getInteractedPostIds());
    }
  }

  // post updates

  public static Post updatePostFromRealm(@Nullable Post post, long userId) {
    // Opens the default Realm for one post and also looks up the interaction ids for this post
    // alone.
    try (Realm defaultInstance = Realm.getDefaultInstance()) {
      return updatePostFromRealm(defaultInstance, post, userId);
    }
  }

  public static synchronized List<Post> updatePostListFromRealm(@Nullable List<Post> postList, long userId) {
    // A null or empty list is returned unchanged with no Realm opened; otherwise the same list
    // object comes back with its posts updated in place.
    if (ListUtils.isNotEmptyCollection(postList)) {
      try (Realm realm = Realm.getDefaultInstance()) {
        List<Long> reportedPostIds = new ArrayList<>();
        List<Long> likedPostIds = new ArrayList<>();
        List<Long> commentedPostIds = new ArrayList<>();
        // fetch ids only once
        handlePostInteractionIds(realm, userId, reportedPostIds, likedPostIds, commentedPostIds);
        for (Post post : postList) {
          // Passing false skips the per-post id lookup, reusing the lists filled once above.
          updatePostFromRealm(realm, post, userId, reportedPostIds, likedPostIds, commentedPostIds, false);
        }
      }
    }
    return postList;
  }

  private static Post updatePostFromRealm(Realm realm, @Nullable Post post, long userId) {
    // Fresh empty lists plus true make the next overload fill the ids itself.
    return updatePostFromRealm(realm, post, userId, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), true);
  }

  private static Post updatePostFromRealm(Realm realm, @Nullable Post post, long userId, List<Long> reportedPostIds,
                                          List<Long> likedPostIds, List<Long> commentedPostIds,
                                          boolean tryFetchingIds) {
    if (post == null) {
      return null;
    }
    long postId = post.getId();
    // interaction ids
    if (tryFetchingIds) {
      handlePostInteractionIds(realm, userId, reportedPostIds, likedPostIds, commentedPostIds);
    }
    // Flags are rewritten only when at least one id list is non-empty. With no stored ids, posts
    // keep the flags they arrived with; with, for example, one liked id 5, post 9 gets liked
    // false.
    if (ListUtils.isNotEmptyCollection(reportedPostIds) || ListUtils.isNotEmptyCollection(likedPostIds)
        || ListUtils.isNotEmptyCollection(commentedPostIds)) {
      // update interaction states
      post.setReporting(reportedPostIds.contains(postId));
      post.setLiked(likedPostIds.contains(postId));
      post.setCommented(commentedPostIds.contains(postId));
    }
    // copy extras
    Post localPost = RealmInteractorImpl.getAndCopyFromRealmById(realm, Post.class, postId);
    if (localPost != null) {
      // copy comments; those fetched with the post are added or replace their stored copies
      List<Comment> comments = post.getComments();
      post.setComments(localPost.getComments());
      for (Comment comment : comments) post.addComment(comment);
      // copy liker attendees
      post.setLikerAttendees(localPost.getLikerAttendees());
    }
    return post;
  }

  // get

  public static synchronized ArrayList<Comment> getPostCommentList(Realm realm, long postId) {
    // Copies the live results so the list stays usable after the Realm closes.
    return RealmInteractorImpl.copyArrayListProperties(realm, getPostCommentListFromRealm(realm, postId));
  }

  public static synchronized List<Comment> getPostCommentListOfAttendee(Realm realm, long attendeeId, long postId) {
    // The result is never null; it is empty when nothing matches.
    List<Comment> comments = new ArrayList<>();
    List<Comment> attendeeCommentList = RealmInteractorImpl.copyArrayListProperties(realm, realm.where(Comment.class)
      .equalTo("attendeeId", attendeeId)
      .equalTo("postId", postId)
      .findAll());
    if (ListUtils.isNotEmptyCollection(attendeeCommentList)) {
      comments.addAll(attendeeCommentList);
    }
    return comments;
  }

  public static synchronized List<Comment> getPostCommentListOfCurrentUser(Realm realm, long eventId, long postId) {
    // With no attendee for this event in the given Realm, an empty list is returned.
    Attendee myAttendee = AttendeeHelper.getMyEventAttendee(realm, eventId);
    if (myAttendee != null) {
      return getPostCommentListOfAttendee(realm, myAttendee.getId(), postId);
    }
    return new ArrayList<>();
  }

  // function

  static Post identityPostForLoad(Post post) throws Exception {
    // These four helpers each return their argument unchanged; PostJsonApiCallable calls the
    // post-document one.
    return post;
  }

  static CarbonObjectDocument identityDocumentForPostJson(CarbonObjectDocument document) throws Exception {
    return document;
  }

  static CarbonObjectDocument identityDocumentForCommentJson(CarbonObjectDocument document) throws Exception {
    return document;
  }

  static Post identityPostForCommentAddition(Post post) throws Exception {
    return post;
  }

  // bus

  private static void postBusEvent(Object event) {
    // Every bus event in this class goes through here to the shared manager.
    EVENT_BUS_MANAGER.post(event);
  }
}
