/*
 * Tests push notifications under Robolectric: sending the device's token to the server once the
 * user is logged in, and turning each GCM message into a notification whose tap opens the screen
 * for the message's tipo. Each test starts logged in to installation 1234 as person 55, with the
 * JobIntentService enqueuer cache cleared. register calls NotificacionManager.registerDevice and
 * waits for background tasks. receive broadcasts a message, checks that a job was scheduled for
 * GCMIntentOreoService, runs that job's work directly, taps the resulting notification and returns
 * the started activity. Assertions read server.data() and server.requests() to see what reached
 * the server.
 */
package com.alralia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.widget.TextView;

import com.alralia.AppTestBase;
import com.alralia.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.NotificationActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.config.AppState;
import com.alralia.gestores.NotificacionManager;
import com.alralia.gestores.NotificacionManager.GCMIntentOreoService;
import com.alralia.gestores.NotificacionManager.GCMIntentService;
import com.common.model.User;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Push messages: the device's registration after login, and each message becoming a notification. */
public class NotificationsTest extends AppTestBase {

    private Application app;

    /** Logged in to 1234 as the stand-in's person 55, as the app leaves it after login. */
    @Before
    public void loggedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The availability value is static and one test sets it to 1, so each test resets it to
        // SUCCESS.
        GooglePlayServicesUtil.availability = GooglePlayServicesUtil.SUCCESS;
        AppState.init(app);
        AppState.setInstallationId(1234);
        // IDPersona 55 is what register sends, and what the stored registration is checked
        // against.
        AppState.loggedUser = new User(new JSONObject("{\"IDPersona\":55,\"IDInstalacion\":1234}"));
        // Statics outlive a test here: the support library's enqueuer would keep an earlier test's JobScheduler.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // setAccessible lets the test reach the field whatever its declared access.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    private void register() {
        new NotificacionManager(app).registerDevice(AppState.loggedUser.getIdPersona());
        // Without this wait, assertions would read the server before the registration request had
        // been made.
        waitForTasks();
    }

    private int registrationRequests() {
        // Counts every registration attempt that reached the server, failed ones included.
        return (int) server.requests().stream().filter(r -> r.contains("PutPersonaAppnotificacion")).count();
    }

    @Test
    public void registrationIsSentOnceForTheToken() throws Exception {
        register();
        JSONArray regs = server.data().getJSONArray("registrations");
        assertEquals(1, regs.length());
        JSONObject reg = regs.getJSONObject(0);
        // idPersona arrives as the string "55", and codigo must equal the token saved under
        // regIdClaveDeGoogle.
        assertEquals("55", reg.getString("idPersona"));
        assertEquals("Android", reg.getString("tipoDispositivo"));
        String token = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("regIdClaveDeGoogle", null);
        assertEquals(token, reg.getString("codigo"));

        register(); // same token: nothing is sent again
        assertEquals(1, registrationRequests());
    }

    @Test
    public void registrationStopsWithoutPlayServicesOrOnServerError() throws Exception {
        GooglePlayServicesUtil.availability = 1; // missing: a toast, no request
        register();
        assertEquals("Necesitas la aplicación Google Play Services para recibir notificaciones", ShadowToast.getTextOfLatestToast());
        assertEquals(0, registrationRequests());

        GooglePlayServicesUtil.availability = GooglePlayServicesUtil.SUCCESS;
        // The request is still made, so the count becomes 1. The failure leaves regIdClaveDeGoogle
        // unsaved, so a later register would send the token again.
        AppState.installationId = 9999; // unknown to the server: an HTTP error ends it ("KO"), no retry
        register();
        assertEquals(1, registrationRequests());
        assertFalse(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).contains("regIdClaveDeGoogle"));
    }

    /** Delivers a GCM message as the device does, runs the enqueued job, follows the notification's tap. */
    private Intent receive(String tipo, String extra, String value) throws Exception {
        // extra's value may be null, as the Automatica message passes for ir.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("tipo", tipo).putExtra("title", "Aviso " + tipo).putExtra("alert", "Toca para ver")
                .putExtra(extra, value);
        app.sendBroadcast(gcm);
        // Idling lets the broadcast receiver run and enqueue the job.
        shadowOf(Looper.getMainLooper()).idle();

        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(GCMIntentOreoService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // Cancelling matters when receive is called twice in one test; otherwise get(0) would find
        // the first message's job again.
        jobs.cancelAll();
        GCMIntentOreoService service = Robolectric.buildService(GCMIntentOreoService.class).create().get();
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // Method.invoke dispatches virtually, so the base-class method runs the service's own
        // override.
        work.invoke(service, gcm); // the JobWorkItem's intent, as JobScheduler hands it over

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Clearing the notifications makes get(0) in the next receive call return that call's
        // notification.
        nm.cancelAll();
        assertEquals("sport_channel_id", n.getChannelId());
        assertEquals("Aviso " + tipo, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Toca para ver", n.extras.getString(Notification.EXTRA_TEXT));
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void personalizedMessageOpensItsText() throws Exception {
        Intent tap = receive("Personalizada", "idTexto", "7");
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        assertEquals("Aviso Personalizada", ((TextView) activity.findViewById(R.id.notification_title)).getText().toString());
        TextView text = activity.findViewById(R.id.notification_text);
        // The title comes straight from the message, but the text is loaded from the server for
        // idTexto 7, so the test waits for it.
        waitUntil(() -> text.getText().length() > 0);
        assertEquals("La piscina cierra el lunes por mantenimiento.", text.getText().toString());
    }

    @Test
    public void twoMessagesOfTheSameTipoEachOpenTheirOwnText() throws Exception {
        Method oreo = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        Method older = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        oreo.setAccessible(true);
        older.setAccessible(true);
        // Each pair is a service and the method that handles its work: onHandleWork for the
        // job-based service, onHandleIntent for the IntentService one.
        Object[][] services = {{Robolectric.buildService(GCMIntentOreoService.class).create().get(), oreo},
                {Robolectric.buildService(GCMIntentService.class).create().get(), older}};
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Object[] service : services) {
            // PendingIntents that differ only in their extras count as the same, so this catches
            // both notifications opening one text.
            for (String idTexto : new String[]{"7", "8"})   // both arrive before either is tapped
                ((Method) service[1]).invoke(service[0], new Intent("com.google.android.c2dm.intent.RECEIVE")
                        .putExtra("tipo", "Personalizada").putExtra("idTexto", idTexto));
            List<String> opened = new ArrayList<>();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                n.contentIntent.send();
                shadowOf(Looper.getMainLooper()).idle();
                opened.add(shadowOf(app).getNextStartedActivity().getStringExtra("idTexto"));
            }
            nm.cancelAll();
            // Notifications may come back in any order, so the opened ids are sorted before
            // comparing.
            Collections.sort(opened);
            assertEquals(Arrays.asList("7", "8"), opened);
        }
    }

    @Test
    public void otherTiposOpenLoginOrTheirPage() throws Exception {
        // An Automatica message opens login.
        assertEquals(FullLoginActivity.class.getName(), receive("Automatica", "ir", null).getComponent().getClassName());

        Intent tap = receive("Oferta", "ir", "https://localhost:8443/oferta");
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://localhost:8443/oferta", tap.getStringExtra("ir"));
        // An Oferta message opens its ir page flagged as coming from a notification. After the two
        // messages, exactly one channel exists.
        assertTrue(tap.getBooleanExtra("esNotificacion", false));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
    }
}
