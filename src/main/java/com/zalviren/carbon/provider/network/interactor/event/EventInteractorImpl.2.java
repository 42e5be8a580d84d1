package com.zalviren.carbon.provider.network.interactor.event;

import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.jsonapi.ItemJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.MidiEventJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionJsonApi;
import com.zalviren.carbon.model.entity.realtime.BadgeIdsRealtime;
import com.zalviren.carbon.model.response.CarbonArrayDocument;
import com.zalviren.carbon.model.response.CarbonBaseDocumentResponse;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;
import com.drarerex.frame.provider.widget.OnAsyncGetter;

import io.reactivex.Completable;
import io.reactivex.Single;
import java.util.List;

public class EventInteractorImpl implements EventInteractor {

    private Single<List<MidiEventJsonApi>> getWholeMyEventListJsonApi() {
        return Single.fromCallable(() -> "v4/events/attended")
                .flatMap((url) -> getWholeMyEventListFromUrl(url));
    }

    private Single<List<SessionJsonApi>> getWholeSessionListJsonApi(final long eventId, final long schedulerId, long eventLastSync) {
        // Built at subscription time. For example, eventId 12 and schedulerId 3 give
        // "v4/events/12/components/3/sessions" before the last-sync adjustment.
        return Single.fromCallable(() -> String.format("v4/events/%1$s/components/%2$s/sessions", eventId, schedulerId))
                .flatMap((url) -> EventHelper.getTimestampDifferenceUrl(url, eventLastSync))
                .flatMap((url) -> getWholeSessionListFromUrl(eventId, schedulerId, url));
    }

    private Single<List<ItemJsonApi>> getWholeUnknownItemListJsonApi(final long eventId, String eventLastSync) {
        // The first getter supplies the base path; the second loads one document for the timestamp
        // string it is given.
        return EventHelper.getWholeUnknownChildListJsonApi(eventLastSync,
                new OnAsyncGetter<String, String>() {
                    @Override
                    public String onGet() {
                        // For example, eventId 7 gives "v4/events/7/items".
                        return String.format("v4/events/%1$s/items", eventId);
                    }
                },
                new OnAsyncGetter<String, Single<CarbonArrayDocument<ItemJsonApi>>>() {
                    @Override
                    public Single<CarbonArrayDocument<ItemJsonApi>> onGet(String timeStamp) {
                        return getUnknownItemListJsonApi(timeStamp);
                    }
                });
    }

    private Single<List<SessionJsonApi>> getWholeUnknownSessionListJsonApi(final long eventId, String eventLastSync) {
        return EventHelper.getWholeUnknownChildListJsonApi(eventLastSync,
                new OnAsyncGetter<String, String>() {
                    @Override
                    public String onGet() {
                        return String.format("v4/events/%1$s/sessions", eventId);
                    }
                },
                new OnAsyncGetter<String, Single<CarbonArrayDocument<SessionJsonApi>>>() {
                    @Override
                    public Single<CarbonArrayDocument<SessionJsonApi>> onGet(String timeStamp) {
                        return getUnknownSessionListJsonApi(timeStamp);
                    }
                });
    }

    private Completable handleAccessAttemptResponse(CarbonBaseDocumentResponse jsonApiResponse) {
        // Only the presence of a first error meta decides failure. Its code, title and message
        // travel in the OnPurposeException.
        if (jsonApiResponse.getFirstErrorMetaJsonApi() != null) {
            return Completable.error(new OnPurposeException(jsonApiResponse.getRetCode(),
                    jsonApiResponse.getRetTitle(),
                    jsonApiResponse.getRetMessage()));
        }

        return Completable.complete();
    }

    private Completable handleBadgeIdsRealtimeTask(BadgeIdsRealtime realtime,
                                                   int actionType) {
        // The callable runs on each subscription, so every subscriber gets a fresh value to apply
        // with the same actionType.
        return Single
                .fromCallable(new BadgeIdsRealtimeCallable(realtime))
                .flatMapCompletable((badgeIdsRealtime) -> applyBadgeIdsRealtime(actionType, badgeIdsRealtime));
    }

    private Single<List<Item>> handleItemListResponse(List<ItemJsonApi> items) {
        // This overload always passes -1L. Callers needing another value must use the full
        // overload.
        return handleItemListResponse(items, -1L);
    }

    private Single<List<Session>> handleSessionListResponse(List<SessionJsonApi> sessions) {
        // This overload always passes -1L and false.
        return handleSessionListResponse(sessions, -1L, false);
    }

}
