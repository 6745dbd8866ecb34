/*
 * STAND-IN for the ServicioFirmaWS.asmx signing service, which can't be reached from here.
 * A small SOAP 1.1 server (document/literal, namespace http://www.camara.cl/firma) answering the
 * three operations of cl.camara.www.firma.ServicioFirmaWSSoap from a folder that holds one
 * folder per user with that user's documents as <idDocumento>.pdf. A pushed document replaces
 * the stored one; an unknown document answers a SOAP fault. It also takes requests sent to it as
 * an HTTP proxy, so the client keeps the service address that the code names.
 *   java standin.SoapServer <folder> <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapServer implements HttpHandler {

    private static final String NS = "http://www.camara.cl/firma";

    private final File folder;

    public SoapServer(File folder) {
        this.folder = folder;
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new SoapServer(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("ServicioFirmaWS stand-in on port " + server.getAddress().getPort());
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Element envelope = dbf.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            // The operation is taken from the first element inside Body, and the SOAPAction header
            // is never read, unlike an ASP.NET .asmx service, which by default routes on
            // SOAPAction; here only the body element's name picks the answer.
            Element operation = firstElement(firstElement(envelope, "Body"), null);
            String name = operation.getLocalName();
            body = "<" + name + "Response xmlns=\"" + NS + "\"><" + name + "Result>" + answer(name, operation)
                    + "</" + name + "Result></" + name + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(e.getMessage())
                    + "</faultstring></soap:Fault>";
        }
        byte[] response = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>")
                .getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private String answer(String operation, Element request) throws Exception {
        File user = new File(folder, text(request, "idUsuario"));
        if (operation.equals("getDocumentosPorFirmar")) {
            String[] names = user.list();
            Arrays.sort(names);
            StringBuilder list = new StringBuilder("<PorFirmar>");
            for (String name : names) {
                list.append("<documento id=\"").append(name.replace(".pdf", "")).append("\"/>");
            }
            return escape(list.append("</PorFirmar>").toString());
        }
        File document = new File(user, text(request, "idDocumento") + ".pdf");
        if (!document.isFile()) {
            throw new FileNotFoundException("Documento desconocido: " + document.getName());
        }
        if (operation.equals("getDocumentoPorFirmar")) {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(document.toPath()));
        }
        if (operation.equals("pushDocumentoFirmado")) {
            Files.write(document.toPath(), Base64.getMimeDecoder().decode(text(request, "documentoFirmado")));
            return "true";
        }
        throw new IllegalArgumentException("Operacion desconocida: " + operation);
    }

    private static Element firstElement(Node parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("Falta el elemento " + localName);
    }

    private static String text(Element request, String localName) {
        return firstElement(request, localName).getTextContent();
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
