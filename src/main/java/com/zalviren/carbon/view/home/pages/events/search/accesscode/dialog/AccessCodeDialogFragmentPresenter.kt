/*
 * Declares what the access-code dialog's presenter offers: attaching and detaching its view, and
 * searching by a typed code.
 */
package com.zalviren.carbon.view.home.pages.events.search.accesscode.dialog

import com.drarerex.frame.view.base.BaseView
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragmentPresenter
import io.reactivex.disposables.CompositeDisposable

interface AccessCodeDialogFragmentPresenter : BaseDialogFragmentPresenter<BaseView> {

    override fun attachView(baseView: BaseView, compositeDisposable: CompositeDisposable)
    override fun detachView(removeMainView: Boolean)

    /**
     * Receives the field's text already upper-cased by the dialog's input filter.
     */
    fun searchWithAccessCode(accessCode: String)
}
