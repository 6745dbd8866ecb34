/*
 * Signs a batch of PDF documents with a certificate picked from a key store and reports a result
 * for each document as XML. init reads the applet parameters through preparar, builds a small
 * Swing panel, and fills the alias combo box through hasPK. signDocuments, or the hidden button,
 * calls pressFirmar. pressFirmar parses the documentosPdf XML and, for each /PorFirmar/documento
 * element, downloads the PDF, signs it and posts it back. It then moves that element into a
 * respuesta document. The outcome is kept in the shared result field, which signDocuments returns.
 */
package cl.agile.pdf.applet;

import cl.agile.sea.applet.signer.pdf.SignerPDF;
import cl.agile.signer.utils.KeyStoreUtils;
import cl.agile.signer.validate.CertificateVerificationException;
import cl.welrivik.modernizacion.wsappletsigner.DocumentManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.util.Base64;

public class SignerAppletMinSegPress extends JApplet {

    String passwordPKCS11 = "";

    String urlBaseGet = "";

    String urlBasePost = "";

    /**
     * Holds the key store aliases loaded by hasPK; the selected item is the alias that pressFirmar
     * signs with.
     */
    JComboBox comboBox = new JComboBox();

    /**
     * Raw XML from the documentosPdf parameter; pressFirmar reads documento children of a
     * PorFirmar root, each with id, token, comentario, lugar and tipoFirma attributes.
     */
    String docsXML = "";

    String webService = "";

    String carpetaId = "";

    String idUsuario = "1";

    String referencias[] = new String[] { "" };

    byte[] signedBytes;

    byte[] xmlBytes = null;

    URL aURL = null;

    /**
     * Outcome of the last signing run: respuesta XML when the loop completes, or an ERROR or MSG
     * element when something outside the per-document handling fails.
     */
    String result = "ERROR: ";

    String hasPKvalue = "false";

    JPanel panel = new JPanel();
    
    
    /**
     * Parsed from the cFondo and cLetra parameters; they stay null when a parameter is absent.
     */
    Color cFondo;
    Color cLetras;

    @Override
    public void init() {
        System.out.println(this.getParameter("codebase_lookup"));
        
        // Must run before the colors below are used, since it is what fills cFondo and cLetras.
        preparar();

        this.setBackground(Color.LIGHT_GRAY);
        this.getContentPane().setBackground(cFondo);
        // With a null layout every component is placed by its absolute setBounds values.
        this.getContentPane().setLayout(null);

        panel.setBackground(cFondo);
        panel.setBounds(10, 25, 312, 105);
        getContentPane().add(panel);
        panel.setLayout(null);

        comboBox.setFont(new Font("Arial", Font.PLAIN, 12));
        comboBox.setBounds(10, 21, 296, 27);
        panel.add(comboBox);

        // The button sits at x=700, outside the 312-pixel-wide panel, and is hidden, so signing is
        // started through signDocuments.
        JButton btnNewButton = new JButton("Firmar\n");
        btnNewButton.setBounds(700, 0, 88, 13);
        btnNewButton.setVisible(false);
        btnNewButton.addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent event) {
                pressFirmar();
            }
        });
        panel.add(btnNewButton);

        JLabel lblCertificado = new JLabel("Certificado");
        lblCertificado.setForeground(cLetras);
        lblCertificado.setFont(new Font("Arial", Font.PLAIN, 12));
        lblCertificado.setBackground(cLetras);
        lblCertificado.setBounds(10, 0, 69, 13);
        panel.add(lblCertificado);

        // Loads the aliases so the combo box has a selection before any signing call.
        hasPK();
    }

    /**
     * Signs every listed document with the selected alias. Parameters are reloaded first so the
     * current documentosPdf and URLs are used. Nothing is returned and exceptions are only
     * printed; callers read result afterwards.
     */
    protected void pressFirmar() {
        this.preparar();
        try {
            // Runs the key store and network work with the applet's own permissions combined with
            // the caller's, so it also works when invoked from page script.
            AccessController.doPrivilegedWithCombiner(new PrivilegedAction<Object>() {

                public Object run() {

                    System.out.println("Iniciando PROCESO " + System.currentTimeMillis());

                    try {
                        // Parametros de Firma
                        String masterPass = "";

                        KeyStore keyStore = null;

                        keyStore = KeyStoreUtils.getKeyStore();

                        // The combo item is the alias string itself; the same value is used for
                        // the certificate lookup and for the signer.
                        String certAliase = (String) SignerAppletMinSegPress.this.comboBox.getSelectedItem();

                        X509Certificate cert = null;

                        cert = KeyStoreUtils.getCertificate(certAliase);

                        // SE RESCATA EL XML DESDE LA VARIABLE POST PARAMETER

                        /*
                         * Objeto Dom4j con la conversion del XML (sin DOCTYPE ni entidades externas)
                         */
                        SAXReader saxReader = new SAXReader();
                        // Rejecting DOCTYPE declarations keeps the parameter XML from declaring
                        // entities or loading external resources; input with a DOCTYPE fails here
                        // and lands in the outer catch as an ERROR result.
                        saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        Document docsXML4J = saxReader.read(new StringReader(SignerAppletMinSegPress.this.docsXML));


                        /*
                         * Documento XML de respuesta
                         */
                        Document xmlResultado = DocumentHelper.parseText("<respuesta></respuesta>");

                        /*
                         * Obtengo toda la lista con los documentos que se deben
                         * firmar digitalmente
                         */
                        List doc2Sign = docsXML4J.selectNodes("/PorFirmar/documento");

                        /*
                         * Recorro uno por uno la lista de Documentos que se
                         * deben firmar electronicamente.
                         */
                        for (int i = 0; doc2Sign.size() != i; i++) {
                            Element aFirmarElement = (Element) doc2Sign.get(i);

                            // Stays false unless every step through the post succeeds; an
                            // exception affects only this document and the loop goes on with the
                            // next one.
                            Boolean resultado = false;

                            try {
                                /*
                                 * Atributos del documento
                                 */
                                final String idDoc = aFirmarElement.attributeValue("id");

                                final String token = aFirmarElement.attributeValue("token");
    
                                String comentario = aFirmarElement.attributeValue("comentario");
    
                                String lugar = aFirmarElement.attributeValue("lugar");
    
                                String tipoFirma = aFirmarElement.attributeValue("tipoFirma");
    
                                // The signature configuration is <tipoFirma>.xml relative to the
                                // codebase; for example, tipoFirma "simple" resolves to codebase
                                // plus "simple.xml".
                                URL urlTipoFirma = new URL(SignerAppletMinSegPress.this.getCodeBase(),tipoFirma+".xml");

                                // Used as is when the codebase is a file URL; its Application id
                                // matches the "THIS-CONFIG" id passed to the signer.
                                String xmlTipoFirma = "<AgileSignerConfig><Application id='THIS-CONFIG'><Signature><Visible active='false'><llx>576</llx><lly>10</lly><urx>432</urx><ury>100</ury><page>LAST</page></Visible></Signature></Application></AgileSignerConfig>";

                                // Fuera de un codebase local se lee la configuracion de firma desde el servidor
                                if ( urlTipoFirma.getProtocol().equals("file") == false ){
	                                // The downloaded text replaces the default entirely and is
	                                // decoded with the platform charset.
	                                xmlTipoFirma = new String(IOUtils.toByteArray(urlTipoFirma));
	
	                                System.out.println("XXXXXXXXXX" + xmlTipoFirma);
                                }
	
	                            // A javascript: URL given to showDocument calls the page's
	                            // progreso function with the total, the 1-based position and the
	                            // escaped id; for the third of five documents this gives
	                            // progreso('5','3','<id>').
	                            java.net.URL url = new java.net.URL("javascript:progreso('"+doc2Sign.size()+"','"+(i+1)+"','"+escaparJs(idDoc)+"')");
	                            
	                            SignerAppletMinSegPress.this.getAppletContext().showDocument(url);
	                            
	                            // Waits half a second after each progress call before fetching the
	                            // document.
	                            Thread.sleep(500);
	                            
	                            
	                            DocumentManager dm = new DocumentManager();
	
	                            byte pdfBytes[] = dm.getDocument(idDoc, token, urlBaseGet);
	
	                            System.out.println("1111111111 SE FIRMA CON CERTIFICADO DE: " + SignerAppletMinSegPress.this.comboBox.getSelectedItem());
	
	                            System.out.println("222222222 ESTOY INICIANDO FIRMA: " + System.currentTimeMillis());
	
	                            SignerPDF signerPDF = new SignerPDF();
	
	                            // signedBytes is a shared field that is overwritten for each
	                            // document; the empty masterPass and the "THIS-CONFIG" id are
	                            // passed on every call.
	                            SignerAppletMinSegPress.this.signedBytes = signerPDF.signedPDF(keyStore, pdfBytes, masterPass, certAliase, comentario, lugar, "THIS-CONFIG", xmlTipoFirma, false);
	
	                            System.out.println("444444444 Ya HE firmado" + System.currentTimeMillis());
	
	                            // result briefly holds the signed bytes as text; it is replaced by
	                            // the response XML once the loop ends.
	                            SignerAppletMinSegPress.this.result = new String(SignerAppletMinSegPress.this.signedBytes);

	                            dm.postDocument(idDoc, token, SignerAppletMinSegPress.this.urlBasePost, SignerAppletMinSegPress.this.signedBytes);
	
	                            resultado = true;
                            } catch (Exception e) {
                                aFirmarElement.addAttribute("MENSAJE_ERROR", e.getMessage());
                                e.printStackTrace();
                            }
                            // Every element gets a RESULTADO of "true" or "false"; failed ones
                            // also carry MENSAJE_ERROR from the exception message.
                            aFirmarElement.addAttribute("RESULTADO", resultado.toString());
                            // Detaching removes the element from the input document so that it can
                            // be added under the respuesta root.
                            xmlResultado.getRootElement().add((Element) aFirmarElement.detach());
                        }

                        SignerAppletMinSegPress.this.result = xmlResultado.asXML();
                    } catch (Exception e) {
                        SignerAppletMinSegPress.this.result = "<ERROR>" + e + "</ERROR>";
                        e.printStackTrace();
                        // The generic ERROR text is set first and then replaced for certificate
                        // checks; an expired certificate, for example, ends as "<MSG>EXPIRED:
                        // ...</MSG>".
                        if ( e instanceof CertificateVerificationException) {
                        	SignerAppletMinSegPress.this.result = "<MSG>"+e+"</MSG>";
                        }
                        if ( e instanceof CertificateExpiredException ) {
                        	SignerAppletMinSegPress.this.result = "<MSG>EXPIRED: "+e+"</MSG>";
                        }
                        e.printStackTrace();
                    }


                    System.out.println(SignerAppletMinSegPress.this.result);

                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for page script: runs pressFirmar synchronously and returns result, so failures
     * appear only in the returned text.
     */
    public String signDocuments() {
        System.out.println("Iniciando Proceso de Firma en Windows");
        pressFirmar();
        return result;
    }

    /**
     * Reloads the aliases into the combo box and reports "true" when at least one exists. The box
     * is cleared only when aliases are found, so an empty or failing lookup keeps earlier items
     * but still returns "false".
     */
    public String hasPK() {
        System.out.print("Verificando si hay Claves Privadas");
        this.hasPKvalue = "false";

        AccessController.doPrivilegedWithCombiner(new PrivilegedAction() {

            public Object run() {
                String[] aliases = null;

                hasPKvalue = "false";
                try {
                    aliases = KeyStoreUtils.aliases();
                    if (aliases != null && aliases.length > 0) {
                        comboBox.removeAllItems();
                        for (int i = 0; i != aliases.length; i++) {
                            comboBox.addItem(aliases[i]);
                        }

                        hasPKvalue = "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                return null;
            }
        });

        return hasPKvalue;
    }

    /**
     * Always answers "true".
     */
    public String acreditado() {
        return "true";
    }

    /**
     * Copies the applet parameters into fields, and absent ones become null. Colors must begin
     * with six hex digits RRGGBB; for example, "1A2B3C" gives Color(26,43,60). A shorter string
     * throws StringIndexOutOfBoundsException, and a leading "#" or other non-hex text throws
     * NumberFormatException.
     */
    protected void preparar() {
        System.out.println("Rescatando los parámetros del Applet");
        docsXML = this.getParameter("documentosPdf");
        webService = this.getParameter("webService");
        idUsuario = this.getParameter("idUsuario");
        
        urlBaseGet = this.getParameter("urlBaseGet");
        urlBasePost = this.getParameter("urlBasePost");

        String cFondoS = this.getParameter("cFondo");
        String cLetrasS = this.getParameter("cLetra");
        
    	if ( cFondoS != null ){
    		cFondo = new Color(Integer.parseInt(cFondoS.substring(0, 2), 16), Integer.parseInt(cFondoS.substring(2, 4), 16), Integer.parseInt(cFondoS.substring(4, 6), 16) );
    	}
        
    	if ( cLetrasS != null ){
    		cLetras = new Color(Integer.parseInt(cLetrasS.substring(0, 2), 16), Integer.parseInt(cLetrasS.substring(2, 4), 16), Integer.parseInt(cLetrasS.substring(4, 6), 16) );
    	}
    }

    /**
     * Reads the whole response body, takes the text after "documento":" as Base64, decodes it,
     * writes it to original.pdf in the working directory and returns the bytes. It returns null
     * when reading fails and an empty array when decoding fails.
     */
    private byte[] downloadUrl(URL toDownload) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[4096];
            int bytesRead;
            InputStream stream = toDownload.openStream();

            while ((bytesRead = stream.read(chunk)) > 0) {
                outputStream.write(chunk, 0, bytesRead);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        String json = new String(outputStream.toByteArray());
        // Index 1 throws ArrayIndexOutOfBoundsException when the key is missing. Removing
        // backslashes turns escaped "\/" into "/" before decoding.
        json = json.split("\"documento\":\"")[1].replaceAll("\"}", "").replace("\\", "");

        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks in
        // the payload.
        Base64.Decoder aBASE64Decoder = Base64.getMimeDecoder();

        byte[] docAllByte = "".getBytes();
        try {
            docAllByte = aBASE64Decoder.decode(json);
            writeFileinDisk(docAllByte, "original.pdf");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return docAllByte;
    }

    
	private static String escaparJs(String valor) {
		String texto = String.valueOf(valor);
		StringBuilder sb = new StringBuilder(texto.length());
		for (int k = 0; k < texto.length(); k++) {
			char c = texto.charAt(k);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Overwrites any existing file at the path; it returns true on success and failures surface as
	 * exceptions.
	 */
	private boolean writeFileinDisk (byte []fileBytes, String strFilePath)
			throws Exception
	{
		FileOutputStream fos = new FileOutputStream(strFilePath);
		fos.write (fileBytes);
		fos.close();

		return true;
	}
	
    /**
     * Sends the bytes as a url-encoded POST with a fixed id and token and a Base64 documento
     * field, then prints each response line.
     */
    private void post(byte[] bytes){
        URL url = null;
        try {
                //Nueva URL con el Script que realizara el post
                url = new URL("https://apis.demo-portal.example/ws-appletsigner-demo/post.php");
        }catch (MalformedURLException ex){}
        
        HttpURLConnection urlConn = null;
        try {
                //Abrimos la URL
                urlConn = (HttpURLConnection)url.openConnection();
        }catch (IOException ex){}
        
        //Una vez configurada, configuramos los parametros de conexion
        urlConn.setDoInput (true);
        // permite escribir datos de salida
        urlConn.setDoOutput (true);
        // Sin cache
        urlConn.setUseCaches (false);
        try {
                //El metodo de envio debe ser POST
                urlConn.setRequestMethod ("POST");
        }catch (ProtocolException ex){}
        
        //Conectamos!!!
        try{
                urlConn.connect();
        }catch (IOException ex){}
        
        DataOutputStream output = null;
        DataInputStream input = null;
        
        try {
                //Obtenemos un buffer de salida para ejercutar el POST
                output = new DataOutputStream (urlConn.getOutputStream ());
        }catch (IOException ex){}



        // The MIME encoder breaks lines every 76 characters; URL encoding then turns those breaks
        // into %0D%0A.
        Base64.Encoder encoder = Base64.getMimeEncoder();
        
        String docBase64 = encoder.encodeToString(bytes);
        
        // URLEncoder.encode(String) uses the platform default charset.
        String content = "id=" + java.net.URLEncoder.encode("123456") + "&token=" + java.net.URLEncoder.encode("abcdef")+ "&documento=" + java.net.URLEncoder.encode(docBase64);
        
        try {
                //And write
                output.writeBytes(content);

                output.flush ();
                output.close ();
        }catch (IOException ex){}
        
        String line = null;
        try {
                input = new DataInputStream (urlConn.getInputStream ());
                while (( line = input.readLine()) != null){
                        System.out.println (line);
                }
                input.close ();
        }catch (IOException ex){}
}
}
