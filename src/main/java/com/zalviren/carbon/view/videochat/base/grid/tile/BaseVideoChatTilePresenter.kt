/*
 * Presenter contract for the tile fragment. It restates attach and detach from the base presenter
 * and adds activityBackPressDelayed.
 */
package com.zalviren.carbon.view.videochat.base.grid.tile

import com.drarerex.frame.view.base.BaseView
import com.drarerex.frame.view.fragment.BaseFragmentPresenter
import io.reactivex.disposables.CompositeDisposable

interface BaseVideoChatTilePresenter : BaseFragmentPresenter {

    override fun attachView(view: BaseView, dispose: CompositeDisposable)

    override fun detachView(isFinishing: Boolean)

    fun activityBackPressDelayed()
}
