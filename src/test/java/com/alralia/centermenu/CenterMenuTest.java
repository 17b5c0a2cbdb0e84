/*
 * Exercises the screen reached after login. Each test first recreates what a login leaves:
 * installation 1234, its parsed configuration saved through AppState, and a logged user with
 * person id 501. It then builds MenuCenterActivity on top of that state. Taps are checked by
 * reading the intent queued on the application shadow, so a test sees where a tap leads without
 * running the target screen. Values in "AppPrefs" carry the user's choices between
 * SettingsActivity, UnificadaActivity and FullLoginActivity, and tests write them before building
 * a screen because the screens read them when created.
 */
package com.alralia.centermenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.alralia.AppTestBase;
import com.alralia.R;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.ReservasActivity;
import com.alralia.activity.SettingsActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.config.AppState;
import com.alralia.model.InstallationConfig;
import com.common.model.User;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** After login: the centre menu, Options (settings) and Disconnect. */
public class CenterMenuTest extends AppTestBase {

    /**
     * One Application instance shared by every helper, so preferences, shadows and system services
     * all refer to the same context.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The preference file name the app itself reads, so values committed here are seen by
     * activities built afterwards.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /** What the login leaves behind: the centre, its stored configuration and the logged user. */
    private static void logIn(boolean clases) throws Exception {
        // AppState gets the application before the id and configuration are stored through it. The
        // flag becomes the configuration's ClasesColectivas value, which decides whether the
        // collective classes entry is shown.
        AppState.init(app());
        AppState.setInstallationId(1234);
        InstallationConfig config = new InstallationConfig();
        config.parse(new JSONObject().put("IDInstalacion", 1234).put("NombreInstalacion", "Centro Deportivo Norte")
                .put("Servidor", "localhost:8443").put("ClasesColectivas", clases));
        AppState.saveServerConfig(config);
        // The user JSON holds only the person and installation ids; 501 is the id the notification
        // registration request must carry.
        AppState.loggedUser = new User(new JSONObject("{\"IDPersona\":501,\"IDInstalacion\":1234}"));
    }

    private static MenuCenterActivity loggedIn(boolean clases) throws Exception {
        logIn(clases);
        // setup() runs create, start and resume, so the menu's views exist and are filled before
        // the caller reads them.
        return Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
    }

    private static Intent choose(MenuCenterActivity menu, int item) {
        Toolbar bar = (Toolbar) menu.findViewById(R.id.app_bar);
        // Waits for the item to be present in the toolbar menu; triggering it earlier would find
        // nothing to perform.
        waitUntil(() -> bar.getMenu().findItem(item) != null);
        bar.getMenu().performIdentifierAction(item, 0);
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is returned once.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Button entry(MenuCenterActivity menu, int id) {
        return (Button) menu.findViewById(id);
    }

    /**
     * Makes the device look fingerprint-capable: the system feature, detected hardware, one
     * enrolled fingerprint and the permission. The last test leaves this out to see the switch
     * disabled.
     */
    private static void fingerprintReady() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fm = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    @Test
    public void menuShowsBothEntriesOpensTheirScreensAndRegistersTheDevice() throws Exception {
        MenuCenterActivity menu = loggedIn(true);
        assertEquals("Centro Deportivo Norte", ((TextView) menu.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Clases colectivas", entry(menu, R.id.clasesColectivas).getText().toString());
        assertEquals("Reservas", entry(menu, R.id.reservas).getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, so this checks that the
        // reservations button carries an icon above its text.
        assertNotNull(entry(menu, R.id.reservas).getCompoundDrawables()[1]);

        // Under Robolectric the click does not run the target screen; its intent is queued and
        // read straight after.
        entry(menu, R.id.clasesColectivas).performClick();
        assertEquals(ActividadesColectivasActivityGeneral.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        entry(menu, R.id.reservas).performClick();
        assertEquals(ReservasActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // The device is registered for notifications with the logged user
        waitUntil(() -> server.requests().stream().anyMatch(r -> r.startsWith("/api/Notificaciones/PutPersonaAppnotificacion?idPersona=501&")));
    }

    @Test
    public void optionsSwitchesAreStoredAtOnceAndHonouredByTheNextStartAndLogin() throws Exception {
        fingerprintReady();
        // Consent on and the first-time flag off make the settings open with the fingerprint
        // switch checked. The remembered user is what the credentials fragment must later be
        // given.
        prefs().edit().putBoolean("consentimientoUsarHuella", true).putBoolean("primeraVezHuella", false)
                .putString("UsuarioRecordado", "ana@correo.es").commit();
        Intent options = choose(loggedIn(true), R.id.opciones);
        assertEquals(SettingsActivity.class.getName(), options.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, options).setup().get();
        Switch huella = (Switch) settings.findViewById(R.id.usarHuella);
        Switch auto = (Switch) settings.findViewById(R.id.autologin);
        assertTrue(huella.isChecked() && huella.isEnabled());
        assertFalse(auto.isChecked());
        // Each switch is asserted in preferences right after its click, with no back navigation,
        // so the value is written on the change itself.
        huella.performClick();
        auto.performClick();
        assertFalse(prefs().getBoolean("consentimientoUsarHuella", true));
        assertTrue(prefs().getBoolean("recordarAuto", false));

        // Only create() is needed: the static autoLogin flag is read from the stored choice while
        // the start screen is created.
        Robolectric.buildActivity(UnificadaActivity.class).create();
        assertTrue(UnificadaActivity.autoLogin);
        // With the fingerprint consent now off, the login screen shows the credentials fragment,
        // prefilled with the remembered user.
        FullLoginActivity login = Robolectric.buildActivity(FullLoginActivity.class).setup().get();
        Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.logincontainer);
        assertEquals("credenciales", shown.getTag());
        assertEquals("ana@correo.es", shown.getArguments().getString("user"));
    }

    @Test
    public void disconnectForgetsTheUserTurnsAutoLoginOffAndClearsTheTask() throws Exception {
        // Auto login is stored as on, so the end of the test can show that disconnecting changes
        // only the next start.
        prefs().edit().putBoolean("recordarAuto", true).commit();
        MenuCenterActivity menu = loggedIn(true);
        Intent out = choose(menu, R.id.desconectar);
        assertEquals(UnificadaActivity.class.getName(), out.getComponent().getClassName());
        // Both flags together make the start screen the only one in a fresh task, so Back cannot
        // return to the menu.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, out.getFlags());
        assertTrue(menu.isFinishing());

        // Creating the start screen from the disconnect intent itself is what must clear the
        // logged user and turn autoLogin off.
        Robolectric.buildActivity(UnificadaActivity.class, out).create();
        assertNull(AppState.loggedUser);
        assertFalse(UnificadaActivity.autoLogin);
        // Only this start: the stored choice stays for the next one
        assertTrue(prefs().getBoolean("recordarAuto", false));
    }

    @Test
    public void withoutCollectiveClassesOnlyReservationsIsShown() throws Exception {
        // false turns ClasesColectivas off in the stored configuration.
        MenuCenterActivity menu = loggedIn(false);
        // GONE rather than INVISIBLE, so the hidden entry takes no room beside reservations.
        assertEquals(View.GONE, entry(menu, R.id.clasesColectivas).getVisibility());
        assertEquals(View.VISIBLE, entry(menu, R.id.reservas).getVisibility());
    }

    @Test
    public void labelsComeFromTheDownloadedFileElseFromTheResources() throws Exception {
        // Where DownloadFragment stores MenuCenter.json; no "Reservas" key in it
        File folder = new File(Environment.getExternalStorageDirectory(), app().getPackageName());
        // mkdirs comes first because Files.writeString fails when the folder is missing.
        folder.mkdirs();
        // Labels sit under a language key; only ClasesColectivas is given, so the reservations
        // label falls back to the app's resources.
        Files.writeString(new File(folder, "MenuCenter.json").toPath(),
                "{\"es\":{\"ClasesColectivas\":\"Actividades dirigidas\"}}");
        MenuCenterActivity menu = loggedIn(true);
        assertEquals("Actividades dirigidas", entry(menu, R.id.clasesColectivas).getText().toString());
        assertEquals("Reservas", entry(menu, R.id.reservas).getText().toString());
    }

    @Test
    public void withoutFingerprintTheSwitchIsDisabledButShowsTheConsent() throws Exception {
        // Consent is stored, but no fingerprint hardware is set up in this test.
        prefs().edit().putBoolean("consentimientoUsarHuella", true).commit();
        logIn(true);
        // Built without an intent; the switch state then comes from preferences and the device
        // alone.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch huella = (Switch) settings.findViewById(R.id.usarHuella);
        assertTrue(huella.isChecked());
        // Checked follows the stored consent while enabled follows the hardware, so the two are
        // set independently.
        assertFalse(huella.isEnabled());
    }
}
