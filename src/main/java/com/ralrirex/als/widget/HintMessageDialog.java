/*
 * A confirmation dialog set up with chained setters. The constructor inflates pop_tip, hides
 * cancel and wires both buttons. Each setter changes one view and returns the dialog, so calls
 * chain before show(). Text set while the dialog is showing updates it in place.
 */
package com.ralrirex.als.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrirex.als.R;

/**
 * A title, a message and a confirm button, on the pop_tip layout. The cancel button shows only
 * when given a text; either button dismisses the dialog, confirm after running its listener.
 */
public class HintMessageDialog extends Dialog {
    private final TextView tvTitle, tvMessage;
    private final Button btnCancel, btnConfirm;
    /**
     * Read only when confirm is tapped, so it may be set or replaced any time before then. Null
     * means confirm just dismisses.
     */
    private View.OnClickListener sureListener;

    public HintMessageDialog(Context context) {
        super(context);
        // Must run before the findViewById calls, which search this layout.
        setContentView(R.layout.pop_tip);
        tvTitle = findViewById(R.id.tv_title);
        tvMessage = findViewById(R.id.tv_message);
        btnCancel = findViewById(R.id.btn_cancel);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnCancel.setVisibility(View.GONE);
        btnCancel.setOnClickListener(v -> dismiss());
        btnConfirm.setOnClickListener(v -> {
            if (sureListener != null) {
                sureListener.onClick(v);
            }
            dismiss();
        });
    }

    /**
     * An overload of Dialog.setTitle, not an override. A String argument goes to the layout's
     * title text, not the window title.
     */
    public HintMessageDialog setTitle(String title) {
        tvTitle.setText(title);
        return this;
    }

    public HintMessageDialog setMessage(String message) {
        tvMessage.setText(message);
        return this;
    }

    /**
     * Calling this is the only way the cancel button becomes visible.
     */
    public HintMessageDialog setCancel(String text) {
        btnCancel.setText(text);
        btnCancel.setVisibility(View.VISIBLE);
        return this;
    }

    public HintMessageDialog setConfirm(String text) {
        btnConfirm.setText(text);
        return this;
    }

    public HintMessageDialog setSureListener(View.OnClickListener listener) {
        sureListener = listener;
        return this;
    }
}
