package com.alralia.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.alralia.R;
import com.alralia.activity.SettingsActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.config.AppState;
import com.alralia.config.StorageUtils;

/**
 * Actividad base que configura la barra de herramientas y el menú de navegación
 * compartidos por las pantallas de la aplicación.
 *
 * Permite desconectar, abrir opciones y navegar. Usa además
 * la configuración del servidor para modificar su aspecto dinámicamente.
 */
public class BaseActivity extends AppCompatActivity {
	private Toolbar barra;
	/**
	 * Static and overwritten by every activity's onCreate, so it holds the package name of the
	 * last one created.
	 */
	public static String nombrePaquete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppState.init(this);
		nombrePaquete = this.getBaseContext().getPackageName();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultado = true;
		switch (item.getItemId()) { 
			case R.id.opciones:
				Intent i = new Intent(this, SettingsActivity.class);
				startActivity(i);
				break;
			case R.id.desconectar:{	
				Intent main = new Intent(this, UnificadaActivity.class); 
				// NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to
				// screens from before the logout.
				main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				main.putExtra("logout", true);
				startActivity(main);
				finish();
				break;}
			// Botón atrás de la barra: se usa la implementación base de onBackPressed
			case android.R.id.home: 
				// The super call runs the framework's back behaviour and bypasses any
				// onBackPressed override in a subclass.
				super.onBackPressed();
				break;
		default: 
				resultado = super.onOptionsItemSelected(item);
		}
		return resultado;
	}
	
	
public void configurarBarra(){
		
		barra = (Toolbar) findViewById(R.id.app_bar);
		if(AppState.serverConfig != null){
			//Establecemos su imagen.
			ImageView logo = (ImageView) findViewById(R.id.logo_image);
			
			logo.setImageDrawable(StorageUtils.loadDrawable(0, getResources()));
			
			//Cambiamos el color
			barra.setBackgroundColor(AppState.serverConfig.getColorBarra());
			
			//Y el del título
			TextView title = (TextView) findViewById(R.id.text_title);
			title.setTextColor(AppState.serverConfig.getColorTexto());
			
			
			SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
			String cadenaCentro = "";
			// The chain name is shown when idCadena > 0, the flag "PRIMERAVEZCADENA<id>" (e.g.
			// "PRIMERAVEZCADENA12") is absent or false, and the resource parses above 0. The parse
			// runs only when the first two conditions hold, and it throws if the resource is not
			// numeric.
			if(AppState.serverConfig.getIdCadena() > 0 && (! prefs.getBoolean("PRIMERAVEZCADENA"+Integer.toString(AppState.serverConfig.getIdCadena()), false)) 
					&& Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 ){
				cadenaCentro = AppState.serverConfig.getNombreCadena();
				title.setText(cadenaCentro);
			}else
				title.setText(AppState.serverConfig.getInstallationName());

		}else{
			// Without a server configuration the bar falls back to white with black title text.
			barra.setBackgroundColor(Color.WHITE);
			barra.setTitleTextColor(Color.BLACK);
		}
		//Establecemos la barra.
		if (barra != null) {
			setSupportActionBar(barra);
		    getSupportActionBar().setDisplayShowHomeEnabled(true);
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	

}
