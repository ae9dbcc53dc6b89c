// Stand-in for the pull-to-refresh library's PullToRefreshBase: a vertical layout around one
// refreshable view; a drag down at its top or up at its end starts a refresh, and
// setRefreshing(true) starts one (and calls the listener) from code.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 下拉刷新/上拉加载 基类
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** 开始刷新的拖动距离, px */
    public static final int PULL_THRESHOLD = 60;

    /**
     * 下拉刷新 / 上拉加载 回调
     */
    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private OnRefreshListener2<T> onRefreshListener;
    private boolean refreshing;
    private float downY;
    // One refresh per drag
    private boolean pulled;

    protected PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
        super(context, attrs);
        setOrientation(VERTICAL);
        this.refreshableView = refreshableView;
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * true: 显示正在刷新并回调 onPullDownToRefresh (nothing while a refresh runs); false: 结束刷新
     */
    public void setRefreshing(boolean refreshing) {
        if (!refreshing) {
            onRefreshComplete();
        } else if (!this.refreshing) {
            startRefresh(true);
        }
    }

    /**
     * 刷新完成, 恢复头部
     */
    public void onRefreshComplete() {
        refreshing = false;
        onRefreshStateChanged(false, false);
    }

    /**
     * Every touch passes here before the children see it: the list asks its parents not to
     * intercept once it scrolls, so onInterceptTouchEvent would miss the rest of the drag.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (startsRefresh(event)) {
            // The children's part of the drag ends here
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Keeps a drag that no child takes, so its moves still come to dispatchTouchEvent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private boolean startsRefresh(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pulled = false;
            return false;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE || refreshing || pulled) {
            return false;
        }
        float dy = event.getY() - downY;
        if (dy > PULL_THRESHOLD && isReadyForPullDown()) {
            startRefresh(true);
            return true;
        }
        if (dy < -PULL_THRESHOLD && isReadyForPullUp()) {
            startRefresh(false);
            return true;
        }
        return false;
    }

    private void startRefresh(boolean pullDown) {
        refreshing = true;
        pulled = true;
        onRefreshStateChanged(true, pullDown);
        if (onRefreshListener != null) {
            if (pullDown) {
                onRefreshListener.onPullDownToRefresh(this);
            } else {
                onRefreshListener.onPullUpToRefresh(this);
            }
        }
    }

    /** 是否在顶部(可下拉) */
    protected abstract boolean isReadyForPullDown();

    /** 是否在底部(可上拉) */
    protected abstract boolean isReadyForPullUp();

    /** 显示刷新状态; pullDown tells a pull-down (or setRefreshing) from a pull-up */
    protected abstract void onRefreshStateChanged(boolean refreshing, boolean pullDown);
}
