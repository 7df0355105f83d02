/*
 * Sends an invalidation request for a JSON document to a remote certification service over HTTP,
 * after a GET ping that checks the host answers. The constructor fixes the credentials, the
 * environment code and the base URL once. Both ping and enviarAnulacion build their endpoints from
 * that base URL. enviarAnulacion returns the response body as text, or a plain error message when
 * the ping fails or an exception is thrown, so callers get a String in every case.
 */
package com.ixtaren.Certificar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Anular {
    private String usuario;
    private String llave;
    private String ambiente;
    private String URL = ""; 
    

    public Anular(String usuario, String llave, String ambiente) {
        this.usuario = usuario;
        this.llave = llave;
        this.ambiente = ambiente;
        // Environment code "02" selects the sandbox host and any other code selects the production
        // host; a null ambiente throws NullPointerException here.
        this.URL = (this.ambiente.equals("02"))?"https://sandbox-certificador.ixtaren.com.sv":"https://certificador.ixtaren.com.sv";
        // The system property certificador.url, when set, replaces the host picked above.
        this.URL = System.getProperty("certificador.url", this.URL);
    }
    public String enviarAnulacion(String dte) {
        if(!ping()){
            return "Error al conectar con WS Infile";
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            System.out.println("Enviando DTE a WS Infile*******************");
            // Parsing and re-serializing the input rejects text that is not valid JSON before any
            // connection is opened, and sends the JSON in compact form; a parse error reaches the
            // catch and comes back as the error string.
            JsonNode json = objectMapper.readTree(dte);
            String jsonString = objectMapper.writeValueAsString(json);
            URL url = new URL(URL+"/api/v1/certificacion/prod/documento/invalidacion");
            // Codes "00" and "02" use the test path; any other code, for example "01", keeps the
            // prod path.
            if(this.ambiente.equals("00") || this.ambiente.equals("02")){
            url = new URL(URL+"/api/v1/certificacion/test/documento/invalidacion");
            }
            //Abrir conexion
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept-Charset", "utf-8");
            // Credentials travel as the custom headers usuario and llave, not in the body.
            con.setRequestProperty("usuario", usuario);
            con.setRequestProperty("llave", llave);
            con.setDoOutput(true);
            con.getOutputStream().write(jsonString.getBytes("utf-8"));
            con.getOutputStream().close();            
            //Leer respuesta
            InputStream inputStream = null;
            // Only status 200 counts as success; any other status is read from the error stream.
            if(con.getResponseCode()==200){
                inputStream = con.getInputStream();                
            }else{
                inputStream = con.getErrorStream();                
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String inputLine = in.readLine();
            String jsonStr = "";
            while(inputLine!=null){
                // Lines are concatenated without separators, so line breaks in the response are
                // dropped.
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
     * Returns true only for status 200; any exception, such as an unknown host, yields false. No
     * timeouts are set here, so the connection's defaults apply.
     */
    private Boolean ping(){
        System.out.println("Pinging server*******************");
        try{
            URL url = new URL(URL+"/api/v1/ping");
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("GET");
            //Leer respuesta            
            int status = con.getResponseCode();
            con.disconnect();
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
