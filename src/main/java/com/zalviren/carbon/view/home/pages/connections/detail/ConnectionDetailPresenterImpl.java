/*
 * Drives the connection detail screen. It loads a connection through the connection interactor,
 * then watches the matching local Realm rows so that later local changes reload the view after a
 * 500 ms quiet period. attachView opens the Realm instance that fetchConnectionList queries, and
 * detachView removes the listeners and closes it, so executeConnection works only between the two.
 * Edits, export and chat requests go through the interactor, ConnectionHelper or the event bus,
 * and each subscription is added to the base presenter's disposables.
 */
package com.zalviren.carbon.view.home.pages.connections.detail;

import android.app.Activity;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Connection;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.event.OpenChatForParticipantIdEvent;
import com.zalviren.carbon.model.event.OpenChatForParticipantIdForMeetingEvent;
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent;
import com.zalviren.carbon.provider.helper.ConnectionHelper;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.widget.FrameSingleObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.base.BasePresenterImpl;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ConnectionDetailPresenterImpl extends BaseToolbarFragmentPresenterImpl<ConnectionDetailView>
        implements ConnectionDetailPresenter {

	private final ConnectionInteractor connectionInteractor;
	private final EventInteractor eventInteractor;

	/**
	 * Opened in attachView and closed in detachView. fetchConnectionList reads it, so it is null
	 * before the first attach.
	 */
	private Realm realm;

	/**
	 * Results that the change listener hangs on. Each executeConnection replaces them and first
	 * removes the old listeners.
	 */
	private RealmResults<Connection> connectionRealmResults;

	public ConnectionDetailPresenterImpl(final ConnectionInteractor connectionInteractor,
	                                     final EventInteractor eventInteractor) {
		this.connectionInteractor = connectionInteractor;
		this.eventInteractor = eventInteractor;
	}

	/**
	 * Debounces reloads: clearing the previous update disposable restarts the 500 ms timer, so
	 * changes at 0, 200 and 400 ms lead to one reload at about 900 ms. synchronized keeps the
	 * clear-and-add pair from interleaving with another notification.
	 */
	private synchronized void executeConnectionUpdate(final long connectionId) {
		clearUpdateItemDisposable();

		// throttle bursts of realm change notifications before reloading the connection
		addUpdateItemDisposable(Completable.timer(500L, TimeUnit
				.MILLISECONDS, AndroidSchedulers.mainThread())
		                                  .andThen(Single.<Connection>create(emitter -> {
			                                  // Uses a separate short-lived Realm. onSuccess runs
			                                  // synchronously inside the try block, so
			                                  // view.setupView gets the object before this
			                                  // instance closes; moving delivery to another thread
			                                  // would hand the view an object from a closed Realm.
			                                  try (final Realm realm = Realm.getDefaultInstance()) {
				                                  final Connection connection =
						                                  ConnectionHelper.getConnectionByUserId(realm,
						                                                                         connectionId);

				                                  if (connection != null) {
					                                  emitter.onSuccess(connection);
					                                  return;
				                                  }
			                                  }
			                                  // Reached only when no row matches, after the try
			                                  // block has closed the Realm; the error goes to
			                                  // FrameSingleObserver's onError.
			                                  emitter.onError(new NullPointerException(
					                                  "Couldn't fetch connection from local by id: "
							                                  + connectionId));
		                                  }))
		                                  .subscribeWith(new FrameSingleObserver<Connection>() {
			                                  @Override
			                                  public void onSuccess(final Connection connection) {
				                                  super.onSuccess(connection);

				                                  view.setupView(connection);
			                                  }
		                                  }));
	}

	/**
	 * Queries the presenter's own Realm rather than a fresh one, so the results and their listener
	 * live as long as that instance. Called before attachView, the null field throws inside create
	 * and reaches onError.
	 */
	private Single<RealmResults<Connection>> fetchConnectionList(long connectionId) {
		return Single.create(emitter -> emitter.onSuccess(realm.where(Connection.class)
		                                                  .equalTo("id",
		                                                           connectionId)
		                                                  .findAll()));
	}

	@Override
	public void checkEventListTogether(final Connection connection) {
		// getEventsTogether is copied into an ArrayList inside the callable, so the observer works
		// on a plain list.
		addDisposable(
				Single.fromCallable(() -> new ArrayList<>(connection.getEventsTogether()))
				      .subscribeWith(new WorkerDisposableSingleObserver<ArrayList<Event>>(view, true) {
					      @Override
					      public void onSuccess(final ArrayList<Event> list) {
						      super.onSuccess(list);

						      final ArrayList<Event> events = new ArrayList<>();
						      final ArrayList<Event> communities = new ArrayList<>();

						      //try to determine, if Event is a Community
						      for (final Event event : list) {
							      if (EventHelper.isEventCommunity(event)) {
								      communities.add(event);
							      } else {
								      events.add(event);
							      }
						      }

						      view.fillCommunityListTogether(communities);
						      view.fillEventListTogether(events);
					      }
				      }));
	}

	@Override
	public void detachView(final boolean retainInstance) {
		// Listeners are removed before the close because they are attached to results from this
		// Realm.
		RealmInteractorImpl.removeAllChangeListeners(connectionRealmResults);
		RealmInteractorImpl.closeRealmInstance(realm);

		super.detachView(retainInstance);
	}

	@Override
	public synchronized void executeConnection(final long connectionId) {
		Logger.debug(TAG, "executeConnection() called with: connectionId = [" + connectionId + "]");

		// Drops the listeners from an earlier call first, so repeated calls don't leave several
		// listeners reloading the screen.
		RealmInteractorImpl.removeAllChangeListeners(connectionRealmResults);

		// The interactor's connection is what reaches the view; the local query only serves to
		// register the listener. An error in either step ends in the retry message.
		this.addDisposable(connectionInteractor.getConnection(connectionId)
		                                       .flatMap(connection -> fetchConnectionList(connectionId)
				                                       .flatMap(results -> {
					                                       connectionRealmResults = results;
					                                       connectionRealmResults.addChangeListener(
							                                       changedResults -> {
								                                       Logger.debug(TAG, "onChange() called with: connections = [" +
										                                       changedResults + "]");
								                                       // Each notification only schedules a debounced
								                                       // reload and does not touch the view itself.
								                                       executeConnectionUpdate(connectionId);
							                                       });
					                                       return Single.just(connection);
				                                       }))
		                                       .subscribeWith(new WorkerDisposableSingleObserver<Connection>(view, true) {
			                                       @Override
			                                       public void onError(final Throwable e) {
				                                       super.onError(e);
				                                       view.onErrorState(ResourceHelper.getString(R.string.please_try_again));
			                                       }

			                                       @Override
			                                       public void onSuccess(final Connection connection) {
				                                       super.onSuccess(connection);
				                                       view.setupView(connection);
			                                       }
		                                       }));
	}

	@Override
	public void exportConnection(final Activity activity, final User user) {
		// ConnectionHelper performs the export with the given activity; on success the resulting
		// contact is shown in a confirmation dialog.
		addDisposable(ConnectionHelper.exportConnection(activity, user)
		                              .subscribeWith(new WorkerDisposableSingleObserver<ConnectionHelper.ConnectionContact>(
				                              view, true) {
			                              @Override
			                              public void onSuccess(
					                              final ConnectionHelper
							                              .ConnectionContact connectionContact) {
				                              super.onSuccess(connectionContact);

				                              view.showExportConnectionSuccessDialog(
						                              connectionContact);
			                              }
		                              }));
	}

	/**
	 * Event bus hook that stops live reloads without closing the Realm; they resume only when
	 * executeConnection registers a new listener.
	 */
	@Subscribe
	protected synchronized void handleRemoveChangeListenerEvent(
			final RemoveChangeListenerEvent removeChangeListenerEvent) {
		Logger.debug(TAG, "handleRemoveChangeListenerEvent() called with: removeChangeListenerEvent = [" +
				removeChangeListenerEvent + "]");

		RealmInteractorImpl.removeAllChangeListeners(connectionRealmResults);
	}

	@Override
	public void messageConnection(final long connectionId) {
		Logger.debug(TAG, "messageConnection() called with: connectionId = [" + connectionId + "]");

		// Only posts to the shared event bus; opening the chat is left to its subscribers.
		BasePresenterImpl.eventBusManager.post(new OpenChatForParticipantIdEvent(connectionId));
	}

	@Override
	public void requestMeeting(final long connectionId) {
		Logger.debug(TAG, "requestMeeting() called with: connectionId = [" + connectionId + "]");

		// Same as messageConnection, but posts the meeting variant of the event.
		BasePresenterImpl.eventBusManager.post(new OpenChatForParticipantIdForMeetingEvent(connectionId));
	}

	@Override
	public void updateBookmarkStatus(final long connectionId, final boolean bookmarkStatus) {
		// There is no success handling, so this call does not refresh the view itself; a refresh
		// comes through the change listener only if the local connection row changes.
		this.addDisposable(connectionInteractor.updateBookmarkStatus(connectionId,
		                                                             bookmarkStatus)
		                                       .subscribeWith(new WorkerDisposableSingleObserver<>(view, true)));
	}

	@Override
	public void updateNote(final long connectionId, final String note) {
		// Follows the same pattern as updateBookmarkStatus: the view is not updated directly with
		// the saved note.
		this.addDisposable(connectionInteractor.updateNote(connectionId, note)
		                                       .subscribeWith(new WorkerDisposableSingleObserver<>(view, true)));
	}

	@Override
	public void attachView(final ConnectionDetailView view,
	                       final CompositeDisposable compositeDisposable) {
		// Each attach opens a new instance, matched by the close in detachView.
		realm = Realm.getDefaultInstance();

		super.attachView(view, compositeDisposable);
	}
}
