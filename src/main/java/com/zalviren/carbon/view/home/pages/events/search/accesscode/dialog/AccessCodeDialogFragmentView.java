/*
 * The calls the access-code presenter can make on its dialog: open a found event, close the dialog
 * or its parent screen, and show an error either under the field or as a titled timeout message.
 */
package com.zalviren.carbon.view.home.pages.events.search.accesscode.dialog;

import com.zalviren.carbon.model.entity.Event;
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragmentView;

public interface AccessCodeDialogFragmentView extends BaseDialogFragmentView {

    void openEventOverview(Event event);

    void closeDialog();

    void closeParentScreen();

    void showEditTextError(String message);

    void showCodeErrorForTimeout(String title, String message);
}
