/*
 * Shows a fingerprint screen that takes one of two paths, chosen by the primeravez argument. On
 * the first run, a dialog that cannot be dismissed asks whether to enable fingerprint login. The
 * answer is saved to shared preferences, and the user goes to FullLoginActivity on yes or to
 * MenuCenterActivity in a fresh task on no. On later runs it prepares a key in the Android
 * keystore and an AES/CBC cipher through StorageUtils, then starts a fingerprint scan whose events
 * FingerprintCallback handles. The scan's cancellationSignal is cancelled when the fragment pauses
 * or is destroyed.
 */
package com.alralia.login;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alralia.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.config.StorageUtils;
import com.alralia.gestores.FingerprintCallback;

import java.security.KeyStore;

import javax.crypto.Cipher;

public class FingerprintFragment extends Fragment {

    /**
     * Set only on the scan path; the cipher is wrapped in the CryptoObject handed to the scan.
     */
    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * Stays null on the first-run path, which is why onPause and onDestroy check it before
     * cancelling.
     */
    private CancellationSignal cancellationSignal;
    String user;
    String password;
    /**
     * Boxed value read from primeravez, defaulting to false when the key is absent.
     */
    Boolean firstTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args !=null) {
            this.user = args.getString("user", "");
            this.password = args.getString("password", "");
            firstTime = args.getBoolean("primeravez", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vistaHuella = inflater.inflate(R.layout.fragment_huella, container, false);

        TextView volverCredenciales = vistaHuella.findViewById(R.id.volver_credenciales);
        volverCredenciales.setPaintFlags(volverCredenciales.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        View errorMsg = vistaHuella.findViewById(R.id.mensaje_error);
        // The error message starts hidden when the view is built.
        errorMsg.setVisibility(View.INVISIBLE);


        // si es la primera vez, le preguntamos si quiere activar el login con huella en el
        // dispositivo. Si acepta, se le envia al FullLogin.
        if(firstTime){
            android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getContext());
            dialog.setTitle("Autenticación");
            dialog.setMessage("¿Deseas activar la posibilidad de loguear en el centro con huella?");
            dialog.setIcon(R.drawable.ic_fingerprint_40px);
            dialog.setPositiveButton("SI",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //guardamos el consentimiento del usuario
                    SharedPreferences settings = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // Records consent and sets primeraVezHuella to false, then finishes this
                    // activity and opens FullLoginActivity.
                    editor.putBoolean("consentimientoUsarHuella", true);
                    editor.putBoolean("primeraVezHuella", false);
                    editor.commit();

                    dialog.dismiss();
                    getActivity().finish();
                    Intent fullLogin = new Intent(getActivity(), FullLoginActivity.class);
                    startActivity(fullLogin);
                }

            });
            dialog.setNegativeButton("NO",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //guardamos que el usuario no da su consentimiento
                    SharedPreferences settings = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // Records refusal, also setting primeraVezHuella to false; NEW_TASK with
                    // CLEAR_TASK makes the menu the only activity in the task.
                    editor.putBoolean("consentimientoUsarHuella", false);
                    editor.putBoolean("primeraVezHuella", false);
                    editor.commit();
                    getActivity().finish();
                    Intent menuCenter = new Intent(getContext(), MenuCenterActivity.class);
                    menuCenter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(menuCenter);
                }

            });
            // Back or an outside tap cannot close the dialog, so the user leaves only through one
            // of the two answers, each of which saves the choice.
            dialog.setCancelable(false);
            dialog.show();
        }
        // Fragment que muestra que se debe loguear la huella
        else {
            try{
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The key is created in keyStore before the cipher is initialised from that same
                // keyStore.
                StorageUtils.createFingerprintKey(keyStore);
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                StorageUtils.initCipher(cipher, keyStore);
                cancellationSignal = new CancellationSignal();

                // Without the USE_FINGERPRINT permission no scan starts, and the view stays as
                // inflated.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                    FingerprintManager fingerPrintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
                    // The callback receives the same cancellationSignal and the inflated view;
                    // flags are 0 and no handler is passed.
                    fingerPrintManager.authenticate(new FingerprintManager.CryptoObject(cipher),
                            cancellationSignal,
                            0,
                            new FingerprintCallback(getContext(), cancellationSignal, vistaHuella),
                            null);
                }
            }
            catch (Exception exc){
                // Any failure while setting up the keystore, cipher or scan closes this screen and
                // opens ProvisportGenericaActivity instead.
                getActivity().finish();
                startActivity(new Intent(getActivity(), ProvisportGenericaActivity.class));
            }
        }
        return vistaHuella;
    }

    @Override
    public void onPause() {
        // Cancelling on pause ends the pending scan while the fragment is not in front; the
        // isCanceled check skips a signal that is already cancelled.
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Repeats the pause-time cancel, guarded the same way, so a signal already cancelled is
        // left alone.
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        super.onDestroy();
    }
}
