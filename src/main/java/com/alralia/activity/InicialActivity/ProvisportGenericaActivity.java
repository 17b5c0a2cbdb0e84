package com.alralia.activity.InicialActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.alralia.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.config.AppState;
import com.alralia.gestores.ApiSigner;
import com.alralia.menu.MenuInicialActivity;

/**
 * Menu inicial generico. Con la accion "cargarCentros", y con el boton Cambiar Centro, muestra la
 * lista de centros; Entrar carga los datos de la instalacion y lleva al login.
 */
public class ProvisportGenericaActivity extends MenuInicialActivity {

    private boolean datosSolicitados = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spinnerProvincias = (Spinner) findViewById(R.id.spinnerProvincias);

        if ("cargarCentros".equals(getIntent().getStringExtra("action")))
            mostrarListaCentros();
    }

    /** Boton Cambiar Centro: paso de la lista de centros. */
    public void cambiarCentro(View v) {
        mostrarListaCentros();
    }

    private void mostrarListaCentros() {
        ocultando = false;
        layoutPaso2.setVisibility(View.VISIBLE);
        layoutPaso1.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        barraProgreso.setVisibility(View.VISIBLE);
        String url = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica)
                + "InstalacionesApp/GetInstalacionesApp?secretKey="
                + new ApiSigner(ApiSigner.AuthType.EspecificaCentro, this).fixedSignature() + "&all=1";
        new CargarCentrosTask().execute(new String[]{url});
    }

    /** Entrar: la primera vez carga los datos de la instalacion, que vuelven a llamar aqui. */
    @Override
    public void entrar(View v) {
        if (!datosSolicitados && AppState.installationId > 0) {
            datosSolicitados = true;
            cargarDatosInstalacion();
            return;
        }
        irAlLogin(v);
    }
}
