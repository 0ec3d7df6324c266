package com.pritador.twentyfortyeight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * This class implements the sign in flow required by the Play Games API.
 */
public abstract class PlayGamesActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // SharedPreferences key for recording whether automatic sign in has been disabled. This value
    // is set to true when the user signs out or cancels a sign in attempt, and false when the
    // user signs in.
    private static final String PREF_AUTO_SIGN_IN_DISABLED =
            "prefs_force_disable_auto_sign_in";

    // Request code for auto Google Play Services error resolution.
    private static final int REQUEST_CODE_RESOLVE_ERROR = 12931;

    /**
     * Result code that getErrorMessage maps to the sign-in failed message.
     */
    private static final int INTERNAL_ERROR_SIGNIN_CANCELED = 10002;

    // Boolean for whether or not we're currently resolving a GoogleApiClient error. It's set to
    // true while the Google Play services account picker and permission screen are being
    // displayed. This ensures that onConnectionFailed does not get called multiple times while
    // we're in the middle of fixing an error.
    private boolean resolvingError;

    // Whether the user started a sign in attempt through signIn().
    private boolean userClickedSignIn;
    // Whether a failed connection should be resolved automatically.
    private boolean autoSignIn;

    private GoogleApiClient apiClient;

    /**
     * By default there is no automatic sign-in. Subclasses pass true to the other constructor to
     * enable it.
     */
    public PlayGamesActivity() {
        this(false);
    }

    protected PlayGamesActivity(boolean autoSignIn) {
        this.autoSignIn = autoSignIn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity serves as both the connection callback and the failure listener.
        apiClient = new GoogleApiClient.Builder(this, this, this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();

        // Restore state, if there is a savedInstanceState.
        resolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean("state_resolving_error");
        log("onCreate(), mResolvingError=" + resolvingError);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, so onStart does not call the client again while a resolution
        // screen from before recreation is still showing.
        outState.putBoolean("state_resolving_error", resolvingError);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A stored opt-out overrides the constructor flag for the rest of this activity's life.
        if (isAutoSignInDisabled()) {
            autoSignIn = false;
        }
        // Skipped while resolving. onActivityResult makes the call on RESULT_OK.
        if (!resolvingError) {
            apiClient.connect();
        }
        log("onStart(), mIsAutoSignIn=" + autoSignIn + ", mIsResolvingError=" + resolvingError);
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
        log("onStop()");
    }

    @Override
    public final void onConnected(@Nullable Bundle connectionHint) {
        log("onConnected()");
        onSignInSucceeded();
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        log("onConnectionSuspended()");
        // A suspended connection is reported to subclasses as a failed sign-in.
        onSignInFailed();
    }

    @Override
    public final void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        log("onConnectionFailed(), mIsResolvingError=" + resolvingError
                + ", mIsUserClickedSignIn=" + userClickedSignIn
                + ", mIsAutoSignIn=" + autoSignIn);

        // This method will be called whenever an error occurs with the Play Games API client.
        if (resolvingError) {
            // We're already resolving a problem -- we cannot make multiple API calls until this
            // problem is resolved, or we'll end up with multiple error resolution dialogs being
            // shown to the user.
            return;
        }

        // Both flags are cleared before resolving, so only one resolution runs per trigger. Later
        // failures just report onSignInFailed until signIn() is called again.
        if (userClickedSignIn || autoSignIn) {
            // If we have clicked the sign in button or we are attempting auto sign in, we will
            // attempt to resolve the error. Once that process is complete, the onActivityResult
            // callback in this Activity will be triggered.
            autoSignIn = false;
            userClickedSignIn = false;
            // Stays true only if a resolution screen was actually launched.
            resolvingError = startResolution(connectionResult);
        }

        // Subclasses are told of the failure even while a resolution has just started.
        onSignInFailed();
    }

    /**
     * Starts a user-initiated attempt to resolve an error which prevents the user from signing
     * in or connecting to the Play Games service so that the user can take action. Shows an
     * error dialog if the error has no resolution.
     *
     * @see #onActivityResult(int, int, Intent)
     */
    private boolean startResolution(@NonNull ConnectionResult connectionResult) {
        // On SendIntentException the client call is retried and false is returned, so
        // resolvingError stays false. Without a resolution, an error dialog for
        // connectionResult.getErrorCode() is shown instead.
        if (connectionResult.hasResolution()) {
            try {
                log("calling connectionResult.startResolutionForResult()");
                connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERROR);
                return true;
            } catch (IntentSender.SendIntentException e) {
                log("calling mClient.connect()");
                apiClient.connect();
                return false;
            }
        }
        showErrorDialog(connectionResult.getErrorCode());
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_RESOLVE_ERROR) {
            // This is called in response to a startResolution() call.
            resolvingError = false;
            switch (resultCode) {
                case RESULT_OK:
                    // User clicked ok on the permissions screen.
                    log("onActivityResult(RESULT_OK)");
                    apiClient.connect();
                    break;
                case RESULT_CANCELED:
                    // User clicked cancel on the account picker, permissions screen, etc.
                    log("onActivityResult(RESULT_CANCELED)");
                    // The opt-out is persisted, so later starts do not sign in automatically. Only
                    // signIn() clears it.
                    setAutoSignInDisabled(true);
                    autoSignIn = false;
                    userClickedSignIn = false;
                    apiClient.disconnect();
                    onSignInFailed();
                    break;
                case 10001:
                    // This will get called if the user took an action that required re-authentication.
                    // Try to sign in again.
                    log("onActivityResult(RESULT_RECONNECT_REQUIRED)");
                    apiClient.reconnect();
                    break;
                default:
                    // This is a result code that can be from the Google Play services error dialog.
                    log("onActivityResult(" + resultCode + ")");
                    // Same reset as a cancel, then shows the message chosen by getErrorMessage.
                    setAutoSignInDisabled(true);
                    autoSignIn = false;
                    userClickedSignIn = false;
                    apiClient.disconnect();
                    onSignInFailed();
                    showErrorMessageDialog(getErrorMessage(this, resultCode));
                    break;
            }
        }
    }

    /**
     * Maps the handled result codes to strings. Any other code gets the generic message.
     */
    private static String getErrorMessage(Context context, int resultCode) {
        switch (resultCode) {
            case INTERNAL_ERROR_SIGNIN_CANCELED:
                return context.getString(R.string.sign_in_failed);
            case 10003:
                return context.getString(R.string.signin_failure);
            case 10004:
                return context.getString(R.string.app_misconfigured);
            default:
                // Some other type of error.
                return context.getString(R.string.signin_other_error);
        }
    }

    public final void signIn() {
        // Does nothing while apiClient.isConnected() or apiClient.isConnecting() is true.
        if (apiClient.isConnected() || apiClient.isConnecting()) {
            return;
        }
        // An explicit sign-in clears the stored opt-out and sets both flags, so a failure goes on
        // to resolution.
        setAutoSignInDisabled(false);
        autoSignIn = true;
        userClickedSignIn = true;
        apiClient.connect();
    }

    public final void signOut() {
        // Acts only while isSignedIn() is true. The opt-out is persisted so the next start does
        // not sign in again.
        if (apiClient.isConnected()) {
            setAutoSignInDisabled(true);
            autoSignIn = false;
            userClickedSignIn = false;
            Games.signOut(apiClient);
            apiClient.disconnect();
        }
    }

    public final boolean isSignedIn() {
        return apiClient.isConnected();
    }

    @NonNull
    public final GoogleApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Kept in its own preferences file. A missing value means auto sign-in is allowed.
     */
    private boolean isAutoSignInDisabled() {
        return getSharedPreferences("prefs_google_play_games", Context.MODE_PRIVATE)
                .getBoolean(PREF_AUTO_SIGN_IN_DISABLED, false);
    }

    private void setAutoSignInDisabled(boolean isDisabled) {
        getSharedPreferences("prefs_google_play_games", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_AUTO_SIGN_IN_DISABLED, isDisabled)
                .apply();
    }

    /**
     * Called when sign in to Google Play Games succeeds.
     */
    protected abstract void onSignInSucceeded();

    /**
     * Called when we have been unable to sign in to Google Play Games.
     */
    protected abstract void onSignInFailed();

    /**
     * Shows an error dialog that's appropriate for the failure reason.
     */
    private void showErrorDialog(int errorCode) {
        log("calling showErrorDialog(" + errorCode + ")");
        ErrorDialogFragment.newInstanceForErrorCode(errorCode)
                .show(getSupportFragmentManager(), ErrorDialogFragment.TAG);
    }

    private void showErrorMessageDialog(String message) {
        log("calling showErrorDialog(" + message + ")");
        ErrorDialogFragment.newInstanceForMessage(message)
                .show(getSupportFragmentManager(), ErrorDialogFragment.TAG);
    }

    /**
     * Called when an error dialog is dismissed, so onStart stops skipping the client call.
     */
    private void clearResolvingError() {
        resolvingError = false;
    }

    /**
     * The message is discarded, so every log call has no effect.
     */
    private static void log(String message) {
    }

    /**
     * Shows either a Play services dialog for an error code or a plain message with an OK button.
     * Each factory sets exactly one of the two arguments.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private static final String TAG = "tag_error_dialog";

        private static final String ARG_ERROR_CODE = "arg_error_code";
        private static final String ARG_MESSAGE = "arg_message";

        public static ErrorDialogFragment newInstanceForErrorCode(int errorCode) {
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_ERROR_CODE, errorCode);
            fragment.setArguments(args);
            return fragment;
        }

        public static ErrorDialogFragment newInstanceForMessage(String message) {
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            fragment.setArguments(args);
            return fragment;
        }

        private PlayGamesActivity activity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast fails if the dialog is hosted by any other activity type.
            this.activity = (PlayGamesActivity) activity;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // A stored error code takes precedence. Otherwise the message argument is shown.
            if (args.containsKey(ARG_ERROR_CODE)) {
                int errorCode = args.getInt(ARG_ERROR_CODE);
                return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, REQUEST_CODE_RESOLVE_ERROR);
            }
            return new AlertDialog.Builder(activity)
                    .setMessage(args.getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Dismissing either kind of dialog clears resolvingError.
            super.onDismiss(dialog);
            activity.clearResolvingError();
        }
    }
}
