/*
 * Copies locally held user details into User objects that came from elsewhere, at three nested
 * levels. Connection details are token, uid, email and accounts; mini adds bio, place and the
 * ghost flag; tiny adds title and company. Overloads without a Realm open the default Realm with
 * try-with-resources and delegate to the overload that takes one. That overload finds the local
 * copy by id (or, for connection details, in the session or the user's Connection) and merges it
 * into the given object. Null users and null or empty lists are ignored at every level.
 */
package com.zalviren.carbon.provider.helper;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class UserHelper {

  // get

  public static @Nullable User getUser(long userId) {
    // The Realm closes as soon as this returns, so the result comes from the overload that passes
    // the stored object through copyObjectProperties, not straight from getUserFromRealm.
    try (Realm defaultInstance = Realm.getDefaultInstance()) {
      return getUser(defaultInstance, userId);
    }
  }

  /**
   * Returns what getRealmObjectById finds for the id in the caller's Realm, with no copying, so it
   * is only usable while that Realm is open; may be null.
   */
  public static @Nullable User getUserFromRealm(Realm realm, long userId) {
    return RealmInteractorImpl.getRealmObjectById(realm, User.class, userId);
  }

  // update

  public static void updateConnectionDetailFromLocal(List<User> userList) {
    try (Realm defaultInstance = Realm.getDefaultInstance()) {
      updateConnectionDetailFromLocal(defaultInstance, userList);
    }
  }

  public static void updateMiniUserFromLocal(@Nullable User user) {
    if (user != null) {
      try (Realm defaultInstance = Realm.getDefaultInstance()) {
        updateMiniUserFromLocal(defaultInstance, user);
      }
    }
  }

  public static void updateMiniUserListFromLocal(List<User> userList) {
    // Null or empty lists return here before any Realm is opened.
    if (!ListUtils.isNotEmptyCollection(userList)) {
      return;
    }
    try (Realm defaultInstance = Realm.getDefaultInstance()) {
      updateMiniUserListFromLocal(defaultInstance, userList);
    }
  }

  public static void updateTinyUserFromLocal(@Nullable User user) {
    if (user != null) {
      try (Realm defaultInstance = Realm.getDefaultInstance()) {
        updateTinyUserFromLocal(defaultInstance, user);
      }
    }
  }

  public static void updateTinyUserListFromLocal(List<User> userList) {
    if (!ListUtils.isNotEmptyCollection(userList)) {
      return;
    }
    try (Realm defaultInstance = Realm.getDefaultInstance()) {
      updateTinyUserListFromLocal(defaultInstance, userList);
    }
  }

  // get

  public static @Nullable User getUser(Realm realm, long userId) {
    return RealmInteractorImpl.copyObjectProperties(realm, getUserFromRealm(realm, userId));
  }

  // update

  public static void updateConnectionDetailFromLocal(Realm realm, List<User> userList) {
    // Null entries are not filtered here; the per-user overload returns early on them.
    if (!ListUtils.isNotEmptyCollection(userList)) {
      return;
    }
    for (User user : userList) {
      updateConnectionDetailFromLocal(realm, user);
    }
  }

  public static void updateMiniUserFromLocal(Realm realm, @Nullable User user) {
    if (user == null) {
      return;
    }
    // If no user with this id is stored, getUser yields null and the merge below does nothing.
    updateMiniUserFromLocal(user, getUser(realm, user.getId()));
  }

  public static void updateMiniUserListFromLocal(Realm realm, List<User> userList) {
    if (!ListUtils.isNotEmptyCollection(userList)) {
      return;
    }
    for (User user : userList) {
      if (user != null) {
        updateMiniUserFromLocal(realm, user);
      }
    }
  }

  public static void updateTinyUserFromLocal(Realm realm, @Nullable User user) {
    if (user == null) {
      return;
    }
    updateTinyUserFromLocal(user, getUser(realm, user.getId()));
  }

  public static void updateTinyUserListFromLocal(Realm realm, List<User> userList) {
    if (!ListUtils.isNotEmptyCollection(userList)) {
      return;
    }
    for (User user : userList) {
      if (user != null) {
        updateTinyUserFromLocal(realm, user);
      }
    }
  }

  // update

  public static void updateConnectionDetailFromLocal(@Nullable User user) {
    if (user != null) {
      try (Realm defaultInstance = Realm.getDefaultInstance()) {
        updateConnectionDetailFromLocal(defaultInstance, user);
      }
    }
  }

  /**
   * The signed-in user is checked first and wins; only other users fall through to the Connection
   * lookup in the given Realm.
   */
  public static void updateConnectionDetailFromLocal(Realm realm, @Nullable User user) {
    if (user == null) {
      return;
    }
    User currentUser = SessionManager.getCurrentUser();
    if (user.equals(currentUser)) {
      updateConnectionDetailFromLocal(user, currentUser);
      return;
    }
    Connection connection = ConnectionHelper.getConnectionByUser(realm, user);
    if (connection != null) {
      User connectionUser = connection.getUser();
      // A Connection found for the user is used only when its user equals the given one; otherwise
      // nothing is copied.
      if (user.equals(connectionUser)) {
        updateConnectionDetailFromLocal(user, connectionUser);
      }
    }
  }

  /**
   * Only non-empty local values overwrite. For example, a local token of "" or null leaves the
   * user's token as it was, while a local email "a@b" replaces it.
   */
  public static void updateConnectionDetailFromLocal(User user, User localUser) {
    if (user == null || localUser == null) {
      return;
    }
    String token = localUser.getToken();
    if (TextUtilsFrame.isNotEmpty(token)) {
      user.setToken(token);
    }
    String uid = localUser.getUid();
    if (TextUtilsFrame.isNotEmpty(uid)) {
      user.setUid(uid);
    }
    String email = localUser.getEmail();
    if (TextUtilsFrame.isNotEmpty(email)) {
      user.setEmail(email);
    }
    ArrayList<Account> accounts = localUser.getAccounts();
    if (ListUtils.isNotEmptyCollection(accounts)) {
      user.setAccounts(accounts);
    }
  }

  public static void updateMiniUserFromLocal(@Nullable User user, @Nullable User localUser) {
    if (user == null || localUser == null) {
      return;
    }
    updateConnectionDetailFromLocal(user, localUser);
    // Unlike the connection fields, these are copied unconditionally, so a null bio or place in
    // the local copy clears the user's value.
    user.setBio(localUser.getBio());
    user.setPlaceAddress(localUser.getPlaceAddress());
    user.setPlaceId(localUser.getPlaceId());
    user.setIsGhost(localUser.isGhost());
  }

  public static void updateTinyUserFromLocal(@Nullable User user, @Nullable User localUser) {
    if (user == null || localUser == null) {
      return;
    }
    // Tiny includes mini, which includes connection details, so one call applies every level.
    updateMiniUserFromLocal(user, localUser);
    user.setTitle(localUser.getTitle());
    user.setCompany(localUser.getCompany());
  }
}
