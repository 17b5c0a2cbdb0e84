/*
 * Handles push notifications over Google Cloud Messaging in two parts. Incoming messages reach
 * GCMBroadcastReceiver, which on API 26 and later sends them to GCMIntentOreoService through the
 * job queue, and before that starts GCMIntentService under a wake lock. Each service posts a
 * notification whose tap target is chosen by the message's "tipo" extra. Separately,
 * registerDevice checks for Play Services and runs RegisterDeviceTask in the background, which
 * obtains a registration id and reports it with the person id to the API. The id last accepted by
 * the server is kept in the "AppPrefs" preferences, so an unchanged id skips the server call.
 */
package com.alralia.gestores;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

import com.alralia.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.NotificationActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.config.AppState;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class NotificacionManager {
    Context context;
    /**
     * Written by the registration task's background thread and empty until register returns.
     */
    String registrationId = "";
    private final String senderId = "YOUR_GCM_SENDER_ID";
    /**
     * Client used by register; obtained in the constructor.
     */
    GoogleCloudMessaging gcmInstance;

    /**
     * Pre-26 path: started by the receiver through startWakefulService, and it handles its intents
     * one at a time on a worker thread.
     */
    public static class GCMIntentService extends IntentService
    {
        public GCMIntentService()
        {
            super("GCMIntentService");
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

            // Only the "gcm" message type produces a notification; other types, and intents whose
            // extras are empty, are dropped.
            String messageType = gcm.getMessageType(intent);

            Bundle extras = intent.getExtras();

            if (!extras.isEmpty())
            {
                if( "gcm".equals(messageType) )
                {
                    showNotification(extras);
                }
            }

            // Releases the wake lock taken by startWakefulService, and runs for every intent,
            // including dropped ones.
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }

        /**
         * Chooses the content intent first, then builds the notification and posts it under the
         * same random id.
         */
        private void showNotification(Bundle data)
        {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent;
            PendingIntent contentIntent;
            // The notification's id is also its content intent's request code, so two messages of
            // the same "tipo" keep their own extras.
            int notificationId = new Random().nextInt(18999999);
            // The "tipo" extra must be present, because a switch on a null String throws
            // NullPointerException. "Personalizada" opens NotificationActivity, "Automatica" opens
            // FullLoginActivity, and any other value opens WebViewActivity with the "ir" extra.
            switch (data.getString("tipo"))
            {
                case "Personalizada":
                    intent = new Intent(this, NotificationActivity.class);
                    intent.putExtra("title", data.getString("title"));
                    intent.putExtra("idTexto", data.getString("idTexto"));
                    // FLAG_ONE_SHOT lets each content intent be used only once.
                    contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
                    break;
                case "Automatica" :
                    intent = new Intent(this, FullLoginActivity.class);
                    contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
                    break;
                  default:
                      intent = new Intent(this, WebViewActivity.class);
                      intent.putExtra("esNotificacion",true);
                      intent.putExtra("ir",data.getString("ir"));
                      contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
                      break;
            }

            // No channel id is set, because the receiver sends work to this service only below API
            // 26.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.logoapp)
                            .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logoapp))
                            .setContentTitle(data.getString("title"))
                            .setContentText(data.getString("alert"))
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true);


            // Posting under a random id adds a new notification for each message rather than
            // replacing an earlier one, unless two ids collide.
            notificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * API 26 and later: work is queued through JobIntentService instead of a started service that
     * holds a wake lock.
     */
    public static class GCMIntentOreoService extends JobIntentService
    {

        /**
         * Unique job ID for this service.
         */
        private static final int JOB_ID = 1;

        /**
         * Convenience method for enqueuing work in to this service.
         */
        public static void enqueueNotification(Context context, Intent work)
        {
            // enqueueWork needs the same job id on every call for a given service class, hence the
            // fixed JOB_ID.
            enqueueWork(context, GCMIntentOreoService.class, JOB_ID, work);
        }

        @Override
        protected void onHandleWork(Intent intent)
        {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

            String messageType = gcm.getMessageType(intent);

            Bundle extras = intent.getExtras();

            if (!extras.isEmpty())
            {
                if( "gcm".equals(messageType) )
                {
                    showNotification(extras);
                }
            }

            // Called the same way as in the pre-26 service, although these intents arrive through
            // enqueueWork rather than startWakefulService.
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }

        private void showNotification(Bundle data)
        {
            Intent intent;
            PendingIntent contentIntent;
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // As in the pre-26 service, the id is also the content intent's request code.
            int notificationId = new Random().nextInt(18999999);

            // The notification is built only on API 26 and later, which is the only case in which
            // the receiver sends work here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "sport_channel_id";
                // The channel is created once; later messages find it by its id and reuse it, and
                // its importance and vibration setting are fixed when it is created.
                NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
                if(channel == null) {
                     channel = new NotificationChannel(CHANNEL_ID,
                            "Sport Channel",
                            NotificationManager.IMPORTANCE_HIGH);
                    // Configure the notification channel.
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);
                }


                // The channel id set here ties each notification to the channel checked or created
                // above.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.logoapp)
                                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logoapp))
                                .setContentTitle(data.getString("title"))
                                .setContentText(data.getString("alert"))
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setAutoCancel(true)
                                .setChannelId(CHANNEL_ID);

                // Uses the same routing by "tipo" as the pre-26 service, and likewise requires
                // that extra.
                switch (data.getString("tipo")) {
                    case "Personalizada":
                        intent = new Intent(this, NotificationActivity.class);
                        intent.putExtra("title", data.getString("title"));
                        intent.putExtra("idTexto", data.getString("idTexto"));
                        contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
                        break;
                    case "Automatica":
                        intent = new Intent(this, FullLoginActivity.class);
                        contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
                        break;
                    default:
                        intent = new Intent(this, WebViewActivity.class);
                        intent.putExtra("esNotificacion", true);
                        intent.putExtra("ir", data.getString("ir"));
                        contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
                        break;
                }

                // The content intent is attached after the switch because the builder exists
                // before the target is known.
                mBuilder.setContentIntent(contentIntent);
                notificationManager.notify(notificationId, mBuilder.build());
            }
        }

    }

    public static class GCMBroadcastReceiver extends WakefulBroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Chooses the delivery path by the running API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                GCMIntentOreoService.enqueueNotification(context,intent);
            }else {
                // The intent's component is rewritten to GCMIntentService in this package, so the
                // incoming message is passed on with its extras.
                startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(),
                        GCMIntentService.class.getName())));
                // Marks the ordered broadcast's result as OK.
                setResultCode(Activity.RESULT_OK); }
            }
    }

    /**
     * Runs register off the main thread; traced below, its result is the server's body, "KO",
     * "false", "true" or an empty string.
     */
    private class RegisterDeviceTask extends AsyncTask<String, Void, String> {
        protected String register(String... personaId) {
            // This "false" is returned only when obtaining the id throws IOException.
            String retorno="false";

            boolean estaRegistrado=false;
            SharedPreferences appPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

            try {
                // register blocks until an id is returned, which is why this runs inside the task.
                registrationId = gcmInstance.register(senderId);
            } catch (IOException ex) {
                return retorno;
            }

            // An id equal to the one stored after the last accepted report skips the server and
            // counts as registered; the default value means that, with nothing stored, a real id
            // is always reported.
            if (! registrationId.equalsIgnoreCase(appPreferences.getString("regIdClaveDeGoogle","noencoentrado"))) {

                // The attempt counter only advances after a completed request or an uninterrupted wait
                for (int i=0; i<=10 && !estaRegistrado; )
                {
                    try
                    {
                        // The URL is rebuilt on every attempt, and only the device name is
                        // URL-encoded.
                        String SERVER_URL = "https://" + context.getString(R.string.url_api) + context.getString(R.string.ruta_generica) + "Notificaciones/PutPersonaAppnotificacion?";
                        SERVER_URL += "idPersona=" + personaId[0];
                        SERVER_URL += "&tipoDispositivo=Android";
                        SERVER_URL += "&versionApp=" + Integer.toString(getAppVersionCode());
                        SERVER_URL += "&codigo=" + registrationId;
                        SERVER_URL += "&idInstalacion=" + AppState.installationId;


                        ApiSigner apiSigner = new ApiSigner(ApiSigner.AuthType.EspecificaCentro,context);
                        // The value ApiSigner returns for the installation id is sent as the
                        // secretKey parameter.
                        String secretKey = apiSigner.hashWithSecret(AppState.installationId);
                        SERVER_URL += "&secretKey=" + secretKey;

                        try {
                            // If encoding fails, the device name parameter is left off and the
                            // request still goes out.
                            SERVER_URL += "&nombreDispositivo=" + URLEncoder.encode(getDeviceName(),"UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        BasicHttpParams httpParameters = new BasicHttpParams();
                                // Connection and read timeouts are each 20000 milliseconds.
                                int timeoutSocket = 20000;
                                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);
                                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                                HttpPut httpPut = new HttpPut(SERVER_URL);

                        ResponseHandler<String> responseHandler = new BasicResponseHandler();

                        retorno = httpClient.execute(httpPut, responseHandler);
                        // Any non-empty body counts as success: the id is stored so later calls
                        // skip the report, the first-registration flag is cleared, and the body is
                        // returned.
                        if (retorno != null && ! retorno.equalsIgnoreCase(""))
                                {
                                    estaRegistrado = true;
                                    SharedPreferences.Editor appPrefsEditor = appPreferences.edit();
                                    appPrefsEditor.putString("regIdClaveDeGoogle", registrationId);
                                    appPrefsEditor.putBoolean("PRIMERAVWEZREGISTROGCM", false);
                                    appPrefsEditor.commit();
                                    return retorno;
                                }
                        // An empty body uses up an attempt at once, without the one-second wait
                        // that exceptions get, so the loop allows 11 attempts for i from 0 through
                        // 10.
                        i++;
                    }catch (HttpResponseException he)
                    {
                        // BasicResponseHandler throws HttpResponseException on error statuses, and
                        // that ends every remaining retry with "KO".
                        return "KO";
                    }catch (Exception e)
                    {
                        try
                        {
                            Thread.sleep(1000);
                            i++;
                        }catch (InterruptedException ex)
                        {
                        }
                    }
                }
            }else estaRegistrado = true;
            // estaRegistrado is true here only from the stored-id branch, since a successful
            // report returns earlier; exhausted retries give an empty string.
            if (estaRegistrado) retorno = "true";
            else retorno = "";
            return retorno;
        }

        @Override
        protected String doInBackground(String... personaId) {
            // Only the first argument is passed on; registerDevice supplies exactly one.
            return register(personaId[0]);
        }

    }

    public NotificacionManager(Context activityContext)
    {
        context = activityContext;
        // The field is always null at this point in a new instance, so each manager obtains its
        // instance here.
        if (gcmInstance ==null) gcmInstance = GoogleCloudMessaging.getInstance(context);
    }

    public void registerDevice(int personaId)
    {

        // Without usable Play Services, nothing is registered and the caller gets no indication.
        if (checkPlayServices()) {
            new RegisterDeviceTask().execute(Integer.toString(personaId));
        }
    }

    /**
     * Only result code 0 counts as available. For other codes that isUserRecoverableError accepts, the toast appears
     * once per install, because the flag is cleared before it is shown.
     */
    private boolean checkPlayServices() {
        boolean resultado=false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != 0) {
            // Unrecoverable codes return false without any message.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                SharedPreferences appPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                // The flag defaults to true, so the first check that meets a recoverable problem
                // shows the toast.
                if (appPreferences.getBoolean("NoTienesGPLAyYnoTeHeAvisado",true))
                {
                    SharedPreferences.Editor appPrefsEditor = appPreferences.edit();
                    appPrefsEditor.putBoolean("NoTienesGPLAyYnoTeHeAvisado",false);
                    appPrefsEditor.commit();

                    Toast.makeText(context,"Necesitas la aplicación Google Play Services para recibir notificaciones",Toast.LENGTH_LONG).show();
                }
            }
        }else
        {
            resultado = true;
        }
        return resultado;
    }

    private int getAppVersionCode()
    {
        int resultado;
        try {
            resultado = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // A missing package reports version 1 to the server.
            resultado = 1;
        }
        return resultado;
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
            // Joins the two build fields with a single space; registration URL-encodes the result
            // before sending it.
            return manufacturer + " " + model;
    }
}
