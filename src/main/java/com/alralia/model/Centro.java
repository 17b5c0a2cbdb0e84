/*
 * Fills a centre from one JSON object using org.json's opt methods, so a missing key yields 0,
 * false or an empty string instead of an exception.
 */
package com.alralia.model;

import org.json.JSONObject;

/**
 * Centro de la lista de instalaciones (InstalacionesApp/GetInstalacionesApp).
 */
public class Centro {
    public int id;
    public String nombre = "";
    public String provincia = "";
    public int codigoCadena;
    public boolean appIndependiente;

    public void cargarDesdeJson(JSONObject json) {
        id = json.optInt("IDInstalacion");
        nombre = json.optString("Nombre");
        provincia = json.optString("Provincia");
        codigoCadena = json.optInt("CodigoCadena");
        appIndependiente = json.optBoolean("AppIndependiente");
    }
}
