/*
 * Spells an amount in Spanish words followed by its cents as NN/100 and "dólares". Convertir
 * rounds to cents, millones and miles split off the millions and thousands, centenas writes each
 * group under a thousand from the three tables, and unir joins the pieces.
 */
package com.ixtaren.Helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Escribe un monto en letras para resumen.totalLetras: 79.1 da "setenta y nueve 10/100 dólares".
 */
public class NumeroLetras {
    /**
     * Every value under thirty, the twenties included, is read whole from here; index 0 is empty,
     * so a round hundred adds nothing.
     */
    private static final String[] UNIDADES = {"", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete",
            "ocho", "nueve", "diez", "once", "doce", "trece", "catorce", "quince", "dieciséis", "diecisiete",
            "dieciocho", "diecinueve", "veinte", "veintiuno", "veintidós", "veintitrés", "veinticuatro",
            "veinticinco", "veintiséis", "veintisiete", "veintiocho", "veintinueve"};
    private static final String[] DECENAS = {"", "", "", "treinta", "cuarenta", "cincuenta", "sesenta", "setenta",
            "ochenta", "noventa"};
    private static final String[] CENTENAS = {"", "ciento", "doscientos", "trescientos", "cuatrocientos",
            "quinientos", "seiscientos", "setecientos", "ochocientos", "novecientos"};

    /**
     * numero es el texto de un Double ("292.5", "1.23456789E7"); se redondea a centavos antes de
     * escribirlo.
     */
    public String Convertir(String numero, boolean mayusculas){
        // BigDecimal keeps the exact decimal value of the text, so "2.675" is a true half and
        // rounds up to 2.68.
        BigDecimal monto = new BigDecimal(numero).setScale(2, RoundingMode.HALF_UP);
        long entero = monto.longValue();
        // Cents come from the rounded fraction: 79.10 leaves 0.10, which moves two places to 10.
        int centavos = monto.remainder(BigDecimal.ONE).movePointRight(2).intValue();
        // Zero is spelled on its own because millones(0) yields an empty string.
        String letras = (entero == 0 ? "cero" : millones(entero)) + " " + String.format("%02d", centavos) + "/100 dólares";
        return mayusculas ? letras.toUpperCase(Locale.ROOT) : letras;
    }

    private String millones(long numero){
        long millones = numero / 1000000;
        // Counts above one keep apocope, so 21 millions reads "veintiún millones".
        String letras = millones == 0 ? "" : millones == 1 ? "un millón" : miles(millones, true) + " millones";
        return unir(letras, miles(numero % 1000000, false));
    }

    /**
     * apocope escribe "un" en lugar de "uno" al final, como se dice delante de millones.
     */
    private String miles(long numero, boolean apocope){
        int miles = (int) (numero / 1000);
        String letras = miles == 0 ? "" : miles == 1 ? "mil" : centenas(miles, true) + " mil";
        return unir(letras, centenas((int) (numero % 1000), apocope));
    }

    private String centenas(int numero, boolean apocope){
        int decenas = numero % 100;
        // Exactly 100 is "cien"; 101 to 199 take "ciento" from the table.
        String letras = numero == 100 ? "cien" : CENTENAS[numero / 100];
        String resto = decenas < 30 ? UNIDADES[decenas]
                : DECENAS[decenas / 10] + (decenas % 10 > 0 ? " y " + UNIDADES[decenas % 10] : "");
        // A trailing "uno" loses its last letter ("treinta y un"), and "veintiuno" becomes
        // "veintiún".
        if(apocope && resto.endsWith("uno")){
            resto = resto.equals("veintiuno") ? "veintiún" : resto.substring(0, resto.length() - 1);
        }
        return unir(letras, resto);
    }

    private String unir(String primero, String segundo){
        // Empty parts are skipped, so no doubled or trailing spaces appear, as in 2001000, which
        // reads "dos millones mil".
        if(primero.isEmpty()) return segundo;
        return segundo.isEmpty() ? primero : primero + " " + segundo;
    }
}
