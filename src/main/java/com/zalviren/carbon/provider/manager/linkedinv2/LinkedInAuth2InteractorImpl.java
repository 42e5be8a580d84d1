package com.zalviren.carbon.provider.manager.linkedinv2;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.LinkedInUser;
import com.zalviren.carbon.provider.manager.linkedin.LinkedInAuthInteractor;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Stand-in for LinkedIn sign-in (a sign-in service, not rebuilt here): signing in is refused with
 * a message for the user, and nobody is ever signed in, so there is no token and no photo.
 */
public class LinkedInAuth2InteractorImpl implements LinkedInAuthInteractor {

    @Override
    public Single<LinkedInUser> login() {
        return Single.error(new OnPurposeException(ResourceHelper.getString(R.string.retrieving_from_provider_error)));
    }

    @Override
    public Completable logout() {
        return Completable.complete();
    }

    @Override
    public String getCurrentAccessToken() {
        return null;
    }

    @Override
    public Single<String> retrievePhoto() {
        return Single.error(new OnPurposeException(ResourceHelper.getString(R.string.retrieving_from_provider_error)));
    }
}
