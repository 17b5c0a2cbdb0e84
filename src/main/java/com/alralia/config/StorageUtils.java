/*
 * Helpers for a local asset cache in a folder named by BaseActivity.nombrePaquete under the
 * external storage root, which holds downloaded images, partner logos, menu icons and a
 * translations JSON. One image-number scheme links the three name arrays: numbers below 90 index
 * imageFileNames, 90 to 99 index partnerNames, and 100 upward index menuNames. saveBase64Image
 * writes files under that scheme, loadDrawable reads them and falls back to bundled resources, and
 * markMissingFiles resets the version entries in AppState.serverConfig for absent files so they
 * are fetched again. Fingerprint support creates a keystore key under keyAlias with
 * createFingerprintKey, which must run before initCipher loads that key, and the rest are
 * permission checks and small string helpers.
 */
package com.alralia.config;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Base64;
import android.util.Log;

import com.alralia.R;
import com.alralia.menu.BaseActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * All members are static, and each file method rebuilds the folder path from the external storage
 * root and BaseActivity.nombrePaquete rather than caching it.
 */
public class StorageUtils {

	// El keyAlias es el nombre que se le da a la llave que defines para el fingerprint
    static String keyAlias="ProvisKey_FingerPrint";

	// Cada vez que se añade un nuevo recurso añadir el nombre del fichero a esta lista
    static String[] imageFileNames = {"Logo.png",
									  "InicialBackground.png","InicialSrc.png",
									  "MenuCenterBackground.png",
									  "MenuCenterSrc.png",
									  "MiCuentaBackground.png",
									  "MiCuentaSrc.png",
									  "ClasesColectivasBackground.png",
									  "ClasesColectivasSrc.png",
									  "AccesosBackground.png",
									  "AccesosSrc.png",
									  "ReservasBackground.png",
									  "ReservasSrc.png",
									  "PagosBackground.png",
									  "PagosSrc.png",
									  "CreditoBackground.png",
									  "CreditoSrc.png",
									  "BonosBackground.png",
									  "BonosSrc.png",
									  "PartidosBackground.png",
									  "PartidosSrc.png"
								      };

    /**
     * Position of image i in the configuration's image version list, which follows DownloadFragment's
     * assetOrder (position 0 is image 9, position 10 is image 0).
     */
    static int[] imagePositions = {10, 8, 9, 11, 12, 13, 14, 4, 5, 0, 1, 19, 20, 15, 16, 6, 7, 2, 3, 17, 18};

    /**
     * Index is the fileNo taken by loadTranslations and writeJsonFile, and the position in the
     * strings version list, so only 0 is valid now.
     */
    static String[] jsonFileNames={"MenuCenter.json"};

    /**
     * Both permissions are sent in one prompt by requestStoragePermission.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Image numbers 90 to 99 map to index number minus 90, so 93 gives Partner93. The names carry
     * no extension and must match the files saved, and index i is also position i in the logo
     * version list.
     */
    static String[] partnerNames ={"Partner90","Partner91",
                                   "Partner92","Partner93",
                                   "Partner94","Partner95",
                                   "Partner96","Partner97",
                                   "Partner98","Partner99",
                                   };


    /**
     * Image numbers from 100 map to index number minus 100, so 105 gives Menu1_ClasesColectivas,
     * and index i is also position i in the icon version list. Entries 100 to 121 are covered, and
     * the order must stay in line with the bundled cases in loadDrawable and the numbers in
     * loadDrawableByName.
     */
    static String[] menuNames = {"Menu0_Entrar",
                                 "Menu0_ActividadesColectivas",
                                 "Menu0_Cadena",
                                 "Menu1_Accesos",
                                 "Menu1_Bonos",
                                 "Menu1_ClasesColectivas",
                                 "Menu1_Credito",
                                 "Menu1_MiCuenta",
                                 "Menu1_Noticias",
                                 "Menu1_Pagos",
                                 "Menu1_Partidos",
                                 "Menu1_Reservas",
                                 "Menu1_Servicios",
                                 "Extra_FlechaIzqda",
                                 "Extra_FlechaDrcha",
                                 "Extra_CheckboxEmpty",
                                 "Extra_CheckboxChecked",
                                 "Extra_Filtro",
                                 "Extra_DecoradorReservas",
                                 "Extra_MarcadorAACC",
                                 "Menu1_Rutinas",
                                 "Menu1_PerfilPartidos"
                                };
    /**
     * Returns the permission status before any prompt, so PERMISSION_GRANTED means storage can be
     * used now. Any other value means a prompt was shown and the user's answer arrives later in
     * the activity's permission-result callback with request code 1.
     */
    public static int requestStoragePermission(Activity activity) {
        // Only the write permission is checked, though both storage permissions are requested.
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    storagePermissions,
                    1
            );
        }
        return permission;
    }

 	/**
 	 * Turns an image number into a drawable. It prefers the downloaded file in the package folder
 	 * and otherwise decodes a bundled resource, so a screen always gets a drawable even before any
 	 * download. For example, 103 resolves to Menu1_Accesos, and if that file is absent the acessos
 	 * resource is used.
 	 */
 	public static Drawable loadDrawable(int image, Resources resources) {

	  BitmapDrawable drawable;
      String fileName="";

      // Picks the name array by number range, which must match saveBase64Image so a file saved for
      // a number is read back for the same number.
      if(image<90) {
          fileName = imageFileNames[image];
      }else if(90<=image && image<=99) {
          fileName = partnerNames[image - 90];
      }else if(100<=image && image<=149) {
          fileName = menuNames[image - 100];
      }

      String root = Environment.getExternalStorageDirectory().getAbsolutePath();
      String filepath = root + "/"+ BaseActivity.nombrePaquete+"/"+fileName;

      File file = new File(filepath);

      //Check if the file exists, otherwise load the bundled image resource
      if(file.exists()) {
          // BitmapFactory.decodeFile returns null for a file it can't decode, which gives a
          // drawable with no bitmap rather than the bundled fallback.
          Bitmap myBitmap = BitmapFactory.decodeFile(filepath);
          drawable = new BitmapDrawable(resources, myBitmap);

      }else{
          
      	// Logs the image number whenever the bundled fallback is taken, which shows which
      	// downloads are absent.
      	Log.println(Log.INFO,"T","Loading: "+image);

          int resID;
          //Image numbers follow the order of the file name lists (menu icons start at 100)
      	switch(image){
      		case 0:resID = R.drawable.logo;break;
      		case 1:resID = R.drawable.fondo_menu4;break;
            case 2:resID = R.drawable.fondo_menu_src;break;
            case 3:resID = R.drawable.fondo_menu_center;break;
            case 4:resID = R.drawable.fondo_menu_center;break;
            case 5:resID = R.drawable.fondo_menu_micuenta_fondo;break;
            case 6:resID = R.drawable.fondo_menu_micuenta_src;break;
            case 7:resID = R.drawable.fondo_menu2;break;
            case 8:resID = R.drawable.fondo_menu2;break;
            case 9:resID = R.drawable.fondo_menu2;break;
            case 10:resID = R.drawable.empty_drawable;break;
            case 11:resID = R.drawable.fondo_reservas;break;
            case 12:resID = R.drawable.fondo_reservas;break;
            case 13:resID = R.drawable.fondo_credito;break;
            case 14:resID = R.drawable.fondo_credito;break;
            case 15:resID = R.drawable.fondo_credito;break;
            case 16:resID = R.drawable.fondo_credito;break;
            case 17:resID = R.drawable.fondo_credito;break;
            case 18:resID = R.drawable.fondo_credito;break;
            case 19:resID = R.drawable.fondo_reservas;break;
            case 20:resID = R.drawable.fondo_reservas;break;
            case 100:resID = R.drawable.icon_entrar_2;break;
            case 101:resID = R.drawable.icon_actividades_colectivas;break;
            case 102:resID = R.drawable.icon_cambiarcentro_2;break;
            case 103:resID = R.drawable.acessos;break;
            case 104:resID = R.drawable.bonos;break;
            case 105:resID = R.drawable.clases_colectivas;break;
            case 106:resID = R.drawable.compra_credito;break;
            case 107:resID = R.drawable.mi_cuenta;break;
            case 108:resID = R.drawable.noticias;break;
            case 109:resID = R.drawable.pagos;break;
            case 110:resID = R.drawable.partidos;break;
            case 111:resID = R.drawable.reservas;break;
            case 112:resID = R.drawable.servicios;break;
            case 113:resID = R.drawable.arrow_left_white;break;
            case 114:resID = R.drawable.arrow_right_white;break;
            case 115:resID = R.drawable.chekbox;break;
            case 116:resID = R.drawable.chekbox_checked;break;
            case 117:resID = R.drawable.filter;break;
            case 118:resID = R.drawable.felcha_derecha;break;
            case 119:resID = R.drawable.marcador;break;
            case 120:resID = R.drawable.rutinas;break;
            case 121:resID = R.drawable.partidos;break;
            // Any number without a case, such as 0 passed by loadDrawableByName for an unknown
            // name, falls back to the logo.
            default:resID = R.drawable.logo;break;
      	}

      	Bitmap b = BitmapFactory.decodeResource(resources, resID);
      	drawable = new BitmapDrawable(resources, b);

      }

      return drawable;
	}


    /**
     * Maps a resource-style name to the menu icon number, so a downloaded icon still overrides the
     * bundled one; for example, "bonos" gives 104, which is Menu1_Bonos. Unknown names give 0 and
     * so the logo.
     */
    public static Drawable loadDrawableByName(String name, Resources resources){
        int resourceID;
        switch(name){
            case "acessos":         resourceID = 103;break;
            case "bonos":           resourceID = 104;break;
            case "clases_colectivas":resourceID = 105;break;
            case "compra_credito":  resourceID = 106;break;
            case "mi_cuenta":       resourceID = 107;break;
            case "noticias":        resourceID = 108;break;
            case "pagos":           resourceID = 109;break;
            case "partidos":        resourceID = 110;break;
            case "reservas":        resourceID = 111;break;
            case "servicios":       resourceID = 112;break;
            case "rutinas":         resourceID = 120;break;
            case "perfilpartidos":  resourceID = 121;break;
            default: resourceID = 0;
        }

        return loadDrawable(resourceID,resources);
    }

 //Function that generates the translated month names
 public static String getMonthName(Context context, String monthNumber){
        // Any input other than the two-digit strings "01" to "12" returns an empty string, so "1"
        // or "13" gives "".
        String month="";
        switch (monthNumber){
          case "01": month = context.getString(R.string.Enero);break;
          case "02": month = context.getString(R.string.Febrero);break;
          case "03": month = context.getString(R.string.Marzo);break;
          case "04": month = context.getString(R.string.Abril);break;
          case "05": month = context.getString(R.string.Mayo);break;
          case "06": month = context.getString(R.string.Junio);break;
          case "07": month = context.getString(R.string.Julio);break;
          case "08": month = context.getString(R.string.Agosto);break;
          case "09": month = context.getString(R.string.Septiembre);break;
          case "10": month = context.getString(R.string.Octubre);break;
          case "11": month = context.getString(R.string.Noviembre);break;
          case "12": month = context.getString(R.string.Diciembre);break;
        }
        return month;
    }

    /**
     * Only lowercase acute vowels are replaced, so "Árbol" keeps its capital accent and ñ or ü are
     * left as they are.
     */
    public static String removeAccents(String input){
        input = input.replace("á","a");
        input = input.replace("é","e");
        input = input.replace("í","i");
        input = input.replace("ó","o");
        input = input.replace("ú","u");
        return input;
    }

    /**
     * Returns the key-value strings for the device language from the JSON file at
     * jsonFileNames[fileNo], falling back to the "es" block. It returns null if the file can't be
     * read, or if the JSON or the chosen block fails to parse.
     */
    public static HashMap<String, String> loadTranslations(int fileNo){
        String filename, filePath;

        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+BaseActivity.nombrePaquete;
        filename = filePath+"/"+jsonFileNames[fileNo];
        
        String filecontent = "";
        HashMap<String, String> translations = new HashMap<>();

        try {
            FileInputStream fis = new FileInputStream (filename);
            // available() is used as the full file size, so the whole file is read into one buffer
            // in a single read.
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();

            // Decoded as UTF-8, which matches the platform default charset that writeJsonFile's
            // FileWriter uses on Android.
            filecontent = new String(buffer,"UTF-8");
        } catch (IOException ex) {
            return null;
        }

        try {
            // Keeps the text from the first "{" to the last "}", dropping anything around the
            // object, such as a byte-order mark or trailing text. If there is no brace, substring
            // throws and the method returns null.
            filecontent = filecontent.substring(filecontent.indexOf("{"),filecontent.lastIndexOf("}")+1);

            JSONObject mainObj = new JSONObject(filecontent);
            // The two-letter language prefix must be a top-level key, so an "en" locale reads
            // mainObj["en"].
            String currentLanguageCode = Locale.getDefault().getLanguage().substring(0,2);
            String selectedLanguageCode;

            //If the language that we have is not included in the definition of the labels, we use Spanish
            if(!mainObj.has(currentLanguageCode)){
                selectedLanguageCode = "es";
            }else{
                selectedLanguageCode = currentLanguageCode;
            }

            // If neither the device language nor "es" is present, this throws and the whole result
            // becomes null.
            JSONObject currentObj = mainObj.getJSONObject(selectedLanguageCode);

            Iterator i = currentObj.keys();

            while(i.hasNext()){
                String key = i.next().toString();
                String value = currentObj.getString(key);
                translations.put(key, value);
            }
        }catch (Exception ex){
           ex.printStackTrace();
            // Entries added before the failure are discarded, so callers see either a complete map
            // or null.
            translations=null;
        }

        return translations;
    }
  
    /**
     * Deletes each entry listed in the package folder, which forces the next loads to use bundled
     * images and markMissingFiles to request everything again. File.delete fails on non-empty
     * subfolders, and any exception ends the loop silently.
     */
    public static void clearCache() {
        try{
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+BaseActivity.nombrePaquete;
            File dir = new File(path);
            if (dir.isDirectory())
            {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++)
                {
                    new File(dir, children[i]).delete();
                }
            }
        }catch(Exception ex){
        }
    }

    public static void copyStream(InputStream source, OutputStream target) throws IOException {
        // Copies in 1024-byte chunks. Neither stream is closed here, and a read or write error
        // is thrown to the caller.
        byte[] buf = new byte[1024];
        int length;
        while ((length = source.read(buf, 0, buf.length)) != -1) {
            target.write(buf, 0, length);
        }
    }

    /**
     * True only when the device runs API 23 or later, has fingerprint hardware, has at least one
     * fingerprint enrolled, and the app holds USE_FINGERPRINT.
     */
    public static boolean isFingerprintAvailable(Context aplicationContext) {
        boolean result = false;
                //Check only from API 23
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            return result;
        }

        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(aplicationContext);

        if(fingerprintManager.isHardwareDetected()){  //Returns true if fingerprint hardware was detected
            if(fingerprintManager.hasEnrolledFingerprints()){ //There is at least one fingerprint enrolled
                if (ActivityCompat.checkSelfPermission(aplicationContext, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) { //User has given permission to use the fingerprint
                    result=true;
                }
            }
        }
        return result;
    }

    /**
     * Returns true when every given permission is granted. Below API 23, or with a null context or
     * array, it returns true without checking, and an empty list also returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M || context==null || permissions==null){
            return true;
        }

        for(String permission: permissions){
            if(ActivityCompat.checkSelfPermission(context, permission)!= PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the JSON file at jsonFileNames[fileNo] with the given text and returns true only if
     * the write completed; any failure is swallowed and gives false.
     */
    public static boolean writeJsonFile(String fileContent, int fileNo){
        boolean result = false;
        FileWriter fileWriter = null;
        String path = "";

        try{
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+BaseActivity.nombrePaquete;

            if(!new File(path).exists()){
                // mkdir creates only the last folder level, which is enough because the storage
                // root already exists.
                new File(path).mkdir();
            }

            path = path + "/"+jsonFileNames[fileNo];
            File file = new File(path);

            // Either branch is followed by FileWriter, which creates or truncates the file itself,
            // so the content always replaces any old version.
            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.delete();
            }

            fileWriter = new FileWriter(file);
            fileWriter.write(fileContent);
            fileWriter.flush();
            fileWriter.close();

            result=true;
        }catch(Exception ex){
        }finally{
            // Closes the writer again when an exception skipped the close in the try block.
            try{
                if(fileWriter != null)
                    fileWriter.close();
            }catch(IOException ignored){
            }
        }

        return result;
    }

    /**
     * Generates an AES key in the Android keystore under keyAlias for CBC with PKCS7 padding,
     * usable only after user authentication. The caller passes the keystore instance, and false
     * means no key is available for initCipher.
     */
    public static boolean createFingerprintKey(KeyStore keyStore) {
        boolean result;
        try {
            // From API 23 (M), where fingerprint login starts; below it no key is created and
            // false is returned.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                // A KeyStore must be loaded before use, and the Android keystore takes a null
                // parameter.
                keyStore.load(null);
                final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
                result=true;
            }else{
                result=false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result=false;
        }
        return result;
    }

    /**
     * Loads the keyAlias key and puts the caller's cipher into encrypt mode, returning false on
     * any failure. That includes a missing key, a cipher transformation that doesn't match
     * AES/CBC/PKCS7, or a key the keystore has invalidated, such as after new fingerprints are
     * enrolled.
     */
    public static boolean initCipher(Cipher cipher, KeyStore keyStore) {

        boolean initCipherResult=false;
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey)
                    keyStore.getKey(keyAlias, null);
            // The key requires user authentication, so the cipher is only usable for encryption
            // after a fingerprint check authorises it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            initCipherResult=true;
        } catch (Exception e) {}

        return initCipherResult;
    }

    /*
    * Marca como pendientes de descarga los ficheros que no existen en el almacenamiento.
    * */
    public static void markMissingFiles(){
        //States of the files
        ArrayList<String> imageStates, logoStates, stringsStates, iconStates;
        try{
            // Each state list is read by position, parallel to its name array, so state i belongs
            // to the file at index i of that array; images are listed in download order, so image i
            // is at imagePositions[i].
            imageStates = AppState.serverConfig.getImageVersions();
            logoStates = AppState.serverConfig.getLogoVersions();
            stringsStates = AppState.serverConfig.getStringsVersions();
            iconStates = AppState.serverConfig.getIconVersions();

            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+BaseActivity.nombrePaquete;

            File file;
            boolean modified = false;

            for(int i=0;i<StorageUtils.imageFileNames.length;i++) {
                file = new File(path + "/"+StorageUtils.imageFileNames[i]);
                if (!file.exists()) {
                    // "0" marks the entry as pending download, so the next sync sees it as
                    // outdated.
                    imageStates.set(imagePositions[i],"0");
                    modified=true;
                }
            }

            for(int i=0;i<StorageUtils.partnerNames.length;i++) {
                file = new File(path + "/"+StorageUtils.partnerNames[i]);
                if (!file.exists()) {
                    logoStates.set(i,"0");
                    modified=true;
                }
            }

            for(int i=0;i<StorageUtils.jsonFileNames.length;i++) {
                file = new File(path + "/"+StorageUtils.jsonFileNames[i]);
                if (!file.exists()) {
                    stringsStates.set(i,"0");
                    modified=true;
                }
            }

            for(int i=0;i<StorageUtils.menuNames.length;i++) {
                file = new File(path + "/"+StorageUtils.menuNames[i]);
                if (!file.exists()) {
                    iconStates.set(i,"0");
                    modified=true;
                }
            }

            //If there are changes, persist them
            if(modified) {
                AppState.serverConfig.setImageVersions(imageStates);
                AppState.serverConfig.setLogoVersions(logoStates);
                AppState.serverConfig.setStringsVersions(stringsStates);
                AppState.serverConfig.setIconVersions(iconStates);
                
                //Marks the app as not updated
                AppState.serverConfig.setLastUpdate("0");
            }
        }catch(Exception ex){
        }
    }

    /**
     * Accepts only digits and dots, so an empty string and "1.2.3" both return true, and a sign
     * such as "-1" returns false.
     */
    public static boolean isNumeric(String cadena){
        for(char c : cadena.toCharArray()){
            //If its not a number or a dot, then its not numeric
            if(!Character.isDigit(c) && c != '.'){
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes a Base64 image and stores it as a PNG under the file name for imageNum, using the
     * same number ranges as loadDrawable. It returns true only when the whole write succeeds.
     */
    public static boolean saveBase64Image(String imageSource, int imageNum){
        boolean result = false;
        Bitmap image = null;
        InputStream stream = null;

        //Skip if the image is not present in the JSON received, or the request failed (null)
        if(imageSource == null || imageSource.length()==0)
            return false;
        try {
            // Invalid Base64 throws and the method returns false. Bytes that don't decode as an
            // image give a null bitmap, which also gives false, leaving the old file in place.
            byte[] bytes = Base64.decode(imageSource, Base64.DEFAULT);
            stream = new ByteArrayInputStream(bytes);
            image = BitmapFactory.decodeStream(stream);
            if(image == null)
                return false;

            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+BaseActivity.nombrePaquete;

            if(!new File(path).exists()){
                new File(path).mkdir();
            }

            File imageFile;
            FileOutputStream fileOutputStream = null;
            String fileName = "PLACEHOLDER";

            // The same ranges as loadDrawable, so the saved file is found again under the same
            // image number.
            if(imageNum<90) {
               fileName = imageFileNames[imageNum];
            }else if(90<=imageNum && imageNum<=99) {
                fileName = partnerNames[imageNum - 90];
            }else if(100<=imageNum && imageNum<=149) {
                fileName = menuNames[imageNum - 100];
            }

            Log.println(Log.INFO, "T", "Saving: " + fileName);

            path = path + "/" + fileName;
            imageFile = new File(path);

            if (imageFile.exists()) {
                // The old file is deleted before writing, so a failed write leaves no image and
                // loadDrawable then uses the bundled fallback.
                imageFile.getCanonicalFile().delete();
            }

            imageFile.createNewFile();

            fileOutputStream = new FileOutputStream(imageFile);
            // The image is re-encoded as PNG whatever the source format, and the quality value 100
            // has no effect on PNG, which is lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

            stream.close();
            // recycle frees the bitmap's pixel memory right away, as the bitmap isn't used after
            // being written.
            image.recycle();
            fileOutputStream.flush();
            fileOutputStream.close();

            result=true;

        } catch (Exception ex) {

        }

        return result;
    }

    public static String encodeForUrl(String str){
        // This removes spaces and newlines, and other reserved characters pass through unchanged.
        // For example, "a b+c" becomes "ab%2Bc".
        str = str.replace(" ","");
        str = str.replace("\n","");
        // Encoding "+" keeps a query-string decoder from reading it as a space.
        str = str.replace("+", "%2B");
        return str;
    }

    public static String[] getImageFileNames() {
        // Returns the shared array itself, so any change a caller makes also changes the names
        // every other method uses.
        return imageFileNames;
    }

    public static String[] getPartnerNames() {
        return partnerNames;
    }

    public static String[] getMenuNames() {
        return menuNames;
    }
}
