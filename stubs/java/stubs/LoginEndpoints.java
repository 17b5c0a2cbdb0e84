// Stand-in for the app's API server, for tests and manual tries; NOT the real server.
// LoginEndpoints: the login of a person of an installation by email and password, answered from
// data().getJSONArray("users") (file data/users.json).
package stubs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class LoginEndpoints {
    private LoginEndpoints() {
    }

    static void register(ApiServer s) {
        s.route("login/GetPersonaXEmailPassword", LoginEndpoints::login);
    }

    /**
     * ?idInstalacion=N&secretKey=K, POST body email=E&password=P : {"Success":true,"Persona":{...}} for the
     * user of installation N with that email (any case) and password, else Success false and a message.
     */
    static Reply login(Map<String, String> q, JSONObject data) throws Exception {
        String id = q.get("idInstalacion");
        if (!Signer.valid(q.get("secretKey"), id)) {
            return Reply.status(401, "");
        }
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (String.valueOf(u.optInt("IDInstalacion")).equals(id)
                    && u.optString("Email").equalsIgnoreCase(q.getOrDefault("email", ""))
                    && u.optString("Password").equals(q.get("password"))) {
                JSONObject persona = new JSONObject()
                        .put("IDPersona", u.getInt("IDPersona"))
                        .put("IDInstalacion", u.getInt("IDInstalacion"))
                        .put("Nombre", u.optString("Nombre"))
                        .put("TipoCliente", new JSONObject().put("IDTipoCliente", u.optInt("IDTipoCliente")));
                return Reply.json(new JSONObject().put("Success", true).put("Persona", persona));
            }
        }
        return Reply.json(new JSONObject().put("Success", false).put("Mensaje", "Usuario o contraseña incorrectos"));
    }
}
