/*
 * Shows one booking taken from the fragment arguments, lets the user pick a duration and optional
 * items, keeps a running total and starts payment. onCreate reads the ReservaDetallada, onResume
 * fills the views through mostrarReserva, and the spinner listener and onArticulosSelected
 * recompute the total and end time from the selected spinner label, split on '-' into minutes,
 * price and sessions. The confirm button builds the payment methods the booking allows, asks the
 * user to choose one unless the total is zero, and iniciarPago hands a payment URL to the host
 * activity, which must implement OnReservaInteractionListener.
 */
package com.alralia.reservas;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alralia.R;
import com.alralia.adapters.ArticulosAdapter;
import com.alralia.config.AppState;
import com.alralia.custom.LLayoutWrapContentManager;
import com.alralia.gestores.ApiSigner;
import com.alralia.model.UrlBuilder;
import com.alralia.model.reserva.Articulo;
import com.alralia.model.reserva.DuracionOpcion;
import com.alralia.model.reserva.ReservaDetallada;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReservaDetalleFragment extends Fragment implements ArticulosAdapter.OnArticuloSelectedListener {
    /**
     * Set in onCreate from the argument written by newInstance.
     */
    private ReservaDetallada reserva;

    private TextView fechaTv, horaTv, zonaTv, actividadTv, precioTotalTv;
    private Spinner duracionSpinner;
    /**
     * Booking start, kept by mostrarReserva so the spinner listener can add the chosen minutes to
     * it.
     */
    Date fechaDeseada;
    /**
     * The booking's timestamp is parsed with this after its 'T' separator is replaced by a space.
     */
    SimpleDateFormat fechaHoraFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Weekday name and two-digit day; mostrarReserva capitalises the first letter of this text and
     * of the month name.
     */
    SimpleDateFormat diaSemanaFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat mesFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat diaFormat = new SimpleDateFormat("dd");
    SimpleDateFormat horaFormat = new SimpleDateFormat("HH:mm");
    NumberFormat numberFormat = NumberFormat.getNumberInstance();
    private ArticulosAdapter articulosAdapter;
    private RecyclerView recyclerView;

    private OnReservaInteractionListener listener;

    public ReservaDetalleFragment() {
    }

    /**
     * The booking travels as a Parcelable argument, so it is restored when the system recreates
     * the fragment.
     */
    public static ReservaDetalleFragment newInstance(ReservaDetallada r) {
        ReservaDetalleFragment rdf = new ReservaDetalleFragment();
        Bundle args = new Bundle();
        args.putParcelable("reservaDetallada", r);

        rdf.setArguments(args);

        return rdf;
    }

    /**
     * Fills every view from reserva; reserva.duraciones must hold at least one option, as the end
     * time and first total use the first one, which the spinner shows before any choice. The total
     * is summed in cents: a 12.5 price and a paid item of 3.25 give 1250 + 325 = 1575.
     */
    private void mostrarReserva() {
        Date fechaEntera = null;
        Date horaFin = null;
        try {
            fechaEntera = fechaHoraFormat.parse(reserva.fechaHoraDeseada.replace("T", " "));
            // Both dates start from the same parsed time; horaFin then gets the first option's
            // minutes added.
            horaFin = fechaHoraFormat.parse(reserva.fechaHoraDeseada.replace("T", " "));
            fechaDeseada = horaFin;
            Calendar c = Calendar.getInstance();
            c.setTime(horaFin);
            // E.g. a 10:00 start with a first option of 90 minutes ends at 11:30.
            c.add(Calendar.MINUTE, reserva.duraciones.get(0).duracion);
            horaFin = c.getTime();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Capitalises the first letter of the weekday text and of the month name and joins them
        // with the string resource de.
        String fecha = diaSemanaFormat.format(fechaEntera).substring(0, 1).toUpperCase() + diaSemanaFormat.format(fechaEntera).substring(1) + " " + getString(R.string.de) + " " + mesFormat.format(fechaEntera).substring(0, 1).toUpperCase() + mesFormat.format(fechaEntera).substring(1);
        if (Integer.parseInt(diaFormat.format(fechaEntera)) < 10)
            fecha = fecha.replace("0", "");
        fechaTv.setText(Html.fromHtml("<b>" + getString(R.string.Fecha) + ": </b>" + fecha));
        String strHora = "<b>" + getString(R.string.Hora) + ":</b> " + horaFormat.format(fechaEntera) + " - " + horaFormat.format(horaFin);
        horaTv.setText(Html.fromHtml(strHora));
        zonaTv.setText(Html.fromHtml("<b>" + getString(R.string.Zona) + ": </b>" + reserva.zona));
        actividadTv.setText(reserva.actividad);

        String[] spinnerItems = new String[reserva.duraciones.size()];
        // The first option's price in cents starts the total, matching the spinner's initial
        // selection; with no options it starts at 0.
        int num = (reserva.duraciones.size() > 0) ? Math.round(reserva.duraciones.get(0).precio * 100f) : 0;
        int i = 0;
        for (DuracionOpcion duracion : reserva.duraciones) {
            // Each label is "<minutes> min", then " - <price>€" when the price is 0 or more, then
            // " - <sessions> sesiones" when sessions are above 0, e.g. "60 min - 12.5 - 2.0
            // sesiones" with the euro sign after 12.5. The listeners split these labels on '-', so
            // the order of parts matters.
            spinnerItems[i] = duracion.duracion + " min";
            if (duracion.precio>=0)
                spinnerItems[i] += " - " + duracion.precio + "€";
            if (duracion.sesiones > 0)
                spinnerItems[i] += " - " + duracion.sesiones + " sesiones";

            i++;
        }
        // Only items marked pagado count toward this first total.
        for (Articulo articulo:reserva.articulos)
            if(articulo.pagado)
                num += Math.round(articulo.importe * 100f);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        duracionSpinner.setAdapter(adapter);


        articulosAdapter = new ArticulosAdapter(getContext(), reserva.articulos);
        articulosAdapter.setOnArticuloSelectedListener(this);

        LLayoutWrapContentManager llm = new LLayoutWrapContentManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // With auto-measure off, RecyclerView asks the layout manager's own onMeasure for its
        // size.
        llm.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(articulosAdapter);

        // Converts cents back to a two-decimal amount, e.g. 1575 gives 15.75; the decimal
        // separator follows the default locale.
        String numFormat = String.format("%.2f", (double) num / 100);
        precioTotalTv.setText(numFormat + "€");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vistaRaiz = inflater.inflate(R.layout.fragment_reservas_confirmar_detalle, container, false);

        fechaTv = (TextView) vistaRaiz.findViewById(R.id.fecha);
        horaTv = (TextView) vistaRaiz.findViewById(R.id.hora);
        zonaTv = (TextView) vistaRaiz.findViewById(R.id.zona);
        actividadTv = (TextView) vistaRaiz.findViewById(R.id.actividad);
        precioTotalTv = (TextView) vistaRaiz.findViewById(R.id.precioTotalTv);
        duracionSpinner = (Spinner) vistaRaiz.findViewById(R.id.duracionesSp);
        recyclerView = (RecyclerView) vistaRaiz.findViewById(R.id.recycler_view);

        duracionSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentAdapter, View selectedItem,
                                       int selectedItemPosition, long selectedItemId) {
                // The spinner's first child is the view showing the selected item; it is
                // recoloured on every selection.
                TextView selectedTv = ((TextView) parentAdapter.getChildAt(0));
                selectedTv.setTextColor(getResources().getColor(R.color.letraNavigation));

                // actualizamos el precio total
                String[] opcion = duracionSpinner.getSelectedItem().toString().split("-");

                float num = 0f;
                // opcion[0] holds the minutes and opcion[1] the price or, when no price is
                // offered, the session count; units and spaces are stripped before parsing, so "60
                // min - 12.5€" yields 12.5.
                num += Float.parseFloat(opcion[1].replace("€", "").replace("sesiones", "").replace(" ", ""));

                List<Articulo> seleccionados = articulosAdapter.getArticulos();
                // A price label adds each item's importe, while a sessions-only label adds each
                // item's session count instead; this sums every item the adapter returns, as
                // floats.
                if (opcion[1].contains("€")) {
                    for (Articulo articulo : seleccionados)
                        num += articulo.importe;

                    String numFormat = String.format("%.2f", num);
                    precioTotalTv.setText(numFormat + "€");
                }
                if (opcion[1].contains("sesiones")) {
                    for (Articulo articulo : seleccionados)
                        num += articulo.sesiones;

                    String numFormat = String.format("%.2f", num);
                    precioTotalTv.setText(numFormat + " sesiones");
                }

                // actualizamos la hora de fin
                String strDuracion = opcion[0].replace("min", "").replace(" ", "");
                Calendar c = Calendar.getInstance();
                c.setTime(fechaDeseada);
                // The end time is recomputed from the stored start, e.g. a 10:00 start and "45
                // min" show 10:00 - 10:45.
                c.add(Calendar.MINUTE, Integer.parseInt(strDuracion));
                Date horaFin = c.getTime();

                String strHora = "<b>" + getString(R.string.Hora) + ":</b> " + horaFormat.format(fechaDeseada) + " - " + horaFormat.format(horaFin);
                horaTv.setText(Html.fromHtml(strHora));

                // A third part means the option has sessions as well as a price, so the session
                // total is appended after the money total, e.g. "15.75€ ó 2.00 sesiones".
                if (opcion.length > 2) {
                    float numSesiones = 0f;
                    numSesiones += Float.parseFloat(opcion[2].replace("sesiones", "").replace(" ", ""));
                    for (Articulo articulo : seleccionados)
                        numSesiones += articulo.sesiones;

                    String numFormat = String.format("%.2f", numSesiones);
                    precioTotalTv.append(" ó " + numFormat + " sesiones");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        Button button = (Button) vistaRaiz.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String selected = duracionSpinner.getSelectedItem().toString();

                List<String> formasDePago = new ArrayList<String>();

                boolean formasDePagoeuros = false;
                // Money methods are offered when any option, not just the selected one, has a
                // price of 0 or more, and bonus sessions when any option has sessions.
                for (DuracionOpcion duracion : reserva.duraciones)
                    if (duracion.precio >= 0)
                        formasDePagoeuros = true;
                boolean formasDePagosesiones = false;
                for (DuracionOpcion duracion : reserva.duraciones)
                    if (duracion.sesiones > 0)
                        formasDePagosesiones = true;

                // Each method also needs the booking to allow it; the credit and bonus entries
                // show the available balance in their labels.
                if (formasDePagoeuros && reserva.tarjetaDisponible)
                    formasDePago.add(getString(R.string.PagarTarjeta));
                if (formasDePagoeuros && reserva.paypalDisponible)
                    formasDePago.add(getString(R.string.PagarPaypal));
                if (formasDePagoeuros && reserva.creditoDisponible > 0)
                    formasDePago.add(getString(R.string.PagarCredito) + reserva.creditoDisponible + "€");
                if (formasDePagosesiones && reserva.sesionesBono > 0)
                    formasDePago.add(getString(R.string.PagarBonos) + reserva.sesionesBono + " " + getString(R.string.sesiones));
                if (formasDePagoeuros && reserva.recepcionDisponible)
                    formasDePago.add(getString(R.string.PagarRecepcion));

                final String strDuracion;
                String[] opcion = duracionSpinner.getSelectedItem().toString().split("-");
                double importeTotal = 0f;
                // Starts from the number in the selected label's second part, parsed as in the
                // spinner listener, and adds each item's importe below.
                importeTotal += Float.parseFloat(opcion[1].replace("€", "").replace("sesiones", "").replace(" ", ""));
                String idsArticulos = "";
                for (Articulo articulo : articulosAdapter.getArticulos()) {
                    importeTotal += articulo.importe;
                    // Ids are joined with '|' and the trailing one is cut, e.g. ids 4 and 9 give
                    // "4|9"; with no items the string stays empty.
                    idsArticulos = idsArticulos + articulo.id + "|";
                }
                if (idsArticulos.length() > 0)
                    idsArticulos = idsArticulos.substring(0, idsArticulos.length() - 1);

                strDuracion = opcion[0].replace("min", "").replace(" ", "");


                // A zero total skips the chooser and pays with method code 5.
                if (importeTotal == 0f && reserva.duraciones.size() > 0) {
                    iniciarPago(5, strDuracion, idsArticulos, importeTotal);
                } else {
                    final String[] formas = formasDePago.toArray(new String[formasDePago.size()]);

                    final String finalIdsArticulos = idsArticulos;
                    final double finalImporteTotal = importeTotal;
                    AlertDialog dialogoPago = new AlertDialog.Builder(getContext())
                            .setTitle(getActivity().getString(R.string.elijaFormaPago))
                            .setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, formas), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    String strformaPago = formas[which];
                                    // The label text picks the code: "Tarjeta" 0, "Paypal" 1,
                                    // "bonos" 3, "credito" 2, "complejo" 4. The checks run in this
                                    // order, so a later match overrides an earlier one, a label
                                    // matching none stays -1, and the result depends on the
                                    // wording of the string resources.
                                    int formaDePago = -1;
                                    if (strformaPago.contains("Tarjeta"))
                                        formaDePago = 0;
                                    if (strformaPago.contains("Paypal"))
                                        formaDePago = 1;
                                    if (strformaPago.contains("bonos"))
                                        formaDePago = 3;
                                    if (strformaPago.contains("credito"))
                                        formaDePago = 2;
                                    if (strformaPago.contains("complejo"))
                                        formaDePago = 4;

                                    // Bonus payment is refused with a message when any item is
                                    // chosen or when fewer than one session remains; the dialog
                                    // closes either way.
                                    if (formaDePago == 3 && finalIdsArticulos.length() > 0)
                                        Toast.makeText(getContext(), R.string.NosePuedePagarArticulosObligatorios, Toast.LENGTH_LONG).show();
                                    else if (formaDePago == 3 && reserva.sesionesBono < 1)
                                        Toast.makeText(getContext(), R.string.sesionesdisponiblesbono, Toast.LENGTH_LONG).show();
                                    else
                                        iniciarPago(formaDePago, strDuracion, finalIdsArticulos, finalImporteTotal);

                                    dialog.dismiss();
                                }
                            }).create();

                    dialogoPago.show();
                    // Scrolls the method list to its first entry.
                    dialogoPago.getListView().setSelection(0);
                }
            }
        });

        return vistaRaiz;
    }

    /**
     * Builds the payment URL: the base from UrlBuilder plus query parameters for method,
     * installation, activity, user, client type, start, minutes, zone, items and the total with
     * two decimals, plus ApiSigner's hashWithSecret of the installation id. Only the item list is
     * URL-encoded, so its '|' separators become %7C. AppState.loggedUser must be set, and if
     * encoding fails the listener gets a null url.
     */
    public void iniciarPago(int formaDePago, String strDuracion, String articulos, double importeTotal) {
        String url = null;
        String params;

        ApiSigner gestorSignature = new ApiSigner(ApiSigner.AuthType.EspecificaCentro, getContext());

        try {
            UrlBuilder urlBuilder = new UrlBuilder(getContext());
            String base = urlBuilder.getUrlPago();
            params = "?tipoDePago=" + formaDePago + "&idInstalacion=" + AppState.installationId
                    + "&idActividad=" + reserva.actividadId + "&idPersona=" + AppState.loggedUser.getIdPersona()
                    + "&idTipoCliente=" + AppState.loggedUser.getTipoCliente().getId() + "&fechaHoraDeseada=" + reserva.fechaHoraDeseada + "&duracion=" + strDuracion
                    + "&IDZona=" + reserva.zonaId + "&idArticulos=" + URLEncoder.encode(articulos, "UTF-8") + "&importeTotal=" + String.format("%.2f",importeTotal)
                    + "&secretKey=" + gestorSignature.hashWithSecret(AppState.installationId);
            url = base + params;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        // This fragment always passes 1 as the last argument; after onDetach nothing is sent.
        if (listener != null)
            listener.onPagoIniciado(url, formaDePago, 1);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement OnReservaInteractionListener, or attaching fails with a
            // ClassCastException naming the context.
            listener = (OnReservaInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnReservaInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            reserva = getArguments().getParcelable("reservaDetallada");
        }
    }

    @Override
    public void onArticulosSelected(List<Articulo> articulos) {
        if (articulos != null) {
            String[] opcion = duracionSpinner.getSelectedItem().toString().split("-");

            // A duration paid only in sessions counts sessions, as the duration spinner does.
            if (opcion[1].contains("sesiones")) {
                float sesiones = Float.parseFloat(opcion[1].replace("sesiones", "").replace(" ", ""));
                for (Articulo articulo : articulos)
                    sesiones += articulo.sesiones;
                precioTotalTv.setText(String.format("%.2f", sesiones) + " sesiones");
                return;
            }

            int numero = 0;
            // Money totals are summed in cents: a 12.5 price and items of 3.25 and 0.10 give 1250
            // + 325 + 10 = 1585, shown as 15.85 with the euro sign.
            numero += Math.round(100f * Float.parseFloat(opcion[1].replace("€", "").replace(" ", "")));

            for (Articulo articulo : articulos)
                numero += Math.round(articulo.importe * 100f);

            float importeTotal = numero / 100f;
            String importeFormat = String.format("%.2f", importeTotal);
            precioTotalTv.setText(importeFormat + "€");
        } else {
            // With a null item list the total is just the selected option's price.
            float num = 0f;
            String[] opcion = duracionSpinner.getSelectedItem().toString().split("-");
            num += Float.parseFloat(opcion[1].replace("€", "").replace(" ", ""));

            String numFormat = String.format("%.2f", num);
            precioTotalTv.setText(numFormat + "€");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so iniciarPago called after detaching sends nothing.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views are refilled on every resume, which also rebuilds the spinner adapter and the
        // item list.
        mostrarReserva();
    }

    /**
     * Implemented by the host activity; receives the payment URL, the method code and the origin
     * value.
     */
    public interface OnReservaInteractionListener {
        public void onPagoIniciado(String url, int tipoPago, int originActivity);
    }
}
