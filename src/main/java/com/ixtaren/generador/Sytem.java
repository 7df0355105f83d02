/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixtaren.generador;

public class Sytem {
}
