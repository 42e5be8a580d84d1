/*
 * Singleton that hands out two lazily built, process-wide Moshi instances and parses JSON:API
 * buffers into objects or documents. The parse helpers return null for a null buffer or any
 * failure, logging the failure. getResourceListRecursion walks a paginated JSON:API collection.
 * Each step reads the next link from the previous page's pagination holder, fetches that page
 * through the caller's getter, and appends its resources to one shared list. It recurses until no
 * next link remains. The shorter overloads start the walk with no holder and a fresh list.
 */
package com.drarerex.frame.provider.network.helper;

import androidx.annotation.Nullable;

import com.drarerex.frame.model.entity.jsonapi.FramePaginationHolderModel;
import com.drarerex.frame.model.entity.jsonapi.LinkJsonApiModel;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import moe.banana.jsonapi2.ArrayDocument;
import moe.banana.jsonapi2.JsonBuffer;
import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.ResourceAdapterFactory;
import moe.banana.jsonapi2.ResourceIdentifier;

public class FrameMoshiHelper {

    private static final String TAG = "FrameMoshiHelper";

    /**
     * Static, so every FrameMoshiHelper instance, subclasses included, shares the same cached
     * Moshi objects.
     */
    private static Moshi moshi;

    private static Moshi moshiCustom;

    private static FrameMoshiHelper instance;

    protected FrameMoshiHelper() {
    }

    public static synchronized FrameMoshiHelper getInstance() {
        if (instance == null) {
            instance = new FrameMoshiHelper();
        }

        return instance;
    }

    /**
     * Only the factory passed on the first call is used; later calls return the cached Moshi
     * whatever factory they pass. KotlinJsonAdapterFactory goes last, so the resource adapters
     * take precedence.
     */
    public synchronized Moshi getMoshiInstance(ResourceAdapterFactory resourceAdapterFactory) {
        if (moshi == null) {
            moshi = new Moshi.Builder()
                    .add(resourceAdapterFactory)
                    .addLast(new KotlinJsonAdapterFactory())
                    .build();
        }

        return moshi;
    }

    /**
     * Has no JSON:API resource factory, for plain Kotlin models.
     */
    public synchronized Moshi getMoshiCustomInstance() {
        if (moshiCustom == null) {
            moshiCustom = new Moshi.Builder()
                    .addLast(new KotlinJsonAdapterFactory())
                    .build();
        }

        return moshiCustom;
    }

    //using moshi parse json to object with objectOnGet
    @Nullable
    public <T> T getObjectFromJsonBuffer(JsonBuffer<?> jsonBuffer,
                                         Class<T> type,
                                         OnAsyncGetter<JsonAdapter<T>, Class<T>> objectOnGet) {
        // A null buffer returns null without calling the adapter getter.
        if (jsonBuffer == null)
            return null;
        try {
            // Exceptions from the getter or from parsing both end as null, which callers cannot
            // tell apart from a null buffer.
            return jsonBuffer.parse(objectOnGet.onGet(type));
        } catch (Exception e) {
            Logger.e(TAG, "getObjectFromJsonBuffer: ", e);
            return null;
        }
    }

    @Nullable
    public <T extends ResourceIdentifier, OD extends ObjectDocument<T>> OD getObjectDocumentFromJsonBuffer(JsonBuffer<?> jsonBuffer,
                                                                                                           OnAsyncGetter<JsonAdapter<OD>, Void> objectDocumentOnGet) {
        if (jsonBuffer == null)
            return null;
        try {
            return jsonBuffer.parse(objectDocumentOnGet.onGet());
        } catch (Exception e) {
            Logger.e(TAG, "getObjectDocumentFromJsonBuffer: ", e);
            return null;
        }
    }

    @Nullable
    public <T extends ResourceIdentifier, AD extends ArrayDocument<T>> AD getArrayDocumentFromJsonBuffer(JsonBuffer<?> jsonBuffer,
                                                                                                         OnAsyncGetter<JsonAdapter<AD>, Void> arrayDocumentOnGet) {
        if (jsonBuffer == null)
            return null;
        try {
            return jsonBuffer.parse(arrayDocumentOnGet.onGet());
        } catch (Exception e) {
            Logger.e(TAG, "getArrayDocumentFromJsonBuffer: ", e);
            return null;
        }
    }

    /**
     * Entry point that fails on the first page error, since ignoreError defaults to false.
     */
    public <T extends ResourceIdentifier, L extends Collection<T>, AD extends ArrayDocument<T>, PH extends FramePaginationHolderModel<L, ?, ?, ?>> Single<List<T>> getResourceListRecursion(String url,
                                                                                                                                                                                      OnAsyncGetter<Single<AD>, String> arrayDocumentObjectOnGet,
                                                                                                                                                                                      OnAsyncGetter<PH, AD> ohModelOnGet) {
        return getResourceListRecursion(url, arrayDocumentObjectOnGet, ohModelOnGet, false);
    }

    public <T extends ResourceIdentifier, L extends Collection<T>, AD extends ArrayDocument<T>, PH extends FramePaginationHolderModel<L, ?, ?, ?>> Single<List<T>> getResourceListRecursion(String baseUrl,
                                                                                                                                                                                      OnAsyncGetter<Single<AD>, String> arrayDocumentObjectOnGet,
                                                                                                                                                                                      OnAsyncGetter<PH, AD> ohModelOnGet,
                                                                                                                                                                                      boolean ignoreError) {
        // A null holder marks the first step, which fetches baseUrl as given into a new list.
        return getResourceListRecursion(baseUrl, arrayDocumentObjectOnGet, ohModelOnGet, ignoreError, null, new ArrayList<>());
    }

    public <T extends ResourceIdentifier, L extends Collection<T>, AD extends ArrayDocument<T>, PH extends FramePaginationHolderModel<L, ?, ?, ?>> Single<List<T>> getResourceListRecursion(String baseUrl,
                                                                                                                                                                                      OnAsyncGetter<Single<AD>, String> arrayDocumentObjectOnGet,
                                                                                                                                                                                      OnAsyncGetter<PH, AD> ohModelOnGet,
                                                                                                                                                                                      boolean ignoreError,
                                                                                                                                                                                      @Nullable PH ohModel,
                                                                                                                                                                                      List<T> list) {
        return Single
                .create((SingleOnSubscribe<String>) emitter -> {
                    // First step: the URL to fetch is baseUrl itself.
                    if (ohModel == null) {
                        emitter.onSuccess(baseUrl);
                    } else {
                        final LinkJsonApiModel linkJsonApiModel = ohModel.getLinkJsonApi();
                        if (linkJsonApiModel != null) {
                            final String next = linkJsonApiModel.getNext();
                            if (TextUtilsFrame.isNotEmpty(next)) {
                                // The next link is appended to baseUrl with its query removed; for
                                // example baseUrl "v1/items?size=10" and next "?page=2" give
                                // "v1/items?page=2". An empty baseUrl leaves the next link alone.
                                final String preNext = TextUtilsFrame.isNotEmpty(baseUrl) ? baseUrl.split("\\?")[0] : baseUrl;
                                emitter.onSuccess(preNext + next);
                                return;
                            }
                        }
                        // With no links or an empty next link, the empty string signals that
                        // paging is done.
                        emitter.onSuccess("");
                    }
                })
                .flatMap((Function<String, SingleSource<List<T>>>) nextUrl -> {
                    // Ends the recursion by emitting everything gathered so far.
                    if (!TextUtilsFrame.isNotEmpty(nextUrl)) {
                        return Single.just(list);
                    }
                    return arrayDocumentObjectOnGet.onGet(nextUrl)
                            .flatMap((Function<AD, SingleSource<List<T>>>) arrayDocument -> {
                                // The holder is built from the page just fetched; its next link
                                // drives the following step.
                                final PH newOhModel = ohModelOnGet.onGet(arrayDocument);
                                // A page with no resources adds nothing, but paging still
                                // continues if it has a next link.
                                if (ListUtils.isNotEmpty((Collection<?>) arrayDocument))
                                    list.addAll(arrayDocument);
                                // Passes the same list and the original baseUrl, so all pages fill
                                // one list and each next link is joined to the same base.
                                return getResourceListRecursion(baseUrl, arrayDocumentObjectOnGet, ohModelOnGet, ignoreError, newOhModel, list);
                            });
                })
                .onErrorResumeNext(e -> {
                    // Every recursion level has this handler. If the third page fails with
                    // ignoreError set, the innermost level returns the list holding the first two
                    // pages and outer levels pass it up. Without ignoreError, the error is logged
                    // again at each level on its way out.
                    Logger.e(TAG, "getResourceListRecursion: ", e);
                    return ignoreError ? Single.just(list) : Single.error(e);
                });
    }
}
