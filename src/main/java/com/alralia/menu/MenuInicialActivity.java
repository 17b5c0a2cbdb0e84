package com.alralia.menu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.common.net.HttpUtils;
import com.alralia.R;
import com.alralia.adapters.CentrosAdapter;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.model.Centro;
import com.alralia.config.AppState;
import com.alralia.config.CenterWebLinks;
import com.alralia.config.StorageUtils;
import com.alralia.gestores.ApiSigner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity de la pantalla principal de la aplicación.
 *
 * Muestra el logotipo, el nombre del centro
 * y los botones de Entrar, Clases Colectivas, y Cambiar Centro.
 * Permite filtrar y seleccionar un centro de la lista de centros disponibles.
 *
 * <p>Decisiones clave:</p>
 * <ul>
 *   <li>El nombre del centro se guarda en SharedPreferences
 *       (clave {@code CENTROELEGIDOB})</li>
 *   <li>La lista de centros descargada se procesa en
 *       {@link CargarCentrosTask} en un AsyncTask</li>
 *   <li>El filtrado de centros por provincia se hace localmente sobre la lista cargada,
 *       no hace peticiones adicionales al servidor</li>
 *   <li>La animación de botones aparece con un retardo de 400ms
 *       tras {@link #onPostResume()}</li>
 * </ul>
 */
public class MenuInicialActivity extends BaseActivity implements CentrosAdapter.CentroClickListener {
	
	protected RelativeLayout layoutPaso1, layoutPaso2, layoutBotones, layoutPreguntas;
	
	protected TextView textoCentro;
	protected ListView listaCentros;
	protected ProgressBar barraProgreso;
	boolean esCentrado;
	int indiceIcono;
	protected Context contexto;
	protected boolean animando = false, centrosCargados = false, ocultando = false;
	
	protected List<Centro> centros;
	protected Spinner spinnerProvincias;
	protected String[] provincias;
	protected String[] opcionesProvincia = {"Pulse aqu\u00ed para seleccionar provincia", "\u00c1lava","Albacete", "Alicante", "Almería", "Asturias", "Ávila", "Badajoz", "Barcelona", "Burgos", "Cáceres", "Cádiz", "Cantabria", "Castellón", "Ciudad Real", "Córdoba", "La Coruña", "Cuenca", 
			"Gerona", "Granada", "Guadalajara", "Guipúzcoa", "Huelva", "Huesca", "Islas Baleares", "Jaén", "León", "Lérida", "Lugo", "Madrid", "Málaga", "Murcia", "Navarra", "Orense", "Palencia", "Las Palmas", "Pontevedra", "La Rioja", "Salamanca", "Segovia", "Sevilla", "Soria", "Tarragona", "Santa Cruz de Tenerife", "Teruel", "Toledo", "Valencia", "Valladolid", "Vizcaya", "Zamora", "Zaragoza"};
	
	/**
	 * Oculta el segundo paso (selección de centro) con animación.
	 * Se usa al pulsar el botón atrás de la barra.
	 */
	private void ocultarPaso2(){
		// Set before the slide starts and checked by onCentroSelected, so taps on a centre are
		// ignored while this step slides out; cleared when the slide ends.
		ocultando=true;
		Animation animation = AnimationUtils.loadAnimation(contexto, R.anim.center_to_right);// cargamos la animación
		// Keeps the starting frame of the slide applied before it runs, so the layout does not
		// jump before moving.
		animation.setFillBefore(true);
    	animation.setAnimationListener(new Animation.AnimationListener() {
					
                @Override
                public void onAnimationEnd(Animation arg0) {
                	// GONE is applied only after the slide ends, so the layout stays visible for
                	// the whole exit animation.
                	runOnUiThread(new Runnable() {
        				
        				@Override
        				public void run() {
        					layoutPaso2.setVisibility(View.GONE);
        				}
        			});
                   animando=false;
                   ocultando=false;
                }
                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationStart(Animation arg0) {
                	animando=true;
                }					
            });
    	layoutPaso2.startAnimation(animation);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}
	
	/**
	 * Al seleccionar un centro:
	 * - Centros independientes: establece installationId y chainCode y entra directamente
	 * - Resto de centros: avisa de que la aplicación está en desarrollo y abre el sitio web del centro
	 */
	@Override
	public void onCentroSelected(Centro centro) {
		// si hay una animación en curso o se está ocultando el segundo paso no admitimos más entradas
		if(!animando && !ocultando){ 
			// Si el centro tiene aplicación independiente, entrar directamente
			if (centro.appIndependiente) {
				// Both identifiers are set before the Intent is sent.
				AppState.setInstallationId(centro.id);
				AppState.setChainCode(centro.codigoCadena);
				Intent nueva = new Intent(this, UnificadaActivity.class);
				startActivity(nueva);
			} else {
				// Centro sin aplicación: abrir sitio web
				Toast.makeText(contexto, "Aplicación En desarrollo", Toast.LENGTH_LONG).show();
				CenterWebLinks.openCenterWebsite(contexto, centro.id);
			}
		}
	}
	
	/**
	 * Persiste el nombre del centro en SharedPreferences.
	 */
	public void guardarCentroElegido(String centro){
		SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("CENTROELEGIDOB", centro);
		// commit() writes synchronously on the calling thread, here the UI thread. Its boolean
		// result is ignored.
		editor.commit();
	}
	
	/**
	 * Filtra la lista de centros cargados por provincia.
	 * Muestra los centros cuya provincia coincide con el texto, lo contiene o está contenida en él.
	 */
	protected void filtrarCentros(String cadena) {
		if (centrosCargados) {
			List<Centro> filteredList = new ArrayList<>();
			
			for (Centro centro : centros) {
				// Si la provincia del centro coincide con la cadena de búsqueda, lo agregamos
				if(centro.provincia.contains(cadena) || centro.provincia.equalsIgnoreCase(cadena) || cadena.contains(centro.provincia)){
					filteredList.add(centro);
				}
			}
			
			// Actualizar el adaptador con la lista filtrada
			CentrosAdapter adapter = new CentrosAdapter(contexto, filteredList);
			adapter.setCentroClickListener(this); // Establecer el listener para los clicks
			listaCentros.setAdapter(adapter);
		}
	}
	
	/** Navega a la pantalla de actividades colectivas disponibles para acceso anónimo. */
	public void clasesColectivas(View v){
		Intent nueva = new Intent(this, ActividadesColectivasActivityGeneral.class);
		startActivity(nueva);
	}

	/** Abre el formulario de alta de nuevo usuario en la URL del centro o la URL por defecto. */
	public void darDeAlta(View v){
		Intent nueva = new Intent(this, WebViewActivity.class);
		nueva.putExtra("tipoRedireccion", 2);
		// Falls back to accountUrls when no server configuration is stored (AppState.init then makes a default one).
		nueva.putExtra("ir", getSharedPreferences("AppPrefs", MODE_PRIVATE).contains("DatosConfiguracion") ? AppState.serverConfig.getRegisterUrl() : AppState.accountUrls.registrationUrl);
		
		startActivity(nueva);
	}
	
	/** No realiza ninguna acción en esta pantalla. */
	public void entrar(View v){
		
	}

	public void irAlLogin(View v){
		startActivity(new Intent(this, FullLoginActivity.class));
	}
	
	/** Puebla el ListView con todos los centros cargados. */
	protected void mostrarCentros() {
		if (centrosCargados) {
			CentrosAdapter adapter = new CentrosAdapter(contexto, centros);
			adapter.setCentroClickListener(this); // Establecer el listener para los clicks
			listaCentros.setAdapter(adapter);
		}
	}

	/**
	 * The constructor shows the progress bar, so the task must be created on the UI thread.
	 */
	protected class DatosInstalacionTask extends AsyncTask{
		public DatosInstalacionTask() { 
			barraProgreso.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// The cast holds because execute receives a String[] directly. Java passes it as the
			// varargs array itself instead of wrapping it.
			return descargar((String[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			guardarYEntrar((String)result);
		}
		
		protected String descargar(String...param)
		{
			return HttpUtils.get(param[0]);
		}
		
		protected void guardarYEntrar(String datos){
			barraProgreso.setVisibility(View.INVISIBLE);
			AppState.loadAccountUrls(datos);
			// entrar is empty in this class, so after loading the account URLs nothing more
			// happens unless a subclass overrides it.
			entrar(null);
		}
		
	}
	
	public void cargarDatosInstalacion(){
		ApiSigner signer = new ApiSigner(ApiSigner.AuthType.EspecificaCentro, this);
		DatosInstalacionTask t = new DatosInstalacionTask();
		// serverConfig must be non-null here. The query carries the installation id and a hash of
		// it made by ApiSigner.
		t.execute(new String[]{"https://"+AppState.serverConfig.getApiHost()+getString(R.string.ruta_generica)+"RecuperarDatosApp/GetDatosInstalacion?idInstalacion="+AppState.installationId+"&secretKey="+signer.hashWithSecret(AppState.installationId)});	
	}
	
	/**
	 * Tarea asíncrona que descarga la lista completa de centros.
	 * Al completarse: la parsea, extrae el listado de provincias para el Spinner,
	 * y llama a {@link #mostrarCentros()} para poblar el ListView.
	 * En caso de error de conexión (respuesta null) muestra un Toast y oculta el paso 1.
	 */
	public class CargarCentrosTask extends AsyncTask{ 
		@Override
		protected Object doInBackground(Object... params) {
			// The cast holds only if execute was given a String[] as the whole varargs array.
			return descargar((String[])params);
		}
		@Override
		protected void onPostExecute(Object result) {
			// result is null when the download fails. procesarCentros handles that case.
			procesarCentros((String)result);
		}
		
		protected String descargar(String...param)
			{
				return HttpUtils.get(param[0]);
			}
		
		
		protected void procesarCentros(String respuesta){
			
			barraProgreso.setVisibility(View.INVISIBLE);
			//Si tenemos respuesta...
			if(respuesta != null){
				
				// The previous list is replaced. If JSON parsing fails partway, the centres parsed
				// so far stay in the list and loading still completes.
				centros = new ArrayList<>();
					List<String> nombresProvincias = new ArrayList<>();
				try {
					JSONArray jsonCentros = new JSONArray(
							respuesta);
					
					//Cargamos los arrays que vamos a pasar al spinner
					for (int i = 0; i < jsonCentros.length(); i++) {
						JSONObject jsonCentro = jsonCentros.getJSONObject(i);
						Centro centro = new Centro();
						centro.cargarDesdeJson(jsonCentro);
						// Provinces are deduplicated by exact string, so names that differ only in
						// case or accents stay separate.
						if(!nombresProvincias.contains(centro.provincia))
								nombresProvincias.add(centro.provincia);
						centros.add(centro);						
					}
				} catch (JSONException e) {
					
				}
				//Ordenamos las provincias alfabéticamente
				Collections.sort(nombresProvincias, new Comparator<String>() {
				    public int compareNullSafe(String s1, String s2) {
				        // Only compares when both strings are non-null. Otherwise it returns 0,
				        // treating a null province as equal to anything, e.g. compare(null,
				        // "Soria") == 0.
				        return s1 != null && s2 != null
				                 ? s1.compareToIgnoreCase(s2)
				                 : 0;
				    }
				    public int compare(String s1, String s2) {
				        return compareNullSafe(s1,s2);
				    }
				});
				//Añadimos la opción inicial a las provincias
				nombresProvincias.add(0, opcionesProvincia[0]);
				provincias = nombresProvincias.toArray(new String[0]);
				configurarProvincias();
				// Set after centros is filled and before mostrarCentros, because both display
				// methods do nothing while this flag is false.
				centrosCargados = true;
				mostrarCentros();
			}else{
				Toast.makeText(contexto, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
				// centrosCargados stays false here, so later filtering has no effect.
				layoutPaso1.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.SeguroQuieresSalir);
		// Not cancelable: back or an outside tap cannot dismiss it, so the user must choose Yes or
		// No.
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(R.string.Si, new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog,int id) {
				    // finishAffinity covers older APIs. From API 21, finishAndRemoveTask also
				    // removes the task from recents. The version check is why NewApi is
				    // suppressed.
				    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						MenuInicialActivity.this.finishAffinity();
					} else {
						MenuInicialActivity.this.finishAndRemoveTask();
					}
				}
			  })
			.setNegativeButton(R.string.No,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
 
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();	
	}
	
	 

	/**
	 * Inicializa las vistas y carga los recursos visuales según la configuración del centro activo.
	 * También evalúa si los botones van centrados y guarda el nombre del centro.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		
		AppState.init(this);
		
		//Configuramos la barra de la aplicación
		configurarBarra();		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		contexto = this;
		// From here on serverConfig is dereferenced without a check, so AppState.init must leave
		// it non-null.
		esCentrado = AppState.serverConfig.isBotonesCentrados();
		indiceIcono = AppState.serverConfig.getIndiceIcono();
		
		//Cargamos las vistas
		listaCentros = (ListView) findViewById(R.id.listView1);
		barraProgreso = (ProgressBar) findViewById(R.id.pb1);
		layoutPaso2 = (RelativeLayout) findViewById(R.id.paso2rl);
		layoutPreguntas = (RelativeLayout) findViewById(R.id.rlPreguntas);
		layoutPaso1 = (RelativeLayout) findViewById(R.id.paso1rl);
		layoutBotones = (RelativeLayout) findViewById(R.id.botonesll);
		
		textoCentro = (TextView) findViewById(R.id.centrotv);
		
		//Cargamos la imagen de arriba
		View imagenPrueba = findViewById(R.id.imagenPrueba);
		imagenPrueba.setBackground(StorageUtils.loadDrawable(1, getResources()));
		View imgPrueba2 = findViewById(R.id.imgprub2);
		imgPrueba2.setBackground(StorageUtils.loadDrawable(2, getResources()));
		
		//********Configuramos los botones
		Drawable fondoBoton = getResources().getDrawable(R.drawable.marco_transparente);
		// One drawable instance is set as background on several buttons, so this tint applies to
		// all of them.
		fondoBoton.setColorFilter(AppState.serverConfig.getColorBarra(), PorterDuff.Mode.DST_ATOP);
		
		//********Configuramos el fondo del RelativeLayout
		layoutPreguntas.setBackground(StorageUtils.loadDrawable(9, getResources()));
		
		findViewById(R.id.usuarioConocidoBT).setBackground(fondoBoton);
		findViewById(R.id.noRecuerdaUsuarioBT).setBackground(fondoBoton);
		findViewById(R.id.darmeAltaBT).setBackground(fondoBoton);
		((Button) findViewById(R.id.usuarioConocidoBT)).setTextColor(AppState.serverConfig.getColorTexto());
		((Button) findViewById(R.id.noRecuerdaUsuarioBT)).setTextColor(AppState.serverConfig.getColorTexto());
		((Button) findViewById(R.id.darmeAltaBT)).setTextColor(AppState.serverConfig.getColorTexto());
		
		String appIndependiente = getString(R.string.EsAppIndependiente);
		String appIndependienteCadena = getString(R.string.EsAppIndependienteCadena);
		// A resource counts as true when it is non-empty and not "0". For example, "1" gives true,
		// while "0" or "" give false.
		boolean esIndependiente = appIndependiente != null && !appIndependiente.isEmpty() && !appIndependiente.equals("0");
		boolean esCadenaIndependiente = appIndependienteCadena != null && !appIndependienteCadena.isEmpty() && !appIndependienteCadena.equals("0");
		
		// The notice is shown only when neither the centre nor the chain is an independent app.
		if(! esIndependiente && ! esCadenaIndependiente){
			TextView aviso = findViewById(R.id.ups);
			aviso.setTextColor(AppState.serverConfig.getColorTexto());
			Drawable fondoDrawable = getResources().getDrawable(R.drawable.marco_transparente);
			fondoDrawable.setColorFilter(AppState.serverConfig.getColorBarra(), PorterDuff.Mode.DST_ATOP);
			aviso.setBackground(fondoDrawable);
			aviso.setVisibility(View.VISIBLE);
		}
		
		
		//************ Botones de estilo global
		//Referencia a los botones
		botonActividades = (Button) findViewById(R.id.actividadesColectivas);
		botonCambiarCentro = (Button) findViewById(R.id.cambiarCentro);
		botonEntrar = (Button) findViewById(R.id.entrar);
		
		//Configuramos el fondo
		if(! esCentrado){
			botonEntrar.setBackground(fondoBoton);
			botonActividades.setBackground(fondoBoton);
			botonCambiarCentro.setBackground(fondoBoton);
			//con botones centrados se configuran transparentes
		}else{

			((RelativeLayout.LayoutParams)layoutBotones.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
			botonEntrar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			botonCambiarCentro.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			botonActividades.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
		
		//************ Iconos de botones
		
		
		Drawable logoEntrar = StorageUtils.loadDrawable(100, getResources());
		// setCompoundDrawables uses the bounds already set on each drawable, so these 120x120
		// bounds fix the icon size.
		logoEntrar.setBounds(0, 0, 120, 120);
		Drawable logoActividades = StorageUtils.loadDrawable(101, getResources());
		logoActividades.setBounds(0, 0, 120, 120);
		Drawable logoCambiar = StorageUtils.loadDrawable(102, getResources());
		logoCambiar.setBounds(0, 0, 120, 120);

		//seleccionamos la posición del compound drawable para ponerle el nuevo icono
		Drawable[] otroIcono = botonEntrar.getCompoundDrawables();
		// indiceIcono picks the slot in left, top, right, bottom order and must be 0–3, or the
		// array access throws.
		otroIcono[indiceIcono] = logoEntrar;
		
		//Aplicamos el icono modificado
		botonEntrar.setCompoundDrawables(otroIcono[0], otroIcono[1], otroIcono[2], otroIcono[3]);
		otroIcono = botonActividades.getCompoundDrawables();
		otroIcono[indiceIcono] = logoActividades;
		
		//Aplicamos el icono modificado
		botonActividades.setCompoundDrawables(otroIcono[0], otroIcono[1], otroIcono[2], otroIcono[3]);
		otroIcono = botonCambiarCentro.getCompoundDrawables();
		otroIcono[indiceIcono] = logoCambiar;
		
		//Aplicamos el icono modificado
		botonCambiarCentro.setCompoundDrawables(otroIcono[0], otroIcono[1], otroIcono[2], otroIcono[3]);
		
		//********Configuramos los botones
		botonActividades.setTextColor(AppState.serverConfig.getColorTexto());
		botonEntrar.setTextColor(AppState.serverConfig.getColorTexto());
		botonCambiarCentro.setTextColor(AppState.serverConfig.getColorTexto());
		
		// Runs on every onCreate, overwriting the stored name with the current centre.
		guardarCentroElegido(AppState.serverConfig.getInstallationName());
	}
	
	// Referencias a los botones

	protected Button botonEntrar;
	
	protected Button botonCambiarCentro;
	
	protected Button botonActividades;
	
	protected String provinciaSeleccionada = "";
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_inicial_activity, menu);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	//Tenemos las distintas acciones que se pueden elegir.
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultado = true;
		switch (item.getItemId()) { 
			case R.id.logearse: 
				entrar(null);
				break;
			case android.R.id.home:
				// Here the toolbar home button hides step 2 instead of using BaseActivity's back
				// handling. Other ids fall through to BaseActivity.
				ocultarPaso2();
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				break;
			default: 
				resultado = super.onOptionsItemSelected(item);
		}
		return resultado;
	}
	
	@Override
	// Al volver a mostrarse animamos los botones, y cambiamos el nombre del botón Cambiar Centro si se puede
	public void onPostResume() {
		super.onPostResume();
		//el handler retrasa 400 ms la animación de los botones
		new Handler().postDelayed(new Runnable() {
		
			@Override
			public void run() {
				  //El botón de entrar no se tiene porque esconder
				  Animation inAnimation = AnimationUtils.loadAnimation(contexto, R.anim.right_to_center);
				  inAnimation.setFillAfter(true);
				  botonEntrar.startAnimation(inAnimation);
				  
				  //Mientras que el botón de cambiar centro si se tiene, en este caso se esconde:
				  Animation inAnimation2 = AnimationUtils.loadAnimation(contexto, R.anim.right_to_center);
				  inAnimation2.setFillAfter(true);
				  // Offsets stagger the buttons. Counting the 400 ms delay, they start at 400, 550
				  // and 700 ms after resume.
				  inAnimation2.setStartOffset(150);
				  
				  // Only chain ids from 1 to 9998 keep the Change Centre button. Any other value
				  // hides it.
				  boolean esCadenaAppIndependiente = (AppState.serverConfig.getIdCadena() > 0 && AppState.serverConfig.getIdCadena() < 9999);
				  if(esCadenaAppIndependiente){
					  //Y lo hacemos con animación si lo necesitamos.
						botonCambiarCentro.setText("Centros\n"+AppState.serverConfig.getNombreCadena());
						botonCambiarCentro.startAnimation(inAnimation2);
				  }else{
					  botonCambiarCentro.setVisibility(View.GONE);
				  }
				  
				  //El tercer botón casi con la misma animación
				  Animation inAnimation3 = AnimationUtils.loadAnimation(contexto, R.anim.right_to_center);
				  inAnimation3.setFillAfter(true);
				  inAnimation3.setStartOffset(300);
				  inAnimation3.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation arg0) {
							
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
							
						}

						@Override
						public void onAnimationStart(Animation arg0) {		
							
						}
					});
				  
				  // El botón de clases colectivas sólo se muestra si el centro las tiene
				  if(AppState.serverConfig != null && AppState.serverConfig.tieneClasesColectivas())
					  botonActividades.startAnimation(inAnimation3);
				  else
					  botonActividades.setVisibility(View.GONE);
				  
			}
		}, 400);
	}
	
	public void configurarProvincias(){
		// Crear un adaptador para el Spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provincias);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProvincias.setAdapter(adapter);

     // Configurar el listener
        spinnerProvincias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// position indexes provincias directly, with position 0 being the prompt text,
            	// which filters nothing out: every centre is listed.
            	provinciaSeleccionada = provincias[position];
            	filtrarCentros(position == 0 ? "" : provinciaSeleccionada);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            	
            }
        });
	}
	
	/** Navega al formulario de recuperación de contraseña. */
	public void recordarContrasena(View v){
		Intent i = new Intent(this, WebViewActivity.class);
		i.putExtra("tipoRedireccion", 2);
		// Falls back to accountUrls when no server configuration is stored (AppState.init then makes a default one).
		String webRecordar = getSharedPreferences("AppPrefs", MODE_PRIVATE).contains("DatosConfiguracion") ? AppState.serverConfig.getUrlRecordarContrasena() : AppState.accountUrls.remindPasswordUrl;
		i.putExtra("ir",webRecordar);
		startActivity(i);
	}	
	
}
