package com.zalviren.carbon.view.welcome.info;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.User;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

/**
 * The profile form as its presenter drives it, at sign-up and when editing my profile.
 */
public interface UserInfoFragmentView extends BaseToolbarFragmentView {

    BaseFragment getSelf();

    /**
     * A null user leaves the form empty.
     */
    void fillUserInfo(@Nullable User user);

    void setPhotoUrl(String photoUrl);

    void goToSplash();

    void goBack();
}
