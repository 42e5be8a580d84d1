/*
 * Turns an access-code lookup into calls on the dialog view. searchWithAccessCode runs the
 * precheck Completable first and starts the search only after the precheck completes. Both run on
 * the io scheduler, and the outcome is delivered on the main thread. The subscription is
 * registered through addDisposable, and each error is sorted into one of three view reactions.
 */
package com.zalviren.carbon.view.home.pages.events.search.accesscode.dialog

import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.utils.TextUtilsFrame
import com.drarerex.frame.provider.utils.exception.OnPurposeException
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.base.BasePresenterImpl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Asks the backend whether another attempt is allowed, then looks the code up. The first event
 * found opens; a refused attempt with a title is the attempt limit, any other refusal or an
 * unknown code is shown under the field.
 */
class AccessCodeDialogFragmentPresenterImpl(private val eventInteractor: EventInteractor) :
        BasePresenterImpl<AccessCodeDialogFragmentView>(), AccessCodeDialogFragmentPresenter {

    override fun searchWithAccessCode(accessCode: String) {
        // If the precheck fails, andThen never subscribes to the search, and that error goes
        // straight to onError.
        addDisposable(eventInteractor.preCheckAccessCodeDialog()
                .andThen(eventInteractor.searchWithAccessCode(accessCode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<Event>(view, true) {
                    override fun onSuccess(result: Event) {
                        super.onSuccess(result)
                        view?.openEventOverview(result)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // The view may have detached while the request ran; in that case nothing
                        // is shown.
                        val view = view ?: return
                        // Order matters: the title is tested first. An OnPurposeException with
                        // both a title and a message closes the dialog and shows the timeout
                        // error, not a field error.
                        if (e is OnPurposeException && TextUtilsFrame.isNotEmpty(e.title)) {
                            view.closeDialog()
                            view.showCodeErrorForTimeout(e.title, e.message ?: "")
                        } else if (e is OnPurposeException && TextUtilsFrame.isNotEmpty(e.message)) {
                            // The message was just checked to be non-empty, so the non-null
                            // assertion holds.
                            view.showEditTextError(e.message!!)
                        } else {
                            // Any other Throwable, or an OnPurposeException with neither a title
                            // nor a message, ends up here.
                            view.showEditTextError(ResourceHelper.getString(R.string.access_code_not_found))
                        }
                    }
                }))
    }
}
