/*
 * Builds the JSON of a tipo "01" electronic document from an input tree, checking fields and
 * computing totals along the way. generarJson resets the shared state and then calls one generator
 * per section in a fixed order. Each generator reads one branch of the "documento" node, records
 * problems through the inherited error list and returns null when it fails. generarCuerpo must run
 * before generarResumen, because it fills the per-type sale totals, IVA and item discounts that
 * the summary turns into discounts, retentions and the amount to pay. If any error was recorded
 * the result is an {ok:false, errores} tree; otherwise the assembled map is checked against a JSON
 * schema resource and returned.
 */
package com.ixtaren.DTE;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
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
 * Instance state is per input document: the running totals below are written by generarCuerpo and
 * read by generarResumen, so both must run on the same instance and in that order.
 */
public class Factura extends GeneradorJson {
  private ObjectMapper objectMapper = new ObjectMapper();
  private JsonNode json;
  /**
   * Sum of the no-sujeta amounts of all items, each rounded to 2 decimals before it is added; the
   * other venta fields and totalDescuentoItem follow the same rule for their own column.
   */
  private Double ventaNoSujeta = 0.0;
  private Double ventaExenta = 0.0;
  private Double ventaGravada = 0.0;
  private Double ventaNoGravada = 0.0;
  /**
   * Sum of each item's ivaItem rounded to 2 decimals; only gravada items contribute, since the
   * other sale types zero their IVA.
   */
  private Double ventaIva = 0.0;
  private Double totalDescuentoItem = 0.0;
  /**
   * Above this amount to pay, the summary records an error when no receptor was given.
   */
  static final Double maximoSinReceptor = 1095.00;

  public Factura(JsonNode json) {
    // Only the "documento" branch is kept. Without it json stays null, so each json.has call in
    // the generators throws, and their catch blocks turn that into null sections, or into an items
    // error in generarCuerpo.
    this.json = !json.has("documento") ? null : json.get("documento");
    this.tipoDte = "01";
    this.version = 1;
  }

  public JsonNode generarJson() {
    // Read with getResourceAsStream, so the leading slash makes the path absolute on the classpath
    // rather than relative to this package.
    String path = "/resources/json/schemas/fact-schema.json";
    // Errors and the running totals are cleared per call, so one instance can be regenerated.
    this.errores.clear();
    this.ventaNoSujeta = this.ventaExenta = this.ventaGravada = this.ventaNoGravada = this.ventaIva = 0.00;
    this.totalDescuentoItem = this.sumaTributos = this.totalPago = 0.00;
    this.tributos.clear();

    // Sections are generated in this order because later ones rely on earlier side effects:
    // generarReceptor stores the receptor that the summary checks, and generarCuerpo fills the
    // totals that generarResumen uses.
    Map<String, Object> jsonDte = new HashMap<>();
    jsonDte.put("identificacion", this.generarIdentificacion());
    jsonDte.put("documentoRelacionado", this.generDocumentoRelacioado());
    jsonDte.put("otrosDocumentos", generarOtrosDocumentos());
    jsonDte.put("emisor", this.generarEmisor());
    jsonDte.put("receptor", this.generarReceptor());
    jsonDte.put("ventaTercero", this.generarVentaTercero());
    jsonDte.put("cuerpoDocumento", this.generarCuerpo());
    jsonDte.put("resumen", this.generarResumen());
    jsonDte.put("extension", this.generarExtension());
    jsonDte.put("apendice", this.generaApendice());

    // Any recorded error stops here, before schema validation, and the partial document is
    // discarded in favour of the error list.
    if (errores.size() > 0) {
      Map<String, Object> returnData = new HashMap<>();
      returnData.put("ok", false);
      returnData.put("errores", errores);
      return objectMapper.valueToTree(returnData);
    }
    // Valida schema json; the stream is opened only here, where validarSchema reads and closes it.
    InputStream schemaStream = this.getClass().getResourceAsStream(path);
    // A schema mismatch yields the same {ok:false, errores} shape as the field checks above.
    if (this.validarSchema(objectMapper.valueToTree(jsonDte), schemaStream) == false) {
      Map<String, Object> returnData = new HashMap<>();
      returnData.put("ok", false);
      returnData.put("errores", errores);
      return objectMapper.valueToTree(returnData);
    }

    System.out.println("DTE Validado******************************");

    return objectMapper.valueToTree(jsonDte);

  }

  /**
   * Reads the four required identification fields, checks two of them against catalogs and copies
   * them into inherited fields that jsonIdentificacion consumes; any exception yields a null
   * section.
   */
  public Map<String, Object> generarIdentificacion() {
    try {
      String motivoContingencia = null;
      String establecimiento = this.validaNull(json.get("establecimiento"), "establecimiento");
      String tipoContingencia = this.validaNull(json.get("tipo_contingencia"), "tipo_contingencia");
      String ambiente = this.validaNull(json.get("ambiente"), "ambiente");
      String numeroControl = this.validaNull(json.get("numero_control"), "numero_control");

      this.buscarCatalogo("tipo_contingencia", tipoContingencia, "tipo_contingencia");
      this.buscarCatalogo("ambiente", ambiente, "ambiente");

      // motivo_contingencia is read and passed through validaNull only when tipo_contingencia is
      // "5"; for any other value it stays null.
      if ("5".equals(tipoContingencia))
        motivoContingencia = this.validaNull(json.get("motivo_contingencia"), "motivo_contingencia");

      this.establecimiento = establecimiento;
      this.tipoContingencia = tipoContingencia;
      this.motivoContingencia = motivoContingencia;
      this.ambiente = ambiente;
      this.numeroControl = numeroControl;
      // uuid is optional; when it is absent, the inherited uuid field is not assigned here.
      if (json.has("uuid"))
        this.uuid = json.get("uuid").asText();
      return this.jsonIdentificacion();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Optional list: absent or empty returns null with no error, and more than 50 entries is an
   * error. Otherwise the node and the accepted document types go to jsonDocRelacionados.
   */
  public List<Object> generDocumentoRelacioado() {
    try {
      JsonNode jsonDocRelacionados = !json.has("documentos_relacionados") ? null : json.get("documentos_relacionados");
      if (jsonDocRelacionados == null || jsonDocRelacionados.size() == 0)
        return null;

      Integer longitudMaxima = 50;
      if (jsonDocRelacionados.size() > longitudMaxima) {
        this.setErrores("documentos_relacionados", "Campo excede la longitud maxima (" + longitudMaxima + ")");
        return null;
      }

      // Type codes allowed for related documents, handed to the parent through docAceptados.
      List<String> docAceptados = Arrays.asList("04", "09");

      this.documentosRelacionados = jsonDocRelacionados;
      this.docAceptados = docAceptados;
      return this.jsonDocRelacionados();
    } catch (Exception e) {
      return null;
    }

  }

  /**
   * Same pattern as the related documents, with a limit of 10 entries.
   */
  public List<Object> generarOtrosDocumentos() {
    try {
      JsonNode jsonOtrosDoc = !json.has("otros_documentos") ? null : json.get("otros_documentos");
      if (jsonOtrosDoc == null || jsonOtrosDoc.size() == 0)
        return null;

      Integer longitudMaxima = 10;
      if (jsonOtrosDoc.size() > longitudMaxima) {
        this.setErrores("otros_documentos", "Campo excede la longitud maxima (" + longitudMaxima + ")");
        return null;
      }

      this.otrosDocs = jsonOtrosDoc;

      return this.jsonOtrosDocs();
    } catch (Exception e) {
      return null;
    }

  }

  public Map<String, Object> generarEmisor() {
    try {

      JsonNode jsonEmisor = !json.has("emisor") ? null : json.get("emisor");

      // Unlike the optional sections, a missing emisor is recorded as an error.
      if (jsonEmisor == null) {
        this.setErrores("Emisor", "El campo emisor es requerido");
        return null;
      }

      this.emisor = jsonEmisor;
      return this.jsonEmisor();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The receptor is optional. When present, nombre and correo go through validaNull, and if
   * tipo_documento is given its numero_documento is validated against that type.
   */
  public Map<String, Object> generarReceptor() {
    try {

      JsonNode jsonReceptor = !json.has("receptor") ? null : json.get("receptor");

      // A missing receptor returns null without setting the receptor field, which the summary
      // later tests against maximoSinReceptor.
      if (jsonReceptor == null)
        return null;
      this.validaNull(jsonReceptor.get("nombre"), "receptor: nombre");
      this.validaNull(jsonReceptor.get("correo"), "receptor: correo");

      if (jsonReceptor.has("tipo_documento")) {
        String tipoDocumento = this.validaNull(jsonReceptor.get("tipo_documento"), "receptor: tipo_documento");
        String numeroDocumento = this.validaNull(jsonReceptor.get("numero_documento"), "receptor: numero_documento");

        this.buscarCatalogo("tipo_identificacion", tipoDocumento, "receptor: tipo_documento");
        this.validaIdentificacion(tipoDocumento, numeroDocumento, "receptor: numero_documento");
      }

      // nrc is checked on its own, whether or not tipo_documento was given, using the same
      // identification validator.
      if (jsonReceptor.has("nrc"))
        this.validaIdentificacion("nrc", jsonReceptor.get("nrc").asText(), "receptor: nrc");

      this.receptor = jsonReceptor;
      return this.jsonReceptor();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Optional third-party sale data, passed to jsonVentaTercero without any checks here.
   */
  public Map<String, Object> generarVentaTercero() {
    try {
      JsonNode jsonventaTercero = !json.has("venta_tercero") ? null : json.get("venta_tercero");
      if (jsonventaTercero == null)
        return null;
      this.ventaTercero = jsonventaTercero;
      return this.jsonVentaTercero();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Builds one map per input item: it validates the fields, puts the amount in the column chosen
   * by tipo_venta and adds to the running totals. Tributos that produce their own line are
   * collected and appended after the regular items. Any exception, including a failed reflective
   * lookup, is caught at the end and reported as an items error with a null body.
   */
  public List<Object> generarCuerpo() {
    // Nodos de tributos generados para la venta gravada
    List<Map<String, Object>> nuevosItems = new ArrayList<Map<String, Object>>();

    try {

      List<Object> listItems = new ArrayList<Object>();
      JsonNode jsonItems = !json.has("items") ? null : json.get("items");

      if (jsonItems == null || jsonItems.size() == 0) {
        this.setErrores("items", "El campo items es requerido");
        return null;
      }

      // Between 1 and 2000 items are accepted.
      Integer longitudMaxima = 2000;
      if (jsonItems.size() > longitudMaxima) {
        this.setErrores("items", "Campo excede la longitud maxima (" + longitudMaxima + ")");
        return null;
      }

      int numItem = 1;
      for (JsonNode item : jsonItems) {
        Map<String, Object> jsonItem = new HashMap<String, Object>();
        // Optional numbers default to 0.00 and tipo_venta defaults to "1" (gravada); asDouble
        // gives 0.0 when the value cannot be read as a number.
        Double descuento = item.has("descuento") ? item.get("descuento").asDouble() : 0.00;
        Double psv = item.has("psv") ? item.get("psv").asDouble() : 0.00;
        String numeroDocumento = item.has("numero_documento") ? item.get("numero_documento").asText() : null;
        String codigo = item.has("codigo") ? item.get("codigo").asText() : null;
        String tipoVenta = item.has("tipo_venta") ? item.get("tipo_venta").asText() : "1";

        // Valida campos y su tipo
        String cantidad = this.validaNull(item.get("cantidad"), "item " + numItem + ": cantidad");
        String tipoItem = this.validaNull(item.get("tipo"), "item " + numItem + ": tipo");
        String unidadMedida = this.validaNull(item.get("unidad_medida"), "item " + numItem + ": unidad_medida");
        String descripcion = this.validaNull(item.get("descripcion"), "item " + numItem + ": descripcion");
        String precioUnitario = this.validaNull(item.get("precio_unitario"),
            "item " + numItem + ": precio_unitario");

        /// Valida decimales
        this.validaDecimales("item " + numItem + ": cantidad", cantidad, 8);
        // Up to 8 decimals are allowed; cantidad and precio_unitario are checked as the strings
        // returned by validaNull.
        this.validaDecimales("item " + numItem + ": precio_unitario", precioUnitario, 8);
        this.validaDecimales("item " + numItem + ": descuento", descuento, 8);
        this.validaDecimales("item " + numItem + ": psv", psv, 8);

        // Busca en catalogo el valor de los campos
        this.buscarCatalogo("tipo_item", tipoItem, "item " + numItem + ": tipo");
        this.buscarCatalogo("unidad_medida", unidadMedida, "item " + numItem + ": unidad_medida");

        // numero_documento is optional per item and is only validated when present.
        if (numeroDocumento != null)
          this.validarDocItem(numeroDocumento, numItem);

        // Calcula totales
        Double montoItem = (Double.parseDouble(cantidad) * Double.parseDouble(precioUnitario)) - descuento;
        montoItem = this.formatDouble(montoItem, 8);
        // The formula subtracts the discount from cantidad*precio_unitario. A negative result is
        // reported, and so is zero when a discount brought it there.
        if (montoItem < 0 || (montoItem == 0 && descuento > 0))
          this.setErrores("item " + numItem + ": monto_item",
              "El descuento no puede ser mayor o igual al monto ($" + (Double.parseDouble(cantidad) * Double.parseDouble(precioUnitario))+")");

        // Takes the 13/113 share of the amount: for 11.00 this is 11.00 / 1.13 * 0.13, about
        // 1.2654867. Only gravada items keep it, because the other sale types reset it to 0.00
        // below.
        Double montoIva = (montoItem / 1.13) * 0.13;
        Double precioUni = Double.parseDouble(precioUnitario);
        montoIva = this.formatDouble(montoIva, 8);

        // The four branches below are exclusive. A value outside 1 to 4 sets none of the amount
        // keys, so the later reads of those keys throw and end in the catch.
        this.buscarCatalogo("tipo_venta", tipoVenta, "item " + numItem + ": tipo_venta");

        // Gravada
        if (tipoVenta.equals("1")) {
          jsonItem.put("ventaNoSuj", 0.00);
          jsonItem.put("ventaGravada", montoItem);
          jsonItem.put("ventaExenta", 0.00);
          jsonItem.put("noGravado", 0.00);

        }
        // No sujeta
        if (tipoVenta.equals("2")) {
          jsonItem.put("ventaNoSuj", montoItem);
          jsonItem.put("ventaGravada", 0.00);
          jsonItem.put("ventaExenta", 0.00);
          jsonItem.put("noGravado", 0.00);
          montoIva = 0.00;
        }
        // Exenta
        if (tipoVenta.equals("3")) {
          jsonItem.put("ventaNoSuj", 0.00);
          jsonItem.put("ventaGravada", 0.00);
          jsonItem.put("ventaExenta", montoItem);
          jsonItem.put("noGravado", 0.00);
          montoIva = 0.00;
        }

        // No gravado
        if (tipoVenta.equals("4")) {
          jsonItem.put("ventaNoSuj", 0.00);
          jsonItem.put("ventaGravada", 0.00);
          jsonItem.put("ventaExenta", 0.00);
          jsonItem.put("noGravado", montoItem);
          montoIva = 0.00;
        }

        // Valida tributos
        ArrayNode tributosNode = (ArrayNode) item.get("tributos");
        if (tributosNode != null && tributosNode.size() == 0)
          this.setErrores("item " + numItem + ": tributos", "Tipo de dato inválido");

        List<String> tributosArray = new ArrayList<>();
        if (item.has("tributos")) {
          List<String> tributoNoValido = Arrays.asList("20", "C3");
          int indexT = 0;
          // The tax base takes the IVA out of the gravada amount, e.g. 11.00 / 1.13 = 9.73451327.
          // For other sale types it is 0.00, but those items have every tributo rejected in the
          // loop.
          Double baseImponible = (Double) jsonItem.get("ventaGravada");
          baseImponible = this.formatDouble(baseImponible / 1.13, 8);
          Tributos validadorTributo = new Tributos(item, baseImponible, numItem);
          validadorTributo.tipoDte = this.tipoDte;
          // The validator receives this instance's tributos and errores lists by reference, so
          // whatever it adds appears in this document's summary and error output.
          validadorTributo.tributos = this.tributos;
          validadorTributo.errores = this.errores;

          for (JsonNode tributo : tributosNode) {
            indexT++;
            // Each tributo of a non-gravada item is reported separately.
            if (!tipoVenta.equals("1")) {
              this.setErrores("item " + numItem + ": tributos",
                  "Tributos no permitidos para el tipo de venta");
              continue;
            }

            if (tributo.isEmpty()) {
              this.setErrores("item " + numItem + ": tributos",
                  "El tributo " + indexT + " no cumple con el esquema");
              continue;
            }

            // A non-empty tributo without codigo makes get return null and asText throw, ending in
            // the catch.
            String codigoTributo = tributo.get("codigo").asText();
            if (tributoNoValido.contains(codigoTributo)) {
              this.setErrores("item " + numItem + ": tributos",
                  "El tributo " + codigoTributo + " no es valido para el tipo de documento");
              continue;
            }

            // Only codes whose calculation did not produce a separate line are added to
            // tributosArray, so duplicates are detected only among those codes.
            if (tributosArray.contains(codigoTributo)) {
              this.setErrores("item " + numItem + ": tributos", "Tributo " + codigoTributo + " duplicado");
              continue;
            }

            this.buscarCatalogo("tributos", codigoTributo, "item " + numItem + ": tributos");
            validadorTributo.indexTributo = indexT;

            // Cada codigo de tributo tiene su metodo de calculo en Tributos
            Method validarTributoMethod = Tributos.class.getMethod("calcularTributo" + codigoTributo,
                JsonNode.class);
            // A true result means the tributo is emitted as its own line, taken from the
            // validator's newTributo.
            Boolean generarItem = (Boolean) validarTributoMethod.invoke(validadorTributo, tributo);
            if (generarItem) {
              nuevosItems.add(validadorTributo.newTributo);
              continue;
            }

            tributosArray.add(codigoTributo);
          }

        }

        // An item with no listed codes carries null instead of an empty array.
        tributosArray = tributosArray.size() == 0 ? null : tributosArray;

        jsonItem.put("numItem", numItem);
        // tipoItem and uniMedida are converted to integers, so a non-numeric catalog value throws
        // here.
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
        jsonItem.put("ivaItem", montoIva);
        jsonItem.put("tributos", tributosArray);

        listItems.add(jsonItem);

        // Each column value is rounded to 2 decimals before it is added, so the totals are sums of
        // rounded item amounts rather than a rounded sum.
        this.ventaNoSujeta = this.ventaNoSujeta
            + this.formatDouble(jsonItem.get("ventaNoSuj").toString(), 2);
        this.ventaGravada = this.ventaGravada
            + this.formatDouble(jsonItem.get("ventaGravada").toString(), 2);
        this.ventaExenta = this.ventaExenta + this.formatDouble(jsonItem.get("ventaExenta").toString(), 2);
        this.ventaNoGravada = this.ventaNoGravada + this.formatDouble(jsonItem.get("noGravado").toString(), 2);
        this.ventaIva = this.ventaIva + this.formatDouble(jsonItem.get("ivaItem").toString(), 2);
        this.totalDescuentoItem = this.totalDescuentoItem
            + this.formatDouble(jsonItem.get("montoDescu").toString(), 2);
        numItem += 1;
      }

      // Si hay tributos, se agregan como items
      if (nuevosItems.size() > 0) {
        // Generated tributo lines are numbered after the regular items: with 3 items they become
        // 4, 5 and so on. Their ventaGravada joins the gravada total; their other columns are not
        // added here.
        Integer tributoIndex = listItems.size() + 1;
        for (Map<String, Object> item : nuevosItems) {
          item.put("numItem", tributoIndex);
          this.ventaGravada = this.ventaGravada
              + this.formatDouble(item.get("ventaGravada").toString(), 2);
          listItems.add(item);
          tributoIndex += 1;
        }
        return listItems;
      }

      return listItems;
    } catch (Exception e) {
      System.out.println("Error al generar cuerpo: "+e);
      this.setErrores("items", "Error al generar cuerpo: " + e);
      return null;
    }

  }

  /**
   * Derives the summary from the item totals and the document-level discount, retention and
   * payment fields, so it must run after generarCuerpo. A missing pagos list for a non-credit
   * sale, or any exception, returns null.
   */
  public Map<String, Object> generarResumen() {
    try {

      Map<String, Object> resumen = new HashMap<>();
      Double descuentoNoSujeta = json.has("descuento_no_sujeto") ? json.get("descuento_no_sujeto").asDouble() : 0.00;
      Double descuentoExentas = json.has("descuento_exentas") ? json.get("descuento_exentas").asDouble() : 0.00;
      Double descuentoGravadas = json.has("descuento_gravadas") ? json.get("descuento_gravadas").asDouble() : 0.00;
      // A percentage with up to 2 decimals; when it is above zero, it replaces the three fixed
      // discounts below.
      Double porcentajeDescuento = json.has("porcentaje_descuento") ? json.get("porcentaje_descuento").asDouble()
          : 0.00;
      Double rentaRetenida = json.has("renta_retenida") ? json.get("renta_retenida").asDouble() : 0.00;
      Double ivaRetenido = 0.00;

      // Valida decimales
      this.validaDecimales("descuento_no_sujeto", descuentoNoSujeta, 2);
      this.validaDecimales("descuento_exentas", descuentoExentas, 2);
      this.validaDecimales("descuento_gravadas", descuentoGravadas, 2);
      this.validaDecimales("porcentaje_descuento", porcentajeDescuento, 2);

      Boolean retenerIva = json.has("retener_iva") ? json.get("retener_iva").asBoolean() : false;
      String numPagoElectronico = json.has("numero_pago_electronico") ? json.get("numero_pago_electronico").asText()
          : null;

      // Example: ventaGravada 113.00 with ventaIva 13.00 retains (113.00 - 13.00) * 0.01 = 1.00.
      // Exactly 100.00 still qualifies; below 100 an error is recorded and nothing is retained.
      if (retenerIva && this.ventaGravada >= 100.00) {
        ivaRetenido = (this.ventaGravada - this.ventaIva) * 0.01;
        ivaRetenido = this.formatDouble(ivaRetenido, 2);
      }
      if (retenerIva && this.ventaGravada < 100)
        this.setErrores("retener_iva", "El monto de venta gravada debe ser mayor a 100");

      // Utilizado para validar los pagos a plazos
      String condicionPago = this.validaNull(json.get("condicion_pago"), "condicion_pago");
      // condicion_pago "2" makes pagos optional and sends it to validarPagosCredito; any other
      // value requires a non-empty pagos list, which validarPagos checks.
      this.buscarCatalogo("condicion_operacion", condicionPago, "condicion_pago");

      List<Object> listPagos = null;
      JsonNode jsonPagos = !json.has("pagos") ? null : json.get("pagos");

      if ("2".equals(condicionPago)) {
        if (!json.has("pagos")) {
          listPagos = null;
        } else {
          this.pagos = jsonPagos;
          listPagos = this.validarPagosCredito();
        }
      } else {
        if (jsonPagos == null || jsonPagos.size() == 0) {
          this.setErrores("pagos", "El campo pagos es requerido");
          return null;
        }
        this.pagos = jsonPagos;
        listPagos = this.validarPagos();
      }

      if (porcentajeDescuento > 0) {
        // Example: ventaGravada 200.00 and 10 percent give descuentoGravadas 20.00, overriding
        // descuento_gravadas from the input.
        descuentoNoSujeta = this.formatDouble(ventaNoSujeta * (porcentajeDescuento / 100), 2);
        descuentoExentas = this.formatDouble(ventaExenta * (porcentajeDescuento / 100), 2);
        descuentoGravadas = this.formatDouble(ventaGravada * (porcentajeDescuento / 100), 2);
      }

      // Each discount may equal its column total but not exceed it.
      if (descuentoExentas > this.ventaExenta)
        this.setErrores("descuento_exentas",
            "El descuento extento no puede ser mayor a la venta extena ($" + this.ventaExenta + ")");

      if (descuentoNoSujeta > this.ventaNoSujeta)
        this.setErrores("descuento_no_sujeto",
            "El descuento no sujeto no puede ser mayor a la venta no sujeta ($" + this.ventaNoSujeta + ")");

      if (descuentoGravadas > this.ventaGravada)
        this.setErrores("descuento_gravadas",
            "El descuento gravado no puede ser mayor a la venta gravada ($" + this.ventaGravada + ")");

      // The gravada total net of its discount is the base passed to validarTributos, which runs
      // before sumaTributos is rounded.
      Double totalGravada = this.formatDouble(ventaGravada - descuentoGravadas, 2);

      List<Object> listTributos = this.validarTributos(totalGravada);
      sumaTributos = this.formatDouble(sumaTributos, 2);
      Double subTotalVentas = this.formatDouble(this.ventaGravada + this.ventaExenta + this.ventaNoSujeta, 2);
      // totalDescu also counts the per-item discounts, while subTotalDescuentos leaves them out
      // because they were already taken off each item's amount.
      Double totalDescuentos = this.formatDouble(
          descuentoNoSujeta + descuentoExentas + descuentoGravadas + totalDescuentoItem,
          2);
      Double subTotalDescuentos = this.formatDouble(descuentoNoSujeta + descuentoExentas + descuentoGravadas, 2);
      Double subTotal = this.formatDouble(subTotalVentas - subTotalDescuentos, 2);
      // Example: gravada 113.00 with no discounts or tributos gives a subTotal and
      // montoTotalOperacion of 113.00; with ivaRetenido 1.00 and noGravado 5.00, totalPagar is
      // 113.00 - 1.00 + 5.00 = 117.00. The no-gravado total enters only at this step.
      Double subTotalT = this.formatDouble(subTotal + sumaTributos, 2);
      Double totalPagar = this
          .formatDouble(subTotalT - (ivaRetenido + rentaRetenida) + this.ventaNoGravada, 2);
      // Removes the IVA contained in the gravada discount: a discount of 11.30 takes 11.30 / 1.13
      // * 0.13 = 1.30 off the item IVA total.
      Double totalIvaGravadas = this.formatDouble((descuentoGravadas / 1.13) * 0.13, 2);
      Double totalIva = this.formatDouble(this.ventaIva - totalIvaGravadas, 2);

      // A zero totalPago skips the comparison; otherwise the payments must match totalPagar within
      // compareTolerance.
      if (this.totalPago > 0) {
        if (!this.compareTolerance(this.totalPago, totalPagar)) {
          this.setErrores("pagos",
              "El total de los pagos es diferente al total a pagar (" + "$" + totalPagar + ")");
        }
      }

      if (totalPagar > maximoSinReceptor && receptor == null)
        this.setErrores("receptor",
            "El campo receptor es obligatorio cuando el monto total de la venta es mayor a $"
                + maximoSinReceptor);

      // The running totals are rounded only here, after every derived value above has used the
      // unrounded sums.
      this.ventaGravada = this.formatDouble(this.ventaGravada, 2);
      this.ventaExenta = this.formatDouble(this.ventaExenta, 2);
      this.ventaNoSujeta = this.formatDouble(this.ventaNoSujeta, 2);

      resumen.put("totalNoSuj", this.ventaNoSujeta);
      resumen.put("totalExenta", this.ventaExenta);
      resumen.put("totalGravada", this.ventaGravada);
      resumen.put("subTotalVentas", subTotalVentas);
      resumen.put("descuNoSuj", descuentoNoSujeta);
      resumen.put("descuExenta", descuentoExentas);
      resumen.put("descuGravada", descuentoGravadas);
      resumen.put("porcentajeDescuento", porcentajeDescuento);
      resumen.put("totalDescu", totalDescuentos);
      resumen.put("tributos", listTributos);
      resumen.put("subTotal", subTotal);
      resumen.put("ivaRete1", ivaRetenido);
      resumen.put("reteRenta", rentaRetenida);
      resumen.put("montoTotalOperacion", subTotalT);
      resumen.put("totalNoGravado", this.ventaNoGravada);
      resumen.put("totalPagar", totalPagar);
      resumen.put("totalLetras", numeroLetras.Convertir(String.valueOf(totalPagar), false));
      resumen.put("totalIva", totalIva);
      resumen.put("saldoFavor", 0.00);
      // A non-numeric condicion_pago throws here, which makes the whole summary null.
      resumen.put("condicionOperacion", Integer.parseInt(condicionPago));
      resumen.put("pagos", listPagos);
      resumen.put("numPagoElectronico", numPagoElectronico);

      return resumen;

    } catch (Exception e) {
      return null;
    }
  }

  public Map<String, Object> generarExtension() {
    try {

      // Unlike the other optional sections, an absent extension is still passed on to
      // jsonExtension as null.
      JsonNode jsonExtension = !json.has("extension") ? null : json.get("extension");

      this.extension = jsonExtension;
      return this.jsonExtension();
    } catch (Exception e) {
      return null;
    }

  }

  /**
   * Optional appendix limited to 10 entries, following the same pattern as otros_documentos.
   */
  public List<Object> generaApendice() {
    try {
      JsonNode jsonApendice = !json.has("apendice") ? null : json.get("apendice");

      if (jsonApendice == null || jsonApendice.size() == 0)
        return null;

      Integer longitudMaxima = 10;
      if (jsonApendice.size() > longitudMaxima) {
        this.setErrores("apendice", "Campo excede la longitud maxima (" + longitudMaxima + ")");
        return null;
      }

      this.apendice = jsonApendice;

      return this.jsonApendice();
    } catch (Exception e) {
      return null;
    }

  }

}
