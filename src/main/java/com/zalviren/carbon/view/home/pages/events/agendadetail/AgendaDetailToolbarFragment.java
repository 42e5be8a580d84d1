package com.zalviren.carbon.view.home.pages.events.agendadetail;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.drarerex.frame.model.VariableHolder;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;
import com.drarerex.frame.view.fragment.toolbar.SimpleToolbarFragment;

import io.realm.Realm;

import java.util.List;

/**
 * Detail of one session, read from Realm: its name, day and times in the event's timezone, and
 * whether it is in my agenda.
 */
public class AgendaDetailToolbarFragment extends SimpleToolbarFragment<BaseToolbarFragmentView, BaseToolbarFragmentPresenter<BaseToolbarFragmentView>> {

    private long sessionId;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_agenda_detail_toolbar;
    }

    @Override
    protected int initNavigationIconRes() {
        return R.drawable.ic_arrow_back;
    }

    @Override
    public void onNavigationClick() {
        super.onNavigationClick();
        activityBackPress();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try (Realm realm = Realm.getDefaultInstance()) {
            Session session = SessionHelper.updateSessionFromRealm(realm, SessionHelper.getSession(realm, sessionId));
            if (session == null) {
                onErrorState(getString(R.string.please_try_again));
                return;
            }
            Component component = session.getComponent(realm);
            String timezone = component != null ? EventHelper.getEventTimezone(component.getEventId()) : "";
            setToolbarTitle(session.getName());
            ((TextView) view.findViewById(R.id.text_session_name)).setText(session.getName());
            ((TextView) view.findViewById(R.id.text_session_date)).setText(DateHelper.formatInZone(session.getStartTime(), "EEE, MMM d", timezone));
            ((TextView) view.findViewById(R.id.text_session_time)).setText(DateHelper.formatInZone(session.getStartTime(), "h:mm aaa", timezone)
                    + " - " + DateHelper.formatInZone(session.getEndTime(), "h:mm aaa", timezone));
            ((TextView) view.findViewById(R.id.text_session_join)).setText(SessionHelper.isJoined(session) ? R.string.session_leave : R.string.session_join);
        }
    }

    @Override
    protected List<VariableHolder> willSaveVariables() {
        List<VariableHolder> result = super.willSaveVariables();
        result.add(new VariableHolder(sessionId, new OnAsyncSetter<Object>() {
            @Override
            public void onObjectResult(Object result) {
                sessionId = (long) result;
            }
        }));
        return result;
    }

    public static class Builder extends BaseFragment.CoreBuilder<Builder, AgendaDetailToolbarFragment> {

        private long sessionId;

        public Builder sessionId(long sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        @Override
        protected Class<AgendaDetailToolbarFragment> initClass() {
            return AgendaDetailToolbarFragment.class;
        }

        @Override
        public AgendaDetailToolbarFragment build() {
            AgendaDetailToolbarFragment result = super.build();
            result.sessionId = sessionId;
            return result;
        }
    }
}
