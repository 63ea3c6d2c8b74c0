/*
 * Wires BaseListView's annotated fields to the views in its inflated layout, and clears them
 * again. The constructor looks up each id under the source view and casts the result; ButterKnife
 * fails if a view is missing or has another type. unbind sets the same fields to null and can
 * succeed only once per instance.
 */
package com.zalvono.livecam.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class BaseListView_ViewBinding implements Unbinder {

  /**
   * Set to null by unbind, which marks this binding as cleared.
   */
  private BaseListView target;

  @UiThread
  public BaseListView_ViewBinding(BaseListView view) {
    // Uses the view itself as the root for the lookups, which is how BaseListView binds itself.
    this(view, view);
  }

  @UiThread
  public BaseListView_ViewBinding(BaseListView target, View source) {
    this.target = target;

    // The quoted field name is used only in the error message when the lookup fails.
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mFrameLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout_container, "field 'mFrameLayout'", FrameLayout.class);
    target.mEmptyStyleView = Utils.findRequiredViewAsType(source, R.id.empty_style_view, "field 'mEmptyStyleView'", EmptyStyleView.class);
    target.mLoadingProgrssView = Utils.findRequiredViewAsType(source, R.id.loading_progress_view, "field 'mLoadingProgrssView'", LoadingProgressView.class);
    target.mLayoutSearchResult = Utils.findRequiredViewAsType(source, R.id.search_result_layout, "field 'mLayoutSearchResult'", ConstraintLayout.class);
    target.mTvSearchResult = Utils.findRequiredViewAsType(source, R.id.search_result_text, "field 'mTvSearchResult'", TextView.class);
    target.mSearchResultCancel = Utils.findRequiredViewAsType(source, R.id.search_result_cancel_text, "field 'mSearchResultCancel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseListView target = this.target;
    // A second call throws, so callers must drop their Unbinder after using it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields lets the bound views be released after detach. The null checks in
    // BaseListView guard only some of these fields.
    target.mSwipeRefreshLayout = null;
    target.mFrameLayout = null;
    target.mEmptyStyleView = null;
    target.mLoadingProgrssView = null;
    target.mLayoutSearchResult = null;
    target.mTvSearchResult = null;
    target.mSearchResultCancel = null;
  }
}
