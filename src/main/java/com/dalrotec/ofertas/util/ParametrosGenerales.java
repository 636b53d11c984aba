/*
 * Holds constants shared across the plugin: the offer status codes that OfferUtil writes to the st
 * field in Firebase, timeout values, date formatters and an environment selector.
 */
package com.dalrotec.ofertas.util;

import java.text.SimpleDateFormat;

public class ParametrosGenerales {

    /**
     *REGLAS DE NEGOCIO
     *
     */

    /*ESTADOS DE OFERTA EN FIREBASE*/
    public static final long OFERTA_ACTIVA = 2;
    /**
     * disableOffer writes OFERTA_INACTIVA and blockOffer writes OFERTA_BLOQUEADA, while
     * enableOffer and updatePublicity write OFERTA_ACTIVA.
     */
    public static final long OFERTA_INACTIVA = 4;
    public static final long OFERTA_COMPLETA = 5;
    public static final long OFERTA_BLOQUEADA = 6;

    public static final String STATUS_CAMPANIA = "2";

    public static final int SMALL_TIMEOUT = 45000;
    public static final int SMALL_TIMEOUT_2 = 90000;
    public static final int SMALL_TIMEOUT_3 = 30000;
    public static final int MEDIUM_TIMEOUT = 300000;
    public static final int BIG_TIMEOUT = 900000;

    /*
    ****************************************
    * FORMATOS PARA MANIPULAR FECHAS       *
    ****************************************
    * */

    public static final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Same pattern as f.
     */
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat fh = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat fhs = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat f1 = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat fh1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static final SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    public static final SimpleDateFormat f2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Uses a two-digit year.
     */
    public static final SimpleDateFormat f3 = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
    /**
     * The quoted 'Z' is a literal, so no time zone is parsed or printed; values use the
     * formatter's default zone.
     */
    public static final SimpleDateFormat f4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    public static final SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("HH:mm:ss");


    /*
    *********************************************
    * AMBIENTES DE DESARROLLO EN EL SISTEMA *
    *********************************************
    * */

    public static final int DESARROLLO = 0;
    public static final int SEMIPRODUCCION = 1;
    public static final int PRODUCCION = 2;

    /**
     * Selects one of the three environment codes above; it is a compile-time constant, so changing
     * it needs a rebuild.
     */
    public static final int currentType = SEMIPRODUCCION;
}
