package com.zalviren.carbon.provider.manager.realm;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.realm.RealmFeaturedEvents;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.provider.helper.CarbonAppInfoHelper;
import com.zalviren.carbon.provider.helper.RealmMigrations;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.drarerex.frame.provider.helper.BreadcrumbHelper;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.manager.error.ReOpenAppManager;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmMigrationNeededException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

public class RealmInteractorImpl implements RealmInteractor {

    protected static String TAG = RealmInteractorImpl.class.getSimpleName();

    /**
     * Realm.init must run before any configuration or instance is created. Every static helper in
     * this class uses the default configuration set here.
     */
    @Inject
    public RealmInteractorImpl(@NonNull final Context context) {
        // init realm
        Realm.init(context);
        // set default configuration
        Realm.setDefaultConfiguration(getDefaultRealmConfiguration().build());

        boolean isSuccessful = true;

        // Opening the default instance once checks whether the stored schema matches. Any failure
        // switches the default configuration in finally to one that deletes the database when a
        // migration is needed. Local data is then lost instead of blocking startup.
        try {
            // use Realm try with resource statement
            try (Realm instance = Realm.getDefaultInstance()) {
                Logger.d(TAG, "No deletion needed in migration of realm: " + instance);
            }
        } catch (Exception e) {
            BreadcrumbHelper.leaveBreadcrumb(TAG, "RealmInteractorImpl constructor", e);
            isSuccessful = false;

            // A migration exception only needs the fallback configuration. Any other failure also
            // goes through the reopen path and restarts crash reporting first.
            if (!(e instanceof RealmMigrationNeededException)) {
                // reopen app
                boolean isCleaned = ReOpenAppManager.reOpen(context);
                Logger.d( TAG, "RealmInteractorImpl constructor reOpen isCleaned: " + isCleaned);

                try {
                    // init bugsnag
                    CarbonApp.getInstance().initBugsnag(context);
                } catch (Exception ex) {
                    Logger.e(TAG, "RealmInteractorImpl: constructor initBugsnag", ex);
                }
            }
        } finally {
            // logging
            Logger.d(TAG, "RealmInteractorImpl constructor isSuccessful: " + isSuccessful);
            // delete realm if necessary
            if (!isSuccessful)
                Realm.setDefaultConfiguration(getDefaultRealmConfiguration().deleteRealmIfMigrationNeeded().build());
        }
    }

    /**
     * Subclasses can override this to use a different database file while keeping the shared
     * configuration.
     */
    @SuppressWarnings("WeakerAccess")
    protected String initRealmDatabaseName() {
        return "socioCarbon.realm";
    }

    /**
     * Final, so every caller shares the same schema version and migration. Only the database file
     * name can be changed by overriding initRealmDatabaseName.
     */
    protected final RealmConfiguration.Builder getDefaultRealmConfiguration() {
        return new RealmConfiguration.Builder()
                .name(initRealmDatabaseName())
                .schemaVersion(CarbonAppInfoHelper.getRealmSchemaVersion())
                .allowQueriesOnUiThread(true)
                .allowWritesOnUiThread(true)
                .migration(new RealmMigrations());
    }

    /**
     * The action gets an instance that is closed as soon as it returns, so it must not keep
     * references to the instance or to live objects.
     */
    @SuppressWarnings("WeakerAccess")
    public static Completable continueWithRealm(
            @NonNull final OnAsyncSetter<Realm> onAsyncSetter) {
        // return completable
        return Completable.create(emitter -> {
            // use Realm try with resource statement
            try (Realm instance = Realm.getDefaultInstance()) {
                // do action
                onAsyncSetter.onObjectResult(instance);
                // completing
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * The action runs in the synchronized transaction helper, and its exceptions are routed to the
     * emitter.
     */
    @SuppressWarnings("WeakerAccess")
    public static Completable continueWithRealmTransaction(
            @NonNull final OnAsyncSetter<Realm> onAsyncSetter) {
        // return completable
        return Completable.create(emitter -> {
            // call the new synchronous transaction execution with exception handling
            executeRealmTransactionSync(onAsyncSetter, emitter::onError);
            // completing
            emitter.onComplete();
        });
    }

    @Nullable
    public static <T extends RealmModel> T getAndCopyFromRealmById(
            @NonNull final Realm instance, @NonNull final Class<T> inputClass,
            @NonNull final String stringId) {
        return copyObjectProperties(instance,
                getRealmObjectById(instance, inputClass, stringId));
    }

    @Nullable
    public static <T extends RealmModel> T getAndCopyFromRealmById(
            @NonNull final Realm instance, @NonNull final Class<T> inputClass,
            final long id) {
        return copyObjectProperties(instance,
                getRealmObjectById(instance, inputClass, id));
    }

    public static <T extends RealmModel> ArrayList<T> getAndCopyListFromRealmByIds(
            @NonNull final Realm instance, @NonNull final Class<T> inputClass,
            @NonNull final List<Long> ids) {
        return copyArrayListProperties(instance,
                getRealmResultsByIds(instance, inputClass, ids));
    }

    /**
     * Matches on a field named "id", so the class must declare one of type long.
     */
    @SuppressWarnings("WeakerAccess")
    public static <T extends RealmModel> RealmResults<T> getRealmResultsById(
            @NonNull final Realm instance, @NonNull final Class<T> inputClass, final long id) {
        return instance.where(inputClass).equalTo("id", id).findAll();
    }

    public static <T extends RealmModel> RealmResults<T> getRealmResultsByIds(
            @NonNull final Realm instance, @NonNull final Class<T> inputClass,
            @NonNull final List<Long> ids) {
        // The list is passed as a Long array, the form the in() query accepts.
        return instance.where(inputClass).in("id", ids.toArray(new Long[0])).findAll();
    }

    @SuppressWarnings("SameParameterValue")
    public static <T extends RealmModel> RealmResults<T> getLastResult(
            @NonNull final Realm instance, @NonNull final Class<T> inputClass) {
        // Unsorted findAll, so the order of the results follows the table, not any field.
        return instance.where(inputClass).findAll();
    }

    /**
     * "Last" is the final row of the unsorted table, not the newest by any field. An empty table
     * gives null.
     */
    @SuppressWarnings({"unused"})
    @Nullable
    public static <T extends RealmModel> T getLastObject(
            @NonNull final Realm instance, @NonNull final Class<T> inputClass) {
        // find result
        RealmResults<T> result = getLastResult(instance, inputClass);

        // return result
        if (ListUtils.isNotEmptyCollection(result))
            return result.last();

        // return null as default
        return null;
    }

    @SuppressWarnings("unused")
    public static <T extends RealmModel> ArrayList<T> copyArrayListProperties(
            @NonNull final Realm instance, @NonNull final List<T> inputList) {
        return new ArrayList<>(instance.copyFromRealm(inputList));
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static <T extends RealmModel> T copyObjectProperties(
            @NonNull final Realm instance, @Nullable final T inputObject) {
        // Yields null for null input, for an object that is no longer valid, and when the copy
        // throws. Callers must treat null as "not available".
        try {
            if (RealmObject.isValid(inputObject))
                return instance.copyFromRealm(inputObject);

        } catch (Exception e) {
            Logger.e(TAG, "copyObjectProperties: ", e);
        }

        // return null as default
        return null;
    }

    /**
     * Only the first match is returned, so a non-unique "id" field silently picks one row.
     */
    @Nullable
    public static <T extends RealmModel> T getRealmObjectById(
            @NonNull final Realm instance, @NonNull final Class<T> inputClass,
            @NonNull final String strId) {
        return instance.where(inputClass).equalTo("id", strId).findFirst();
    }

    @Nullable
    public static <T extends RealmModel> T getRealmObjectById(
            @NonNull final Realm instance, @NonNull final Class<T> inputClass, final long id) {
        return instance.where(inputClass).equalTo("id", id).findFirst();
    }

    /**
     * An empty or null list is not an error here. It yields an empty list at once, while the
     * single-object overload fails on null.
     */
    public static <T extends RealmModel> Single<List<T>> copyToRealmOrUpdateAsync(
            @NonNull final List<T> inputObjects) {
        // init async process
        // check inputObjects nullability
        if (ListUtils.isEmptyCollection(inputObjects)) {
            NullPointerException exception = new NullPointerException(
                    "inputObjects are empty");
            Logger.e(TAG, "copyToRealmOrUpdateAsync: ", exception);
            return Single.just(new ArrayList<>());
        }
        // return single observable
        return Single.create(emitter -> {
            // use Realm try with resource statement
            try (Realm instance = Realm.getDefaultInstance()) {
                // write data to realm db in a background thread
                instance.executeTransactionAsync(transaction -> {
                    // data emission check for validity
                    for (T indexObject : inputObjects) {
                        // One invalid element rejects the whole list and nothing is written.
                        // Unmanaged objects always count as valid, so this only catches managed
                        // objects that were deleted or whose instance was closed.
                        if (!RealmObject.isValid(indexObject)) {
                            RuntimeException exception = new RuntimeException(
                                    "copyToRealmOrUpdateAsync: indexObject: " + indexObject + ", therefore inputObjects: " + inputObjects + "are not valid");
                            // throw exception
                            emitter.onError(exception);
                            // return
                            return;
                        }
                    }

                    try {
                        // do action
                        transaction.copyToRealmOrUpdate(inputObjects);
                    } catch (Exception e) {
                        Logger.e(TAG, "copyToRealmOrUpdateAsync: ", e);
                        // throw exception
                        emitter.onError(e);
                    }
                }, () -> {
                    // return the new inputObject
                    emitter.onSuccess(inputObjects);
                }, emitter::onError);
            } catch (Exception e) {
                Logger.e(TAG, "copyToRealmOrUpdateAsync: ", e);
                // throw exception
                emitter.onError(e);
            }
        });
    }

    /**
     * A null input fails the returned Single immediately, without opening an instance.
     */
    public static <T extends RealmModel> Single<T> copyToRealmOrUpdateAsync(
            @NonNull final T inputObject) {
        // init async process
        // check inputObject nullability
        if (inputObject == null) {
            NullPointerException exception = new NullPointerException(
                    "inputObject is null");
            Logger.e(TAG, "copyToRealmOrUpdateAsync: ", exception);
            return Single.error(exception);
        }
        // else, return single observable
        return Single.create(emitter -> {
            // use Realm try with resource statement
            try (Realm instance = Realm.getDefaultInstance()) {
                // write data to realm db in a background thread
                instance.executeTransactionAsync(transaction -> {
                    // data emission check for validity
                    if (!RealmObject.isValid(inputObject)) {
                        // Only a managed object can be invalid here; unmanaged input always passes
                        // this check.
                        RuntimeException exception = new RuntimeException(
                                "copyToRealmOrUpdateAsync: input object: " + inputObject + " is not valid");
                        // throw exception
                        emitter.onError(exception);
                        // return
                        return;
                    }

                    try {
                        // do action
                        transaction.copyToRealmOrUpdate(inputObject);
                    } catch (Exception e) {
                        Logger.e(TAG, "copyToRealmOrUpdateAsync: ", e);
                        // throw exception
                        emitter.onError(e);
                    }
                }, () -> {
                    // return the new inputObject
                    emitter.onSuccess(inputObject);
                }, emitter::onError);
            } catch (Exception e) {
                Logger.e(TAG, "copyToRealmOrUpdateAsync: ", e);
                // throw exception
                emitter.onError(e);
            }
        });
    }

    /**
     * An empty or null list returns null and writes nothing. The caller must already be inside a
     * transaction on the given instance.
     */
    @Nullable
    public static <T extends RealmModel> List<T> copyToRealmOrUpdateSync(
            @NonNull final Realm instance, @NonNull final List<T> inputList) {
        // check inputList nullability
        if (ListUtils.isNotEmptyCollection(inputList))
            return instance.copyToRealmOrUpdate(inputList);

        // else
        Logger.e(TAG, "copyToRealmOrUpdateSync: ",
                new NullPointerException("inputList is empty"));

        // return null to be check as error
        return null;
    }

    /**
     * Copy() or update() an object in realm synchronously.
     *
     * @param instance    realm instance
     * @param inputObject realm object to be stored in realm
     * @param <T>         class type
     * @return object persisted in realm
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    @Nullable
    public static <T extends RealmModel> T copyToRealmOrUpdateSync(
            @NonNull final Realm instance, @Nullable final T inputObject) {
        // check inputObject validity
        if (RealmObject.isValid(inputObject))
            return instance.copyToRealmOrUpdate(inputObject);

        // else
        Logger.e(TAG, "copyToRealmOrUpdateSync: ", new NullPointerException("inputObject is null"));

        // return null to be check as error
        return null;
    }

    /**
     * Errors are logged and swallowed; use the two-argument form to observe them.
     */
    public static synchronized void executeRealmTransactionSync(
            @NonNull final OnAsyncSetter<Realm> onAsyncSetter) {
        // call the new synchronous transaction execution with no exception throwing
        executeRealmTransactionSync(onAsyncSetter, null);
    }

    /**
     * Synchronized on the class, so these synchronous transactions never overlap within the
     * process. A transaction is begun only if one is not already open, and it is committed either
     * way when the action succeeds, or cancelled when it throws. With a null errorSetter, an
     * exception is only logged and never reaches the caller.
     */
    public static synchronized void executeRealmTransactionSync(
            @NonNull final OnAsyncSetter<Realm> onAsyncSetter,
            @Nullable final OnAsyncSetter<Exception> errorSetter) {
        // use Realm try with resource statement
        try (Realm instance = Realm.getDefaultInstance()) {
            try {
                // check instance arsenal just in case
                if (!instance.isInTransaction()) {
                    // start transaction
                    instance.beginTransaction();
                }

                // do action
                onAsyncSetter.onObjectResult(instance);

                // complete the sync operation
                instance.commitTransaction();
            } catch (Exception e) {
                // roll back the open transaction
                if (instance.isInTransaction())
                    instance.cancelTransaction();
                // log error message
                Logger.e(TAG, "executeRealmTransaction: " + "exception: ", e);
                // call error setter is it's not null
                if (errorSetter != null)
                    // throw exception
                    errorSetter.onObjectResult(e);
            }
        }
    }

    /**
     * Copy() an object in realm synchronously.
     *
     * @param inputObject realm object to be stored in realm
     * @param <T>         class type
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static <T extends RealmModel> void copyToRealmOrUpdateSync(
            @NonNull final T inputObject) {
        // call the new synchronous transaction execution
        executeRealmTransactionSync(realm -> copyToRealmOrUpdateSync(realm, inputObject));
    }

    /**
     * Copy() a collection of objects to realm synchronously.
     *
     * @param inputList list of objects to be stored in realm
     * @param <T>       class type
     */
    @SuppressWarnings("unused")
    public static <T extends RealmModel> void copyToRealmOrUpdateSync(@NonNull final List<T> inputList) {
        // call the new synchronous transaction execution
        executeRealmTransactionSync(realm -> copyToRealmOrUpdateSync(realm, inputList));
    }

    /**
     * All existing listeners on the object are removed first, so an object keeps at most the one
     * listener added through this method. Invalid objects are ignored.
     */
    public static synchronized <T extends RealmModel> void addChangeListener(
            @NonNull final T realmModel, @NonNull RealmObjectChangeListener<T> realmObjectChangeListener) {
        Logger.d(TAG, "addChangeListener() called with: realmModel = [" + realmModel + "], realmObjectChangeListener = [" + realmObjectChangeListener + "]");

        try {
            if (RealmObject.isValid(realmModel)) {
                // remove all listeners
                removeAllChangeListeners(realmModel);
                // add the new listener
                RealmObject.addChangeListener(realmModel, realmObjectChangeListener);
            }
        } catch (Exception e) {
            // this is thrown if it's not valid realmObject
            Logger.e(TAG, "addChangeListener: ", e);
        }
    }

    /**
     * Invalid or null objects are ignored, and errors from Realm are logged, not thrown.
     */
    @SuppressWarnings("WeakerAccess")
    public static synchronized <T extends RealmModel> void removeAllChangeListeners(
            @Nullable final T realmModel) {
        Logger.d(TAG, "removeAllChangeListeners() called with: realmModel = [" + realmModel + "]");

        try {
            if (RealmObject.isValid(realmModel))
                RealmObject.removeAllChangeListeners(realmModel);

        } catch (Exception e) {
            // this is thrown if it's not valid realmObject
            Logger.e(TAG, "removeAllChangeListeners: ", e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static synchronized <T extends RealmModel> void removeAllChangeListeners(
            @Nullable final RealmResults<T> realmModelList) {
        Logger.d(TAG, "removeAllChangeListeners() called with: realmModelList = [" + realmModelList + "]");

        if (realmModelList != null) {
            try {
                if (realmModelList.isValid())
                    realmModelList.removeAllChangeListeners();

            } catch (Exception e) {
                // this is thrown if it's not valid realmObject
                Logger.e(TAG, "removeAllChangeListeners: ", e);
            }
        }
    }

    /**
     * Each element goes through the single-object overload, so null or invalid elements are
     * skipped one by one.
     */
    @SuppressWarnings("WeakerAccess")
    public static synchronized <T extends RealmModel> void removeAllChangeListeners(
            @Nullable final ArrayList<T> realmModelList) {
        Logger.d(TAG, "removeAllChangeListeners() called with: realmModelList = [" + realmModelList + "]");

        if (ListUtils.isNotEmptyCollection(realmModelList)) {
            final int size = realmModelList.size();
            for (int i = 0; i < size; i++) {
                removeAllChangeListeners(realmModelList.get(i));
            }
        }
    }

    /**
     * Null entries are skipped, and a failure on one result does not stop the others.
     */
    @SafeVarargs
    @SuppressWarnings("WeakerAccess")
    public static synchronized <T extends RealmModel> void removeAllChangeListeners(
            @Nullable final RealmResults<T>... realmModelList) {
        Logger.d(TAG, "removeAllChangeListeners() called with: realmModelList = [" + Arrays.toString(realmModelList) + "]");

        if (ListUtils.isNotEmptyArray(realmModelList)) {
            for (final RealmResults<T> realmResults : realmModelList) {
                if (realmResults != null) {
                    try {
                        if (realmResults.isValid())
                            realmResults.removeAllChangeListeners();

                    } catch (Exception e) {
                        // this is thrown if it's not valid realmObject
                        Logger.e(TAG, "removeAllChangeListeners: ", e);
                    }
                }
            }
        }
    }

    /**
     * Listeners are removed before closing. Closing an already closed or null instance does
     * nothing, and errors are logged, not thrown.
     */
    @SuppressWarnings({"WeakerAccess"})
    public static synchronized void closeRealmInstance(
            @Nullable Realm instance) {
        Logger.d(TAG, "closeRealmInstance() called with: instance = [" + instance + "]");
        // close realm instance to avoid app crashing and leakage
        try {
            if (instance != null && !instance.isClosed()) {
                // schedule remove all listeners
                instance.removeAllChangeListeners();
                // close realm instance at the end
                if (!instance.isClosed()) {
                    instance.close();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "closeRealmInstance: ", e);
        }
    }

    /**
     * Runs in its own instance and transaction. If the cascade throws, executeTransaction cancels
     * the transaction and rethrows, and the instance is closed in every case.
     */
    @SuppressWarnings("WeakerAccess")
    public static <T extends RealmModel> void deleteCascade(
            @Nullable final List<T> inputList) {
        // action
        Realm instance = Realm.getDefaultInstance();
        try {
            instance.executeTransaction((transaction) -> {
                deleteCascade(transaction, inputList);
            });
        } finally {
            instance.close();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static <T extends RealmModel> void deleteCascade(
            @Nullable final T inputObject) {
        // action
        Realm instance = Realm.getDefaultInstance();
        try {
            instance.executeTransaction((transaction) -> {
                deleteCascade(transaction, inputObject);
            });
        } finally {
            instance.close();
        }
    }

    /**
     * The lookup instance stays open until the cascade returns, so the found object stays valid
     * while it is copied and deleted. If no row matches, the cascade receives null and does
     * nothing.
     */
    @SuppressWarnings("WeakerAccess")
    public static <T extends RealmModel> void deleteFromRealmById(
            @NonNull final Class<T> inputClass, final long id) {
        Logger.d(TAG, "deleteFromRealmById() called with: inputClass = [" + inputClass + "], id = [" + id + "]");
        Realm instance = Realm.getDefaultInstance();
        try {
            // find the object by id and delete it on cascade
            deleteCascade(instance.where(inputClass).equalTo("id", id).findFirst());
        } finally {
            instance.close();
        }
    }

    /**
     * A null or empty list does nothing. The caller must already be inside a transaction on the
     * given instance.
     */
    @SuppressWarnings("WeakerAccess")
    public static <T extends RealmModel> void deleteCascade(
            @NonNull final Realm instance, @Nullable final List<T> inputList) {
        if (ListUtils.isNotEmptyCollection(inputList)) {
            for (T inputObject : inputList) {
                deleteCascade(instance, inputObject);
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static <T extends RealmModel> void deleteCascade(
            @NonNull final Realm instance, @Nullable final T inputObject) {
        if (inputObject == null)
            return;

        T object;
        // The managed flag is taken from the original input before the copy, because it decides
        // how the input itself is deleted at the end.
        boolean isManaged = RealmObject.isManaged(inputObject);
        if (isManaged && RealmObject.isValid(inputObject))
            object = copyObjectProperties(instance, inputObject);
        else
            object = inputObject;

        // inputObject may be deleted, return and break further operation to another time
        if (object == null)
            return;

        // get all declared fields
        Field idField = null;
        // Field values are read from a detached copy, because a managed object serves its values
        // through its accessors rather than its declared fields. The copy is taken with
        // copyFromRealm, so children reached from it are unmanaged too.
        Field[] allFields = object.getClass().getDeclaredFields();
        for (Field field : allFields) {
            try {
                // Only the last @PrimaryKey field seen is kept. It is used at the end to find the
                // stored row of an unmanaged input.
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    idField = field;
                }

                // get field type
                Class<?> fieldType = field.getType();
                // check if has basic field type
                if (fieldType.isPrimitive() ||
                        /* keep a field header as a trace which should not be deleted on cascade */
                        field.isAnnotationPresent(SkipDelete.class) ||
                        field.isAnnotationPresent(Ignore.class))
                /* drop to continue execution of next fields */
                    continue;

                // check if it's a real model class
                if (RealmModel.class.isAssignableFrom(fieldType)) {
                    try {
                        field.setAccessible(true);
                        // get field value
                        Object objectValue = field.get(object);
                        // check if something has been got
                        if (objectValue instanceof RealmModel) {
                            // start cascade delete data
                            deleteCascade(instance, (RealmModel) objectValue);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "delete: RealmObject " + fieldType.getSimpleName(), e);
                    }
                } else if (RealmList.class.isAssignableFrom(fieldType)) {
                    try {
                        field.setAccessible(true);
                        // get field generic type class
                        RealmList listFromField = (RealmList) field.get(object);

                        // The loop stops at the first element that is not a model, so a list of
                        // plain values is never walked past its first element.
                        if (listFromField != null) {
                            // loop through all available elements to delete cascade
                            for (Object elementObject : listFromField) {
                                // make sure the element object is has a real realm model object
                                if (elementObject instanceof RealmModel) {
                                    // start cascade delete data
                                    deleteCascade(instance, (RealmModel) elementObject);
                                } else {
                                    // drop the foreach loop
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "delete: RealmList " + fieldType.getSimpleName(), e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "delete: Exception declared fields loop ", e);
            }
        }

        // The parent is deleted only after its children, while its links are still readable. A
        // managed input is deleted directly. An unmanaged one, including every child reached
        // through the detached copy, is found again by its primary key and that stored row is
        // deleted.
        try {
            if (isManaged) {
                // finally delete the object from db
                RealmObject.deleteFromRealm(inputObject);
            } else if (idField != null) {
                // get type of the primary key if inputObject is unmanaged
                idField.setAccessible(true);
                Class<?> idFieldType = idField.getType();
                // get field: primary key name
                String idFieldName = idField.getName();
                // retrieve idField value
                Object idFieldValue = idField.get(inputObject);

                RealmModel idObject = null;

                // A null key value, or a key type not listed below, leaves idObject null and
                // nothing is deleted.
                if (idFieldValue != null) {
                    // check if so date primary key type
                    if (Date.class.isAssignableFrom(idFieldType)) {
                        idObject = instance.where(inputObject.getClass()).equalTo(idFieldName, (Date) idFieldValue).findFirst();
                    }
                    // check if so data string primary key type
                    else if (String.class.isAssignableFrom(idFieldType)) {
                        idObject = instance.where(inputObject.getClass()).equalTo(idFieldName, (String) idFieldValue).findFirst();
                    }
                    // check if so data double primary key type
                    else if (double.class.isAssignableFrom(idFieldType) || Double.class.isAssignableFrom(idFieldType)) {
                        // The casts unbox the key value, so a boxed key must match the declared
                        // wrapper type exactly or the cast throws and is logged below.
                        idObject = instance.where(inputObject.getClass()).equalTo(idFieldName, (double) idFieldValue).findFirst();
                    }
                    // check if so data float primary key type
                    else if (float.class.isAssignableFrom(idFieldType) || Float.class.isAssignableFrom(idFieldType)) {
                        idObject = instance.where(inputObject.getClass()).equalTo(idFieldName, (float) idFieldValue).findFirst();
                    }
                    // check if so data long primary key type
                    else if (long.class.isAssignableFrom(idFieldType) || Long.class.isAssignableFrom(idFieldType)) {
                        idObject = instance.where(inputObject.getClass()).equalTo(idFieldName, (long) idFieldValue).findFirst();
                    }
                    // check if so data int primary key type
                    else if (int.class.isAssignableFrom(idFieldType) || Integer.class.isAssignableFrom(idFieldType)) {
                        idObject = instance.where(inputObject.getClass()).equalTo(idFieldName, (int) idFieldValue).findFirst();
                    }
                    // check if so data short primary key type
                    else if (short.class.isAssignableFrom(idFieldType) || Short.class.isAssignableFrom(idFieldType)) {
                        idObject = instance.where(inputObject.getClass()).equalTo(idFieldName, (short) idFieldValue).findFirst();
                    }
                    // check if so data boolean primary key type
                    else if (boolean.class.isAssignableFrom(idFieldType) || Boolean.class.isAssignableFrom(idFieldType)) {
                        idObject = instance.where(inputObject.getClass()).equalTo(idFieldName, (boolean) idFieldValue).findFirst();
                    }
                    // check if so byte data primary key type
                    else if (byte.class.isAssignableFrom(idFieldType) || Byte.class.isAssignableFrom(idFieldType)) {
                        idObject = instance.where(inputObject.getClass()).equalTo(idFieldName, (byte) idFieldValue).findFirst();
                    }
                    // check if so data byte[] primary key type
                    else if (byte[].class.isAssignableFrom(idFieldType)) {
                        idObject = instance.where(inputObject.getClass()).equalTo(idFieldName, (byte[]) idFieldValue).findFirst();
                    }
                }

                // delete successfully this object
                if (idObject != null)
                    RealmObject.deleteFromRealm(idObject);
            }
        } catch (Exception e) {
            Log.e(TAG, "delete: Exception end of operation isManaged: " + isManaged, e);
        }
    }

    /**
     * Marks a field whose value should not be deleted on cascade.
     */
    @Retention(RetentionPolicy.RUNTIME)
    /* only applied for field */
    @Target({ElementType.FIELD})
    public @interface SkipDelete {
    }

    /**
     * Method use for: fetch all RealmResults of the given class
     *
     * @param instance  the Realm instance
     * @param classType the Java class type to look inside Realm for the objects
     * @return a {@link Single } of the {@link RealmResults }
     */
    public static <T extends RealmModel> Single<RealmResults<T>> fetchRealmResults(
            @NonNull final Realm instance,
            @NonNull final Class<T> classType) {
        // return realm results
        return Single.create(emitter -> {
            // find all results
            RealmResults<T> realmResults = getLastResult(instance, classType);

            // An empty result is only logged and still emitted as a success. The results stay live
            // and tied to the given instance.
            if (ListUtils.isEmptyCollection(realmResults)) {
                Logger.d(TAG, "fetchRealmResults: " + classType + " result is empty in database");
            }

            emitter.onSuccess(realmResults);
        });
    }

    /**
     * The copy must be taken while the instance is open. A null copy (the object is missing or
     * invalid) fails the Single through requireNonNull. The instance is closed after the copy has
     * been made.
     */
    public static <T extends RealmModel> Single<T> getCopyOfRealmNeededObject(
            @NonNull final OnAsyncGetter<Single<T>, Realm> onAsyncGetter) {
        // return
        return Single.fromCallable(Realm::getDefaultInstance)
                .flatMap(realm ->
                        // calling api to query
                        onAsyncGetter.onGet(realm)
                                // make a copy and set status
                                .flatMap(object -> {
                                    T copy = copyObjectProperties(realm, object);
                                    Objects.requireNonNull(copy);
                                    return Single.just(copy);
                                })
                                // close realm instance
                                .flatMap(object -> {
                                    // close realm instance to avoid app crashing and leakage
                                    closeRealmInstance(realm);

                                    return Single.just(object);
                                })
                                .doOnError(error -> closeRealmInstance(realm)));
    }

    /**
     * The list is copied before the instance is closed, so callers get plain objects that outlive
     * it.
     */
    public static <T extends RealmModel> Single<ArrayList<T>> getCopyOfRealmNeededList(
            @NonNull final OnAsyncGetter<Single<RealmResults<T>>, Realm> onAsyncGetter) {
        // return
        return Single.fromCallable(Realm::getDefaultInstance)
                .flatMap(realm ->
                        // calling api to query
                        onAsyncGetter.onGet(realm)
                                // make a copy and set status
                                .flatMap(results
                                        -> Single.just(copyArrayListProperties(realm, results)))
                                // close realm instance
                                .flatMap(list -> {
                                    // close realm instance to avoid app crashing and leakage
                                    closeRealmInstance(realm);

                                    return Single.just(list);
                                })
                                .doOnError(error -> closeRealmInstance(realm)));
    }

    @Override
    public Completable loadSession(
            @Nullable final SessionManager sessionManager) {
        Logger.d(TAG, "loadSession() called with: sessionManager = [" + sessionManager + "]");
        // add session
        return copyToRealmOrUpdateAsync(sessionManager).ignoreElement();
    }

    @Override
    public Completable loadUser(
            @Nullable final User user) {
        Logger.d(TAG, "loadUser() called with: user = [" + user + "]");
        // add user
        return copyToRealmOrUpdateAsync(user).ignoreElement();
    }

    @Override
    public Completable loadAccount(
            @Nullable final Account account) {
        // add account
        return copyToRealmOrUpdateAsync(account).ignoreElement();
    }

    @Override
    public Completable loadAllEventList(
            @Nullable final RealmList<Event> eventList) {
        // add events
        return copyToRealmOrUpdateAsync(eventList).ignoreElement();
    }

    @Override
    public Completable loadMyEvents(
            @Nullable final RealmMyEvents myEvents) {
        // add my events
        return copyToRealmOrUpdateAsync(myEvents).ignoreElement();
    }

    @Override
    public Completable loadFeaturedEvents(
            @Nullable final RealmFeaturedEvents realmFeaturedEvents) {
        // add featured events
        return copyToRealmOrUpdateAsync(realmFeaturedEvents).ignoreElement();
    }

    public static Single<Realm> getRealmInstance() {
        // returning a live instance of realm
        return Single.create(emitter -> {
            try {
                emitter.onSuccess(Realm.getDefaultInstance());
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Clears every table of the default database inside one transaction.
     */
    @Override
    public Completable deleteAll() {
        return continueWithRealmTransaction(
                object -> object.deleteAll());
    }

    /**
     * Every account with the given id is deleted with its linked objects in a background
     * transaction. No match still completes normally.
     */
    @Override
    public Completable deleteAccount(long accountID) {
        return Completable.create(emitter ->
                // use Realm try with resource statement
                {
                    try (Realm instance = Realm.getDefaultInstance()) {
                        // write data to realm db in a background thread
                        instance.executeTransactionAsync(realm -> {
                                    // find account by account id
                                    RealmResults<Account> accounts = getRealmResultsById(realm, Account.class, accountID);
                                    // check if account has been found
                                    if (ListUtils.isNotEmptyCollection(accounts)) {
                                        deleteCascade(realm, accounts);
                                    }
                                }, emitter::onComplete,
                                error -> emitter.onError(error));
                    }
                });
    }
}
