/*
 * Fetches this installation's app configuration from the API when the screen is created and, from
 * the numeric "Code" in the JSON reply, decides where the app goes next. onCreateView prepares
 * AppState and starts ConfigLoadTask. Its background step builds and sends one GET request, and
 * onPostExecute reads the reply on the UI thread. Depending on the code, the reply can save a new
 * configuration, show an update or access dialog, start the login or generic activity, or replace
 * this fragment with CodeEntryFragment or DownloadFragment. AppState.init has to run before the
 * task, because the request URL and several branches read AppState.serverConfig and
 * AppState.installationId.
 */
package com.alralia.config.download;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.common.net.HttpUtils;
import com.alralia.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.model.InstallationConfig;
import com.alralia.config.AppState;
import com.alralia.config.StorageUtils;
import com.alralia.gestores.ApiSigner;
import com.alralia.gestores.ApiSigner.AuthType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Startup screen that shows a white spinner while the configuration request runs. Nothing in this
 * class hides the spinner; it stays until another fragment or activity replaces the screen.
 */
public class ConfigDownloadFragment extends Fragment {

    /**
     * Remembered password read from the "AppPrefs" preferences in onPostExecute, with "" as the
     * default. It is passed to AppState.login by the branches that try automatic login.
     */
    String savedPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_descarga_config, container, false);

        ((ProgressBar)v.findViewById(R.id.pb_config)).getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);

        // AppState must be initialised with the application context before the task starts, since
        // doInBackground reads AppState.serverConfig and AppState.installationId.
        AppState.init(getActivity().getApplicationContext());
        // Runs synchronously on the UI thread before the request is sent.
        StorageUtils.markMissingFiles();

    	// Every call to onCreateView creates and runs its own task; nothing here cancels a task
    	// left over from an earlier view.
    	ConfigLoadTask descarga = new ConfigLoadTask();
        v.findViewById(R.id.pb_config).setVisibility(View.VISIBLE);
        // Started with no parameters; doInBackground ignores its varargs.
        descarga.execute();

		return v;
	}
	
	/**
	 * Only delegates to the superclass; all setup happens in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	}
	
	/**
	 * Result type String carries the raw response body, or null when no request was made.
	 */
	class ConfigLoadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
            // Stays null when installationId is not positive, so no request is sent; onPostExecute
            // then treats it like an empty reply.
            String response = null;

            String url = "https://" + getString(R.string.url_api);
            if(!getString(R.string.demo).isEmpty())
            {
                url = "https://" + getString(R.string.url_api_demo);
            }
            else if(AppState.serverConfig.getApiHost() != null && !AppState.serverConfig.getApiHost().isEmpty())
            {
                url = "https://" + AppState.serverConfig.getApiHost();
            }
            // The secretKey comes from an ApiSigner of type EspecificaCentro, and the query always
            // carries it.
            url += getString(R.string.ruta_generica) + "InstalacionesApp/GetConfiguracionInstalacionApp?secretKey=" + new ApiSigner(AuthType.EspecificaCentro,getContext()).fixedSignature();

            if(AppState.installationId > 0)
            {
                // Only a saved configuration whose own installation id is positive reports its
                // version; otherwise version 0 is sent. Example: installationId 12 with no saved
                // id appends "&versionConfiguracion=0&idInstalacion=12".
                if (AppState.serverConfig.getInstallationId() > 0) {
                    url += ("&versionConfiguracion=" + AppState.serverConfig.getConfigVersion() + "&idInstalacion=" + AppState.installationId);
                } else {
                    url += ("&versionConfiguracion=0&idInstalacion=" + AppState.installationId);
                }
                // Blocking network call, safe here only because doInBackground runs off the UI
                // thread.
                response = HttpUtils.get(url);
            }

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
            // A reply that arrives after the screen was rotated or left has nowhere to go; the
            // recreated fragment asks again.
            if (getActivity() == null)
                return;
            // The preferences are read only to get the remembered password.
            SharedPreferences prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
			try {
				//Extraigo la respuesta
				if (result == null) result = ""; // sin respuesta: como una respuesta vacía
				// A null reply (already turned into ""), an empty body or the literal "KO" shows
				// an error toast and sends the user back to code entry without parsing any JSON.
				if (result.isEmpty() || result.equals("KO")) {
					Toast.makeText(getContext(), "Ha ocurrido un error",
							Toast.LENGTH_SHORT).show();
                    ((UnificadaActivity)getActivity()).showFragment(new CodeEntryFragment(), "codigo");
                    return;
				}

				// Declared final so the dialog listener in case 102 can read it later. A malformed
				// body throws JSONException, which is caught at the end of the method and shows a
				// toast without navigating.
				final JSONObject respuesta = new JSONObject(result);
                //Code que indica que acción se debe de tomar
                int code = Integer.parseInt(respuesta.get("Code").toString());

                // Read before the switch because cases 199, 200 and 308 may use it for automatic
                // login.
                savedPassword = prefs.getString("PassRecordado", "");

                switch (code) {
                    // Saves the received configuration, stamps the current installation id on
                    // AppState.serverConfig, clears cached files, then routes to login.
                    case 199: {
                        //cargar configuración y borrar todo
                        InstallationConfig conf = new InstallationConfig();

                        conf.parse(respuesta.getJSONObject("Configuracion"));

                        AppState.setInstallationName(conf.getInstallationName());
                        AppState.saveServerConfig(conf);

                        // Set after saveServerConfig, on whatever object AppState.serverConfig
                        // holds at that point.
                        AppState.serverConfig.setInstallationId(AppState.installationId);

                        //Borro todo
                        StorageUtils.clearCache();

                        // The || short-circuit means AppState.login is tried only when
                        // UnificadaActivity.autoLogin is true. Automatic login off, or a failed
                        // login, opens ProvisportGenericaActivity; a successful login opens
                        // FullLoginActivity.
                        Intent intent;
                        //Login automático
                        if(!UnificadaActivity.autoLogin || !AppState.login(getContext(), savedPassword)) {
                            intent = new Intent(getActivity(), ProvisportGenericaActivity.class);
                        }

                        else {
                            intent = new Intent(getActivity(), FullLoginActivity.class);
                        }
                        // The hosting activity is not finished here.
                        startActivity(intent);
                        break;
                    }

                    // Codes 101 and 102 share one dialog and differ only in what their "Cancelar"
                    // button does.
                    case 102: //mostrar, descargar y continuar
                    case 101: { //mostrar, descargar (continuar si se pincha continuar)
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());

                        alertBuilder.setTitle("Nueva versión disponible");
                        alertBuilder.setMessage("Puedes descargar ahora la nueva version de la App");
                        // Opens the store page for this package by its package name and closes the
                        // dialog; nothing else runs after it.
                        alertBuilder.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                                dialog.dismiss();

                            }
                        });

                        // For 101, cancelling keeps the stored configuration, stamps the
                        // installation id on it and goes to ProvisportGenericaActivity without
                        // downloading anything.
                        if(code == 101) {
                            alertBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppState.serverConfig.setInstallationId(AppState.installationId);
                                    Intent intent = new Intent(getActivity(), ProvisportGenericaActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }

                        // For 102, cancelling parses the configuration from the captured reply and
                        // hands it to DownloadFragment under the "conf" argument. Unlike case 199,
                        // it does not call AppState.saveServerConfig.
                        if(code == 102) {
                            alertBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    InstallationConfig conf = new InstallationConfig();
                                    try {
                                        conf.parse(respuesta.getJSONObject("Configuracion"));

                                        AppState.setInstallationName(conf.getInstallationName());

                                        Fragment newFragment = new DownloadFragment();
                                        Bundle args = new Bundle();
                                        args.putParcelable("conf", conf);
                                        newFragment.setArguments(args);

                                        ((UnificadaActivity) getActivity()).showFragment(newFragment, "descargarassets");
                                    } catch (Exception ex) {
                                        // On a parse failure the user is warned and still moved on
                                        // to ProvisportGenericaActivity.
                                        Toast.makeText(getContext(), "Puede que los colores e imágenes no se muestren correctamente", Toast.LENGTH_SHORT).show();
                                        startActivity(new Intent(getActivity(), ProvisportGenericaActivity.class));
                                    }

                                    // Runs on both the success and the failure path.
                                    dialog.dismiss();
                                }
                            });
                        }
                        // With cancelable false, back presses and outside touches cannot close the
                        // dialog, so one of its buttons has to be pressed.
                        alertBuilder.setCancelable(false);
                        alertBuilder.create().show();
                        break;
                    }
                    // Code 100: the only exits are the store page or closing the activity.
                    case 100: { //obligatorio actualizar, cerrar si se pincha cancelar
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());

                        alertBuilder.setTitle("Nueva versión disponible");
                        alertBuilder.setMessage("Para continuar usando la aplicación, es NECESARIO actualizar");
                        alertBuilder.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                                dialog.dismiss();
                            }
                        });
                        alertBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Finishing the host activity closes this screen along with it.
                                getActivity().finish();
                            }
                        });
                        alertBuilder.setCancelable(false);
                        alertBuilder.create().show();
                        break;
                    }

                    // Parses no configuration and goes straight to the same login routing as case
                    // 199.
                    case 200:
                        if(!UnificadaActivity.autoLogin || !AppState.login(getContext(), savedPassword)) {
                            startActivity(new Intent(getActivity(), ProvisportGenericaActivity.class));
                        }

                        else {
                            startActivity(new Intent(getActivity(), FullLoginActivity.class));
                        }
                        break;

                    // Parses the configuration and stamps the installation id on the new object
                    // rather than on AppState.serverConfig. It then downloads an image before
                    // showing DownloadFragment.
                    case 201: {
                        InstallationConfig conf = new InstallationConfig();

                        conf.parse(respuesta.getJSONObject("Configuracion"));

                        conf.setInstallationId(AppState.installationId);

                        AppState.setInstallationName(conf.getInstallationName());

                        try {
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The host here is always url_api; the demo or saved host
                                        // chosen in doInBackground is not used.
                                        String url = "https://" + getContext().getString(R.string.url_api) + getString(R.string.ruta_generica) + "RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=" + AppState.installationId + "&imagen=9&secretKey=" + new ApiSigner(AuthType.EspecificaCentro, getContext()).fixedSignature();
                                        String im = HttpUtils.get(url);

                                        // The response is stored with index 9. Any exception is
                                        // only printed, and the UI step below is still posted.
                                        StorageUtils.saveBase64Image(im, 9);
                                        interrupt();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // Back on the UI thread, unless the screen is gone by then.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Without this check the posted step could call
                                            // showFragment after the fragment has detached.
                                            if (getActivity() == null)
                                                return;
                                            Fragment newFragment = new DownloadFragment();
                                            Bundle args = new Bundle();
                                            // conf is read from the enclosing scope, which
                                            // requires it to be effectively final.
                                            args.putParcelable("conf", conf);
                                            newFragment.setArguments(args);

                                            ((UnificadaActivity) getActivity()).showFragment(newFragment, "descargarassets");
                                        }
                                    });
                                }
                            };
                            // The image request runs off the UI thread and finishes before
                            // DownloadFragment is shown. Any failure is only printed, so the
                            // fragment still opens.
                            t.start();
                        } catch (Exception e) {
                            // Catches only failures while creating or starting the thread, not
                            // errors inside run().
                            e.printStackTrace();
                        }

                        break;
                    }

                    // Codes 202 and 403 both show a dialog that cannot be dismissed, offering
                    // either to close the app or to pick another centre.
                    case 202: //mostrar error y opciones
                    case 403: {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                        alertBuilder.setTitle("IMPORTANTE");
                        alertBuilder.setMessage("El acceso a este centro no está disponible actualmente, contácta con tu centro");
                        alertBuilder.setPositiveButton("CERRAR APP", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        });

                        alertBuilder.setNegativeButton("CAMBIAR CENTRO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Shown under the tag "codigocentro", which differs from the tags
                                // used for code entry elsewhere in this method.
                                Fragment fragment = new CodeEntryFragment();
                                ((UnificadaActivity)getActivity()).showFragment(fragment,"codigocentro");
                            }
                        });

                        alertBuilder.setCancelable(false);
                        alertBuilder.create().show();
                        break;
                    }

                    case 308: { //si la app propia es otra: mostrar mensaje y descargarla, sin continuar
                        // Reads the app package two levels deep, at
                        // Configuracion.Configuracion.AppPropiaAndroid. A missing key throws
                        // JSONException and falls through to the toast in the final catch.
                        String app = ((JSONObject)((JSONObject) respuesta.get("Configuracion")).get("Configuracion")).get("AppPropiaAndroid").toString();

                        // A package other than this app's shows only a "Descargar" button, and
                        // break skips the version check, so the user cannot continue inside this
                        // app.
                        if(!app.equals(getContext().getPackageName())) {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                            alertBuilder.setTitle("Aplicación no disponible");
                            alertBuilder.setMessage("Para seguir utilizando el servicio descarga la nueva App");
                            alertBuilder.setPositiveButton("Descargar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // app is captured from the enclosing scope for use in the
                                    // listener.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
                                    dialog.dismiss();
                                }
                            });
                            alertBuilder.setCancelable(false);
                            alertBuilder.create().show();
                            break;
                        }
                        //Comparar versión de configuración del servidor con la local: si iguales continuar, si no descargar
                        InstallationConfig conf = new InstallationConfig();

                        // Parses the outer "Configuracion" object, one level above the one read
                        // for the package name.
                        conf.parse(respuesta.getJSONObject("Configuracion"));
                        conf.setInstallationId(AppState.installationId);

                        // An equal version routes to login as in case 199. A different version
                        // fetches the image and opens DownloadFragment as in case 201.
                        if(conf.getConfigVersion().equals(AppState.serverConfig.getConfigVersion())){
                            Intent intent;
                            //Login automático
                            if(!UnificadaActivity.autoLogin || !AppState.login(getContext(), savedPassword)) {
                                intent = new Intent(getActivity(), ProvisportGenericaActivity.class);
                            }
                            else {
                                intent = new Intent(getActivity(), FullLoginActivity.class);
                            }
                            startActivity(intent);
                        }

                        else {

                            // The name is updated only on the download path, not when the versions
                            // match.
                            AppState.setInstallationName(conf.getInstallationName());

                            try {
                                Thread t = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            String url = "https://" + getContext().getString(R.string.url_api) + getString(R.string.ruta_generica) + "RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=" + AppState.installationId + "&imagen=9&secretKey=" + new ApiSigner(AuthType.EspecificaCentro, getContext()).fixedSignature();
                                            String im = HttpUtils.get(url);

                                            StorageUtils.saveBase64Image(im, 9);
                                            interrupt();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        // Back on the UI thread, unless the screen is gone by then.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() == null)
                                                    return;
                                                Fragment newFragment = new DownloadFragment();
                                                Bundle args = new Bundle();
                                                args.putParcelable("conf", conf);
                                                newFragment.setArguments(args);

                                                ((UnificadaActivity) getActivity()).showFragment(newFragment, "descargarassets");
                                            }
                                        });
                                    }
                                };
                                t.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        break;
                    }

                    // Any other code goes back to code entry with the tag "selectorcodigocentro".
                    default: {

                        Fragment newFragment = new CodeEntryFragment();
                        ((UnificadaActivity) getActivity()).showFragment(newFragment, "selectorcodigocentro");
                    }
                }
            } catch (JSONException e) {
                // Only a toast is shown, with no navigation, so the spinner stays on screen.
                Toast.makeText(getContext(),"No se ha podido cargar la aplicación, por favor, contacte con su centro",Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
		}
	}
}
