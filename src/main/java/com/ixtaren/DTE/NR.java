/*
 * Builds and checks the JSON for document type "04", version 3, from the "documento" object of the
 * input node. generarJson calls one builder per section in a fixed order. Each builder reads its
 * part of json, reports problems through setErrores, stores the part in inherited fields and
 * returns the inherited jsonX rendering, or null. generarCuerpo fills the four running totals and
 * the shared tributos list, which generarResumen then reads, so the body must be built before the
 * summary. If errores is non-empty, or the assembled map fails the bundled schema, a map with ok
 * false and the errors is returned instead of the document.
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

public class NR extends GeneradorJson {

  /**
   * Used only to turn the assembled maps into JsonNode results.
   */
  private ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Holds the "documento" subobject, or null when it is absent; every section builder reads from
   * it, and generarJson checks it for null before any builder runs.
   */
  private JsonNode json;
  /**
   * These four running totals are written by generarCuerpo and read by generarResumen; each total
   * is a sum of item amounts already rounded to 2 decimals.
   */
  private Double ventaNoSujeta = 0.0;
  private Double ventaExenta = 0.0;
  private Double ventaGravada = 0.0;
  private Double totalDescuentoItem = 0.0;

  /**
   * A missing "documento" does not throw here: json stays null, and generarJson reports that later
   * as a single message.
   */
  public NR(JsonNode data) {
    json = !data.has("documento") ? null : data.get("documento");
    tipoDte = "04";
    version = 3;
  }

  /**
   * Returns either the finished document or a map with ok false and errores; in the
   * missing-documento case errores is one string rather than the error collection.
   */
  public JsonNode generarJson() {

    String path = "/resources/json/schemas/nr-schema.json";
    // Errors and the ventas totals are cleared on each call, so one NR instance can be regenerated.
    errores.clear();
    ventaNoSujeta = ventaExenta = ventaGravada = totalDescuentoItem = sumaTributos = 0.0;
    tributos.clear();

    // This check must come before the builders, which all dereference json.
    if (json == null) {
      Map<String, Object> returnData = new HashMap<>();
      returnData.put("ok", false);
      returnData.put("errores", "El campo documento es requerido");
      return objectMapper.valueToTree(returnData);
    }

    Map<String, Object> jsonDte = new HashMap<>();

    // The order of these calls matters, not the HashMap key order: generarCuerpo must run before
    // generarResumen, because it fills the totals and tributos that the summary uses.
    jsonDte.put("identificacion", this.generarIdentificacion());
    jsonDte.put("documentoRelacionado", this.generDocumentoRelacioado());
    jsonDte.put("emisor", this.generarEmisor());
    jsonDte.put("receptor", this.generarReceptor());
    jsonDte.put("ventaTercero", this.generarVentaTercero());
    jsonDte.put("cuerpoDocumento", this.generarCuerpo());
    jsonDte.put("resumen", this.generarResumen());
    jsonDte.put("extension", this.generarExtension());
    jsonDte.put("apendice", this.generaApendice());


    // Any error recorded by a builder stops the run before schema validation; sections returned as
    // null are therefore never schema-checked on their own.
    if (errores.size() > 0) {
      Map<String, Object> returnData = new HashMap<>();
      returnData.put("ok", false);
      returnData.put("errores", errores);
      return objectMapper.valueToTree(returnData);
    }

    // The schema stream is opened only here, where validarSchema reads and closes it.
    InputStream schemaStream = this.getClass().getResourceAsStream(path);
    if (!validarSchema(objectMapper.valueToTree(jsonDte), schemaStream)) {
      Map<String, Object> returnData = new HashMap<>();
      returnData.put("ok", false);
      returnData.put("errores", errores);
      return objectMapper.valueToTree(returnData);
    }

    System.out.println("DTE Validado******************************");
    return objectMapper.valueToTree(jsonDte);
  }

  /**
   * Reads four required fields and checks two of them against catalogs; motivo_contingencia is
   * required only when tipo_contingencia is "5", otherwise it stays null. Any exception yields a
   * null section, and the catch itself adds no error.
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

      if ("5".equals(tipoContingencia)) motivoContingencia = validaNull(json.get("motivo_contingencia"), "motivo_contingencia");

      this.establecimiento = establecimiento;
      this.tipoContingencia = tipoContingencia;
      this.motivoContingencia = motivoContingencia;
      this.ambiente = ambiente;
      this.numeroControl = numeroControl;

      // uuid is copied only when present, otherwise the inherited value is left as it was.
      if (json.has("uuid")) this.uuid = json.get("uuid").asText();

      return jsonIdentificacion();
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * An absent or empty list gives null with no error; more than 50 entries gives an error and
   * null. Only the document types "01" and "03" are passed on as accepted, through fields read by
   * jsonDocRelacionados.
   */
  public List<Object> generDocumentoRelacioado() {
    try {
      JsonNode jsonDocRelacionados = !json.has("documentos_relacionados") ? null : json.get("documentos_relacionados");
      if (jsonDocRelacionados == null || jsonDocRelacionados.size() == 0) return null;

      Integer longitudMaxima = 50;
      if (jsonDocRelacionados.size() > longitudMaxima) {
        setErrores("documentos_relacionados", "Campo excede la longitud maxima (" + longitudMaxima + ")");
        return null;
      }

      List<String> docAceptados = Arrays.asList("01", "03");
      this.documentosRelacionados = jsonDocRelacionados;
      this.docAceptados = docAceptados;

      return jsonDocRelacionados();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Only the presence of emisor is checked here; its content is left to jsonEmisor and to the
   * schema.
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
   * Requires tipo_documento, numero_documento, titulo_bienes, nombre, codigo_actividad and correo;
   * nrc is validated only when present.
   */
  public Map<String, Object> generarReceptor() {
    try {
      JsonNode jsonReceptor = !json.has("receptor") ? null : json.get("receptor");

      if (jsonReceptor == null) {
        setErrores("receptor", "El campo receptor es requerido");
        return null;
      }

      String tipoDocumento = validaNull(jsonReceptor.get("tipo_documento"), "receptor: tipo_documento");
      String numeroDocumento = validaNull(jsonReceptor.get("numero_documento"), "receptor: numero_documento");
      String tituloBien = validaNull(jsonReceptor.get("titulo_bienes"), "receptor: titulo_bienes");

      buscarCatalogo("tipo_identificacion", tipoDocumento, "receptor: tipo_documento");
      buscarCatalogo("titulo_bienes", tituloBien, "receptor: titulo_bienes");
      validaIdentificacion(tipoDocumento, numeroDocumento, "receptor: numero_documento");

      validaNull(jsonReceptor.get("nombre"), "receptor: nombre");
      validaNull(jsonReceptor.get("codigo_actividad"), "receptor: codigo_actividad");
      validaNull(jsonReceptor.get("correo"), "receptor: correo");

      if (jsonReceptor.has("nrc")) validaIdentificacion("nrc", jsonReceptor.get("nrc").asText(), "receptor: nrc");

      // A missing direccion is recorded as an error, but the receptor is still stored and
      // rendered.
      if (!jsonReceptor.has("direccion")) setErrores("receptor", "El campo direccion es requerido");

      this.receptor = jsonReceptor;

      return jsonReceptor();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * venta_tercero is optional: when it is absent the section is null and no error is recorded.
   */
  public Map<String, Object> generarVentaTercero() {
    try {
      JsonNode jsonventaTercero = !json.has("venta_tercero") ? null : json.get("venta_tercero"); 
      if (jsonventaTercero == null) return null;
      this.ventaTercero = jsonventaTercero;
      return jsonVentaTercero();
    } catch (Exception e) {
      return null;
    }
  }

	/**
	 * Each item's amount is cantidad × precio_unitario − descuento, rounded to 8 decimals.
	 * Example: cantidad 2, precio 10.5, descuento 1 gives 20.0. tipo_venta "1", "2" or "3" places
	 * that amount in the gravada, no sujeta or exenta column. Items that fail a tributos rule are
	 * skipped; tributos that return true become extra items appended at the end.
	 */
	public List<Object> generarCuerpo() {
    // Declared outside the try so that extra items from every input item collect in one list.
    List<Map<String, Object>> nuevosItems = new ArrayList<>();
    try {
      List<Object> listitems = new ArrayList<>();
      JsonNode jsonItems = !json.has("items") ? null : json.get("items");

      if (jsonItems == null || jsonItems.size() == 0) {
        setErrores("items", "El campo items es requerido");
        return null;
      }
      
      // More than 2000 items is refused as a whole, not truncated.
      Integer longitudMaxima = 2000;
      if (jsonItems.size() > longitudMaxima) {
        setErrores("items", "Campo excede la longitud maxima (" + longitudMaxima + ")");
        return null;
      }

      int numItem = 1;

      for (JsonNode item : jsonItems) {
        Map<String, Object> jsonItem = new HashMap<>();
        
        // descuento defaults to 0.0 and tipo_venta defaults to "1" (gravada); numero_documento and
        // codigo may stay null.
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

        buscarCatalogo("tipo_item", tipoItem, "item " + numItem + ": tipo");
        buscarCatalogo("unidad_medida", unidadMedida, "item " + numItem + ": unidad_medida");

        if (numeroDocumento != null) validarDocItem(numeroDocumento, numItem);
        // Rounding comes after validaDecimales, so the check sees the value as it was sent.
        descuento = formatDouble(descuento, 8);
        
        Double montoItem = (Double.parseDouble(cantidad) * Double.parseDouble(precioUnitario)) - descuento;
        Double precioUni = Double.parseDouble(precioUnitario);
        montoItem = formatDouble(montoItem, 8);

        // A discount exactly equal to the gross amount gives 0.0, which is refused too, as the
        // message says "mayor o igual".
        if(montoItem < 0.0 || (montoItem == 0.0 && descuento > 0.0)) {
          setErrores("item " + numItem + ": monto_item", "El descuento no puede ser mayor o igual al monto (" + "$" + ((Double.parseDouble(cantidad) * Double.parseDouble(precioUnitario))) + ")");
        }
        
        buscarCatalogo("tipo_venta", tipoVenta, "item " + numItem + ": tipo_venta");

        // Exactly one column receives montoItem and the other two get 0.0, so the three totals
        // never count the same item twice.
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

        if (tipoVenta.equals("4")) setErrores("tipo_venta", "El tipo de venta 4 no es valido");

        ArrayNode tributosNode = (ArrayNode) item.get("tributos");

        // Rules: tributos are allowed only for tipo_venta "1", are required for it, and must not
        // be an empty array.
        if(tributosNode != null) {
          if (!tipoVenta.equals("1")) {
            setErrores("item " + numItem + ": tributos", "Tributos no permitidos para el tipo de venta");
            // The continue statements in this loop skip the item entirely: it is not added to
            // listitems and its amounts are not summed, but numItem advances, so the next item
            // keeps its own number.
            numItem++;
            continue;
          }

          if (tributosNode.size() == 0) {
            setErrores("item " + numItem + ": tributos", "Tipo de dato inválido");
            numItem++;
            continue;
          }
        }else if(tributosNode == null && tipoVenta.equals("1")) {
          setErrores("item " + numItem + ": tributos", "El campo tributos es requerido para el tipo de venta");
          numItem++;
          continue;
        }

        // Collects the codes that stay listed on this item; codes whose tributo generates an extra
        // item are not added here.
        List<String> tributosArray = new ArrayList<>();
        if (item.has("tributos")) {
          // Codes refused for this document type even when they are in the tributos catalog.
          List<String> tributoNoValido = Arrays.asList("C3", "C5", "C6", "C7", "19", "28","31","32","33","34","35","36","37","38","39","42","43","44","50","51","52","53","54","58","77","78","79","85","86","91","92","A5", "55", "A1", "A7", "A9");
          int indexT = 0;

          // The tax base is the item's ventaGravada, which equals montoItem for tipo_venta "1",
          // the only type that reaches this point with tributos.
          Double baseImponible = (Double) jsonItem.get("ventaGravada");
          Tributos validadorTributo = new Tributos(item, baseImponible, numItem);

          // These assignments share the same tributos list and errores collection with the
          // validator, so whatever it adds shows up in the summary and in the error result.
          validadorTributo.tipoDte = this.tipoDte;
          validadorTributo.tributos = this.tributos;
          validadorTributo.errores = this.errores;
          
          for (JsonNode tributo : tributosNode) {
            indexT++;

            // An empty tributo object is reported by its 1-based position, and the remaining
            // tributos are still checked.
            if (tributo.isEmpty()) {
              setErrores("item " + numItem + ": tributos", "El tributo " + indexT + " no cumple con el esquema");
              continue;
            }
                
            String codigoTributo = tributo.get("codigo").asText();

            if (tributoNoValido.contains(codigoTributo)) {
              setErrores("item " + numItem + ": tributos", "El tributo " + codigoTributo + " no es valido para el tipo de documento");
              continue;
            }

            // A code repeated within one item is reported once for each repeat and is not
            // calculated again.
            if (tributosArray.contains(codigoTributo)) {
              setErrores("item " + numItem + ": tributos", "Tributo " + codigoTributo + " duplicado");
              continue;
            }

            buscarCatalogo("tributos", codigoTributo, "item " + numItem + ": tributos");
            validadorTributo.indexTributo = indexT;
            
            // Each tributo code is handled by its own calcularTributo<codigo> method
            Method validarTributoMethod = Tributos.class.getMethod("calcularTributo" + codigoTributo, JsonNode.class);
            // Dispatch is by name: a tributo code with no matching calcularTributo method throws
            // NoSuchMethodException, which the outer catch records and turns into a null
            // cuerpoDocumento. A true result means the tributo produced an extra item (newTributo)
            // instead of being listed on this item.
            Boolean generarItem = (Boolean) validarTributoMethod.invoke(validadorTributo, tributo);
            
            if(generarItem){
              nuevosItems.add(validadorTributo.newTributo);
            }else{
              tributosArray.add(codigoTributo);
            } 
          }          
        }else if (tipoVenta.equals("1")) {
          setErrores("item " + numItem + ": tributos", "El campo tributos es requerido para el tipo de venta");
          numItem++;
          continue;
        }

        // Tributo 20 must be among the listed codes of every gravada item; if it only produced an
        // extra item, this check still fails.
        if (tipoVenta.equals("1") && !tributosArray.contains("20")) {
          setErrores("item " + numItem + ": tributos", "El tributo 20 es requerido para el tipo de venta");
          numItem++;
          continue;
        }

        // An item with no listed codes gets tributos null rather than an empty array.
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
        jsonItem.put("montoDescu", descuento);
        jsonItem.put("tributos", tributosArray);

        listitems.add(jsonItem);

        // Each amount is rounded to 2 decimals before it is added, so the totals are sums of
        // rounded values.
        ventaNoSujeta += formatDouble(jsonItem.get("ventaNoSuj").toString(), 2);
        ventaGravada += formatDouble(jsonItem.get("ventaGravada").toString(), 2);
        ventaExenta += formatDouble(jsonItem.get("ventaExenta").toString(), 2);
        totalDescuentoItem += formatDouble(jsonItem.get("montoDescu").toString(), 2);

        numItem ++;
      }
      
      // Extra items are numbered after the items already kept: with 2 kept items and 1 extra, the
      // extra gets numItem 3. Only their ventaGravada is added to the totals.
      if(nuevosItems.size() > 0){
        Integer tributoIndex = listitems.size() + 1;

        for(Map<String, Object> item : nuevosItems){
          item.put("numItem", tributoIndex);
          ventaGravada += formatDouble(item.get("ventaGravada").toString(), 2);
          listitems.add(item);
          tributoIndex++;
        }

        return listitems;
      }

      return listitems;
    } catch (Exception e) {
      // Unlike the other builders, this catch records an error, with the exception text, so a
      // failure here also stops generarJson.
      setErrores("items", "Error al generar cuerpo: " + e);
      return null;
    }
  }
  
  /**
   * Builds the totals from the fields filled by generarCuerpo. A porcentaje_descuento above 0
   * replaces the three sent discounts: with 10 and ventaGravada 200, descuGravada becomes 20.0.
   */
  public Map<String, Object> generarResumen() {
    try {
      
      Map<String, Object> resumen = new HashMap<>();

      Double descuentoNoSujeta = 
        json.has("descuento_no_sujeto") ? 
        json.get("descuento_no_sujeto").asDouble() : 0.0;

      Double descuentoExentas = 
        json.has("descuento_exentas") ? 
        json.get("descuento_exentas").asDouble() : 0.0;

      Double descuentoGravadas = 
        json.has("descuento_gravadas") ? 
        json.get("descuento_gravadas").asDouble() : 0.0;

      Double porcentajeDescuento = 
        json.has("porcentaje_descuento") ? 
        json.get("porcentaje_descuento").asDouble() : 0.0;


      if(porcentajeDescuento > 0.0){
        descuentoNoSujeta = formatDouble(ventaNoSujeta * (porcentajeDescuento / 100), 2);
        descuentoExentas = formatDouble(ventaExenta * (porcentajeDescuento / 100), 2);
        descuentoGravadas = formatDouble(ventaGravada * (porcentajeDescuento / 100), 2);
      } 
      
      // Each global discount may not exceed the total of its own category; a value equal to the
      // total is accepted.
      if(descuentoExentas > ventaExenta){
        setErrores("descuento_exentas", "El descuento extento no puede ser mayor a la venta extena ($" + ventaExenta + ")");
      }
      
      if(descuentoNoSujeta > ventaNoSujeta){
        setErrores("descuento_no_sujeto", "El descuento no sujeto no puede ser mayor a la venta no sujeta ($" + ventaNoSujeta + ")");
      }
      
      if(descuentoGravadas > ventaGravada){
        setErrores("descuento_gravadas", "El descuento gravado no puede ser mayor a la venta gravada ($" + ventaGravada + ")");
      }

      // The discounted gravada total is the base passed to validarTributos; sumaTributos is then
      // rounded and added to the operation total.
      Double totalGravada = formatDouble((ventaGravada - descuentoGravadas), 2);
      List<Object> listTributos = validarTributos(totalGravada);
      sumaTributos = formatDouble(sumaTributos, 2);
      Double subTotalVentas = formatDouble((ventaGravada + ventaExenta + ventaNoSujeta), 2);
      // totalDescu includes the item discounts, but subTotal does not subtract them again, because
      // montoItem already has them removed. Example: ventas 100, global discount 10, item discount
      // 5 gives totalDescu 15, subTotal 90, montoTotalOperacion 90 + sumaTributos.
      Double totalDescuentos = formatDouble((descuentoNoSujeta + descuentoExentas + descuentoGravadas + totalDescuentoItem), 2);
      Double subTotalDescuentos = formatDouble((descuentoNoSujeta + descuentoExentas + descuentoGravadas), 2);
      Double subTotal = formatDouble((subTotalVentas - subTotalDescuentos), 2);
      Double montoTotalOperacion = formatDouble((subTotal + sumaTributos), 2);
      
      // The totals are rounded only after the sums above have been computed from the unrounded
      // accumulators.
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
      resumen.put("totalDescu", totalDescuentos);
      resumen.put("tributos",listTributos);
      resumen.put("subTotal", subTotal);
      resumen.put("montoTotalOperacion", montoTotalOperacion);
      resumen.put("totalLetras", numeroLetras.Convertir(String.valueOf(montoTotalOperacion), false));

      return resumen;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * An absent extension stores null, and how that is rendered is left to jsonExtension.
   */
  public Map<String, Object> generarExtension() {
    try {
      JsonNode jsonExtension =  !json.has("extension") ? null :  json.get("extension");
      this.extension = jsonExtension;

      return jsonExtension();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * An absent or empty apendice gives null with no error; more than 10 entries gives an error and
   * null.
   */
  public List<Object> generaApendice() {
    try {
      JsonNode jsonApendice = !json.has("apendice") ? null : json.get("apendice");

      if (jsonApendice == null || jsonApendice.size() == 0) return null;
      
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
