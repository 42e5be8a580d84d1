/*
 * Lists one attendees component of an event. The presenter is built lazily with eventId and
 * componentId, and it owns the order type, the badges and each attendee's action. Row taps open
 * UserDialogFragment, whose action button hands the attendee to checkAction. The presenter can
 * answer through openContactDialog, which turns the typed input into a message. The sort and badge
 * dialogs only translate between the presenter's values and dialog positions.
 */
package com.zalviren.carbon.view.home.pages.events.attendeelist;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.controller.home.HomeControllerComponent;
import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.Badge;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.home.pages.events.attendee.dialog.UserDialogFragment;
import com.zalviren.carbon.view.home.pages.events.attendeelist.adapter.AttendeeAdapter;
import com.zalviren.carbon.view.home.pages.events.attendeelist.base.BaseAttendeeListFragment;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.builder.AlertDialogBuilder;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.TextUtilsFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendees component (type 3) of an event: sort by first name, last name, title or company
 * (kept per component), filter by badges; a row opens the attendee's card, whose action connects,
 * accepts, cancels or removes, or writes to a ghost.
 */
public class AttendeeListFragment extends BaseAttendeeListFragment<Attendee, AttendeeAdapter, AttendeeListView, AttendeeListPresenter>
        implements AttendeeListView {

    /**
     * The index plus one gives the presenter's order type. For example, index 3 (company) is order
     * type 4.
     */
    private static final int[] ORDER_LABELS = {R.string.attendee_sort_first_name, R.string.attendee_sort_last_name,
            R.string.attendee_sort_title, R.string.attendee_sort_company};

    private long eventId;
    private long componentId;
    private AttendeeListPresenter presenter;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_attendee_list;
    }

    @Override
    protected AttendeeListPresenter initPresenter() {
        // Built once and then reused. eventId and componentId are read at the first call only, so
        // later changes to those fields do not reach the presenter.
        if (presenter == null) {
            HomeControllerComponent component = HomeActivity.getHomeControllerComponent();
            presenter = new AttendeeListPresenterImpl(component.eventInteractor(), component.attendeeInteractor(), component.connectionInteractor());
            presenter.init(eventId, componentId);
        }
        return presenter;
    }

    @Override
    protected AttendeeListView initBaseView() {
        return this;
    }

    @Override
    protected AttendeeAdapter initRecyclerAdapter() {
        return new AttendeeAdapter(timezone, attendeeList, new BaseRecyclerAdapter.ItemClickListener<Attendee>() {
            @Override
            public void onItemClicked(Attendee attendee) {
                openUserDialog(attendee);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.image_back).setOnClickListener(v -> activityBackPress());
        view.findViewById(R.id.image_sort).setOnClickListener(v -> openSortDialog());
        view.findViewById(R.id.image_badge_filter).setOnClickListener(v -> openBadgeFilter());
    }

    private void openUserDialog(Attendee attendee) {
        User user = attendee.getUser();
        // No card opens for an attendee without a user, or for the current user.
        if (user == null || user.equals(SessionManager.getCurrentUser())) return;
        CarbonApp.getInstance().getAppComponent().carbonTelemetryListener().trackAttendeeClick(eventId, attendee.getId());
        CarbonApp.getInstance().getAppComponent().carbonTelemetryListener().trackProfileView(user);
        new UserDialogFragment.Builder()
                .user(user)
                .attendeeId(attendee.getId())
                .eventId(eventId)
                .itemClickListener(new BaseRecyclerAdapter.ItemClickListener<User>() {
                    @Override
                    public void onItemClicked(User item) {
                        // The dialog's User argument is ignored. The presenter gets the whole
                        // attendee, which carries both the id and the user.
                        getPresenter().checkAction(attendee);
                    }
                })
                .build()
                .show(getChildFragmentManager(), "user");
    }

    @Override
    public void openContactDialog(Attendee attendee) {
        // as the group chat's card does for a ghost: the input becomes the message
        getDialogManager().showDialog(new AlertDialogBuilder()
                .title(ResourceHelper.getFormattedStringById(R.string.contact_holder, attendee.getUser().getFirstName()))
                .positiveText(R.string.send)
                .withInput(true)
                .cancelable(false)
                .onEditTextInputPost(input -> {
                    // Empty input shows an error and sends nothing. Because the dialog is not
                    // cancelable, it closes only through its button.
                    if (TextUtilsFrame.isNotEmpty(input)) getPresenter().contactAttendee(attendee, input);
                    else showSnackbarError(R.string.contact_no_input_error);
                })
                .inputHint(ResourceHelper.getStringById(R.string.message_hint)));
    }

    private void openSortDialog() {
        String[] labels = new String[ORDER_LABELS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = getString(ORDER_LABELS[i]);
        // order types 1 first name, 2 last name, 3 title, 4 company
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.attendee_sort)
                .setSingleChoiceItems(labels, getPresenter().getOrderType() - 1, (dialog, which) -> {
                    dialog.dismiss();
                    getPresenter().setOrderType(which + 1);
                })
                .show();
    }

    private void openBadgeFilter() {
        ArrayList<Badge> badges = getPresenter().getEventBadges();
        // With no event badges, no filter dialog opens.
        if (badges.isEmpty()) return;
        List<Badge> selected = getPresenter().getSelectedBadges();
        String[] names = new String[badges.size()];
        boolean[] checked = new boolean[badges.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = badges.get(i).getName();
            // A null selection means no filter is set, so every badge starts checked.
            checked[i] = selected == null || selected.contains(badges.get(i));
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.attendee_badge_filter)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ArrayList<Badge> chosen = new ArrayList<>();
                    // Badges are kept in dialog order. Unticking all of them passes an empty list
                    // rather than null.
                    for (int i = 0; i < checked.length; i++) if (checked[i]) chosen.add(badges.get(i));
                    getPresenter().setSelectedBadges(chosen);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        // The saved longs come back boxed and are unboxed into the fields.
        result.add(new VariableHolder(eventId, value -> eventId = (long) value));
        result.add(new VariableHolder(componentId, value -> componentId = (long) value));
        return result;
    }

    public static class Builder extends BaseAttendeeListFragment.Builder<Attendee, Builder, AttendeeListFragment> {
        private long eventId;
        private long componentId;

        public Builder eventId(long eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder componentId(long componentId) {
            this.componentId = componentId;
            return this;
        }

        @Override
        protected Class<AttendeeListFragment> initClass() {
            return AttendeeListFragment.class;
        }

        @Override
        public AttendeeListFragment build() {
            // The ids are set right after the base build, so they are in place before
            // initPresenter reads them.
            AttendeeListFragment fragment = super.build();
            fragment.eventId = eventId;
            fragment.componentId = componentId;
            return fragment;
        }
    }
}
