/*
 * Opens the target of a link item or a URL item from the UI. An internal link of type "item" is
 * fetched through ListItemHelper and handed, as a CustomDetailToolbarFragment, to the caller's
 * item opener; one of type "session" is fetched through SessionHelper and handed to the agenda
 * opener as an AgendaDetailToolbarFragment. Any other link with a non-empty URL goes through
 * openUrlItem, which picks the in-app browser or the system handler and shows a snackbar when the
 * URL is empty. Failures of the link path surface as Completable errors for the subscriber to
 * handle.
 */
package com.zalviren.carbon.provider.helper;

import android.content.Context;

import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.InternalLinkItem;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.OpenUrlItem;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.pages.events.agendadetail.AgendaDetailToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.customdetail.CustomDetailToolbarFragment;
import com.drarerex.frame.provider.manager.DialogManager;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

import io.reactivex.Completable;
import io.reactivex.Single;

public class OpenUrlItemHelper {
    private static final String TAG = "OpenUrlItemHelper";

    /**
     * Adapts the item opener so that an Item produced by ListItemHelper.openItem reaches it as a
     * built detail fragment carrying the given timezone and event id.
     */
    private static OnAsyncSetter<Item> createOpenItemAsyncSetter(OnAsyncSetter<CustomDetailToolbarFragment> itemDetailOpener, String timezone, long eventId) {
        return new OnAsyncSetter<Item>() {
            @Override
            public void onObjectResult(Item item) {
                itemDetailOpener.onObjectResult(new CustomDetailToolbarFragment.Builder()
                        .item(item)
                        .timezone(timezone)
                        .eventId(eventId)
                        .build());
            }
        };
    }

    /**
     * Looked up on every call from HomeActivity's controller component rather than cached.
     */
    private static EventInteractor getEventInteractor() {
        return HomeActivity.getHomeControllerComponent().eventInteractor();
    }

    /**
     * The class-level lock covers only building the Completable; all the lookups run later, when
     * it is subscribed.
     */
    public static synchronized Completable openInternalLinkItem(Context context,
                                                                OpenUriProvider openUriProvider,
                                                                InternalLinkItem item,
                                                                OnAsyncSetter<CustomDetailToolbarFragment> itemDetailOpener,
                                                                OnAsyncSetter<AgendaDetailToolbarFragment> agendaDetailOpener) {
        return Single.fromCallable(() -> item)
                .flatMapCompletable(linkItem -> {
                    long id = linkItem.getTargetId();
                    String type = linkItem.getTargetType();
                    // Comparing on the literal makes a null target type fall through to the URL
                    // check instead of throwing.
                    if ("item".equals(type)) {
                        return RealmInteractorImpl.getRealmInstance().flatMapCompletable(realm -> {
                            Event insideEvent = EventHelper.getInsideEvent(realm);
                            // When no current event is found, -1 is passed as the event id.
                            return ListItemHelper.getLinkedItem(getEventInteractor(),
                                    insideEvent != null ? insideEvent.getId() : -1, id)
                                    .flatMapCompletable(item1 -> {
                                        // The item opens only if its component resolves in this
                                        // Realm and the component's event has a non-empty
                                        // timezone; every other case ends in the error below.
                                        Component itemComponent = item1.getComponent(realm);
                                        if (itemComponent != null) {
                                            long eventId = itemComponent.getEventId();
                                            String timezone = EventHelper.getEventTimezone(eventId);
                                            if (TextUtilsFrame.isNotEmpty(timezone)) {
                                                ListItemHelper.openItem(context, openUriProvider, item1,
                                                        createOpenItemAsyncSetter(itemDetailOpener, timezone, eventId));
                                                return Completable.complete();
                                            }
                                        }
                                        return Completable.error(new RuntimeException("Couldn't open internal linked item by id: " + id));
                                    });
                        });
                    } else if ("session".equals(type)) {
                        return RealmInteractorImpl.getRealmInstance().flatMapCompletable(realm -> {
                            Event insideEvent = EventHelper.getInsideEvent(realm);
                            return SessionHelper.getLinkedSession(getEventInteractor(),
                                    insideEvent != null ? insideEvent.getId() : -1, id)
                                    .flatMapCompletable(session -> {
                                        // The fragment is prepared from the link's target id; a
                                        // null fragment turns into an error instead of a call to
                                        // the opener.
                                        AgendaDetailToolbarFragment fragment = SessionHelper.prepareAgendaDetailFragment(id);
                                        if (fragment != null) {
                                            agendaDetailOpener.onObjectResult(fragment);
                                            return Completable.complete();
                                        }
                                        return Completable.error(new RuntimeException("Couldn't open internal linked session by id: " + id));
                                    });
                        });
                    } else if (TextUtilsFrame.isNotEmpty(linkItem.getUrl())) {
                        openUrlItem(context, openUriProvider, linkItem);
                        return Completable.complete();
                    } else {
                        // No known target type and no URL leaves nothing to open, so the
                        // subscriber gets an error naming the type, id and URL.
                        return Completable.error(new NullPointerException("Couldn't open internal internalLinkItem " +
                                "with type:" + item.getTargetType() +
                                " targetId:" + item.getTargetId() +
                                " targetUrl:" + item.getUrl()));
                    }
                });
    }

    /**
     * Uses the item's own URL as the target.
     */
    public static synchronized void openUrlItem(Context context, OpenUriProvider openUriProvider, OpenUrlItem item) {
        openUrlItem(context, openUriProvider, item, item.getUrl());
    }

    public static synchronized void openUrlItem(Context context, OpenUriProvider openUriProvider, OpenUrlItem item, String targetUrl) {
        if (TextUtilsFrame.isNotEmpty(targetUrl)) {
            // The substring check also matches https; the in-app browser is used only when the
            // item asks for the "inApp" platform, otherwise the static openUri handles the URL.
            if (targetUrl.contains("http") && "inApp".equals(item.getWebPlatform())) {
                openUriProvider.openInAppBrowser(targetUrl);
            } else {
                OpenUriProvider.openUri(context, targetUrl);
            }
        } else {
            // An empty URL shows a retry message instead of throwing, and nothing at all if no
            // dialog manager is available.
            DialogManager dialogManager = CarbonApp.getInstance().getDialogManager();
            if (dialogManager != null) {
                dialogManager.showSnackbar(R.string.please_try_again);
            }
        }
    }
}
