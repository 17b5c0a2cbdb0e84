/*
 * Drives the fingerprint login screen by answering the platform's authentication callbacks,
 * showing each message in the supplied view. It switches to the credentials fragment when the user
 * taps the return link or after three failed matches, and opens the main menu in a fresh task on
 * success. The cancellation signal is kept so that leaving for the credentials form also stops the
 * running fingerprint scan.
 */
package com.alralia.gestores;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alralia.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.config.AppState;
import com.alralia.login.CredentialsFragment;

public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    /**
     * Counts unrecognised fingers for this callback instance only; it starts at zero and is never
     * reset.
     */
    private int failedAttempts;
    private View view;
    private Context context;

    public FingerprintCallback(Context context, CancellationSignal cancellationSignal, View view) {

        this.context = context;
        this.view = view;
        this.cancellationSignal = cancellationSignal;
        failedAttempts = 0;

        ((TextView)this.view.findViewById(R.id.volver_credenciales)).setTextColor(AppState.serverConfig.getColorTexto());

        // Tapping the return link abandons fingerprint login in favour of the credentials form.
        this.view.findViewById(R.id.volver_credenciales).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCredentials();
                    }
                }
        );
    }

    public void showCredentials()
    {
        // Checking for null and for an earlier cancel means repeated calls, such as the link after
        // the third failure, leave an already cancelled signal alone.
        if (cancellationSignal!=null && ! cancellationSignal.isCanceled()) cancellationSignal.cancel();

        // Requires the context to be an instance of FragmentActivity.
        FragmentManager fManager = ((FragmentActivity)context).getSupportFragmentManager();

        CredentialsFragment credentialsFragment = new CredentialsFragment();
        // Replacing the content of logincontainer swaps out whatever fragment occupies it, and the
        // new one is added under the tag "credenciales".
        fManager.beginTransaction().replace(R.id.logincontainer, credentialsFragment, "credenciales").commit();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Errors both fill the inline message view and show a long toast with the same text.
        view.findViewById(R.id.mensaje_error).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.mensaje_error)).setText(errString);
        Toast.makeText(context,errString,Toast.LENGTH_LONG).show();
    }


    @Override
    public void onAuthenticationFailed() {
        view.findViewById(R.id.mensaje_error).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.mensaje_error)).setText("No se ha reconocido la huella");
        failedAttempts++;
        // Because the counter starts at zero, the first two misses only update the message; the
        // third reaches 3 and falls back to credentials.
        if (failedAttempts>=3)
        {
            Toast.makeText(context,"Se han realizado demasiados intentos",Toast.LENGTH_LONG).show();
            showCredentials();
        }
    }

    /**
     * Help text replaces the message text but leaves the view's visibility as it is.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        ((TextView)view.findViewById(R.id.mensaje_error)).setText(helpString);
    }

    /**
     * Success requires the context to be a FullLoginActivity, which is finished before the menu
     * starts.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        ((FullLoginActivity)context).finish();
        Intent actividad = new Intent(context,MenuCenterActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the task's existing activities, so Back from
        // the menu does not return to login.
        actividad.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(actividad);
    }


}
