/*
 * Checks Convertir on amounts that cover each grouping path, apocope, the words cero and cien,
 * half-up cents from exact decimal text, and upper-case output.
 */
package com.ixtaren.Helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumeroLetrasTest {
    private final NumeroLetras numeroLetras = new NumeroLetras();

    @Test
    void convierteMontosEnLetras() {
        assertEquals("setenta y nueve 10/100 dólares", numeroLetras.Convertir("79.1", false));
        assertEquals("mil doscientos cincuenta 05/100 dólares", numeroLetras.Convertir("1250.05", false));
        assertEquals("cero 50/100 dólares", numeroLetras.Convertir("0.5", false));
        assertEquals("cien 00/100 dólares", numeroLetras.Convertir("100.0", false));
        assertEquals("ciento uno 00/100 dólares", numeroLetras.Convertir("101.0", false));
        assertEquals("quinientos dieciséis 00/100 dólares", numeroLetras.Convertir("516.0", false));
        assertEquals("setecientos veintidós 00/100 dólares", numeroLetras.Convertir("722.0", false));
        assertEquals("novecientos treinta y uno 00/100 dólares", numeroLetras.Convertir("931.0", false));
        // Both apocope paths are covered: 21 thousands becomes "veintiún mil", while the final 21
        // stays "veintiuno" because the last group is written without apocope.
        assertEquals("veintiún mil veintiuno 00/100 dólares", numeroLetras.Convertir("21021.0", false));
        assertEquals("un millón 00/100 dólares", numeroLetras.Convertir("1000000.0", false));
        assertEquals("dos millones mil 00/100 dólares", numeroLetras.Convertir("2001000.0", false));
        assertEquals("doce millones trescientos cuarenta y cinco mil seiscientos setenta y ocho 90/100 dólares",
                numeroLetras.Convertir("1.23456789E7", false));
        // The largest amount has twelve integer digits, so the count of millions itself goes
        // through miles and centenas.
        assertEquals("novecientos noventa y nueve mil novecientos noventa y nueve millones novecientos noventa y nueve"
                + " mil novecientos noventa y nueve 99/100 dólares", numeroLetras.Convertir("9.9999999999999E11", false));
        // Centavos half-up, also on sums that Double leaves unrounded
        assertEquals("treinta 30/100 dólares", numeroLetras.Convertir("30.299999999999997", false));
        // Read as exact decimal text, 2.675 is a true half and rounds up to 68 cents.
        assertEquals("dos 68/100 dólares", numeroLetras.Convertir("2.675", false));
        // 99.994 rounds down to 99.99, and the true flag upper-cases the accented letters too.
        assertEquals("NOVENTA Y NUEVE 99/100 DÓLARES", numeroLetras.Convertir("99.994", true));
    }
}
