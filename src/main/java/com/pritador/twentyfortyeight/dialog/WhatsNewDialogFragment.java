/*
 * Lists the latest release changes as HTML text and offers two buttons. OK only closes the dialog.
 * Rate may unlock an achievement, then opens the website and logs a feedback event. onCreate loads
 * the inflater, the analytics helper and the change lines, which onCreateDialog and the rate click
 * then use, so onCreate must run first. The host must be a PlayGamesActivity, because the dialog
 * casts it to reach its API client.
 */
package com.pritador.twentyfortyeight.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pritador.twentyfortyeight.PlayGamesActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.analytics.Action;
import com.pritador.twentyfortyeight.analytics.AnalyticsHelper;
import com.pritador.twentyfortyeight.analytics.Category;
import com.pritador.twentyfortyeight.util.AchievementUtils;
import com.pritador.twentyfortyeight.util.ShareUtils;
import com.pritador.twentyfortyeight.util.StorageUtils;

/**
 * A dialog that displays the latest release information and allows the user
 * to rate the application.
 */
public class WhatsNewDialogFragment extends DialogFragment {

    private LayoutInflater inflater;
    private String[] changeLines;
    private AnalyticsHelper analytics;

    public WhatsNewDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
        analytics = AnalyticsHelper.getInstance(getActivity().getApplication());
        // Read once per fragment creation; each entry becomes one line of the list.
        changeLines = getResources().getStringArray(R.array.latest_version_changes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_new_version_available, null);
        ((TextView) view.findViewById(R.id.dialog_new_version_available_message))
                .setText(Html.fromHtml(buildChangeListHtml()));
        // Any host other than a PlayGamesActivity makes this cast throw ClassCastException.
        final PlayGamesActivity playActivity = (PlayGamesActivity) getActivity();
        return new AlertDialog.Builder(playActivity).setView(view)
                .setTitle(R.string.whats_new).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNegativeButton(R.string.rate_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The achievement is unlocked only when the stored flag says the user
                        // shared the app; the website opens either way.
                        if (StorageUtils.isUserSharedApp(playActivity)) {
                            AchievementUtils.unlockAchievement(playActivity, playActivity.getApiClient(),
                                    R.string.achievement_socialite);
                        }
                        ShareUtils.openWebsite(playActivity);
                        analytics.logEvent(Category.FEEDBACK, Action.RATE_APP_CLICK);
                    }
                }).create();
    }

    private String buildChangeListHtml() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < changeLines.length; i++) {
            // Entries are appended raw, so any markup in them is interpreted by fromHtml. For
            // example, entries A and B give a check mark and A, then a break, then a check mark
            // and B, with no break after the last entry; an empty array gives an empty string.
            builder.append("\u2713 ");
            builder.append(changeLines[i]);
            if (i < changeLines.length - 1) {
                builder.append("<br/>");
            }
        }
        return builder.toString();
    }
}
