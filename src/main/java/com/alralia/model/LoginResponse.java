package com.alralia.model;

import com.common.model.User;

import org.json.JSONObject;

/**
 * Respuesta de login/GetPersonaXEmailPassword: la persona cuando el login es correcto, o el mensaje
 * del servidor cuando no lo es.
 */
public class LoginResponse {
    public boolean success;
    public User user;
    public String message;

    public LoginResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            success = json.optBoolean("Success", false);
            message = json.optString("Mensaje", "");
            if (success && json.has("Persona"))
                user = new User(json.getJSONObject("Persona"));
        } catch (Exception ex) {
            success = false;
            message = "No se ha podido conectar con el centro";
        }
    }
}
