// Stand-in for the app's API server, for tests and manual tries; NOT the real server.
// ConfigEndpoints: an installation's configuration, its images and its strings.json, answered from
// data().getJSONObject("configs") (file data/configs.json, keyed by IDInstalacion; the PNG files
// are in data/images). Per installation: "Configuracion" (what the app stores; "Version" is the
// current one), "Imagenes" (image number -> PNG file, "*" for any other number, "" for none),
// "Textos" (strings.json), and the optional flags "Reiniciar" (199), "ActualizacionApp"
// (100/101/102) and "AppPropiaAndroid" (308). Disabled installations are "Activa": false in
// installations.json.
package stubs;

import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class ConfigEndpoints {
    private ConfigEndpoints() {
    }

    static void register(ApiServer s) throws Exception {
        s.route("InstalacionesApp/GetConfiguracionInstalacionApp", ConfigEndpoints::config);
        s.route("RecuperarImagenesPersonalizacion/GetImagenPersonalizada", ConfigEndpoints::image);
        // The installation id is part of the strings.json path: one route per id in the file.
        Iterator<String> ids = new JSONObject(Files.readString(ApiServer.dataDir().resolve("configs.json"))).keys();
        while (ids.hasNext()) {
            String id = ids.next();
            s.route("/Personalizaciones/" + id + "/Idiomas/strings.json", (q, data) -> strings(id, data));
        }
    }

    /**
     * ?secretKey=K&versionConfiguracion=V&idInstalacion=N : {"Code": C, "Configuracion": {...}}.
     * C: 110 unknown, 403 disabled, then the flags, then 200 when V is the current Version, else 201.
     */
    static Reply config(Map<String, String> q, JSONObject data) throws Exception {
        String id = q.get("idInstalacion");
        if (!Signer.valid(q.get("secretKey"), id)) {
            return Reply.status(401, "");
        }
        JSONObject inst = InstallationEndpoints.find(data, id);
        JSONObject entry = inst == null ? null : data.getJSONObject("configs").optJSONObject(id.trim());
        if (inst != null && !inst.optBoolean("Activa", true)) {
            return Reply.json(new JSONObject().put("Code", 403));
        }
        if (entry == null) {
            return Reply.json(new JSONObject().put("Code", 110));
        }
        JSONObject conf = new JSONObject(entry.getJSONObject("Configuracion").toString())
                .put("IDInstalacion", inst.getInt("IDInstalacion"))
                .put("Servidor", "localhost:" + Integer.getInteger("stubs.port", 8443));
        int code;
        if (entry.optBoolean("Reiniciar")) {
            code = 199;
        } else if (entry.optInt("ActualizacionApp") > 0) {
            code = entry.getInt("ActualizacionApp");
        } else if (!entry.optString("AppPropiaAndroid").isEmpty()) {
            code = 308;
            conf.put("Configuracion", new JSONObject().put("AppPropiaAndroid", entry.getString("AppPropiaAndroid")));
        } else {
            code = conf.getString("Version").equals(q.get("versionConfiguracion")) ? 200 : 201;
        }
        return Reply.json(new JSONObject().put("Code", code).put("Configuracion", conf));
    }

    /** ?idInstalacion=N&imagen=I&secretKey=K : the PNG in base64, empty when the installation has none, 404 when its file is missing. */
    static Reply image(Map<String, String> q, JSONObject data) throws Exception {
        String id = q.get("idInstalacion");
        if (!Signer.valid(q.get("secretKey"), id)) {
            return Reply.status(401, "");
        }
        JSONObject entry = data.getJSONObject("configs").optJSONObject(String.valueOf(id).trim());
        JSONObject images = entry == null ? null : entry.optJSONObject("Imagenes");
        String n = q.get("imagen");
        String file = images == null ? "" : images.has(n) ? images.getString(n) : images.optString("*");
        if (file.isEmpty()) {
            return Reply.text("");
        }
        if (!Files.exists(ApiServer.dataDir().resolve("images").resolve(file))) {
            return Reply.status(404, "");
        }
        byte[] png = Files.readAllBytes(ApiServer.dataDir().resolve("images").resolve(file));
        return Reply.text(Base64.getEncoder().encodeToString(png));
    }

    /** /Personalizaciones/{id}/Idiomas/strings.json : the installation's labels by language, 404 without. */
    static Reply strings(String id, JSONObject data) throws Exception {
        JSONObject entry = data.getJSONObject("configs").optJSONObject(id);
        JSONObject texts = entry == null ? null : entry.optJSONObject("Textos");
        return texts == null ? Reply.status(404, "") : Reply.json(texts);
    }
}
