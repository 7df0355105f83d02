/*
 * Supplies shared test data: request JSON read from /solicitudes on the classpath, parsed copies
 * for tests to edit, and a fresh RSA key pair wrapped in the certificate XML that Firmador reads.
 */
package com.ixtaren.generador;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Scanner;

/**
 * Solicitudes de prueba de src/test/resources/solicitudes y el certificado XML de un par de llaves.
 */
class Datos {
    static final ObjectMapper MAPPER = new ObjectMapper();

    static String leer(String nombre) {
        InputStream stream = Datos.class.getResourceAsStream("/solicitudes/" + nombre + ".json");
        try (Scanner scanner = new Scanner(stream, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /**
     * Each call parses the file again, so a test can edit its tree without touching other tests.
     */
    static ObjectNode solicitud(String nombre) throws Exception {
        return (ObjectNode) MAPPER.readTree(leer(nombre));
    }

    /** El documento de la solicitud, para cambiarle campos. */
    static ObjectNode documento(ObjectNode solicitud) {
        return (ObjectNode) solicitud.get("documento");
    }

    static KeyPair llaves() throws Exception {
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        generador.initialize(2048);
        return generador.generateKeyPair();
    }

    static String certificado(KeyPair llaves) {
        Base64.Encoder base64 = Base64.getEncoder();
        // Both keys are standard Base64 of their encoded forms, the private one PKCS#8, and
        // Firmador decodes it from privateKey/encodied.
        return "<CertificadoMH><publicKey><encodied>" + base64.encodeToString(llaves.getPublic().getEncoded())
                + "</encodied></publicKey><privateKey><encodied>" + base64.encodeToString(llaves.getPrivate().getEncoded())
                + "</encodied></privateKey></CertificadoMH>";
    }
}
