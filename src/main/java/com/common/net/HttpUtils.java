package com.common.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Peticiones HTTP GET y POST: devuelven el cuerpo de la respuesta, o null si la peticion falla o
 * el servidor no responde con 200.
 */
public class HttpUtils {

    public static String get(String url) {
        return send(url, null);
    }

    /** POST con un formulario (application/x-www-form-urlencoded), para datos que no van en la URL. */
    public static String post(String url, String form) {
        return send(url, form);
    }

    private static String send(String url, String form) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                body.write(buffer, 0, read);
            in.close();
            return body.toString("UTF-8");
        } catch (Exception ex) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
