/*
 * Supplies JSON:API parsing to the network layer as one shared helper built on FrameMoshiHelper.
 * Each public parsing method hands the matching inherited method a callback that builds the
 * adapter for the target shape. The three shapes are a document whose data is a list, a document
 * whose data is one resource, and a single object of a given class. The paging methods likewise
 * pass a callback that wraps each fetched page in a PaginationHolder. getMoshiInstance registers
 * the application's resource classes with a ResourceAdapterFactory so that Moshi can map JSON:API
 * resources onto them.
 */
package com.zalviren.carbon.provider.network.helper;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.jsonapi.AccountJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.AttendeeJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.BadgeJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.BannerJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.CommentJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.ComponentJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.ConnectionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.ContentDataJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.EventAppJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.EventJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.EventLocationJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.ItemExchangeJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.ItemExchangeRateJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.ItemJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.ItemRateJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MapRegionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MeetingJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MidiEventJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MiniAttendeeJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MiniEventJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MiniUserJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.model.entity.jsonapi.PostJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.PropertyGroupJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.PropertyJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.QrItemJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.QuestionAndAnswerJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.QuestionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.QuestionUserJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.RegionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionConflictJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeJoinJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeRateJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionJoinJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionRateJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SocialAccountJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.TrackJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.UserJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.VideoRoomJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.WallUserSpecificJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.WebItemJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.base.Unknown;
import com.zalviren.carbon.model.response.CarbonArrayDocument;
import com.zalviren.carbon.model.response.CarbonObjectDocument;
import com.drarerex.frame.provider.network.helper.FrameMoshiHelper;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import io.reactivex.Single;

import java.util.List;

import moe.banana.jsonapi2.JsonBuffer;
import moe.banana.jsonapi2.ResourceAdapterFactory;
import moe.banana.jsonapi2.ResourceIdentifier;

/**
 * The two- and three-argument forms this class calls are inherited from FrameMoshiHelper. This
 * subclass only chooses the adapters, the pagination wrapper and the registered resource types.
 */
public class MoshiHelper extends FrameMoshiHelper {
    private static final String TAG = "MoshiHelper";
    private static MoshiHelper instance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     * Nothing resets it.
     */
    public static MoshiHelper getInstance() {
        if (instance == null)
            instance = new MoshiHelper();

        return instance;
    }

    /**
     * Parses a buffered JSON:API payload as a document whose primary data is a list. T is fixed by
     * the caller's assignment, so the resources in the buffer must really be instances of T. The
     * result may be null.
     */
    @Nullable
    public <T extends ResourceIdentifier> CarbonArrayDocument<T> getArrayDocumentFromJsonBuffer(JsonBuffer<?> jsonBuffer) {
        return getArrayDocumentFromJsonBuffer(jsonBuffer, new OnAsyncGetter<JsonAdapter<CarbonArrayDocument<T>>, Void>() {
            @Override
            public JsonAdapter<CarbonArrayDocument<T>> onGet() {
                // A new adapter is built each time the inherited method asks the callback for one.
                return new ArrayDocumentJsonApiAdapter<>();
            }
        });
    }

    /**
     * Works like the array form, but for a document whose primary data is a single resource of
     * type T.
     */
    @Nullable
    public <T extends ResourceIdentifier> CarbonObjectDocument<T> getObjectDocumentFromJsonBuffer(JsonBuffer<?> jsonBuffer) {
        return getObjectDocumentFromJsonBuffer(jsonBuffer, new OnAsyncGetter<JsonAdapter<CarbonObjectDocument<T>>, Void>() {
            @Override
            public JsonAdapter<CarbonObjectDocument<T>> onGet() {
                return new ObjectDocumentJsonApiAdapter<>();
            }
        });
    }

    /**
     * The getter takes a String, starting from resource, and returns the request for one page. The
     * callback below wraps every page document in a PaginationHolder before the inherited overload
     * builds the combined Single<List<T>>.
     */
    public <T extends ResourceIdentifier> Single<List<T>> getResourceListRecursion(String resource,
                                                                                   OnAsyncGetter<Single<CarbonArrayDocument<T>>, String> getter) {
        return getResourceListRecursion(resource, getter, new OnAsyncGetter<PaginationHolder<CarbonArrayDocument<T>>, CarbonArrayDocument<T>>() {
            @Override
            public PaginationHolder<CarbonArrayDocument<T>> onGet(CarbonArrayDocument<T> document) {
                // The holder keeps the page document together with the meta and link sections read
                // from that same document.
                return new PaginationHolder<>(document, document.getMetaJsonApi(), document.getLinkJsonApi());
            }
        });
    }

    /**
     * Builds the same pagination callback as the two-argument form. collectAll is forwarded
     * unchanged to the inherited overload, and the shown code gives it no meaning of its own.
     */
    public <T extends ResourceIdentifier> Single<List<T>> getResourceListRecursion(String resource,
                                                                                   OnAsyncGetter<Single<CarbonArrayDocument<T>>, String> getter,
                                                                                   boolean collectAll) {
        return getResourceListRecursion(resource, getter, new OnAsyncGetter<PaginationHolder<CarbonArrayDocument<T>>, CarbonArrayDocument<T>>() {
            @Override
            public PaginationHolder<CarbonArrayDocument<T>> onGet(CarbonArrayDocument<T> document) {
                return new PaginationHolder<>(document, document.getMetaJsonApi(), document.getLinkJsonApi());
            }
        }, collectAll);
    }

    /**
     * Parses a buffer into one object of class cls, using an ObjectJsonApiAdapter made for that
     * class. The result may be null.
     */
    @Nullable
    public <T> T getObjectFromJsonBuffer(JsonBuffer<?> jsonBuffer, Class<T> cls) {
        return getObjectFromJsonBuffer(jsonBuffer, cls, new OnAsyncGetter<JsonAdapter<T>, Class<T>>() {
            @Override
            public JsonAdapter<T> onGet(Class<T> cls) {
                // The class arrives as the callback argument, so the adapter is built for whatever
                // class the inherited method passes back.
                return new ObjectJsonApiAdapter<>(cls);
            }
        });
    }

    /**
     * Builds a new ResourceAdapterFactory on each call and hands it to the inherited
     * getMoshiInstance. The method is synchronized, so concurrent callers enter one at a time. A
     * new JSON:API entity class needs an add call in this list before the factory knows about it.
     */
    public synchronized Moshi getMoshiInstance() {
        return super.getMoshiInstance(ResourceAdapterFactory.builder()
                .add(Unknown.class)
                .add(AttendeeJsonApi.class)
                .add(UserJsonApi.class)
                .add(BadgeJsonApi.class)
                .add(AccountJsonApi.class)
                .add(ConnectionJsonApi.class)
                .add(EventJsonApi.class)
                .add(MidiEventJsonApi.class)
                .add(MiniEventJsonApi.class)
                .add(EventAppJsonApi.class)
                .add(BannerJsonApi.class)
                .add(EventLocationJsonApi.class)
                .add(SessionExchangeJoinJsonApi.class)
                .add(SessionJoinJsonApi.class)
                .add(SessionConflictJsonApi.class)
                .add(SessionExchangeRateJsonApi.class)
                .add(SessionRateJsonApi.class)
                .add(SessionExchangeJsonApi.class)
                .add(SessionJsonApi.class)
                .add(PropertyGroupJsonApi.class)
                .add(PropertyJsonApi.class)
                .add(RegionJsonApi.class)
                .add(MapRegionJsonApi.class)
                .add(TrackJsonApi.class)
                .add(QuestionAndAnswerJsonApi.class)
                .add(QuestionJsonApi.class)
                .add(QuestionUserJsonApi.class)
                .add(ItemJsonApi.class)
                .add(ContentDataJsonApi.class)
                .add(ItemExchangeJsonApi.class)
                .add(ItemExchangeRateJsonApi.class)
                .add(ItemRateJsonApi.class)
                .add(PostJsonApi.class)
                .add(MiniUserJsonApi.class)
                .add(CommentJsonApi.class)
                .add(MiniAttendeeJsonApi.class)
                .add(WallUserSpecificJsonApi.class)
                .add(MeetingJsonApi.class)
                .add(VideoRoomJsonApi.class)
                .add(QrItemJsonApi.class)
                .add(WebItemJsonApi.class)
                .add(ComponentJsonApi.class)
                .add(SocialAccountJsonApi.class)
                .build());
    }
}
