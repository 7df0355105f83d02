/*
 * Checks that firmar yields an RS512 JWS that verifies with the public half of a fresh key pair
 * and carries the DTE unchanged. It also checks that a certificate with no private key gives back
 * the error text instead of throwing.
 */
package com.ixtaren.generador;

import static com.ixtaren.generador.Datos.certificado;
import static com.ixtaren.generador.Datos.leer;
import static com.ixtaren.generador.Datos.llaves;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import org.junit.jupiter.api.Test;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

class FirmadorTest {
    private final Generador generador = new Generador("usuario", "llave", "00");

    @Test
    void firmaElDteConLaLlavePrivada() throws Exception {
        KeyPair llaves = llaves();
        String dte = generador.generarJson(leer("factura"));
        JWSObject jws = JWSObject.parse(generador.firmar(dte, certificado(llaves)));
        assertEquals(JWSAlgorithm.RS512, jws.getHeader().getAlgorithm());
        assertTrue(jws.verify(new RSASSAVerifier((RSAPublicKey) llaves.getPublic())));
        assertEquals(dte, jws.getPayload().toString());
    }

    @Test
    void sinLlavePrivadaDevuelveError() {
        // With no privateKey element the lookup finds nothing, and the catch in firmar turns that
        // failure into the "Error al firmar DTE: " prefix.
        String certificado = "<CertificadoMH><publicKey><encodied>AAAA</encodied></publicKey></CertificadoMH>";
        assertTrue(generador.firmar("{}", certificado).startsWith("Error al firmar DTE: "));
    }
}
