/*
 * A marker view type for video chat tiles, adding nothing to BaseFragmentView.
 */
package com.zalviren.carbon.view.videochat.base.grid.tile;

import com.drarerex.frame.view.fragment.BaseFragmentView;

public interface BaseVideoChatTileFragmentView extends BaseFragmentView {
}
