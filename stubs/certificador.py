#!/usr/bin/env python3
"""Stand-in for the DTE certification web service, for tests and the example only.

Serves on 127.0.0.1:PORT the paths that Certificar and Anular call: the ping, certification,
contingencia and invalidacion. Answers are computed from each request. Use:
    python3 stubs/certificador.py PORT
and point the library at it with -Dcertificador.url=http://127.0.0.1:PORT
"""
import base64
import hashlib
import json
import re
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RUTAS = {
    r"/api/v1/certificacion/(test|prod)/documento/certificar": ("certificar", 201),
    r"/api/v1/contingencia/(test|prod)/recepcion/documento": ("contingencia", 201),
    r"/api/v1/certificacion/(test|prod)/documento/invalidacion": ("invalidacion", 200),
}


def payload_jws(token):
    """The JSON payload of a JWS compact token, or None when the token is not one."""
    partes = token.split(".") if isinstance(token, str) else []
    if len(partes) != 3:
        return None
    try:
        datos = base64.urlsafe_b64decode(partes[1] + "=" * (-len(partes[1]) % 4))
        return json.loads(datos.decode("utf-8"))
    except ValueError:
        return None


def codigo_generacion(documento):
    if not isinstance(documento, dict):
        return None
    identificacion = documento.get("identificacion")
    if isinstance(identificacion, dict) and identificacion.get("codigoGeneracion"):
        return identificacion["codigoGeneracion"]
    interno = documento.get("documento")
    if isinstance(interno, dict) and (interno.get("uuid") or interno.get("codigoGeneracion")):
        return interno.get("uuid") or interno.get("codigoGeneracion")
    return documento.get("codigoGeneracion") or documento.get("uuid")


class Certificador(BaseHTTPRequestHandler):
    def responder(self, estado, cuerpo):
        datos = json.dumps(cuerpo, ensure_ascii=False).encode("utf-8")
        self.send_response(estado)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(datos)))
        self.end_headers()
        self.wfile.write(datos)

    def do_GET(self):
        if self.path == "/api/v1/ping":
            self.responder(200, {"ok": True})
        else:
            self.responder(404, {"error": "Ruta no encontrada"})

    def do_POST(self):
        largo = int(self.headers.get("Content-Length") or 0)
        crudo = self.rfile.read(largo)
        ruta = next(((m, r) for p, r in RUTAS.items() for m in [re.fullmatch(p, self.path)] if m), None)
        if ruta is None:
            return self.responder(404, {"error": "Ruta no encontrada"})
        coincidencia, (operacion, exito) = ruta
        if not self.headers.get("usuario") or not self.headers.get("llave"):
            return self.responder(401, {"error": "Se requieren los encabezados usuario y llave"})
        try:
            cuerpo = json.loads(crudo.decode("utf-8"))
        except ValueError:
            cuerpo = None
        if not isinstance(cuerpo, dict):
            return self.responder(400, {"error": "El cuerpo debe ser un objeto JSON"})
        documento = cuerpo
        if operacion == "contingencia":
            if "documento" not in cuerpo or "documento_firmado" not in cuerpo:
                return self.responder(400, {"error": "Se requieren documento y documento_firmado"})
            documento = payload_jws(cuerpo["documento_firmado"])
            if documento is None:
                return self.responder(400, {"error": "documento_firmado no es un JWS con contenido JSON"})
        respuesta = {
            "ambiente": coincidencia.group(1),
            "operacion": operacion,
            "codigoGeneracion": codigo_generacion(documento),
            "selloRecibido": hashlib.sha256(crudo).hexdigest().upper()[:40],
            "fechaProcesamiento": datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ"),
        }
        if self.headers.get("identificador"):
            respuesta["identificador"] = self.headers["identificador"]
        self.responder(exito, respuesta)

    def log_message(self, formato, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Certificador).serve_forever()
