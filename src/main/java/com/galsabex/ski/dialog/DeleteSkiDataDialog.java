/*
 * Shows a confirmation dialog at 70% of the screen width with cancel and confirm buttons; the
 * owner sets an OnSureClickListener to receive the confirmation. Either button closes the dialog,
 * and only the confirm button reaches the listener, before the dialog is dismissed.
 */
package com.galsabex.ski.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galsabex.ski.R;

public class DeleteSkiDataDialog extends Dialog implements View.OnClickListener{

    private TextView contentTv;

    private Button cancelBt;
    private Button sureBt;

    private OnSureClickListener onSureClickListener;


    public DeleteSkiDataDialog(Context context) {
        super(context, R.style.commonDialogStyle);
        setContentView(R.layout.dialog_delete_ski_data);
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // Integer division happens first: a 1080-pixel display gives 1080 / 10 * 7 = 756, and a
        // 1085-pixel one also gives 756.
        lp.width = width / 10 * 7;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);

        initView();
        initListener();
    }

    private void initView() {
        contentTv = findViewById(R.id.textView_content);

        cancelBt = findViewById(R.id.button_cancel);
        sureBt = findViewById(R.id.button_sure);
    }

    private void initListener() {
        cancelBt.setOnClickListener(this);
        sureBt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener is optional; without one, confirm simply closes the dialog as cancel does.
        if(v==sureBt){
            if(onSureClickListener!=null){
                onSureClickListener.sureClick();
            }
        }
        dismiss();
    }

    public void setOnSureClickListener(OnSureClickListener onSureClickListener) {
        this.onSureClickListener = onSureClickListener;
    }

    /**
     * Called once per confirm click, before the dialog is dismissed.
     */
    public interface OnSureClickListener{
        void sureClick();
    }
}
