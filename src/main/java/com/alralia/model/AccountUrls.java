package com.alralia.model;

/**
 * URLs de alta y de recuperacion de contrasena de la instalacion (RecuperarDatosApp/GetDatosInstalacion).
 */
public class AccountUrls {
    public String registrationUrl;
    public String remindPasswordUrl;
}
