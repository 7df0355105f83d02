/*
 * Starts stubs/certificador.py with python3 on a free local port before all tests and waits until
 * it accepts connections. It then publishes the port's address in the certificador.url system
 * property. The tests check the replies to certificar, envioContingencia and envioAnulacion, and
 * the plain texts returned for a wrong argument and for a refused connection.
 */
package com.ixtaren.generador;

import static com.ixtaren.generador.Datos.MAPPER;
import static com.ixtaren.generador.Datos.certificado;
import static com.ixtaren.generador.Datos.leer;
import static com.ixtaren.generador.Datos.llaves;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs the jobs against stubs/certificador.py, started here on a free port.
 */
class CertificadorTest {
    /**
     * This field is static so that both lifecycle methods reach the same process, which is
     * destroyed after all tests.
     */
    private static Process certificador;
    private final Generador generador = new Generador("usuario", "llave", "00");

    @BeforeAll
    static void iniciarCertificador() throws Exception {
        int puerto = puertoLibre();
        certificador = new ProcessBuilder("python3", "stubs/certificador.py", String.valueOf(puerto)).inheritIO().start();
        // Polls every 100 ms until the stub accepts a TCP connection; after 100 failed waits,
        // about ten seconds, the last connect error is rethrown and setup fails.
        for (int intento = 0; ; intento++) {
            try (Socket socket = new Socket("127.0.0.1", puerto)) {
                break;
            } catch (Exception e) {
                if (intento == 100) throw e;
                Thread.sleep(100);
            }
        }
        // The property is set only once the stub is listening, so no test reaches it early.
        System.setProperty("certificador.url", "http://127.0.0.1:" + puerto);
    }

    @AfterAll
    static void detenerCertificador() {
        certificador.destroy();
        System.clearProperty("certificador.url");
    }

    /**
     * Port 0 lets the operating system pick a port; the socket is closed before returning, so the
     * port is free but not reserved.
     */
    private static int puertoLibre() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private String codigoGeneracion(String dte) throws Exception {
        return MAPPER.readTree(dte).at("/identificacion/codigoGeneracion").asText();
    }

    @Test
    void certificar() throws Exception {
        String dte = generador.generarJson(leer("factura"));
        JsonNode respuesta = MAPPER.readTree(generador.certificar(dte));
        assertEquals(codigoGeneracion(dte), respuesta.get("codigoGeneracion").asText());
        // The Generador built with "00" gets ambiente "test", while the one built with "01" in
        // envioAnulacion gets "prod".
        assertEquals("test", respuesta.get("ambiente").asText());
        assertFalse(respuesta.has("identificador"));

        // With an identificador the reply echoes it; without one the reply has no such field.
        respuesta = MAPPER.readTree(generador.certificar(dte, "CAJA-7"));
        assertEquals("CAJA-7", respuesta.get("identificador").asText());
        assertEquals(codigoGeneracion(dte), respuesta.get("codigoGeneracion").asText());
    }

    @Test
    void envioContingencia() throws Exception {
        String dte = generador.generarJson(leer("factura"));
        String token = generador.firmar(dte, certificado(llaves()));
        JsonNode respuesta = MAPPER.readTree(generador.envioContingencia(token, leer("factura"), "CAJA-7"));
        assertEquals(codigoGeneracion(dte), respuesta.get("codigoGeneracion").asText());
        assertEquals("CAJA-7", respuesta.get("identificador").asText());
    }

    @Test
    void envioAnulacion() throws Exception {
        String anulacion = "{\"documento\": {\"tipoDte\": \"01\", \"codigoGeneracion\": \"3F2A1C9E-5B7D-4E8A-9C10-2D4F6B8A0E12\"},"
                + " \"motivo\": {\"tipoAnulacion\": 2}}";
        JsonNode respuesta = MAPPER.readTree(new Generador("usuario", "llave", "01").envioAnulacion(anulacion));
        assertEquals("3F2A1C9E-5B7D-4E8A-9C10-2D4F6B8A0E12", respuesta.get("codigoGeneracion").asText());
        assertEquals("prod", respuesta.get("ambiente").asText());
    }

    @Test
    void erroresDelCliente() throws Exception {
        String dte = generador.generarJson(leer("factura"));
        // Passing the generated DTE where the request belongs returns a plain structure message
        // rather than a JSON reply.
        assertEquals("La estrucutra del json no es correcta", generador.envioContingencia("token", dte));
        // The service refuses a token that is not a JWS, and its answer reaches the caller
        assertEquals("documento_firmado no es un JWS con contenido JSON",
                MAPPER.readTree(generador.envioContingencia("token", leer("factura"))).get("error").asText());

        String url = System.getProperty("certificador.url");
        // Pointing the property at a just-freed port with nothing listening makes both calls
        // return the connection error text; the finally block puts the stub address back for the
        // other tests.
        System.setProperty("certificador.url", "http://127.0.0.1:" + puertoLibre());
        try {
            assertEquals("Error al conectar con WS Infile", generador.certificar(dte));
            assertEquals("Error al conectar con WS Infile", generador.envioAnulacion(dte));
        } finally {
            System.setProperty("certificador.url", url);
        }
    }
}
