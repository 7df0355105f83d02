/*
 * Validates fields of a JSON document and does the arithmetic for its taxes, and collects every
 * failure in the shared errores map, keyed by field name. Value checks, check-digit checks on
 * identity numbers, code lookups in classpath JSON catalogs, e-mail and schema checks all write to
 * that map. Entries are only ever added, so the map holds every failure since the instance was
 * created, and a later failure on the same key replaces the earlier message. Most checks report
 * only through the map.
 */
package com.ixtaren.Helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class Helper {
    /**
     * Reused to parse the catalog files that buscarCatalogo and validarMunicipio read on each
     * call.
     */
    ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Field name to message. Callers read it after running the checks to learn what failed.
     */
    public Map<String, String> errores = new HashMap<>();

    public NumeroLetras numeroLetras = new NumeroLetras();

    /**
     * Returns the node's text, or null after recording a required-field error. Object and array
     * nodes read as empty text and count as missing. A JSON null node reads as the text "null" and
     * passes.
     */
    public String validaNull(JsonNode value, String key){
        if(value == null || value.asText().equals("")){
            errores.put(key, "El campo " + key + " es requerido");
            return null;
        }
        return value.asText();
    }

    /**
     * Returns true when a value is present and false when it is missing, so the result is the
     * opposite of what the name suggests.
     */
    public Boolean isNull(JsonNode value, String key){
        Boolean esNull = value == null || value.asText().equals("");
        if(esNull){
            errores.put(key, "El campo " + key + " es requerido");
            return false;
        }
        return true;
    }

    /**
     * For example, "1.234" with decimales 2 counts 3 digits, which exceeds 2 and records an error.
     */
    public void validaDecimales(String key, String value, Integer decimales){
        if(contarDecimales(value) > decimales){
            errores.put(key, "Excede el numero de decimales (max: " + decimales + ")");
        }
    }

    /**
     * String.valueOf can give exponent form such as "1.0E-5", which contarDecimales expands before
     * counting.
     */
    public void validaDecimales(String key, Double value, Integer decimales){
        if(contarDecimales(String.valueOf(value)) > decimales){
            errores.put(key, "Excede el numero de decimales (max: " + decimales + ")");
        }
    }

    /**
     * A random UUID as 36 upper-case hex characters with hyphens.
     */
    public String uuid(){
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Type "13" needs 10 characters and a valid DUI check digit, type "36" needs 14 characters and
     * a valid NIT check digit, and "nrc" needs 2 to 8 characters. Because the length is checked
     * first, validarNit never reads a string shorter than 14 characters. Other types pass
     * unchecked. The method always returns true.
     */
    public Boolean validaIdentificacion(String tipo, String valor, String campo){
        if(tipo.equals("13") && valor.length() != 10){
            errores.put(campo, "El numero de documento no es válido");
        }
        if(tipo.equals("13") && valor.length() == 10 && !validarDui(valor)){
            errores.put(campo, "El numero de documento no es válido");
        }
        if(tipo.equals("36") && valor.length() != 14){
            errores.put(campo, "El numero de documento no es válido");
        }
        if(tipo.equals("36") && valor.length() == 14 && !validarNit(valor)){
            errores.put(campo, "El numero de documento no es válido");
        }
        if(tipo.equals("nrc") && (valor.length() > 8 || valor.length() < 2)){
            errores.put(campo, "El numero de documento no es válido");
        }
        return true;
    }

    /**
     * Reads the catalog file on every call and returns the entry under codigo. An IOException is
     * printed and returns null without recording an error.
     */
    public JsonNode buscarCatalogo(String catalogo, String codigo, String campo){
        try {
            String path="/resources/json/catalogos/" + catalogo + ".json";
            JsonNode json = objectMapper.readTree(getClass().getResourceAsStream(path));
            if (json.has(codigo)) {
                return json.get(codigo);
            }else{
                errores.put(campo, "El codigo " + codigo + " no es válido");
            }
        }catch (IOException e){
            System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * Expects the file to be an array of objects that each have codigo and departamento. Any
     * exception is printed and returns false without recording an error.
     */
    public Boolean validarMunicipio(String codigo, String departamento, String campo){
        try{
            String path = "/resources/json/catalogos/municipio.json";
            JsonNode json = objectMapper.readTree(getClass().getResourceAsStream(path));
            if(json.isArray()){
                for(JsonNode municipio : json){
                    if(municipio.get("codigo").asText().equals(codigo) && municipio.get("departamento").asText().equals(departamento)){
                        return true;
                    }
                }
            }
            errores.put(campo, "El codigo " + codigo + " no pertenece al departamento " + departamento);
            return false;
        }catch (Exception e){
            System.out.println(e.getMessage());
        }
        return false;
    }

    public Boolean validaCorreo(String correo, String campo){
        if(correo == null){
            return true;
        }
        // One or more allowed characters, an @, then letters, digits, dots or hyphens. No
        // top-level domain is required.
        String regex = "^[a-zA-Z0-9_!#$%&'*+/=?`{|}~^.-]+@[a-zA-Z0-9.-]+$";
        Pattern pattern = Pattern.compile(regex);
        if(!pattern.matcher(correo).matches()){
            errores.put(campo, "El correo " + correo + " no es válido");
            return false;
        }
        return true;
    }

    /**
     * With a percentage of 13 the factor is 1.13. For tipoDte "01" a monto of 113 is treated as
     * including the tax, giving 113 - 100 = 13. For any other tipoDte, 100 gives 13. For D1 or C8
     * on tipoItem "22", a valor of 0.2 with galones "10" gives 2.0. All other combinations return
     * null.
     */
    public Double calcularTributo(JsonNode tributo, Double monto, String tipoDte, String tipoItem, String galones){
        if(tributo.has("porcentaje")){
            Double porcentaje = tributo.get("porcentaje").asDouble();
            porcentaje = (porcentaje / 100) + 1;
            if(tipoDte.equals("01")){
                return monto - (monto / (porcentaje));
            }
            return monto * (porcentaje - 1);
        }
        List<String> tributoCombustible = Arrays.asList("D1", "C8");
        if(tributo.has("valor") && tributoCombustible.contains(tributo.get("codigo").asText()) && tipoItem.equals("22")){
            return tributo.get("valor").asDouble() * Double.parseDouble(galones);
        } 
        if(!tributoCombustible.contains(tributo.get("codigo").asText()) && !tipoItem.equals("22")){
            return tributo.get("valor").asDouble();
        }
        return null;
    }

    /**
     * Builds one line item for a tax, with quantity 1 and both precioUni and ventaGravada set to
     * monto. Type "01" replaces tributos with null and adds ivaItem, and type "04" drops
     * noGravado. The key order comes from the HashMap, so it is not fixed.
     */
    public Map<String, Object> generarItem(JsonNode tributo, Integer index, Double monto, String tipoDte){
        Map<String, Object> item = new HashMap<>();
        String[] tributos = {"20"};
        item.put("numItem", index);
        item.put("tipoItem", 4);
        item.put("numeroDocumento", null);
        item.put("cantidad", 1);
        item.put("codigo", null);
        item.put("codTributo", tributo.get("codigo").asText());
        item.put("uniMedida", 99);
        item.put("descripcion", tributo.get("nombre").asText());
        item.put("precioUni", monto);
        item.put("montoDescu", 0.0);
        item.put("ventaGravada", monto);
        item.put("ventaExenta", 0.0);
        item.put("ventaNoSuj", 0.0);
        item.put("tributos", tributos);
        item.put("psv", 0.0);
        item.put("noGravado", 0.0);
        if(tipoDte.equals("01")){
            item.put("tributos", null);
            item.put("ivaItem", 0.0);
        }
        if(tipoDte.equals("04")){
            item.remove("noGravado");
        }
        return item;
    }

    /**
     * Keeps the first element for each distinct asText value and keeps the original order. Object
     * and array elements all read as empty text, so only the first of them survives.
     */
    public static ArrayNode removeDuplicates(ArrayNode arrayNode) {
        Set<String> set = new HashSet<>();
        ArrayNode result = JsonNodeFactory.instance.arrayNode();
        for (JsonNode element : arrayNode) {
            if (set.add(element.asText())) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Validates against JSON Schema draft 7. Every message is stored under the same "Schema:" key,
     * so only the last one iterated remains.
     */
    public Boolean validarSchema(JsonNode jsonDte, InputStream schemaStream) {
        try {
            JsonSchemaFactory schemaFactory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7);
            JsonSchema schema = schemaFactory.getSchema(schemaStream);
            Set<ValidationMessage> validationResult = schema.validate(jsonDte);
            if (validationResult.isEmpty()) {
                return true;
            } else {
                validationResult.forEach(vm -> errores.put("Schema:", vm.getMessage()));
                return false;
            }
        } catch (Exception e) {
            errores.put("Schema:", "Error al validar el schema: " + e);
            return false;
        }

    }

    /**
     * Replaces any message already stored for campo.
     */
    public void setErrores(String campo, String mensaje){
        errores.put(campo, mensaje);
    }

    /**
     * Counts digits after the first dot, so "1.50" gives 2 and "3.00" gives 0. Exponent form, as a
     * Double of ten million or more or below 0.001 prints, is first written out in full, so
     * "1.234567825E7" gives 2 and "1.0E-5" gives 5.
     */
    public Integer contarDecimales(String value){
        if(value.contains("E")) value = new BigDecimal(value).stripTrailingZeros().toPlainString();
        // Input without a dot gives a single part, so "12" returns 0.
        String[] splitted = value.split("\\.");
        if (splitted.length > 1){
            if(Float.valueOf(splitted[1]) == 0) return 0;
            return splitted[1].length();
        }
        return 0;
    }

    /**
     * Rounds half up with Math.round. For example, 12.3456 with 2 decimals becomes 1234.56, then
     * 1235, then 12.35.
     */
    public double formatDouble(Double number, Integer decimales){
        return Math.round(number * Math.pow(10, decimales)) / Math.pow(10, decimales);
    }

    public Double formatDouble(String number, Integer decimales){
        return formatDouble(Double.parseDouble(number), decimales);
    }

    /**
     * Expects eight digits, a hyphen and a check digit. The weights run from 9 down to 2. For
     * "00016297-5" the sum is 6+30+8+27+14 = 85, which leaves remainder 5, so the result is 5 and
     * it matches. When the result is 0, any check digit passes.
     */
    public Boolean validarDui(String dui){
        String verificador = dui.substring(dui.lastIndexOf('-') + 1);
        String[] duiArr = dui.split("-")[0].split("");
        Integer suma = 0;
        Integer index = 9;
        for(String digito : duiArr){
            suma += Integer.parseInt(digito) * index;
            index--;
        }
        Integer residuo = suma % 10;
        Integer resultado = residuo > 0 ? 10 - residuo : 0;
        if(Math.abs(resultado) != Integer.parseInt(verificador) && resultado != 0){
            return false;
        }
        return true;
    }

    /**
     * When the digits at positions 10 to 12 form a number of at most 100, the first 13 digits are
     * weighted 14 down to 2, and a remainder of 10 becomes 0. Otherwise the factor uses integer
     * division before Math.round and gives weights 2,7,6,5,4,3,2,7,6,5,4,3,2, and the check digit
     * is 11 minus the remainder, or 0 when the remainder is 0 or 1. A non-digit character throws
     * NumberFormatException.
     */
    public Boolean validarNit(String nit){
        String verificador = nit.substring(nit.length() - 1);
        String[] nitArr = nit.substring(0, nit.length() - 1).split("");
        Integer suma100 = Integer.parseInt(nit.substring(10,13));
        Integer suma = 0;
        Integer valida = 0;
        Integer index = 14;
        
        if(suma100 <= 100){
            for(String digito : nitArr){
                suma += Integer.parseInt(digito) * index;
                index--;
            }
            valida = suma % 11;
            valida = valida == 10 ? 0 : valida;
        }else{
            for(int i = 1; i < 14; i++){
                Integer factor = 3 + 6 * Math.round(Math.abs((i + 4)/6)) - i;
                suma += Integer.parseInt(nitArr[i - 1]) * factor;
            }
            Integer mod = suma % 11;
            valida = mod > 1 ? 11 - mod : 0;
        }
        if(valida == Integer.parseInt(verificador)){
            return true;
        }
        return false;
    }

    public boolean compareTolerance(Number a, Number b) throws IllegalArgumentException {
        // instanceof is false only for null, so this throws for a null argument.
        if (!(a instanceof Number) || !(b instanceof Number)) {
            throw new IllegalArgumentException("Arguments must be numeric");
        }

        Double doubleA = formatDouble(a.doubleValue(), 2);
        Double doubleB = formatDouble(b.doubleValue(), 2);

        if (doubleA == doubleB) {
            return true;
        }

        // Rounding the difference removes floating-point residue, so 10.01 against 10.00 compares
        // as exactly 0.01 and passes.
        if (formatDouble(Math.abs(doubleA - doubleB), 2) <= 0.01) {
            return true;
        }

        return false;
    }

}
