/*
 * Builds the JSON of a tax document of type "11" from a request whose data sits under "documento",
 * checking fields and collecting messages in the inherited errores list. generarJson calls one
 * builder per section in a fixed order. Each builder reads the input, stores what it read in
 * inherited fields and returns its section or null. The item builder adds up running totals that
 * the summary builder then reads, and the summary also needs tipoItemExport from the emitter
 * builder. Any collected error ends the run with an ok false tree; otherwise the assembled tree is
 * checked against a bundled schema before it is returned.
 */
package com.ixtaren.DTE;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtaren.generador.GeneradorJson;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FEX extends GeneradorJson{
	private ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Rounds to two decimals with the format's default half-even mode; item discounts and amounts
	 * go through it as text and are parsed back.
	 */
	private static final DecimalFormat df = new DecimalFormat("0.00");
	private JsonNode json;
	/**
	 * Running totals filled by generarCuerpo and read by generarResumen; generarJson zeroes them,
	 * so one instance can be run more than once.
	 */
	private Double ventaGravada = 0.0;
	private Double ventaNoGravada = 0.0;
	private Double totalDescuentoItem = 0.0;

	
	public FEX(JsonNode json) {
		// A request without "documento" leaves json null, which generarJson reports as a single
		// error instead of building sections.
		this.json = !json.has("documento") ? null : json.get("documento");
		this.tipoDte = "11";
		this.version = 1;
	}
	
	public JsonNode generarJson() {
		String path = "/resources/json/schemas/fex-schema.json";
		this.errores.clear();
		// totalPago is zeroed together with the item totals, since generarResumen compares it with
		// the amount due.
		this.ventaGravada = this.ventaNoGravada = this.totalDescuentoItem = this.totalPago = 0.00;
		
		if (this.json == null) {
			Map<String, Object> returnData = new HashMap<>();
			returnData.put("ok", false);
			returnData.put("errores", "El campo documento es requerido");
			return this.objectMapper.valueToTree(returnData);
		}
		
		// The call order matters: generarEmisor sets tipoItemExport and generarCuerpo fills the
		// totals, and generarResumen reads both. A builder that returns null still leaves its key
		// in the map, with a null value.
		Map<String, Object> jsonDte = new HashMap<>();
		jsonDte.put("identificacion", this.generarIdentificacion());
		jsonDte.put("otrosDocumentos", this.generarOtrosDocumentos());
		jsonDte.put("emisor", this.generarEmisor());
		jsonDte.put("receptor", this.generarReceptor());
		jsonDte.put("ventaTercero", this.generarVentaTercero());
		jsonDte.put("cuerpoDocumento", this.generarCuerpo());
		jsonDte.put("resumen", this.generarResumen());	
		jsonDte.put("apendice", this.generaApendice());
		
		if (this.errores.size() > 0) {
			Map<String, Object> returnData = new HashMap<>();
			returnData.put("ok", false);
			returnData.put("errores", this.errores);
			return this.objectMapper.valueToTree(returnData);
		}
		
		// Schema validation runs only after every section has been built and no field errors were
		// collected, so the caller gets either the field errors or the schema errors, never both.
		// The schema stream is opened only here, where validarSchema reads and closes it.
		InputStream schemaStream = getClass().getResourceAsStream(path);
		// On failure the response carries errores as it stands after the schema check.
		if (!this.validarSchema(this.objectMapper.valueToTree(jsonDte), schemaStream)) {
			Map<String, Object> returnData = new HashMap<>();
			returnData.put("ok", false);
			returnData.put("errores", this.errores);
			return this.objectMapper.valueToTree(returnData);
		}
		System.out.println("DTE Validado******************************");
		return this.objectMapper.valueToTree(jsonDte);
	}

	public JsonNode generarIdentificacion() {
		// Any exception inside a builder is swallowed and the section comes back null, so only
		// problems reported through setErrores or the validation helpers reach the caller.
		try {
			String motivoContingencia = null;
			String establecimiento = this.validaNull(this.json.get("establecimiento"), "establecimiento");
			String tipoContingencia = this.validaNull(this.json.get("tipo_contingencia"), "tipo_contingencia");
			String ambiente = validaNull(this.json.get("ambiente"), "ambiente");
			String numeroControl = this.validaNull(this.json.get("numero_control"), "numero_control");
			this.buscarCatalogo("tipo_contingencia", tipoContingencia, "tipo_contingencia");
			this.buscarCatalogo("ambiente", ambiente, "ambiente");
			
			// A motivo is required only for tipo_contingencia "5"; for any other value
			// motivoContingencia is stored as null.
			if ("5".equals(tipoContingencia)) 
				motivoContingencia = this.validaNull(this.json.get("motivo_contingencia"), "motivo_contingencia");
			this.establecimiento = establecimiento;
			this.tipoContingencia = tipoContingencia;
			this.motivoContingencia = motivoContingencia;
			this.ambiente = ambiente;
			this.numeroControl = numeroControl;
			// uuid is optional; when it is absent, the inherited value is left as it was.
			if (this.json.has("uuid"))
				this.uuid = this.json.get("uuid").asText();
			
			return this.objectMapper.valueToTree(jsonIdentificacion());
		} catch (Exception e) {
			return null;
		}
	}

	public List<Object> generarOtrosDocumentos() {
		try {
			JsonNode jsonOtrosDoc = !this.json.has("otros_documentos") ? null : this.json.get("otros_documentos");
			// An absent or empty otros_documentos is not an error, and the section is just null.
			// More than ten entries, for example 11, add an error.
			if (jsonOtrosDoc == null || jsonOtrosDoc.size() == 0)
				return null;
			Integer longitudMaxima = 10;
			if (jsonOtrosDoc.size() > longitudMaxima) {
				this.setErrores("otros_documentos", "Campo excede la longitud maxima ("+longitudMaxima+")");
				return null;
			}
			this.otrosDocs = jsonOtrosDoc;
			return jsonOtrosDocs();
		} catch (Exception e) {
			return null;
		}
	}

	public JsonNode generarEmisor() {
		try {
			JsonNode jsonEmisor = !this.json.has("emisor") ? null : this.json.get("emisor");
			if (jsonEmisor == null) {
				this.setErrores("Emisor", "El campo emisor es requerido");
				return null;
			}
			// tipo_item_exportacion is read from the document root, not from emisor. The value "4"
			// is rejected. Any value but "2" also requires recinto_fiscal and regimen, so "2"
			// leaves recintoFiscal and regimen untouched.
			String tipoItemExport = this.validaNull(this.json.get("tipo_item_exportacion"), "tipo_item_exportacion");
			this.buscarCatalogo("tipo_item", tipoItemExport, "tipo_item_exportacion");
			if (tipoItemExport.equals("4"))
				this.setErrores("emisor tipo_item_exportacion:", " El tipo de item a exportar no es válido");
			if (!tipoItemExport.equals("2")) {
				String recintoFiscal = this.validaNull(this.json.get("recinto_fiscal"), "recinto_fiscal");
				String regimen = this.validaNull(this.json.get("regimen"), "regimen");
				this.buscarCatalogo("recinto_fiscal", recintoFiscal, "recinto_fiscal");
				this.buscarCatalogo("regimen", regimen, "regimen");
				this.recintoFiscal = recintoFiscal;
				this.regimen = regimen;
			}
			this.emisor = jsonEmisor;
			this.tipoItemExport = tipoItemExport; 
			return this.objectMapper.valueToTree(jsonEmisor());
		} catch (Exception e) {
			return null;
		}
	}

	public JsonNode generarReceptor() {
		try {
			JsonNode jsonReceptor = !this.json.has("receptor") ? null : this.json.get("receptor");
			if (jsonReceptor == null) {
				this.setErrores("receptor", "El campo receptor es requerido");
				return null;
			}
			// Each required receptor field goes through validaNull with a "receptor:" label; only
			// tipo_documento, numero_documento and tipo_persona are kept for the later checks.
			String tipoDocumento = this.validaNull(jsonReceptor.get("tipo_documento"), "receptor: tipo_documento");
			String numeroDocumento = this.validaNull(jsonReceptor.get("numero_documento"), "receptor: numero_documento");
			this.validaNull(jsonReceptor.get("codigo_pais"), "receptor: codigo_pais");
			String tipoPersona = this.validaNull(jsonReceptor.get("tipo_persona"), "receptor: tipo_persona");
			this.validaNull(jsonReceptor.get("nombre"), "receptor: nombre");
			this.validaNull(jsonReceptor.get("descripcion_actividad"), "receptor: descripcion_actividad");
			this.validaNull(jsonReceptor.get("complemento"), "receptor: complemento");
			this.validaNull(jsonReceptor.get("correo"), "receptor: correo");
			this.buscarCatalogo("tipo_identificacion", tipoDocumento, "receptor: tipo_documento");
			this.buscarCatalogo("tipo_persona", tipoPersona, "receptor: tipo_persona");
			// The document number is checked against the rule of its tipo_documento, and nrc is
			// checked only when it is sent.
			this.validaIdentificacion(tipoDocumento, numeroDocumento, "receptor: numero_documento");
			if (jsonReceptor.has("nrc"))
				this.validaIdentificacion("nrc", jsonReceptor.get("nrc").asText(), "receptor: nrc");
			this.receptor = jsonReceptor;
			return this.objectMapper.valueToTree(jsonReceptor());
		} catch (Exception e) {
			return null;
		}
	}

	public JsonNode generarVentaTercero() {
		try {
			JsonNode jsonventaTercero = !this.json.has("venta_tercero") ? null : this.json.get("venta_tercero");
			// venta_tercero is optional and gives no error when it is missing.
			if (jsonventaTercero == null) 
				return null;
			this.ventaTercero = jsonventaTercero;
			return this.objectMapper.valueToTree(jsonVentaTercero());
		} catch (Exception e) {
			return null;
		}
	}

	public List<Object> generarCuerpo() {
		try {
			List<Object> listItems = new ArrayList<>();
			JsonNode jsonItems = !this.json.has("items") ? null : this.json.get("items");
			if (jsonItems == null || jsonItems.size() == 0) {
				this.setErrores("items", "El campo items es requerido");
				return null;
			}
			// At least one item and at most 2000 are accepted.
			Integer longitudMaxima = 2000;
			if (jsonItems.size() > longitudMaxima) {
				this.setErrores("items", "Campo excede la longitud maxima ("+longitudMaxima+")");
				return null;
			}
			int numItem = 1;
			for (JsonNode item : jsonItems) {
				Map<String, Object> jsonItem = new HashMap<>();
				// no_gravada, descuento and codigo are optional and default to 0 or null. The
				// other four fields are required, and each error label carries the 1-based item
				// number.
				Double noGravada = item.has("no_gravada") ?  item.get("no_gravada").asDouble() : 0.00;
				Double descuento    = item.has("descuento") ?  item.get("descuento").asDouble() : 0.00;
				String codigo       = item.has("codigo") ?  item.get("codigo").asText() : null;
				String cantidad     = this.validaNull(item.get("cantidad"), "item "+numItem+": cantidad");
				String unidadMedida = this.validaNull(item.get("unidad_medida"), "item "+numItem+": unidad_medida");
				String descripcion  = this.validaNull(item.get("descripcion"), "item "+numItem+": descripcion");
				String precioUnitario = this.validaNull(item.get("precio_unitario"), "item "+numItem+": precio_unitario");
				this.validaDecimales("item "+numItem+": cantidad", cantidad, 8);
				this.validaDecimales("item "+numItem+": precio_unitario", precioUnitario, 8);
				this.validaDecimales("item "+numItem+": descuento", descuento, 8);
				this.validaDecimales("item "+numItem+": no_gravada", noGravada, 8);
				this.buscarCatalogo("unidad_medida", unidadMedida, "item "+numItem+": unidad_medida");
				//Calculos del item				
				descuento = Double.valueOf(df.format(descuento));
				// Worked example: cantidad 3, precio_unitario 10 and descuento 5 give 3 × 10 − 5 =
				// 25.00 as ventaGravada; the discount is rounded to two decimals before it is
				// subtracted.
				Double montoItem = Double.parseDouble(cantidad) * Double.parseDouble(precioUnitario) - descuento;
				Double precioUni = Double.parseDouble(precioUnitario);
				montoItem = Double.valueOf(df.format(montoItem));
				// A discount equal to the gross amount gives 0, which is refused too, as the message
				// says "mayor o igual".
				if (montoItem < 0 || (montoItem == 0 && descuento > 0))
					this.setErrores("item "+numItem+": monto_item", "El descuento no puede ser mayor o igual al monto ("
													+"$"+(Double.parseDouble(cantidad) * Double.parseDouble(precioUnitario))+")");
				montoItem = this.formatDouble(montoItem, 8); 				
				// Every item gets the same single tributo code "C3".
				String[] tributos = {"C3"};
				jsonItem.put("numItem", numItem);
				jsonItem.put("cantidad", Double.parseDouble(cantidad));
				jsonItem.put("codigo", codigo);
				// uniMedida must parse as an integer. A non-numeric code throws, and the catch
				// then reports an items error and drops the whole list.
				jsonItem.put("uniMedida", Integer.parseInt(unidadMedida));
				jsonItem.put("descripcion", descripcion);
				jsonItem.put("precioUni", precioUni);
				jsonItem.put("montoDescu", descuento);
				jsonItem.put("ventaGravada", montoItem);
				jsonItem.put("noGravado", noGravada);
				jsonItem.put("tributos", tributos);
				listItems.add(jsonItem);
				// The running totals are fields, reset with errores at the start of generarJson.
				this.ventaGravada += this.formatDouble(jsonItem.get("ventaGravada").toString(), 8);
				this.ventaNoGravada += this.formatDouble(jsonItem.get("noGravado").toString(), 8);
				this.totalDescuentoItem += this.formatDouble(jsonItem.get("montoDescu").toString(), 8);
				numItem++;
			}
			return listItems;
		} catch (Exception e) {
			// Unlike the other builders, a failure here is recorded in errores, so generarJson
			// stops before the schema check.
			this.setErrores("items", "Error al generar cuerpo: " + e);
			return null;
		}
	}

	public JsonNode generarResumen() {
		try {
			Map<String, Object> resumen = new HashMap<>();
			String codIncoterm = null;
			String nombreIncoterm = null;
			// descuento_global, porcentaje_descuento, flete and seguro default to 0 when they are
			// absent.
			Double descuentoGravadas = this.json.has("descuento_global") ? this.json.get("descuento_global").asDouble() : 0.00;
			Double porcentajeDescuento = this.json.has("porcentaje_descuento") ? this.json.get("porcentaje_descuento").asDouble() : 0.00;
			Double flete = this.json.has("flete") ? this.json.get("flete").asDouble() : 0.00;
			Double seguro = this.json.has("seguro") ? this.json.get("seguro").asDouble() : 0.00;
			
			// Unless tipoItemExport is "2", an incoterm code is required, and its description is
			// taken from the nombre of the catalog entry.
			if (!this.tipoItemExport.equals("2")) {
				codIncoterm = this.validaNull(this.json.get("codigo_incoterm"), "codigo_incoterm");
 				nombreIncoterm = this.buscarCatalogo("incoterms", codIncoterm, "codigo_incoterm").get("nombre").asText();
			}
			
			String condicionPago = this.validaNull(this.json.get("condicion_pago"), "condicion_pago");
			String observaciones = this.json.has("observaciones") ? this.json.get("observaciones").asText() : "no aplica";
			String numPagoElectronico = this.json.has("numero_pago_electronico") ? this.json.get("numero_pago_electronico").asText():null;
			this.buscarCatalogo("condicion_operacion", condicionPago, "condicion_pago");
			List<Object> listPagos = null;
			JsonNode jsonPagos = !this.json.has("pagos") ? null : this.json.get("pagos");
			// For condicion_pago "2", pagos are optional and go through validarPagosCredito. Any
			// other condition requires a non-empty pagos list, and without one the summary ends
			// early with null.
			if("2".equals(condicionPago)) {
				if(!this.json.has("pagos")) {
					listPagos = null;
				}else {
					this.pagos = jsonPagos;
					listPagos = this.validarPagosCredito();
				}
			}else {
				if (jsonPagos == null || jsonPagos.size() == 0) {
					this.setErrores("pagos", "El campo pagos es requerido");
					return null;
				}
				this.pagos = jsonPagos;
				listPagos = this.validarPagos();
			}
			
			// The name check reads the raw receptor input and uses the unrounded sum of item
			// amounts.
			if (this.ventaGravada > 200)
				if (!this.json.get("receptor").has("nombre") || this.json.get("receptor").get("nombre").asText().equals(""))
					this.setErrores("receptor: nombre", "El campo receptor: nombre es requerido si el monto facturado es mayor a 200");
			// A positive porcentaje_descuento replaces descuento_global: with ventaGravada 1000
			// and 10 percent, the discount becomes 100.00.
			if (porcentajeDescuento > 0) 
				descuentoGravadas = this.formatDouble(this.ventaGravada * (porcentajeDescuento/100), 2);
			Double subTotalVentas = this.ventaGravada;
			Double totalDescuentos = this.formatDouble(descuentoGravadas + this.totalDescuentoItem, 2);
			// Continuing the example with flete 20, seguro 5 and noGravado 50, montoTotalOperacion
			// is 1000 − 100 + 20 + 5 = 925 and totalPagar is 975; totalDescu adds the item
			// discounts to the 100.
			Double montoTotalOperacion = this.formatDouble(subTotalVentas - descuentoGravadas + flete + seguro, 2);
			Double totalPagar = this.formatDouble(montoTotalOperacion + this.ventaNoGravada, 2);
			// The payment comparison is skipped when totalPago is 0, and it uses the rounded
			// totalPagar.
			if (this.totalPago > 0 && !this.compareTolerance(this.totalPago, totalPagar)) 
				this.setErrores("pagos", "El total de los pagos es diferente al total a pagar ($"+totalPagar+")");
			// The totals are rounded in place only after all the arithmetic, so the fields hold
			// two-decimal values once the summary is built.
			this.ventaGravada = this.formatDouble(this.ventaGravada, 2);
			this.ventaNoGravada = this.formatDouble(this.ventaNoGravada, 2);
			resumen.put("totalGravada", this.ventaGravada);
			resumen.put("descuento", descuentoGravadas);
			resumen.put("porcentajeDescuento", porcentajeDescuento);
			resumen.put("totalDescu", totalDescuentos);
			resumen.put("flete", flete);
			resumen.put("seguro", seguro);
			resumen.put("montoTotalOperacion", montoTotalOperacion);
			resumen.put("totalNoGravado", this.ventaNoGravada);
			resumen.put("totalPagar", totalPagar);
			// totalLetras is produced from the string form of the rounded totalPagar.
			resumen.put("totalLetras", numeroLetras.Convertir(String.valueOf(totalPagar), false));
			resumen.put("condicionOperacion", Integer.parseInt(condicionPago));
			resumen.put("pagos", listPagos);
			resumen.put("codIncoterms", codIncoterm);
			resumen.put("descIncoterms", nombreIncoterm);
			resumen.put("numPagoElectronico", numPagoElectronico);
			resumen.put("observaciones", observaciones);
			
			return this.objectMapper.valueToTree(resumen);
		} catch (Exception e) {
			return null;
		}
	}
	
	public List<Object> generaApendice() {
		try {
			JsonNode jsonApendice = !this.json.has("apendice") ? null : this.json.get("apendice");
			// The same rules apply as for otros_documentos: absent or empty gives null with no
			// error, and more than ten entries add an error.
			if (jsonApendice == null || jsonApendice.size() == 0)
				return null;
			Integer longitudMaxima = 10;
			if (jsonApendice.size() > longitudMaxima) {
				this.setErrores("apendice", "Campo excede la longitud maxima ("+longitudMaxima+")");
				return null;
			}
			this.apendice = jsonApendice;
			return jsonApendice();
		} catch (Exception e) {
			return null;
		}
	}
	

}
