package com.pritador.twentyfortyeight.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.game.Rules;

/**
 * A dialog that ask the user to confirm a new game. The host activity or the
 * target fragment must implement {@link NewGameDialogFragment.Callbacks}.
 */
public class NewGameDialogFragment extends DialogFragment {

    /**
     * Implemented by either the host activity or the target fragment. onAttach resolves which one.
     */
    public interface Callbacks {
        void onNewGameConfirmed(Rules rules);
    }

    private static final String KEY_DIALOG_MESSAGE_ID = "key_dialog_message_id";
    private static final String KEY_GAME_RULES = "key_game_rules";

    /**
     * Returns a new instance of this fragment.
     *
     * @param rules the rules for the selected game
     * @param messageId the resource id of the dialog message string
     * @return the instantiated fragment
     */
    public static NewGameDialogFragment newInstance(Rules rules, int messageId) {
        NewGameDialogFragment fragment = new NewGameDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_MESSAGE_ID, messageId);
        // Rules must be Serializable. Keeping them in the arguments lets them survive recreation.
        args.putSerializable(KEY_GAME_RULES, rules);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of this fragment with the given target set to the
     * provided target.
     *
     * @param target the target of this fragment
     * @param rules the rules for the selected game
     * @param messageId the resource id of the dialog message string
     * @return the instantiated fragment
     */
    public static NewGameDialogFragment newInstanceWithTarget(Fragment target,
                                                             Rules rules, int messageId) {
        NewGameDialogFragment fragment = newInstance(rules, messageId);
        // The request code 0 is never read. Only the target reference is used, by onAttach.
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    private Callbacks callbacks;
    private Rules rules;

    public NewGameDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity takes precedence. The target fragment is used only when the activity does
        // not implement Callbacks. If neither does, attaching throws.
        if (activity instanceof Callbacks) {
            callbacks = (Callbacks) activity;
        } else if (getTargetFragment() instanceof Callbacks) {
            callbacks = (Callbacks) getTargetFragment();
        } else {
            throw new ClassCastException(
                    "Activity or Fragment must implement NewGameDialogFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here. After recreation the same rules come back from the arguments.
        rules = (Rules) getArguments().getSerializable(KEY_GAME_RULES);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is a string resource id, so messageId must name a valid string.
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.title_confirm_new_game)
                .setMessage(getArguments().getInt(KEY_DIALOG_MESSAGE_ID))
                .setPositiveButton(android.R.string.ok, this::onPositiveClick)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    // No action is needed. AlertDialog dismisses itself after any button's
                    // listener runs.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
    }

    /**
     * Passes the rules captured in onCreate, not any rules chosen later.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        callbacks.onNewGameConfirmed(rules);
    }
}
