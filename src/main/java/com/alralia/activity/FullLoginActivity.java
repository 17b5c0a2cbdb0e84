/*
 * Chooses which login fragment to place in the login container on first creation, based on the
 * stored preferences, and passes it any remembered credentials as arguments.
 */
package com.alralia.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alralia.R;
import com.alralia.config.StorageUtils;
import com.alralia.login.CredentialsFragment;
import com.alralia.login.FingerprintFragment;
import com.alralia.menu.BaseActivity;

/**
 * Login: con huella cuando el dispositivo la tiene y el usuario no la ha rechazado, si no con
 * usuario y contrasena (los recordados, cuando el login automatico esta activo).
 */
public class FullLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        configurarBarra();

        // On recreation the fragment manager restores the fragment already added, so replacing it
        // again would reset it.
        if (savedInstanceState != null)
            return;

        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        Bundle args = new Bundle();
        Fragment fragment;
        String tag;
        // The first fingerprint attempt is detected by the absence of the primeraVezHuella key,
        // whatever value that key holds.
        boolean primeraVez = !prefs.contains("primeraVezHuella");
        // Fingerprint login needs the hardware and either a first attempt or stored consent.
        if (StorageUtils.isFingerprintAvailable(this) && (primeraVez || prefs.getBoolean("consentimientoUsarHuella", false))) {
            fragment = new FingerprintFragment();
            args.putBoolean("primeravez", primeraVez);
            tag = "huella";
        } else {
            fragment = new CredentialsFragment();
            tag = "credenciales";
        }
        // Remembered credentials go to whichever fragment was chosen; missing entries default to
        // empty strings.
        if (prefs.getBoolean("recordarAuto", false)) {
            args.putString("user", prefs.getString("UsuarioRecordado", ""));
            args.putString("password", prefs.getString("PassRecordado", ""));
        }
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.logincontainer, fragment, tag).commit();
    }
}
