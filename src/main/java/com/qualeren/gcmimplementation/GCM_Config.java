package com.qualeren.gcmimplementation;

/**
 * Clase de Configuracion
 */
public class GCM_Config {

    // URL del sitio web
    public static final String BASE_URL = "https://www.push-server.example/appandroid/";

    // direccion donde se hara el registro de aparatos
    public static final String REGISTRATION_URL = "registerGCM.php";

    // ID del proyecto para GCM
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    // ID de esta aplicacion
    public static final String APP_TYPE = "PUSH_CAT_DELETE";
}
