/*
 * Shows two switches that store fingerprint consent and automatic login in the AppPrefs
 * preferences, writing each key as soon as its switch is toggled.
 */
package com.alralia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alralia.R;
import com.alralia.config.AppState;
import com.alralia.config.StorageUtils;

public class PreferencesFragment extends Fragment {

    SharedPreferences prefs;
    /**
     * One editor is shared by both listeners. apply writes in the background without blocking the
     * toggle.
     */
    SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.preferencias_lista, container, false);

        prefs = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        Switch huella = (Switch) root.findViewById(R.id.usarHuella);
        huella.setChecked(prefs.getBoolean("consentimientoUsarHuella",false));

        // AppState.serverConfig must already be loaded, since its text colour is read with no null
        // check.
        huella.setTextColor(AppState.serverConfig.getColorTexto());

        huella.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("consentimientoUsarHuella", isChecked);
                editor.apply();
            }
        });

        // When fingerprint is unavailable the switch still shows the stored consent, but the user
        // cannot change it.
        if (!(StorageUtils.isFingerprintAvailable(getContext()))) {
            huella.setClickable(false);
            huella.setEnabled(false);
        }

        Switch recAuto = (Switch) root.findViewById(R.id.autologin);
        // Both switches default to off when their key has never been written.
        recAuto.setChecked(prefs.getBoolean("recordarAuto",false));

        recAuto.setTextColor(AppState.serverConfig.getColorTexto());

        recAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("recordarAuto", isChecked);
                editor.apply();
            }
        });

        return root;
    }

}
