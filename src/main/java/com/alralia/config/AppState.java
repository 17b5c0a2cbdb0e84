/*
 * Keeps the app's shared state in static fields (installation id and name, chain code, base URL,
 * server configuration, account URLs, logged user and password) and mirrors part of it in the
 * private "AppPrefs" preferences. init must run before the other methods, because it stores the
 * Context that setInstallationId, setChainCode, setInstallationName, saveServerConfig and the
 * no-connection toast of loadAccountUrls rely on. init loads saved values only into fields still
 * at their defaults, while the setters and saveServerConfig write the field and commit it to
 * preferences. login posts the remembered email and a password, waits for the answer and, on
 * success, sets loggedUser, password and possibly installationId.
 */
package com.alralia.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.model.User;
import com.common.net.HttpUtils;
import com.alralia.R;
import com.alralia.model.AccountUrls;
import com.alralia.model.Centro;
import com.alralia.model.InstallationConfig;
import com.alralia.model.LoginResponse;
import com.alralia.gestores.ApiSigner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para almacenar las variables de estado y configuracion de la aplicacion
 */
public class AppState {
    private static Context appContext;

    /**
     * Stays -1 until setChainCode runs; init does not read the stored "CodigoCadena" value back.
     */
    public static int chainCode = -1;

    public static String baseUrl = null;

    public static int count = 0;

    public static List<Centro> centers = null;

    /**
     * Copy of installationId taken on every init call; setInstallationId does not refresh it, and
     * CenterWebLinks compares against this copy.
     */
    public static int installationIdCache = 0;
    /**
     * -1 means no id is known yet; init loads the stored id only while the field is still -1.
     */
    public static int installationId = -1;
    public static String installationName = null;

    public static AccountUrls accountUrls = new AccountUrls();
    public static String password = null;

    /**
     * Version of the stored server configuration, reset to "0" when the stored JSON cannot be
     * parsed.
     */
    public static String configVersion = "0";
    public static InstallationConfig serverConfig = null;

    /**
     * Objeto con la informacion del usuario loggeado.
     */
    public static User loggedUser = null;

    /**
     * Updates the id in memory and commits it as "IDInstalacion", so the next init that starts
     * from -1 restores it; appContext must already be set by init.
     */
    public static void setInstallationId(int id){
        installationId = id;

        SharedPreferences spAppPrefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spAppPrefs.edit();
        editor.putInt("IDInstalacion", installationId);
        editor.commit();
    }
    public static void init(Context context){
        SharedPreferences spAppPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        // Only the first Context passed is kept, so later calls with another Context still read
        // preferences and resources through this one.
        if(appContext == null)
            appContext = context;

        if(baseUrl == null){
            baseUrl = appContext.getResources().getString(R.string.url_base);
        }

        // Stored values only fill fields still at their defaults, so a value already set in this
        // process wins over what preferences hold.
        if(spAppPrefs.contains("NombreInstalacion") && installationName == null)
            installationName = spAppPrefs.getString("NombreInstalacion", "");

        if(spAppPrefs.contains("IDInstalacion") && installationId == -1)
            installationId = spAppPrefs.getInt("IDInstalacion", -1);

        installationIdCache = installationId;

        if(spAppPrefs.contains("VersionConfiguracion") && configVersion == "0")
            configVersion = spAppPrefs.getString("VersionConfiguracion", "0");

        InstallationConfig configuracion = new InstallationConfig();
        // A saved configuration takes priority; if reading or parsing its JSON fails, serverConfig
        // keeps its earlier value (null on first run) and the version goes back to "0".
        if(spAppPrefs.contains("DatosConfiguracion")){
            try{
                JSONObject jObj = new JSONObject(spAppPrefs.getString("DatosConfiguracion", ""));
                configuracion.parse(jObj);
                serverConfig = configuracion;
            }
            catch (Exception ex){
                configVersion = "0";
                ex.printStackTrace();
            }
        } else {
            // No saved configuration, so one is built from the app resources, with the two
            // independence flags parsed from string resources into ints.
            configuracion.setApiUrl(appContext.getString(R.string.url_api));
            configuracion.setIndependent(Integer.parseInt(appContext.getString(R.string.EsAppIndependiente)));
            configuracion.setIndependentChain(Integer.parseInt(appContext.getString(R.string.EsAppIndependienteCadena)));
            serverConfig = configuracion;
        }
    }

    /**
     * Writes the JSON and its version in one commit before updating memory, so the next init
     * reloads this same configuration.
     */
    public static void saveServerConfig(InstallationConfig serverConfig){
        SharedPreferences spAppPrefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spAppPrefs.edit();
        editor.putString("DatosConfiguracion", serverConfig.toJson());
        editor.putString("VersionConfiguracion", serverConfig.getConfigVersion());
        editor.commit();
        AppState.configVersion = serverConfig.getConfigVersion();
        AppState.serverConfig = serverConfig;
    }
    /**
     * A null response shows the no-connection toast and keeps the previous accountUrls; if either
     * key is missing, the JSONException leaves an empty AccountUrls.
     */
    public static void loadAccountUrls(String response){
        if(response != null){
            try{
                JSONObject jObj = new JSONObject(response);
                AccountUrls urls = new AccountUrls();
                urls.registrationUrl = jObj.getString("URL_DarDeAlta");
                urls.remindPasswordUrl = jObj.getString("URL_RecordarCotnraseña");
                accountUrls = urls;
            } catch(JSONException ex){
                accountUrls = new AccountUrls();
            }
        } else {
            Toast toast = Toast.makeText(AppState.appContext, R.string.SinConexionAlCentro, Toast.LENGTH_LONG);
            toast.show();
        }

    }
    /** Metodo para realizar el login al centro correspondiente
     */
    public static boolean login(Context context, String password){
        // Becomes true only when the server reports success and returns a user; every other path
        // returns false.
        boolean success = false;
        final SharedPreferences spAppPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        class AsyncLogin extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {

                // Without a server configuration no request is made, and "no" falls into the
                // silent-failure branch below.
                if (serverConfig == null)
                    return "no";
                // The secretKey query value is the installation id hashed by ApiSigner with the
                // center-specific secret; the email comes from the remembered "UsuarioRecordado"
                // preference.
                String ruta = "https://" + serverConfig.getApiHost() + context.getString(R.string.ruta_generica) + "login/GetPersonaXEmailPassword?idInstalacion=" +
                        installationId + "&secretKey=" + new ApiSigner(ApiSigner.AuthType.EspecificaCentro, context).hashWithSecret(installationId);
                // El email y la contrasena van en el cuerpo, no en la URL.
                return HttpUtils.post(ruta, "email=" + Uri.encode(spAppPrefs.getString("UsuarioRecordado", "")) + "&password=" +
                        Uri.encode(password));
            }

            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected void handleResponse(String response){

            }
        }
        AsyncLogin asyncTask = new AsyncLogin();
        // A timeout, interruption or task error throws out of this block and ends in the
        // technical-problems toast with a false result.
        try{
            // Waited for here, on the UI thread, 4 s at most: Android reports an app that stops
            // answering for 5 s as not responding. A later answer is dropped and the login fails.
            String httpResult = asyncTask.execute().get(4, TimeUnit.SECONDS);

            // A null result shows the no-connection toast, the literal "null" shows the
            // technical-problems toast, and "no" or "ko" fail without any message.
            if (httpResult != null) {
                if (httpResult.equalsIgnoreCase("null")) {
                    Toast toast = Toast.makeText(context, R.string.problemasTecnicos,
                            Toast.LENGTH_LONG);
                    toast.show();
                } else if (httpResult.equalsIgnoreCase("no") || httpResult.equalsIgnoreCase("ko")) {

                } else {
                    // On success the user's installation id is adopted and persisted if it
                    // differs, then the user and the password are kept in memory.
                    LoginResponse parsedResult = new LoginResponse(httpResult);
                    if (parsedResult.success) {
                        if (parsedResult.user != null) {
                            if (installationId != parsedResult.user.installationId) {
                                setInstallationId(parsedResult.user.installationId);
                            }
                            loggedUser = parsedResult.user;
                            AppState.password = password;
                            success = true;
                        }
                    } else {
                        // A rejected login clears the remembered password and shows the server's
                        // own message.
                        SharedPreferences.Editor editor = spAppPrefs.edit();
                        editor.putString("PassRecordado", "");
                        editor.apply();

                        Toast toast = Toast.makeText(context, parsedResult.message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else {
                Toast toast = Toast.makeText(context, R.string.SinConexionAlCentro, Toast.LENGTH_LONG);
                toast.show();
            }
        } catch(Exception ex){
            ex.printStackTrace();
            Toast.makeText(context, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
        }
        return success;
    }

    /**
     * Commits the code as "CodigoCadena"; appContext must already be set by init.
     */
    public static void setChainCode(int code){
        chainCode = code;

        SharedPreferences spAppPrefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spAppPrefs.edit();
        editor.putInt("CodigoCadena", chainCode);
        editor.commit();
    }
    /**
     * Commits the name as "NombreInstalacion", which init reads back whenever installationName is
     * still null.
     */
    public static void setInstallationName(String name){
        installationName = name;

        SharedPreferences spAppPrefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spAppPrefs.edit();
        editor.putString("NombreInstalacion", installationName);
        editor.commit();
    }
}
