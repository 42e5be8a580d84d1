/*
 * Stored as a Realm object whose fields SerializedName maps from snake_case JSON keys. The chat,
 * Q&A and poll flags are answered straight from their enabled fields. The custom tab flag also
 * needs at least one tab. getComponent looks up the stored Component by componentId.
 */
package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;
import com.zalviren.carbon.model.base.AttendeeInteractionItem;
import com.zalviren.carbon.model.base.ComponentChild;
import com.zalviren.carbon.model.base.StreamItem;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * The live stream of a live stream component, with the tools shown beside the player.
 * providerTypeOfStream tells which player plays streamUrl.
 */
public class LiveStream extends RealmObject implements AttendeeInteractionItem, StreamItem, ComponentChild {

    @PrimaryKey
    private long id;
    @SerializedName("component_id")
    private long componentId;
    private String name;
    @SerializedName("stream_url")
    private String streamUrl;
    @SerializedName("provider_type_of_stream")
    private String providerTypeOfStream;
    @SerializedName("is_chat_enabled")
    private boolean isChatEnabled;
    @SerializedName("is_qa_enabled")
    private boolean isQaEnabled;
    @SerializedName("is_polling_enabled")
    private boolean isPollingEnabled;
    @SerializedName("is_custom_tab_enabled")
    private boolean isCustomTabEnabled;
    /**
     * Has no initializer, so it stays null when the JSON leaves it out; getCustomTabs can then
     * return null.
     */
    @SerializedName("custom_tabs")
    private RealmList<CustomTab> customTabs;

    public LiveStream() {
    }

    public long getId() {
        return id;
    }

    @Override
    public long getComponentId() {
        return componentId;
    }

    @Override
    public Component getComponent() {
        return RealmLookup.copyById(Component.class, componentId);
    }

    public String getProviderTypeOfStream() {
        return providerTypeOfStream;
    }

    @Override
    public String getStreamUrl() {
        return streamUrl;
    }

    public List<CustomTab> getCustomTabs() {
        return customTabs;
    }

    /**
     * The stream's name serves as the title of the interaction screens.
     */
    @Override
    public String getInteractorTitle() {
        return name;
    }

    @Override
    public boolean isChatActive() {
        return isChatEnabled;
    }

    @Override
    public boolean isQandAActive() {
        return isQaEnabled;
    }

    @Override
    public boolean isPollActive() {
        return isPollingEnabled;
    }

    /**
     * Active only when enabled and at least one tab is there to open.
     */
    @Override
    public boolean isCustomTabActive() {
        // Example: enabled with a null or empty tab list gives false; enabled with one tab gives
        // true.
        return isCustomTabEnabled && customTabs != null && !customTabs.isEmpty();
    }
}
