/*
 * Declares the presenter contract for a user-profile form used both to finish sign-up with a
 * provider's credentials and to save later edits. It also covers lifecycle hooks and four photo
 * sources: camera, library, Facebook and LinkedIn.
 */
package com.zalviren.carbon.view.welcome.info

import android.content.Intent
import com.zalviren.carbon.model.entity.ProviderInfo
import com.zalviren.carbon.model.entity.User
import com.drarerex.frame.view.base.BaseView
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter
import io.reactivex.disposables.CompositeDisposable

interface UserInfoFragmentPresenter : BaseToolbarFragmentPresenter<UserInfoFragmentView> {

    fun activityBackPressDelayed()

    override fun attachView(view: BaseView, compositeDisposable: CompositeDisposable)

    fun takePhoto()

    fun chooseFromLibrary()

    fun update(newUser: User)

    override fun detachView(retainInstance: Boolean)

    /**
     * The host must forward its activity results here so a provider login started from the screen
     * can complete.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun retrieveFromFacebook()

    fun retrieveFromLinkedIn()

    fun continueSignUp(newUser: User, providerInfo: ProviderInfo)
}
