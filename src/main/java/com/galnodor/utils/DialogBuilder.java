/*
 * Builds an AlertDialog in steps that share one builder and one inflated view: init first, then
 * setCustomLayout, then the title, message and cancelable settings, then build.
 */
package com.galnodor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import com.mova.pax.R;

/** An AlertDialog around a custom layout whose dialogTitle and dialogMessage take the texts. */
public class DialogBuilder {
    private final Activity activity;
    private final LayoutInflater inflater;
    private AlertDialog.Builder builder;
    private View view;

    public DialogBuilder(Activity activity, LayoutInflater inflater) {
        this.activity = activity;
        this.inflater = inflater;
    }

    /**
     * Must run before setCustomLayout, setCancelable or build, since they all use the builder it
     * creates.
     */
    public DialogBuilder init() {
        builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        return this;
    }

    public View setCustomLayout(@LayoutRes int layout) {
        // Inflated with no parent, so the layout root's layout_ attributes are not applied.
        view = inflater.inflate(layout, null);
        builder.setView(view);
        return view;
    }

    /**
     * Needs setCustomLayout to have run first, with a layout that holds a dialogTitle TextView.
     */
    public void setTitle(@StringRes int title) {
        ((TextView) view.findViewById(R.id.dialogTitle)).setText(title);
    }

    public void setMessage(String message) {
        ((TextView) view.findViewById(R.id.dialogMessage)).setText(message);
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    /**
     * Each call creates a new dialog from the same settings.
     */
    public AlertDialog build() {
        return builder.create();
    }
}
