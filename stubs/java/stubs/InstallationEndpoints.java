// Stand-in for the app's API server, for tests and manual tries; NOT the real server.
// InstallationEndpoints: the endpoints of the app's first screen (installation code entry),
// answered from data().getJSONArray("installations") (file data/installations.json).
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
}
