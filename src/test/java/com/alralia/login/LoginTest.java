/*
 * Tests FullLoginActivity and the auto-login started from UnificadaActivity against the server's
 * login endpoint. Every test begins from installation 1234 with the configuration written in
 * @Before. It then types credentials, sets preference flags or drives a ShadowFingerprintManager.
 * Results are checked through AppState.loggedUser, the next started intent, toasts, dialogs and
 * the recorded request paths. The keys recordarAuto, UsuarioRecordado, PassRecordado,
 * primeraVezHuella and consentimientoUsarHuella are written by one screen and read by the next
 * build, linking the steps within a test.
 */
package com.alralia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.alralia.AppTestBase;
import com.alralia.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.config.AppState;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import stubs.Reply;

/** Login screen against the stand-in: installation 1234 chosen and its configuration stored, as the start screens leave them. */
public class LoginTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    /**
     * Set only by enrollFingerprint, so tests that drive the sensor must call it first.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void installation() {
        // URLAlta is the sign-up link checked later, and Servidor points the app at the local test
        // server.
        prefs.edit().putInt("IDInstalacion", 1234).putString("DatosConfiguracion", "{\"IDInstalacion\":1234,"
                + "\"NombreInstalacion\":\"Centro Deportivo Norte\",\"Servidor\":\"localhost:8443\",\"URLAlta\":\"https://localhost:8443/alta\"}").commit();
    }

    private void enrollFingerprint() {
        // Unlike a bare device, this one reports fingerprint hardware, an enrolled finger and the
        // permission, which is what makes the login offer the fingerprint fragment.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    private static Fragment shown(FullLoginActivity a) {
        // Idling first lets pending fragment transactions commit before the container is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.logincontainer);
    }

    private FullLoginActivity typeAndEnter(String user, String password) {
        FullLoginActivity a = Robolectric.setupActivity(FullLoginActivity.class);
        ((EditText) a.findViewById(R.id.usuario)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.btn_entrar).performClick();
        return a;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // null when no screen was started, which lets a failed login be asserted as "nowhere".
        return next == null ? null : next.getComponent().getClassName();
    }

    private boolean loginAsked() {
        // True for any recorded call to the login endpoint, whatever its outcome.
        return server.requests().stream().anyMatch(r -> r.contains("login/GetPersonaXEmailPassword"));
    }

    @Test
    public void rightPasswordOpensMenuAndSavesRememberBox() {
        FullLoginActivity a = Robolectric.setupActivity(FullLoginActivity.class);
        ((EditText) a.findViewById(R.id.usuario)).setText("luis@example.com");
        ((EditText) a.findViewById(R.id.password)).setText("Luis#2026 &x+1"); // reaches the server whole
        // Ticking the remember box makes a successful login store auto login and the password.
        a.findViewById(R.id.recordar).performClick();
        a.findViewById(R.id.btn_entrar).performClick();
        waitUntil(() -> AppState.loggedUser != null);
        assertEquals(502, AppState.loggedUser.getIdPersona());
        // The client type id 1 is read from the server's reply for this user.
        assertEquals(1, AppState.loggedUser.getTipoCliente().getId());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MenuCenterActivity.class.getName(), next.getComponent().getClassName());
        // Clearing the task keeps the login screen out of the back stack, and the screen also
        // finishes itself.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(a.isFinishing());
        assertTrue(prefs.getBoolean("recordarAuto", false));
        assertEquals("Luis#2026 &x+1", prefs.getString("PassRecordado", null));
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("password=")));   // in the body, not the URL
    }

    @Test
    public void emptyFieldOrNoNetworkSendsNothing() {
        FullLoginActivity a = typeAndEnter("", "clave1234");
        // Each empty field gets the required-field error on itself.
        assertEquals(a.getString(R.string.error_field_required), ((EditText) a.findViewById(R.id.usuario)).getError());
        assertNull(((EditText) a.findViewById(R.id.password)).getError());
        a = typeAndEnter("ana@example.com", "");
        assertEquals(a.getString(R.string.error_field_required), ((EditText) a.findViewById(R.id.password)).getError());
        // A null active network makes the app treat the device as offline: a toast is shown and no
        // request is sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        typeAndEnter("ana@example.com", "clave1234");
        assertEquals(app.getString(R.string.NoHayInternet), ShadowToast.getTextOfLatestToast());
        assertFalse(loginAsked());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        typeAndEnter("ana@example.com", "otra5678"); // that password is Ana's at 2345, not at 1234
        // The toast text comes from the server's reply, so the wait ends only once that reply has
        // been handled.
        waitUntil(() -> "Usuario o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppState.loggedUser);
        assertNull(nextActivity());
        // The remember box stayed unticked, so nothing was stored.
        assertEquals("", prefs.getString("PassRecordado", ""));   // the remember box was left unticked
    }

    @Test
    public void aReplyAfterTheScreenIsRecreatedIsDropped() {
        ActivityController<FullLoginActivity> c = Robolectric.buildActivity(FullLoginActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.usuario)).setText("ana@example.com");
        ((EditText) c.get().findViewById(R.id.password)).setText("clave1234");
        c.get().findViewById(R.id.btn_entrar).performClick();
        // Recreating between the click and the reply: waitForTasks lets the login finish, yet the
        // new screen stays on credentials with no user, so the old screen's reply is ignored.
        c.recreate();
        waitForTasks();
        assertNull(AppState.loggedUser);
        assertTrue(shown(c.get()) instanceof CredentialsFragment);
    }

    @Test
    public void linksAndInfoUser() {
        Robolectric.setupActivity(FullLoginActivity.class).findViewById(R.id.linkDarAlta).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The sign-up link opens the web view with the configuration's URLAlta in the "ir" extra.
        assertEquals("https://localhost:8443/alta", web.getStringExtra("ir"));
        // the account URLs as the initial screen loads them
        AppState.loadAccountUrls("{\"URL_DarDeAlta\":\"a\",\"URL_RecordarCotnraseña\":\"https://localhost:8443/recordar\"}");
        Robolectric.setupActivity(FullLoginActivity.class).findViewById(R.id.linkRecordarPass).performClick();
        assertEquals("https://localhost:8443/recordar", shadowOf(app).getNextStartedActivity().getStringExtra("ir"));
        // This exact pair opens an information dialog instead of logging in, and no request is
        // sent.
        typeAndEnter("YOUR_INFO_USER", "YOUR_INFO_PASSWORD");
        // Cast to the framework AlertDialog, not the support one, since that is the class this
        // dialog uses.
        assertTrue(android.app.AlertDialog.class.cast(ShadowDialog.getLatestDialog()).isShowing());
        assertFalse(loginAsked());
    }

    @Test
    public void rememberedUserLogsInByItself() {
        // With auto login on, the credentials fragment receives the remembered user and logs in
        // without a tap.
        prefs.edit().putBoolean("recordarAuto", true).putString("UsuarioRecordado", "ana@example.com")
                .putString("PassRecordado", "clave1234").commit();
        FullLoginActivity a = Robolectric.setupActivity(FullLoginActivity.class);
        assertEquals("ana@example.com", shown(a).getArguments().getString("user"));
        waitUntil(() -> AppState.loggedUser != null);
        assertEquals(MenuCenterActivity.class.getName(), nextActivity());
    }

    @Test
    public void fragmentChosenFromPreferences() {
        enrollFingerprint();
        // Fresh preferences with an enrolled finger give the fingerprint fragment in first-time
        // mode. Consent off then gives credentials, and consent on gives the fingerprint fragment
        // without the first-time flag.
        Fragment first = shown(Robolectric.setupActivity(FullLoginActivity.class));
        assertTrue(first instanceof FingerprintFragment && first.getArguments().getBoolean("primeravez"));
        prefs.edit().putBoolean("primeraVezHuella", false).putBoolean("consentimientoUsarHuella", false).commit();
        assertTrue(shown(Robolectric.setupActivity(FullLoginActivity.class)) instanceof CredentialsFragment);
        prefs.edit().putBoolean("consentimientoUsarHuella", true).commit();
        Fragment agreed = shown(Robolectric.setupActivity(FullLoginActivity.class));
        assertTrue(agreed instanceof FingerprintFragment && !agreed.getArguments().getBoolean("primeravez"));
    }

    @Test
    public void consentDialogBothWays() {
        enrollFingerprint();
        Robolectric.setupActivity(FullLoginActivity.class);
        // Accepting the first-time dialog stores consent and starts the login screen again.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("consentimientoUsarHuella", false));
        assertEquals(FullLoginActivity.class.getName(), nextActivity());
        // Everything is cleared and the installation rewritten, so the second half starts from the
        // same first-time state.
        prefs.edit().clear().commit();
        installation();
        Robolectric.setupActivity(FullLoginActivity.class);
        // Refusing stores consent as false, records primeraVezHuella so the question is not asked
        // again, and the app moves on to the menu.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("consentimientoUsarHuella", true));
        assertTrue(prefs.contains("primeraVezHuella"));
        assertEquals(MenuCenterActivity.class.getName(), nextActivity());
    }

    @Test
    public void recognisedFingerOpensMenuAndLeavingStopsListening() {
        enrollFingerprint();
        prefs.edit().putBoolean("primeraVezHuella", false).putBoolean("consentimientoUsarHuella", true).commit();
        Robolectric.setupActivity(FullLoginActivity.class);
        // A recognised finger goes straight to the menu without any request.
        sensor.authenticationSucceeds();
        assertEquals(MenuCenterActivity.class.getName(), nextActivity());
        ActivityController<FullLoginActivity> c = Robolectric.buildActivity(FullLoginActivity.class).setup();
        c.pause();
        // After pause the sensor has no authentication in progress, so the shadow throws instead
        // of delivering a result.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }

    @Test
    public void thirdUnrecognisedFingerSwapsInCredentials() {
        enrollFingerprint();
        prefs.edit().putBoolean("primeraVezHuella", false).putBoolean("consentimientoUsarHuella", true).commit();
        FullLoginActivity a = Robolectric.setupActivity(FullLoginActivity.class);
        // Two failures show the error text and keep the fingerprint fragment. The third swaps in
        // credentials and stops listening, which is why a fourth failure throws.
        sensor.authenticationFails();
        sensor.authenticationFails();
        assertEquals("No se ha reconocido la huella", ((TextView) a.findViewById(R.id.mensaje_error)).getText().toString());
        assertTrue(shown(a) instanceof FingerprintFragment);
        sensor.authenticationFails();
        assertTrue(shown(a) instanceof CredentialsFragment);
        assertThrows(IllegalStateException.class, sensor::authenticationFails);
    }

    @Test
    public void autoLoginFromTheStartWithTheRememberedPassword() throws Exception {
        // Stored configuration plus remembered credentials with auto login on, so the start screen
        // logs in before opening the login screen.
        prefs.edit().putString("DatosConfiguracion", "{\"IDInstalacion\":1234,\"Version\":\"3\",\"Servidor\":\"localhost:8443\"}")
                .putBoolean("recordarAuto", true).putString("UsuarioRecordado", "ana@example.com").putString("PassRecordado", "clave1234").commit();
        Robolectric.setupActivity(UnificadaActivity.class);
        waitUntil(() -> AppState.loggedUser != null);
        assertEquals(501, AppState.loggedUser.getIdPersona());
        // The logged person is 501, and the password travels in no request URL.
        assertEquals(FullLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("password=")));

        // The state from the previous run is reset, so its logged user cannot satisfy the next
        // wait.
        resetAppState();
        prefs.edit().putString("PassRecordado", "mala").commit();
        Robolectric.setupActivity(UnificadaActivity.class);
        // A rejected remembered password is wiped to "", and the start goes on to the initial
        // screen without a user.
        waitUntil(() -> "".equals(prefs.getString("PassRecordado", null)));
        assertNull(AppState.loggedUser);
        assertEquals(ProvisportGenericaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A server that takes its time with the login: the start gives up on it well before it
        // answers or the connection times out (20 s), instead of holding the UI thread.
        resetAppState();
        prefs.edit().putString("PassRecordado", "clave1234").commit();
        CountDownLatch answer = new CountDownLatch(1);
        // The login route is replaced by one that blocks until answer is counted down and then
        // replies 500.
        server.route("login/GetPersonaXEmailPassword", (query, data) -> {
            answer.await();
            return Reply.status(500, "");
        });
        try {
            long start = System.currentTimeMillis();
            Robolectric.setupActivity(UnificadaActivity.class);
            waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            // Under 10 s, against the 20 s connection timeout, shows the start gave up on the
            // login instead of waiting for it.
            assertTrue(System.currentTimeMillis() - start < 10000);
            assertNull(AppState.loggedUser);
            assertEquals(ProvisportGenericaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Released in finally so the blocked route returns even when an assertion fails.
            answer.countDown();
            server.stop(); // the next test starts it again with its own routes
        }
    }
}
