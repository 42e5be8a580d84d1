/*
 * Maps a `components` JSON:API resource of an event: type and feature type ids, a name, an order
 * value and a nested settings object. The settings are a plain object attribute decoded field by
 * field, not a linked resource, so they carry no id or type. Each flag in them stays false when
 * its attribute is missing.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "components")
public class ComponentJsonApi extends Resource {

    @Json(name = "event_id")
    private long eventId;

    /**
     * Kept as the raw int the API sends; nothing here checks its range.
     */
    @Json(name = "type_id")
    private int typeId;

    @Json(name = "feature_type_id")
    private int featureTypeId;

    @Json(name = "name")
    private String name;

    @Json(name = "order_value")
    private int orderValue;

    /**
     * Null when the resource has no settings attribute, so callers reading a flag through
     * getSettings must check for null first.
     */
    @Json(name = "settings")
    private SettingsJsonApi settings;

    public long getEventId() {
        return eventId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getFeatureTypeId() {
        return featureTypeId;
    }

    public String getName() {
        return name;
    }

    public int getOrderValue() {
        return orderValue;
    }

    public SettingsJsonApi getSettings() {
        return settings;
    }

    /**
     * The component's switches, an object attribute.
     */
    public static class SettingsJsonApi {

        @Json(name = "is_session_reminder_enabled")
        private boolean isSessionReminderEnabled;

        @Json(name = "is_anonymous_review_enabled")
        private boolean isAnonymousReviewEnabled;

        @Json(name = "is_ratings_enabled")
        private boolean isRatingsEnabled;

        @Json(name = "is_review_enabled")
        private boolean isReviewEnabled;

        @Json(name = "is_viewer_count_enabled")
        private boolean isViewerCountEnabled;

        @Json(name = "show_participants_on_agenda")
        private boolean showParticipantsOnAgenda;

        /**
         * A plain string rather than an enum, so a value the app does not know still parses.
         */
        @Json(name = "display_method")
        private String displayMethod;

        /**
         * False both when the component is shown and when the attribute is absent.
         */
        @Json(name = "is_hidden")
        private boolean isHidden;

        @Json(name = "show_average_rating")
        private boolean showAverageRating;

        /**
         * Each getter returns the decoded attribute as is, with no fallback or combination of
         * flags.
         */
        public boolean isSessionReminderEnabled() {
            return isSessionReminderEnabled;
        }

        public boolean isAnonymousReviewEnabled() {
            return isAnonymousReviewEnabled;
        }

        public boolean isRatingsEnabled() {
            return isRatingsEnabled;
        }

        public boolean isReviewEnabled() {
            return isReviewEnabled;
        }

        public boolean isViewerCountEnabled() {
            return isViewerCountEnabled;
        }

        public boolean isShowParticipantsOnAgenda() {
            return showParticipantsOnAgenda;
        }

        public String getDisplayMethod() {
            return displayMethod;
        }

        public boolean isHidden() {
            return isHidden;
        }

        public boolean isShowAverageRating() {
            return showAverageRating;
        }
    }
}
