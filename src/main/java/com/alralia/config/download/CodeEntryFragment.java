/*
 * Checks a short center code, typed across four single-character boxes, against the server before
 * moving on to the configuration download. One shared text watcher keeps each box to its newest
 * character, rebuilds the joined code and moves focus forward on input or backward on deletion.
 * The search button joins the boxes again and, for three or four characters, starts a background
 * task. The task's JSON reply carries a Code that picks the next step: storing the installation id
 * and showing the download fragment, counting failures, or showing a message. The manual button
 * opens the center list directly.
 */
package com.alralia.config.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.common.net.HttpUtils;
import com.alralia.R;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.config.AppState;
import com.alralia.config.StorageUtils;
import com.alralia.gestores.ApiSigner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeEntryFragment extends Fragment {

    /**
     * Each box is meant to hold one character; afterTextChanged in the shared watcher trims any
     * longer text down to its newest character.
     */
    EditText firstCodeBox, secondCodeBox, thirdCodeBox, fourthCodeBox;

    /**
     * Rebuilt on every text change. The search button builds its own string from the boxes instead
     * of reading this field.
     */
    String code;
    Button searchButton, manualSearchButton;
    /**
     * Counts code-110 replies for as long as this fragment instance lives. It is not reset here,
     * so once it reaches AppState.count every further 110 reply shows the dialog again.
     */
    int errorCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View root = inflater.inflate(R.layout.fragment_introducir_codigo_centro, container, false);

        searchButton = root.findViewById(R.id.search_code);

        manualSearchButton = root.findViewById(R.id.manual_search);

        code = "";

        firstCodeBox = root.findViewById(R.id.code1);
        secondCodeBox = root.findViewById(R.id.code2);
        thirdCodeBox = root.findViewById(R.id.code3);
        fourthCodeBox = root.findViewById(R.id.code4);

            // SRC_IN keeps each background's shape and alpha but paints it white, so the four
            // underlines are tinted uniformly.
            firstCodeBox.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            secondCodeBox.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            thirdCodeBox.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            fourthCodeBox.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);


        // Start Foco y Teclado
        if (firstCodeBox.requestFocus()) {
            // The keyboard is forced visible only when the first box actually took focus.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Permission is asked here so that later downloads can write to storage.
        StorageUtils.requestStoragePermission(getActivity());

        // A single watcher instance serves all four boxes, so it never knows which box changed and
        // always re-reads all four.
        TextWatcher codeWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // For example, boxes "1", "2", "3" and an empty fourth box give "123".
                code = firstCodeBox.getText().toString() + secondCodeBox.getText().toString() + thirdCodeBox.getText().toString() + fourthCodeBox.getText().toString();

                // The checks below are independent, so the last one that passes wins. Focus lands
                // one box past the last of the first three boxes holding exactly one character:
                // "1", "", "" gives the second box, and "1", "2", "" gives the third. While a box
                // briefly holds two characters its check fails until afterTextChanged trims it,
                // which fires this watcher again.
                firstCodeBox.requestFocus();

                if (firstCodeBox.getText().toString().length() == 1)
                {
                    secondCodeBox.requestFocus();
                }
                if (secondCodeBox.getText().toString().length() == 1)
                {
                    thirdCodeBox.requestFocus();
                }
                if (thirdCodeBox.getText().toString().length() == 1)
                {
                    fourthCodeBox.requestFocus();
                }
            }

            public void afterTextChanged(Editable s) {

                // Keeps the newest character: typing 7 into a box holding 5 gives "57", and
                // deleting index 0 leaves "7" with the cursor placed at the end.
                if (s != null && s.length() > 1) {
                    s.delete(0, 1);
                    Selection.setSelection(s, s.length());
                }

                // On deletion focus steps back from the third box to the first empty-free box.
                // Clearing the fourth box while the third holds "3" focuses the third; if the
                // second and third are both empty, focus falls back to the first.
                if (s.length() == 0)
                {
                    thirdCodeBox.requestFocus();
                    if (thirdCodeBox.getText().toString().length() == 0)
                    {
                        secondCodeBox.requestFocus();
                    }
                    if (secondCodeBox.getText().toString().length() == 0)
                    {
                        firstCodeBox.requestFocus();
                    }
                }
            }
        };

        firstCodeBox.addTextChangedListener(codeWatcher);
        secondCodeBox.addTextChangedListener(codeWatcher);
        thirdCodeBox.addTextChangedListener(codeWatcher);
        fourthCodeBox.addTextChangedListener(codeWatcher);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts a length of 3 or 4, so a two-character code such as "12" only shows the
                // toast.
                String codigo = firstCodeBox.getText().toString()+secondCodeBox.getText().toString()+thirdCodeBox.getText().toString()+fourthCodeBox.getText().toString();

                if(codigo.length()>2 && codigo.length()<5){
                    // A new task is created on each press, because an AsyncTask instance can run
                    // only once. The empty String array is unused by requestCenter.
                    new CenterCodeTask(codigo).execute(new String[0]);
                }else{
                    Toast.makeText(getContext(), "El código no es correcto", Toast.LENGTH_SHORT).show();
                }

            }
        });

        manualSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the same center list that the OK button of the not-found dialog opens.
                Intent i = new Intent(getContext(), ProvisportGenericaActivity.class);
                i.putExtra("action", "cargarCentros");
                startActivity(i);

            }
        });

        return root;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * doInBackground runs requestCenter on a worker thread. onPostExecute hands its reply to
     * showResult on the main thread.
     */
    class CenterCodeTask extends AsyncTask {

        /**
         * Holds the typed code. Case 100 later parses it as the integer installation id.
         */
        String centerId = "0";

        public CenterCodeTask(String centerId) {
            this.centerId = centerId;
        }

        /**
         * When R.string.demo is not empty, the method first fetches every installation and gives
         * up early unless the typed code is among their IDInstalacion values. Otherwise it asks
         * the check endpoint directly and returns its raw reply.
         */
        protected String requestCenter(String... params) {
            ArrayList<String> codigos = new ArrayList<>();

            // org.json accepts the unquoted key, so showResult reads this fallback as Code 202 and
            // shows "No es posible acceder".
            String resultado = "{Code: 202}";
            if (!getString(R.string.demo).isEmpty()) {
                String centros = HttpUtils.get("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + new ApiSigner(ApiSigner.AuthType.EspecificaCentro, getContext()).fixedSignature() + "&demo=demo&all=1");

                try {
                    JSONArray array = new JSONArray(centros);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = new JSONObject(array.get(i).toString());
                        // Numbers are compared in their string form: an id of 123 gives "123", so
                        // a typed "0123" does not match it.
                        codigos.add(jsonObject.get("IDInstalacion").toString());
                    }

                    if (!(codigos.contains(centerId))) {
                        return resultado;
                    }
                } catch (Exception ignored) {
                    return resultado;
                }
            }

            return HttpUtils.get("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "InstalacionesApp/GetComprobarInstalacionApp?idInstalacion=" + centerId + "&secretKey=" + new ApiSigner(ApiSigner.AuthType.EspecificaCentro, getContext()).fixedSignature());
        }

        /**
         * Pulls Code out of the reply and dispatches on it. A JSONException leaves code at 0,
         * which falls to the default message.
         */
        protected void showResult(String result) {
            int code = 0;
            try {
                JSONObject json = new JSONObject(result);
                code = Integer.parseInt(json.get("Code").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            switch (code) {
                case 100:
                    // The id is stored before the switch because the download fragments read
                    // AppState.installationId when they build their request URLs.
                    AppState.setInstallationId(Integer.parseInt(centerId));
                    ((UnificadaActivity) getActivity()).showFragment(new ConfigDownloadFragment(), "descargarconfiguracion");
                    break;
                case 110:
                    // Below the AppState.count threshold a toast is shown; at or above it, a
                    // dialog offers the center search instead.
                    errorCount++;

                    if (errorCount >= AppState.count) {
                        new android.support.v7.app.AlertDialog.Builder(getContext())
                                .setTitle("Código no encontrado")
                                .setMessage("¿Deseas buscar el centro por provincia?")
                                // Specifying a listener allows you to take an action before dismissing the dialog.
                                // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    // Opens the same center list as the manual button. CANCELAR
                                    // has a null listener, so it only closes the dialog.
                                    public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(getContext(), ProvisportGenericaActivity.class);
                                            i.putExtra("action", "cargarCentros");
                                            startActivity(i);
                                            dialog.cancel();

                                    }
                                })
                                .setNegativeButton("CANCELAR", null)
                                .show();


                    } else {
                        Toast.makeText(getContext(), "El código no es válido", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 202:
                    Toast.makeText(getActivity().getBaseContext(), "No es posible acceder", Toast.LENGTH_SHORT).show();
                    break;
                case 403:
                    // Code 403 gets a dialog instead of a toast, so the message stays until the
                    // user closes it.
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setTitle("Servicio no disponible")
                            .setMessage("El servicio no se encuentra disponible, contacte con su centro.")
                            .setNegativeButton("ACEPTAR", null)
                            .show();
                    break;
                default:
                    // Covers unknown codes and the 0 left by a reply that could not be parsed.
                    Toast.makeText(getActivity().getApplicationContext(), "Ha ocurrido un error, contacta con tu centro", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast only works because execute is given a String array. A plain Object array
            // would fail here with ClassCastException.
            return requestCenter((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // A reply that arrives after the screen was rotated or left has nowhere to go.
            if (getActivity() != null)
                showResult((String) o);
        }
    }

}
