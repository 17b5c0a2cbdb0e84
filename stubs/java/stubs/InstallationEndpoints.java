// Stand-in for the app's API server, for tests and manual tries; NOT the real server.
// InstallationEndpoints: the endpoints of the app's first screen (installation code entry),
// answered from data().getJSONArray("installations") (file data/installations.json), plus the
// installation data of the initial menu (its registration and password pages, and those pages).
package stubs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class InstallationEndpoints {
    private InstallationEndpoints() {
    }

    static void register(ApiServer s) {
        s.route("InstalacionesApp/GetComprobarInstalacionApp", InstallationEndpoints::check);
        s.route("InstalacionesApp/GetInstalacionesApp", InstallationEndpoints::list);
        s.route("RecuperarDatosApp/GetDatosInstalacion", InstallationEndpoints::datos);
        s.route("/web/alta", (q, d) -> page("Alta", q, d));
        s.route("/web/recordar", (q, d) -> page("Recordar contraseña", q, d));
    }

    /** The installation whose IDInstalacion equals idInstalacion, or null. */
    static JSONObject find(JSONObject data, String idInstalacion) {
        JSONArray all = data.optJSONArray("installations");
        if (all == null || idInstalacion == null) {
            return null;
        }
        for (int i = 0; i < all.length(); i++) {
            JSONObject inst = all.optJSONObject(i);
            if (inst != null && idInstalacion.trim().equals(String.valueOf(inst.optInt("IDInstalacion", -1)))) {
                return inst;
            }
        }
        return null;
    }

    /** ?idInstalacion=N&secretKey=K : {"Code":100} active, {"Code":403} disabled, {"Code":110} unknown. */
    static Reply check(Map<String, String> q, JSONObject data) throws Exception {
        String id = q.get("idInstalacion");
        if (!Signer.valid(q.get("secretKey"), id)) {
            return Reply.status(401, "");
        }
        JSONObject inst = find(data, id);
        int code = inst == null ? 110 : inst.optBoolean("Activa", true) ? 100 : 403;
        return Reply.json(new JSONObject().put("Code", code));
    }

    /** ?secretKey=K[&demo=demo][&all=1] : array of installations (only "Demo": true ones with demo=demo). */
    static Reply list(Map<String, String> q, JSONObject data) throws Exception {
        if (!Signer.valid(q.get("secretKey"), null)) {
            return Reply.status(401, "");
        }
        boolean demoOnly = "demo".equals(q.get("demo"));
        JSONArray all = data.optJSONArray("installations");
        JSONArray out = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject inst = all.getJSONObject(i);
            if (demoOnly && !inst.optBoolean("Demo", false)) {
                continue;
            }
            out.put(new JSONObject()
                    .put("IDInstalacion", inst.getInt("IDInstalacion"))
                    .put("Nombre", inst.optString("Nombre", ""))
                    .put("Provincia", inst.optString("Provincia", ""))
                    .put("CodigoCadena", inst.optInt("CodigoCadena", 0))
                    .put("AppIndependiente", inst.optBoolean("AppIndependiente", true)));
        }
        return Reply.json(out);
    }

    /** ?idInstalacion=N&secretKey=K : {"URL_DarDeAlta":..,"URL_RecordarCotnraseña":..} of N, or null if unknown. */
    static Reply datos(Map<String, String> q, JSONObject data) throws Exception {
        String id = q.get("idInstalacion");
        if (!Signer.valid(q.get("secretKey"), id)) {
            return Reply.status(401, "");
        }
        JSONObject inst = find(data, id);
        if (inst == null) {
            return Reply.json(JSONObject.NULL);
        }
        return Reply.json(new JSONObject()
                .put("URL_DarDeAlta", inst.optString("URL_DarDeAlta", ""))
                .put("URL_RecordarCotnraseña", inst.optString("URL_RecordarCotnraseña", "")));
    }

    /** /web/alta?idInstalacion=N, /web/recordar?idInstalacion=N : a tiny page naming the form and N's name. */
    static Reply page(String title, Map<String, String> q, JSONObject data) {
        JSONObject inst = find(data, q.get("idInstalacion"));
        return new Reply(inst == null ? 404 : 200, "<html><body><h1>" + title + "</h1><p>"
                + (inst == null ? "" : inst.optString("Nombre")) + "</p></body></html>", "text/html; charset=utf-8");
    }
}
