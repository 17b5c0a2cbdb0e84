/*
 * Reads the logged-in person's id, installation id and client type id from one JSON object. A
 * missing number becomes 0 through optInt.
 */
package com.common.model;

import org.json.JSONObject;

/**
 * Persona que ha iniciado sesion, con su tipo de cliente.
 */
public class User {
    public int installationId;
    private int idPersona;
    private ClientType clientType;

    public User(JSONObject json) {
        idPersona = json.optInt("IDPersona");
        installationId = json.optInt("IDInstalacion");
        JSONObject type = json.optJSONObject("TipoCliente");
        // A missing "TipoCliente" object still produces a ClientType, with id 0, so getTipoCliente
        // never returns null.
        clientType = new ClientType(type == null ? 0 : type.optInt("IDTipoCliente"));
    }

    public int getIdPersona() {
        return idPersona;
    }

    public ClientType getTipoCliente() {
        return clientType;
    }

    public static class ClientType {
        private final int id;

        public ClientType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
