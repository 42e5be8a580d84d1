/*
 * Shows a user card as a dialog. The Builder sets the user, attendee and event ids and an optional
 * listener straight on the new instance. onViewCreated fills the card, or dismisses at once when
 * there is no user. actionText picks the action label from how the shown user relates to the
 * current user. The action button dismisses and then passes the user to the listener, leaving the
 * listener to carry out the action.
 */
package com.zalviren.carbon.view.home.pages.events.attendee.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragment;
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragmentPresenter;
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragmentView;
import com.drarerex.frame.view.fragment.dialog.SimpleDialogFragment;

import java.util.List;

/**
 * An attendee's card: name, title and company, bio; the action button, named for what it does,
 * hands the user to the listener.
 */
public class UserDialogFragment extends SimpleDialogFragment<BaseDialogFragmentView, BaseDialogFragmentPresenter<BaseDialogFragmentView>> {

    /**
     * Restored with the ids by willSaveVariables. itemClickListener is not among the saved
     * variables, so after recreation it is null and the action only dismisses.
     */
    private User user;
    private long attendeeId;
    private long eventId;
    private BaseRecyclerAdapter.ItemClickListener<User> itemClickListener;

    @Override
    protected int initDialogStyle() {
        return R.style.CarbonDialogFragmentStyle;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_dialog_user;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A dialog without a user cannot draw its card and closes itself.
        if (user == null) {
            dismissAllowingStateLoss();
            return;
        }
        ((TextView) view.findViewById(R.id.textName)).setText(user.getFullName());
        ((TextView) view.findViewById(R.id.textTitle)).setText(getString(R.string.user_dialog_title_company, nonNull(user.getTitle()), nonNull(user.getCompany())).trim());
        ((TextView) view.findViewById(R.id.textDescription)).setText(user.getBio());
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismissAllowingStateLoss());
        ((TextView) view.findViewById(R.id.btnSubmit)).setText(actionText(user));
        view.findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            // Dismissed before the listener runs, so the listener may open another dialog without
            // this one on top.
            dismissAllowingStateLoss();
            if (itemClickListener != null) {
                itemClickListener.onItemClicked(user);
            }
        });
    }

    /** What the action does, as the group chat's and the attendee list's cards decide it. */
    static int actionText(User user) {
        // The first match wins. For example, a ghost who is also a friend gets the message label,
        // because the ghost check comes first. A pending request counts for cancel only when the
        // current user sent it.
        if (user.equals(SessionManager.getCurrentUser())) return R.string.user_dialog_action_me;
        if (user.isGhost()) return R.string.user_dialog_action_message;
        if (user.isFriend()) return R.string.user_dialog_action_remove;
        if (user.isPending() && user.isSourceMyself()) return R.string.user_dialog_action_cancel;
        return R.string.user_dialog_action;
    }

    private static String nonNull(String text) {
        return text != null ? text : "";
    }

    /** What the builder set comes back when the system recreates this screen. */
    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        result.add(new VariableHolder(user, value -> user = (User) value));
        result.add(new VariableHolder(attendeeId, value -> attendeeId = (long) value));
        result.add(new VariableHolder(eventId, value -> eventId = (long) value));
        return result;
    }

    public static class Builder extends BaseDialogFragment.CoreBuilder<Builder, UserDialogFragment> {

        private User user;
        private long attendeeId;
        private long eventId;
        private BaseRecyclerAdapter.ItemClickListener<User> itemClickListener;

        public Builder user(User user) {
            this.user = user;
            return this;
        }

        public Builder attendeeId(long attendeeId) {
            this.attendeeId = attendeeId;
            return this;
        }

        public Builder eventId(long eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder itemClickListener(BaseRecyclerAdapter.ItemClickListener<User> itemClickListener) {
            this.itemClickListener = itemClickListener;
            return this;
        }

        @Override
        protected Class<UserDialogFragment> initClass() {
            return UserDialogFragment.class;
        }

        @Override
        public UserDialogFragment build() {
            final UserDialogFragment result = super.build();
            result.user = user;
            result.attendeeId = attendeeId;
            result.eventId = eventId;
            result.itemClickListener = itemClickListener;
            return result;
        }
    }
}
