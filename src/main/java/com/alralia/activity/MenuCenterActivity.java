package com.alralia.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alralia.R;
import com.alralia.config.AppState;
import com.alralia.config.StorageUtils;
import com.alralia.gestores.NotificacionManager;
import com.alralia.menu.BaseActivity;

import java.util.HashMap;

/**
 * Menu del centro tras el login: una entrada por cada seccion con pantalla en la aplicacion
 * (clases colectivas si el centro las tiene, y reservas). Registra el dispositivo para las
 * notificaciones del usuario.
 */
public class MenuCenterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_center);
        configurarBarra();

        findViewById(R.id.menuCenterFondo).setBackground(StorageUtils.loadDrawable(3, getResources()));

        // Textos del MenuCenter.json descargado; null si no hay fichero
        HashMap<String, String> textos = StorageUtils.loadTranslations(0);

        configurarEntrada((Button) findViewById(R.id.clasesColectivas), "clases_colectivas",
                textos, "ClasesColectivas", R.string.menuCenter_ClasesColectivas);
        if (!AppState.serverConfig.tieneClasesColectivas())
            findViewById(R.id.clasesColectivas).setVisibility(View.GONE);
        configurarEntrada((Button) findViewById(R.id.reservas), "reservas",
                textos, "Reservas", R.string.menuCenter_Reservas);

        new NotificacionManager(this).registerDevice(AppState.loggedUser.getIdPersona());
    }

    private void configurarEntrada(Button boton, String icono, HashMap<String, String> textos, String clave, int textoPorDefecto) {
        if (textos != null && textos.containsKey(clave))
            boton.setText(textos.get(clave));
        else
            boton.setText(textoPorDefecto);
        boton.setTextColor(AppState.serverConfig.getColorTexto());

        // Icono en la posicion que indica la configuracion (izquierda, arriba, derecha, abajo)
        Drawable logo = StorageUtils.loadDrawableByName(icono, getResources());
        logo.setBounds(0, 0, 120, 120);
        Drawable[] iconos = boton.getCompoundDrawables();
        iconos[AppState.serverConfig.getIndiceIcono()] = logo;
        boton.setCompoundDrawables(iconos[0], iconos[1], iconos[2], iconos[3]);
    }

    public void abrirClasesColectivas(View v) {
        startActivity(new Intent(this, ActividadesColectivasActivityGeneral.class));
    }

    public void abrirReservas(View v) {
        startActivity(new Intent(this, ReservasActivity.class));
    }
}
