/*
 * A subclass overrides buildDialog, calls super first to get a builder that already carries the
 * inflated view, and adds its title and buttons. showDlg builds and shows the dialog and keeps it,
 * so button handlers can reach it through getDialog.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Utils;

/**
 * Base of the app's dialogs. The layout, when one is given, is inflated in the constructor, so
 * subclass field initializers can already look up its views.
 */
public class BaseAlertDialog {

    private final Activity activity;
    private final View view;
    private AlertDialog dialog;

    public BaseAlertDialog(Activity activity) {
        this(activity, 0);
    }

    public BaseAlertDialog(Activity activity, int layoutId) {
        this.activity = activity;
        // Inflated with no parent; a layout id of 0 means the dialog has no custom view.
        view = layoutId != 0 ? LayoutInflater.from(activity).inflate(layoutId, null) : null;
    }

    public ApplicationContext getContext() {
        return ApplicationContext.get(activity);
    }

    public ContextThemeWrapper getContextThemeWrapper() {
        return activity;
    }

    /**
     * Needs a layout id in the constructor, because with layout 0 the view is null.
     */
    public View findViewById(int id) {
        return view.findViewById(id);
    }

    protected AlertDialog.Builder buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (view != null) {
            builder.setView(view);
        }
        return builder;
    }

    public void showDlg() {
        // Each call creates a new dialog and replaces the one that getDialog returns.
        dialog = buildDialog().create();
        dialog.show();
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    protected void d(String message) {
        Utils.d(message, getClass().getSimpleName());
    }
}
