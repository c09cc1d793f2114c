package com.eyu.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * An indeterminate progress bar that can't be cancelled.
 */
public class LoadingDialog extends Dialog {

    /**
     * Back cannot close it, so whoever shows it must also dismiss it.
     */
    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
