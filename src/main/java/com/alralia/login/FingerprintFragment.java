package com.alralia.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.a.j;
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

public class FingerprintFragment extends j {

    private KeyStore keyStore;
    private Cipher cipher;
    private CancellationSignal cancellationSignal;
    String user;
    String password;
    Boolean firstTime;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        Bundle args = j();
        if(args !=null) {
            this.user = args.getString("user", "");
            this.password = args.getString("password", "");
            firstTime = args.getBoolean("primeravez", false);
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vistaHuella = inflater.inflate(R.layout.fragment_huella, container, false);

        TextView textError = (TextView) vistaHuella.findViewById(R.id.volver_credenciales);
        textError.setPaintFlags(textError.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        View errorMsg = vistaHuella.findViewById(R.id.mensaje_error);
        errorMsg.setVisibility(View.INVISIBLE);


        // si es la primera vez, le preguntamos si quiere activar el login con huella en el
        // dispositivo. Si acepta, se le envia al FullLogin.
        if(firstTime){
            android.support.v7.app.b.a_2 dialog = new android.support.v7.app.b.a_2(l());
            dialog.a("Autenticación");
            dialog.b("¿Deseas activar la posibilidad de loguear en el centro con huella?");
            dialog.a(R.drawable.ic_fingerprint_40px);
            dialog.a("SI",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //guardamos el consentimiento del usuario
                    SharedPreferences settings = l().getSharedPreferences("AppPrefs", 0);
                    SharedPreferences.Editor editor = settings.edit();

                    editor.putBoolean("consentimientoUsarHuella", true);
                    editor.putBoolean("primeraVezHuella", false);
                    editor.commit();

                    dialog.dismiss();
                    m().finish();
                    Intent fullLogin = new Intent(m(), FullLoginActivity.class);
                    a(fullLogin);
                }

            });
            dialog.b("NO",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //guardamos que el usuario no da su consentimiento
                    SharedPreferences settings = l().getSharedPreferences("AppPrefs", 0);
                    SharedPreferences.Editor editor = settings.edit();

                    editor.putBoolean("consentimientoUsarHuella", false);
                    editor.putBoolean("primeraVezHuella", false);
                    editor.commit();
                    m().finish();
                    Intent login = new Intent(l(), MenuCenterActivity.class);
                    login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    a(login);
                }

            });
            dialog.a(false);
            dialog.c();
        }
        // Fragment que muestra que se debe loguear la huella
        else {
            try{
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                StorageUtils.createFingerprintKey(keyStore);
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                StorageUtils.initCipher(cipher, keyStore);
                cancellationSignal = new CancellationSignal();

                if(android.support.v4.a.a_2.a(m(), "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED) {
                    FingerprintManager fingerPrintManager = (FingerprintManager) l().getSystemService(Context.FINGERPRINT_SERVICE);
                    fingerPrintManager.authenticate(new FingerprintManager.CryptoObject(cipher),
                            cancellationSignal,
                            0,
                            new FingerprintCallback(l(), cancellationSignal, vistaHuella),
                            null);
                }
            }
            catch (Exception exc){
                m().finish();
                a(new Intent(m(), ProvisportGenericaActivity.class));
            }
        }
        return vistaHuella;
    }

    @Override
    public void f() {
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        super.f();
    }

    @Override
    public void x() {
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        super.x();
    }
}
