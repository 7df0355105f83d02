/*
 * Turns a request JSON into a serialized tax document and passes documents on for signing,
 * certification, contingency and annulment. generarJson reads documento.tipo_dte and chooses the
 * builder class, and it returns either the serialized document or an {"ok":false,"errores":{...}}
 * envelope. Each of the other methods creates a new worker object from the credentials and
 * environment stored at construction, then delegates to it. The certification, contingency and
 * annulment responses have escaped ampersands turned back into literal ones.
 */
package com.ixtaren.generador;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtaren.Certificar.Anular;
import com.ixtaren.Certificar.Certificar;
import com.ixtaren.DTE.CCF;
import com.ixtaren.DTE.FEX;
import com.ixtaren.DTE.Factura;
import com.ixtaren.DTE.NCD;
import com.ixtaren.DTE.NR;
import com.ixtaren.Firmador.Firmador;

import java.util.HashMap;
import java.util.Map;

public class Generador {
    /**
     * usuario, llave and ambiente are fixed at construction and passed to each Certificar or
     * Anular the methods create.
     */
    private String usuario;

    private String llave;

    private String ambiente;

    public Generador(String usuario, String llave, String ambiente){
        this.usuario = usuario;
        this.llave = llave;
        this.ambiente = ambiente;
    }

    /**
     * Returns a constant label.
     */
    public String holaMundo(){
        return "Generador de DTEs";
    }

    public String generarJson(String jsonString) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode json = objectMapper.readTree(jsonString);
            JsonNode jsonDte = null;
            String tipoDte = null;
            if(!json.has("documento")){
                Map<String, Object> returnData = new HashMap<>();
                Map<String, Object> errores = new HashMap<>();
                errores.put("documento", "El campo documento es requerido");
                returnData.put("ok", false);
                returnData.put("errores", errores);
                return objectMapper.writeValueAsString(returnData);
            }else {
                // A missing tipo_dte becomes the text "null", so the switch reaches the default
                // error instead of failing on a null string.
                tipoDte = json.get("documento").has("tipo_dte") ? json.get("documento").get("tipo_dte").asText() : "null";
            }

            switch (tipoDte) {
                case "01": // Factura
                    Factura fact = new Factura(json);
                    jsonDte = fact.generarJson();
                    break;
                case "03": // Crédito Fiscal
                    CCF ccf = new CCF(json);
                    jsonDte = ccf.generarJson();
                    break;
                case "04":
                    NR nr = new NR(json);
                    jsonDte = nr.generarJson();
                    break;
                // Codes "05" and "06" both build through NCD with the same input json.
                case "05":
                    NCD nc = new NCD(json);
                    jsonDte = nc.generarJson();
                    break;
                case "06":
                    NCD nd = new NCD(json);
                    jsonDte = nd.generarJson();
                    break;
                case "11":
                    FEX fex = new FEX(json);
                    jsonDte = fex.generarJson();
                    break;
                default :
                    Map<String, Object> returnData = new HashMap<>();
                    Map<String, Object> errores = new HashMap<>();
                    errores.put("tipo_dte", "El tipo de documento no es válido");
                    returnData.put("ok", false);
                    returnData.put("errores", errores);
                    return objectMapper.writeValueAsString(returnData);
            }
                
            return objectMapper.writeValueAsString(jsonDte);
            
        } catch (Exception e) {
            return e.getMessage();
        }
    };

    /**
     * Creates a new Firmador on each call and returns its output unchanged.
     */
    public String firmar(String json, String certificado) {
        Firmador firmador = new Firmador();
        return firmador.firmar(json, certificado);
    }

    public String certificar(String json){
        Certificar certificar = new Certificar(usuario, llave, null, ambiente);
        String respuesta = certificar.certificar(json);
        respuesta = respuesta.replace("\\u0026", "&");
        return respuesta;
    }

    /**
     * Same as the single-argument form, but passes identificador to Certificar.
     */
    public String certificar(String json, String identificador){
        Certificar certificar = new Certificar(usuario, llave, identificador, ambiente);
        String respuesta = certificar.certificar(json);
        respuesta = respuesta.replace("\\u0026", "&");
        return respuesta;
    }

    /**
     * Passes the caller's token through to the contingency send.
     */
    public String envioContingencia(String token, String json, String identificador){
        Certificar certificar = new Certificar(usuario, llave, identificador, ambiente);
        String respuesta = certificar.enviarContingencia(token, json);
        respuesta = respuesta.replace("\\u0026", "&");
        return respuesta;
    }

    public String envioContingencia(String token, String json){
        Certificar certificar = new Certificar(usuario, llave, null, ambiente);
        String respuesta = certificar.enviarContingencia(token, json);
        respuesta = respuesta.replace("\\u0026", "&");
        return respuesta;
    }

    /**
     * Anular receives no identificador, only the stored credentials and environment.
     */
    public String envioAnulacion(String json){
        Anular anular = new Anular(usuario, llave, ambiente);
        String respuesta = anular.enviarAnulacion(json);
        respuesta = respuesta.replace("\\u0026", "&");
        return respuesta;
    }
}
