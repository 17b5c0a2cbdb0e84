/*
 * Drives a booking lookup through a chain of callbacks: a date picker, then a time picker, then a
 * signed request for the detailed booking offer at that moment. The chosen day is kept in the año,
 * mes and dia fields between the two pickers and saved across recreation. leerReserva parses the
 * server reply into a ReservaDetallada, which is shown in a ReservaDetalleFragment. That
 * fragment's payment callback opens the given URL in WebViewActivity.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alralia.R;
import com.alralia.config.AppState;
import com.alralia.gestores.ApiSigner;
import com.alralia.menu.BaseActivity;
import com.alralia.model.reserva.Articulo;
import com.alralia.model.reserva.DuracionOpcion;
import com.alralia.model.reserva.ReservaDetallada;
import com.alralia.pickers.DatePickerFragment;
import com.alralia.pickers.TimePickerFragment;
import com.alralia.reservas.ReservaDetalleFragment;
import com.common.net.HttpUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reservas: pide la fecha y la hora, consulta la reserva disponible en ese momento y muestra su
 * detalle; el pago se abre en WebViewActivity.
 */
public class ReservasActivity extends BaseActivity implements ReservaDetalleFragment.OnReservaInteractionListener,
        DatePickerFragment.OnDatePickedListener, TimePickerFragment.OnTimePickedListener {

    /**
     * Day picked in onDatePicked, read back in onTimePicked to build the timestamp.
     */
    private int año, mes, dia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservas);
        configurarBarra();

        findViewById(R.id.elegirFechaHora).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pedirFecha();
            }
        });
        // The date picker opens only on a fresh start; after recreation only the stored day is
        // restored.
        if (savedInstanceState == null) {
            pedirFecha();
        } else {
            año = savedInstanceState.getInt("año");
            mes = savedInstanceState.getInt("mes");
            dia = savedInstanceState.getInt("dia");
        }
    }

    /** The chosen day outlives a rotation while the time picker is open. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("año", año);
        outState.putInt("mes", mes);
        outState.putInt("dia", dia);
    }

    /**
     * The picker starts on today's date and reports back through onDatePicked.
     */
    private void pedirFecha() {
        Calendar hoy = Calendar.getInstance();
        DatePickerFragment picker = new DatePickerFragment();
        picker.setDate(hoy.get(Calendar.YEAR), hoy.get(Calendar.MONTH), hoy.get(Calendar.DAY_OF_MONTH));
        picker.setOnDateSetListener(this);
        picker.show(getSupportFragmentManager(), "fecha");
    }

    @Override
    public void onDatePicked(int año, int mes, int dia) {
        this.año = año;
        this.mes = mes;
        this.dia = dia;
        TimePickerFragment picker = new TimePickerFragment();
        // The time picker starts at the current hour, with the minutes set to zero.
        picker.setTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 0);
        picker.setOnTimeSetListener(this);
        picker.show(getSupportFragmentManager(), "hora");
    }

    @Override
    public void onTimePicked(String horario) {
        try {
            // The day fields and the picked time are parsed together and reformatted with zero
            // padding and seconds, so day 5 with time 9:30 ends as ...-05T09:30:00. A
            // ParseException skips the search and is only logged.
            Date fechaHora = new SimpleDateFormat("yyyy-M-d H:mm").parse(año + "-" + mes + "-" + dia + " " + horario);
            new BuscarReservaTask().execute(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(fechaHora));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPagoIniciado(String url, int tipoPago, int originActivity) {
        // The payment page loads in WebViewActivity through its ir extra.
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("ir", url);
        startActivity(i);
    }

    /** Oferta de reserva tal como la envia el servidor. */
    private static ReservaDetallada leerReserva(JSONObject json) throws JSONException {
        // Every key is read with the throwing getters, so any missing or mistyped field raises
        // JSONException, which onPostExecute turns into the technical-problems message.
        ReservaDetallada reserva = new ReservaDetallada();
        reserva.actividadId = json.getInt("IDActividad");
        reserva.actividad = json.getString("Actividad");
        reserva.zonaId = json.getInt("IDZona");
        reserva.zona = json.getString("Zona");
        reserva.fechaHoraDeseada = json.getString("FechaHoraDeseada");
        JSONArray duraciones = json.getJSONArray("Duraciones");
        for (int i = 0; i < duraciones.length(); i++) {
            JSONObject d = duraciones.getJSONObject(i);
            DuracionOpcion opcion = new DuracionOpcion();
            opcion.duracion = d.getInt("Duracion");
            // Prices and session counts arrive as doubles and are narrowed to float.
            opcion.precio = (float) d.getDouble("Precio");
            opcion.sesiones = (float) d.getDouble("Sesiones");
            reserva.duraciones.add(opcion);
        }
        JSONArray articulos = json.getJSONArray("Articulos");
        for (int i = 0; i < articulos.length(); i++) {
            JSONObject a = articulos.getJSONObject(i);
            Articulo articulo = new Articulo();
            articulo.id = a.getInt("IDArticulo");
            articulo.nombre = a.getString("Nombre");
            articulo.importe = (float) a.getDouble("Importe");
            articulo.pagado = a.getBoolean("Pagado");
            articulo.sesiones = (float) a.getDouble("Sesiones");
            reserva.articulos.add(articulo);
        }
        // The payment method flags, the available credit and the bonus sessions are read after the
        // two lists.
        reserva.tarjetaDisponible = json.getBoolean("Tarjeta");
        reserva.paypalDisponible = json.getBoolean("Paypal");
        reserva.recepcionDisponible = json.getBoolean("Recepcion");
        reserva.creditoDisponible = (float) json.getDouble("Credito");
        reserva.sesionesBono = (float) json.getDouble("SesionesBono");
        return reserva;
    }

    /**
     * Fetches the offer for one timestamp in the background and decides on the main thread what to
     * show.
     */
    private class BuscarReservaTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... fechaHora) {
            ApiSigner signer = new ApiSigner(ApiSigner.AuthType.EspecificaCentro, ReservasActivity.this);
            // Here the host comes from the server configuration rather than a string resource. The
            // query carries the installation, the logged user, the timestamp and the signed key.
            return HttpUtils.get("https://" + AppState.serverConfig.getApiHost() + getString(R.string.ruta_generica)
                    + "Reservas/GetReservaDetallada?idInstalacion=" + AppState.installationId
                    + "&idPersona=" + AppState.loggedUser.getIdPersona() + "&fechaHora=" + fechaHora[0]
                    + "&secretKey=" + signer.hashWithSecret(AppState.installationId));
        }

        @Override
        protected void onPostExecute(String respuesta) {
            // There are three outcomes: null means no connection, a blank body means no booking is
            // available at that time, and anything else must parse as a JSON object.
            if (respuesta == null) {
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            } else if (respuesta.trim().isEmpty()) {
                Toast.makeText(ReservasActivity.this, R.string.SinReservaDisponible, Toast.LENGTH_LONG).show();
            } else {
                try {
                    ReservaDetallada reserva = leerReserva(new JSONObject(respuesta));
                    // replace swaps out any detail fragment from an earlier search, so only the
                    // latest offer is shown.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.reserva_container, ReservaDetalleFragment.newInstance(reserva)).commit();
                } catch (JSONException e) {
                    Toast.makeText(ReservasActivity.this, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
