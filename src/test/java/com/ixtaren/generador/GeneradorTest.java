/*
 * Runs generarJson on the request files and on edited copies, then reads the result back as JSON.
 * resumen asserts a valid DTE of the expected tipoDte and returns its totals; errores asserts ok
 * is false and returns the field-to-message map. The cases cover each document type, the
 * validation messages, ambiente, tributo 90 and cent rounding.
 */
package com.ixtaren.generador;

import static com.ixtaren.generador.Datos.MAPPER;
import static com.ixtaren.generador.Datos.documento;
import static com.ixtaren.generador.Datos.leer;
import static com.ixtaren.generador.Datos.solicitud;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

class GeneradorTest {
    private final Generador generador = new Generador("usuario", "llave", "00");

    /**
     * Any object is accepted through its toString, so both raw request text and edited ObjectNode
     * trees can be passed.
     */
    private JsonNode generar(Object solicitud) throws Exception {
        return MAPPER.readTree(generador.generarJson(solicitud.toString()));
    }

    /** Genera un DTE valido y devuelve su resumen. */
    private JsonNode resumen(Object solicitud, String tipoDte) throws Exception {
        JsonNode dte = generar(solicitud);
        // A valid DTE has no ok field; the DTE text is the assertion message, so a failure shows
        // what came back.
        assertFalse(dte.has("ok"), dte.toString());
        assertEquals(tipoDte, dte.at("/identificacion/tipoDte").asText());
        return dte.get("resumen");
    }

    private JsonNode errores(Object solicitud) throws Exception {
        JsonNode respuesta = generar(solicitud);
        assertFalse(respuesta.get("ok").asBoolean());
        return respuesta.get("errores");
    }

    @Test
    void factura() throws Exception {
        JsonNode resumen = resumen(leer("factura"), "01");
        assertEquals(226.0, resumen.get("totalGravada").asDouble());
        assertEquals(50.0, resumen.get("totalExenta").asDouble());
        assertEquals(26.0, resumen.get("totalIva").asDouble());
        assertEquals(286.0, resumen.get("totalPagar").asDouble());
        assertEquals("doscientos ochenta y seis 00/100 dólares", resumen.get("totalLetras").asText());
    }

    @Test
    void creditoFiscal() throws Exception {
        JsonNode resumen = resumen(leer("ccf"), "03");
        assertEquals(250.0, resumen.get("subTotal").asDouble());
        // tributos is an array, so findValues collects every valor and their sum is compared: a
        // subTotal of 250 plus 42.5 in tributes gives a totalPagar of 292.5.
        assertEquals(42.5, resumen.get("tributos").findValues("valor").stream().mapToDouble(JsonNode::asDouble).sum());
        assertEquals(292.5, resumen.get("totalPagar").asDouble());
        assertEquals("doscientos noventa y dos 50/100 dólares", resumen.get("totalLetras").asText());
    }

    @Test
    void notaDeRemision() throws Exception {
        JsonNode resumen = resumen(leer("nr"), "04");
        assertEquals(250.0, resumen.get("subTotalVentas").asDouble());
        assertEquals(292.5, resumen.get("montoTotalOperacion").asDouble());
    }

    @Test
    void notaDeCredito() throws Exception {
        JsonNode dte = generar(leer("nc"));
        assertEquals("05", dte.at("/identificacion/tipoDte").asText());
        // The second body line must carry the numeroDocumento of the first related document.
        assertEquals(dte.at("/documentoRelacionado/0/numeroDocumento"), dte.at("/cuerpoDocumento/1/numeroDocumento"));
        assertEquals(292.5, dte.at("/resumen/montoTotalOperacion").asDouble());
    }

    @Test
    void notaDeDebito() throws Exception {
        JsonNode resumen = resumen(leer("nd"), "06");
        assertEquals(250.0, resumen.get("totalGravada").asDouble());
        assertEquals(292.5, resumen.get("montoTotalOperacion").asDouble());
    }

    @Test
    void facturaDeExportacion() throws Exception {
        JsonNode resumen = resumen(leer("fex"), "11");
        assertEquals(279.5, resumen.get("totalGravada").asDouble());
        assertEquals(314.5, resumen.get("totalPagar").asDouble());
        assertEquals("EXW-En fabrica", resumen.get("descIncoterms").asText());
    }

    @Test
    void rechazaSolicitudesInvalidas() throws Exception {
        // Messages are keyed by field: plain names for request fields, "item N: " with N counted
        // from 1 for item fields, and a section path such as "emisor-direccion: " for nested ones.
        assertEquals("El campo documento es requerido", errores("{}").get("documento").asText());

        ObjectNode tipoDesconocido = solicitud("factura");
        documento(tipoDesconocido).put("tipo_dte", "99");
        assertEquals("El tipo de documento no es válido", errores(tipoDesconocido).get("tipo_dte").asText());

        ObjectNode fueraDeCatalogo = solicitud("factura");
        ((ObjectNode) documento(fueraDeCatalogo).at("/items/0")).put("unidad_medida", "1000");
        assertEquals("El codigo 1000 no es válido", errores(fueraDeCatalogo).get("item 1: unidad_medida").asText());

        ObjectNode municipioAjeno = solicitud("factura");
        ((ObjectNode) documento(municipioAjeno).at("/emisor/direccion")).put("departamento", "01");
        // Changing only the department to 01 makes the emisor's municipio code 23 fail its
        // department check.
        assertEquals("El codigo 23 no pertenece al departamento 01",
                errores(municipioAjeno).get("emisor-direccion: municipio").asText());

        ObjectNode sinCuerpo = solicitud("factura");
        // The text "dos" as cantidad makes body generation fail, and that message appears under
        // items.
        documento(sinCuerpo).put("condicion_pago", "2").remove("pagos");
        ((ObjectNode) documento(sinCuerpo).at("/items/0")).put("cantidad", "dos");
        assertTrue(errores(sinCuerpo).get("items").asText().startsWith("Error al generar cuerpo"));

        // A nit with a letter leaves emisor null with no field error; the schema refuses that DTE.
        ObjectNode sinEmisor = solicitud("factura");
        ((ObjectNode) documento(sinEmisor).get("emisor")).put("nit", "0614010190101A");
        assertTrue(errores(sinEmisor).has("Schema:"));

        // For both factura and ccf, a second tributo 59 on the first item gives a duplicate error
        // on that item's tributos; the type name is the assertion message.
        for (String tipo : new String[] {"factura", "ccf"}) {
            ObjectNode duplicado = solicitud(tipo);
            ((ArrayNode) documento(duplicado).at("/items/0/tributos")).add(MAPPER.readTree("{\"codigo\": \"59\", \"monto\": 10.0}"));
            assertEquals("Tributo 59 duplicado", errores(duplicado).get("item 1: tributos").asText(), tipo);
        }
    }

    @Test
    void corrigeAmbienteTributo90YRedondeos() throws Exception {
        ObjectNode produccion = solicitud("factura");
        documento(produccion).put("ambiente", "01");
        // An ambiente of 01 in the request carries through to identificacion.
        assertEquals("01", generar(produccion).at("/identificacion/ambiente").asText());

        // 12.5% of the base 100.00 is 12.50, not 13.00
        ObjectNode tributo90 = solicitud("factura");
        documento(tributo90).put("condicion_pago", "2").remove("pagos");
        documento(tributo90).set("items", MAPPER.readTree("[{\"tipo\": \"1\", \"cantidad\": 1, \"unidad_medida\": \"59\","
                + " \"descripcion\": \"Vehiculo\", \"precio_unitario\": 113.00,"
                + " \"tributos\": [{\"codigo\": \"90\", \"porcentaje_aplicable\": 12.5, \"monto\": 12.5}]}]"));
        // Tributo 90 shows up as its own body line at index 1, right after the item.
        assertEquals("90", generar(tributo90).at("/cuerpoDocumento/1/codTributo").asText());

        // Prices 10.10 and 20.20 add to 30.299999999999997 as doubles. The text checks require
        // exactly 30.3 back, and 30.3 plus tributes of 1.31 and 2.63 must give 34.24.
        for (String tipo : new String[] {"nc", "nr"}) {
            ObjectNode centavos = solicitud(tipo);
            documento(centavos).set("items", MAPPER.readTree("[" + itemNotaCredito(10.10, "{\"codigo\": \"20\", \"monto\": 1.31}")
                    + ", " + itemNotaCredito(20.20, "{\"codigo\": \"20\", \"monto\": 2.63}") + "]"));
            if (tipo.equals("nr")) documento(centavos).get("items").forEach(item -> ((ObjectNode) item).remove("numero_documento"));
            JsonNode resumen = generar(centavos).get("resumen");
            assertEquals("30.3", resumen.get("subTotalVentas").asText(), tipo);
            assertEquals("30.3", resumen.get("subTotal").asText(), tipo);
            assertEquals("34.24", resumen.get("montoTotalOperacion").asText(), tipo);
        }

        // Tributo 90 becomes its own line in a nota de credito, and its amount joins the totals
        ObjectNode lineaTributo = solicitud("nc");
        documento(lineaTributo).set("items", MAPPER.readTree("[" + itemNotaCredito(100.00,
                "{\"codigo\": \"20\", \"monto\": 13.00}, {\"codigo\": \"90\", \"porcentaje_aplicable\": 10, \"monto\": 10.00}") + "]"));
        JsonNode dte = generar(lineaTributo);
        // The tributo 90 line is numbered 2. totalGravada is the 100.00 price plus 10.00 of
        // tributo 90, so 110; montoTotalOperacion 124.3 equals 110 plus 14.3, which is thirteen
        // percent of 110.
        assertEquals(2, dte.at("/cuerpoDocumento/1/numItem").asInt());
        assertEquals("90", dte.at("/cuerpoDocumento/1/codTributo").asText());
        assertEquals(110.0, dte.at("/resumen/totalGravada").asDouble());
        assertEquals(124.3, dte.at("/resumen/montoTotalOperacion").asDouble());
    }

    /**
     * Builds one item as JSON text with cantidad 1, a fixed related document number and the given
     * price and tributos content; the price is joined as a Java double, so 100.00 appears as
     * 100.0.
     */
    private String itemNotaCredito(double precio, String tributos) {
        return "{\"tipo\": \"1\", \"cantidad\": 1, \"unidad_medida\": \"59\", \"descripcion\": \"Ajuste\","
                + " \"numero_documento\": \"3F2A1C9E-5B7D-4E8A-9C10-2D4F6B8A0E12\", \"precio_unitario\": " + precio
                + ", \"tributos\": [" + tributos + "]}";
    }
}
