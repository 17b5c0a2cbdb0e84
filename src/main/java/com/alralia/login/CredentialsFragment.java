/*
 * Shows a login form, prefilled from the fragment arguments, and logs in as soon as the view is
 * built when both prefilled values are non-empty. Tapping the button first saves the typed user to
 * shared preferences, and also the password if the checkbox is ticked. It then checks connectivity
 * and starts a LoginTask, which posts the credentials over HTTPS together with the installation id
 * and a key derived through ApiSigner. The loginTask field is non-null while a request runs and is
 * cleared on result or cancellation. A successful reply with a user fills AppState and opens the
 * menu in a fresh task, and the two links open WebViewActivity.
 */
package com.alralia.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.common.net.HttpUtils;
import com.common.network.NetworkUtils;
import com.alralia.R;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.config.AppState;
import com.alralia.config.StorageUtils;
import com.alralia.gestores.ApiSigner;
import com.alralia.model.LoginResponse;

public class CredentialsFragment extends Fragment {

    private EditText usernameInput;
    private EditText passwordInput;
    TextView recoverPasswordLink;
    TextView registerLink;
    TextView infoText;
    Button loginButton;
    CheckBox rememberCheckBox;
    ProgressBar progressBar;
    /**
     * Non-null only while a request is in flight; attemptLogin returns early on it, and
     * onPostExecute and onCancelled set it back to null.
     */
    LoginTask loginTask;

    /**
     * Filled from the arguments in onCreate and empty by default; when both this and password are
     * non-empty, onCreateView copies them into the inputs and logs in without a tap.
     */
    String user = "";
    String password = "";

    /**
     * Builds a dialog whose title carries the installation id and whose body lists app version,
     * API host and paths, package name and version code; it is not cancelable, so only the back
     * button closes it.
     */
    private void showAppInfoDialog() {
        String info;
        PackageInfo pInfo = null;
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;

        info = getString(R.string.version_app) + version + "\nRuta api: "+AppState.serverConfig.getApiHost() + "\n" + getString(R.string.version_api)
                + getString(R.string.ruta_generica) + "\nRuta apibase: " + getString(R.string.url_apibase) + "\nPackage: "
                + getContext().getPackageName() + "\n" + getString(R.string.version_code) + pInfo.versionCode + "\n";

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.idInstalacion)+ AppState.serverConfig.getInstallationId())
                .setMessage(info)
                .setCancelable(false)
                .setPositiveButton(R.string.atras, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Validates both fields and marks each empty one with an error; when both are empty the
     * username gets focus, because its check runs last and overwrites focusView. The progress bar
     * is shown before validation and hidden again if it fails.
     */
    private void attemptLogin(String email, String password) {

        // A request is already running; returning here keeps a second tap from starting a second
        // task.
        if (loginTask != null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Reset errors.
        usernameInput.setError(null);
        passwordInput.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Password is required.
        if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.error_field_required));
            focusView = passwordInput;
            cancel = true;
        }

        // Email is required.
        if (email.isEmpty()) {
            usernameInput.setError(getString(R.string.error_field_required));
            focusView = usernameInput;
            cancel = true;
        }

        if (cancel) {
            progressBar.setVisibility(View.INVISIBLE);
            focusView.requestFocus();
        } else {
            loginTask = new LoginTask(email, password);
            // execute runs doInBackground off the main thread and delivers the result to
            // onPostExecute on the main thread.
            loginTask.execute((Void) null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments user and password stay empty, so no automatic login happens.
        if(args !=null) {
            user = args.getString("user", "");
            password = args.getString("password", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vistaCredenciales = inflater.inflate(R.layout.fragment_credenciales, container, false);
        usernameInput = (EditText) vistaCredenciales.findViewById(R.id.usuario);
        passwordInput = (EditText) vistaCredenciales.findViewById(R.id.password);
        infoText = (TextView) vistaCredenciales.findViewById(R.id.infotext);
        recoverPasswordLink = (TextView) vistaCredenciales.findViewById(R.id.linkRecordarPass);
        registerLink = (TextView) vistaCredenciales.findViewById(R.id.linkDarAlta);
        rememberCheckBox = (CheckBox) vistaCredenciales.findViewById(R.id.recordar);
        loginButton = (Button) vistaCredenciales.findViewById(R.id.btn_entrar);
        progressBar = (ProgressBar) vistaCredenciales.findViewById(R.id.pb_log);
        usernameInput.setLinkTextColor(AppState.serverConfig.getLinkColor());
        passwordInput.setLinkTextColor(AppState.serverConfig.getLinkColor());
        loginButton.setTextColor(AppState.serverConfig.getColorTexto());
        loginButton.setBackgroundColor(AppState.serverConfig.getColorBarra());
        recoverPasswordLink.setPaintFlags(recoverPasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        registerLink.setPaintFlags(recoverPasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        rememberCheckBox.setTextColor(AppState.serverConfig.getColorTexto());
        // The first matching state wins, so the checked drawable must be added before the
        // WILD_CARD entry, which matches every state and serves as the unchecked fallback.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked}, StorageUtils.loadDrawable(116, getResources()));
        states.addState(StateSet.WILD_CARD, StorageUtils.loadDrawable(115, getResources()));
        rememberCheckBox.setButtonDrawable(states);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                entrar(view);
            }
        });
        registerLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                darDeAlta(view);
            }
        });
        recoverPasswordLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openPasswordRecovery(view);
            }
        });
        // Prefill happens here rather than in onCreate because the views exist only after
        // inflation.
        usernameInput.setText(user);
        passwordInput.setText(password);

        // The register link is hidden both when the configured register URL is null and when it is
        // empty.
        if(AppState.serverConfig.getRegisterUrl()==null || AppState.serverConfig.getRegisterUrl().isEmpty())
            registerLink.setVisibility(View.GONE);
        else
            registerLink.setVisibility(View.VISIBLE);

        // Automatic login calls attemptLogin directly, so it skips the preference saving and
        // connectivity check that entrar performs.
        if(!user.isEmpty() && !password.isEmpty()){
            attemptLogin(user, password);
        }


        return vistaCredenciales;
    }

    @Override
    public void onDestroy() {
        // A reply that arrives after the screen was rotated or closed has nowhere to go.
        if (loginTask != null)
            loginTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Passes tipoRedireccion 2 and the target URL under ir, and finishes the host activity first
     * so the login screen is no longer on the back stack.
     */
    public void openPasswordRecovery(View view) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        intent.putExtra("ir", AppState.accountUrls.remindPasswordUrl);
        getActivity().finish();
        startActivity(intent);
    }

    /**
     * Same flow as openPasswordRecovery, but the target is the register URL from the server
     * config.
     */
    public void darDeAlta(View view) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        intent.putExtra("ir", AppState.serverConfig.getRegisterUrl());
        getActivity().finish();
        startActivity(intent);
    }

    public void entrar(View view) {
        // These locals shadow the fields of the same name; the typed text is used, not the
        // argument values.
        String user = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        // A fixed user and password pair, compared ignoring case, opens the info dialog instead of
        // logging in and writes no preferences.
        if (user.equalsIgnoreCase("YOUR_INFO_USER")
                && password.equalsIgnoreCase("YOUR_INFO_PASSWORD")) {

            showAppInfoDialog();
        } else {
            // Preferences are written before the connectivity check, so they change even when no
            // request is sent. The password is stored only when the checkbox is ticked and is
            // otherwise cleared to empty; recordarUser and recordarPass are always true, and
            // recordarAuto mirrors the checkbox.
            SharedPreferences.Editor settings = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
            settings.putString("UsuarioRecordado", user);
            settings.putString("PassRecordado", rememberCheckBox.isChecked() ? password : "");
            settings.putBoolean("recordarUser", true);
            settings.putBoolean("recordarPass", true);
            settings.putBoolean("recordarAuto", rememberCheckBox.isChecked());
            settings.commit();

            // When offline, only a toast appears and loginTask stays null, so a later tap can
            // retry.
            if (NetworkUtils.isConnected(getContext())) {
                attemptLogin(user, password);
            } else {
                Toast.makeText(getContext(), R.string.NoHayInternet, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Non-static inner class, so it reads the fragment's views, resources and loginTask field; it
     * returns the raw response body for LoginResponse to parse.
     */
    public class LoginTask extends AsyncTask<Void, Void, String> {
        private final String email;
        private final String password;
        private final String secretKey;

        LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
            // The key is computed on the calling thread when the task is built, by passing
            // AppState.installationId to hashWithSecret in EspecificaCentro mode.
            ApiSigner signer = new ApiSigner(ApiSigner.AuthType.EspecificaCentro, getContext());
            secretKey = signer.hashWithSecret(AppState.installationId);
        }

        @Override
        protected String doInBackground(Void... params) {

            return HttpUtils.post("https://" + AppState.serverConfig.getApiHost()
                    + getString(R.string.ruta_generica)
                    + "login/GetPersonaXEmailPassword?idInstalacion=" + AppState.installationId
                    + "&secretKey=" + secretKey,
                    "email=" + Uri.encode(email) + "&password=" + Uri.encode(password)
            );
        }

        @Override
        protected void onPostExecute(final String resultado) {
            // Cleared first so that a new attempt is possible whatever the outcome.
            loginTask = null;
            LoginResponse logResponse = new LoginResponse(resultado);
            progressBar.setVisibility(View.INVISIBLE);
            if (logResponse.success) {
                // A success without a user leaves this screen as it is, with no message.
                if (logResponse.user != null) {
                    // AppState is filled before the menu starts, and NEW_TASK with CLEAR_TASK
                    // leaves the menu as the only activity in the task.
                    AppState.serverConfig.setInstallationId(AppState.installationId);
                    AppState.loggedUser = logResponse.user;
                    getActivity().finish();
                    Intent intent = new Intent(getContext(), MenuCenterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(getContext(), logResponse.message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel(true) from onDestroy, so the response is
            // never parsed.
            loginTask = null;
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
