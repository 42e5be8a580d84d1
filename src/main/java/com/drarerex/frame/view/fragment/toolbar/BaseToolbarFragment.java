/*
 * Finds the first Toolbar in the fragment's layout by a depth-first search and sets its title,
 * icon and click listener before the base fragment's setup runs. A layout without any Toolbar
 * skips all of these steps, and setToolbarTitle then does nothing.
 */
package com.drarerex.frame.view.fragment.toolbar;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.drarerex.frame.view.fragment.BaseFragment;

/**
 * A fragment whose layout holds a Toolbar: it gets initToolbarTitle, the navigation icon of
 * initNavigationIconRes, and navigation clicks go to onNavigationClick.
 */
public abstract class BaseToolbarFragment<V extends BaseToolbarFragmentView, P> extends BaseFragment<V, P>
        implements BaseToolbarFragmentView {

    private Toolbar toolbar;

    protected String initToolbarTitle() {
        return "";
    }

    @DrawableRes
    protected int initNavigationIconRes() {
        // AppCompat's back arrow by default; returning 0 keeps whatever icon the toolbar already
        // has.
        return androidx.appcompat.R.drawable.abc_ic_ab_back_material;
    }

    /** Called when the toolbar's navigation icon is clicked. */
    public void onNavigationClick() {
    }

    /**
     * Ignored before onViewCreated has found a toolbar, or when the layout has none.
     */
    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Found again on each view creation, since a recreated view holds a new Toolbar.
        toolbar = findToolbar(view);
        if (toolbar != null) {
            toolbar.setTitle(initToolbarTitle());
            if (initNavigationIconRes() != 0) {
                toolbar.setNavigationIcon(initNavigationIconRes());
            }
            // Each navigation click calls onNavigationClick, which by default does nothing.
            toolbar.setNavigationOnClickListener(v -> onNavigationClick());
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    private static Toolbar findToolbar(View view) {
        // Checks the view itself before its children, then children in index order, so a Toolbar
        // placed first in the tree is chosen even if a later sibling holds another one.
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }
}
