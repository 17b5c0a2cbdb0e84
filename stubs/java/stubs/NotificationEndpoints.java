// Stand-in for the app's API server, for tests and manual tries; NOT the real server.
// NotificationEndpoints: the device's registration for push messages (kept in
// data().getJSONArray("registrations"), file data/registrations.json) and the text of a
// message (data/notifications.json).
package stubs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationEndpoints {
    private NotificationEndpoints() {
    }

    static void register(ApiServer s) {
        s.route("Notificaciones/PutPersonaAppnotificacion", NotificationEndpoints::put);
        s.route("Notificaciones/GetTextoNotificacion", NotificationEndpoints::text);
    }

    /**
     * ?idPersona&tipoDispositivo&versionApp&codigo&idInstalacion&secretKey&nombreDispositivo :
     * records it and answers it as JSON; 404 for an unknown installation.
     */
    static Reply put(Map<String, String> q, JSONObject data) throws Exception {
        if (!Signer.valid(q.get("secretKey"), q.get("idInstalacion"))) {
            return Reply.status(401, "");
        }
        if (InstallationEndpoints.find(data, q.get("idInstalacion")) == null) {
            return Reply.status(404, "");
        }
        JSONObject reg = new JSONObject();
        for (String key : new String[] {"idPersona", "tipoDispositivo", "versionApp", "codigo", "idInstalacion", "nombreDispositivo"}) {
            reg.put(key, q.getOrDefault(key, ""));
        }
        data.getJSONArray("registrations").put(reg);
        return Reply.json(reg);
    }

    /** ?idTexto&idInstalacion&secretKey : the message's text as plain text, 404 if unknown. */
    static Reply text(Map<String, String> q, JSONObject data) throws Exception {
        String id = q.get("idInstalacion");
        if (!Signer.valid(q.get("secretKey"), id)) {
            return Reply.status(401, "");
        }
        JSONArray all = data.getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            if (String.valueOf(n.getInt("IDTexto")).equals(q.get("idTexto"))
                    && String.valueOf(n.getInt("IDInstalacion")).equals(id)) {
                return Reply.text(n.getString("Texto"));
            }
        }
        return Reply.status(404, "");
    }
}
