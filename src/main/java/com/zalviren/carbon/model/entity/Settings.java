/*
 * The Realm-stored settings of one component, built by fromJsonApi and keyed by the component's
 * id, so settings and component share an id. The class implements Realm's proxy interface itself.
 * The public getters read through the realmGet$ accessors instead of the fields, so a subclass
 * that overrides those accessors supplies the values, while on a plain instance the accessors fall
 * back to the fields. Some fields, such as displayMethod and showAverageRating, can be reached
 * only through these accessors.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.ComponentJsonApi;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_zalviren_carbon_model_entity_SettingsRealmProxyInterface;

/**
 * The settings of one component (visibility, reminders, ratings and reviews). Field names are the
 * stored names that queries use, e.g. "settings.isHidden" on Component.
 */
public class Settings extends RealmObject implements com_zalviren_carbon_model_entity_SettingsRealmProxyInterface {

    @PrimaryKey
    private long id;
    private boolean isSessionReminderEnabled;
    private boolean isAnonymousReviewEnabled;
    private boolean isRatingsEnabled;
    private boolean isReviewEnabled;
    private boolean isViewerCountEnabled;
    private boolean showParticipantsOnAgenda;
    private String displayMethod;
    private boolean isHidden;
    private boolean showAverageRating;

    public Settings() {
    }

    /**
     * The settings of component componentId, stored under the component's id; null without any.
     */
    static Settings fromJsonApi(long componentId, ComponentJsonApi.SettingsJsonApi jsonApi) {
        // When the payload has no settings the result is null, not a row of false flags.
        if (jsonApi == null) return null;
        Settings settings = new Settings();
        // The id is the component id passed in, not an id from the payload. For component 42, the
        // settings are stored under 42.
        settings.id = componentId;
        settings.isSessionReminderEnabled = jsonApi.isSessionReminderEnabled();
        settings.isAnonymousReviewEnabled = jsonApi.isAnonymousReviewEnabled();
        settings.isRatingsEnabled = jsonApi.isRatingsEnabled();
        settings.isReviewEnabled = jsonApi.isReviewEnabled();
        settings.isViewerCountEnabled = jsonApi.isViewerCountEnabled();
        settings.showParticipantsOnAgenda = jsonApi.isShowParticipantsOnAgenda();
        settings.displayMethod = jsonApi.getDisplayMethod();
        settings.isHidden = jsonApi.isHidden();
        settings.showAverageRating = jsonApi.isShowAverageRating();
        return settings;
    }

    public long getId() {
        // Reads through realmGet$id rather than the field, as every public getter here does.
        return realmGet$id();
    }

    public boolean isSessionReminderEnabled() {
        return realmGet$isSessionReminderEnabled();
    }

    public boolean isAnonymousReviewEnabled() {
        return realmGet$isAnonymousReviewEnabled();
    }

    public boolean isReviewEnabled() {
        return realmGet$isReviewEnabled();
    }

    public boolean isRatingsEnabled() {
        return realmGet$isRatingsEnabled();
    }

    public boolean isHidden() {
        return realmGet$isHidden();
    }

    @Override
    public long realmGet$id() {
        // On this class the accessors read and write the field directly. Each realmSet$ below
        // likewise stores its value on this instance with no check.
        return id;
    }

    @Override
    public void realmSet$id(long value) {
        id = value;
    }

    @Override
    public boolean realmGet$isSessionReminderEnabled() {
        return isSessionReminderEnabled;
    }

    @Override
    public void realmSet$isSessionReminderEnabled(boolean value) {
        isSessionReminderEnabled = value;
    }

    @Override
    public boolean realmGet$isAnonymousReviewEnabled() {
        return isAnonymousReviewEnabled;
    }

    @Override
    public void realmSet$isAnonymousReviewEnabled(boolean value) {
        isAnonymousReviewEnabled = value;
    }

    @Override
    public boolean realmGet$isRatingsEnabled() {
        return isRatingsEnabled;
    }

    @Override
    public void realmSet$isRatingsEnabled(boolean value) {
        isRatingsEnabled = value;
    }

    @Override
    public boolean realmGet$isReviewEnabled() {
        return isReviewEnabled;
    }

    @Override
    public void realmSet$isReviewEnabled(boolean value) {
        isReviewEnabled = value;
    }

    @Override
    public boolean realmGet$isViewerCountEnabled() {
        return isViewerCountEnabled;
    }

    @Override
    public void realmSet$isViewerCountEnabled(boolean value) {
        isViewerCountEnabled = value;
    }

    @Override
    public boolean realmGet$showParticipantsOnAgenda() {
        return showParticipantsOnAgenda;
    }

    @Override
    public void realmSet$showParticipantsOnAgenda(boolean value) {
        showParticipantsOnAgenda = value;
    }

    /**
     * displayMethod is passed through as the payload's string, and nothing here checks its value.
     */
    @Override
    public String realmGet$displayMethod() {
        return displayMethod;
    }

    @Override
    public void realmSet$displayMethod(String value) {
        displayMethod = value;
    }

    @Override
    public boolean realmGet$isHidden() {
        // This value backs the public isHidden getter. There is no public setter, so code outside
        // the class can change it only through realmSet$isHidden.
        return isHidden;
    }

    @Override
    public void realmSet$isHidden(boolean value) {
        isHidden = value;
    }

    @Override
    public boolean realmGet$showAverageRating() {
        return showAverageRating;
    }

    @Override
    public void realmSet$showAverageRating(boolean value) {
        showAverageRating = value;
    }
}
