/*
 * Builds and shows the blocking warning dialog from a custom layout, fills in its title and
 * message, and wires its single exit button. Back and outside touches cannot close it, so only the
 * button or the caller's returned handle can. The button dismisses the dialog before running the
 * exit action.
 */
package com.ellavia.uatt2o.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ellavia.uatt2o.R;

public final class SecurityWarningDialog {
    private SecurityWarningDialog() {}

    public interface OnExitClick {
        void onExit();
    }

    public static AlertDialog show(final Activity activity,
                                   final String title,
                                   final String message,
                                   final OnExitClick onExitClick) {
        // Nothing is shown for a finishing activity, null is returned, and onExitClick then never
        // runs.
        if (activity.isFinishing()) return null;

        // Inflated with a null parent because the dialog supplies the container; the layout must
        // define every id looked up below.
        final View root = LayoutInflater.from(activity).inflate(R.layout.security_warning_dialog, null, false);
        final TextView titleView = root.findViewById(R.id.securityDialogTitle);
        final TextView messageView = root.findViewById(R.id.securityDialogMessage);
        final Button exitButton = root.findViewById(R.id.securityDialogExitButton);

        titleView.setText(title);
        messageView.setText(message);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setView(root)
            .setCancelable(false)
            .create();

        dialog.setCanceledOnTouchOutside(false);

        // The dialog is dismissed before the exit action runs, so the action can finish the
        // activity without a dialog still attached.
        exitButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (onExitClick != null) onExitClick.onExit();
        });

        dialog.show();

        // Simple smooth animation.
        final View card = root.findViewById(R.id.securityDialogCard);
        card.setScaleX(0.98f);
        card.setScaleY(0.98f);
        card.setAlpha(0f);
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).start();
        return dialog;
    }
}
