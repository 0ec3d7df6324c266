package com.pritador.twentyfortyeight.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritador.twentyfortyeight.R;

/**
 * A dialog that allows the user to sign in to Google Play Games. The host
 * activity must implement {@link SignInDialogFragment.Callbacks}.
 */
public class SignInDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The host activity must implement this. onAttach throws otherwise.
     */
    public interface Callbacks {
        void onSignInRequested();
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static SignInDialogFragment newInstance() {
        SignInDialogFragment fragment = new SignInDialogFragment();
        // Theme 0 keeps the default theme for that style.
        fragment.setStyle(STYLE_NO_TITLE, 0);
        return fragment;
    }

    private Callbacks callbacks;

    public SignInDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException(activity.toString()
                    + " must implement SignInDialogFragment.Callbacks");
        }
        callbacks = (Callbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_signin,
                container, false);
        view.findViewById(R.id.sign_in_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only sign_in_button registers this listener. Any other id is ignored.
        switch (view.getId()) {
            case R.id.sign_in_button:
                // The callback runs before dismiss, while the fragment is still attached.
                callbacks.onSignInRequested();
                dismiss();
                break;
        }
    }
}
