/*
 * Declares paired accessors for a settings record, with a long id, a String display method and
 * eight boolean flags, each read through its realmGet$ method and written through its matching
 * realmSet$ method.
 */
package io.realm;

public interface com_zalviren_carbon_model_entity_SettingsRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public boolean realmGet$isSessionReminderEnabled();
    public void realmSet$isSessionReminderEnabled(boolean value);
    public boolean realmGet$isAnonymousReviewEnabled();
    public void realmSet$isAnonymousReviewEnabled(boolean value);
    public boolean realmGet$isRatingsEnabled();
    public void realmSet$isRatingsEnabled(boolean value);
    public boolean realmGet$isReviewEnabled();
    public void realmSet$isReviewEnabled(boolean value);
    public boolean realmGet$isViewerCountEnabled();
    public void realmSet$isViewerCountEnabled(boolean value);
    public boolean realmGet$showParticipantsOnAgenda();
    public void realmSet$showParticipantsOnAgenda(boolean value);
    /**
     * displayMethod is the only reference-typed value here, so it is the only accessor pair that
     * can pass or return null; every other value is a primitive.
     */
    public String realmGet$displayMethod();
    public void realmSet$displayMethod(String value);
    public boolean realmGet$isHidden();
    public void realmSet$isHidden(boolean value);
    public boolean realmGet$showAverageRating();
    public void realmSet$showAverageRating(boolean value);
}
