package com.ixtaren.Firmador;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Firma el DTE con la llave privada del certificado del emisor; el resultado es el DTE firmado
 * (JWS compacto, RS512) que se envia en contingencia.
 */
public class Firmador {

    /**
     * certificado es el XML del certificado: privateKey/encodied guarda la llave en base64 de
     * PKCS#8. Devuelve el token o un texto de error.
     */
    public String firmar(String json, String certificado) {
        try {
            // This parse only rejects text that is not JSON before signing. Its result is
            // discarded.
            new ObjectMapper().readTree(json);
            Document documento = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(certificado.getBytes(StandardCharsets.UTF_8)));
            // Without a privateKey element, item(0) is null, and firmar returns the error text.
            Element llavePrivada = (Element) documento.getElementsByTagName("privateKey").item(0);
            String encodied = llavePrivada.getElementsByTagName("encodied").item(0).getTextContent();
            PrivateKey llave = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(encodied.trim())));
            // The payload is the JSON text unchanged, so verifiers get back exactly the DTE passed
            // in.
            JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.RS512), new Payload(json));
            jws.sign(new RSASSASigner(llave));
            return jws.serialize();
        } catch (Exception e) {
            // Nothing is thrown to the caller. A failure is only seen through this prefix on the
            // returned text.
            return "Error al firmar DTE: " + e;
        }
    }
}
