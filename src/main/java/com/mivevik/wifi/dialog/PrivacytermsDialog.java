/*
 * Shows the privacy terms as a modal alert with a title, the fragment_privacyterms_dialog layout
 * and a single OK button that closes it.
 */
package com.mivevik.wifi.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.mivevik.wifi.R;

public class PrivacytermsDialog extends DialogFragment {
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(getString(R.string.about_privacy_terms));
        // Inflated with no parent because the AlertDialog supplies its own container once setView
        // attaches it.
        final View view = View.inflate(getContext(), R.layout.fragment_privacyterms_dialog, null);
        dialog.setView(view);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // The fragment owns the built dialog, so showing it and recreating it go through the
        // DialogFragment lifecycle.
        return dialog.create();
    }
}
