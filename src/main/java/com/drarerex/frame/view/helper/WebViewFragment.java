/*
 * Loads url into a WebView once the view exists and drives the multi-state layout from the load's
 * progress: the loading state before the load starts, the content state when a page finishes
 * without a main-frame error, and the error state with the error's description otherwise. The url
 * has to be set through setUrl before onViewCreated runs, because that is the only place a load
 * starts. A navigation click marks the page as cancelled by the user and then removes the fragment
 * through removeSelf.
 */
package com.drarerex.frame.view.helper;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drarerex.frame.R;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;
import com.drarerex.frame.view.fragment.toolbar.SimpleToolbarFragment;

/**
 * Shows the page at url under a toolbar. Closing it from the toolbar counts as a user cancel;
 * a page that fails to load shows the error state.
 */
public class WebViewFragment<V extends BaseToolbarFragmentView, P> extends SimpleToolbarFragment<V, P> {

    private String url;

    private WebView webView;

    private boolean userCancelled;

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_frame_web_view;
    }

    @Override
    protected MultiStateFrameLayout initMultiStateLayout() {
        // Gives null while the fragment has no view yet. Both getView() calls happen in the same
        // expression, so they see the same view.
        return getView() != null ? getView().findViewById(R.id.frame_web_view_state) : null;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public WebView getWebView() {
        return webView;
    }

    /** True when the user closed the page before it finished. */
    public boolean isUserCancelled() {
        return userCancelled;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The WebView is looked up before super.onViewCreated, so getWebView() already returns it
        // while the superclass call runs.
        webView = view.findViewById(R.id.frame_web_view);
        super.onViewCreated(view, savedInstanceState);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Carries one main-frame failure from onReceivedError to the next onPageFinished. That
            // callback skips the content state so the error state stays visible, then clears the
            // flag so a later successful load shows content again.
            private boolean mainFrameError;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mainFrameError) {
                    onContentState();
                }
                mainFrameError = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources such as images or scripts are ignored. Only a failed
                // main document switches to the error state.
                if (request.isForMainFrame()) {
                    mainFrameError = true;
                    onErrorState(String.valueOf(error.getDescription()));
                }
            }
        });
        // With no url, nothing is loaded and the layout keeps whatever state it starts in.
        if (url != null) {
            onLoadState();
            webView.loadUrl(url);
        }
    }

    @Override
    public void onNavigationClick() {
        super.onNavigationClick();
        // The flag is set before removeWebViewFragment, so it is already true when the fragment is
        // being removed.
        userCancelled = true;
        removeWebViewFragment();
    }

    /** Removes the page from the screen. */
    public void removeWebViewFragment() {
        removeSelf();
    }

    public abstract static class WebBuilder<B extends WebBuilder, F extends WebViewFragment> extends BaseFragment.CoreBuilder<B, F> {
    }
}
