/*
 * Shows one item and acts on it. Builder.build hands the item, timezone and event id to setItem
 * before the fragment is shown, and willSaveVariables brings them back after recreation.
 * onViewCreated binds the views and wires every button to the presenter, then shows the given item
 * at once before asking the presenter for it again and for its linked content. The presenter
 * answers through the CustomDetailView methods: updateItem redraws the fields, and
 * fillSessionList, fillItemList and addVideoRoomListFragment append rows or containers to
 * layoutLinked. Tapping a linked item can open another instance of this same screen in the parent
 * container.
 */
package com.zalviren.carbon.view.home.pages.events.customdetail;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.zalviren.carbon.R;
import com.zalviren.carbon.view.event.groupchat.GroupChatActivity;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.VideoRoom;
import com.zalviren.carbon.provider.helper.ListItemHelper;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.view.home.pages.events.agendadetail.AgendaDetailToolbarFragment;
import com.zalviren.carbon.view.home.pages.events.customdetail.videoRoomList.LinkedVideoRoomListFragment;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingFragment;
import com.zalviren.carbon.view.home.pages.events.landing.LandingToolbarFragment;
import com.zalviren.carbon.view.rating.RatingDetailActivity;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.view.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * An item's detail: name, info and overview, its linked sessions and items, bookmark and private note.
 */
public class CustomDetailToolbarFragment extends LandingToolbarFragment<CustomDetailView, CustomDetailPresenter> implements CustomDetailView {

    @Inject
    protected CustomDetailPresenter presenter;
    @Inject
    protected CarbonTelemetryListener telemetry;
    @Inject
    protected OpenUriProvider openUriProvider;

    /**
     * Set by the builder and replaced by each updateItem; every click handler reads it at tap
     * time, so after a refresh taps act on the newer item.
     */
    private Item item;
    /**
     * Not read on this screen itself; it is only handed on to linked item screens and saved for
     * recreation.
     */
    private String timezone;
    /**
     * 0 when the builder was given no event id, since the builder's field starts at 0.
     */
    private long eventId;
    private TextView textName;
    private TextView textInfo;
    private Button buttonBookmark;
    private EditText editNote;
    private LinearLayout layoutLinked;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_custom_detail_toolbar;
    }

    @Override
    protected CustomDetailPresenter initPresenter() {
        return presenter;
    }

    @Override
    protected CustomDetailView initBaseView() {
        return this;
    }

    @Override
    protected void initDagger() {
        super.initDagger();
        // initPresenter returns the injected presenter field, which stays null until this
        // injection has run.
        EventLandingFragment.getEventLandingSubComponent().inject(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        textName = view.findViewById(R.id.text_name);
        textInfo = view.findViewById(R.id.text_info);
        buttonBookmark = view.findViewById(R.id.button_bookmark);
        editNote = view.findViewById(R.id.edit_note);
        layoutLinked = view.findViewById(R.id.layout_linked);
        // Sends the opposite of the current bookmark state; a null item exchange counts as not
        // bookmarked, so the first tap asks for true.
        buttonBookmark.setOnClickListener(v -> presenter.updateBookmarkStatus(eventId, item.getId(), item.getOwnerId(), !isBookmarked()));
        // The note text is sent as typed, including an empty string.
        view.findViewById(R.id.button_save_note).setOnClickListener(v -> presenter.updateNote(eventId, item.getId(), item.getOwnerId(), editNote.getText().toString()));
        view.findViewById(R.id.button_contact).setOnClickListener(v -> presenter.itemContact(eventId, item.getId(), item.getOwnerId()));
        // the item's group chat
        view.findViewById(R.id.button_item_chat).setOnClickListener(v -> new GroupChatActivity.Builder()
                .componentId(item.getComponentId()).itemId(item.getId()).start(requireActivity()));
        super.onViewCreated(view, savedInstanceState);

        // updateItem writes into the views found above and calls requireView, so it must run after
        // they are bound; item must already be set by the builder or by restoration, or this
        // throws.
        updateItem(item);
        // The screen first shows the item it was given, then asks the presenter for the same item
        // by id.
        presenter.fetchItem(item.getId());
        telemetry.trackItemView(item);
        // The content view is counted only when there is an overview, the same test updateItem
        // uses to choose the text it shows.
        if (item.getOverview() != null) telemetry.trackItemContentView(item);
        // Linked rows and video room containers are appended to layoutLinked in the order the
        // presenter's callbacks arrive.
        presenter.executeLinkedList(eventId, item);
    }

    private boolean isBookmarked() {
        return item.getItemExchange() != null && item.getItemExchange().isBookmark();
    }

    @Override
    public Item getItem() {
        return item;
    }

    @Override
    public void updateItem(Item item) {
        this.item = item;
        setToolbarTitle(item.getName());
        textName.setText(item.getName());
        // An overview is shown as compact HTML; without one, the plain info text is shown.
        textInfo.setText(item.getOverview() != null ? HtmlCompat.fromHtml(item.getOverview(), HtmlCompat.FROM_HTML_MODE_COMPACT) : item.getInfo());
        buttonBookmark.setText(isBookmarked() ? R.string.item_bookmark_remove : R.string.item_bookmark_add);
        editNote.setText(ListItemHelper.getItemNote(item));
        // Rated where the item's component takes ratings; the button shows my rating once given.
        Component component = item.getComponent();
        // Without an item exchange the rating is 0, so the button shows the rate action; a rating
        // of 4 shows rate_given formatted with 4.
        int rating = item.getItemExchange() != null ? item.getItemExchange().getRating() : 0;
        // requireView throws when the fragment has no view, so updateItem may only be called while
        // the view exists.
        Button buttonRate = requireView().findViewById(R.id.button_item_rate);
        buttonRate.setVisibility(component != null && component.isRatingsEnabled() ? View.VISIBLE : View.GONE);
        buttonRate.setText(rating > 0 ? getString(R.string.rate_given, rating) : getString(R.string.rate_action));
        buttonRate.setOnClickListener(v -> new RatingDetailActivity.Builder().itemId(item.getId()).start(requireContext()));
    }

    @Override
    public void setupRestOfViews(Item item) {
        // Only switches the screen to its content state; the item passed in is not used here.
        onContentState();
    }

    @Override
    public void fillSessionList(ArrayList<Session> sessionList) {
        for (Session session : sessionList) {
            // Each row's listener captures its own session, so a tap opens the session of that
            // row.
            addLinkedRow(session.getName()).setOnClickListener(v -> openLinkedSession(session));
        }
    }

    @Override
    public void fillItemList(ArrayList<Item> itemList) {
        for (Item linkedItem : itemList) {
            addLinkedRow(linkedItem.getName()).setOnClickListener(v -> openLinkedItem(linkedItem));
        }
    }

    @Override
    public void addVideoRoomListFragment(Component component, ArrayList<VideoRoom> videoRoomList) {
        // Each video room list gets its own container with a generated id, because a child
        // fragment needs a container id, and several components can each add one.
        final FrameLayout container = new FrameLayout(requireContext());
        container.setId(View.generateViewId());
        layoutLinked.addView(container);
        // commitAllowingStateLoss does not throw when the state is already saved, but the added
        // list may then be missing after the screen is restored.
        getChildFragmentManager().beginTransaction().add(container.getId(), new LinkedVideoRoomListFragment.Builder()
                .eventId(eventId).componentName(component.getName()).videoRoomList(videoRoomList).build()).commitAllowingStateLoss();
    }

    private void openLinkedSession(Session session) {
        telemetry.trackInternalLinkClick(null, item.getId(), session);
        // The session detail opens in the same parent container, and is given that container so
        // that it can open further screens there too.
        addFragment(getParentBaseContainerId(), new AgendaDetailToolbarFragment.Builder().sessionId(session.getId())
                .parentBaseContainerId(getParentBaseContainerId()).build());
    }

    /**
     * A linked item that opens its address is an attachment of this item; one with a detail is a
     * link inside the app.
     */
    private void openLinkedItem(Item linkedItem) {
        // The constant is compared first, so an item with a null outcome takes the else branch and
        // is tracked as an internal link.
        if ("link".equals(linkedItem.getOutcome())) {
            telemetry.trackAttachmentClick(null, item.getId(), linkedItem);
            telemetry.trackItemContentView(linkedItem);
        } else {
            telemetry.trackInternalLinkClick(null, item.getId(), linkedItem);
        }
        // Whatever openItem hands back opens as a new detail of this class, carrying this screen's
        // timezone and event id.
        ListItemHelper.openItem(getContext(), openUriProvider, linkedItem, result -> addFragment(getParentBaseContainerId(),
                new Builder().item(result).timezone(timezone).eventId(eventId).parentBaseContainerId(getParentBaseContainerId()).build()));
    }

    private TextView addLinkedRow(String text) {
        final TextView textView = new TextView(getContext());
        textView.setText(text);
        // setPadding takes pixels, so each row gets 8 pixels above and below.
        textView.setPadding(0, 8, 0, 8);
        layoutLinked.addView(textView);
        return textView;
    }

    @Override
    public void setEmailActionSuccess() {
        showSnackbar(R.string.item_contact_success);
    }

    /**
     * Called only by Builder.build, before the fragment has a view.
     */
    protected void setItem(Item item, String timezone, long eventId) {
        this.item = item;
        this.timezone = timezone;
        this.eventId = eventId;
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        // Each holder pairs the current value with a setter that writes the saved value back into
        // the field.
        result.add(new VariableHolder(item, value -> item = (Item) value));
        result.add(new VariableHolder(timezone, value -> timezone = (String) value));
        // The long is boxed when saved and unboxed by the cast when restored.
        result.add(new VariableHolder(eventId, value -> eventId = (long) value));
        return result;
    }

    /**
     * Fields left unset stay null, null and 0; onViewCreated needs a non-null item, so item must
     * be given.
     */
    public static class Builder extends BaseFragment.CoreBuilder<Builder, CustomDetailToolbarFragment> {

        private Item item;
        private String timezone;
        private long eventId;

        public Builder item(Item item) {
            this.item = item;
            return this;
        }

        public Builder timezone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        public Builder eventId(long eventId) {
            this.eventId = eventId;
            return this;
        }

        @Override
        protected Class<CustomDetailToolbarFragment> initClass() {
            return CustomDetailToolbarFragment.class;
        }

        @Override
        public CustomDetailToolbarFragment build() {
            // super.build creates the instance from initClass; the builder's values are set on it
            // afterwards.
            final CustomDetailToolbarFragment result = super.build();
            result.setItem(item, timezone, eventId);
            return result;
        }
    }
}
