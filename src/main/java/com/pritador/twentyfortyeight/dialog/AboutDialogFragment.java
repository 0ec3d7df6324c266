/*
 * Builds the about dialog from an inflated layout. The version line is read from the package
 * manager, and three text views are set to follow the links they contain. A single positive button
 * logs a feedback event and then hands off to the email composer. The fragment keeps no state of
 * its own, and every value is read from the host activity when the dialog is created.
 */
package com.pritador.twentyfortyeight.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.analytics.Action;
import com.pritador.twentyfortyeight.analytics.AnalyticsHelper;
import com.pritador.twentyfortyeight.analytics.Category;
import com.pritador.twentyfortyeight.util.ShareUtils;

/**
 * A dialog that displays common information about the application (version
 * number, contact information, etc.).
 */
public class AboutDialogFragment extends DialogFragment {

    public AboutDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null root is used because the view is handed to the builder through setView, not
        // attached to a parent here.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about, null);
        ((TextView) view.findViewById(R.id.version_text)).setText(getAppVersion());
        ((TextView) view.findViewById(R.id.open_source_link)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) view.findViewById(R.id.full_source_link)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) view.findViewById(R.id.attribution_link)).setMovementMethod(LinkMovementMethod.getInstance());
        return new AlertDialog.Builder(getActivity()).setView(view).setPositiveButton(R.string.contact_us, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click is logged first, and composing the email is then left to ShareUtils
                // with the host activity as context.
                AnalyticsHelper.getInstance(getActivity().getApplication()).logEvent(
                        Category.FEEDBACK, Action.CONTACT_US_CLICK);
                ShareUtils.composeEmail(getActivity());
            }
        }).create();
    }

    /**
     * Gets the application version string for display in the about dialog.
     *
     * @return the app version string for display
     */
    private String getAppVersion() {
        try {
            // The "v" prefix is added here, so a versionName of 3.1 displays as v3.1.
            return "v" + getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback text for when the package manager cannot resolve this package's own name.
            return "N/A";
        }
    }
}
