/*
 * Connects a ConnectionsFragment to its layout. The constructor looks up each required view by id,
 * assigns it to the fragment's field with a type check, and wires the export icon to
 * onImageExportClick through a debouncing click listener. unbind reverses this by nulling every
 * field and detaching that listener, and it may run only once per binding.
 */
package com.zalviren.carbon.view.home.pages.connections.main;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalviren.carbon.R;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

public class ConnectionsFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; a null value means the bindings are already
     * gone.
     */
    private ConnectionsFragment target;

    /**
     * Kept separately so unbind can still remove the click listener after the fragment's
     * imageExport field has been nulled.
     */
    private View imageExportView;

    @UiThread
    public ConnectionsFragment_ViewBinding(ConnectionsFragment target, View source) {
        this.target = target;

        // A missing id or a view of the wrong class makes these lookups throw with the field name
        // in the message, instead of leaving the field null.
        target.swipeRefreshConnectionList = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_connection_list, "field 'swipeRefreshConnectionList'", SwipeRefreshLayout.class);
        target.imageFilter = Utils.findRequiredViewAsType(source, R.id.image_filter, "field 'imageFilter'", ImageView.class);
        target.imageNotification = Utils.findRequiredViewAsType(source, R.id.image_notification, "field 'imageNotification'", ImageView.class);
        target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", SearchView.class);
        target.multiStateFrameLayout = Utils.findRequiredViewAsType(source, R.id.multiStateFrameLayout_connection_list_inner, "field 'multiStateFrameLayout'", MultiStateFrameLayout.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_connection_list, "field 'recyclerView'", RecyclerView.class);
        target.viewPopupAnchor = Utils.findRequiredView(source, R.id.view_popup_anchor, "field 'viewPopupAnchor'");
        View view;
        // The export view is looked up once and serves both the field and the click handler, which
        // is why the message names both uses.
        view = Utils.findRequiredView(source, R.id.image_export, "field 'imageExport' and method 'onImageExportClick'");
        target.imageExport = Utils.castView(view, R.id.image_export, "field 'imageExport'", ImageView.class);
        imageExportView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onImageExportClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ConnectionsFragment target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.swipeRefreshConnectionList = null;
        target.imageFilter = null;
        target.imageNotification = null;
        target.searchView = null;
        target.multiStateFrameLayout = null;
        target.recyclerView = null;
        target.viewPopupAnchor = null;
        target.imageExport = null;

        imageExportView.setOnClickListener(null);
        imageExportView = null;
    }
}
