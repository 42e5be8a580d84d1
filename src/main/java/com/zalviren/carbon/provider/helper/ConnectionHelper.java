/*
 * Static helpers that turn remote and local records into Connection objects, query and refresh
 * connections stored in Realm, and write a connection's user into the Android contacts provider.
 * Remote lists pass through convertConnectionList, which keys connections by id and attaches
 * meetings to both parties. fetchUnknownUserListAsync resolves participant ids against local
 * connections first and fetches the rest through Firestore. The load methods open a Realm
 * transaction, refresh the requested parts of each connection from stored data, write it back and
 * post an UpdateConnectionEvent. Contact export comes in three forms: an insert-or-edit intent for
 * the contacts app, one applyBatch, and a sequence of separate inserts; the last two first look
 * for an existing contact through the user's e-mail accounts.
 */
package com.zalviren.carbon.provider.helper;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.ConnectionV2;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.Exchange;
import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.jsonapi.ConnectionJsonApi;
import com.zalviren.carbon.model.event.UpdateConnectionEvent;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.view.activity.BaseActivity;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ConnectionHelper {

   protected static final String TAG = "ConnectionHelper";

   /**
    * Carries the result of the first stage of fetchUnknownUserListAsync to its flatMap:
    * connections that can be resolved locally, and one pending Firestore fetch per participant
    * that cannot. Both getters create an empty list on first access, so a holder built without
    * setters still yields two empty lists rather than null.
    */
   private static class UnknownConnectionHolder {
      private ArrayList<Connection> connections;
      private ArrayList<Single<User>> unknownUserFetchList;

      public ArrayList<Connection> getConnections() {
         if (connections == null) {
            connections = new ArrayList<>();
         }
         return connections;
      }

      public ArrayList<Single<User>> getUnknownUserFetchList() {
         if (unknownUserFetchList == null) {
            unknownUserFetchList = new ArrayList<>();
         }
         return unknownUserFetchList;
      }

      public void setConnections(ArrayList<Connection> connections) {
         this.connections = connections;
      }

      public void setUnknownUserFetchList(ArrayList<Single<User>> unknownUserFetchList) {
         this.unknownUserFetchList = unknownUserFetchList;
      }
   }

   /**
    * Returns true when search occurs in any of the user's name, title, company, place address, bio
    * or e-mail fields, or in the joined notes of the connection's exchanges. The matching itself
    * is left to TextUtilsFrame.contains for each field, and the first hit short-circuits the rest.
    */
   public static boolean checkSearchCondition(Connection connection, String search) {
      boolean isMatched = false;
      User user = connection.getUser();
      List<Exchange> exchanges = connection.getExchanges();
      // Non-empty notes are joined with a trailing space each, so notes "red" and "car" become
      // "red car ", and a search such as "d c" can match across the boundary between two notes.
      StringBuilder exchangeNotes = new StringBuilder("");
      if (ListUtils.isNotEmptyCollection(exchanges)) {
         int exchangeSize = exchanges.size();
         for (int j = 0; j < exchangeSize; j++) {
            String exchangeNote = exchanges.get(j).getNote();
            if (TextUtilsFrame.isNotEmpty(exchangeNote)) {
               exchangeNotes.append(exchangeNote);
               exchangeNotes.append(" ");
            }
         }
      }
      if (TextUtilsFrame.contains(user.getFirstName(), search) ||
            TextUtilsFrame.contains(user.getLastName(), search) ||
            TextUtilsFrame.contains(user.getFullName(), search) ||
            TextUtilsFrame.contains(user.getTitle(), search) ||
            TextUtilsFrame.contains(user.getCompany(), search) ||
            TextUtilsFrame.contains(user.getPlaceAddress(), search) ||
            TextUtilsFrame.contains(user.getBio(), search) ||
            TextUtilsFrame.contains(user.getEmail(), search) ||
            TextUtilsFrame.contains(exchangeNotes.toString(), search)
            ) {
         isMatched = true;
      }
      return isMatched;
   }

   /**
    * Converts remote connection records of either supported type into Connection objects and
    * attaches meetings to them. Elements that are neither ConnectionV2 nor ConnectionJsonApi, or
    * whose conversion yields null, are dropped. A null or empty connectionList gives an empty
    * list, and a null meetingList leaves the connections without added meetings.
    */
   public static <T> ArrayList<Connection> convertConnectionList(@Nullable List<T> connectionList,
                                                                 @Nullable List<Meeting> meetingList
   ) {
      ArrayList<Connection> joinedList = new ArrayList<>();
      if (ListUtils.isNotEmptyCollection(connectionList)) {
         HashMap<Long, Connection> connectionHashMap = new HashMap<>();
         Connection connection;
         int connectionSize = connectionList.size();
         for (int i = 0; i < connectionSize; i++) {
            // Reset on each pass so that an element of an unsupported type cannot re-add the
            // previous element's connection.
            connection = null;
            T connectionObj = connectionList.get(i);
            if (connectionObj instanceof ConnectionV2) {
               connection = Connection.fromConnectionV2((ConnectionV2) connectionObj);
            }
            else if (connectionObj instanceof ConnectionJsonApi) {
               connection = Connection.fromConnectionJsonApi((ConnectionJsonApi) connectionObj);
            }
            if (connection != null) {
               // Keyed by id: when two records convert to the same id, the later one replaces the
               // earlier, so the result holds one connection per id.
               connectionHashMap.put(connection.getId(), connection);
            }
         }
         // The joined list is built from the map's values, so its order follows HashMap iteration,
         // not the order of connectionList.
         ArrayList<Connection> connectionMeetingList = mapConnectionMeetingList(connectionHashMap, meetingList);
         if (ListUtils.isNotEmptyCollection(connectionMeetingList)) {
            joinedList.addAll(connectionMeetingList);
         }
      }
      return joinedList;
   }

   /**
    * Wraps each user in a Connection through Connection.fromUser, passing the session's current
    * user and isExisted unchanged to every call. Users for which fromUser returns null are left
    * out, and a null or empty list gives an empty result.
    */
   public static ArrayList<Connection> convertUserList(List<User> userList, boolean isExisted) {
      ArrayList<Connection> connectionList = new ArrayList<>();
      // Read once before the loop, so all connections in one call are built against the same
      // current user.
      User mainUser = SessionManager.getCurrentUser();
      if (ListUtils.isNotEmptyCollection(userList)) {
         Connection connection;
         int connectionSize = userList.size();
         for (int i = 0; i < connectionSize; i++) {
            connection = Connection.fromUser(userList.get(i), mainUser, isExisted);
            if (connection != null) {
               connectionList.add(connection);
            }
         }
      }

      return connectionList;
   }

   /**
    * Opens the system insert-or-edit contact screen prefilled with the user's name, title, company
    * and one data row per account; the contacts app then lets the person pick or create the
    * contact and confirm.
    */
   public static void openExportConnection(BaseActivity<?, ?> baseActivity, User connectionUser) {
      Logger.log(TAG, "exportConnection() called with: baseActivity = [" + baseActivity + "], connectionUser = [" + connectionUser + "]");
      Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
      intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
      intent.putExtra(ContactsContract.Intents.Insert.NAME, connectionUser.getFullName());
      intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, connectionUser.getTitle());
      intent.putExtra(ContactsContract.Intents.Insert.COMPANY, connectionUser.getCompany());
      ArrayList<Account> userAccountList = connectionUser.getAccounts();

      // Without accounts, the intent carries only name, title and company, and no Insert.DATA
      // extra.
      if (ListUtils.isNotEmptyCollection(userAccountList)) {
         int accountSize = userAccountList.size();
         ArrayList<ContentValues> contactList = new ArrayList<>();

         for (int i = 0; i < accountSize; i++) {
            Account account = userAccountList.get(i);
            ContentValues values = new ContentValues();
            // account type ids: 8 phone, 10 website, 5 e-mail
            if (account.getTypeId() == AccountHelper.TYPE_PHONE) {
               // In the contacts Data table DATA1 holds the value, DATA2 the type and DATA3 the
               // custom label, so each row here is a work-typed entry labelled with the account
               // type's visible name.
               values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
               values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
               values.put(ContactsContract.Data.DATA3, AccountHelper.getVisibleName(account.getTypeId()));
               values.put(ContactsContract.Data.DATA1, account.getDetail());
            }
            else if (account.getTypeId() == AccountHelper.TYPE_WEBSITE) {
               values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
               values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
               values.put(ContactsContract.Data.DATA3, AccountHelper.getVisibleName(account.getTypeId()));
               values.put(ContactsContract.Data.DATA1, account.getDetail());
            }
            else if (account.getTypeId() == AccountHelper.TYPE_EMAIL) {
               values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
               values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
               values.put(ContactsContract.Data.DATA3, AccountHelper.getVisibleName(account.getTypeId()));
               values.put(ContactsContract.Data.DATA1, account.getDetail());
            }
            else {
               // Any other account type is stored as a website row whose URL getListItemOpenUrl
               // builds from the type and detail, instead of the raw detail that the three known
               // types use.
               values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
               values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
               values.put(ContactsContract.Data.DATA3, AccountHelper.getVisibleName(account.getTypeId()));
               values.put(
                     ContactsContract.Data.DATA1,
                     AccountHelper.getListItemOpenUrl(account.getTypeId(), account.getDetail())
               );
            }
            contactList.add(values);
         }
         // Insert.DATA takes a list of ContentValues, and the contacts app adds each one as a Data
         // row.
         intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactList);
      }
      // The request code 100 is what the activity's onActivityResult receives when the contacts
      // screen returns.
      baseActivity.startActivityForResult(intent, 100);
   }

   /**
    * Resolves participant id strings into connections in two stages. The first stage splits the
    * ids into those it can answer now (the current user, or a stored connection found by user id)
    * and those that need a Firestore getUser call. The second zips all pending fetches and appends
    * the fetched users, each wrapped in a new Connection, after the locally resolved ones. With
    * three ids, one being the current user, one stored and one unknown, the result holds the
    * current user, the stored connection, then the fetched user.
    */
   public static Single<ArrayList<Connection>> fetchUnknownUserListAsync(
         FirestoreInteractor firestoreInteractor,
         List<String> participantIds
   ) {
      return Single
            .create(new SingleOnSubscribe<UnknownConnectionHolder>() {
               @Override
               public void subscribe(SingleEmitter<UnknownConnectionHolder> emitter) {
                  // A null or empty id list goes straight to an empty holder, which ends as an
                  // empty result list.
                  if (ListUtils.isNotEmptyCollection(participantIds)) {
                     User currentUser = SessionManager.getCurrentUser();
                     ArrayList<Single<User>> fetchList = new ArrayList<>();
                     ArrayList<Connection> connectionList = new ArrayList<>();
                     int size = participantIds.size();
                     long currentUserId;
                     Connection connectionItem;
                     for (int i = 0; i < size; i++) {
                        // Ids must parse as longs. A NumberFormatException thrown here happens
                        // inside Single.create's subscribe and reaches the subscriber as an error.
                        currentUserId = Long.parseLong(participantIds.get(i));
                        // The current user is wrapped directly, with its own id as the connection
                        // id, without a lookup or fetch.
                        if (currentUser.getId() == currentUserId) {
                           connectionItem = new Connection();
                           connectionItem.setId(currentUser.getId());
                           connectionItem.setUser(currentUser);
                           connectionList.add(connectionItem);
                        }
                        else {
                           // This opens and closes the default Realm once per id, on the thread
                           // that subscribes.
                           Connection connection = ConnectionHelper.getConnectionByUserId(currentUserId);
                           if (connection != null) {
                              connectionList.add(connection);
                           }
                           else {
                              // Each unknown id adds one Single to the list, in the order of the
                              // ids.
                              fetchList.add(firestoreInteractor.getUser(currentUserId));
                           }
                        }
                     }
                     UnknownConnectionHolder holder = new UnknownConnectionHolder();
                     holder.setConnections(connectionList);
                     holder.setUnknownUserFetchList(fetchList);
                     emitter.onSuccess(holder);
                  }
                  else {
                     emitter.onSuccess(new UnknownConnectionHolder());
                  }
               }
            })
            .flatMap(new Function<UnknownConnectionHolder, SingleSource<? extends ArrayList<Connection>>>() {
               @Override
               public SingleSource<? extends ArrayList<Connection>> apply(final UnknownConnectionHolder holder) {
                  final ArrayList<Connection> connections = holder.getConnections();
                  ArrayList<Single<User>> unknownUserFetchList = holder.getUnknownUserFetchList();
                  // Single.zip waits for every fetch and fails as a whole if any one of them
                  // fails, so one failed user fetch yields an error rather than a partial list.
                  if (ListUtils.isNotEmptyCollection(unknownUserFetchList)) {
                     return Single
                           .zip(unknownUserFetchList, new Function<Object[], ArrayList<Connection>>() {
                              @Override
                              public ArrayList<Connection> apply(Object[] objects) throws Exception {
                                 Logger.log(TAG, "subscribe: fetchUnknownUserList: args: " + Arrays.toString(objects));
                                 ArrayList<Connection> unknownConnectionList = new ArrayList<>();
                                 // Results that are not User instances are skipped, so the fetched
                                 // part can be shorter than the fetch list.
                                 for (Object obj : objects) {
                                    if (obj instanceof User) {
                                       User fetchedUser = (User) obj;
                                       Connection connectionItem = new Connection();
                                       connectionItem.setId(fetchedUser.getId());
                                       connectionItem.setUser(fetchedUser);
                                       unknownConnectionList.add(connectionItem);
                                    }
                                 }
                                 // Fetched users are appended to the holder's list, so they always
                                 // come after the locally resolved connections.
                                 connections.addAll(unknownConnectionList);
                                 return connections;
                              }
                           });
                  }
                  // With nothing to fetch, the locally resolved list is emitted as it is, possibly
                  // empty.
                  return Single.just(connections);
               }
            });
   }

   /**
    * On subscription, sorts the given list in place with the newest connectedAt first, and emits
    * that same list instance, so the caller's list is reordered too.
    */
   public static Single<List<Connection>> sortConnectionListAsync(final List<Connection> connections) {
      return Single.create(new SingleOnSubscribe<List<Connection>>() {
         @Override
         public void subscribe(SingleEmitter<List<Connection>> emitter) {
            Collections.sort(connections, new Comparator<Connection>() {
               @Override
               public int compare(Connection current, Connection after) {
                  // The arguments are swapped to get descending order: connectedAt values 100,
                  // 300, 200 come out as 300, 200, 100. Long.compare avoids the overflow that
                  // subtracting two longs could hit.
                  return Long.compare(after.getConnectedAt(), current.getConnectedAt());
               }
            });
            emitter.onSuccess(connections);
         }
      });
   }

   /**
    * Attaches each meeting to the connections keyed by its target id and by its source id, then
    * returns every connection from the map. A meeting whose two parties are both present is added
    * to two connections; one with neither present is ignored. An empty map gives an empty list
    * even when there are meetings.
    */
   private static ArrayList<Connection> mapConnectionMeetingList(
         HashMap<Long, Connection> connectionHashMap,
         @Nullable List<Meeting> meetingList
   ) {
      ArrayList<Connection> joinedConnectionList = new ArrayList<>();
      if (ListUtils.isMapNotEmpty(connectionHashMap)) {
         if (ListUtils.isNotEmptyCollection(meetingList)) {
            int meetingSize = meetingList.size();
            Meeting meetingItem;
            for (int i = 0; i < meetingSize; i++) {
               meetingItem = meetingList.get(i);
               // For a meeting with sourceId 7 and targetId 9, with both ids in the map,
               // connection 9 gets it here and connection 7 gets it below.
               Connection targetConnectionItem = connectionHashMap.get(meetingItem.getTargetId());
               if (targetConnectionItem != null) {
                  targetConnectionItem.addMeeting(meetingItem);
               }
               // Checked independently of the target, so a meeting whose source and target ids are
               // equal is added to that connection twice.
               Connection sourceConnectionItem = connectionHashMap.get(meetingItem.getSourceId());
               if (sourceConnectionItem != null) {
                  sourceConnectionItem.addMeeting(meetingItem);
               }
            }
         }
         ArrayList<Connection> connectionValues = new ArrayList<>(connectionHashMap.values());
         joinedConnectionList.addAll(connectionValues);
      }
      return joinedConnectionList;
   }

   /**
    * Looks up the stored connection for a user in the default Realm; a null user or no match gives
    * null.
    */
   @Nullable
   public static Connection getConnectionByUser(User user) {
      // try-with-resources closes the Realm once the lookup returns, and the caller receives the
      // object produced by copyObjectProperties in getConnectionByUserIdAndStatus.
      try (Realm realm = Realm.getDefaultInstance()) {
         return getConnectionByUser(realm, user);
      }
   }

   /**
    * Same lookup by user id, using its own default Realm instance, which is closed before
    * returning.
    */
   @Nullable
   public static Connection getConnectionByUserId(long userId) {
      try (Realm realm = Realm.getDefaultInstance()) {
         return getConnectionByUserId(realm, userId);
      }
   }

   /**
    * Matches on the connection's user id with no status filter.
    */
   @Nullable
   public static Connection getConnectionByUserId(Realm realm, long userId) {
      return getConnectionByUserIdAndStatus(realm, userId, null);
   }

   /**
    * A null user gives null without running a query.
    */
   @Nullable
   public static Connection getConnectionByUser(Realm realm, User user) {
      if (user != null) {
         return getConnectionByUserId(realm, user.getId());
      }
      return null;
   }

   /**
    * Returns the first stored connection whose nested user.id equals userId, and when a status is
    * given it must match too. A null or empty status drops that condition, so the call then
    * behaves like getConnectionByUserId. When several rows match, the one findFirst returns is
    * used.
    */
   @Nullable
   public static Connection getConnectionByUserIdAndStatus(Realm realm, long userId, @Nullable String status) {
      RealmQuery<Connection> query = realm.where(Connection.class)
            .equalTo("user.id", userId);
      if (TextUtilsFrame.isNotEmpty(status)) {
         query = query.equalTo("status", status);
      }
      Connection connection = query.findFirst();
      if (connection != null) {
         // Only a found object is passed to copyObjectProperties; when nothing matches, null is
         // returned directly.
         connection = RealmInteractorImpl.copyObjectProperties(realm, connection);
      }
      return connection;
   }

   /**
    * Writes the user to the contacts provider in one batch. Operation 0 inserts or updates the raw
    * contact. For a new contact every later row back-references index 0 for its RAW_CONTACT_ID, so
    * the raw contact operation must stay first in ops; for an existing one they use its raw contact
    * id. A failure in applyBatch is thrown inside Single.create and
    * arrives as an error.
    */
   public static Single<ConnectionContact> exportConnection(Activity activity, User connectionUser) {
      // The whole export runs when the Single is subscribed, so the subscriber chooses the thread.
      // The contact lookups and applyBatch are blocking content provider calls.
      return Single.create(emitter -> {
         ArrayList<ContentProviderOperation> ops = new ArrayList<>();

         // An existing contact is matched only through the user's e-mail accounts, so a user
         // without e-mail accounts always takes the insert path.
         int id = getContactIdByUser(activity, connectionUser);

         // 0 is the not-found value from getContactIdByUser.
         boolean isExisted = (id != 0);
         // For an existing contact, the new rows go to the first raw contact of that contact. On
         // the new-contact path newDataInsert ignores rawContactId, so the value 0 is never read.
         long rawContactId = isExisted ? getRawContactIdByContactId(activity.getContentResolver(), id) : 0;
         // For an existing contact this sets the raw contact's account type and name to null; for
         // a new one it inserts a raw contact with both set to null.
         ops.add((
               isExisted
                     ? ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId))
                     : ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
         )
               .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
               .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
               .build());

         String fullName = connectionUser.getFullName();
         // An empty name, title or company adds no row.
         if (TextUtilsFrame.hasText(fullName)) {
            ops.add(newDataInsert(isExisted, rawContactId)
                  .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                  .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fullName)
                  .build());
         }

         String title = connectionUser.getTitle();
         if (TextUtilsFrame.hasText(title)) {
            ops.add(newDataInsert(isExisted, rawContactId)
                  .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                  .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title)
                  .build());
         }

         String company = connectionUser.getCompany();
         if (TextUtilsFrame.hasText(company)) {
            // Company gets its own Organization row, separate from the title's, so a user with
            // both produces two Organization rows on the raw contact.
            ops.add(newDataInsert(isExisted, rawContactId)
                  .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                  .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                  .build());
         }

         ArrayList<Account> userAccountList = connectionUser.getAccounts();
         if (ListUtils.isNotEmptyCollection(userAccountList)) {
            int accountSize = userAccountList.size();
            for (int i = 0; i < accountSize; i++) {
               Account account = userAccountList.get(i);
               String visibleName = AccountHelper.getVisibleName(account.getTypeId());

               // Each account adds exactly one Data insert, tied to the raw contact in the same
               // way as the rows above.
               ContentProviderOperation.Builder builder = newDataInsert(isExisted, rawContactId);
               // account type ids: 8 phone, 10 website, 5 e-mail
               if (account.getTypeId() == AccountHelper.TYPE_PHONE) {
                  // Rows here use TYPE_OTHER, while openExportConnection and exportToContact mark
                  // the same kinds as TYPE_WORK.
                  builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                        .withValue(ContactsContract.Data.DATA3, visibleName)
                        .withValue(ContactsContract.Data.DATA1, account.getDetail());
               }
               else if (account.getTypeId() == AccountHelper.TYPE_WEBSITE) {
                  builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Website.TYPE_OTHER)
                        .withValue(ContactsContract.Data.DATA3,visibleName)
                        .withValue(ContactsContract.Data.DATA1, account.getDetail());
               }
               else if (account.getTypeId() == AccountHelper.TYPE_EMAIL) {
                  // Email.DATA names the same data1 column that the other branches write as DATA1.
                  builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                        .withValue(ContactsContract.Data.DATA3, visibleName)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, account.getDetail());
               }
               else {
                  // Unknown account types become website rows whose URL getListItemOpenUrl builds
                  // from the type and the detail.
                  builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Website.TYPE_OTHER)
                        .withValue(ContactsContract.Data.DATA3, visibleName)
                        .withValue(ContactsContract.Data.DATA1, AccountHelper
                              .getListItemOpenUrl(account
                                    .getTypeId(), account.getDetail()));
               }
               ops.add(builder.build());
            }
         }

         // Results line up with ops by index, so results[0] belongs to the raw contact insert or
         // update.
         ContentProviderResult[] results = activity.getContentResolver()
               .applyBatch(ContactsContract.AUTHORITY, ops);

         // An existing contact is reported by its aggregate contact URI and a new one by the raw
         // contact URI from the insert, so the two cases return URIs into different tables.
         Uri uri = isExisted
               ? Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id))
               : results[0].uri;
         emitter.onSuccess(new ConnectionContact(uri, isExisted));
      });
   }

   /**
    * Finds the aggregate contact id of the first e-mail account, in account order, whose address
    * has a row in the contacts Email data; phone and other accounts are never queried. Returns 0
    * when there are no accounts, no e-mail accounts, no match, or only null cursors. Example:
    * accounts [phone, e-mail a, e-mail b], where only b is stored under contact 57, give 57 after
    * two queries.
    */
   private static int getContactIdByUser(Activity activity, User connectionUser) {
      int id = 0;

      ContentResolver cResolver = activity.getContentResolver();

      // Phone.CONTACT_ID is the contact_id column that every Data row has, so it also reads from
      // the Email table queried below.
      String[] Projection = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
      };

      ArrayList<Account> userAccountList = connectionUser.getAccounts();

      if (ListUtils.isNotEmptyCollection(userAccountList)) {
         int accountSize = userAccountList.size();
         for (int i = 0; i < accountSize; i++) {
            Account account = userAccountList.get(i);
            // looks the contact up by the user's e-mail accounts
            if (account.getTypeId() == AccountHelper.TYPE_EMAIL) {
               String email = account.getDetail();
               // Exact equality on the address column, with the address passed as a selection
               // argument.
               Cursor cursor = cResolver.query(
                     ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                     Projection,
                     ContactsContract.CommonDataKinds.Email.DATA + " = ? ",
                     new String[]{email},
                     null
               );
               if (cursor != null) {
                  if (cursor.getCount() > 0) {
                     cursor.moveToFirst();
                     // The first matching row decides, and the cursor is closed before the early
                     // return.
                     id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                     cursor.close();
                     return id;
                  }
                  else {
                     cursor.close();
                  }
               }
            }
         }
      }
      return id;
   }

   /**
    * Returns the _id of the first raw contact row belonging to the contact, or 0 when the query
    * returns no row or a null cursor. For a contact aggregated from several raw contacts, the
    * result is whichever row the provider returns first, since no sort order is given.
    */
   private static long getRawContactIdByContactId(ContentResolver resolver, long contactId) {
      long rawContactId = 0;
      Cursor cursor = resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            new String[]{ContactsContract.RawContacts._ID},
            ContactsContract.RawContacts.CONTACT_ID + " = ? ",
            new String[]{String.valueOf(contactId)},
            null
      );
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            rawContactId = cursor.getLong(0);
         }
         cursor.close();
      }
      return rawContactId;
   }

   /**
    * Starts a Data insert tied to its raw contact. An existing contact gets the literal raw
    * contact id; a new one gets a back-reference to the result of batch operation 0, which the
    * provider resolves to the id that operation inserted.
    */
   private static ContentProviderOperation.Builder newDataInsert(boolean isExisted, long rawContactId) {
      ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
      return isExisted
            ? builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
            : builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
   }

   /**
    * Overload that takes the user object: a null user gives null, otherwise the status rules of
    * the id-based version apply.
    */
   @Nullable
   public static Connection getConnectionByUserIdAndStatus(
         Realm realmTransaction, User user,
         String connectionStatus
   ) {
      if (user != null) {
         return getConnectionByUserIdAndStatus(realmTransaction, user.getId(), connectionStatus);
      }
      return null;
   }

   /**
    * Refreshes one connection from stored data inside a transaction on the default Realm, and
    * returns the same instance, updated in place. The flags choose which parts are reloaded;
    * whatever the flags are, a non-null connection is linked to its attendees, written back and
    * announced. As a static synchronized method it shares one class-wide lock with the other
    * synchronized helpers here.
    */
   public static synchronized Connection loadConnection(Connection connection, boolean isLoadUser, boolean isLoadConnection,
                                                        boolean isLoadMiniConnection, boolean isLoadMeeting
   ) {
      try (Realm realm = Realm.getDefaultInstance()) {
         // executeTransaction runs the body synchronously and commits at its end, so the writes
         // are done when this method returns. An exception in the body cancels the transaction and
         // propagates.
         realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realmTransaction) {
               loadConnection(
                     realmTransaction,
                     connection,
                     isLoadUser,
                     isLoadConnection,
                     isLoadMiniConnection,
                     isLoadMeeting
               );
            }
         });
      }
      return connection;
   }

   /**
    * Performs the same refresh as loadConnection for every element, but in a single transaction,
    * so one failing element cancels the writes for all of them. A null or empty list is returned
    * without opening a Realm.
    */
   public static synchronized List<Connection> loadConnectionList(
         final List<Connection> connectionList, final boolean isLoadUser,
         final boolean isLoadConnection, final boolean isLoadMiniConnection, final boolean isLoadMeeting
   ) {
      if (ListUtils.isNotEmptyCollection(connectionList)) {
         try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
               @Override
               public void execute(Realm realmTransaction) {
                  int connectionSize = connectionList.size();
                  for (int i = 0; i < connectionSize; i++) {
                     loadConnection(
                           realmTransaction,
                           connectionList.get(i),
                           isLoadUser,
                           isLoadConnection,
                           isLoadMiniConnection,
                           isLoadMeeting
                     );
                  }
               }
            });
         }
      }
      return connectionList;
   }

   /**
    * Every stored Exchange, not only those of one connection; the results stay tied to the given
    * Realm.
    */
   public static RealmResults<Exchange> getAllConnectionExchangeList(Realm realmTransaction) {
      return realmTransaction.where(Exchange.class).findAll();
   }

   /**
    * Every stored Meeting, unfiltered, tied to the given Realm.
    */
   public static RealmResults<Meeting> getAllConnectionMeetingList(Realm realmTransaction) {
      return realmTransaction.where(Meeting.class).findAll();
   }

   /**
    * Returns the stored connections in which userId is on either side, passed through
    * copyArrayListProperties rather than handed out as the live RealmResults.
    */
   public static List<Connection> getConnectionList(Realm realmTransaction, long userId) {
      RealmResults<Connection> connectionResults = getConnectionListFromRealm(realmTransaction, userId);
      return RealmInteractorImpl.copyArrayListProperties(realmTransaction, connectionResults);
   }

   /**
    * Matches connections where userId is the target or the source, so both directions are included
    * for a given user.
    */
   @Nullable
   public static RealmResults<Connection> getConnectionListFromRealm(Realm realmTransaction, long userId) {
      RealmResults<Connection> connectionResults = realmTransaction.where(Connection.class)
            .equalTo("targetId", userId)
            .or()
            .equalTo("sourceId", userId)
            .findAll();
      return connectionResults;
   }

   /**
    * Applies the requested refreshes in a fixed order, then always updates attendees, writes the
    * connection and posts an UpdateConnectionEvent. A null connection is returned as null with no
    * effect.
    */
   private static synchronized Connection loadConnection(
         Realm realmTransaction, Connection connection,
         boolean isLoadUser, boolean isLoadConnection, boolean isLoadMiniConnection,
         boolean isLoadMeeting
   ) {
      if (connection != null) {
         if (isLoadUser) {
            UserHelper.updateConnectionDetailFromLocal(realmTransaction, connection.getUser());
         }
         if (isLoadConnection) {
            // Runs before the mini-event step, so that step works on the eventsTogether list just
            // copied from Realm.
            updateConnectionEventsTogetherFromRealm(realmTransaction, connection);
         }
         if (isLoadMiniConnection) {
            EventHelper.updateMiniEventListFromRealm(realmTransaction, connection.getEventsTogether());
         }
         if (isLoadMeeting) {
            updateConnectionMeetingListFromRealm(realmTransaction, connection);
         }
         // Runs regardless of the flags, so each load of a connection that has a user rewrites
         // that user's attendees.
         updateAttendee(realmTransaction, connection);
         RealmInteractorImpl.copyToRealmOrUpdateSync(realmTransaction, connection);
         // Posted from inside the transaction, before the caller's executeTransaction commits, so
         // a subscriber that reads Realm on another thread may not see these writes yet.
         BasePresenterImpl.getEventBusManager().post(new UpdateConnectionEvent(connection));
      }
      return connection;
   }

   /**
    * Links every stored Attendee of the connection's user to this connection and writes each one
    * back. A connection without a user changes nothing. The callers in this class run it inside
    * executeTransaction.
    */
   public static synchronized void updateAttendee(Realm realmTransaction, Connection connection) {
      Logger.log(TAG, "updateAttendee() called with: realmTransaction = [" + realmTransaction + "], connection = [" + connection + "]");
      // set the connection on every stored attendee of the connection's user
      User user = connection.getUser();

      if (user != null) {
         RealmResults<Attendee> attendeeResults = realmTransaction.where(Attendee.class)
               .equalTo("user.id", user.getId()).findAll();
         if (ListUtils.isNotEmptyCollection(attendeeResults)) {
            int attendeeSize = attendeeResults.size();
            for (int i = 0; i < attendeeSize; i++) {
               Attendee attendee = attendeeResults.get(i);
               if (attendee != null) {
                  // copyFromRealm returns an unmanaged copy, which can be changed and then saved
                  // back with the connection set.
                  Attendee attendeeInRealm = realmTransaction.copyFromRealm(attendee);
                  if (attendeeInRealm != null) {
                     attendeeInRealm.setConnection(connection);
                     RealmInteractorImpl.copyToRealmOrUpdateSync(realmTransaction, attendeeInRealm);
                     user = connection.getUser();
                     long userId = user.getId();
                     // updateConnectionInteract runs while the log message is built, once per
                     // attendee, so removing this log line would also remove that call.
                     Logger.log(TAG, "loadConnection: attendee is updated: " + AttendeeHelper.updateConnectionInteract(
                           realmTransaction,
                           BasePresenterImpl.getEventBusManager(),
                           userId
                     ));
                  }
               }
            }
         }
      }
   }

   /**
    * Replaces the connection's eventsTogether with the list from the stored connection that
    * getConnectionByUserId returns for connection.getId(); when nothing is found, the current list
    * is kept.
    */
   private static synchronized void updateConnectionEventsTogetherFromRealm(
         Realm realmTransaction,
         @Nullable Connection connection
   ) {
      if (connection != null) {
         Connection connectionInRealm = getConnectionByUserId(realmTransaction, connection.getId());
         if (connectionInRealm != null) {
            connection.setEventsTogether(connectionInRealm.getEventsTogether());
         }
      }
   }

   /**
    * Always sets a fresh list of the meetings MeetingHelper finds for the connection id, so a
    * connection with no stored meetings ends with an empty list, neither null nor its old
    * meetings.
    */
   private static synchronized void updateConnectionMeetingListFromRealm(
         Realm realmTransaction,
         @Nullable Connection connection
   ) {
      if (connection != null) {
         ArrayList<Meeting> connectionMeetingList = new ArrayList<>();
         List<Meeting> meetingList = MeetingHelper.getConnectionMeetingList(realmTransaction, connection.getId());
         if (ListUtils.isNotEmptyCollection(meetingList)) {
            connectionMeetingList.addAll(meetingList);
         }
         connection.setMeetings(connectionMeetingList);
      }
   }

   /**
    * Inserts the user's details as rows on Data, on the matching contact's raw contact or on a new
    * raw contact. The returned URI is built from the looked-up id when a matching contact exists,
    * and otherwise is the new raw contact's URI.
    */
   public static Single<ConnectionContact> exportToContact(Activity activity, User connectionUser) {
      // Unlike exportConnection, each row goes through its own resolver.insert call rather than
      // one batch, and empty fields are not filtered out.
      Logger.log(TAG, "exportToContact() called with: activity = [" + activity + "], connectionUser = [" + connectionUser + "]");
      return Single.create(new SingleOnSubscribe<ConnectionContact>() {
         @Override
         public void subscribe(SingleEmitter<ConnectionContact> emitter) throws Exception {
            Logger.log(TAG, "subscribe() called with: emitter = [" + emitter + "]");
            // 0 from getContactIdByUser means that no contact matched any e-mail account, so a new
            // raw contact is created.
            int id = getContactIdByUser(activity, connectionUser);
            boolean isExisted = (id != 0);
            ContentResolver resolver = activity.getContentResolver();
            // An empty ContentValues creates a raw contact with all columns at their defaults. Its
            // URI supplies the raw contact id and also becomes the returned URI.
            Uri rawContactUri = isExisted ? null : resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
            // parseId reads the trailing id segment, so a URI ending in raw_contacts/312 gives
            // 312.
            long rawContactId = isExisted ? getRawContactIdByContactId(resolver, id) : ContentUris.parseId(rawContactUri);

            // The name row is inserted straight away, whatever getFullName returns.
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, connectionUser.getFullName());
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            // Title and company share one Organization row here; it is built now but inserted only
            // after all the account rows.
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, connectionUser.getTitle());
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, connectionUser.getCompany());

            ArrayList<Account> userAccountList = connectionUser.getAccounts();
            if (ListUtils.isNotEmptyCollection(userAccountList)) {
               int numAccount = userAccountList.size();
               for (int i = 0; i < numAccount; i++) {
                  Account account = userAccountList.get(i);
                  ContentValues detailsValues = new ContentValues();
                  detailsValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);

                  // account type ids: 8 phone, 10 website, 5 e-mail
                  if (account.getTypeId() == AccountHelper.TYPE_PHONE) {
                     detailsValues
                           .put(
                                 ContactsContract.Data.MIMETYPE,
                                 ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                           );
                     // Typed names such as Phone.TYPE, LABEL and NUMBER are aliases for DATA2,
                     // DATA3 and DATA1, so these rows have the same layout as
                     // openExportConnection's, with TYPE_WORK.
                     detailsValues.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                           ContactsContract.CommonDataKinds.Phone.TYPE_WORK
                     );
                     detailsValues
                           .put(
                                 ContactsContract.CommonDataKinds.Phone.LABEL, AccountHelper
                                       .getVisibleName(account
                                             .getTypeId())
                           );
                     detailsValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, account.getDetail());
                  }
                  else if (account.getTypeId() == AccountHelper.TYPE_WEBSITE) {
                     detailsValues
                           .put(
                                 ContactsContract.Data.MIMETYPE,
                                 ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                           );
                     detailsValues.put(ContactsContract.CommonDataKinds.Website.TYPE,
                           ContactsContract.CommonDataKinds.Website.TYPE_WORK
                     );
                     detailsValues
                           .put(
                                 ContactsContract.CommonDataKinds.Website.LABEL, AccountHelper
                                       .getVisibleName(account
                                             .getTypeId())
                           );
                     detailsValues.put(ContactsContract.CommonDataKinds.Website.URL, account.getDetail());
                  }
                  else if (account.getTypeId() == AccountHelper.TYPE_EMAIL) {
                     detailsValues
                           .put(
                                 ContactsContract.Data.MIMETYPE,
                                 ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                           );
                     detailsValues.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                     detailsValues
                           .put(
                                 ContactsContract.CommonDataKinds.Email.LABEL, AccountHelper
                                       .getVisibleName(account
                                             .getTypeId())
                           );
                     detailsValues.put(ContactsContract.CommonDataKinds.Email.ADDRESS, account.getDetail());
                  }
                  else {
                     // Other account types become website rows whose URL getListItemOpenUrl
                     // builds.
                     detailsValues
                           .put(
                                 ContactsContract.Data.MIMETYPE,
                                 ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                           );
                     detailsValues.put(ContactsContract.CommonDataKinds.Website.TYPE,
                           ContactsContract.CommonDataKinds.Website.TYPE_WORK
                     );
                     detailsValues
                           .put(
                                 ContactsContract.CommonDataKinds.Website.LABEL, AccountHelper
                                       .getVisibleName(account
                                             .getTypeId())
                           );
                     detailsValues.put(ContactsContract.CommonDataKinds.Website.URL, AccountHelper
                           .getListItemOpenUrl(account
                                 .getTypeId(), account.getDetail()));
                  }
                  // One insert per account, in account order.
                  resolver.insert(ContactsContract.Data.CONTENT_URI, detailsValues);
               }
            }

            // The Organization row built above is inserted last.
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);

            Uri uri = isExisted
                  ? Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id))
                  : rawContactUri;

            ConnectionContact connectionContact = new ConnectionContact(uri, isExisted);
            emitter.onSuccess(connectionContact);
         }
      });
   }

   /**
    * Uses the dark_gray colour resource, as a color string.
    */
   public static Badge createBadgeFromEvent(Event event) {
      return createBadgeFromEvent(event, ResourceHelper.getColorString(R.color.dark_gray));
   }

   public static Badge createBadgeFromEvent(Event event, String color) {
      // The badge id is the negated event id: event 42 gives badge -42, while eventId keeps the
      // value 42.
      Badge badge = new Badge(event.getId() * -1L);
      badge.setEventId(event.getId());
      badge.setName(event.getName());
      badge.setColor(color);
      return badge;
   }

   /**
    * Result of the programmatic exports: uri points to the matched contact when isExisted is true,
    * and to the newly inserted raw contact when it is false.
    */
   public static class ConnectionContact {

      private final boolean isExisted;
      private final Uri uri;

      public ConnectionContact(Uri uri, boolean isExisted) {
         this.uri = uri;
         this.isExisted = isExisted;
      }

      public Uri getUri() {
         return uri;
      }

      public boolean isExisted() {
         return isExisted;
      }
   }
}
