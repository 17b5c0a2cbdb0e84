/*
 * Downloads the installation's images, logos, icons and strings file whenever the versions in a
 * received configuration are newer than the stored ones, then saves that configuration and starts
 * the next screen. onCreate must run first: it reads the configuration from the "conf" argument,
 * keeps the stored one for comparison only when the overall versions match, and fills assetOrder.
 * onCreateView compares the version lists position by position to build the list of asset numbers,
 * sizes the progress bar and starts AssetsDownloadTask. The task fetches each number in turn and
 * records failed image positions. finishDownload then zeroes those versions so a later run fetches
 * them again, saves the configuration and launches the intent from getStartIntent.
 */
package com.alralia.config.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.net.HttpUtils;
import com.alralia.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.model.InstallationConfig;
import com.alralia.config.AppState;
import com.alralia.config.StorageUtils;
import com.alralia.gestores.ApiSigner;

import java.util.ArrayList;

/**
 * Fragmento encargado de realizar la descarga de los assets del servidor. Orquesta
 * la descarga de los ficheros a través de la clase {@link HttpUtils}, la lectura y
 * el guardado en memoria, y el posterior guardado de los nuevos valores de configuración.
 */


public class DownloadFragment extends Fragment {

    /**
     * These values are sent as the imagen parameter and passed to saveBase64Image. assetOrder maps
     * positions in the image version list onto them.
     */
    final int assetType0 = 0;
    final int assetType1 = 1;
    final int assetType2 = 2;
    final int assetType3 = 3;
    final int assetType4 = 4;
    final int assetType5 = 5;
    final int assetType6 = 6;
    final int assetType7 = 7;
    final int assetType8 = 8;
    final int assetType9 = 9;
    final int assetType10 = 10;
    final int assetType11 = 11;
    final int assetType12 = 12;
    final int assetType13 = 13;
    final int assetType14 = 14;
    final int assetType15 = 15;
    final int assetType16 = 16;
    final int assetType17 = 17;
    final int assetType18 = 18;
    final int assetType19 = 19;
    final int assetType20 = 20;

    ProgressBar progressBar;
    InstallationConfig remoteConfig;
    InstallationConfig localConfig;
    /**
     * Position k in the logo version list is fetched as logoIds[k]: position 0 is fetched as 90,
     * position 9 as 99.
     */
    final int[] logoIds = {90, 91, 92, 93, 94, 95, 96, 97, 98, 99};
    /**
     * Position k in the icon version list is fetched as iconIds[k], which runs from 100 to 121.
     */
    final int[] iconIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118,
            119, 120, 121};
    final int defaultIndex = 0;

    // ASSET ORDER
    ArrayList<Integer> assetOrder = new ArrayList<>();

    /**
     * Picks FullLoginActivity only when automatic login is on and the remembered password (an
     * empty string if none is stored) logs in. Every other case opens ProvisportGenericaActivity.
     */
    public static Intent getStartIntent(Context context) {

        SharedPreferences pref = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // The login attempt runs even when UnificadaActivity.autoLogin is false, since it is
        // evaluated before the check.
        boolean loggedIn = AppState.login(context, pref.getString("PassRecordado", ""));
        Intent intent;

        if (UnificadaActivity.autoLogin && loggedIn)
            intent = new Intent(context, FullLoginActivity.class);
        else
            intent = new Intent(context, ProvisportGenericaActivity.class);
        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_descarga_assets, container, false);

        // Closes the keyboard that the code-entry screen forced open.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(root.getWindowToken(), 0);

        progressBar = root.findViewById(R.id.descargabar);

        TextView progressText = root.findViewById(R.id.textdescarga);

        View splash = getActivity().findViewById(R.id.main_splash);
        // Stored asset 9, the first entry in assetOrder, becomes the splash background. This is
        // the copy already on the device, not the one about to be downloaded.
        Drawable background = StorageUtils.loadDrawable(9, getResources());

        splash.setBackground(background);

        //Cambiamos las letras del texto antes de que se descarguen el resto de archivos
        boolean primeravez = AppState.serverConfig != null && getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("PRIMERAVEZCADENA" + Integer.toString(AppState.serverConfig.getIdCadena()), false);

        // The preference key is built from the chain id, so a chain id of 7 reads
        // "PRIMERAVEZCADENA7". A missing flag or a null serverConfig shows the first-download
        // text; a stored true shows the chain text.
        if (!primeravez) {
            progressText.setText(remoteConfig.getFirstDownloadText() + "\n\n" + getString(R.string.descargando) + "\n");
        } else {
            progressText.setText(remoteConfig.getChainDownloadText() + "\n\n" + getString(R.string.descargando) + "\n");
        }

        StorageUtils.requestStoragePermission(getActivity());

        ArrayList<Integer> pendingAssets = new ArrayList<>();
        int counter = 0;

        // Se prepara la descarga de los assets cuya versión es mayor que la previa

        // IMAGENES
        for (String s : remoteConfig.getImageVersions()) {
            // Comparison is numeric: a remote "12" against a local "9" is fetched, even though
            // "12" sorts before "9" as text. Position k is fetched as assetOrder.get(k), so
            // position 0 becomes asset 9.
            if (localConfig == null || localConfig.getImageVersions().size() == 0 || Long.parseLong(s) > Long.parseLong(localConfig.getImageVersions().get(counter))) {
                pendingAssets.add(assetOrder.get(counter));
            }
            counter++;
        }

        // STRINGS
        // Los valores mayores de un millón indican la descarga del fichero strings.json

        for (String s : remoteConfig.getStringsVersions()) {

            // Every remote entry is compared with the local first entry only, and each newer entry
            // appends another 2000000. That can queue strings.json more than once.
            if (localConfig == null
                    || localConfig.getStringsVersions().size() == 0
                    || Long.parseLong(s) > Long.parseLong(localConfig.getStringsVersions().get(0))) {
                // 2000000 only needs to exceed the 1000000 test in downloadAssets.
                pendingAssets.add(2000000);
            }
        }

        // LOGOS
        counter = 0;
        for (String s : remoteConfig.getLogoVersions()) {
            if (localConfig == null || localConfig.getLogoVersions().size() == 0 || Long.parseLong(s) > Long.parseLong(localConfig.getLogoVersions().get(counter))) {
                pendingAssets.add(logoIds[counter]);
            }
            counter++;
        }

        //ICONOS
        counter = 0;
        for (String s : remoteConfig.getIconVersions()) {
            if (localConfig == null || localConfig.getIconVersions().size() == 0 || Long.parseLong(s) > Long.parseLong(localConfig.getIconVersions().get(counter))) {
                pendingAssets.add(iconIds[counter]);
            }
            counter++;
        }

        // updateProgressBar shows index + 1, so 4 pending assets give a maximum of 5 and a final
        // progress of 4.
        progressBar.setMax(pendingAssets.size() + 1);
        progressBar.setProgress(0);

        // Started from onCreateView, so every new view, for example after recreation, starts
        // another task.
        new AssetsDownloadTask(pendingAssets).execute(new String[0]);

        return root;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If serverConfig is null, the call throws and 9999 remains. The null check below excludes
        // that case anyway.
        int storedVersion = 9999;
        try {
            storedVersion = AppState.serverConfig.getVersion();
        } catch (Exception ignored) {
        }

        // Callers must supply the configuration under "conf". onCreateView reads it without a null
        // check.
        remoteConfig = getArguments().getParcelable("conf");

        // With a version mismatch localConfig stays null, which makes every image, logo, icon and
        // strings entry count as new.
        if (AppState.serverConfig != null && storedVersion == remoteConfig.getVersion())
            localConfig = AppState.serverConfig;

        // POSICION DE LOS FICHEROS A DESCARGAR EN EL JSON InstallationConfig
        assetOrder.add(0, assetType9);
        // List index is the position in getImageVersions, and the stored value is the image number
        // requested. finishDownload maps back with indexOf, so position 2 is image 17.
        assetOrder.add(1, assetType10);
        assetOrder.add(2, assetType17);
        assetOrder.add(3, assetType18);
        assetOrder.add(4, assetType7);
        assetOrder.add(5, assetType8);
        assetOrder.add(6, assetType15);
        assetOrder.add(7, assetType16);
        assetOrder.add(8, assetType1);
        assetOrder.add(9, assetType2);
        assetOrder.add(10, assetType0);
        assetOrder.add(11, assetType3);
        assetOrder.add(12, assetType4);
        assetOrder.add(13, assetType5);
        assetOrder.add(14, assetType6);
        assetOrder.add(15, assetType13);
        assetOrder.add(16, assetType14);
        assetOrder.add(17, assetType19);
        assetOrder.add(18, assetType20);
        assetOrder.add(19, assetType11);
        assetOrder.add(20, assetType12);
    }

    class AssetsDownloadTask extends AsyncTask {

        ArrayList<Integer> pending;

        AssetsDownloadTask(ArrayList<Integer> pending) {
            this.pending = pending;
        }

        /**
         * Runs on the worker thread and returns the image-version positions whose save failed.
         * Progress is published after each asset, whether or not it succeeded.
         */
        protected ArrayList<Integer> downloadAssets(String... params) {

            ArrayList<Integer> errorAssets = new ArrayList<>();
            int finished = 0;

            for (Integer i : pending) {
                // Stops once the screen is gone (rotated or closed); a recreated fragment downloads again.
                if (getActivity() == null)
                    break;
                // Si el número es mayor que un millón se procede a la descarga del fichero strings.
                // Si no, se descarga el resto de los assets.
                if (i > 1000000) {

                    // The strings file comes from a path built from the installation id, with no
                    // secretKey. An empty or null body is skipped without being recorded as an
                    // error.
                    String strings = HttpUtils.get("https://" + remoteConfig.getApiHost() + "/Personalizaciones/" + AppState.installationId + "/Idiomas/strings.json");

                    // Se guarda el archivo en la memoria del teléfono a través de la clase {@link StorageUtils}
                    if (strings != null && !strings.isEmpty())
                        StorageUtils.writeJsonFile(strings, 0);

                    finished++;
                    // Published indexes start at 0; updateProgressBar adds the 1 back.
                    this.publishProgress(new Integer[]{finished - 1});
                } else {
                    // Each image is requested by number and carries a freshly built signature for
                    // the installation.
                    String base64image = HttpUtils.get("https://" + remoteConfig.getApiHost() + getString(R.string.ruta_generica) + "RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=" + AppState.installationId + "&imagen=" + i + "&secretKey=" + new ApiSigner(ApiSigner.AuthType.EspecificaCentro, getContext()).fixedSignature());

                    if (!StorageUtils.saveBase64Image(base64image, i)) {

                        // Se anota el asset cuya descarga ha fallado
                        if (i < assetOrder.size()) {
                            // Only image numbers 0 to 20 are recorded, so failed logos (90 and up)
                            // and icons (100 and up) keep their new versions. indexOf turns an
                            // image number into its version position: image 17 becomes position 2.
                            errorAssets.add(assetOrder.indexOf(i));
                        }
                    }

                    // Se muestra el progreso en la descarga
                    finished++;
                    this.publishProgress(new Integer[]{finished - 1});
                }
            }

            return errorAssets;
        }

        /**
         * Runs on the main thread once downloading ends. Zeroing a failed image version, and
         * lastUpdate, makes any remote version above 0 count as newer on the next comparison.
         */
        protected void finishDownload(ArrayList<Integer> errorAssets) {

            remoteConfig.setInstallationId(AppState.installationId);

            if (errorAssets.size() > 0) {
                ArrayList<String> imageVersions = remoteConfig.getImageVersions();

                for (Integer i : errorAssets) {
                    imageVersions.set(i, "0");
                }
                remoteConfig.setImageVersions(imageVersions);
                remoteConfig.setLastUpdate("0");
            }

            // Saving must happen before the next screen starts, because getStartIntent logs in
            // through AppState.
            AppState.saveServerConfig(remoteConfig);

            startActivity(getStartIntent(getActivity().getApplicationContext()));
        }

        protected void updateProgressBar(Integer... i) {
            super.onProgressUpdate(i);
            progressBar.setProgress(i[0] + 1);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadAssets((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Without an activity, the configuration is not saved and no screen starts.
            if (getActivity() != null)
                finishDownload((ArrayList<Integer>) o);
        }

        @Override
        protected void onProgressUpdate(Object[] i) {
            // Each call carries one published index. The cast relies on publishProgress being
            // given an Integer array.
            updateProgressBar((Integer[]) i);
        }
    }
}
