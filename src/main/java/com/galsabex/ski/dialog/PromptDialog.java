/*
 * Shows a single-button message dialog at 70% of the screen width; the caller passes the text
 * through setContent and the OK button closes it.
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

public class PromptDialog extends Dialog implements View.OnClickListener{

    private TextView contentTv;

    private Button okBt;


    public PromptDialog(Context context) {
        super(context, R.style.commonDialogStyle);
        setContentView(R.layout.dialog_prompt);
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // The width rounds down to a multiple of 7: a 720-pixel display gives 72 * 7 = 504.
        lp.width = width / 10 * 7;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);

        initView();
        initListener();
    }

    private void initView() {
        contentTv = findViewById(R.id.textView_content);

        okBt = findViewById(R.id.button_ok);
    }

    private void initListener() {
        okBt.setOnClickListener(this);
    }

    /**
     * The text view is bound in the constructor, so this can be called any time after
     * construction, before or after show().
     */
    public void setContent(String message){
        contentTv.setText(message);
    }

    @Override
    public void onClick(View v) {
        if(v==okBt){
            dismiss();
        }
    }
}
