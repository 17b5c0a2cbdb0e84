/*
 * Shows remote images in ImageViews using three levels: a memory cache, a file cache, and a
 * download from the API that returns the image as Base64 text. Each image is keyed by a kind
 * prefix ("Imagen" for type 0, "ImagenPlaza" for type 1) plus its id. The version last downloaded
 * for that key is kept in shared preferences, so a different requested version forces a fresh
 * download. displayImage serves memory hits at once; misses are recorded in pendingViews and
 * passed to a five-thread pool, whose worker fetches and caches the bitmap and then posts a
 * display step through the handler. The display step drops results for views that have since been
 * asked for another id.
 */
package com.alralia.gestores;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alralia.R;
import com.alralia.config.AppState;
import com.alralia.config.StorageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ImageLoader {
    
    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;
    SharedPreferences prefs;
    private int stubResId;
    SharedPreferences.Editor prefsEditor;
    /**
     * Maps each view to the id it was most recently asked to show. Weak keys let discarded views
     * leave the map, and the synchronized wrapper allows access from pool threads and the
     * handler's thread.
     */
    private Map<ImageView, String> pendingViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor; 
    Context context;
    /**
     * Created in a field initializer, so it posts to the looper of the thread that constructs the
     * loader.
     */
    Handler handler = new Handler();
    /**
     * Holds the type of the latest displayImage call; queueImage reads it right after it is set,
     * so each request carries its own copy from then on.
     */
    public int type;
    
    public ImageLoader(Context context){
        this.context = context;
        fileCache = new FileCache(context);
        prefs = this.context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // At most five downloads run at once; further requests wait in the pool's queue.
        executor=Executors.newFixedThreadPool(5);
        stubResId = R.drawable.logo;
    }

    public void displayImageById(int id, ImageView pImageView, ProgressBar pProgress, String pVersion, int pType)
    {
        displayImage(Integer.toString(id), pImageView , pProgress, pVersion,pType, stubResId);
    }
    
    public void displayImage(String id, ImageView imageView, ProgressBar progress, String version,int pType, int preResId)
    {
        Bitmap resultado=null;
        // The placeholder resource is shared by the whole loader, so a later call with another
        // preResId also changes what pending failed requests show.
        stubResId = preResId;

        String tipoImagen="";
        String versionActual=null;
        // Any type other than 0 or 1 leaves versionActual null, so the equality test below is
        // false and, unless version is "null", the image is queued.
        switch(pType)
        {
            case 0:
                versionActual = prefs.getString("Imagen" + id,"0");
                tipoImagen = "Imagen";
                break;
            case 1:
                versionActual = prefs.getString("ImagenPlaza" + id,"0");
                tipoImagen = "ImagenPlaza";
                break;
        }

        type = pType;
        //Si la versión es la misma y la imagen existe en caché, la recupero
        if (version.equalsIgnoreCase(versionActual))
        {
            // Memory is consulted only when the requested version equals the stored one; for
            // example, stored "3" and requested "3" checks the cache, while requested "4" skips it
            // and goes to the queue.
            resultado = memoryCache.get(tipoImagen+id);

        }else if (version.equalsIgnoreCase("null")){
            // The literal version "null", in any case, marks an item shown as the placeholder
            // without queueing; this branch is reached only when the stored version differs from
            // it.
            Glide.with(context).load(stubResId).apply(RequestOptions.fitCenterTransform()).into(imageView);
            return;
        }
            
        if (resultado!=null)
            {
                Glide.with(context)
                        .load(resultado)
                        .apply(RequestOptions.fitCenterTransform())
                        .into(imageView);

                imageView.setVisibility(View.VISIBLE);
            }
        else
        {
            // Recording the id before queueing lets the worker and the display step tell whether
            // this view still wants this id.
            pendingViews.put(imageView, id);
            queueImage(id, imageView,progress,version);
        }
    }
    
    private void queueImage(String id, ImageView imageView, ProgressBar progress, String newversion)
    {
        ImageRequest request = new ImageRequest(id, imageView, progress, newversion, type);
        executor.submit(new LoadImageRunnable(request));
    }
    
    private Bitmap fetchBitmap(String id, String version, String oldversion, ProgressBar progress, int pType)
    { 
        //local function, returns bitmap from device storage or loads it from web.
        
        String tipoImagen="";
        switch(pType)
        {
            case 0: tipoImagen="Imagen"; break;
            case 1: tipoImagen="ImagenPlaza"; break;
        }

        // A cached file is returned only while its stored version is the one asked for.
        File f = fileCache.getFile(tipoImagen + id);
        // decodeFile returns null when the file does not exist, so a first load always downloads.
        Bitmap b = decodeFile(f);
        if(b!=null && version.equalsIgnoreCase(oldversion))
            return b;
        
        try {
            // Si no está, imagen descargada del servidor
        	((Activity)context).runOnUiThread(new Runnable(){
                public void run() {
                    // The progress bar is shown on the UI thread because this method runs on a
                    // pool thread; this requires the context to be an Activity.
                    if (progress!=null) progress.setVisibility(View.VISIBLE);
                }
            });


            BasicHttpParams httpParameters = new BasicHttpParams();
            // Both the connection timeout and the read timeout are 200000 milliseconds.
            int timeoutSocket = 200000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            String SERVER_URL = null;
            switch (pType)
            {
                case 0:
                    SERVER_URL = "https://" + context.getString(R.string.url_api) + context.getString(R.string.ruta_generica) + "ActividadesColectivas/GetImagenActividadColectiva?id=" + id + "&idInstalacion=" + AppState.installationId;
                    break;
                case 1:
                    SERVER_URL = "https://" + context.getString(R.string.url_api) + context.getString(R.string.ruta_generica) + "ActividadesColectivas/GetImagenTipoDePlaza?id=" + id + "&idInstalacion=" + AppState.installationId;
                    break;
            }

            HttpGet httpGet = new HttpGet(SERVER_URL);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            f=fileCache.getFile(tipoImagen + id);
            // BasicResponseHandler returns the body as a string and throws on error statuses,
            // which the catch below turns into a null result.
            String retorno = httpClient.execute(httpGet, responseHandler);

            // An empty body falls back to whatever the file cache already holds, possibly an older
            // version, and the stored version is not updated.
            if (retorno==null || retorno.equalsIgnoreCase("")) return decodeFile(f);
            
            // The first and last characters of the body are dropped before Base64 decoding, so a
            // 10-character body leaves its middle 8; a one-character body makes the next substring
            // throw and ends in the catch.
            retorno=retorno.substring(1);
            retorno = retorno.substring(0,retorno.length()-1);
            
            final byte[] arrayByte=Base64.decode(retorno,Base64.DEFAULT);
            // If the bytes are not a decodable image, b is null and the compress call throws,
            // which again ends in the catch with a null result.
            b = BitmapFactory.decodeByteArray(arrayByte,0,arrayByte.length);

            //Si todo OK, almaceno la imagen en el dispositivo
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The decoded image is re-encoded as PNG rather than storing the downloaded bytes; PNG
            // is lossless, so the quality argument of 0 does not reduce quality.
            b.compress(Bitmap.CompressFormat.PNG, 0, baos);
            InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            
            OutputStream os = new FileOutputStream(f);
            StorageUtils.copyStream(isBm, os);
            
            //Actualizo versión en preferencias
                switch (pType)
                {
                    case 0: prefsEditor.putString("Imagen" + id, version); break;
                    case 1: prefsEditor.putString("ImagenPlaza" + id, version); break;
                }
            // The new version is committed only after the bytes have been copied to the file, so a
            // failed download leaves the old version in place and the next request tries again.
            prefsEditor.commit();

            os.close();

            // The result is read back through decodeFile, so callers get the downsampled copy
            // rather than the full-size bitmap b.
            return decodeFile(f);
            
        } catch (Throwable ex){
           ex.printStackTrace();
           // Any failure yields null; an OutOfMemoryError also empties the memory cache to free
           // space.
           if(ex instanceof OutOfMemoryError)
               memoryCache.clear();
           return null;
        }
    }
    
    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f){
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the dimensions, without allocating pixels.
            o.inJustDecodeBounds = true;
            FileInputStream stream1=new FileInputStream(f);
            BitmapFactory.decodeStream(stream1,null,o);
            stream1.close();
            
            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE=85;
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            // Halves while both sides would stay at least 85; for example, 400x300 becomes 200x150
            // with scale 2 and then stops because 150/2 is 75. An image under 170 pixels on either
            // side keeps scale 1.
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }
            
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            FileInputStream stream2=new FileInputStream(f);
            Bitmap bitmap=BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        	e.printStackTrace();
        }
        // A missing file returns null silently, while other read errors are printed first.
        return null;
    }

    
    //Task for the queue
    private class ImageRequest {
        /**
         * Snapshot of one queued load: the id as key, its target views, the requested version and
         * the image type.
         */
        public String key;
        public ImageView imageView;
        public ProgressBar progressBar;
        public String version;
        public int type;
        
        public ImageRequest(String id, ImageView img, ProgressBar prog, String newVersion, int pType)
        {
        	key = id;
        	imageView = img;
        	progressBar = prog;
        	version = newVersion;
        	type = pType;
        }
    }
    
    class LoadImageRunnable implements Runnable {
    	ImageRequest request;

        LoadImageRunnable(ImageRequest photoToLoad)
        {
            request = photoToLoad;
        }


        @Override
        public void run() {
            try{
                // Reads the stored version afresh on the pool thread, since another worker may
                // have updated it after this request was queued.
                String versionActual = prefs.getString((request.type == 1 ? "ImagenPlaza" : "Imagen") + request.key,"0");
                // The load is skipped only when the stored version already matches and the view
                // has moved on to another id; otherwise it fetches, including for a view that
                // still wants this id with an unchanged version.
                if(!versionActual.equalsIgnoreCase(request.version) || !isViewReused(request))
                {
                    //Recupero la imagen, la guardo en caché y la muestro
                    Bitmap bmp = fetchBitmap(request.key, request.version,versionActual,request.progressBar, request.type);
                    String tipoImagen="";
                    switch(request.type)
                    {
                        case 0: tipoImagen="Imagen"; break;
                        case 1: tipoImagen="ImagenPlaza"; break;
                    }

                    // The result is cached under the same kind-plus-id key that displayImage looks
                    // up, even when it came from the file cache.
                    memoryCache.put(tipoImagen + request.key, bmp);

                    DisplayImageRunnable display = new DisplayImageRunnable(bmp, request);
                    // Display is posted to the handler's thread instead of touching the view from
                    // the pool thread.
                    handler.post(display);
                }
            }catch(Throwable th){
                th.printStackTrace();
            }
        }
    }
    
    /**
     * Returns true when the view's latest requested id is absent or differs from this request's
     * key, meaning the result belongs to an older request.
     */
    boolean isViewReused(ImageRequest photoToLoad){
        String tag=pendingViews.get(photoToLoad.imageView);
        if(tag==null || !tag.equals(photoToLoad.key))
            return true;
        return false;
    }
    
    //Used to display bitmap in the UI thread
    class DisplayImageRunnable implements Runnable {
        Bitmap bitmap;
        ImageRequest request;

        public DisplayImageRunnable(Bitmap b, ImageRequest req)
        {
            bitmap = b;
            request = req;
        }
        public void run()
        {
            // A second check here catches views that were reassigned while the fetch was running.
            if(isViewReused(request))
                return;

            ((Activity)context).runOnUiThread(new Runnable(){
                public void run() {
                    if (request.progressBar!=null) request.progressBar.setVisibility(View.GONE);
                }
            });

            // A null bitmap, from any fetch failure, shows whichever placeholder resource is
            // current when this runs.
            if(bitmap!=null){
                Glide.with(context)
                        .load(bitmap)
                        .apply(RequestOptions.fitCenterTransform())
                        .into(request.imageView);
            }else{
                Glide.with(context)
                        .load(stubResId)
                        .apply(RequestOptions.fitCenterTransform())
                        .into(request.imageView);
            }
        }
    }
}
