/*
 * Builds a tax document of type "03" as a JSON tree from the request's "documento" object,
 * checking its fields along the way. generarJson calls one builder per section in a fixed order;
 * most builders store their slice of the request in an inherited field and return the matching
 * inherited json method's output, or null when anything throws. generarCuerpo turns the items into
 * lines and adds up the sale totals kept in this object's fields, together with extra lines
 * produced by Tributos; generarResumen then derives discounts, withholdings and the amount to pay
 * from those totals, so the body must be built before the summary. Problems collect in the
 * inherited errores list; any entry makes generarJson return {ok:false, errores} instead of the
 * document, and a document with no entries must still pass schema validation.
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

/**
 * Shares inherited state with GeneradorJson: errores, tributos, sumaTributos and totalPago, plus
 * the per-section fields that each builder sets just before it calls the inherited method that
 * renders that section.
 */
public class CCF extends GeneradorJson{
    /**
     * Used only to turn the HashMap results into JsonNode trees, both for the returned value and
     * for the schema check.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Holds the "documento" subtree, not the whole request; every builder reads its fields from
     * here.
     */
    private JsonNode json;

    /**
     * Running totals, reset at the start of each generarJson call.
     */
    private Double ventaNoSujeta = 0.0;
    private Double ventaExenta = 0.0;
    private Double ventaGravada = 0.0;
    private Double ventaNoGravada = 0.0;
    private Double ventaIva = 0.0;
    private Double totalDescuentoItem = 0.0;

    /**
     * Unwraps "documento" from the request. When the request has none, json is null, so the
     * builders that call json.has fall into their catch blocks.
     */
    public CCF(JsonNode json)
    {
        if(!json.has("documento")) json = null;
        else json = json.get("documento");
        this.json = json;
        // This type code is also copied onto each Tributos calculator that generarCuerpo creates.
        this.tipoDte = "03";
        this.version = 3;
    }

    public JsonNode generarJson()
    {
        String path = "/resources/json/schemas/ccf-schema.json";

        // Clearing errores, the totals and the tributos list lets the same instance run
        // generarJson again without carrying over results from an earlier call.
        errores.clear();
        ventaNoSujeta = ventaExenta = ventaGravada = ventaNoGravada = totalDescuentoItem = sumaTributos = totalPago = 0.0;
        tributos.clear();

        // Sections are filled in insertion order. That order matters because generarResumen reads
        // the totals and the tributos that generarCuerpo accumulates.
        Map<String, Object> jsonDte = new HashMap<>();
        jsonDte.put("identificacion", generarIdentificacion());
        jsonDte.put("documentoRelacionado", generDocumentoRelacioado());
        jsonDte.put("otrosDocumentos", generarOtrosDocumentos());
        jsonDte.put("emisor", generarEmisor());
        jsonDte.put("receptor", generarReceptor());
        jsonDte.put("ventaTercero", generarVentaTercero());
        jsonDte.put("cuerpoDocumento", generarCuerpo());
        jsonDte.put("resumen", generarResumen());
        jsonDte.put("extension", generarExtension());
        jsonDte.put("apendice", generaApendice());

        // Errors from any section, including ones whose builder still returned a value, stop the
        // document here, before schema validation.
        if(errores.size() > 0){
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("ok", false);
            returnData.put("errores", errores);
            return this.objectMapper.valueToTree(returnData);
        }

        // The schema stream is opened only here, where validarSchema reads and closes it.
        InputStream schemaStream = this.getClass().getResourceAsStream(path);
        // Schema validation runs only on a document whose builders recorded no errors; a false
        // result returns the same ok/errores shape.
        if(!validarSchema(this.objectMapper.valueToTree(jsonDte), schemaStream)){
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("ok", false);
            returnData.put("errores", errores);
            return this.objectMapper.valueToTree(returnData);
        }

        System.out.println("DTE Validado******************************");
        // On success the document map itself is returned, with no ok wrapper.
        return this.objectMapper.valueToTree(jsonDte);
    }

    /**
     * Reads the identification fields through validaNull, using each field name as the error
     * label, and checks tipo_contingencia and ambiente against their catalogs. Any exception
     * yields a null identificacion section.
     */
    public Map<String, Object> generarIdentificacion(){
        try {
            String motivoContingencia = null;
            String establecimiento = validaNull(json.get("establecimiento"), "establecimiento");
            String tipoContingencia =  validaNull(json.get("tipo_contingencia"), "tipo_contingencia");
            String ambiente = validaNull(json.get("ambiente"), "ambiente");
            String numeroControl = validaNull(json.get("numero_control"), "numero_control");
            buscarCatalogo("tipo_contingencia", tipoContingencia, "tipo_contingencia");
            buscarCatalogo("ambiente", ambiente, "ambiente");
            // motivo_contingencia is read, and so required, only when tipo_contingencia is "5";
            // otherwise it stays null.
            if("5".equals(tipoContingencia)){
                motivoContingencia = validaNull(json.get("motivo_contingencia"), "motivo_contingencia");
            }
            this.establecimiento = establecimiento;
            this.tipoContingencia = tipoContingencia;
            this.motivoContingencia = motivoContingencia;
            this.ambiente = ambiente;
            this.numeroControl = numeroControl;
            // uuid is optional and is assigned only when present; without it the field keeps
            // whatever value it already had.
            if(json.has("uuid")){
                this.uuid = json.get("uuid").asText();
            }
            return jsonIdentificacion();
        }catch(Exception e){
            return null;
        }
    }

    /**
     * documentos_relacionados is optional. A missing or empty array gives null with no error, and
     * more than 50 entries records an error and gives null.
     */
    public List<Object> generDocumentoRelacioado(){
        try{
            JsonNode jsonDocRelacionados = !json.has("documentos_relacionados") ? null : json.get("documentos_relacionados");
            if(jsonDocRelacionados == null || jsonDocRelacionados.size() == 0) return null;
            Integer longitudMaxima = 50;
            if(jsonDocRelacionados.size() > longitudMaxima) {
                setErrores("documentos_relacionados", "Campo excede la longitud maxima ("+longitudMaxima+")");
                return null;
            }
            // The accepted document types are handed to the inherited builder through
            // docAceptados, set before jsonDocRelacionados is called.
            List<String> docAceptados = Arrays.asList("04", "08", "09");
            this.documentosRelacionados = jsonDocRelacionados;
            this.docAceptados = docAceptados;
            return jsonDocRelacionados();
        }catch(Exception e){
            return null;
        }
    }

    /**
     * otros_documentos follows the same pattern with a limit of 10: missing or empty gives null
     * silently, and 11 or more records an error.
     */
    public List<Object> generarOtrosDocumentos(){
        try{
            JsonNode jsonOtrosDoc = !json.has("otros_documentos") ? null : json.get("otros_documentos");
            if(jsonOtrosDoc == null || jsonOtrosDoc.size() == 0) return null;
            Integer longitudMaxima = 10;
            if(jsonOtrosDoc.size() > longitudMaxima) {
                setErrores("otros_documentos", "Campo excede la longitud maxima ("+longitudMaxima+")");
                return null;
            }
            this.otrosDocs = jsonOtrosDoc;
            return jsonOtrosDocs();
        }catch(Exception e){
            return null;
        }
    }

    /**
     * emisor is required; when it is missing an error is recorded and the section is null. Its
     * contents are left to the inherited jsonEmisor.
     */
    public Map<String, Object> generarEmisor(){
        try {
            JsonNode jsonEmisor = !json.has("emisor") ? null : json.get("emisor");
            if(jsonEmisor == null) {
                setErrores("Emisor", "El campo emisor es requerido");
                return null;
            }
            this.emisor = jsonEmisor;
            return jsonEmisor();
        }catch(Exception e){
            return null;
        }
    }

    /**
     * receptor is required, along with numero_documento, nrc, correo, nombre, codigo_actividad and
     * nombre_comercial, each checked by validaNull under a "receptor:" label.
     */
    public Map<String, Object> generarReceptor(){
        try {
            JsonNode jsonReceptor = !json.has("receptor") ? null : json.get("receptor");
            if(jsonReceptor == null) {
                setErrores("receptor", "El campo receptor es requerido");
                return null;
            }
            String numeroDocumento = validaNull(jsonReceptor.get("numero_documento"), "receptor: numero_documento");
            String nrc = validaNull(jsonReceptor.get("nrc"), "receptor: nrc");
            validaNull(jsonReceptor.get("correo"), "receptor: correo");
            validaNull(jsonReceptor.get("nombre"), "receptor: nombre");
            validaNull(jsonReceptor.get("codigo_actividad"), "receptor: codigo_actividad");
            validaNull(jsonReceptor.get("nombre_comercial"), "receptor: nombre_comercial");
            // The document kind is chosen by length alone: exactly 14 characters gives "36", and
            // any other length gives "13".
            String identificacion = numeroDocumento.length() == 14 ? "36" : "13";
            validaIdentificacion(identificacion, numeroDocumento, "receptor: numero_documento");
            validaIdentificacion("nrc", nrc, "receptor: nrc");
            // For kind "13" the hyphens are stripped and the cleaned value is written back into
            // the request node itself, so jsonReceptor then reads the cleaned number. For example,
            // "01234567-8" becomes "012345678".
            if(identificacion.equals("13")){
                numeroDocumento = numeroDocumento.replaceAll("-", "");
                ((ObjectNode) jsonReceptor).put("numero_documento", numeroDocumento);
            }
            // A missing direccion only records an error; the section is still built.
            if(!jsonReceptor.has("direccion")) setErrores("receptor", "El campo direccion es requerido");
            this.receptor = jsonReceptor;
            return jsonReceptor();
        }catch(Exception e){
            return null;
        }
    }

    /**
     * venta_tercero is optional; without it the section is null and no error is recorded.
     */
    public Map<String, Object> generarVentaTercero(){
        try{
            JsonNode jsonventaTercero = !json.has("venta_tercero") ? null : json.get("venta_tercero");
            if(jsonventaTercero == null) return null;
            this.ventaTercero = jsonventaTercero;
            return jsonVentaTercero();
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Builds one line per request item and adds each accepted line's amounts to the running
     * totals. Lines produced by tributo calculators are collected in nuevosItems and appended
     * after all request items. An exception anywhere records a single "items" error and returns
     * null.
     */
    public List<Object> generarCuerpo(){
        List<Map<String, Object>> nuevosItems = new ArrayList<>();
        try {
            List<Object> listItems = new ArrayList<>();
            JsonNode jsonItems = !json.has("items") ? null : json.get("items");
            // At least one item is required and at most 2000 are allowed; either failure records
            // an error and returns null.
            if(jsonItems == null  || jsonItems.size() == 0) {
                setErrores("items", "Debe existir un por lo menos un item");
                return null;
            }
            Integer longitudMaxima = 2000;
            if(jsonItems.size() > longitudMaxima) {
                setErrores("items", "Campo excede la longitud maxima ("+longitudMaxima+")");
                return null;
            }
            int numItem = 1;
            for(JsonNode item : jsonItems) {
                Map<String, Object> jsonItem = new HashMap<>();
                // descuento and psv default to 0.0, numero_documento and codigo to null, and
                // tipo_venta to "1". The remaining fields are required through validaNull.
                Double descuento = item.has("descuento") ? item.get("descuento").asDouble() : 0.0;
                Double psv = item.has("psv") ? item.get("psv").asDouble() : 0.0;
                String numeroDocumento = item.has("numero_documento") ? item.get("numero_documento").asText() : null;
                String codigo = item.has("codigo") ? item.get("codigo").asText() : null;
                String tipoVenta = item.has("tipo_venta") ? item.get("tipo_venta").asText() : "1";
                String tipoItem = validaNull(item.get("tipo"), "item "+numItem+": tipo");
                String cantidad = validaNull(item.get("cantidad"), "item "+numItem+": cantidad");
                String unidadMedida = validaNull(item.get("unidad_medida"), "item "+numItem+": unidad_medida");
                String descripcion = validaNull(item.get("descripcion"), "item "+numItem+": descripcion");
                String precioUnitario = validaNull(item.get("precio_unitario"), "item "+numItem+": precio_unitario");
                validaDecimales("item "+numItem+": cantidad", cantidad, 8);
                validaDecimales("item "+numItem+": precio_unitario", precioUnitario, 8);
                validaDecimales("item "+numItem+": descuento", descuento, 8);
                validaDecimales("item "+numItem+": psv", psv, 8);
                buscarCatalogo("tipo_item", tipoItem, "item "+numItem+": tipo");
                buscarCatalogo("unidad_medida", unidadMedida, "item "+numItem+": unidad_medida");
                if(numeroDocumento != null) validarDocItem(numeroDocumento, numItem);
                // The line amount is cantidad times precio_unitario minus descuento, rounded to 8
                // decimals. For example, 2 × 10.50 − 1.00 gives 20.00.
                Double montoItem = (Double.parseDouble(cantidad) * Double.parseDouble(precioUnitario)) - descuento;
                Double precioUni = Double.parseDouble(precioUnitario);
                montoItem = formatDouble(montoItem, 8);
                // A negative amount, or a discount that takes it to zero, only records an error.
                // The item keeps being processed and is still added to the totals.
                if(montoItem < 0 || (montoItem == 0 && descuento > 0)){
                    setErrores("item "+numItem+": monto_item", "El descuento no puede ser mayor o igual al monto ($"+(Double.parseDouble(cantidad) * Double.parseDouble(precioUnitario))+")");
                }
                // tipo_venta routes the line amount into exactly one of four columns: 1 gravada, 2
                // no sujeta, 3 exenta, 4 no gravado. The other three are set to 0.0. The totals
                // step below reads all four keys back.
                buscarCatalogo("tipo_venta", tipoVenta, "item "+numItem+": tipo_venta");
                if(tipoVenta.equals("1")) {
                    jsonItem.put("ventaNoSuj", 0.0);
                    jsonItem.put("ventaGravada", montoItem);
                    jsonItem.put("ventaExenta", 0.0);
                    jsonItem.put("noGravado", 0.0);
                }
                if(tipoVenta.equals("2")) {
                    jsonItem.put("ventaNoSuj", montoItem);
                    jsonItem.put("ventaGravada", 0.0);
                    jsonItem.put("ventaExenta", 0.0);
                    jsonItem.put("noGravado", 0.0);
                }
                if(tipoVenta.equals("3")) {
                    jsonItem.put("ventaNoSuj", 0.0);
                    jsonItem.put("ventaGravada", 0.0);
                    jsonItem.put("ventaExenta", montoItem);
                    jsonItem.put("noGravado", 0.0);
                }
                if(tipoVenta.equals("4")) {
                    jsonItem.put("ventaNoSuj", 0.0);
                    jsonItem.put("ventaGravada", 0.0);
                    jsonItem.put("ventaExenta", 0.0);
                    jsonItem.put("noGravado", montoItem);
                }
                // Items are rejected with continue in these branches. A rejected item is left out
                // of listItems and out of the totals; numItem still advances, so later messages
                // name each item by its place in the request.
                ArrayNode tributosNode = (ArrayNode) item.get("tributos");
                if(tributosNode != null) {
                    // Tributos are allowed only on tipo_venta "1" and must then be a non-empty
                    // array.
                    if(!tipoVenta.equals("1")){
                        setErrores("item "+numItem+": tributos", "Tributos no permitidos para el tipo de venta");
                        numItem++;
                        continue;
                    }
                    if(tributosNode.size() == 0) {
                        setErrores("item "+numItem+": tributos", "Tipo de dato inválido");
                        numItem++;
                        continue;
                    }
                }else if(tributosNode == null && tipoVenta.equals("1")) {
                    setErrores("item "+numItem+": tributos", "El campo tributos es requerido para el tipo de venta");
                    numItem++;
                    continue;
                }
                List<String> tributosArray = new ArrayList<>();
                // The tributo base is the item's gravada amount; since only tipo_venta "1" gets
                // this far with tributos, that is the line amount itself.
                if(item.has("tributos")){
                    List<String> tributoNoValido = Arrays.asList();
                    int indexT = 0;
                    Boolean generarItem;
                    Double baseImponible = (Double) jsonItem.get("ventaGravada");
                    // The calculator receives the same tributos and errores list objects as this
                    // instance, so whatever it adds lands in this document's lists.
                    Tributos validadorTributo = new Tributos(item, baseImponible, numItem);
                    validadorTributo.tipoDte = this.tipoDte;
                    validadorTributo.tributos = this.tributos;
                    validadorTributo.errores = this.errores;
                    for(JsonNode tributo : tributosNode) {
                        indexT++;
                        // An empty tributo object records an error and skips only that tributo,
                        // not the whole item.
                        if(tributo.isEmpty()) {
                            setErrores("item "+numItem+": tributos", "El tributo "+indexT+" no cumple con el esquema");
                            continue;
                        }
                        String codigoTributo = tributo.get("codigo").asText();
                        if(tributoNoValido.contains(codigoTributo)) {
                            setErrores("item "+numItem+": tributos", "El tributo "+codigoTributo+" no es valido para el tipo de documento");
                            continue;
                        }
                        // Only codes already placed in tributosArray count as duplicates; a code
                        // whose calculator returned true is never added there.
                        if(tributosArray.contains(codigoTributo)) {
                            setErrores("item "+numItem+": tributos", "Tributo "+codigoTributo+" duplicado");
                            continue;
                        }
                        buscarCatalogo("tributos", codigoTributo, "item "+numItem+": tributos");
                        validadorTributo.indexTributo = indexT;
                        // Each tributo code has its own calcularTributoXX method in Tributos
                        Method validarTributoMethod = Tributos.class.getMethod("calcularTributo" + codigoTributo, JsonNode.class);
                        generarItem = (Boolean) validarTributoMethod.invoke(validadorTributo, tributo);
                        // A true result means the calculator built a separate line, which is kept
                        // in nuevosItems. A false result means the code is listed on this item.
                        if(generarItem){
                            nuevosItems.add(validadorTributo.newTributo);
                        }else{
                            tributosArray.add(codigoTributo);
                        }
                    }
                } else if(tipoVenta.equals("1")){
                    setErrores("item "+numItem+": tributos", "El campo tributos es requerido para el tipo de venta");
                    numItem++;
                    continue;
                }
                // Code 20 must be among the codes listed on a tipo_venta "1" item; if it is
                // absent, the item is rejected after its tributos have already been processed.
                if(tipoVenta.equals("1") && !tributosArray.contains("20")) {
                    setErrores("item "+numItem+": tributos", "El tributo 20 es requerido para el tipo de venta");
                    numItem++;
                    continue;
                }
                // An item with no listed codes gets a null tributos entry rather than an empty
                // list.
                tributosArray = tributosArray.size() == 0 ? null : tributosArray;
                jsonItem.put("numItem", numItem);
                jsonItem.put("tipoItem", Integer.parseInt(tipoItem));
                jsonItem.put("numeroDocumento", numeroDocumento);
                jsonItem.put("cantidad", Double.parseDouble(cantidad));
                jsonItem.put("codigo", codigo);
                jsonItem.put("codTributo", null);
                jsonItem.put("uniMedida", Integer.parseInt(unidadMedida));
                jsonItem.put("descripcion", descripcion);
                jsonItem.put("precioUni", precioUni);
                jsonItem.put("psv", psv);
                jsonItem.put("montoDescu", descuento);
                jsonItem.put("tributos", tributosArray);
                listItems.add(jsonItem);
                // Each column is rounded to 2 decimals before it is added, so each total is a sum
                // of rounded line amounts. Item discounts are summed separately for the summary's
                // totalDescu.
                ventaNoSujeta +=  formatDouble(jsonItem.get("ventaNoSuj").toString(), 2);
                ventaGravada += formatDouble(jsonItem.get("ventaGravada").toString(), 2);
                ventaExenta += formatDouble(jsonItem.get("ventaExenta").toString(), 2);
                ventaNoGravada += formatDouble(jsonItem.get("noGravado").toString(), 2);
                totalDescuentoItem += formatDouble(jsonItem.get("montoDescu").toString(), 2);
                numItem++;
            }
            // Extra tributo lines are numbered after the accepted lines, starting at
            // listItems.size() + 1; with 3 accepted lines the extras become 4, 5 and so on. Their
            // gravada amount is added to ventaGravada.
            if(nuevosItems.size() > 0){
                Integer tributoIndex = listItems.size() + 1;
                for(Map<String, Object> item : nuevosItems){
                    item.put("numItem", tributoIndex);
                    ventaGravada += formatDouble(item.get("ventaGravada").toString(), 2);
                    listItems.add(item);
                    tributoIndex++;
                }
                return listItems;
            }
            else{
                return listItems;
            }
        }catch(Exception e){
            setErrores("items", "Error al generar cuerpo: " + e);
            return null;
        }
    }

    /**
     * Works from the totals left by generarCuerpo, so it must run after it. The document-level
     * discounts, porcentaje_descuento and renta_retenida default to 0.0 and are checked to 2
     * decimals.
     */
    public Map<String, Object> generarResumen(){
        try {
            Map<String, Object> resumen = new HashMap<>();
            Double descuentoNoSujeta = json.has("descuento_no_sujeto") ? json.get("descuento_no_sujeto").asDouble() : 0.0;
            Double descuentoExentas = json.has("descuento_exentas") ? json.get("descuento_exentas").asDouble() : 0.0;
            Double descuentoGravadas = json.has("descuento_gravadas") ? json.get("descuento_gravadas").asDouble() : 0.0;
            Double porcentajeDescuento = json.has("porcentaje_descuento") ? json.get("porcentaje_descuento").asDouble() : 0.0;
            Double rentaRetenida = json.has("renta_retenida") ? json.get("renta_retenida").asDouble() : 0.0;
            validaDecimales("descuento_no_sujeto", descuentoNoSujeta, 2);
            validaDecimales("descuento_exentas", descuentoExentas, 2);
            validaDecimales("descuento_gravadas", descuentoGravadas, 2);
            validaDecimales("porcentaje_descuento", porcentajeDescuento, 2);
            validaDecimales("renta_retenida", rentaRetenida, 2);

            Double ivaRetenido = 0.0, ivaPercibido = 0.0;
            Boolean retenerIva = json.has("retener_iva") ? json.get("retener_iva").asBoolean() : false;
            Boolean percibirIva = json.has("percibir_iva") ? json.get("percibir_iva").asBoolean() : false;
            String numPagoElectronico = json.has("numero_pago_electronico") ? json.get("numero_pago_electronico").asText() : null;

            // Withholding and perception each take 1% of ventaGravada minus ventaIva, and only
            // when ventaGravada is at least 100. With ventaGravada 250 and ventaIva 0.0 each comes
            // to 2.50. Below 100, asking for either records an error and leaves it at 0.0.
            if(retenerIva && ventaGravada >= 100){
                ivaRetenido = (ventaGravada - ventaIva) * 0.01;
                ivaRetenido = formatDouble(ivaRetenido, 2);
            }

            if(retenerIva && ventaGravada < 100){
                setErrores("retener_iva", "El monto de venta gravada debe ser mayor a 100");
            }

            if(percibirIva && ventaGravada >= 100){
                ivaPercibido = (ventaGravada - ventaIva) * 0.01;
                ivaPercibido = formatDouble(ivaPercibido, 2);
            }

            if(percibirIva && ventaGravada < 100){
                setErrores("percibir_iva", "El monto de venta gravada debe ser mayor a 100");
            }

            // condicion_pago is required and checked against the condicion_operacion catalog
            // before the pagos rules are chosen.
            String condicionPago = validaNull(json.get("condicion_pago"), "condicion_pago");
            buscarCatalogo("condicion_operacion", condicionPago, "condicion_pago");
            JsonNode jsonPagos = null;
            List<Object> listPagos = null;
            jsonPagos = !json.has("pagos") ? null : json.get("pagos");
            // For any condition other than "2", pagos must be a non-empty array; when it is
            // missing the whole summary returns null at once, so the discount checks below never
            // run. For "2", pagos is optional and goes through validarPagosCredito instead.
            if (!"2".equals(condicionPago)) {
                if (jsonPagos == null || jsonPagos.size() == 0) {
                    setErrores("pagos", "El campo pagos es requerido");
                    return null;
                }
                this.pagos = jsonPagos;
                listPagos = validarPagos();
            } else {
                if (!json.has("pagos")) {
                    listPagos = null;
                } else {
                    this.pagos = jsonPagos;
                    listPagos = validarPagosCredito();
                }
            }

            // A positive percentage replaces the three discounts from the request. For example,
            // 10% with ventaGravada 200 gives descuGravada 20.00.
            if (porcentajeDescuento > 0) {
                descuentoNoSujeta = formatDouble((ventaNoSujeta * (porcentajeDescuento / 100)), 2);
                descuentoExentas = formatDouble((ventaExenta * (porcentajeDescuento / 100)), 2);
                descuentoGravadas = formatDouble((ventaGravada * (porcentajeDescuento / 100)), 2);
            }

            // Each document-level discount may not exceed its own total; breaking this only
            // records an error, and the summary is still built.
            if (descuentoExentas > ventaExenta) {
                setErrores("descuento_exentas", "El descuento extento no puede ser mayor a la venta extena ($" + ventaExenta + ")");
            }

            if (descuentoNoSujeta > ventaNoSujeta) {
                setErrores("descuento_no_sujeto", "El descuento no sujeto no puede ser mayor a la venta no sujeta ($" + ventaNoSujeta + ")");
            }

            if (descuentoGravadas > ventaGravada) {
                setErrores("descuento_gravadas", "El descuento gravado no puede ser mayor a la venta gravada ($" + ventaGravada + ")");
            }
            // The gravada base for the summary tributos is net of the gravada discount.
            // sumaTributos, cleared in generarJson, is read only after validarTributos runs.
            Double totalGravada = formatDouble((ventaGravada - descuentoGravadas), 2);
            List<Object> listTributos = validarTributos(totalGravada);
            sumaTributos = formatDouble(sumaTributos, 2);
            Double subTotalVentas = formatDouble((ventaGravada + ventaExenta + ventaNoSujeta), 2);
            // totalDescu also counts item discounts. subTotal leaves them out because the line
            // amounts are already net of them.
            Double totalDescuentos = formatDouble((descuentoNoSujeta + descuentoExentas + descuentoGravadas + totalDescuentoItem), 2);
            Double subTotalDescuentos = formatDouble((descuentoNoSujeta + descuentoExentas + descuentoGravadas), 2);
            Double subTotal = formatDouble((subTotalVentas - subTotalDescuentos), 2);
            Double subTotalT = formatDouble((subTotal + sumaTributos), 2);
            // The amount to pay is subTotal plus tributos, minus IVA withheld and income tax
            // withheld, plus no-gravado sales and IVA perceived. Example: gravada 200, exenta 50,
            // descuGravada 20 and tributos 23.40 give subTotal 230 and montoTotalOperacion 253.40;
            // adding 10 of no-gravado gives totalPagar 263.40.
            Double totalPagar = formatDouble(subTotalT - (ivaRetenido + rentaRetenida) + ventaNoGravada + ivaPercibido, 2);
            // The payment sum is checked only when totalPago is positive, and the comparison uses
            // compareTolerance rather than exact equality.
            if(totalPago > 0.0 && !compareTolerance(totalPago, totalPagar)) {
                setErrores("pagos", "El total de los pagos es diferente al total a pagar ($"+totalPagar+")");
            }
            // The three totals are rounded again before output, because the additions in
            // generarCuerpo can leave floating-point residue.
            ventaGravada = formatDouble(ventaGravada, 2);
            ventaExenta = formatDouble(ventaExenta, 2);
            ventaNoSujeta = formatDouble(ventaNoSujeta, 2);
            resumen.put("totalNoSuj", ventaNoSujeta);
            resumen.put("totalExenta", ventaExenta);
            resumen.put("totalGravada", ventaGravada);
            resumen.put("subTotalVentas", subTotalVentas);
            resumen.put("descuNoSuj", descuentoNoSujeta);
            resumen.put("descuExenta", descuentoExentas);
            resumen.put("descuGravada", descuentoGravadas);
            resumen.put("porcentajeDescuento", porcentajeDescuento);
            resumen.put("totalDescu",  totalDescuentos);
            resumen.put("tributos", listTributos);
            resumen.put("subTotal", subTotal);
            resumen.put("ivaRete1", ivaRetenido);
            resumen.put("ivaPerci1", ivaPercibido);
            resumen.put("reteRenta", rentaRetenida);
            resumen.put("montoTotalOperacion", subTotalT);
            resumen.put("totalNoGravado", ventaNoGravada);
            resumen.put("totalPagar", totalPagar);
            // The amount in words is built from the rounded totalPagar, and saldoFavor is always
            // 0.0.
            resumen.put("totalLetras", numeroLetras.Convertir(String.valueOf(totalPagar), false));
            resumen.put("saldoFavor", 0.0);
            resumen.put("condicionOperacion", Integer.parseInt(condicionPago));
            resumen.put("pagos", listPagos);
            resumen.put("numPagoElectronico", numPagoElectronico);
            return resumen;
        }catch(Exception e){
            return null;
        }
    }

    /**
     * extension has no presence check: a missing field hands null to jsonExtension, and whatever
     * that returns becomes the section.
     */
    public Map<String, Object> generarExtension(){
        try{
            JsonNode jsonExtension = !json.has("extension") ? null : json.get("extension");
            this.extension = jsonExtension;
            return jsonExtension();
        }catch(Exception e){
            return null;
        }
    }

    /**
     * apendice follows the optional-list pattern: missing or empty gives null silently, and more
     * than 10 entries records an error.
     */
    public List<Object> generaApendice(){
        try{
            JsonNode jsonApendice = !json.has("apendice") ? null : json.get("apendice");
            if(jsonApendice == null  || jsonApendice.size() == 0) return null;
            Integer longitudMaxima = 10;
            if(jsonApendice.size() > longitudMaxima) {
                setErrores("apendice", "Campo excede la longitud maxima ("+longitudMaxima+")");
                return null;
            }
            this.apendice = jsonApendice;
            return jsonApendice();
        }catch(Exception e){
            return null;
        }
    }
}
