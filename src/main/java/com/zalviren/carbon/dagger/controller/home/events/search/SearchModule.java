/*
 * Supplies the access-code dialog's presenter, built fresh on each injection around the
 * EventInteractor inherited from the parent graph.
 */
package com.zalviren.carbon.dagger.controller.home.events.search;

import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.pages.events.search.accesscode.dialog.AccessCodeDialogFragmentPresenter;
import com.zalviren.carbon.view.home.pages.events.search.accesscode.dialog.AccessCodeDialogFragmentPresenterImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class SearchModule {

    /**
     * Returning the interface type lets the dialog depend on AccessCodeDialogFragmentPresenter
     * while this line alone picks the Impl.
     */
    @Provides
    AccessCodeDialogFragmentPresenter provideAccessCodeDialogFragmentPresenter(EventInteractor eventInteractor) {
        return new AccessCodeDialogFragmentPresenterImpl(eventInteractor);
    }
}
