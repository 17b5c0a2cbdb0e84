// Stand-in for the app's API server, for tests and manual tries; NOT the real server.
// ClassEndpoints: an installation's collective classes of the week and their images, answered
// from data().getJSONObject("classes") (file data/classes.json: installation id -> its classes,
// each on a weekday 1-7) and the PNG files those classes name under data/.
package stubs;

import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClassEndpoints {
    private static final String[] DIAS = {"Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sabado", "Domingo"};

    private ClassEndpoints() {
    }

    static void register(ApiServer s) {
        s.route("ActividadesColectivas/GetClasesSemana", ClassEndpoints::week);
        s.route("ActividadesColectivas/GetImagenActividadColectiva", ClassEndpoints::image);
    }

    private static JSONArray classes(JSONObject data, String idInstalacion) {
        JSONObject all = data.optJSONObject("classes");
        JSONArray list = all == null || idInstalacion == null ? null : all.optJSONArray(idInstalacion.trim());
        return list == null ? new JSONArray() : list;
    }

    /**
     * ?idInstalacion=N&secretKey=K : the seven days, Monday first, each {"Dia", "Clases": [{"IDActividad",
     * "Nombre", "HoraInicio", "HoraFin", "VersionImagen"}]}; "VersionImagen" is null for a class without image.
     */
    static Reply week(Map<String, String> q, JSONObject data) throws Exception {
        String id = q.get("idInstalacion");
        if (!Signer.valid(q.get("secretKey"), id)) {
            return Reply.status(401, "");
        }
        JSONArray all = classes(data, id);
        JSONArray week = new JSONArray();
        for (int day = 1; day <= 7; day++) {
            JSONArray ofDay = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i);
                if (c.optInt("DiaSemana") == day) {
                    ofDay.put(new JSONObject()
                            .put("IDActividad", c.getInt("IDActividad"))
                            .put("Nombre", c.optString("Nombre"))
                            .put("HoraInicio", c.optString("HoraInicio"))
                            .put("HoraFin", c.optString("HoraFin"))
                            .put("VersionImagen", c.has("Imagen") ? c.optString("VersionImagen", "1") : JSONObject.NULL));
                }
            }
            week.put(new JSONObject().put("Dia", DIAS[day - 1]).put("Clases", ofDay));
        }
        return Reply.json(week);
    }

    /** ?id=A&idInstalacion=N : the activity's PNG as a quoted base64 string; 404 when it has none. */
    static Reply image(Map<String, String> q, JSONObject data) throws Exception {
        JSONArray all = classes(data, q.get("idInstalacion"));
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (String.valueOf(c.optInt("IDActividad")).equals(q.get("id")) && c.has("Imagen")) {
                byte[] png = Files.readAllBytes(ApiServer.dataDir().resolve(c.getString("Imagen")));
                return Reply.json("\"" + Base64.getEncoder().encodeToString(png) + "\"");
            }
        }
        return Reply.status(404, "");
    }
}
