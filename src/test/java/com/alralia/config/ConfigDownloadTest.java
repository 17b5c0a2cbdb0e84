/*
 * Drives UnificadaActivity's start-up configuration check against the server, one test per case
 * named by its answer code. A new code or a raised version downloads every image plus the strings
 * file in a fixed order, an unchanged version downloads nothing, a reset empties the asset folder,
 * and some answers open dialogs. Tests store or omit IDInstalacion in "AppPrefs" before building
 * the activity. They then read the next started intent, the recorded request paths and the files
 * in the app's external folder. holdServer blocks the server by holding its monitor on another
 * thread, so tests can freeze answers at chosen moments.
 */
package com.alralia.config;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.alralia.AppTestBase;
import com.alralia.R;
import com.alralia.activity.UnificadaActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The configuration and asset download from the app's start, against the stand-in server. */
public class ConfigDownloadTest extends AppTestBase {

    /**
     * The folder assets are written to, named after the package; tests count, create and delete
     * files in it.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "com.alralia");
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Granted before any activity is built, so writing the assets does not wait on a runtime
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /** Starts the app with this stored installation (0: none). */
    private UnificadaActivity start(int id) {
        // An id of 0 or less stores nothing, so the app starts with no installation and shows the
        // code boxes.
        if (id > 0)
            prefs.edit().putInt("IDInstalacion", id).commit();
        return Robolectric.buildActivity(UnificadaActivity.class).setup().get();
    }

    /** The next screen the app opens. */
    private String next() {
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A store link has no component, so its data URI is returned instead, as the redirect test
        // expects.
        return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString();
    }

    /** Image numbers and "strings" asked for since request number from. */
    private List<String> assets(int from) {
        List<String> out = new ArrayList<>();
        // Looks only at requests from index from on, so callers pass the count taken before a
        // start. Paths with strings.json become "strings", image requests are cut to their number
        // by the regex, and anything else is dropped.
        for (String r : server.requests().subList(from, server.requests().size())) {
            if (r.contains("strings.json"))
                out.add("strings");
            else if (r.contains("imagen="))
                out.add(r.replaceAll(".*imagen=(\\d+).*", "$1"));
        }
        return out;
    }

    /** Every asset of 1234, in download order (image 9, the background, is asked for first). */
    private static List<String> everyAsset() {
        // The list holds 23 entries (image 9 appears twice), and the loop adds 90 to 121, 32 more,
        // for 55 in all. That matches the progress bar's maximum.
        List<String> all = new ArrayList<>(Arrays.asList("9", "9", "10", "17", "18", "7", "8", "15", "16", "1", "2",
                "0", "3", "4", "5", "6", "13", "14", "19", "20", "11", "12", "strings"));
        for (int i = 90; i <= 121; i++)
            all.add(String.valueOf(i));
        return all;
    }

    private JSONObject data(int id) throws Exception {
        // The server's live data: changing it changes what later starts receive in the same test.
        return server.data().getJSONObject("configs").getJSONObject(String.valueOf(id));
    }

    private AlertDialog dialog() {
        // Waits for a dialog, which may appear only after the configuration answer has been
        // handled in the background.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling runs what the button's click handler posts before the test reads the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codigoNuevo_201DescargaTodoEnOrdenYAbreLaPantallaInicial() throws Exception {
        UnificadaActivity a = start(0);
        int[] boxes = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
        for (int i = 0; i < 4; i++)
            ((EditText) a.findViewById(boxes[i])).setText(String.valueOf(i + 1));
        a.findViewById(R.id.search_code).performClick();

        assertEquals(".activity.InicialActivity.ProvisportGenericaActivity", next());
        assertEquals(everyAsset(), assets(0));
        ProgressBar bar = a.findViewById(R.id.descargabar);
        // The maximum of 55 equals the number of asset requests, while progress and the file count
        // both stop at 54.
        assertEquals(54, bar.getProgress());
        assertEquals(55, bar.getMax());
        assertEquals(54, dir.list().length);
        // Version "3" is stored only after the full download has finished.
        assertEquals("3", prefs.getString("VersionConfiguracion", ""));
    }

    @Test
    public void siguientesArranques_200SinDescargaYVersionNuevaTodo() throws Exception {
        start(1234);
        next();
        int from = server.requests().size();
        // Cleared so the second start cannot reuse the configuration kept in memory from the
        // first.
        AppState.serverConfig = null;
        start(1234);

        assertEquals(".activity.InicialActivity.ProvisportGenericaActivity", next());
        // The first request of the second start carries the stored version 3, and no asset request
        // follows it.
        assertTrue(server.requests().get(from).contains("versionConfiguracion=3&"));
        assertEquals(List.of(), assets(from));
        assertEquals("Centro Deportivo Norte", AppState.serverConfig.getInstallationName());
        BitmapDrawable fondo = (BitmapDrawable) StorageUtils.loadDrawable(9, RuntimeEnvironment.getApplication().getResources());
        // Image 9, the background, is read back from storage: an 8 px wide bitmap.
        assertEquals(8, fondo.getBitmap().getWidth());
        assertEquals("Book a court", StorageUtils.loadTranslations(0).get("Reservas"));
        // The translation depends on the default locale, and Locale.setDefault is JVM-wide, so it
        // is set back to US at once to keep later tests unaffected.
        Locale.setDefault(Locale.FRENCH);
        assertEquals("Reservar pista", StorageUtils.loadTranslations(0).get("Reservas"));
        Locale.setDefault(Locale.US);

        // Version raised on the server: every asset comes down again.
        data(1234).getJSONObject("Configuracion").put("Version", "4");
        from = server.requests().size();
        start(1234);
        assertEquals(".activity.InicialActivity.ProvisportGenericaActivity", next());
        assertEquals(everyAsset(), assets(from));
        assertEquals("4", prefs.getString("VersionConfiguracion", ""));
    }

    /** Keeps the stand-in from answering until release is counted down, or for ms at most. */
    private void holdServer(CountDownLatch release, long ms) throws InterruptedException {
        // held is counted down only once the thread owns the server's monitor, so the method
        // returns with the server already blocked.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (server) {
                held.countDown();
                try {
                    // The timeout frees the server after ms even if release is never counted down.
                    release.await(ms, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
        held.await();
    }

    @Test
    public void codigo201_laImagenDeFondoSePideSinPararLaPantalla() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        holdServer(release, 30000);
        start(1234);   // its configuration request waits for the stand-in
        release.countDown();
        CountDownLatch answered = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this task runs after the
        // configuration request queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);   // runs once the answer has come
        assertTrue(answered.await(30, TimeUnit.SECONDS));
        // A second hold of 3 s that is never released keeps the image 9 request pending while the
        // main looper is idled.
        holdServer(new CountDownLatch(1), 3000);
        long before = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();   // the 201 answer: image 9 waits for the stand-in, the screen doesn't
        // Idling finishing well under 1.5 s shows the screen's handling does not wait on the held
        // image request.
        assertTrue(System.currentTimeMillis() - before < 1500);
        assertEquals(".activity.InicialActivity.ProvisportGenericaActivity", next());
        assertEquals(everyAsset(), assets(0));
    }

    @Test
    public void codigo201_girarDuranteLaDescargaLaRetomaSinFallos() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from every thread during the rotation; the old handler is
        // put back in finally, so later tests keep the usual behaviour.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            prefs.edit().putInt("IDInstalacion", 1234).commit();
            ActivityController<UnificadaActivity> c = Robolectric.buildActivity(UnificadaActivity.class).setup();
            // Recreating once more than three assets have been asked for places the rotation in
            // the middle of the download.
            waitUntil(() -> assets(0).size() > 3);
            c.recreate();
            assertEquals(".activity.InicialActivity.ProvisportGenericaActivity", next());
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void imagenFallidaYFicheroBorrado_soloEllosVuelvenABajar() throws Exception {
        // Image 6 is mapped to a file the server does not have, so its request fails.
        data(2345).getJSONObject("Imagenes").put("6", "perdida.png");   // no such file: the request fails
        start(2345);
        next();
        // Images 5 and 6 (positions 13 and 14 in download order) came empty or failed: marked for the next run.
        assertEquals("0", AppState.serverConfig.getImageVersions().get(13));
        assertEquals("0", AppState.serverConfig.getImageVersions().get(14));
        // Version "0" is stored instead of the server's, which makes the next start ask with
        // versionConfiguracion=0.
        assertEquals("0", prefs.getString("VersionConfiguracion", ""));
        assertFalse(new File(dir, "MiCuentaBackground.png").exists());

        // Image 5 is now given a file and image 6 dropped, while Partner93 is deleted locally, to
        // see which assets come down again.
        data(2345).getJSONObject("Imagenes").put("5", "rojo.png").remove("6");
        assertTrue(new File(dir, "Partner93").delete());
        int from = server.requests().size();
        start(2345);

        assertEquals(".activity.InicialActivity.ProvisportGenericaActivity", next());
        assertTrue(server.requests().get(from).contains("versionConfiguracion=0&"));
        // Only the background, the two images marked "0" and the deleted file are requested again.
        assertEquals(List.of("9", "5", "6", "93"), assets(from));
        assertTrue(new File(dir, "MiCuentaBackground.png").exists() && new File(dir, "Partner93").exists());
        assertEquals("2", prefs.getString("VersionConfiguracion", ""));
    }

    @Test
    public void codigo199_guardaLaConfiguracionYBorraLosFicheros() throws Exception {
        // Reiniciar is set in the server's data, and a stray Logo.png is created so its deletion
        // can be checked.
        data(1234).put("Reiniciar", true);
        dir.mkdirs();
        assertTrue(new File(dir, "Logo.png").createNewFile());
        start(1234);

        assertEquals(".activity.InicialActivity.ProvisportGenericaActivity", next());
        assertEquals(0, dir.list().length);
        assertTrue(prefs.getString("DatosConfiguracion", "").contains("\"Version\":\"3\""));
        assertEquals(1234, AppState.serverConfig.getInstallationId());
    }

    @Test
    public void codigo403_cerrarLaAppOCambiarDeCentro() {
        UnificadaActivity a = start(3456);
        // The positive button closes the app.
        click(dialog(), BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // Reset so that dialog() waits for the second start's dialog instead of returning the
        // first one.
        ShadowDialog.reset();
        UnificadaActivity b = start(3456);
        click(dialog(), BUTTON_NEGATIVE);
        assertNotNull(b.getSupportFragmentManager().findFragmentByTag("codigocentro"));
        // The negative button returns to the code fragment and leaves no configuration stored.
        assertFalse(prefs.contains("DatosConfiguracion"));
    }

    @Test
    public void codigo308_otraAppSeOfreceYLaPropiaComparaVersiones() throws Exception {
        start(5678);
        click(dialog(), BUTTON_POSITIVE);
        // The positive button opens the store page of the package named in the answer.
        assertEquals("market://details?id=com.mendizorroza.app", next());

        // Naming this app's own package makes the start skip the offer and run the download
        // instead.
        data(5678).put("AppPropiaAndroid", "com.alralia");
        UnificadaActivity b = start(5678);
        assertEquals(".activity.InicialActivity.ProvisportGenericaActivity", next());
        assertNotNull(b.getSupportFragmentManager().findFragmentByTag("descargarassets"));
        assertEquals("1", prefs.getString("VersionConfiguracion", ""));

        int from = server.requests().size();
        // A third start with the version already stored asks for no assets.
        start(5678);
        assertEquals(".activity.InicialActivity.ProvisportGenericaActivity", next());
        assertEquals(List.of(), assets(from));
    }

    @Test
    public void sinRespuesta_avisaYVuelveAlCodigo() {
        // The stored configuration points to localhost port 1, where nothing answers, so the
        // configuration request fails.
        prefs.edit().putString("DatosConfiguracion", "{\"IDInstalacion\":1234,\"Servidor\":\"localhost:1\"}").commit();
        UnificadaActivity a = start(1234);
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("codigo") != null);
        assertTrue(ShadowToast.showedToast("Ha ocurrido un error"));
    }
}
