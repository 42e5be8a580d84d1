/*
 * The presenter created in the tile fragment's initPresenter. It adds no members beyond those
 * inherited from BaseFragmentPresenterImpl.
 */
package com.zalviren.carbon.view.videochat.base.grid.tile

import com.drarerex.frame.view.fragment.BaseFragmentPresenterImpl

class BaseVideoChatTilePresenterImpl : BaseFragmentPresenterImpl<BaseVideoChatTileFragmentView>(),
    BaseVideoChatTilePresenter
