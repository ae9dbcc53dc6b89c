/*
 * Shows a 90dp-wide dropdown listing the sort options from a string array resource, with the
 * current choice handed to its adapter. The constructor inflates the layout and loads the array,
 * then builds the list and attaches the click handler, so the array must exist before initView
 * runs. A tapped row is reported to the registered listener, stored in the adapter, and the window
 * closes.
 */
package com.galsabex.ski.popupwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galsabex.ski.R;
import com.galsabex.ski.adapter.SortAdapter;
import com.galsabex.ski.util.DisplayUtil;

/*
 *新增一个 PopupWindow
 */
public class SortPopupwindow extends PopupWindow {
    private String[] sortArray;
    private ListView sortListView;
    private SortAdapter adapter;
    private OnChooseSortListener chooseSortListener;

    public SortPopupwindow(Context context,int sortPosition) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(R.layout.popupwindow_sort, null);
        sortArray =  context.getResources().getStringArray(R.array.array_sort);
        initView(popView, context,sortPosition);
        initListener();
    }

    private void initView(View view, Context context,int sortPosition) {
        // Focus plus a non-null background drawable let the window receive touches and close when
        // the user taps outside it.
        super.setFocusable(true);
        super.setBackgroundDrawable(new BitmapDrawable());
        // DisplayUtil converts 90 dp to pixels for this context, so the width follows screen
        // density.
        setWidth(DisplayUtil.dip2px(context,90));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(view);
        sortListView = view.findViewById(R.id.listView_sort);
        adapter = new SortAdapter(sortPosition,sortArray);
        sortListView.setAdapter(adapter);


    }

    private void initListener() {
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // With no listener set, a tap does nothing: the adapter position stays unchanged
                // and the window stays open.
                if (chooseSortListener!=null){
                    chooseSortListener.chooseSort(which);
                    adapter.setPosition(which);
                    dismiss();
                }
            }
        });

    }


    public interface OnChooseSortListener {
        void chooseSort(int currentSort);
    }
    public void setChooseSortListener(OnChooseSortListener listener){
        this.chooseSortListener = listener;

    }
}
