/*
 * Subcomponent with no module, so SettingsFragment is injected purely from bindings of the parent
 * graph.
 */
package com.zalviren.carbon.dagger.controller.home.settings;

import com.zalviren.carbon.view.home.pages.me.settings.SettingsFragment;

import dagger.Subcomponent;

@Subcomponent
public interface SettingsSubComponent {
    void inject(SettingsFragment settingsFragment);
}
