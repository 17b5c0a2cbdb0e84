/*
 * Drives the reservations screen in Robolectric against the tests' API server, from choosing a
 * moment to opening the payment page. The helpers store the configuration and the logged-in user,
 * then build the activity. They answer its date and time pickers, tick article rows and press Pay
 * to read the methods offered. They then feed the started intent to WebViewActivity to read the
 * URL it loads. Each test checks the offer shown, its totals, the methods offered, vouchers being
 * refused, or the free-offer path.
 */
package com.alralia.reservas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alralia.AppTestBase;
import com.alralia.R;
import com.alralia.activity.ReservasActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.config.AppState;
import com.common.model.User;
import com.common.net.HttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Signer;

/** The reservations screen: the moment chosen, the offer's detail and its payment. */
public class ReservasTest extends AppTestBase {

    /** Opens the screen logged in as the login leaves it: installation, stored configuration, user. */
    private static ReservasActivity start(int installation, int persona) throws Exception {
        // Gives only the activity; tests that rotate the screen need the controller from open.
        return open(installation, persona).get();
    }

    private static ActivityController<ReservasActivity> open(int installation, int persona) throws Exception {
        // The preferences and AppState are written before the activity is built so that its
        // creation already sees a configured installation and a logged-in user; commit writes
        // synchronously for the same reason.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("DatosConfiguracion", new JSONObject().put("IDInstalacion", installation)
                        .put("Version", "3").put("Servidor", "localhost:8443").toString()).commit();
        AppState.installationId = installation;
        AppState.loggedUser = new User(new JSONObject().put("IDPersona", persona).put("IDInstalacion", installation)
                .put("TipoCliente", new JSONObject().put("IDTipoCliente", 2)));
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(ReservasActivity.class).setup();
    }

    /** Sets a day of May 2026 and a time in the screen's pickers; waits for the offer or a toast. */
    private static void pick(ReservasActivity a, int day, int hour, int minute) {
        // The toast count and the current detail fragment are noted first, so that the wait below
        // only ends on a result of this pick and not on one left by an earlier pick.
        int toasts = ShadowToast.shownToastCount();
        Fragment before = detail(a);
        // Idling lets the date-picker fragment be shown, so that getDialog() in dialog() is not
        // null.
        shadowOf(getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) dialog(a, "fecha");
        // DatePicker months count from zero, so 4 is May.
        date.updateDate(2026, 4, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) dialog(a, "hora");
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ends on a new toast or a different detail fragment that has resumed, whichever comes
        // first.
        waitUntil(() -> ShadowToast.shownToastCount() > toasts || (detail(a) != before && detail(a).isResumed()));
    }

    private static Dialog dialog(ReservasActivity a, String tag) {
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static Fragment detail(ReservasActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.reserva_container);
    }

    private static String text(ReservasActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Indexes are child views of the list, not adapter positions; a second click on the same row
     * undoes the first, as the two tick(sala, 0) calls show.
     */
    private static void tick(ReservasActivity a, int... items) {
        for (int i : items)
            ((RecyclerView) a.findViewById(R.id.recycler_view)).getChildAt(i).performClick();
    }

    /** Presses Pay and gives the methods offered (none if no dialog opened). */
    private static List<String> pay(ReservasActivity a) {
        // When Pay opens no new dialog, the latest dialog stays the same object and the list is
        // returned empty.
        Dialog last = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.button).performClick();
        shadowOf(getMainLooper()).idle();
        List<String> methods = new ArrayList<>();
        if (ShadowDialog.getLatestDialog() != last) {
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                methods.add((String) list.getAdapter().getItem(i));
        }
        return methods;
    }

    private static void choose(int method) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, method, method);
        shadowOf(getMainLooper()).idle();
    }

    /** The payment page the screen opened, as WebViewActivity loads it. */
    private static Uri paymentPage(ReservasActivity a) {
        // getNextStartedActivity also removes the intent from Robolectric's queue, so a later call
        // returns null unless another activity has started.
        Intent next = shadowOf(a).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // Checks that the "ir" extra is exactly what the WebView loads.
        assertEquals(next.getStringExtra("ir"), url);
        return Uri.parse(url);
    }

    @Test
    public void chosenMomentShowsItsOfferOrSaysThereIsNone() throws Exception {
        ReservasActivity a = start(1234, 501);
        pick(a, 4, 23, 0);
        // No offer exists at 23:00 on 4 May, so a toast appears and no detail fragment is added.
        assertEquals("No hay reservas disponibles en esa fecha y hora", ShadowToast.getTextOfLatestToast());
        assertNull(detail(a));

        a.findViewById(R.id.elegirFechaHora).performClick();
        pick(a, 4, 18, 30);
        // The offer lookup sends installation, person and the moment as local ISO time, signed
        // with the installation id.
        assertTrue(server.requests().get(1).endsWith("?idInstalacion=1234&idPersona=501"
                + "&fechaHora=2026-05-04T18:30:00&secretKey=" + Signer.sign("1234")));
        assertEquals("Pádel", text(a, R.id.actividad));
        assertTrue(text(a, R.id.fecha).endsWith(", 4 de May"));
        assertEquals("Hora: 18:30 - 19:30", text(a, R.id.hora));
        assertEquals("Zona: Pista 1", text(a, R.id.zona));
    }

    @Test
    public void theDayAndTimeArePickedAcrossRotations() throws Exception {
        ActivityController<ReservasActivity> c = open(1234, 501);
        // Recreating while the date picker is open checks that the dialog fragment comes back
        // under the "fecha" tag.
        c.recreate();   // the date picker is open
        shadowOf(getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) dialog(c.get(), "fecha");
        date.updateDate(2026, 4, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The same check for the time picker under "hora", after the date is set.
        c.recreate();   // the time picker is open
        shadowOf(getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) dialog(c.get(), "hora");
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> detail(c.get()) != null && detail(c.get()).isResumed());
        assertTrue(text(c.get(), R.id.fecha).endsWith(", 4 de May"));
        assertEquals("Hora: 18:30 - 19:30", text(c.get(), R.id.hora));
    }

    @Test
    public void durationAndArticlesChangeEndTimeAndTotal() throws Exception {
        ReservasActivity a = start(1234, 501);
        pick(a, 4, 18, 30);
        // The offer lists three article rows; its total is given both in euros and in sessions.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler_view)).getChildCount());
        assertEquals("14.50€ ó 2.00 sesiones", text(a, R.id.precioTotalTv));

        ((Spinner) a.findViewById(R.id.duracionesSp)).setSelection(1);
        // Idling lets the spinner's selection listener run; duration 1 moves the end from 19:30 to
        // 20:00 and the total from 14.50€ to 18.50€ and from 2.00 to 3.00 sessions.
        shadowOf(getMainLooper()).idle();
        assertEquals("Hora: 18:30 - 20:00", text(a, R.id.hora));
        assertEquals("18.50€ ó 3.00 sesiones", text(a, R.id.precioTotalTv));

        // Unticking row 1 brings the total back to 14.50€ with no sessions part, so that row
        // carries the sessions price.
        tick(a, 1);
        assertEquals("14.50€", text(a, R.id.precioTotalTv));
    }

    @Test
    public void payOpensThePaymentPageOfTheChosenMethod() throws Exception {
        ReservasActivity a = start(1234, 501);
        pick(a, 4, 18, 30);
        assertEquals(Arrays.asList("Pagar con Tarjeta", "Pagar con Paypal", "Pagar con credito: 20.0€",
                "Pagar con bonos: 3.0 sesiones", "Pagar en el complejo"), pay(a));
        choose(1);

        Uri page = paymentPage(a);
        // %7C is the URL-encoded "|", so the two ticked articles 11 and 12 are sent as "11|12".
        assertEquals("https://localhost:8443/api/Pagos/PagoReserva?tipoDePago=1&idInstalacion=1234&idActividad=3"
                + "&idPersona=501&idTipoCliente=2&fechaHoraDeseada=2026-05-04T18:30:00&duracion=60&IDZona=7"
                + "&idArticulos=11%7C12&importeTotal=14.50&secretKey=" + Signer.sign("1234"), page.toString());
        // Fetches the page itself to check that it names the method chosen and a pending payment.
        String html = HttpUtils.get(page.toString());
        assertTrue(html.contains("Paypal") && html.contains("Pendiente de pago"));
    }

    @Test
    public void euroOnlyAndSessionOnlyOffersShowTheirTotalAndMethods() throws Exception {
        ReservasActivity tenis = start(2345, 601);
        pick(tenis, 4, 10, 0);
        assertEquals("10.50€", text(tenis, R.id.precioTotalTv));
        assertEquals(Arrays.asList("Pagar con Tarjeta", "Pagar con credito: 5.0€"), pay(tenis));

        // The in-memory data is changed before the screen opens, giving the second offer one
        // unpaid article worth one session.
        server.data().getJSONObject("reservations").getJSONArray("ofertas").getJSONObject(1).put("Articulos", new JSONArray()
                .put(new JSONObject("{IDArticulo:31,Nombre:'Toalla',Importe:1.5,Pagado:false,Sesiones:1}")));
        ReservasActivity sala = start(1234, 501);
        pick(sala, 5, 8, 0);
        // A sessions-only offer shows no euro amount: 1.00 sessions, 2.00 with the article ticked.
        assertEquals("1.00 sesiones", text(sala, R.id.precioTotalTv));
        tick(sala, 0);
        assertEquals("2.00 sesiones", text(sala, R.id.precioTotalTv));
        tick(sala, 0);
        assertEquals(Arrays.asList("Pagar con bonos: 3.0 sesiones"), pay(sala));
        choose(0);
        Uri page = paymentPage(sala);
        // tipoDePago 3 is the vouchers method; importeTotal carries the session count, 1.00 after
        // the article is unticked.
        assertEquals("3", page.getQueryParameter("tipoDePago"));
        assertEquals("1.00", page.getQueryParameter("importeTotal"));
    }

    @Test
    public void vouchersRefusePaidArticlesAndTooFewSessions() throws Exception {
        ReservasActivity a = start(1234, 502);
        pick(a, 4, 18, 30);
        // Person 502 has 0.5 sessions, and neither Paypal credit nor a credit line is offered.
        assertEquals(Arrays.asList("Pagar con Tarjeta", "Pagar con Paypal", "Pagar con bonos: 0.5 sesiones",
                "Pagar en el complejo"), pay(a));
        choose(2);
        // The first refusal comes while mandatory articles are still ticked.
        assertEquals("No se pueden pagar con bonos los artículos obligatorios", ShadowToast.getTextOfLatestToast());

        // With rows 0 and 1 unticked the same method is then refused for lack of sessions.
        tick(a, 0, 1);
        pay(a);
        choose(2);
        assertEquals("No tienes sesiones disponibles en el bono", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts the payment page.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void freeOfferGoesStraightToMethod5() throws Exception {
        ReservasActivity a = start(1234, 501);
        pick(a, 9, 11, 0);
        tick(a, 0);
        // Unticking the only article leaves a total of 0.00€; Pay then opens no methods list and
        // starts the payment page directly with tipoDePago 5.
        assertEquals("0.00€", text(a, R.id.precioTotalTv));
        assertTrue(pay(a).isEmpty());

        Uri page = paymentPage(a);
        assertEquals("5", page.getQueryParameter("tipoDePago"));
        // Article 21 is still sent, with a zero amount.
        assertEquals("21", page.getQueryParameter("idArticulos"));
        assertEquals("0.00", page.getQueryParameter("importeTotal"));
    }
}
