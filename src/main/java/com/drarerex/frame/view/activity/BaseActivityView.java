/*
 * Lets a presenter reach the activity behind its view, as removeSelfDelayed does.
 */
package com.drarerex.frame.view.activity;

import com.drarerex.frame.view.base.BaseView;

public interface BaseActivityView extends BaseView {

    BaseActivity getSelfActivity();
}
