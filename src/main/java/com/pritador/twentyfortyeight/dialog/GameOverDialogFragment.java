/*
 * Shows the end-of-game summary from values that newInstance packs into the fragment's arguments.
 * It offers two actions: starting a new game through the target fragment's Callbacks, or sharing a
 * screenshot of the activity window. Before sharing, the code checks the write storage permission.
 * If that permission is denied, it requests it, and onRequestPermissionsResult resumes the share
 * once it is granted. The fragment must be created through newInstance so that onCreateDialog
 * finds its arguments and target, and onCreate must run before shareScreenshot because it sets the
 * analytics helper.
 */
package com.pritador.twentyfortyeight.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.analytics.Action;
import com.pritador.twentyfortyeight.analytics.AnalyticsHelper;
import com.pritador.twentyfortyeight.analytics.Category;
import com.pritador.twentyfortyeight.util.ShareUtils;
import com.pritador.twentyfortyeight.util.TimeUtils;

/**
 * A dialog that is displayed upon game over.
 */
public class GameOverDialogFragment extends DialogFragment {

    /**
     * Implemented by the target fragment; newInstance checks this, and the positive button casts
     * to it again.
     */
    public interface Callbacks {
        void onNewGameRequested();
    }

    /**
     * Request code matched in onRequestPermissionsResult to tell this storage request apart from
     * any other.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 0x01;

    /**
     * Keys for passing parameters to this fragment.
     */
    private static final String KEY_GAME_NAME = "key_game_name";
    /**
     * These keys are read back in onCreateDialog and shareScreenshot, and a mismatched key
     * silently yields 0 or null from the Bundle.
     */
    private static final String KEY_GAME_SCORE = "key_game_score";
    private static final String KEY_HIGH_SCORE = "key_high_score";
    private static final String KEY_GAME_TIME = "key_game_time";
    private static final String KEY_NUM_MOVES = "key_num_moves";

    private AnalyticsHelper analytics;

    /**
     * Returns a new instance of this fragment.
     */
    public static GameOverDialogFragment newInstance(Fragment target, String gameName,
                                                     long gameScore, long highScore, int numMoves, long gameTime) {
        // Fails fast when the dialog is built, rather than later when the positive button casts
        // the target to Callbacks.
        if (!(target instanceof Callbacks)) {
            throw new ClassCastException(target.toString()
                    + " must implement GameOverDialogFragment.Callbacks");
        }

        GameOverDialogFragment fragment = new GameOverDialogFragment();
        // The target is kept only so the positive button can reach its Callbacks.
        fragment.setTargetFragment(target, 0);

        // Arguments survive fragment re-creation, so the summary can be rebuilt from them after,
        // for example, a rotation.
        Bundle args = new Bundle();
        args.putString(KEY_GAME_NAME, gameName);
        args.putLong(KEY_HIGH_SCORE, highScore);
        args.putLong(KEY_GAME_SCORE, gameScore);
        args.putInt(KEY_NUM_MOVES, numMoves);
        args.putLong(KEY_GAME_TIME, gameTime);
        fragment.setArguments(args);
        return fragment;
    }

    public GameOverDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = AnalyticsHelper.getInstance(getActivity().getApplication());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_gameover, null);

        // Set up all of the score views.
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.final_score)).setText("" + args.getLong(KEY_GAME_SCORE));
        ((TextView) view.findViewById(R.id.best_score)).setText("" + args.getLong(KEY_HIGH_SCORE));
        ((TextView) view.findViewById(R.id.moves_count)).setText("" + args.getInt(KEY_NUM_MOVES));
        ((TextView) view.findViewById(R.id.game_time)).setText(TimeUtils.formatDuration(args
                .getLong(KEY_GAME_TIME)));

        // The negative button gets a null listener here, and its real handler is attached in
        // onShow, because getButton only returns the button once the dialog is shown. A listener
        // set directly on the button also replaces the default click handling, so the dialog stays
        // open for the share.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.game_over)
                .setView(view).setPositiveButton(R.string.new_game, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Callbacks) getTargetFragment()).onNewGameRequested();
                    }
                }).setNegativeButton(R.string.neutral_button_text, null).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The permission request is made from this fragment, so the result
                                // is delivered to this fragment's onRequestPermissionsResult.
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
                                } else {
                                    shareScreenshot();
                                }
                            }
                        });
            }
        });
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scans the parallel permissions and grantResults arrays by index. An empty result, as a
        // cancelled request gives, matches nothing, so no share happens.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    shareScreenshot();
                    return;
                }
            }
        }
    }

    private void shareScreenshot() {
        // elapsedRealtime is monotonic, so saveTime measures only the screenshot save in
        // milliseconds; for example, a start of 1000 and an end of 1250 give 250.
        long start = SystemClock.elapsedRealtime();
        Uri uri = ShareUtils.takeScreenshot(getActivity(), getActivity().getWindow().getDecorView(),
                getArguments().getString(KEY_GAME_NAME));
        long saveTime = SystemClock.elapsedRealtime() - start;
        // A null Uri means the screenshot was not produced, so an error event and a toast replace
        // the share.
        if (uri == null) {
            analytics.logEvent(Category.ERRORS, Action.SCREENSHOT_FAILED);
            Toast.makeText(getActivity(), R.string.unable_to_take_screenshot, Toast.LENGTH_SHORT).show();
        } else {
            // The same saveTime is sent both as this event's value and as a separate timing metric
            // below.
            analytics.logEvent(Category.SOCIAL, Action.SHARE_SCREENSHOT_CLICK, getString(R.string.device),
                    saveTime);
            analytics.logScreenshotTiming(saveTime);
            String gameName = getArguments().getString(KEY_GAME_NAME);
            ShareUtils.shareScreenshot(getActivity(), uri, getArguments().getLong(KEY_GAME_SCORE), gameName);
        }
    }
}
