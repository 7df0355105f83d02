/*
 * Sends a JSON document to a remote certification service, either for normal certification or in
 * contingency mode together with a signed token. The constructor fixes the credentials, the
 * optional identificador, the environment code and the base URL. Each public method first calls
 * ping. It then builds its endpoint from the base URL and the environment code, and POSTs JSON
 * with the credential headers. The identificador header is added only when that value is set. Both
 * public methods return the response body as text, or a plain error message when the ping fails,
 * the input is rejected or an exception is thrown.
 */
package com.ixtaren.Certificar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Certificar {
    private String usuario;
    private String llave;
    /**
     * Optional: when null, both requests omit the identificador header.
     */
    private String identificador = null; 
    /**
     * The constructor always overwrites this default with its argument.
     */
    private String ambiente = "00";
    private String URL = "";
    
    public Certificar(String usuario, String llave, String identificador, String ambiente) {
        this.usuario = usuario;
        this.llave = llave;
        this.ambiente = ambiente;
        this.identificador = identificador;
        // Same host rule as the invalidation client: "02" selects the sandbox host and every other
        // code selects production.
        this.URL = (this.ambiente.equals("02"))?"https://sandbox-certificador.ixtaren.com.sv":"https://certificador.ixtaren.com.sv";
        // The system property certificador.url, when set, replaces the host picked above.
        this.URL = System.getProperty("certificador.url", this.URL);
    }

    /**
     * Funcion para certificar el DTE
     * @param dte JSON del DTE
     * @return JSON con el resultado de la certificación
     */
    public String certificar(String dte) {
        if(!ping()){
            return "Error al conectar con WS Infile";
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            System.out.println("Enviando DTE a WS Infile*******************");
            JsonNode json = objectMapper.readTree(dte);
            // Round-tripping through Jackson makes invalid JSON fail before any connection is
            // opened; the failure comes back as the error string from the catch.
            String jsonString = objectMapper.writeValueAsString(json);
            //Crear peticion POST
            URL url = new URL(URL+"/api/v1/certificacion/prod/documento/certificar");
            // Codes "00" and "02" go to the test path; other codes keep the prod path.
            if(this.ambiente.equals("00") || this.ambiente.equals("02")){
            url = new URL(URL+"/api/v1/certificacion/test/documento/certificar");
            }
            System.out.println("==> URL: " + url);
            //Abrir conexion
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept-Charset", "utf-8");
            con.setRequestProperty("usuario", usuario);
            con.setRequestProperty("llave", llave);
            if(identificador != null){
                con.setRequestProperty("identificador", identificador);                
            }
            con.setDoOutput(true);
            con.getOutputStream().write(jsonString.getBytes("utf-8"));
            con.getOutputStream().close();   
            
            // HttpURLConnection keeps the response code after the first call, so the second call
            // below does not send the request again.
            System.out.println(con.getResponseCode());            
            //Leer respuesta
            InputStream inputStream = null;
            // Certification treats only 201 as success; even a 200 would be read from the error
            // stream.
            if(con.getResponseCode()==201){
                inputStream = con.getInputStream();                
            }else{
                inputStream = con.getErrorStream();                
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String inputLine = in.readLine();
            String jsonStr = "";
            while(inputLine!=null){
                jsonStr += inputLine;
                inputLine = in.readLine();                
            }       
            con.disconnect();     
            return jsonStr;
        } catch (Exception e) {
            return "Error al enviar DTE a WS Infile: " + e;
        }
    }
    /**
     * Funcion para consumir metodo de contingencia
     * @param token DTE firmado
     * @param jsonDte JSON original del DTE
     * @return JSON con el resultado de la certificación
     */
    public String enviarContingencia(String token, String jsonDte) {
        if(!ping()){
            return "Error al conectar con WS Infile";
        }
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, Object> payloadMap = new HashMap<>();
            JsonNode dte = objectMapper.readTree(jsonDte);
            // A missing top-level documento key returns this message without contacting the
            // service.
            if(!dte.has("documento"))
                return "La estrucutra del json no es correcta";
            // The payload keeps only documento from the input and adds the token. For example,
            // {"documento":{...},"extra":1} with token t becomes
            // {"documento":{...},"documento_firmado":"t"}. The order of these keys depends on the
            // HashMap, not on insertion.
            payloadMap.put("documento", dte.get("documento"));
            payloadMap.put("documento_firmado", token);
            String jsonString = objectMapper.writeValueAsString(payloadMap);

            System.out.println("Enviando DTE en contingencia a WS Infile*******************");             
            URL url = new URL(URL+"/api/v1/contingencia/prod/recepcion/documento");
            if(this.ambiente.equals("00") || this.ambiente.equals("02")){
            url = new URL(URL+"/api/v1/contingencia/test/recepcion/documento");
            }
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept-Charset", "utf-8");
            con.setRequestProperty("usuario", usuario);
            con.setRequestProperty("llave", llave);
            if(identificador != null){
                con.setRequestProperty("identificador", identificador);                
            }
            con.setDoOutput(true);
            con.getOutputStream().write(jsonString.getBytes("utf-8"));
            con.getOutputStream().close();            
            //Leer respuesta; an error status carries the service's answer in the error stream
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()));
            String inputLine = in.readLine();
            String jsonStr = "";
            while(inputLine!=null){
                // Lines are joined without separators, so line breaks in the response are lost.
                jsonStr += inputLine;
                inputLine = in.readLine();                
            }       
            con.disconnect();     
            return jsonStr;
        } catch (Exception e) {
            return "Error al enviar DTE a WS Infile: " + e;
        }
    }

    /**
     * Uses 5000 ms connect and read timeouts, so an unresponsive host makes the ping return false
     * instead of blocking. Only status 200 counts as reachable, and this ping does not call
     * disconnect.
     */
    private Boolean ping(){
        System.out.println("Pinging server*******************");
        try{
            URL url = new URL(URL+"/api/v1/ping");
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            //Leer respuesta            
            int status = con.getResponseCode();
            if(status!=200){
                System.out.println("Error al conectar con el servidor");
                return false;
            }
            System.out.println("Conectado con el servidor");
            return true;
        }catch(Exception e){
            System.out.println("Error al conectar con el servidor");
            System.out.println(e);
            return false;
        }
    }
}
