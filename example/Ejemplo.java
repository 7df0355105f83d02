import com.ixtaren.generador.Generador;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A caller's part: generates the DTE of a request file, signs it with a certificate file and sends
 * it to certification. Use: java Ejemplo solicitud.json certificado.xml
 */
public class Ejemplo {
    public static void main(String[] args) throws Exception {
        // Arguments are the request file and the certificate XML; both are read as UTF-8, and a
        // missing argument stops the run with an exception.
        String solicitud = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        String certificado = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        Generador generador = new Generador("usuario-demo", "llave-demo", "00");

        String dte = generador.generarJson(solicitud);
        System.out.println("DTE generado: " + dte);
        System.out.println("DTE firmado: " + generador.firmar(dte, certificado));
        // The unsigned DTE is what gets certified; the signed token is only printed.
        System.out.println("Respuesta de certificación: " + generador.certificar(dte));
    }
}
