package com.alralia.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alralia.R;
import com.alralia.config.AppState;
import com.alralia.config.download.CodeEntryFragment;
import com.alralia.config.download.ConfigDownloadFragment;
import com.alralia.menu.BaseActivity;

/**
 * Pantalla de inicio: sin centro elegido pide el codigo del centro; con centro, descarga su
 * configuracion. Con el extra "logout" olvida al usuario y no vuelve a entrar solo.
 */
public class UnificadaActivity extends BaseActivity {

    /** Login automatico con la contrasena recordada (preferencia "recordarAuto"). */
    public static boolean autoLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unificada);

        autoLogin = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("recordarAuto", false);
        if (getIntent().getBooleanExtra("logout", false)) {
            AppState.loggedUser = null;
            autoLogin = false;
        }

        if (savedInstanceState == null) {
            if (AppState.installationId > 0)
                showFragment(new ConfigDownloadFragment(), "descargarconfiguracion");
            else
                showFragment(new CodeEntryFragment(), "codigo");
        }
    }

    public void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_splash, fragment, tag)
                .commitAllowingStateLoss();
    }
}
