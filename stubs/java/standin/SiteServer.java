/*
 * STAND-IN for the web site that serves the applets: the page's codebase files (such as the
 * <tipoFirma>.xml signature configs) and the document service that DocumentManager speaks.
 * Documents are <id>.pdf in the site's folder and their tokens are in its tokens.properties.
 *   GET  /get?id=..&token=..            {"status":"0","documento":"<Base64>"}
 *   POST /post  id, token, documento     stores the document as signed/<id>.pdf, {"status":"0"}
 * An unknown id or a wrong token answers {"status":"1","error":"..."}.
 *   java standin.SiteServer <folder> <port>
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class SiteServer implements HttpHandler {

    private final File folder;

    private final Properties tokens = new Properties();

    public SiteServer(File folder) throws IOException {
        this.folder = folder;
        try (InputStream in = new FileInputStream(new File(folder, "tokens.properties"))) {
            tokens.load(in);
        }
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new SiteServer(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Site stand-in on port " + server.getAddress().getPort());
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals("/get")) {
            body = document(form(exchange.getRequestURI().getRawQuery()), null);
        } else if (path.equals("/post")) {
            Map<String, String> form = form(new String(IOUtils.toByteArray(exchange.getRequestBody()), "US-ASCII"));
            body = document(form, form.get("documento"));
        } else {
            File file = new File(folder, path);
            status = file.isFile() ? 200 : 404;
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Answers a get (documento null) or stores a posted document. */
    private byte[] document(Map<String, String> form, String documento) throws IOException {
        String id = form.get("id");
        File pdf = new File(folder, id + ".pdf");
        JsonObject json = new JsonObject();
        json.addProperty("status", "1");
        if (!pdf.isFile() || tokens.getProperty(id) == null) {
            json.addProperty("error", "Documento desconocido: " + id);
        } else if (!tokens.getProperty(id).equals(form.get("token"))) {
            json.addProperty("error", "Token invalido para el documento " + id);
        } else if (documento == null) {
            json.addProperty("status", "0");
            json.addProperty("documento", Base64.getEncoder().encodeToString(Files.readAllBytes(pdf.toPath())));
        } else {
            File signed = new File(folder, "signed/" + id + ".pdf");
            signed.getParentFile().mkdirs();
            Files.write(signed.toPath(), Base64.getMimeDecoder().decode(documento));
            json.addProperty("status", "0");
        }
        return json.toString().getBytes("UTF-8");
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : String.valueOf(encoded).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length == 2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return form;
    }
}
