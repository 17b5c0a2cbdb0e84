/*
 * Reads a day's title and its classes from one JSON object, handing each element of "Clases" to
 * ClassSession.cargarDesdeJson.
 */
package com.alralia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Clases colectivas de un dia.
 */
public class DaySchedule {
    public String title;
    public List<ClassSession> classes = new ArrayList<>();

    public void cargarDesdeJson(JSONObject json) {
        title = json.optString("Dia");
        JSONArray clases = json.optJSONArray("Clases");
        // A missing "Clases" array leaves the list as it was instead of failing; a second call
        // appends to the list rather than replacing it.
        for (int i = 0; clases != null && i < clases.length(); i++) {
            ClassSession clase = new ClassSession();
            clase.cargarDesdeJson(clases.optJSONObject(i));
            classes.add(clase);
        }
    }
}
