/*
 * Defines the calls the live stream presenter makes on its screen: deliver the loaded stream, or
 * show a toast or an error snackbar from a string resource.
 */
package com.zalviren.carbon.view.home.pages.events.livestream;

import androidx.annotation.StringRes;

import com.zalviren.carbon.model.entity.LiveStream;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

public interface LiveStreamDetailToolbarView extends BaseToolbarFragmentView {

    void updateLiveStreamDetail(LiveStream liveStream);

    void showToast(@StringRes int stringRes);

    void showSnackbarError(@StringRes int stringRes);
}
