// Stand-in for the pull-to-refresh library's PullToRefreshListView: a ListView whose position 0 is
// the refresh header ("下拉刷新" / "正在刷新..."); the app sets the adapter on getRefreshableView().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新列表
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private final TextView headerView;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs, new ListView(context));
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        int padding = (int) (15 * context.getResources().getDisplayMetrics().density);
        headerView.setPadding(0, padding, 0, padding);
        headerView.setText("下拉刷新");
        getRefreshableView().addHeaderView(headerView, null, false);
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView listView = getRefreshableView();
        if (listView.getChildCount() == 0) {
            return true;
        }
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullUp() {
        ListView listView = getRefreshableView();
        // Unlike the library, which also needs the last row's bottom inside the list, a last row
        // that is only partly shown already counts as the end here.
        return listView.getChildCount() == 0 || listView.getLastVisiblePosition() == listView.getCount() - 1;
    }

    @Override
    protected void onRefreshStateChanged(boolean refreshing, boolean pullDown) {
        headerView.setText(refreshing ? "正在刷新..." : "下拉刷新");
        if (refreshing && pullDown) {
            // Brings the header into view
            getRefreshableView().setSelection(0);
        }
    }
}
