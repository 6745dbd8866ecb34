/*
 * Lists the certificates in a key store as choices in a combo box, then signs a batch of PDFs with
 * the chosen one and reports each document's outcome as XML. The batch comes from applet
 * parameters. For each document, the PDF is fetched, a signing config is loaded, the PDF is signed
 * and the signed bytes are posted back. Applet parameters are read into shared fields by preparar
 * before every public action. hasPK must run before signing, because pressFirmar reads its
 * certificate from the combo box that hasPK fills. signDocuments returns the outcome that
 * pressFirmar leaves in the result field.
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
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

import java.util.Base64;

public class SignerAppletMinSegPressMAC extends JApplet {

	/**
	 * Set only through hasPK(String); the same value opens the key store in hasPK and pressFirmar.
	 */
	String passwordPKCS11 = "";
	String urlBaseGet = "";
	String urlBasePost = "";
	JComboBox comboBox = new JComboBox();
	String docsXML = "";
	String webService = "";
	String carpetaId = "";
	String idUsuario = "1";
	String[] referencias = {""};
	byte[] signedBytes;
	byte[] xmlBytes = null;
	URL aURL = null;
	/**
	 * pressFirmar overwrites this, and signDocuments returns it; the initial text remains only if
	 * pressFirmar never assigns it.
	 */
	String result = "ERROR: ";
	/**
	 * Kept as a field so the anonymous privileged action in hasPK can set it.
	 */
	String hasPKvalue = "false";

	JPanel panel = new JPanel();
	Color cFondo;
	Color cLetras;

	/**
	 * Init del applet
	 */
	public void init() {
		System.out.println(getParameter("codebase_lookup"));

		// Fills cFondo and cLetras before they are used below; either stays null if its parameter
		// is absent.
		preparar();
		setBackground(Color.LIGHT_GRAY);
		getContentPane().setBackground(cFondo);
		getContentPane().setLayout(null);
		panel.setBackground(cFondo);
		panel.setBounds(10, 25, 312, 105);
		getContentPane().add(panel);
		panel.setLayout(null);

		comboBox.setFont(new Font("Arial", Font.PLAIN, 12));
		comboBox.setBounds(10, 21, 296, 27);
		panel.add(comboBox);
		JButton btnNewButton = new JButton("Firmar\n");
		// The bounds lie outside the panel's 312-pixel width and the button is hidden, so signing
		// runs through signDocuments.
		btnNewButton.setBounds(700, 0, 88, 13);
		btnNewButton.setVisible(false);
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				SignerAppletMinSegPressMAC.this.pressFirmar();
			}
		});
		panel.add(btnNewButton);

		JLabel lblCertificado = new JLabel("Certificado");
		lblCertificado.setForeground(cLetras);
		lblCertificado.setFont(new Font("Arial", Font.PLAIN, 12));
		lblCertificado.setBackground(cLetras);
		lblCertificado.setBounds(10, 0, 69, 13);
		panel.add(lblCertificado);
	}

	protected void pressFirmar() {

		preparar();
		try {
			AccessController.doPrivilegedWithCombiner(new PrivilegedAction<Object>() {
				@Override
				public Object run() {

					System.out.println("Iniciando PROCESO "+System.currentTimeMillis());
					try {
						// One password opens the store and is also passed to signedPDF as the key
						// password.
						String masterPass = passwordPKCS11;
						KeyStore keyStore = null;
						keyStore = KeyStoreUtils.getKeyStore(passwordPKCS11.toCharArray());
						// If hasPK found no certificates, this is null, and every document then
						// fails at getAliase with RESULTADO false.
						CertificateBean certBean = (CertificateBean) comboBox.getSelectedItem();
						// A null or malformed documentosPdf parameter throws here and lands in the
						// outer catch as an ERROR result.
						Document documentosList = DocumentHelper.parseText(docsXML);
						Document resultadoDocumento = DocumentHelper.parseText("<respuesta></respuesta>");
						@SuppressWarnings("unchecked")
						List<Element> elementosAfirmar = documentosList.selectNodes("/PorFirmar/documento");

						// Each document has its own try, so one failure does not stop the batch:
						// with three documents where the second download fails, the first and
						// third get RESULTADO true and the second gets false plus MENSAJE_ERROR.
						for (int i = 0; elementosAfirmar.size() != i; i++) {
							Element aFirmarElement = elementosAfirmar.get(i);
							Boolean resultado = false;
							try {
								String certAliase = null;
								certAliase = certBean.getAliase();

								String idDoc = aFirmarElement.attributeValue("id");
								String token = aFirmarElement.attributeValue("token");
								String comentario = aFirmarElement.attributeValue("comentario");
								String lugar = aFirmarElement.attributeValue("lugar");
								String tipoFirma = aFirmarElement.attributeValue("tipoFirma");

								// For tipoFirma "simple", this resolves simple.xml against the
								// code base. When the code base is a file URL, the inline default
								// below is used instead.
								URL urlTipoFirma = new URL(getCodeBase(), tipoFirma + ".xml");
								String xmlTipoFirma = "<AgileSignerConfig><Application id='THIS-CONFIG'><Signature><Visible active='false'><llx>576</llx><lly>10</lly><urx>432</urx><ury>100</ury><page>LAST</page></Visible></Signature></Application></AgileSignerConfig>";
								if (!(urlTipoFirma.getProtocol().equals("file"))) {
									xmlTipoFirma = new String(IOUtils.toByteArray(urlTipoFirma));
									System.out.println("XXXXXXXXXX" + xmlTipoFirma);
								}
								// Calls the page's progreso function with the total and a 1-based
								// position: the first of three documents sends '3','1' and its id.
								// It then waits half a second.
								getAppletContext().showDocument(new URL("javascript:progreso('"+elementosAfirmar.size()+"','"+(i+1)+"','"+idDoc+"')"));
								Thread.sleep(500);

								DocumentManager dm = new DocumentManager();
								byte[] pdfBytes = dm.getDocument(idDoc, token, urlBaseGet);

								System.out.println("1111111111 SE FIRMA CON CERTIFICADO DE: "+comboBox.getSelectedItem());
								System.out.println("222222222 ESTOY INICIANDO FIRMA: "+System.currentTimeMillis());
								SignerPDF signerPDF = new SignerPDF();
								// "THIS-CONFIG" selects the Application entry in the config XML;
								// the inline default declares that id.
								signedBytes = signerPDF.signedPDF(keyStore, pdfBytes, masterPass, certAliase,
										comentario, lugar, "THIS-CONFIG", xmlTipoFirma, false);

								System.out.println("444444444 Ya HE firmado"+System.currentTimeMillis());
								result = new String(signedBytes);
								dm.postDocument(idDoc, token, urlBasePost, signedBytes);

								resultado = true;
							} catch (Exception e) {
								aFirmarElement.addAttribute("MENSAJE_ERROR", e.getMessage());
							}
							aFirmarElement.addAttribute("RESULTADO", resultado.toString());
							// Detaching moves each element, with its added attributes, from the
							// request document into the response, e.g. <respuesta><documento
							// id=... RESULTADO="true"/></respuesta>.
							resultadoDocumento.getRootElement().add((Element) aFirmarElement.detach());
						}

						result = resultadoDocumento.asXML();
					} catch (Exception e) {
						result = "<ERROR>" + e + "</ERROR>";
						// Every failure is first wrapped as ERROR. Verification and expiry
						// failures are then replaced by MSG forms.
						if (e instanceof CertificateVerificationException) {
							result = "<MSG>" + e + "</MSG>";
						}
						if (e instanceof CertificateExpiredException) {
							result = "<MSG>EXPIRED: " + e + "</MSG>";
						}
						e.printStackTrace();
					}
					System.out.println(result);
					return null;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs synchronously, so result holds the XML of this batch once pressFirmar returns.
	 */
	public String signDocuments() {
		this.pressFirmar();
		return result;
	}

	public String hasPK(String tokenPassword) {
		passwordPKCS11 = tokenPassword;
		return this.hasPK();
	}

	public String hasPK() {
		preparar();
		System.out.print("Verificando si hay Claves Privadas");
		hasPKvalue = "false";

		AccessController.doPrivilegedWithCombiner(new PrivilegedAction() {
			public Object run() {
				String[] aliases = null;
				hasPKvalue = "false";
				try {
					KeyStore ks = KeyStoreUtils.getKeyStore(passwordPKCS11.toCharArray());
					aliases = KeyStoreUtils.aliases(passwordPKCS11.toCharArray());
					// With no aliases, or any exception, hasPKvalue stays "false".
					if (aliases != null && aliases.length > 0) {
						System.out.println("Cantidad de Certificados : " + aliases.length);
						comboBox.removeAllItems();
						for (int i = 0; i != aliases.length; i++) {
							X509Certificate certificate = KeyStoreUtils.getCertificate(aliases[i], ks);
							CertificateBean certificateBean = new CertificateBean(certificate, aliases[i]);
							comboBox.addItem(certificateBean);
						}
						// Preselects the last certificate listed.
						comboBox.setSelectedIndex(aliases.length-1);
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

	public String acreditado() {
		return "true";
	}

	/**
	 * CAPTURA LOS PARAMETROS DE CONFIGURACION DEL APPLET
	 */
	protected void preparar() {
		System.out.println("Rescatando los parámetros del Applet");
		// getParameter returns null for absent parameters, which overwrites the defaults set in
		// the field declarations.
		docsXML = getParameter("documentosPdf");
		webService = getParameter("webService");
		idUsuario = getParameter("idUsuario");
		urlBaseGet = getParameter("urlBaseGet");
		urlBasePost = getParameter("urlBasePost");

		String cFondoS = getParameter("cFondo");
		String cLetrasS = getParameter("cLetra");
		// Expects at least six hex digits RRGGBB: "FF8000" gives (255,128,0). Shorter text throws
		// StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
		if (cFondoS != null) {
			cFondo = new Color(Integer.parseInt(cFondoS.substring(0, 2), 16), Integer.parseInt(cFondoS.substring(2, 4), 16), Integer.parseInt(cFondoS.substring(4, 6), 16));
		}
		if (cLetrasS != null) {
			cLetras = new Color(Integer.parseInt(cLetrasS.substring(0, 2), 16), Integer.parseInt(cLetrasS.substring(2, 4), 16), Integer.parseInt(cLetrasS.substring(4, 6), 16));
		}
	}
	
	/**
	 * Descarga el pdf desde la url entregada
	 * y devuelve el arreglo de bytes del pdf
	 */
	private byte[] downloadUrl(URL toDownload) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[4096];
			InputStream stream = toDownload.openStream();
			int bytesRead;
			// read returns -1 at end of stream, which ends the loop.
			while ((bytesRead = stream.read(chunk)) > 0) {
				outputStream.write(chunk, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Separo del json solo el encoding en base 64
		String json = new String(outputStream.toByteArray());
		// Keeps the text after "documento":", removes "} and strips backslashes, so
		// {"documento":"QUJD\/"} yields QUJD/.
		json = json.split("\"documento\":\"")[1].replaceAll("\"}", "").replace("\\", "");

		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		// Stays an empty array if decoding fails. If only the disk write fails, the decoded bytes
		// are still returned.
		byte[] decodedBytes = "".getBytes();
		try {
			decodedBytes = decoder.decode(json);
			// Writes to original.pdf relative to the process working directory.
			writeFileinDisk(decodedBytes, "original.pdf");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return decodedBytes;
	}
	
	
	/**
	 * Funcion para escribir el pdf en disco
	 */
	private boolean writeFileinDisk(byte[] fileBytes, String strFilePath) throws Exception {
		// Replaces any existing file at that path.
		FileOutputStream fos = new FileOutputStream(strFilePath);
		fos.write(fileBytes);
		fos.close();
		return true;
	}

	
	/**
	 * Envia el documento codificado en Base64 mediante POST
	 * @param bytes
	 */
	private void post(byte[] bytes) {

		URL url = null;
		try {
			url = new URL("https://apis.signer.example/ws-appletsigner-demo/post.php");
		} catch (MalformedURLException e) {
		}
		HttpURLConnection urlConn = null;
		try {
			urlConn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
		}
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		try {
			urlConn.setRequestMethod("POST");
		} catch (ProtocolException e) {
		}
		try {
			urlConn.connect();
		} catch (IOException e) {
		}

		DataOutputStream output = null;
		DataInputStream input = null;

		try {
			output = new DataOutputStream(urlConn.getOutputStream());
		} catch (IOException e) {
		}

		// Codificar el byte[] a una cadena Base64 y transformarlo a un objeto String
		Base64.Encoder encoder = Base64.getMimeEncoder();
		// The MIME encoder breaks output into 76-character lines with CRLF; URL encoding below
		// escapes those breaks along with '+', '/' and '='.
		String docBase64 = encoder.encodeToString(bytes);

		// Concatenación de los parámetros
		String content = "id=" + URLEncoder.encode("123456") + "&token=" + URLEncoder.encode("abcdef") + "&documento=" + URLEncoder.encode(docBase64);
		// Escribiendo los parámetros al objeto URL
		try {
			output.writeBytes(content);
			output.flush();
			output.close();
		} catch (IOException e) {
		}

		String str = null;

		// Leyendo la respuesta del Web Service post.php
		try {
			input = new DataInputStream(urlConn.getInputStream());
			// Prints each response line until the server closes the stream.
			while (null != ((str = input.readLine()))) {
				System.out.println(str);
			}
			input.close();
		} catch (IOException e) {
		}
	}
}
