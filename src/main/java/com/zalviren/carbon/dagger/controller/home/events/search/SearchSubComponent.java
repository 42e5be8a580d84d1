/*
 * Injects AccessCodeDialogFragment from SearchModule's bindings together with those of
 * EventsSubComponent, which creates it.
 */
package com.zalviren.carbon.dagger.controller.home.events.search;

import com.zalviren.carbon.view.home.pages.events.search.accesscode.dialog.AccessCodeDialogFragment;

import dagger.Subcomponent;

@Subcomponent(modules = SearchModule.class)
public interface SearchSubComponent {

    void inject(AccessCodeDialogFragment accessCodeDialogFragment);
}
