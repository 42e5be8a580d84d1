/*
 * Extends the framework's DialogManager with a CarbonReviewManager given at construction. Code
 * that holds the dialog manager can reach the review manager through getReviewManager.
 */
package com.zalviren.carbon.provider.manager.dialog;

import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.drarerex.frame.provider.manager.DialogManager;
import com.drarerex.frame.provider.manager.FrameActivityManager;

/**
 * The app's dialog manager: the framework's, with the review state at hand.
 */
public class CarbonDialogManager extends DialogManager {

    private final CarbonReviewManager reviewManager;

    public CarbonDialogManager(FrameActivityManager activityManager, CarbonReviewManager reviewManager) {
        super(activityManager);
        this.reviewManager = reviewManager;
    }

    public CarbonReviewManager getReviewManager() {
        return reviewManager;
    }
}
