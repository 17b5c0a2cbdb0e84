/*
 * Holds an installation's configuration and moves it between the server's JSON, the stored JSON
 * copy and a Parcel. parse treats each field's current value as the fallback, so a JSON object
 * without some keys changes only the keys it has. toJson writes the same keys parse reads, and
 * writeToParcel and CREATOR both go through that JSON string. The lastUpdate flag decides which
 * version getConfigVersion reports.
 */
package com.alralia.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuracion de una instalacion tal como la envia el servidor (objeto "Configuracion" de
 * GetConfiguracionInstalacionApp). toJson escribe el mismo formato que lee parse, asi que la copia
 * guardada en "AppPrefs" se vuelve a cargar con parse.
 */
public class InstallationConfig implements Parcelable {

    /**
     * Stays -1 until parse finds "IDInstalacion" or setInstallationId is called.
     */
    private int installationId = -1;
    /**
     * Kept as text; getVersion converts it, so this must hold digits when that getter is used.
     */
    private String version = "0";
    /** "0" marks a configuration whose files are not all downloaded. */
    private String lastUpdate = "1";
    private String installationName = "";
    private String chainName = "";
    private int chainId = 0;
    private String apiHost = "";
    /**
     * The three colour defaults are valid for Color.parseColor, which the colour getters call on
     * every read.
     */
    private String barColor = "#1565C0";
    private String textColor = "#FFFFFF";
    private String linkColor = "#0D47A1";
    private String registerUrl = "";
    private String recoverPasswordUrl = "";
    private boolean centeredButtons = false;
    private int iconIndex = 1;
    private boolean collectiveClasses = false;
    private String firstDownloadText = "";
    private String chainDownloadText = "";
    /**
     * Read and written as ints ("EsAppIndependiente", "EsAppIndependienteCadena"), not as
     * booleans.
     */
    private int independent = 0;
    private int independentChain = 0;
    /**
     * Each list is replaced whole by readList when its key is present, never merged.
     */
    private ArrayList<String> imageVersions = new ArrayList<>();
    private ArrayList<String> logoVersions = new ArrayList<>();
    private ArrayList<String> stringsVersions = new ArrayList<>();
    private ArrayList<String> iconVersions = new ArrayList<>();

    public InstallationConfig() {
    }

    /**
     * Example: on a fresh object, parsing {"Version":"5"} sets version to "5" and leaves barColor
     * at "#1565C0" and installationId at -1. The opt calls never throw, so a JSONException can
     * only come from readList.
     */
    public void parse(JSONObject json) throws JSONException {
        installationId = json.optInt("IDInstalacion", installationId);
        version = json.optString("Version", version);
        lastUpdate = json.optString("UltimaActualizacion", lastUpdate);
        installationName = json.optString("NombreInstalacion", installationName);
        chainName = json.optString("NombreCadena", chainName);
        chainId = json.optInt("IDCadena", chainId);
        apiHost = json.optString("Servidor", apiHost);
        barColor = json.optString("ColorBarra", barColor);
        textColor = json.optString("ColorTexto", textColor);
        linkColor = json.optString("ColorEnlace", linkColor);
        registerUrl = json.optString("URLAlta", registerUrl);
        recoverPasswordUrl = json.optString("URLRecordarContrasena", recoverPasswordUrl);
        centeredButtons = json.optBoolean("BotonesCentrados", centeredButtons);
        iconIndex = json.optInt("IndiceIcono", iconIndex);
        collectiveClasses = json.optBoolean("ClasesColectivas", collectiveClasses);
        firstDownloadText = json.optString("TextoPrimeraDescarga", firstDownloadText);
        chainDownloadText = json.optString("TextoDescargaCadena", chainDownloadText);
        independent = json.optInt("EsAppIndependiente", independent);
        independentChain = json.optInt("EsAppIndependienteCadena", independentChain);
        imageVersions = readList(json, "VersionesImagenes", imageVersions);
        logoVersions = readList(json, "VersionesLogos", logoVersions);
        stringsVersions = readList(json, "VersionesTextos", stringsVersions);
        iconVersions = readList(json, "VersionesIconos", iconVersions);
    }

    /**
     * An absent key, or one whose value is not an array, returns the current list object itself.
     * Otherwise a new list is built, so an empty array clears the versions and the old list is no
     * longer shared.
     */
    private static ArrayList<String> readList(JSONObject json, String key, ArrayList<String> current) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        if (array == null)
            return current;
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getString(i));
        return list;
    }

    /**
     * Uses the exact key names parse reads, so parse(new JSONObject(toJson())) restores every
     * field. A field added here needs the matching line in parse. If building fails, "{}" is
     * returned, and parsing it changes nothing.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("IDInstalacion", installationId);
            json.put("Version", version);
            json.put("UltimaActualizacion", lastUpdate);
            json.put("NombreInstalacion", installationName);
            json.put("NombreCadena", chainName);
            json.put("IDCadena", chainId);
            json.put("Servidor", apiHost);
            json.put("ColorBarra", barColor);
            json.put("ColorTexto", textColor);
            json.put("ColorEnlace", linkColor);
            json.put("URLAlta", registerUrl);
            json.put("URLRecordarContrasena", recoverPasswordUrl);
            json.put("BotonesCentrados", centeredButtons);
            json.put("IndiceIcono", iconIndex);
            json.put("ClasesColectivas", collectiveClasses);
            json.put("TextoPrimeraDescarga", firstDownloadText);
            json.put("TextoDescargaCadena", chainDownloadText);
            json.put("EsAppIndependiente", independent);
            json.put("EsAppIndependienteCadena", independentChain);
            // Each version list is written as a JSON array of its strings, the form readList
            // expects.
            json.put("VersionesImagenes", new JSONArray(imageVersions));
            json.put("VersionesLogos", new JSONArray(logoVersions));
            json.put("VersionesTextos", new JSONArray(stringsVersions));
            json.put("VersionesIconos", new JSONArray(iconVersions));
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** The version to ask the server for: "0" while the stored files are incomplete. */
    public String getConfigVersion() {
        // With version "7", lastUpdate "0" gives "0" and lastUpdate "1" gives "7".
        return "0".equals(lastUpdate) ? "0" : version;
    }

    /** The version of this configuration as the server numbered it. */
    public int getVersion() {
        // Integer.parseInt throws NumberFormatException on a non-numeric version, for example an
        // empty string.
        return Integer.parseInt(version);
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getInstallationId() {
        return installationId;
    }

    public void setInstallationId(int installationId) {
        this.installationId = installationId;
    }

    public String getInstallationName() {
        return installationName;
    }

    public String getNombreCadena() {
        return chainName;
    }

    public int getIdCadena() {
        return chainId;
    }

    public String getApiHost() {
        return apiHost;
    }

    /**
     * Sets the same field that getApiHost returns and that "Servidor" fills.
     */
    public void setApiUrl(String apiHost) {
        this.apiHost = apiHost;
    }

    public int getColorBarra() {
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
        // for any other text, such as a malformed value from the server.
        return Color.parseColor(barColor);
    }

    public int getColorTexto() {
        return Color.parseColor(textColor);
    }

    public int getLinkColor() {
        return Color.parseColor(linkColor);
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public String getUrlRecordarContrasena() {
        return recoverPasswordUrl;
    }

    public boolean isBotonesCentrados() {
        return centeredButtons;
    }

    public int getIndiceIcono() {
        return iconIndex;
    }

    public boolean tieneClasesColectivas() {
        return collectiveClasses;
    }

    public String getFirstDownloadText() {
        return firstDownloadText;
    }

    public String getChainDownloadText() {
        return chainDownloadText;
    }

    public void setIndependent(int independent) {
        this.independent = independent;
    }

    public void setIndependentChain(int independentChain) {
        this.independentChain = independentChain;
    }

    /**
     * Returns the live list, so changes made through it change this configuration and what toJson
     * writes.
     */
    public ArrayList<String> getImageVersions() {
        return imageVersions;
    }

    public void setImageVersions(ArrayList<String> imageVersions) {
        this.imageVersions = imageVersions;
    }

    public ArrayList<String> getLogoVersions() {
        return logoVersions;
    }

    public void setLogoVersions(ArrayList<String> logoVersions) {
        this.logoVersions = logoVersions;
    }

    public ArrayList<String> getStringsVersions() {
        return stringsVersions;
    }

    public void setStringsVersions(ArrayList<String> stringsVersions) {
        this.stringsVersions = stringsVersions;
    }

    public ArrayList<String> getIconVersions() {
        return iconVersions;
    }

    public void setIconVersions(ArrayList<String> iconVersions) {
        this.iconVersions = iconVersions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole configuration travels as one JSON string, so the parcel format follows toJson
        // and parse rather than a field-by-field layout.
        dest.writeString(toJson());
    }

    public static final Creator<InstallationConfig> CREATOR = new Creator<InstallationConfig>() {
        @Override
        public InstallationConfig createFromParcel(Parcel in) {
            // Starts from the defaults and applies the parcelled JSON. If the text does not parse,
            // the JSONException is swallowed and a default configuration comes back.
            InstallationConfig config = new InstallationConfig();
            try {
                config.parse(new JSONObject(in.readString()));
            } catch (JSONException ignored) {
            }
            return config;
        }

        @Override
        public InstallationConfig[] newArray(int size) {
            return new InstallationConfig[size];
        }
    };
}
