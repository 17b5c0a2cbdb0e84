/*
 * Drives the first screen of UnificadaActivity under Robolectric against the API server that
 * AppTestBase starts. Tests type a code into four boxes, press search and then wait on the
 * server's request log, on dialogs or on started intents. They check AppState, the "AppPrefs"
 * preferences and which fragment fills R.id.main_splash.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.config.AppState;
import com.alralia.config.download.CodeEntryFragment;
import com.alralia.config.download.ConfigDownloadFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first screen: the centre code typed in four boxes, then Search or the manual search. */
public class CodeEntryTest extends AppTestBase {

    private static UnificadaActivity start() {
        // setup runs create, start and resume, so the code boxes exist before search types into
        // them.
        return Robolectric.buildActivity(UnificadaActivity.class).setup().get();
    }

    private static Fragment shown(UnificadaActivity activity) {
        // Whichever fragment occupies R.id.main_splash is the screen the user currently sees.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_splash);
    }

    private static void search(UnificadaActivity activity, String code) {
        int[] boxes = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
        // Puts one character in each box. For example, "12" puts "1" in code1 and "2" in code2,
        // and leaves code3 and code4 empty.
        for (int i = 0; i < boxes.length; i++)
            ((EditText) activity.findViewById(boxes[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        activity.findViewById(R.id.search_code).performClick();
    }

    /** The next activity started, past the system's permission requests. */
    private static Intent nextStarted() {
        Intent intent;
        // Started intents without a component, such as the system's permission requests, are
        // skipped until an activity intent appears.
        shadowOf(Looper.getMainLooper()).idle();
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent.getComponent() == null);
        return intent;
    }

    @Test
    public void knownCodeIsStoredAndLaterStartsDownloadTheConfiguration() throws Exception {
        UnificadaActivity activity = start();
        assertTrue(shown(activity) instanceof CodeEntryFragment);

        search(activity, "1234");
        // ConfigDownloadFragment is shown and asks for the installation's configuration
        waitUntil(() -> server.requests().stream().anyMatch(r -> r.contains("GetConfiguracionInstalacionApp") && r.contains("idInstalacion=1234")));
        assertEquals(1234, AppState.installationId);
        assertEquals(1234, activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getInt("IDInstalacion", -1));

        // After the static state is cleared, the second launch can learn the installation only
        // from "AppPrefs". It runs create alone and commits pending fragment transactions before
        // checking which screen is shown.
        resetAppState();
        UnificadaActivity again = Robolectric.buildActivity(UnificadaActivity.class).create().get();
        again.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(again) instanceof ConfigDownloadFragment);
    }

    @Test
    public void aReplyAfterTheScreenIsRecreatedIsDropped() {
        ActivityController<UnificadaActivity> c = Robolectric.buildActivity(UnificadaActivity.class).setup();
        search(c.get(), "1234");
        // The screen is recreated before the check returns. The test expects the late reply to
        // change nothing, so installationId stays -1 and the code screen is shown again.
        c.recreate();
        waitForTasks();
        assertEquals(-1, AppState.installationId);
        assertTrue(shown(c.get()) instanceof CodeEntryFragment);
    }

    @Test
    public void unknownAndDisabledCodesAreAnsweredWithDialogs() {
        UnificadaActivity activity = start();
        search(activity, "9999");
        // The test expects code 9999 to be unknown; its dialog's positive button opens the centre
        // list with action "cargarCentros".
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog notFound = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Código no encontrado", ((TextView) notFound.findViewById(R.id.alertTitle)).getText().toString());
        notFound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent centreSearch = nextStarted();
        assertEquals(ProvisportGenericaActivity.class.getName(), centreSearch.getComponent().getClassName());
        assertEquals("cargarCentros", centreSearch.getStringExtra("action"));

        search(activity, "3456");
        // The latest dialog would still be notFound until the new one appears, so the wait
        // compares against it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != notFound);
        Dialog unavailable = ShadowDialog.getLatestDialog();
        assertEquals("Servicio no disponible", ((TextView) unavailable.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(-1, AppState.installationId);
    }

    @Test
    public void shortCodeSendsNothingAndManualSearchOpensTheCentreList() {
        UnificadaActivity activity = start();
        search(activity, "12");
        // A two-character code is rejected on the device with a toast, and no check request
        // reaches the server.
        assertEquals("El código no es correcto", ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("GetComprobarInstalacionApp")));

        activity.findViewById(R.id.manual_search).performClick();
        Intent centreSearch = nextStarted();
        assertEquals(ProvisportGenericaActivity.class.getName(), centreSearch.getComponent().getClassName());
        assertEquals("cargarCentros", centreSearch.getStringExtra("action"));
    }
}
