/*
 * Declares what a connection detail screen's presenter offers: loading one connection by id,
 * splitting the events it shares with the user, saving a note and bookmark state, opening a chat
 * or a meeting request, and exporting a user's contact. View attach and detach are redeclared from
 * the toolbar presenter base.
 */
package com.zalviren.carbon.view.home.pages.connections.detail;

import android.app.Activity;

import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.User;
import com.drarerex.frame.view.base.BaseView;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;

import io.reactivex.disposables.CompositeDisposable;

public interface ConnectionDetailPresenter extends BaseToolbarFragmentPresenter {

	void checkEventListTogether(Connection connection);

	@Override
	void detachView(final boolean retainInstance);

	void executeConnection(long connectionId);

	void updateNote(long connectionId, String newNote);

	void updateBookmarkStatus(long connectionId, boolean bookmarkStatus);

	void messageConnection(long connectionId);

	void requestMeeting(long connectionId);

	void exportConnection(Activity activity, User user);

	@Override
	void attachView(BaseView view, CompositeDisposable compositeDisposable);

	void activityBackPressDelayed();
}
