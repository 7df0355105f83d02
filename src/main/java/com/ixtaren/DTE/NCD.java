/*
 * Builds and validates the JSON for an electronic tax document of type "05" or "06" from the
 * "documento" node of the input. It returns either the built document or an object with ok false
 * and the collected errors. The constructor keeps the input node, then generarJson calls one
 * generar method per section in a fixed order, each reading the input and handing its part to
 * inherited fields and builders. Validation messages collect in the shared errores list, and the
 * body step fills running totals and the shared tributos list, which the summary step reads
 * afterwards. Only when no errors were recorded is the assembled document checked against the JSON
 * schema for its type.
 */
package com.ixtaren.DTE;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixtaren.generador.GeneradorJson;
import com.ixtaren.generador.Tributos;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NCD extends GeneradorJson {

    /**
     * Converts the result maps into JsonNode trees for every value generarJson returns.
     */
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Holds the "documento" child of the constructor input, or null when that key is missing;
     * every generar method reads from it.
     */
    private JsonNode json = null;
    /**
     * Running totals filled item by item in generarCuerpo and read in generarResumen. generarJson
     * resets them, so a second call on the same instance starts again from zero.
     */
    private Double ventaNoSujeta = 0.0;
    private Double ventaExenta = 0.0;
    private Double ventaGravada = 0.0;
    private Double descuentoEnItem = 0.0;


    public NCD(JsonNode jsonDte) {
        json = !jsonDte.has("documento") ? null : jsonDte.get("documento");
        if (json != null)
            this.tipoDte = json.get("tipo_dte").asText();
        this.version = 3;
    }

    public JsonNode generarJson() {
        // Any other tipo_dte leaves the schema path empty.
        String schema = "";
        if (tipoDte.equals("05")) {
            schema = "/resources/json/schemas/nc-schema.json";
        }
        if (tipoDte.equals("06")) {
            schema = "/resources/json/schemas/nd-schema.json";
        }
        // Clears errors and running totals from an earlier call on this instance.
        errores.clear();
        ventaNoSujeta = ventaExenta = ventaGravada = descuentoEnItem = sumaTributos = 0.0;
        tributos.clear();

        // A missing documento gives errores as a single message string, whereas the later failures
        // return the errores list.
        if (json == null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("ok", false);
            returnData.put("errores", "El campo documento es requerido");
            return mapper.valueToTree(returnData);
        }

        // The calls below run in statement order. generarCuerpo must come before generarResumen,
        // since the summary reads the totals, sumaTributos and tributos filled while building
        // items. The HashMap does not fix the key order of the output.
        Map<String, Object> jsonDte = new HashMap<>();
        jsonDte.put("identificacion", generarIdentificacion());
        jsonDte.put("documentoRelacionado", generDocumentoRelacioado());
        jsonDte.put("emisor", generarEmisor());
        jsonDte.put("receptor", generarReceptor());
        jsonDte.put("ventaTercero", generarVentaTercero());
        jsonDte.put("cuerpoDocumento", generarCuerpo());
        jsonDte.put("resumen", generarResumen());
        jsonDte.put("extension", generarExtension());
        jsonDte.put("apendice", generaApendice());


        // Any recorded error from any section stops here, before schema validation, and the partly
        // built document is discarded.
        if (errores.size() > 0) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("ok", false);
            returnData.put("errores", errores);
            return mapper.valueToTree(returnData);
        } else {
            // The schema stream is opened only here, where validarSchema reads and closes it.
            InputStream jsonSchema = getClass().getResourceAsStream(schema);
            // A schema failure returns ok false with the shared errores list instead of the
            // document.
            if (!validarSchema(mapper.valueToTree(jsonDte), jsonSchema)) {
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("ok", false);
                returnData.put("errores", errores);
                return mapper.valueToTree(returnData);
            }
        }
        System.out.println("DTE Validado******************************");
        // Success returns the document itself, without an ok flag.
        return mapper.valueToTree(jsonDte);
    }

    /**
     * Reads the four required identification fields with validaNull and checks tipo_contingencia
     * and ambiente against their catalogs. It then stores everything in inherited fields, and
     * jsonIdentificacion builds the map from them. An exception anywhere gives null for the
     * identificacion section.
     */
    public Map<String, Object> generarIdentificacion() {
        try {
            String motivoContingencia = null;
            String establecimiento = validaNull(json.get("establecimiento"), "establecimiento");
            String tipoContingencia = validaNull(json.get("tipo_contingencia"), "tipo_contingencia");
            String ambiente = validaNull(json.get("ambiente"), "ambiente");
            String numeroControl = validaNull(json.get("numero_control"), "numero_control");

            buscarCatalogo("tipo_contingencia", tipoContingencia, "tipo_contingencia");
            buscarCatalogo("ambiente", ambiente, "ambiente");
            // motivo_contingencia is read, and required, only when tipo_contingencia is "5";
            // otherwise it stays null.
            if ("5".equals(tipoContingencia)) {
                motivoContingencia = validaNull(json.get("motivo_contingencia"), "motivo_contingencia");
            }

            this.establecimiento = establecimiento;
            this.tipoContingencia = tipoContingencia;
            this.motivoContingencia = motivoContingencia;
            this.ambiente = ambiente;
            this.numeroControl = numeroControl;

            // uuid is taken from the input only when present; otherwise the inherited value is
            // left unchanged.
            if (json.has("uuid"))
                uuid = json.get("uuid").asText();
            return jsonIdentificacion();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Requires a non-empty documentos_relacionados array of at most 50 entries; 51 entries records
     * an error and returns null. The node and the accepted codes "03" and "07" are stored in
     * inherited fields, and jsonDocRelacionados builds the list from them.
     */
    public List<Object> generDocumentoRelacioado() {
        try {
            JsonNode jsonDocRelacionados = !json.has("documentos_relacionados") ? null : json.get("documentos_relacionados");
            if (jsonDocRelacionados == null || jsonDocRelacionados.size() == 0) {
                setErrores("documentos_relacionados", "El campo documentos_relacionados es requerido");
                return null;
            }
            Integer longitudMaxima = 50;
            if (jsonDocRelacionados.size() > longitudMaxima) {
                setErrores("documentos_relacionados", "Campo excede la longitud maxima (" + longitudMaxima + ")");
                return null;
            }
            List<String> docAceptados = Arrays.asList("03", "07");
            this.documentosRelacionados = jsonDocRelacionados;
            this.docAceptados = docAceptados;
            return jsonDocRelacionados();
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * A missing emisor records an error; otherwise the node is stored and jsonEmisor builds the
     * map.
     */
    public Map<String, Object> generarEmisor() {
        try {
            JsonNode jsonEmisor = !json.has("emisor") ? null : json.get("emisor");
            if (jsonEmisor == null) {
                setErrores("Emisor", "El campo emisor es requerido");
                return null;
            }
            this.emisor = jsonEmisor;
            return jsonEmisor();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Requires receptor with numero_documento, nrc, correo and codigo_actividad, validates both
     * identifiers, and normalises numero_documento in the input node before jsonReceptor builds
     * the map.
     */
    public Map<String, Object> generarReceptor() {
        try {
            JsonNode jsonReceptor = !json.has("receptor") ? null : json.get("receptor");
            if (jsonReceptor == null) {
                setErrores("receptor", "El campo receptor es requerido");
                return null;
            }

            String numeroDocumento = validaNull(jsonReceptor.get("numero_documento"), "receptor: numero_documento");
            String nrc = validaNull(jsonReceptor.get("nrc"), "receptor: nrc");
            validaNull(jsonReceptor.get("correo"), "receptor: correo");
            validaNull(jsonReceptor.get("codigo_actividad"), "receptor: codigo_actividad");

            // The document type is chosen by length alone: a 14-character numero_documento gives
            // "36" and any other length gives "13". For example, "01234567-8" (10 characters) is
            // validated as "13".
            String tipoDocumento = numeroDocumento.length() == 14 ? "36" : "13";
            validaIdentificacion(tipoDocumento, numeroDocumento, "receptor: numero_documento");
            validaIdentificacion("nrc", nrc, "receptor: nrc");

            // For "13" the hyphens are stripped after validation and written back into the input
            // node, so jsonReceptor sees "012345678"; the cast needs receptor to be a JSON object.
            if (tipoDocumento.equals("13")) {
                numeroDocumento = numeroDocumento.replaceAll("-", "");
                ((ObjectNode) jsonReceptor).put("numero_documento", numeroDocumento);
            }
            // A missing direccion records an error, but the receptor map is still built.
            if (!jsonReceptor.has("direccion"))
                setErrores("receptor", "El campo direccion es requerido");

            this.receptor = jsonReceptor;
            return jsonReceptor();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * venta_tercero is optional: when absent the section is null and no error is recorded.
     */
    public Map<String, Object> generarVentaTercero() {
        try {
            JsonNode jsonventaTercero = !json.has("venta_tercero") ? null : json.get("venta_tercero");
            if (jsonventaTercero == null) {
                return null;
            }
            this.ventaTercero = jsonventaTercero;
            return jsonVentaTercero();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns each input item into a body line, validating its fields and taxes, and adds its
     * rounded amounts to the running totals. Items rejected for tributos are skipped, while other
     * validation problems are only recorded and the item is still added. Any exception, including
     * a tributo code with no matching calcularTributo method, records an error and makes the whole
     * body null.
     */
    public List<Object> generarCuerpo() {
        List<Map<String, Object>> nuevosItems = new ArrayList<>();
        try {
            List<Object> listItems = new ArrayList<>();
            JsonNode jsonItems = !json.has("items") ? null : json.get("items");

            if (jsonItems == null || jsonItems.size() == 0) {
                setErrores("items", "El campo items es requerido");
                return null;
            }

            // More than 2000 items records an error and returns null before any item is read.
            Integer longitudMaxima = 2000;
            if (jsonItems.size() > longitudMaxima) {
                setErrores("items", "Campo excede la longitud maxima (" + longitudMaxima + ")");
                return null;
            }

            int numItem = 1;
            for (JsonNode item : jsonItems) {
                Map<String, Object> jsonItem = new HashMap<>();
                // When absent, descuento defaults to 0.0 and tipo_venta to "1", while
                // numero_documento and codigo stay null.
                Double descuento = item.has("descuento") ? item.get("descuento").asDouble() : 0.0;
                String numeroDocumento = item.has("numero_documento") ? item.get("numero_documento").asText() : null;
                String codigo = item.has("codigo") ? item.get("codigo").asText() : null;
                String tipoVenta = item.has("tipo_venta") ? item.get("tipo_venta").asText() : "1";
                String tipoItem = validaNull(item.get("tipo"), "item " + numItem + ": tipo");
                String cantidad = validaNull(item.get("cantidad"), "item " + numItem + ": cantidad");
                String unidadMedida = validaNull(item.get("unidad_medida"), "item " + numItem + ": unidad_medida");
                String descripcion = validaNull(item.get("descripcion"), "item " + numItem + ": descripcion");
                String precioUnitario = validaNull(item.get("precio_unitario"), "item " + numItem + ": precio_unitario");

                validaDecimales("item " + numItem + ": cantidad", cantidad, 8);
                validaDecimales("item " + numItem + ": precio_unitario", precioUnitario, 8);
                validaDecimales("item " + numItem + ": descuento", descuento, 8);

                // Validamos los catalogos
                buscarCatalogo("tipo_item", tipoItem, "item " + numItem + ": tipo");
                buscarCatalogo("unidad_medida", unidadMedida, "item " + numItem + ": unidad_medida");
                // validarDocItem checks numero_documento only when the item has one.
                if (numeroDocumento != null) {
                    validarDocItem(numeroDocumento, numItem);
                }

                descuento = formatDouble(descuento, 8);
                // Example: cantidad 2, precio_unitario 10.5, descuento 1 gives montoItem 20.0. A
                // discount that takes montoItem to exactly 0 is refused too, as the text says.
                Double montoItem = Double.parseDouble(cantidad) * Double.parseDouble(precioUnitario) - descuento;
                Double precioUni = Double.parseDouble(precioUnitario);
                montoItem = formatDouble(montoItem, 8);

                if (montoItem < 0 || (montoItem == 0 && descuento > 0)) {
                    setErrores("item " + numItem + ": monto_item", "El descuento no puede ser mayor o igual al monto ($" + Double.parseDouble(cantidad) * Double.parseDouble(precioUnitario) + ")");
                }

                buscarCatalogo("tipo_venta", tipoVenta, "item " + numItem + ": tipo_venta");

                // tipo_venta decides which of the three amount keys gets montoItem, and the other
                // two are 0.0. With tipo_venta "2" and montoItem 20.0, the line has ventaNoSuj
                // 20.0 and ventaGravada 0.0.
                if (tipoVenta.equals("1")) {
                    jsonItem.put("ventaNoSuj", 0.0);
                    jsonItem.put("ventaGravada", montoItem);
                    jsonItem.put("ventaExenta", 0.0);
                }
                if (tipoVenta.equals("2")) {
                    jsonItem.put("ventaNoSuj", montoItem);
                    jsonItem.put("ventaGravada", 0.0);
                    jsonItem.put("ventaExenta", 0.0);
                }
                if (tipoVenta.equals("3")) {
                    jsonItem.put("ventaNoSuj", 0.0);
                    jsonItem.put("ventaGravada", 0.0);
                    jsonItem.put("ventaExenta", montoItem);
                }
                if (tipoVenta.equals("4")) {
                    // tipo_venta "4" records an error and leaves the three amount keys unset.
                    setErrores("tipo_venta", "El tipo de venta 4 no es valido");
                }


                // validamos los tributos
                ArrayNode tributosNode = (ArrayNode) item.get("tributos");
                // Tributos are required, and must be non-empty, only for tipo_venta "1"; they are
                // refused for the other types. Each rejection skips the item with continue, so it
                // is neither added nor counted in the totals; numItem still advances.
                if (tributosNode != null) {
                    if (!tipoVenta.equals("1")) {
                        setErrores("item " + numItem + ": tributos", "Tributos no permitidos para el tipo de venta");
                        numItem++;
                        continue;
                    } else if (tributosNode.size() == 0) {
                        setErrores("item " + numItem + ": tributos", "Tipo de dato inválido");
                        numItem++;
                        continue;
                    }
                } else if (tributosNode == null && tipoVenta.equals("1")) {
                    setErrores("item " + numItem + ": tributos", "El campo tributos es requerido para el tipo de venta");
                    numItem++;
                    continue;
                }

                List<String> tributosArray = new ArrayList<>();
                if (item.has("tributos")) {
                    // Each code in this list is refused for this document type with its own error,
                    // and the loop moves on to the next tributo.
                    List<String> tributoNoValido = Arrays.asList(
                            "C3", "C5", "C6", "C7", "19", "28", "31", "32", "33",
                            "34", "35", "36", "37", "38", "39", "42", "43", "44",
                            "50", "51", "52", "53", "54", "58", "77", "78",
                            "79", "85", "86", "91", "92", "A5", "55", "A1", "A7", "A9"
                    );
                    int indexT = 0;
                    // Only tipo_venta "1" reaches this point with tributos, so the base for every
                    // tax is the item's ventaGravada, which equals montoItem.
                    Double baseImponible = (Double) jsonItem.get("ventaGravada");
                    Tributos validadorTributo = new Tributos(item, baseImponible, numItem);
                    // The validator gets this instance's tipoDte, tributos and errores by
                    // reference, so its findings and collected taxes land in the same objects that
                    // generarResumen and generarJson read.
                    validadorTributo.tipoDte = this.tipoDte;
                    validadorTributo.tributos = this.tributos;
                    validadorTributo.errores = this.errores;
                    for (JsonNode tributo : tributosNode) {
                        indexT++;
                        if (tributo.isEmpty()) {
                            setErrores("item " + numItem + ": tributos", "El tributo " + indexT + " no cumple con el esquema");
                            continue;
                        }
                        // A tributo without codigo throws here and ends the whole body through the
                        // outer catch.
                        String codigoTributo = tributo.get("codigo").asText();
                        if (tributoNoValido.contains(codigoTributo)) {
                            setErrores("item " + numItem + ": tributos", "El tributo " + codigoTributo + " no es valido para el tipo de documento");
                            continue;
                        }
                        // Duplicates are detected only against codes already recorded in
                        // tributosArray.
                        if (tributosArray.contains(codigoTributo)) {
                            setErrores("item " + numItem + ": tributos", "Tributo " + codigoTributo + " duplicado");
                            continue;
                        }

                        buscarCatalogo("tributos", codigoTributo, "item " + numItem + ": tributos");
                        // indexTributo is set before each call, so the calculator receives the
                        // tributo's 1-based position within the item.
                        validadorTributo.indexTributo = indexT;
                        // Cada tributo tiene su metodo calcularTributo<codigo> en Tributos
                        Method validarTributoMethod = Tributos.class.getMethod("calcularTributo" + codigoTributo, JsonNode.class);
                        Boolean generarItem = (Boolean) validarTributoMethod.invoke(validadorTributo, tributo);
                        // A true result adds the validator's newTributo as a new entry in
                        // nuevosItems, and that code is not recorded for the item.
                        if (generarItem)
                            nuevosItems.add(validadorTributo.newTributo);
                        else
                            tributosArray.add(codigoTributo);
                    }
                } else {
                    if (tipoVenta.equals("1")) {
                        setErrores("item " + numItem + ": tributos", "El campo tributos es requerido para el tipo de venta");
                        numItem++;
                        continue;
                    }
                }

                // An item of tipo_venta "1" is kept only if code "20" was recorded among its
                // tributos; otherwise it is skipped like the other tributo rejections.
                if (tipoVenta.equals("1") && !tributosArray.contains("20")) {
                    setErrores("item " + numItem + ": tributos", "El tributo 20 es requerido para el tipo de venta");
                    numItem++;
                    continue;
                }

                // An empty list is stored as null, so the line carries tributos null rather than
                // an empty array.
                tributosArray = tributosArray.size() == 0 ? null : tributosArray;
                // numItem is the item's position in the input, counting skipped items, so the
                // numbers on kept lines can have gaps.
                jsonItem.put("numItem", numItem);
                jsonItem.put("tipoItem", Integer.parseInt(tipoItem));
                jsonItem.put("numeroDocumento", numeroDocumento);
                jsonItem.put("cantidad", Double.parseDouble(cantidad));
                jsonItem.put("codigo", codigo);
                jsonItem.put("codTributo", null);
                jsonItem.put("uniMedida", Integer.parseInt(unidadMedida));
                jsonItem.put("descripcion", descripcion);
                jsonItem.put("precioUni", precioUni);
                jsonItem.put("montoDescu", descuento);
                jsonItem.put("tributos", tributosArray);
                listItems.add(jsonItem);

                // Each amount is rounded to 2 decimals before it is added; gravada lines of 20.0
                // and 5.5 leave ventaGravada at 25.5 for the summary. descuentoEnItem sums each
                // line's montoDescu the same way.
                this.ventaNoSujeta += formatDouble(jsonItem.get("ventaNoSuj").toString(), 2);
                this.ventaGravada += formatDouble(jsonItem.get("ventaGravada").toString(), 2);
                this.ventaExenta += formatDouble(jsonItem.get("ventaExenta").toString(), 2);
                this.descuentoEnItem += formatDouble(jsonItem.get("montoDescu").toString(), 2);
                numItem++;
            }

            // Generated tributo lines follow the regular items, numbered on from the last one, and
            // only their ventaGravada goes into the totals.
            for (Map<String, Object> item : nuevosItems) {
                // Each add grows the list, so with three kept items the generated lines get
                // numbers 4, 5 and so on.
                item.put("numItem", listItems.size() + 1);
                this.ventaGravada += formatDouble(item.get("ventaGravada").toString(), 2);
                listItems.add(item);
            }
            return listItems;
        } catch (Exception e) {
            // The exception text goes into the message, and the null body makes the
            // cuerpoDocumento section null.
            setErrores("items", "Error al generar cuerpo: " + e);
            return null;
        }
    }

    /**
     * Builds the summary from the totals gathered in generarCuerpo, plus the document-level
     * discounts, retentions and payment condition read from the input. Any exception gives null
     * for the resumen section, and only errors recorded before it remain.
     */
    public Map<String, Object> generarResumen() {
        try {
            Map<String, Object> resumen = new HashMap<>();
            // The four amounts default to 0.0 when absent and are checked by validaDecimales with
            // 2 decimals; numero_pago_electronico defaults to null.
            Double descuentoNoSujeta = json.has("descuento_no_sujeto") ? json.get("descuento_no_sujeto").asDouble() : 0.0;
            Double descuentoExentas = json.has("descuento_exentas") ? json.get("descuento_exentas").asDouble() : 0.0;
            Double descuentoGravadas = json.has("descuento_gravadas") ? json.get("descuento_gravadas").asDouble() : 0.0;
            String numPagoElectronico = json.has("numero_pago_electronico") ? json.get("numero_pago_electronico").asText() : null;
            Double rentaRetenida = json.has("renta_retenida") ? json.get("renta_retenida").asDouble() : 0.0;

            validaDecimales("descuento_no_sujeto", descuentoNoSujeta, 2);
            validaDecimales("descuento_exentas", descuentoExentas, 2);
            validaDecimales("descuento_gravadas", descuentoGravadas, 2);
            validaDecimales("renta_retenida", rentaRetenida, 2);

            Double ivaRetenido = 0.0;
            Double ivaPercibido = 0.0;
            Boolean retenerIva = json.has("retener_iva") ? json.get("retener_iva").asBoolean() : false;
            Boolean percibirIva = json.has("percibir_iva") ? json.get("percibir_iva").asBoolean() : false;

            // Retention and perception are each 1% of the gravada total and need that total to be
            // at least 100. A gravada total of 250.0 gives 2.5, while 99.0 records an error and
            // keeps 0.0.
            if (retenerIva && this.ventaGravada >= 100) {
                ivaRetenido = this.ventaGravada * 0.01;
                ivaRetenido = formatDouble(ivaRetenido, 2);
            }
            if (retenerIva && this.ventaGravada < 100) {
                setErrores("retener_iva", "El monto de venta gravada debe ser mayor a 100");
            }
            if (percibirIva && this.ventaGravada >= 100) {
                ivaPercibido = this.ventaGravada * 0.01;
                ivaPercibido = formatDouble(ivaPercibido, 2);
            }
            if (percibirIva && this.ventaGravada < 100) {
                setErrores("percibir_iva", "El monto de venta gravada debe ser mayor a 100");
            }

            // condicion_pago is required, checked against the condicion_operacion catalog, and
            // later parsed as an integer.
            String condicionPago = validaNull(json.get("condicion_pago"), "condicion_pago");
            buscarCatalogo("condicion_operacion", condicionPago, "condicion_pago");

            // validarTributos receives the gravada total after the document-level gravada
            // discount, for example 100.0 - 10.0 = 90.0.
            Double totalGravada = formatDouble(this.ventaGravada - descuentoGravadas, 2);
            List<Object> listTributos = validarTributos(totalGravada);

            // No document-level discount may exceed its sales total, and each message prints the
            // unrounded total.
            if (descuentoExentas > this.ventaExenta)
                setErrores("descuento_exentas", "El descuento extento no puede ser mayor a la venta extena ($" + this.ventaExenta + ")");
            if (descuentoNoSujeta > this.ventaNoSujeta)
                setErrores("descuento_no_sujeto", "El descuento no sujeto no puede ser mayor a la venta no sujeta ($" + this.ventaNoSujeta + ")");
            if (descuentoGravadas > this.ventaGravada)
                setErrores("descuento_gravadas", "El descuento gravado no puede ser mayor a la venta gravada ($" + this.ventaGravada + ")");

            // The tax sum and every total below are rounded to 2 decimals, as in Factura and CCF.
            this.sumaTributos = formatDouble(this.sumaTributos, 2);
            Double subTotalVentas = formatDouble(this.ventaGravada + this.ventaExenta + this.ventaNoSujeta, 2);
            // Item discounts count in totalDescu but not in subTotal, because montoItem already
            // had them subtracted. With ventaGravada 100.0 only, descuento_gravadas 10.0, item
            // discounts 5.0, sumaTributos 13.0 and ivaRetenido 1.0, the results are subTotalVentas
            // 100.0, totalDescu 15.0, subTotal 90.0 and montoTotalOperacion 102.0.
            Double totalDescuentos = formatDouble(descuentoNoSujeta + descuentoExentas + descuentoGravadas + this.descuentoEnItem, 2);
            Double subTotalDescuentos = formatDouble(descuentoNoSujeta + descuentoExentas + descuentoGravadas, 2);
            Double subTotal = formatDouble(subTotalVentas - subTotalDescuentos, 2);
            Double montoTotalOperacion = formatDouble(subTotal + this.sumaTributos + ivaPercibido - ivaRetenido, 2);
            // The three totals are rounded for output only after subTotalVentas has used the
            // unrounded sums.
            this.ventaGravada = formatDouble(this.ventaGravada, 2);
            this.ventaExenta = formatDouble(this.ventaExenta, 2);
            this.ventaNoSujeta = formatDouble(this.ventaNoSujeta, 2);

            resumen.put("totalNoSuj", this.ventaNoSujeta);
            resumen.put("totalExenta", this.ventaExenta);
            resumen.put("totalGravada", this.ventaGravada);
            resumen.put("subTotalVentas", subTotalVentas);
            resumen.put("descuNoSuj", descuentoNoSujeta);
            resumen.put("descuExenta", descuentoExentas);
            resumen.put("descuGravada", descuentoGravadas);
            resumen.put("totalDescu", totalDescuentos);
            resumen.put("tributos", listTributos);
            resumen.put("subTotal", subTotal);
            resumen.put("reteRenta", rentaRetenida);
            resumen.put("montoTotalOperacion", montoTotalOperacion);
            resumen.put("totalLetras", numeroLetras.Convertir(String.valueOf(montoTotalOperacion), false));
            resumen.put("ivaRete1", ivaRetenido);
            resumen.put("ivaPerci1", ivaPercibido);
            resumen.put("condicionOperacion", Integer.parseInt(condicionPago));

            // numPagoElectronico appears only for tipo_dte "06"; for "05" the key is left out.
            if ("06".equals(tipoDte)) {
                resumen.put("numPagoElectronico", numPagoElectronico);
            }
            return resumen;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * extension has no presence check: when it is absent, null is stored and jsonExtension is
     * still called.
     */
    public Map<String, Object> generarExtension() {
        try {
            JsonNode jsonExtension = !json.has("extension") ? null : json.get("extension");
            this.extension = jsonExtension;
            return jsonExtension();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * apendice is optional; when present it may hold at most 10 entries, and 11 entries records an
     * error and returns null.
     */
    public List<Object> generaApendice() {
        try {
            JsonNode jsonApendice = !json.has("apendice") ? null : json.get("apendice");
            if (jsonApendice == null || jsonApendice.size() == 0) {
                return null;
            }

            Integer longitudMaxima = 10;
            if (jsonApendice.size() > longitudMaxima) {
                setErrores("apendice", "Campo excede la longitud maxima (" + longitudMaxima + ")");
                return null;
            }

            this.apendice = jsonApendice;
            return jsonApendice();
        } catch (Exception e) {
            return null;
        }
    }

}
