/*
 * Shows a non-cancelable dialog with a spinner above a text label. The dialog is built on the
 * first show, and nothing is shown once an Activity context is finishing. Each public call runs on
 * the main looper, directly if already there or posted otherwise. Before the dialog is built, a
 * label is only stored and a progress value is dropped.
 */
package com.kaopiz.kprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for com.kaopiz:kprogresshud's KProgressHUD (not served here): a small dialog with a spinner
 * and its label. show, dismiss, setLabel and setProgress may be called from any thread; the work is
 * posted to the main looper.
 */
public class KProgressHUD {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private Dialog dialog;
    private ProgressBar bar;
    private TextView label;
    private String labelText;

    private KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setLabel(final String text) {
        labelText = text;
        onMain(new Runnable() {
            @Override
            public void run() {
                if (label != null) {
                    label.setText(text);
                }
            }
        });
        return this;
    }

    public void setProgress(final int progress) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (bar != null) {
                    bar.setIndeterminate(false);
                    bar.setProgress(progress);
                }
            }
        });
    }

    public KProgressHUD show() {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                if (dialog == null) {
                    build();
                }
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        });
        return this;
    }

    public void dismiss() {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void build() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        label = new TextView(context);
        label.setText(labelText);
        box.addView(bar);
        box.addView(label);
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(box);
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }
}
