/*
 * Maps Spanish weekday names to the numbers 1 (Domingo) to 7 (Sabado) and back; OfferLimitTask
 * uses the number-to-name direction to name its database nodes.
 */
package com.dalrotec.ofertas.util;

public class LimitUtil {

    //Evaluar dia de la semana y devolver un entero
    public static int evaluateDay(String day){
        // Unknown names give 0. Case is ignored but accents are not, so MIERCOLES gives 4 while
        // Miércoles gives 0, and a null day throws NullPointerException.
        int value = 0;
        if(day.equalsIgnoreCase("Domingo")){
            value = 1;
        }
        if(day.equalsIgnoreCase("Lunes")){
            value = 2;
        }
        if(day.equalsIgnoreCase("Martes")){
            value = 3;
        }
        if(day.equalsIgnoreCase("Miercoles")){
            value = 4;
        }
        if(day.equalsIgnoreCase("Jueves")){
            value = 5;
        }
        if(day.equalsIgnoreCase("Viernes")){
            value = 6;
        }
        if(day.equalsIgnoreCase("Sabado")){
            value = 7;
        }
        return value;
    }

    //Evaluar número de dia de la semana y devolver su nombre
    public static String evaluateNumberDay(int day){
        // Any number outside 1 to 7 gives null.
        String value = null;
        if(day == 1){
            value = "Domingo";
        }
        if(day == 2){
            value = "Lunes";
        }
        if(day == 3){
            value = "Martes";
        }
        if(day == 4){
            value = "Miercoles";
        }
        if(day == 5){
            value = "Jueves";
        }
        if(day == 6){
            value = "Viernes";
        }
        if(day == 7){
            value = "Sabado";
        }
        return value;
    }

}
