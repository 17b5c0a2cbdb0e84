/*
 * Hosts the preferences fragment under the app bar.
 */
package com.alralia.activity;

import android.os.Bundle;

import com.alralia.R;
import com.alralia.menu.BaseActivity;
import com.alralia.settings.PreferencesFragment;

/**
 * Opciones: huella y login automatico.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        configurarBarra();
        // Adding the fragment only on first creation avoids stacking a second copy after rotation,
        // since the fragment manager restores the first.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new PreferencesFragment()).commit();
    }
}
