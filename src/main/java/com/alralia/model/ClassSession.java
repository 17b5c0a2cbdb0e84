package com.alralia.model;

import org.json.JSONObject;

/**
 * Clase colectiva de un dia (ActividadesColectivas/GetClasesSemana).
 */
public class ClassSession {
    public int id;
    public String name;
    public String startTime;
    public String endTime;
    /** Version de la imagen de la actividad; "null" si no tiene (ImageLoader muestra el logo). */
    public String imageVersion;

    public void cargarDesdeJson(JSONObject json) {
        id = json.optInt("IDActividad");
        name = json.optString("Nombre");
        startTime = json.optString("HoraInicio");
        endTime = json.optString("HoraFin");
        // Un null del JSON se lee como "null"
        imageVersion = json.optString("VersionImagen");
    }
}
