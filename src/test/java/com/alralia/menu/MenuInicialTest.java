/*
 * Drives the generic start menu activity under Robolectric against the test server. It covers how
 * a saved configuration styles the menu, the province and centre list loaded through the
 * "cargarCentros" action, what picking a centre does, the account buttons, the web view's menu and
 * the confirmation shown on back. The helpers chain together: guardar writes the preferences the
 * menu is checked against, menu builds the activity and lets the main looper run for a second,
 * lista adds the load action and waits for the province spinner, and fila selects a province and
 * builds one row of the filtered list. guardar has to run before menu, because setup runs the
 * activity's creation.
 */
package com.alralia.menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alralia.AppTestBase;
import com.alralia.R;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.SettingsActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.config.AppState;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Menu inicial generico y lista de centros contra el servidor de pruebas. */
public class MenuInicialTest extends AppTestBase {

    /**
     * Saved configuration in the unquoted-key form org.json accepts. The tests trace its values:
     * ColorBarra '#112233' becomes the bar colour 0xFF112233, NombreInstalacion becomes the title,
     * NombreCadena goes into the change-centre label, and both URLs reach the buttons unchanged.
     */
    private static final String CONFIG = "{IDInstalacion:2345,NombreInstalacion:'Polideportivo Triana',"
            + "NombreCadena:'Cadena Sur',IDCadena:12,Servidor:'localhost:8443',ColorBarra:'#112233',"
            + "ClasesColectivas:true,URLAlta:'https://localhost:8443/web/alta?c=1',"
            + "URLRecordarContrasena:'https://localhost:8443/web/recordar?c=1'}";

    /**
     * A null config leaves DatosConfiguracion unwritten, which makes entrar fetch the installation
     * data from the server. commit writes synchronously, so the values are stored before the next
     * activity is built.
     */
    private static void guardar(int id, String config) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putInt("IDInstalacion", id);
        if (config != null)
            e.putString("DatosConfiguracion", config);
        e.commit();
    }

    private static ProvisportGenericaActivity menu(Intent i) {
        ProvisportGenericaActivity a = Robolectric.buildActivity(ProvisportGenericaActivity.class, i).setup().get();
        // Runs main-looper tasks posted with delays up to one second, so the views are settled
        // before any assertion reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    private static ProvisportGenericaActivity lista() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProvisportGenericaActivity.class);
        ProvisportGenericaActivity a = menu(i.putExtra("action", "cargarCentros"));
        // The spinner's adapter is set only once the centre list has come back, so tests wait for
        // it before reading provinces.
        waitUntil(() -> ((Spinner) a.findViewById(R.id.spinnerProvincias)).getAdapter() != null);
        return a;
    }

    /**
     * Selects every spinner entry equal to provincia; if several match the last one wins, and if
     * none matches the selection stays as it was. Idling then lets the selection refilter
     * listView1. Row n is built with no recycled view, and the tests click the returned row
     * directly.
     */
    private static View fila(ProvisportGenericaActivity a, String provincia, int n) {
        Spinner s = a.findViewById(R.id.spinnerProvincias);
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).equals(provincia))
                s.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        ListView l = a.findViewById(R.id.listView1);
        return l.getAdapter().getView(n, null, l);
    }

    private static Intent pulsar(BaseActivity a, int id) {
        a.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls
        // each see their own click's intent, or null if the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void elMenuSeEstilaConLaConfiguracion() {
        guardar(2345, CONFIG);
        ProvisportGenericaActivity a = menu(null);
        assertEquals(0xFF112233, ((ColorDrawable) a.findViewById(R.id.app_bar).getBackground()).getColor());
        // EsAppIndependienteCadena es "0": titulo con el nombre del centro y aviso "ups" visible
        assertEquals("Polideportivo Triana", ((TextView) a.findViewById(R.id.text_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ups).getVisibility());
        // The centre's name is also stored under CENTROELEGIDOB.
        assertEquals("Polideportivo Triana", a.getSharedPreferences("AppPrefs", 0).getString("CENTROELEGIDOB", null));
        Button cambiar = a.findViewById(R.id.cambiarCentro);
        assertNotNull(((Button) a.findViewById(R.id.entrar)).getCompoundDrawables()[1]);
        // The label puts "Centros" and NombreCadena on two lines, and the button also carries an
        // animation.
        assertEquals("Centros\nCadena Sur", cambiar.getText().toString());
        assertNotNull(cambiar.getAnimation());
        // This is visible because CONFIG has ClasesColectivas true.
        assertEquals(View.VISIBLE, a.findViewById(R.id.actividadesColectivas).getVisibility());
    }

    @Test
    public void botonesCentradosSinCadenaNiClases() {
        // BotonesCentrados centres the button block in its parent. With IDCadena 9999 and
        // ClasesColectivas false, the change-centre and group-class buttons are expected to be
        // GONE.
        guardar(1234, "{BotonesCentrados:true,IDCadena:9999,ClasesColectivas:false}");
        ProvisportGenericaActivity a = menu(null);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) a.findViewById(R.id.botonesll).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, p.getRules()[RelativeLayout.CENTER_IN_PARENT]);
        assertEquals(View.GONE, a.findViewById(R.id.cambiarCentro).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.actividadesColectivas).getVisibility());
    }

    @Test
    public void busquedaManualListaLosCentrosPorProvincia() {
        UnificadaActivity inicio = Robolectric.setupActivity(UnificadaActivity.class);
        inicio.findViewById(R.id.manual_search).performClick();
        // The manual search button starts the menu, and that started intent is what builds it
        // here.
        ProvisportGenericaActivity a = menu(shadowOf(inicio).getNextStartedActivity());
        waitUntil(() -> ((Spinner) a.findViewById(R.id.spinnerProvincias)).getAdapter() != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.paso2rl).getVisibility());
        Spinner s = a.findViewById(R.id.spinnerProvincias);
        // The prompt comes first, then five provinces; Álava is expected last, after Zaragoza.
        String[] esperadas = {"Pulse aquí para seleccionar provincia", "Madrid", "Sevilla", "Valencia", "Zaragoza", "Álava"};
        for (int i = 0; i < esperadas.length; i++)
            assertEquals(esperadas[i], s.getItemAtPosition(i));
        assertEquals(esperadas.length, s.getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(6, ((ListView) a.findViewById(R.id.listView1)).getAdapter().getCount());   // the prompt lists them all
        fila(a, "Madrid", 0);
        ListView l = a.findViewById(R.id.listView1);
        // Madrid filters the list down to two centres, and Zaragoza to one.
        assertEquals(2, l.getAdapter().getCount());
        fila(a, "Zaragoza", 0);
        assertEquals(1, l.getAdapter().getCount());
    }

    @Test
    public void centroIndependienteSeGuardaYVuelveAlInicio() {
        ProvisportGenericaActivity a = lista();
        // The first Sevilla row is installation 2345 of chain 12. Clicking it sets
        // AppState.installationId, stores CodigoCadena and returns to UnificadaActivity.
        fila(a, "Sevilla", 0).performClick();
        assertEquals(2345, AppState.installationId);
        assertEquals(12, a.getSharedPreferences("AppPrefs", 0).getInt("CodigoCadena", 0));
        assertEquals(UnificadaActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void centroNoIndependienteAvisaYAbreSuWeb() throws Exception {
        // Adds installation 86 in Lugo with AppIndependiente false to the server's data before the
        // list is loaded.
        server.data().getJSONArray("installations").put(new JSONObject("{IDInstalacion:86,Provincia:'Lugo',AppIndependiente:false}"));
        guardar(86, null);
        ProvisportGenericaActivity a = lista();
        fila(a, "Valencia", 0).performClick();
        assertEquals("Aplicación En desarrollo", ShadowToast.getTextOfLatestToast());
        // Valencia's first row only shows a toast and starts nothing, while the Lugo row opens a
        // web address and still records installation 86.
        assertNull(shadowOf(a).getNextStartedActivity());
        fila(a, "Lugo", 0).performClick();
        assertEquals("http://www.site-a.example/", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(86, AppState.installationId);
    }

    @Test
    public void sinRespuestaDelServidorAvisa() {
        // With the server stopped, the list request fails: paso1rl becomes INVISIBLE and the
        // SinConexionAlCentro toast is shown.
        server.stop();
        ProvisportGenericaActivity a = menu(new Intent().putExtra("action", "cargarCentros"));
        waitUntil(() -> a.findViewById(R.id.paso1rl).getVisibility() == View.INVISIBLE);
        assertEquals(a.getString(R.string.SinConexionAlCentro), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cambiarCentroMuestraLaListaYHomeLaOculta() {
        guardar(2345, CONFIG);
        ProvisportGenericaActivity a = menu(null);
        a.findViewById(R.id.cambiarCentro).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.paso2rl).getVisibility());
        waitUntil(() -> ((Spinner) a.findViewById(R.id.spinnerProvincias)).getAdapter() != null);
        // Home hides the list panel (GONE) instead of leaving the activity.
        shadowOf(a).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, a.findViewById(R.id.paso2rl).getVisibility());
    }

    @Test
    public void sinConfiguracionEntrarCargaLosDatosYAltaLosUsa() {
        guardar(1234, null);
        ProvisportGenericaActivity a = menu(null);
        a.findViewById(R.id.entrar).performClick();
        // peek leaves the intent queued, so the next line can still take it.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(FullLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Entrar first requests the installation data for 1234, and only then opens login. The
        // fetched data make both buttons build URLs with idInstalacion=1234 instead of CONFIG's
        // ?c=1.
        assertTrue(server.requests().get(0).startsWith("/api/RecuperarDatosApp/GetDatosInstalacion?idInstalacion=1234&secretKey="));
        assertEquals("https://localhost:8443/web/alta?idInstalacion=1234", pulsar(a, R.id.darmeAltaBT).getStringExtra("ir"));
        assertEquals("https://localhost:8443/web/recordar?idInstalacion=1234", pulsar(a, R.id.noRecuerdaUsuarioBT).getStringExtra("ir"));
    }

    @Test
    public void conConfiguracionLosBotonesUsanSusUrls() {
        guardar(2345, CONFIG);
        ProvisportGenericaActivity a = menu(null);
        assertEquals("https://localhost:8443/web/alta?c=1", pulsar(a, R.id.darmeAltaBT).getStringExtra("ir"));
        assertEquals("https://localhost:8443/web/recordar?c=1", pulsar(a, R.id.noRecuerdaUsuarioBT).getStringExtra("ir"));
        assertEquals(FullLoginActivity.class.getName(), pulsar(a, R.id.usuarioConocidoBT).getComponent().getClassName());
        assertEquals(ActividadesColectivasActivityGeneral.class.getName(),
                pulsar(a, R.id.actividadesColectivas).getComponent().getClassName());
        // The logearse menu item opens login asynchronously and leaves
        // AppState.accountUrls.registrationUrl set.
        shadowOf(a).clickMenuItem(R.id.logearse);
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(FullLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(AppState.accountUrls.registrationUrl);
    }

    @Test
    public void atrasPreguntaAntesDeSalir() {
        ProvisportGenericaActivity a = menu(null);
        a.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.SeguroQuieresSalir), shadowOf(d).getTitle().toString());
        // The negative button closes the dialog and keeps the activity. After a second back press,
        // the positive button finishes it.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing() || a.isFinishing());
        a.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void webViewCargaIrYLaBarraTieneOpcionesYDesconectar() {
        // WebViewActivity loads its "ir" extra. The desconectar item starts an intent carrying
        // logout=true and exactly NEW_TASK|CLEAR_TASK, with no other flags, then finishes the
        // activity.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("ir", "https://localhost:8443/web/alta?idInstalacion=1234");
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        assertEquals(i.getStringExtra("ir"), shadowOf((android.webkit.WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
        shadowOf(w).clickMenuItem(R.id.opciones);
        assertEquals(SettingsActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        shadowOf(w).clickMenuItem(R.id.desconectar);
        Intent salida = shadowOf(w).getNextStartedActivity();
        assertTrue(salida.getBooleanExtra("logout", false) && w.isFinishing());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, salida.getFlags());
    }
}
