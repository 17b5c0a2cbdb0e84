/*
 * Downloads the center's weekly collective classes and shows them as one pager page per day, with
 * a tab strip on top. onCreate colours the tabs from the server configuration, builds the signed
 * request URL and starts CargarClasesTask. The task fetches the response off the main thread and
 * hands it to mostrarDias on the main thread. mostrarDias parses a JSON array into DaySchedule
 * objects and installs the day adapter.
 */
package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.alralia.R;
import com.alralia.basura.SlidingTabLayoutPersonalizado;
import com.alralia.config.AppState;
import com.alralia.custom.DayPagerAdapter;
import com.alralia.gestores.ApiSigner;
import com.alralia.menu.BaseActivity;
import com.alralia.model.DaySchedule;
import com.common.net.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Clases colectivas de la semana del centro: una pagina por dia, con sus pestanas.
 */
public class ActividadesColectivasActivityGeneral extends BaseActivity {

    private SlidingTabLayoutPersonalizado pestanas;
    private ViewPager paginas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actividades_colectivas);
        configurarBarra();

        pestanas = (SlidingTabLayoutPersonalizado) findViewById(R.id.pestanasDias);
        paginas = (ViewPager) findViewById(R.id.paginasDias);
        pestanas.setBackgroundColor(AppState.serverConfig.getColorBarra());
        pestanas.setSelectedIndicatorColors(AppState.serverConfig.getColorTexto());

        // The secretKey is the ApiSigner hash of the installation id, so AppState.installationId
        // appears both as a query parameter and inside the signature.
        String url = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica)
                + "ActividadesColectivas/GetClasesSemana?idInstalacion=" + AppState.installationId + "&secretKey="
                + new ApiSigner(ApiSigner.AuthType.EspecificaCentro, this).hashWithSecret(AppState.installationId);
        new CargarClasesTask().execute(url);
    }

    private class CargarClasesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return HttpUtils.get(params[0]);
        }

        @Override
        protected void onPostExecute(String respuesta) {
            mostrarDias(respuesta);
        }
    }

    private void mostrarDias(String respuesta) {
        // A null body means the request failed; the toast is shown, the pager gets no adapter and
        // no tabs are linked.
        if (respuesta == null) {
            Toast.makeText(this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            return;
        }
        List<DaySchedule> dias = new ArrayList<>();
        try {
            JSONArray semana = new JSONArray(respuesta);
            for (int i = 0; i < semana.length(); i++) {
                DaySchedule dia = new DaySchedule();
                dia.cargarDesdeJson(semana.getJSONObject(i));
                dias.add(dia);
            }
        } catch (JSONException e) {
            // Days parsed before a malformed entry are kept: if the third object fails, the first
            // two days are still shown.
            e.printStackTrace();
        }
        DayPagerAdapter adapter = new DayPagerAdapter(this, dias);
        paginas.setAdapter(adapter);
        pestanas.setViewPager(paginas);
    }
}
