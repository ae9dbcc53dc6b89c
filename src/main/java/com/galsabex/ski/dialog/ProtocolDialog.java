/*
 * Shows a dialog that is 90% of the screen width and as tall as its content, which the close image
 * dismisses.
 */
package com.galsabex.ski.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galsabex.ski.R;

public class ProtocolDialog extends Dialog implements View.OnClickListener{

    private ImageView closeIv;

    public ProtocolDialog(Context context) {
        super(context, R.style.commonDialogStyle);
        setContentView(R.layout.dialog_protocol);
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // Nine tenths after integer division: 1080 pixels gives 108 * 9 = 972, wider than the 70%
        // used by the other dialogs here.
        lp.width = width / 10 * 9;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);

        initView();
        initListener();
    }

    private void initView() {
        closeIv = findViewById(R.id.imageView_close);
    }

    private void initListener() {
        closeIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The close image is the only view wired to this listener.
        if (v==closeIv){
            dismiss();
        }
    }
}
