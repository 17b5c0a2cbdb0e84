package com.alralia.model;

import android.content.Context;

import com.alralia.R;

/**
 * Direcciones de las paginas web del API.
 */
public class UrlBuilder {

    private final Context context;

    public UrlBuilder(Context context) {
        this.context = context;
    }

    /** Pagina de pago de una reserva; los parametros los anade quien la llama. */
    public String getUrlPago() {
        return "https://" + context.getString(R.string.url_api) + context.getString(R.string.ruta_generica) + "Pagos/PagoReserva";
    }
}
