/*
 * Shows a custom notification. The title comes straight from the intent, while CargarTextoTask
 * fetches the body using the idTexto extra and writes it into the text view once the request
 * returns.
 */
package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.alralia.R;
import com.alralia.config.AppState;
import com.alralia.gestores.ApiSigner;
import com.alralia.menu.BaseActivity;
import com.common.net.HttpUtils;

/**
 * Muestra una notificacion "Personalizada": su titulo (extra "title") y su texto, que se pide al
 * servidor para el extra "idTexto".
 */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        configurarBarra();

        ((TextView) findViewById(R.id.notification_title)).setText(getIntent().getStringExtra("title"));
        new CargarTextoTask().execute(getIntent().getStringExtra("idTexto"));
    }

    private class CargarTextoTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... idTexto) {
            // The URL is built on the worker thread and signed with the hash of the installation
            // id, like the center's other requests.
            String ruta = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica)
                    + "Notificaciones/GetTextoNotificacion?idTexto=" + idTexto[0]
                    + "&idInstalacion=" + AppState.installationId
                    + "&secretKey=" + new ApiSigner(ApiSigner.AuthType.EspecificaCentro, NotificationActivity.this).hashWithSecret(AppState.installationId);
            return HttpUtils.get(ruta);
        }

        /**
         * Runs on the main thread; a failed request returning null leaves the text view empty,
         * since TextView treats null text as empty.
         */
        @Override
        protected void onPostExecute(String texto) {
            ((TextView) findViewById(R.id.notification_text)).setText(texto);
        }
    }
}
