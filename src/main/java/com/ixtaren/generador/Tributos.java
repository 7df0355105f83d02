/*
 * Recomputes the amount of each tax entry attached to one JSON line item and compares it with the
 * monto that entry carries, recording missing fields, mismatches and thrown errors in the
 * inherited errores map. One instance serves one item: the constructor fixes the item node, its
 * taxable base and its position, and the caller sets indexTributo before it passes each tax node
 * to the calcularTributo method for that code. Most methods add their computed amount into the
 * tributos map under the entry's codigo, so repeated codes on one item sum up. calcularTributoA8,
 * 57, 90 and A6 instead build a separate line map through nuevoItem, store it in newTributo and
 * return true. A false return covers both an accumulated tax and a rejected entry, so errores is
 * what tells them apart.
 */
package com.ixtaren.generador;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the state for one item across several tax calculations: the running totals per code, the
 * most recently built extra line and the flag that the last calculation set. The parent class
 * supplies errores, tipoDte and the formatting, comparison, decimal and catalog helpers used
 * throughout.
 */
public class Tributos extends GeneradorJson {
    /**
     * Line map that nuevoItem builds for the four item-generating codes. Each such call replaces
     * the previous map, so a caller has to read it after a true return and before the next
     * generating call.
     */
    public Map<String, Object> newTributo;

    /**
     * Taxable base of the item. The percentage-of-base codes and the differential codes, which
     * subtract a suggested total from it, both read it, and no method here changes it.
     */
    public Double baseImponible;
    /**
     * Running total per tax codigo for this item. Each accumulating method reads the current
     * total, treats a missing key as 0.00, adds its own rounded amount and writes the sum back.
     * Two entries with code 59 on a base of 100.00 therefore leave 10.00 under "59".
     */
    public Map<String, Double> tributos = new HashMap<String, Double>();
    /**
     * Position of the item. It appears in every errores key and is copied into numItem of any
     * generated line.
     */
    public Integer index;
    /**
     * Set at the start of each calculation: true for codes that create a separate line, false for
     * codes that accumulate. It is the value returned on success. An early false return leaves it
     * at whatever the method set on entry.
     */
    public boolean generaItem;
    /**
     * JSON node of the line being taxed. The unit-22 codes read its unidad_medida, and the
     * differential codes read its cantidad.
     */
    public JsonNode item;
    /**
     * Position of the current tax entry within the item. The constructor does not set it, and it
     * is used only to build message keys, so if the caller never assigns it those keys contain the
     * text "null".
     */
    public Integer indexTributo;

    /**
     * Stores the item, its base and its position. tributos starts empty, and newTributo and
     * indexTributo stay null until a calculation or the caller fills them.
     */
    public Tributos(JsonNode item, Double baseImponible, Integer index) {
        this.item = item;
        this.baseImponible = baseImponible;
        this.index = index;
    }

    /**
     * Checks a tax entry at 13 percent of the base. For a base of 250.00 the computed amount is
     * 32.50. If monto does not match it within tolerance, validarMonto records the mismatch, but
     * the method still adds 32.50 to the code's running total and returns false, the value of
     * generaItem.
     */
    public boolean calcularTributo20(JsonNode tributo) {
        try {
            // Reset before anything else, so that the success path reports an accumulated tax and
            // not a new line.
            this.generaItem = false;
            // The previous total is read before the field checks run. A code seen for the first
            // time has no key yet, and the null that comes back becomes 0.00 just below.
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            // Arrays.asList returns a fixed-size list, so set works but add would throw. Every
            // slot starts true and is overwritten by one isNull result, and all the checks run
            // before the list is tested, so isNull is called for each field rather than stopping
            // at the first one that fails.
            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            // A false from isNull on either field ends the call before tributos is touched.
            if (camposValidos.contains(false))
                return false;

            // The amount is rounded to two decimals before the comparison and before it joins the
            // total, so the stored sum is built from rounded parts. For example, 0.13 times 99.99
            // is 12.9987 and is kept as 13.00.
            Double valorCalculado = formatDouble(baseImponible * 0.13, 2);
            // validarMonto neither throws nor returns a flag, so a mismatch does not stop the
            // total from being updated below.
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            // Summing and rounding again keeps the stored total at two decimals. An existing 13.00
            // plus a new 13.00 gives 26.00 under the same key.
            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            // The key is the codigo text of the entry itself, so the total lands under whatever
            // code the caller sent, not under a name fixed by this method.
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            // Any runtime error inside the try ends here with an errores entry for this item and
            // tax position and a false return.
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same accumulating flow with a rate of zero, so the computed amount is 0.00 for any base. A
     * nonzero monto is reported as a mismatch. Because the put still runs, the code's total is
     * created at 0.00 when it is absent.
     */
    public boolean calcularTributoC3(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            if (camposValidos.contains(false))
                return false;

            // Multiplying by zero gives 0.0 even for a very large base. The result is still passed
            // through formatDouble, so the stored total has the same form as the other codes.
            Double valorCalculado = formatDouble(baseImponible * 0, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Accumulates 5 percent of the base. A base of 80.00 gives 4.00, which is added to any earlier
     * total for the same codigo.
     */
    public boolean calcularTributo59(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            if (camposValidos.contains(false))
                return false;

            // Computed from the base alone: a base of 123.45 gives 6.1725, kept as 6.17, and any
            // quantity on the item plays no part.
            Double valorCalculado = formatDouble(baseImponible * 0.05, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Fixed charge of 7.00 per unit of cantidad_gravable, independent of the base: 3 units give
     * 21.00. The unit count comes from the tax entry, not from the item's cantidad.
     */
    public boolean calcularTributo71(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            // Three required fields here. cantidad_gravable is checked because the amount depends
            // on it alone.
            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("cantidad_gravable"),
                    "item " + index + " tributo " + indexTributo + ": cantidad_gravable"));
            if (camposValidos.contains(false))
                return false;

            // Jackson's asDouble returns 0.0 for a value it cannot convert, which makes the
            // computed amount 0.00. Such input therefore shows up as a monto mismatch and not as
            // an exception.
            Double valorCalculado = formatDouble(7.00 * tributo.get("cantidad_gravable").asDouble(), 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            // A fractional quantity flows through unchanged: 2.5 units give 17.50, and that is
            // what is added to the running total.
            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Per-unit charge of 0.20 that also requires the item's unidad_medida to be 22. At that unit,
     * 15 units give 3.00.
     */
    public boolean calcularTributoD1(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("cantidad_gravable"),
                    "item " + index + " tributo " + indexTributo + ": cantidad_gravable"));
            if (camposValidos.contains(false))
                return false;

            // The unit test reads unidad_medida from the item, not from the tax entry, and runs
            // only after the three fields have passed. Any other unit records an error under the
            // codigo key and returns before tributos is touched.
            if (item.get("unidad_medida").asInt() != 22) {
                errores.put("item " + index + " tributo " + indexTributo + ": codigo",
                        "El tributo D1 solo aplica para unidad de medida 22");
                return false;
            }

            // Only cantidad_gravable matters here, not the base: 0.20 times 2.345 is 0.469, kept
            // as 0.47.
            Double valorCalculado = formatDouble(0.20 * tributo.get("cantidad_gravable").asDouble(), 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same unit-22 gate as calcularTributoD1, with a rate of 0.10 per unit, so 15 units give 1.50.
     */
    public boolean calcularTributoC8(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("cantidad_gravable"),
                    "item " + index + " tributo " + indexTributo + ": cantidad_gravable"));
            if (camposValidos.contains(false))
                return false;

            // As in the D1 code, the gate is tested after the field checks, so an item with a
            // different unit but missing fields stops at the field checks first.
            if (item.get("unidad_medida").asInt() != 22) {
                errores.put("item " + index + " tributo " + indexTributo + ": codigo",
                        "El tributo D1 solo aplica para unidad de medida 22");
                return false;
            }

            // Only the per-unit rate differs from the D1 computation. The result is still
            // accumulated under the entry's codigo.
            Double valorCalculado = formatDouble(0.10 * tributo.get("cantidad_gravable").asDouble(), 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Builds a separate line for a tax derived from two reference prices instead of adding to
     * tributos. It needs five fields and unidad_medida 22. It takes a small share of the public
     * reference price after two fixed deductions and multiplies that per-unit figure by
     * cantidad_gravable; the result goes into newTributo through nuevoItem, and the method returns
     * true.
     */
    public boolean calcularTributoA8(JsonNode tributo) {
        try {
            // Set to true first, so success returns true. The early false returns below do not
            // reset the field.
            this.generaItem = true;

            // Five slots, one for each required field, including both reference prices.
            List<Boolean> camposValidos = Arrays.asList(true, true, true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("cantidad_gravable"),
                    "item " + index + " tributo " + indexTributo + ": cantidad_gravable"));
            camposValidos.set(3, isNull(tributo.get("precio_ref_barril"),
                    "item " + index + " tributo " + indexTributo + ": precio_ref_barril"));
            camposValidos.set(4, isNull(tributo.get("precio_ref_publico"),
                    "item " + index + " tributo " + indexTributo + ": precio_ref_publico"));
            if (camposValidos.contains(false))
                return false;

            // The same unit-22 requirement as the D1 and C8 codes, checked against the item's own
            // unidad_medida.
            if (item.get("unidad_medida").asInt() != 22) {
                errores.put("item " + index + " tributo " + indexTributo + ": codigo",
                        "El tributo D1 solo aplica para unidad de medida 22");
                return false;
            }

            // Both prices are rounded to two decimals before the band test, so a barrel price of
            // 50.004 counts as 50.00 and gets the larger share.
            Double ref_barril = formatDouble(tributo.get("precio_ref_barril").asDouble(), 2);
            Double ref_publico = formatDouble(tributo.get("precio_ref_publico").asDouble(), 2);

            // The two fixed deductions are subtracted without rounding again. A public price of
            // 4.30 becomes about 4.00, and the tiny binary error disappears at the next
            // formatDouble.
            ref_publico = ref_publico - 0.10 - 0.20;

            // The share depends on the barrel price band: up to 50.00 gives 0.010, above 50.00 up
            // to 70.00 gives 0.005, and above 70.00 it stays 0.0. In that last band the amount is
            // 0.00, and only a zero monto matches.
            Double porcentaje = 0.0;
            if (ref_barril <= 50.00)
                porcentaje = 0.010;
            else if (ref_barril > 50.00 && ref_barril <= 70.00)
                porcentaje = 0.005;

            // The per-unit amount is rounded before it is multiplied by the quantity, so rounding
            // happens twice. Barrel 45.00 and public 4.30 give 4.00 times 0.010 = 0.04, and 100
            // units give 4.00. With barrel 60.00 the share is 0.005, the per-unit amount is 0.02
            // and 100 units give 2.00.
            Double valorCalculado = porcentaje * ref_publico;
            valorCalculado = formatDouble(valorCalculado, 2);
            valorCalculado = formatDouble(valorCalculado * tributo.get("cantidad_gravable").asDouble(), 2);

            // A mismatch is recorded, but the line is still built from the computed value and not
            // from monto.
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            // nuevoItem looks the code up in the tributos catalog and applies the document-type
            // adjustments. The map it returns replaces any earlier newTributo.
            this.newTributo = this.nuevoItem(tributo.get("codigo").asText(), valorCalculado);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Builds a separate line whose amount is about 4 percent of the base. It works through a price
     * per 94.5-unit block and the number of such blocks in cantidad_gravable, so the two roundings
     * can move the result a cent away from the plain percentage.
     */
    public boolean calcularTributo57(JsonNode tributo) {
        try {
            this.generaItem = true;
            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("cantidad_gravable"),
                    "item " + index + " tributo " + indexTributo + ": cantidad_gravable"));
            if (camposValidos.contains(false))
                return false;

            // Price scaled to one 94.5-unit block: a base of 100.00 over 100 units gives 94.50. A
            // cantidad_gravable of zero makes this double division yield Infinity or NaN instead
            // of throwing.
            Double precio94Lb = 94.5 * baseImponible / tributo.get("cantidad_gravable").asDouble();
            precio94Lb = formatDouble(precio94Lb, 2);

            // Number of 94.5-unit blocks in the taxable quantity, rounded to two decimals: 189
            // units give 2.00, and 100 units give 1.06 instead of 1.0582.
            Double veces94 = formatDouble(tributo.get("cantidad_gravable").asDouble() / 94.50, 2);

            // 4 percent of the block price times the block count. For base 100.00 and 100 units:
            // 94.50 times 0.04 is 3.78, and 3.78 times 1.06 is 4.0068, kept as 4.01, whereas
            // 100.00 times 0.04 would be 4.00. With 189 units on a base of 189.00 the result is
            // 7.56 either way.
            Double valorCalculado = precio94Lb * 0.04;
            valorCalculado = formatDouble(valorCalculado * veces94, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            // The generated line carries the computed amount, so a monto that differs by that
            // rounding cent is reported, but the line is still built.
            this.newTributo = this.nuevoItem(tributo.get("codigo").asText(), valorCalculado);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Builds a separate line for a percentage of the base that the entry itself supplies in
     * porcentaje_aplicable, expressed out of 100.
     */
    public boolean calcularTributo90(JsonNode tributo) {
        try {
            this.generaItem = true;
            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("porcentaje_aplicable"),
                    "item " + index + " tributo " + indexTributo + ": porcentaje_aplicable"));
            if (camposValidos.contains(false))
                return false;

            // Rounded to two decimals before the upper-bound test, so 100.004 passes as 100.00.
            // Only values above 100 are turned away; zero and negative percentages continue.
            Double porcentaje = formatDouble(tributo.get("porcentaje_aplicable").asDouble(), 2);
            if (porcentaje > 100.00) {
                errores.put("item " + index + " tributo " + indexTributo + ": porcentaje_aplicable",
                        "El porcentaje aplicable no puede ser mayor a 100");
                return false;
            }

            // validaDecimales gets the raw value, not the rounded one. Its outcome is not read
            // here, so the calculation goes on regardless.
            validaDecimales("item " + index + " tributo " + indexTributo + ": porcentaje_aplicable",
                    tributo.get("porcentaje_aplicable").asDouble(), 2);

            // Converted to a fraction: 12.50 becomes 0.125, and a base of 200.00 then gives 25.00.
            porcentaje = porcentaje / 100.00;
            // Kept at eight decimals on the line itself, while validarMonto compares at two. For
            // example, a base of 10.01 at 12.50 gives 1.25125 on the line and 1.25 in the
            // comparison.
            Double valorCalculado = formatDouble(baseImponible * porcentaje, 8);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            this.newTributo = this.nuevoItem(tributo.get("codigo").asText(), valorCalculado);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Builds a separate line for 30 percent of the base, kept at eight decimals. A base of 10.01
     * gives 3.003 on the line and is compared as 3.00.
     */
    public boolean calcularTributoA6(JsonNode tributo) {
        try {
            this.generaItem = true;
            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            if (camposValidos.contains(false))
                return false;

            // Unlike the accumulating 30 percent codes, which cut the value to two decimals, the
            // generated line carries up to eight.
            Double valorCalculado = formatDouble(baseImponible * 0.30, 8);

            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            this.newTributo = this.nuevoItem(tributo.get("codigo").asText(), valorCalculado);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Accumulates 8 percent of the difference between the item's base and the suggested unit price
     * multiplied by the item's cantidad.
     */
    public boolean calcularTributoC5(JsonNode tributo) {
        try {
            this.generaItem = false;
            // The lookup comes first, so an earlier entry with the same codigo on this item is
            // summed with this one.
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            // The decimal check on the suggested price uses a limit of 8, and its outcome is not
            // consulted before the value is used.
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            // The suggested unit price becomes a total for the item using the item's cantidad, not
            // the tax entry's cantidad_gravable: 10.00 at 10 units is 100.00.
            precioSugerido = formatDouble(precioSugerido * item.get("cantidad").asDouble(), 8);

            // Base minus the suggested total. A base of 120.00 leaves 20.00, and 8 percent of that
            // is 1.60. Nothing keeps the difference from going negative, so a base below the
            // suggested total yields a negative amount.
            Double diferencial = formatDouble(baseImponible - precioSugerido, 8);
            Double valorCalculado = formatDouble(diferencial * 0.08, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same differential as calcularTributoC5 at 39 percent: a difference of 20.00 gives 7.80.
     */
    public boolean calcularTributoC6(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            // The item's cantidad again scales the suggested price, at eight decimals: 3.333 at 3
            // units is 9.999.
            precioSugerido = formatDouble(precioSugerido * item.get("cantidad").asDouble(), 8);

            Double diferencial = formatDouble(baseImponible - precioSugerido, 8);
            // The tax rounds at two decimals only at this step. A difference of 10.001 times 0.39
            // is 3.90039, kept as 3.90.
            Double valorCalculado = formatDouble(diferencial * 0.39, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same differential taken at 100 percent, so the tax equals the difference itself: a base of
     * 120.00 minus 100.00 suggested gives 20.00.
     */
    public boolean calcularTributoC7(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            precioSugerido = formatDouble(precioSugerido * item.get("cantidad").asDouble(), 8);

            Double diferencial = formatDouble(baseImponible - precioSugerido, 8);
            // The 1.00 factor leaves the difference unchanged, and only the rounding to two
            // decimals alters it, so 19.996 becomes 20.00.
            Double valorCalculado = formatDouble(diferencial * 1.00, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Accumulates a percentage of the suggested price, with the percentage supplied in
     * porcentaje_aplicable. It needs four fields and does not use the base.
     */
    public boolean calcularTributo19(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            camposValidos.set(3, isNull(tributo.get("porcentaje_aplicable"),
                    "item " + index + " tributo " + indexTributo + ": porcentaje_aplicable"));

            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            Double porcentaje = tributo.get("porcentaje_aplicable").asDouble();

            // Both decimal checks come before the upper-bound test, and their outcomes are not
            // read here. Only a porcentaje above 100 returns early.
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);

            validaDecimales("item " + index + " tributo " + indexTributo + ": porcentaje_aplicable",
                    porcentaje, 2);

            // Unlike calcularTributo90, the raw percentage is tested without rounding first, so
            // 100.001 is rejected.
            if (porcentaje > 100.00) {
                errores.put("item " + index + " tributo " + indexTributo + ": porcentaje_aplicable",
                        "El porcentaje aplicable no puede ser mayor a 100");
                return false;
            }

            // Applied to the suggested price alone, without the item's cantidad. For example,
            // 50.00 at 12.5 gives 6.25.
            Double valorCalculado = formatDouble(precioSugerido * (porcentaje / 100.00), 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            // The sum is rounded once more before it is stored, so a running total of 6.25 plus a
            // new 6.25 is kept as 12.50.
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same computation as calcularTributo19 under its own code, so each keeps a separate running
     * total. 80.00 at 5.00 percent gives 4.00.
     */
    public boolean calcularTributo28(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            camposValidos.set(3, isNull(tributo.get("porcentaje_aplicable"),
                    "item " + index + " tributo " + indexTributo + ": porcentaje_aplicable"));

            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            Double porcentaje = tributo.get("porcentaje_aplicable").asDouble();

            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);

            validaDecimales("item " + index + " tributo " + indexTributo + ": porcentaje_aplicable",
                    porcentaje, 2);

            // The unrounded percentage is compared, so the limit is exactly 100.00 and 100.00
            // itself is allowed, giving the full suggested price as the tax.
            if (porcentaje > 100.00) {
                errores.put("item " + index + " tributo " + indexTributo + ": porcentaje_aplicable",
                        "El porcentaje aplicable no puede ser mayor a 100");
                return false;
            }

            // The percentage is divided by 100 inside the product: 33.33 percent of 60.00 is
            // 19.998, stored as 20.00.
            Double valorCalculado = formatDouble(precioSugerido * (porcentaje / 100.00), 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same 8 percent differential as calcularTributoC5, kept under code 31's own total.
     */
    public boolean calcularTributo31(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            // Kept at eight decimals, the same limit validaDecimales is given, so only the final
            // tax is cut to two.
            precioSugerido = formatDouble(precioSugerido * item.get("cantidad").asDouble(), 8);

            Double diferencial = formatDouble(baseImponible - precioSugerido, 8);
            // 8 percent of the difference: 150.00 minus a suggested total of 137.50 leaves 12.50,
            // which gives 1.00.
            Double valorCalculado = formatDouble(diferencial * 0.08, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 8 percent of the suggested price alone, with no base and no quantity involved: 25.00 gives
     * 2.00.
     */
    public boolean calcularTributo32(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);

            // The item's cantidad is not read here, so a suggested price of 25.00 gives 2.00
            // whether the item has one unit or fifty.
            Double valorCalculado = formatDouble(precioSugerido * 0.08, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same formula as calcularTributo32. The totals stay separate because the map key is the
     * entry's codigo.
     */
    public boolean calcularTributo33(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);

            // 8 percent of the suggested price: 12.345 gives 0.9876, kept as 0.99.
            Double valorCalculado = formatDouble(precioSugerido * 0.08, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 39 percent of the suggested price alone: 25.00 gives 9.75.
     */
    public boolean calcularTributo34(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            // With no quantity factor, the suggested price is treated as the whole amount to tax:
            // 10.00 gives 3.90.
            Double valorCalculado = formatDouble(precioSugerido * 0.39, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same 39 percent of the suggested price as calcularTributo34; only the code under which the
     * total is kept differs.
     */
    public boolean calcularTributo35(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            // 7.77 gives 3.0303, kept as 3.03.
            Double valorCalculado = formatDouble(precioSugerido * 0.39, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 30 percent of the base, accumulated. A base of 100.00 gives 30.00, and a second entry with
     * the same codigo on the item brings the total to 60.00.
     */
    public boolean calcularTributo36(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            if (camposValidos.contains(false))
                return false;

            Double valorCalculado = formatDouble(baseImponible * 0.30, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same 30 percent of the base as calcularTributo36, with its total kept separately under its
     * own codigo.
     */
    public boolean calcularTributo37(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            if (camposValidos.contains(false))
                return false;

            // A base of 0.00 gives 0.00, so only a zero monto matches and the key is still created
            // with 0.00.
            Double valorCalculado = formatDouble(baseImponible * 0.30, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same 30 percent of the base. A base of 33.33 gives 9.999, stored as 10.00.
     */
    public boolean calcularTributo38(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            if (camposValidos.contains(false))
                return false;

            // The rate is applied to the base as given, with no reference to the item's cantidad
            // or unit.
            Double valorCalculado = formatDouble(baseImponible * 0.30, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same 30 percent of the base as the preceding codes; a base of 45.00 gives 13.50.
     */
    public boolean calcularTributo39(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            if (camposValidos.contains(false))
                return false;

            Double valorCalculado = formatDouble(baseImponible * 0.30, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same 30 percent of the base. A base of 1.11 gives 0.333, kept as 0.33.
     */
    public boolean calcularTributo42(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            if (camposValidos.contains(false))
                return false;

            Double valorCalculado = formatDouble(baseImponible * 0.30, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same 30 percent of the base as calcularTributo36, with its total kept under this entry's
     * codigo.
     */
    public boolean calcularTributo43(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            if (camposValidos.contains(false))
                return false;

            Double valorCalculado = formatDouble(baseImponible * 0.30, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 39 percent of the base, accumulated: 50.00 gives 19.50.
     */
    public boolean calcularTributo44(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            if (camposValidos.contains(false))
                return false;

            // A base of 12.34 gives 4.8126, kept as 4.81 before it is compared and added.
            Double valorCalculado = formatDouble(baseImponible * 0.39, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 10 percent of the suggested price, independent of the base and the quantity: 25.00 gives
     * 2.50.
     */
    public boolean calcularTributo50(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            // A suggested price with more decimals, such as 3.14159265, is used as is: 0.314159265
            // is kept as 0.31.
            Double valorCalculado = formatDouble(precioSugerido * 0.10, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same 8 percent differential as calcularTributoC5 under code 51.
     */
    public boolean calcularTributo51(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            precioSugerido = formatDouble(precioSugerido * item.get("cantidad").asDouble(), 8);

            // A base equal to the suggested total leaves a difference of 0.00, so the tax is 0.00.
            Double diferencial = formatDouble(baseImponible - precioSugerido, 8);
            Double valorCalculado = formatDouble(diferencial * 0.08, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same 8 percent differential as calcularTributoC5 under code 52.
     */
    public boolean calcularTributo52(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            precioSugerido = formatDouble(precioSugerido * item.get("cantidad").asDouble(), 8);

            // With a base of 90.00 and a suggested total of 100.00 the difference is -10.00, and
            // the tax computed below is -0.80.
            Double diferencial = formatDouble(baseImponible - precioSugerido, 8);
            Double valorCalculado = formatDouble(diferencial * 0.08, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 39 percent of the suggested price alone, the same formula as calcularTributo34.
     */
    public boolean calcularTributo53(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            // 40.00 gives 15.60.
            Double valorCalculado = formatDouble(precioSugerido * 0.39, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 10 percent of the suggested price alone, the same formula as calcularTributo50.
     */
    public boolean calcularTributo54(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            // 0.05 gives 0.005. Any rounding mode takes that to 0.00 or 0.01, so a monto of either
            // may or may not match, depending on formatDouble.
            Double valorCalculado = formatDouble(precioSugerido * 0.10, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 0.20 per unit of cantidad_gravable, like calcularTributoD1 but with no unidad_medida check,
     * so it applies to any unit.
     */
    public boolean calcularTributo77(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("cantidad_gravable"),
                    "item " + index + " tributo " + indexTributo + ": cantidad_gravable"));
            if (camposValidos.contains(false))
                return false;

            // 15 units give 3.00, and 0.5 units give 0.10.
            Double valorCalculado = formatDouble(0.20 * tributo.get("cantidad_gravable").asDouble(), 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 10 percent of the suggested price alone. It needs codigo, monto and
     * precio_unitario_sugerido.
     */
    public boolean calcularTributo78(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);
            // 18.75 gives 1.875. The two-decimal rounding decides whether the comparison sees 1.87
            // or 1.88.
            Double valorCalculado = formatDouble(precioSugerido * 0.10, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 0.04 per unit of cantidad_gravable, with no unit check: 50 units give 2.00.
     */
    public boolean calcularTributo79(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("cantidad_gravable"),
                    "item " + index + " tributo " + indexTributo + ": cantidad_gravable"));
            if (camposValidos.contains(false))
                return false;

            // 12.5 units give 0.50; the base does not enter the calculation.
            Double valorCalculado = formatDouble(0.04 * tributo.get("cantidad_gravable").asDouble(), 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 10 percent of the suggested price alone, the same formula as calcularTributo50 and 54.
     */
    public boolean calcularTributo85(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("precio_unitario_sugerido"),
                    "item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido"));
            if (camposValidos.contains(false))
                return false;

            Double precioSugerido = tributo.get("precio_unitario_sugerido").asDouble();
            validaDecimales("item " + index + " tributo " + indexTributo + ": precio_unitario_sugerido",
                    precioSugerido, 8);

            // A suggested price of 99.99 gives 9.999, stored as 10.00.
            Double valorCalculado = formatDouble(precioSugerido * 0.10, 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * 0.20 per unit of cantidad_gravable with no unit check, the same formula as
     * calcularTributo77.
     */
    public boolean calcularTributo86(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("cantidad_gravable"),
                    "item " + index + " tributo " + indexTributo + ": cantidad_gravable"));
            if (camposValidos.contains(false))
                return false;

            // 7 units give 1.40.
            Double valorCalculado = formatDouble(0.20 * tributo.get("cantidad_gravable").asDouble(), 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same 0.20 per unit as calcularTributo77, kept under code 91.
     */
    public boolean calcularTributo91(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("cantidad_gravable"),
                    "item " + index + " tributo " + indexTributo + ": cantidad_gravable"));
            if (camposValidos.contains(false))
                return false;

            // 100 units give 20.00.
            Double valorCalculado = formatDouble(0.20 * tributo.get("cantidad_gravable").asDouble(), 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Same 0.20 per unit as calcularTributo77, kept under code 92.
     */
    public boolean calcularTributo92(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            camposValidos.set(2, isNull(tributo.get("cantidad_gravable"),
                    "item " + index + " tributo " + indexTributo + ": cantidad_gravable"));
            if (camposValidos.contains(false))
                return false;

            // 3.333 units give 0.6666, kept as 0.67.
            Double valorCalculado = formatDouble(0.20 * tributo.get("cantidad_gravable").asDouble(), 2);
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Accepts an entry whose expected amount is always zero. It still requires codigo and monto,
     * and it leaves the code's total unchanged or creates it at 0.00.
     */
    public boolean calcularTributoA7(JsonNode tributo) {
        try {
            this.generaItem = false;
            Double valorAnterior = tributos.get(tributo.get("codigo").asText());
            if (valorAnterior == null)
                valorAnterior = 0.00;

            List<Boolean> camposValidos = Arrays.asList(true, true);
            camposValidos.set(0, isNull(tributo.get("codigo"),
                    "item " + index + " tributo " + indexTributo + ": codigo"));
            camposValidos.set(1, isNull(tributo.get("monto"),
                    "item " + index + " tributo " + indexTributo + ": monto"));
            if (camposValidos.contains(false))
                return false;

            // The expected amount is fixed at 0.00, so any monto that does not round to zero
            // within tolerance is reported. No formatDouble is applied here because the literal
            // needs no rounding.
            Double valorCalculado = 0.00;
            validarMonto(tributo.get("monto").asDouble(), valorCalculado);

            Double valorTributo = formatDouble(valorAnterior + valorCalculado, 2);
            tributos.put(tributo.get("codigo").asText(), valorTributo);
        } catch (Exception e) {
            errores.put("item " + index + "tributo " + indexTributo, "Error al validar el tributo" + tributo.get("codigo").asText());
            return false;
        }
        return this.generaItem;
    }

    /**
     * Builds the field map of a separate document line that carries a tax amount as its price. It
     * takes the description from the catalog entry for the code and sets fixed values for the
     * other fields. It then adjusts the price or drops fields according to the inherited tipoDte.
     */
    public Map<String, Object> nuevoItem(String codigo, Double monto) {
        Map<String, Object> jsonItem = new HashMap<String, Object>();
        // The code is looked up in the tributos catalog, and its nombre becomes the line
        // description. The third argument is passed as the message prefix for the lookup.
        JsonNode catalogo = buscarCatalogo("tributos", codigo,
                "item " + index + " tributo " + indexTributo + " codigo:");

        // The new line reuses the source item's position and does not get a new number.
        jsonItem.put("numItem", index);
        jsonItem.put("tipoItem", 4);
        jsonItem.put("numeroDocumento", null);
        // Quantity 1 with precioUni equal to the amount, so the line total equals monto.
        jsonItem.put("cantidad", 1);
        jsonItem.put("codigo", null);
        jsonItem.put("codTributo", codigo);
        // Unit 99 and type 4 are fixed for every generated line, whatever the unit of the source
        // item.
        jsonItem.put("uniMedida", 99);
        jsonItem.put("descripcion", catalogo.get("nombre").asText());
        jsonItem.put("precioUni", monto);
        // The discount and the exempt and non-subject amounts start at zero, so only ventaGravada
        // carries the value.
        jsonItem.put("montoDescu", 0.00);
        jsonItem.put("ventaGravada", monto);
        jsonItem.put("ventaExenta", 0.00);
        jsonItem.put("ventaNoSuj", 0.00);
        // Tags the line with code "20", the same code that calcularTributo20 handles at 13
        // percent.
        jsonItem.put("tributos", new String[] { "20" });
        jsonItem.put("ivaItem", 0.00);
        jsonItem.put("psv", 0.00);
        jsonItem.put("noGravado", 0.00);

        // For type "01" the amount is grossed up by 13 percent and kept at eight decimals, and the
        // tax list is cleared. An amount of 4.00 becomes 4.52 in both precioUni and ventaGravada.
        if (tipoDte == "01") {
            jsonItem.put("precioUni", formatDouble(monto * 1.13, 8));
            jsonItem.put("ventaGravada", formatDouble(monto * 1.13, 8));
            jsonItem.put("tributos", null);
        }

        // Type "03" keeps every field except ivaItem.
        if (tipoDte == "03")
            jsonItem.remove("ivaItem");

        // For types 05, 04 and 06, the psv, noGravado and ivaItem keys are removed, not set to
        // null, so they are absent from the returned map.
        if (Arrays.asList("05", "04", "06").contains(tipoDte)) {
            jsonItem.remove("psv");
            jsonItem.remove("noGravado");
            jsonItem.remove("ivaItem");
        }

        return jsonItem;
    }

    /**
     * Rounds both amounts to two decimals and compares them with the inherited tolerance check. A
     * mismatch is recorded under the monto key for this item and tax position, with the computed
     * value in the message. Nothing is returned or thrown, so the calling method goes on and keeps
     * its computed amount.
     */
    private void validarMonto(Double montoEnviado, Double montoGenerado) {
        montoEnviado = formatDouble(montoEnviado, 2);
        montoGenerado = formatDouble(montoGenerado, 2);

        // The message shows the computed amount as a Double prints it, so 32.50 appears as $32.5,
        // without the trailing zero.
        if (!compareTolerance(montoEnviado, montoGenerado))
            errores.put("item " + index + " tributo " + indexTributo + ": monto",
                    "Calculo del tributo no coincide con el monto enviado ($" + montoGenerado + ")");
    }
}
