/*
 * Turns raw request input into the sections of an output document. The caller first sets the
 * public fields (tipoDte, ambiente, the emisor/receptor JsonNodes and so on); each json* or
 * validar* method then reads one field, checks it with the inherited Helper checks, and returns a
 * HashMap or list whose keys are renamed from the input's snake_case to the output names. Problems
 * are passed to setErrores with a label such as "pagos 2: monto" and processing goes on, so one
 * call can record many errors. tipoDte decides which keys each section keeps, adds or drops.
 * validarPagos, validarPagosCredito and validarTributos also add into the shared totals totalPago
 * and sumaTributos.
 */
package com.ixtaren.generador;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixtaren.Helper.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only tipoDte values "01", "03", "04", "05", "06" and "11" are tested here, and a null tipoDte
 * makes every method that compares it throw, so it must be set before any section is built.
 */
public class GeneradorJson extends Helper {

    public String tipoDte = null;
    public String ambiente = null;
    public String tipoItemExport = null;
    public String recintoFiscal = null;
    public String regimen = null;
    public int version = 1;
    /**
     * Starts at 0.0 and is never reset here. Each call to validarPagos or validarPagosCredito adds
     * every payment amount to it, so calling either one twice counts the payments twice.
     */
    public Double totalPago = 0.0;
    /**
     * Adds up the non-informative tax values from validarTributos. Like totalPago, it keeps
     * growing across repeated calls.
     */
    public Double sumaTributos = 0.0;
    public String numeroControl = null;
    /**
     * Set once when the object is built, so every call to jsonIdentificacion on the same instance
     * gives the same codigoGeneracion.
     */
    public String uuid = uuid();
    public String tipoContingencia = null;
    public String motivoContingencia = null;
    /**
     * Copied into the emisor section as codEstable instead of being read from the emisor JSON.
     */
    public String establecimiento = null;
    public JsonNode documentosRelacionados = null;
    public JsonNode otrosDocs = null;
    /**
     * The related-document types that jsonDocRelacionados accepts. It must not be null when
     * related documents are present, because contains() on null throws and the method then returns
     * null.
     */
    public List<String> docAceptados = null;
    public JsonNode pagos = null;
    /**
     * Maps a tax code to its amount. validarTributos looks up each key in the "tributos"
     * catalogue. The amount stored for code "20" is ignored and worked out again from the taxable
     * total.
     */
    public Map<String, Double> tributos = new HashMap<>();
    public JsonNode emisor = null;
    public JsonNode receptor = null;
    public JsonNode ventaTercero = null;
    public JsonNode extension = null;
    public JsonNode apendice = null;

    /**
     * This method has no try/catch, so a parse failure here reaches the caller instead of turning
     * into null.
     */
    public Map<String, Object> jsonIdentificacion() {

        Map<String, Object> identificacion = new HashMap<>();
        SimpleDateFormat dayF = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeF = new SimpleDateFormat("HH:mm:ss");

        identificacion.put("version", version);
        identificacion.put("ambiente", ambiente);
        identificacion.put("tipoDte", tipoDte);
        identificacion.put("numeroControl", numeroControl);
        identificacion.put("codigoGeneracion", uuid);
        identificacion.put("tipoModelo", 2);
        identificacion.put("tipoOperacion", 2);
        // tipoContingencia must hold a number: a null or non-numeric value makes parseInt throw
        // NumberFormatException.
        identificacion.put("tipoContingencia", Integer.parseInt(tipoContingencia));
        identificacion.put("motivoContin", motivoContingencia);
        // Date and time come from the same instant.
        Date fechaEmision = new Date();
        identificacion.put("fecEmi", dayF.format(fechaEmision));
        identificacion.put("horEmi", timeF.format(fechaEmision));
        identificacion.put("tipoMoneda", "USD");

        // For type "11" the same value moves to the key "motivoContigencia", spelled exactly like
        // this. Every other type keeps it under "motivoContin".
        if (tipoDte.equals("11")) {
            identificacion.remove("motivoContin");
            identificacion.put("motivoContigencia", motivoContingencia);
        }
        return identificacion;
    }

    /**
     * Returns one map per related document, in input order. Errors are recorded but the item is
     * still added. Any exception, such as a non-numeric tipo_generacion or a null docAceptados,
     * makes the whole method return null.
     */
    public List<Object> jsonDocRelacionados() {
        try {

            List<Object> listDocRelacionados = new ArrayList<>();
            List<String> listaDocumentos = new ArrayList<>();
            // Remembers the previous item's type so the mixed-type check can compare each item
            // with the one before it.
            String tipoRelacionado = "";

            // One-based position used in every error label, so the first input item is reported as
            // "documentos_relacionados 1".
            int index = 1;
            for (JsonNode item : documentosRelacionados) {
                String tipoDoc = validaNull(item.get("tipo_documento"),
                        "documentos_relacionados " + index + ": tipo_documento");
                String numeroDoc = validaNull(item.get("numero_documento"),
                        "documentos_relacionados " + index + ": numero_documento");
                String fechaEmision = validaNull(item.get("fecha_emision"),
                        "documentos_relacionados " + index + ": fecha_emision");
                String tipoGeneracion = validaNull(item.get("tipo_generacion"),
                        "documentos_relacionados " + index + ": tipo_generacion");

                // A duplicate number is reported but the item is still added to the output.
                if (listaDocumentos.contains(numeroDoc)) {
                    setErrores("documentos_relacionados " + index + ": numero_documento", "Documento ya fue agregado");
                }
                if (!docAceptados.contains(tipoDoc)) {
                    setErrores("documentos_relacionados " + index + ": tipo_documento",
                            "El tipo de documento no es valido");
                }
                // Because each item is compared with the one before it, all items must share one
                // type. With types "03", "03", "05" only item 3 gets the error.
                if (index > 1 && !tipoRelacionado.equals(tipoDoc)) {
                    setErrores("documentos_relacionados " + index + ": tipo_documento",
                            "No se puede relacionar documentos de diferentes tipos");
                }
                buscarCatalogo("tipo_generacion", tipoGeneracion,
                        "documentos_relacionados " + index + ": tipo_generacion");

                Map<String, Object> docRelacionado = new HashMap<>();
                docRelacionado.put("tipoDocumento", tipoDoc);
                // tipo_generacion is checked against the catalogue above, but it must also parse
                // as an int or the whole list becomes null.
                docRelacionado.put("tipoGeneracion", Integer.parseInt(tipoGeneracion));
                docRelacionado.put("numeroDocumento", numeroDoc);
                docRelacionado.put("fechaEmision", fechaEmision);

                listDocRelacionados.add(docRelacionado);
                listaDocumentos.add(numeroDoc);
                tipoRelacionado = tipoDoc;
                index++;
            }
            return listDocRelacionados;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns one map per associated document. Which keys are filled depends on both the item's
     * codigo and tipoDte. The codigo rules are checked one after another, so a single item can
     * meet more than one of them.
     */
    public List<Object> jsonOtrosDocs() {
        try {

            List<Object> listOtrosDoc = new ArrayList<>();
            int index = 1;
            for (JsonNode item : otrosDocs) {
                Map<String, Object> otrosDoc = new HashMap<>();
                // Starts as an empty map. It stays empty for codes other than 1, 2 and 3, becomes
                // null for codes 1 and 2, and is filled only for code 3 on types "01" and "03".
                Map<String, Object> jsonMedico = new HashMap<>();
                String codigo = validaNull(item.get("codigo"), "otros_documentos " + index + ": codigo");

                // valida codigo
                buscarCatalogo("otros_documentos", codigo,
                        "otros_documentos " + index + ": codigo");

                // Stay null unless codigo is "1" or "2", so every other code puts null under
                // descDocumento and detalleDocumento.
                String descripcion = null;
                String detalle = null;

                // Code 4 belongs only to type "11" and code 3 is forbidden for it. Both errors are
                // recorded and the item is still built.
                if (codigo.equals("4") && !tipoDte.equals("11")) {
                    setErrores("otros_documentos " + index + ": codigo", "El codigo 4 no es válido para el tipo de documento");
                }
                if (codigo.equals("3") && tipoDte.equals("11")) {
                    setErrores("otros_documentos " + index + ": codigo", "El codigo 3 no es válido para el tipo de documento");
                }

                if (codigo.equals("1") || codigo.equals("2")) {
                    descripcion = validaNull(item.get("descripcion"),
                            "otros_documentos " + index + ": descripcion");
                    detalle = validaNull(item.get("detalle"),
                            "otros_documentos " + index + ": detalle");
                    // Codes 1 and 2 output "medico" as null instead of an empty object.
                    jsonMedico = null;
                }

                // The doctor block is read only for code 3 on types "01" and "03". Code 3 on other
                // non-"11" types leaves medico as an empty map.
                if (codigo.equals("3") && (tipoDte.equals("01") || tipoDte.equals("03"))) {
                    // When medico is missing the error is recorded and the item is skipped, so later
                    // items are still checked.
                    JsonNode medico = item.has("medico") ? item.get("medico") : null;

                    // valida medico object
                    if (medico == null) {
                        setErrores("otros_documentos " + index + ": medico", "El campo medico es requerido");
                        // The index must go up here because the continue skips the increment at
                        // the end of the loop, and later labels would repeat the same number
                        // without it.
                        index++;
                        continue;
                    }
                    // valida medico
                    String nombre = validaNull(medico.get("nombre"),
                            "otros_documentos " + index + ": medico: nombre");
                    String nit = validaNull(medico.get("nit"),
                            "otros_documentos " + index + ": medico: nit");
                    String documento = validaNull(medico.get("documento"),
                            "otros_documentos " + index + ": medico: documento");
                    String tipoServicio = validaNull(medico.get("tipo_servicio"),
                            "otros_documentos " + index + ": medico: tipo_servicio");
                    // valida tipo de servicio medico
                    buscarCatalogo("tipo_servicio_medico", tipoServicio,
                        "otros_documentos " + index + ": medico: tipo_servicio");

                    // The doctor's nit is checked with the same identification type "36" that is
                    // used for the emisor and venta_tercero NITs.
                    validaIdentificacion("36", nit, "otros_documentos " + index + ": medico: nit");
                    jsonMedico.put("nombre", nombre);
                    jsonMedico.put("nit", nit);
                    jsonMedico.put("docIdentificacion", documento);
                    // A tipo_servicio that is not a number makes the whole list come back null.
                    jsonMedico.put("tipoServicio", Integer.parseInt(tipoServicio));

                }

                // Transport details go straight into the document map (modoTransp and so on), not
                // into a nested object.
                if (codigo.equals("4") && tipoDte.equals("11")) {
                    // validar transporte
                    String modoTransporte = validaNull(item.get("modo_transporte"),
                        "otros_documentos " + index + ": modo_transporte");
                    String placaTransporte = validaNull(item.get("placa_transporte"),
                        "otros_documentos " + index + ": placa_transporte");
                    String numConductor = validaNull(item.get("identificacion_conductor"),
                        "otros_documentos " + index + ": identificacion_conductor");
                    String nombreConductor = validaNull(item.get("nombre_conductor"),
                        "otros_documentos " + index + ": nombre_conductor");

                    otrosDoc.put("modoTransp", modoTransporte);
                    otrosDoc.put("placaTransp", placaTransporte);
                    otrosDoc.put("numConductor", numConductor);
                    otrosDoc.put("nombreConductor", nombreConductor);
                }

                // Every item needs a numeric codigo. Even a codigo that passed the catalogue check
                // throws here if it is not a number, and the method returns null.
                otrosDoc.put("codDocAsociado", Integer.parseInt(codigo));
                otrosDoc.put("descDocumento", descripcion);
                otrosDoc.put("detalleDocumento", detalle);
                otrosDoc.put("medico", jsonMedico);

                // Type "11" never carries a medico key, whatever the codigo.
                if (tipoDte.equals("11")) {
                otrosDoc.remove("medico");
                }

                listOtrosDoc.add(otrosDoc);
                index++;
            }

            return listOtrosDoc;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds the issuer block. Required fields go through validaNull with "emisor: ..." labels.
     * Optional establishment and point-of-sale codes become null when missing. Any exception gives
     * null.
     */
    public Map<String, Object> jsonEmisor() {
        try {
            Map<String, Object> emisor = new HashMap<>();
            JsonNode jsonEmisor = this.emisor;
            String departamento = null;
            String municipio = null;
            String complemento = null;
            String codEstable = establecimiento;
            // These three optional codes are read with has()/asText(), so a missing key gives null
            // instead of an error.
            String codEstableMH = jsonEmisor.has("codigo_establecimiento_mh")
                ? jsonEmisor.get("codigo_establecimiento_mh").asText()
                : null;
            String puntoVenta = jsonEmisor.has("codigo_punto_venta") 
                ? jsonEmisor.get("codigo_punto_venta").asText() 
                : null;
            String puntoVentaMH = jsonEmisor.has("codigo_punto_venta_mh") 
                ? jsonEmisor.get("codigo_punto_venta_mh").asText()
                : null;

            // obtener de json
            String nit = validaNull(jsonEmisor.get("nit"), "emisor: nit");
            String nrc = validaNull(jsonEmisor.get("nrc"), "emisor: nrc");
            String nombre = validaNull(jsonEmisor.get("nombre"), "emisor: nombre");
            String codActividad = validaNull(jsonEmisor.get("codigo_actividad"), "emisor: codigo_actividad");
            String nombreComercial = validaNull(jsonEmisor.get("nombre_comercial"), "emisor: nombre_comercial");
            String telefono = validaNull(jsonEmisor.get("telefono"), "emisor: telefono");
            String correo = validaNull(jsonEmisor.get("correo"), "emisor: correo");
            String tipoEstable = validaNull(jsonEmisor.get("tipo_establecimiento"), "emisor: tipo_establecimiento");


            // The NIT is checked as identification type "36" and the NRC with the "nrc" rule.
            validaIdentificacion("36", nit, "emisor: nit");
            validaIdentificacion("nrc", nrc, "emisor: nrc");
            validaCorreo(correo, "emisor: correo");

            // validar actividad economica
            String descActividad = buscarCatalogo(
                "actividad_economica", 
                codActividad, 
                "emisor: actividad_economica").get("nombre").asText();

            // buscar tipo de establecimiento del catalogo
            buscarCatalogo("tipo_establecimiento", tipoEstable, "emisor: tipo_establecimiento");

            // direccion
            if (jsonEmisor.has("direccion")) {

                JsonNode jsonDireccion = jsonEmisor.get("direccion");
                departamento = validaNull(jsonDireccion.get("departamento"), "emisor-direccion: departamento");
                municipio = validaNull(jsonDireccion.get("municipio"), "emisor-direccion: municipio");
                complemento = validaNull(jsonDireccion.get("complemento"), "emisor-direccion: complemento");
                // The department is checked against its catalogue first, and then the municipality
                // is checked within that department.
                buscarCatalogo("departamento", departamento, "emisor-direccion: departamento");
                validarMunicipio(municipio, departamento, "emisor-direccion: municipio");

            } else {
                // A missing address is reported, but the block is still built with null
                // department, municipality and complemento.
                setErrores("Emisor-direccion", "El campo direccion es requerido");
            }

            // Rebuilt from the checked fields so only these three keys reach the output, whatever
            // else the input address held.
            Map<String, Object> direccion = new HashMap<>();
            direccion.put("departamento", departamento);
            direccion.put("municipio", municipio);
            direccion.put("complemento", complemento);

            emisor.put("nit", nit);
            emisor.put("nrc", nrc);
            emisor.put("nombre", nombre);
            emisor.put("codActividad", codActividad);
            emisor.put("descActividad", descActividad);
            emisor.put("nombreComercial", nombreComercial);
            emisor.put("telefono", telefono);
            emisor.put("correo", correo);
            emisor.put("tipoEstablecimiento", tipoEstable);
            emisor.put("direccion", direccion);
            emisor.put("codEstable", codEstable);
            emisor.put("codEstableMH", codEstableMH);
            emisor.put("codPuntoVenta", puntoVenta);
            emisor.put("codPuntoVentaMH", puntoVentaMH);

            // Types "05" and "06" leave out all four establishment and point-of-sale codes.
            if (tipoDte.equals("05") || tipoDte.equals("06") ) {
                emisor.remove("codEstableMH");
                emisor.remove("codEstable");
                emisor.remove("codPuntoVentaMH");
                emisor.remove("codPuntoVenta");
            } 
            if (tipoDte.equals("11")) {
                // Export fields are added only for type "11". tipoItemExport must then be numeric
                // or the emisor becomes null.
                emisor.put("tipoItemExpor", Integer.parseInt(tipoItemExport));
                emisor.put("recintoFiscal", recintoFiscal);
                emisor.put("regimen", regimen);
            }

            return emisor;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds the recipient block. Unlike the emisor, almost every field is optional and read with
     * has()/asText(), and the exact set of keys depends on tipoDte.
     */
    public Map<String, Object> jsonReceptor() {
        try {
            Map<String, Object> receptor = new HashMap<>();
            JsonNode jsonReceptor = this.receptor;
            String departamento = null;
            String municipio = null;

            String nrc = jsonReceptor.has("nrc") ? jsonReceptor.get("nrc").asText() : null;
            String correo = jsonReceptor.has("correo") ? jsonReceptor.get("correo").asText() : null;
            String codigoActividad = jsonReceptor.has("codigo_actividad") 
                ? jsonReceptor.get("codigo_actividad").asText()
                : null;
            String descActividad = null;

            String telefono = jsonReceptor.has("telefono") ? jsonReceptor.get("telefono").asText() : null;
            String nombre = jsonReceptor.has("nombre") ? jsonReceptor.get("nombre").asText() : null;
            String nombreComercial = jsonReceptor.has("nombre_comercial") 
                ? jsonReceptor.get("nombre_comercial").asText() 
                : null;
            String tipoDocumento = jsonReceptor.has("tipo_documento") 
                ? jsonReceptor.get("tipo_documento").asText() 
                : null;
            String numeroDocumento = jsonReceptor.has("numero_documento") 
                ? jsonReceptor.get("numero_documento").asText() 
                : null;
            String bienTitulo = jsonReceptor.has("titulo_bienes")
                ? jsonReceptor.get("titulo_bienes").asText()
                : null;
            String codPais = jsonReceptor.has("codigo_pais")
                ? jsonReceptor.get("codigo_pais").asText()
                : null;
            String nombrePais = null;

            // validar correo
            validaCorreo(correo, "receptor: correo");

            // direccion
            if (jsonReceptor.has("direccion")) {
                JsonNode jsonDireccion = jsonReceptor.get("direccion");
                departamento = validaNull(jsonDireccion.get("departamento"), "receptor-direccion: departamento");
                municipio = validaNull(jsonDireccion.get("municipio"), "receptor-direccion: municipio");
                validaNull(jsonDireccion.get("complemento"), "receptor-direccion: complemento");
                buscarCatalogo("departamento", departamento, "receptor-direccion: departamento");
                validarMunicipio(municipio, departamento, "receptor-direccion: municipio");
            }

            // Descriptions are looked up only when a code was supplied, so a missing code leaves
            // both code and description null without an error.
            if (codigoActividad != null) {
                descActividad = buscarCatalogo("actividad_economica", 
                codigoActividad, "receptor: codigo_actividad").get("nombre").asText();
            }

            if (codPais != null) {
                nombrePais = buscarCatalogo("pais", codPais, "receptor: codigo_pais").get("nombre").asText();
            }

            receptor.put("tipoDocumento", tipoDocumento);
            receptor.put("numDocumento", numeroDocumento);
            receptor.put("nrc", nrc);
            receptor.put("nombre", nombre);
            receptor.put("codActividad", codigoActividad);
            receptor.put("descActividad", descActividad);
            // The input address node is copied as it is, with its snake_case keys, instead of
            // being rebuilt the way jsonEmisor does it.
            receptor.put("direccion", jsonReceptor.get("direccion"));
            receptor.put("telefono", telefono);
            receptor.put("correo", correo);

            // For types "03", "05" and "06" the document number is output as "nit", and the
            // generic document type and number keys are removed.
            if (tipoDte.equals("03") || tipoDte.equals("05") || tipoDte.equals("06")) {
                receptor.put("nombreComercial", nombreComercial);
                receptor.put("nit", numeroDocumento);
                receptor.remove("tipoDocumento");
                receptor.remove("numDocumento");
            }

            if (tipoDte.equals("04")) {
                receptor.put("bienTitulo", bienTitulo);
                receptor.put("nombreComercial", nombreComercial);
            }
            // Type "11" drops activity code, NRC and address and uses a flat complemento instead.
            if (tipoDte.equals("11")) {
                receptor.remove("codActividad");
                receptor.remove("nrc");
                receptor.remove("direccion");
                

                // These three reads call get() without checking has(). For type "11", a missing
                // descripcion_actividad, complemento or tipo_persona throws, and the whole
                // receptor becomes null.
                receptor.put("descActividad", jsonReceptor.get("descripcion_actividad").asText());
                receptor.put("complemento", jsonReceptor.get("complemento").asText());
                receptor.put("tipoPersona", jsonReceptor.get("tipo_persona").asInt());

                receptor.put("codPais", codPais);
                receptor.put("nombrePais", nombrePais);
                receptor.put("nombreComercial", nombreComercial);
            }

            return receptor;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Requires a non-null ventaTercero node. Only nit and nombre are kept, and the nit goes
     * through the same type "36" check as the emisor.
     */
    public Map<String, Object> jsonVentaTercero() {
        try {
            Map<String, Object> ventaTercero = new HashMap<>();
            JsonNode jsonventaTercero = this.ventaTercero;

            String nit = validaNull(jsonventaTercero.get("nit"), "venta_tercero: nit");
            String nombre = validaNull(jsonventaTercero.get("nombre"), "venta_tercero: nombre");

            validaIdentificacion("36", nit, "venta_tercero: nit");

            ventaTercero.put("nit", nit);
            ventaTercero.put("nombre", nombre);

            return ventaTercero;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Always returns the same six keys when extension is null or present, each null when not
     * given, so the output shape stays fixed. The vehicle plate is dropped for types "04", "05"
     * and "06".
     */
    public Map<String, Object> jsonExtension() {
        try {
            Map<String, Object> extension = new HashMap<>();
            JsonNode jsonExtension = this.extension;
            // With no extension input, every key is set to null instead of leaving the section
            // out.
            if(this.extension == null) {
                extension.put("nombEntrega", null);
                extension.put("docuEntrega", null);
                extension.put("nombRecibe", null);
                extension.put("docuRecibe", null);
                extension.put("observaciones", null);
                extension.put("placaVehiculo", null);

                // This has to be removed in both branches. The early return above would otherwise
                // skip the removal further down.
                if (tipoDte.equals("04") || tipoDte.equals("05") || tipoDte.equals("06")) {
                    extension.remove("placaVehiculo");
                }

                return extension;
            }
            
            String nombEntrega = jsonExtension.has("nombre_entrega")
                ? jsonExtension.get("nombre_entrega").asText()
                : null;

            String docuEntrega = jsonExtension.has("documento_entrega")
                ? jsonExtension.get("documento_entrega").asText()
                : null;

            String nombRecibe = jsonExtension.has("nombre_recibe")
                ? jsonExtension.get("nombre_recibe").asText()
                : null;

            String docuRecibe = jsonExtension.has("documento_recibe")
                ? jsonExtension.get("documento_recibe").asText()
                : null;

            String observaciones = jsonExtension.has("observaciones")
                ? jsonExtension.get("observaciones").asText()
                : null;

            String placaVehiculo = jsonExtension.has("placa_vehiculo")
                ? jsonExtension.get("placa_vehiculo").asText()
                : null;

            extension.put("nombEntrega", nombEntrega);
            extension.put("docuEntrega", docuEntrega);
            extension.put("nombRecibe", nombRecibe);
            extension.put("docuRecibe", docuRecibe);
            extension.put("observaciones", observaciones);
            extension.put("placaVehiculo", placaVehiculo);

            if (tipoDte.equals("04") || tipoDte.equals("05") || tipoDte.equals("06")) {
                extension.remove("placaVehiculo");
            }


            return extension;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Copies each appendix item's campo, etiqueta and valor in order. All three are checked with
     * validaNull and labelled by one-based position.
     */
    public List<Object> jsonApendice() {
        try {
            JsonNode jsonApendice = this.apendice;
            int index = 1;
            List<Object> listApendice = new ArrayList<>();

            for (JsonNode item : jsonApendice) {
                Map<String, Object> apendice = new HashMap<>();

                String campo = validaNull(item.get("campo"), "apendice" + index + ": campo");
                String etiqueta = validaNull(item.get("etiqueta"), "apendice " + index + ": etiqueta");
                String valor = validaNull(item.get("valor"), "apendice " + index + ": valor");

                apendice.put("campo", campo);
                apendice.put("etiqueta", etiqueta);
                apendice.put("valor", valor);

                listApendice.add(apendice);
                index++;
            }

            return listApendice;
        } catch (Exception e) {
        }
        
        return null;
    }

    /**
     * Builds the payment list. tipo and monto are required, and monto must be positive with at
     * most two decimals. Plazo, periodo and referencia are always output as null here. Any
     * exception, such as a non-numeric monto, returns null.
     */
    public List<Object> validarPagos() {
        try {
            int index = 1;
            List<Object> listPagos = new ArrayList<>();
            for (JsonNode pago : pagos) {

                Map<String, Object> jsonPago = new HashMap<>();
                String formaPago = validaNull(pago.get("tipo"), "pagos " + index + ": tipo");
                // monto is parsed as text, so a value such as "12.50" becomes 12.5. A non-numeric
                // string throws and the method returns null.
                Double valorPago = Double.valueOf(validaNull(pago.get("monto"), "pagos " + index + ": monto"));

                validaDecimales("pago " + index + " monto", valorPago, 2);

                if (formaPago != null) {
                    // validar formaPago
                    buscarCatalogo("forma_pago", formaPago, "pagos " + index + ": forma_pago");
                }

                // A zero or negative amount is reported but still added to the list and to
                // totalPago.
                if(valorPago <= 0.0) {
                    setErrores("pagos " + index + ": monto", "El monto debe ser mayor a 0");
                }

                jsonPago.put("codigo", formaPago);
                jsonPago.put("montoPago", valorPago);
                jsonPago.put("plazo", null);
                jsonPago.put("periodo", null);
                jsonPago.put("referencia", null);

                listPagos.add(jsonPago);
                // The rounded amount is added. For example, payments of 10.50 and 4.25 raise
                // totalPago by 14.75.
                totalPago += formatDouble(valorPago, 2);
                index++;
            }

            return listPagos;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Credit version of the payment list. Every field is optional: a missing monto counts as 0.0
     * and a missing tipo is output as "99". When plazo is given, periodo is required and parsed as
     * an int.
     */
    public List<Object> validarPagosCredito() {
        try {
            int index = 1;
            List<Object> listPagos = new ArrayList<>();
            for (JsonNode pago : pagos) {

                Map<String, Object> jsonPago = new HashMap<>();
                String formaPago = pago.has("tipo") ? pago.get("tipo").asText() : null;
                // A missing monto is not an error here. It becomes 0.0 and skips the decimal check
                // below.
                Double valorPago = pago.has("monto") ? Double.valueOf(pago.get("monto").asText()) : 0.0;
                String referencia = pago.has("referencia") ? pago.get("referencia").asText() : null;
                String plazo = pago.has("plazo") ? pago.get("plazo").asText() : null;
                String periodo = pago.has("periodo") ? pago.get("periodo").asText() : null;

                if (formaPago != null) {
                    // validar formaPago
                    buscarCatalogo("forma_pago", formaPago, "pagos " + index + ": forma_pago");
                }
                if (valorPago > 0.0) {
                    validaDecimales("pago " + index + " monto", valorPago, 2);
                }
                // A plazo that is given makes periodo required. The value read earlier is replaced
                // by the one validaNull checks, and it must parse as an int.
                if (plazo != null) {
                    // validar plazo
                    buscarCatalogo("plazo", plazo, "pagos " + index + ": plazo");
                    periodo = validaNull(pago.get("periodo"), "pagos " + index + ": periodo");
                    jsonPago.put("periodo", Integer.parseInt(periodo));
                } else {
                    jsonPago.put("periodo", null);
                }

                jsonPago.put("codigo", formaPago != null ? formaPago : "99");
                jsonPago.put("montoPago", valorPago);
                jsonPago.put("referencia", referencia);
                jsonPago.put("plazo", plazo);

                listPagos.add(jsonPago);
                // Unlike validarPagos, the raw amount is added without rounding.
                totalPago += valorPago;
                index++;
            }

            return listPagos;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Turns the tributos map into a list of code, catalogue description and value. Code "20" is
     * worked out as 13% of totalGravada. Only codes outside the informative list are added to
     * sumaTributos. The list order follows HashMap iteration, not insertion order. It returns null
     * when tributos is null or on any exception.
     */
    public List<Object> validarTributos(Double totalGravada) {
        try {

            List<Object> listTributos = new ArrayList<>();

            if (tributos != null){
                // Codes in this list still appear in the output but are not added to sumaTributos.
                List<String> informativos = Arrays.asList(
                    "C5","C6","C7","19","28",
                    "31","32","33","34","35","36","37","38","39",
                    "42","43","44","50","51","52","53","54","77",
                    "78","79","85","86","91","92","A7");

                for (Map.Entry<String, Double> entry : tributos.entrySet()) {
                    Map<String, Object> jsonTributos = new HashMap<>();
                    JsonNode catTributo = buscarCatalogo("tributos", entry.getKey(), "tributos");
                    Double valor = entry.getValue();

                    if (entry.getKey().equals("20")) {
                        // For example, totalGravada 100.00 gives 13.0 whatever amount was stored
                        // for "20". A null totalGravada throws here and the method returns null.
                        valor = totalGravada * 0.13;
                    }

                    // Rounding happens before the value is stored and added, so the output value
                    // and sumaTributos always match.
                    valor = formatDouble(valor, 2);

                    jsonTributos.put("codigo", entry.getKey());
                    jsonTributos.put("descripcion", catTributo.get("nombre").asText());
                    jsonTributos.put("valor", valor);

                    if ( !informativos.contains(entry.getKey()) ) {
                        sumaTributos += valor;
                    }

                    listTributos.add(jsonTributos);
                }
                
                return listTributos;
            }
        } catch (Exception e) {
        }
        
        return null;
    }

    /**
     * Checks whether an item's document number appears among documentosRelacionados. It returns
     * true on the first match and otherwise records an error under "item <index>:
     * numero_documento". With no try/catch, a related document that has no numero_documento throws
     * to the caller.
     */
    public Boolean validarDocItem(String documento, int index) {
        
        // si no hay documentos relacionados retornar falso
        if (documentosRelacionados == null || documentosRelacionados.size() == 0) {
            setErrores("item " + index + ": numero_documento", "El documento relacionado no existe");
            return false;
        }

        for (JsonNode item : documentosRelacionados) {
            // The match is exact string equality on the text value, with no trimming or case
            // folding.
            if (item.get("numero_documento").asText().equals(documento))
                return true;
        }

        setErrores("item " + index + ": numero_documento", "El documento relacionado no existe");
        return false;
    }
    
}
