/*
 * Signs a PDF held in memory with a key and certificate chain taken from a keystore, and adds
 * extra content described by an XML configuration. signedPDF can check the certificate against
 * CRLs and its validity dates. It then opens an append-mode signature stamper that writes into a
 * byte buffer and hands everything to signPDFCore. signPDFCore reads the configuration and can
 * draw a Code 128 barcode, a QR code and a text column on the page over-content. It then sets the
 * crypto data, the reason, the location and an optional visible signature. The stamper is closed
 * only at the end of signPDFCore, so the buffer holds the finished PDF only after that call
 * returns.
 */
package cl.agile.sea.applet.signer.pdf;

import cl.agile.signer.validate.CRLVerifier;
import cl.agile.signer.validate.CertificateVerificationException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.BarcodePDF417;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SignerPDF {

	/**
	 * Read once when the class loads; signPDFCore uses it only to choose which home-directory
	 * variable locates the configuration file.
	 */
	private static String so = System.getProperty("os.name");
	
	/**
	 * nombreAplicacion selects the Application id in the configuration. The special value
	 * "THIS-CONFIG" means nombreArchivo is the configuration XML itself, and the encoded values
	 * come from that XML. With any other value, nombreArchivo is the text that gets encoded.
	 */
	public byte[] signedPDF(KeyStore keyStore, byte[] pdfByte, String masterPass,String certAliase, String comment, String location, String nombreAplicacion, String nombreArchivo,boolean verificarCertificado) throws ParseException, DocumentException, InstantiationException, IllegalAccessException, ClassNotFoundException, SAXException, IOException, ParserConfigurationException, MarshalException, XMLSignatureException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, com.lowagie.text.DocumentException, WriterException, CertificateVerificationException{
		//Recuperamos certificado
		keyStore.getKey(certAliase, masterPass.toCharArray());
		Certificate cert = keyStore.getCertificate(certAliase);
		
		// Both checks throw on failure, so nothing is written to the PDF when the certificate is
		// rejected.
		if(verificarCertificado){
			CRLVerifier.verifyCertificateCRLs((X509Certificate)cert);
			((X509Certificate)cert).checkValidity();
		}

		// Get the private key
		PrivateKey privateKey = (PrivateKey)keyStore.getKey(certAliase, masterPass.toCharArray());
		// The chain is embedded in the signature through setCrypto in signPDFCore.
		Certificate[] chain = keyStore.getCertificateChain(certAliase);
		PdfReader reader = new PdfReader(pdfByte);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// '\0' keeps the source PDF version. A null temp file keeps the work in memory.
		// append=true adds the signature as a new revision, so earlier revisions and signatures
		// are kept.
		PdfStamper stp = PdfStamper.createSignature(reader, bos,'\0', null, true);
		signPDFCore(comment, location, nombreAplicacion, nombreArchivo,
				privateKey, chain, reader, stp);
		// Valid only because signPDFCore has already closed the stamper, which flushes the signed
		// document into bos.
		return bos.toByteArray();
	}

	
	private void signPDFCore(String comment, String location, String nombreAplicacion, String nombreArchivo, PrivateKey privateKey,
			Certificate[] chain, PdfReader reader, PdfStamper stp)
			throws DocumentException, com.lowagie.text.DocumentException,
			WriterException, BadElementException, IOException,
			MalformedURLException, SAXException {
		//Cargando Application 
  		File xml = null;
		// Any OS name without "Mac" falls to USERPROFILE.
		if(this.so.contains("Mac")){
			xml = new File(System.getenv("HOME")+"/AgileSigner/AgileSignerConfig.xml");
		}else{//Windows
			xml = new File(System.getenv("USERPROFILE")+"/AgileSigner/AgileSignerConfig.xml");
		}
		// Falls back to a file named the same in the current working directory.
		if(!xml.exists())
			xml = new File("AgileSignerConfig.xml");
  		SAXReader saxReader = new SAXReader();
  		// Sin entidades externas al leer la configuracion
  		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
  		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  		Document doc = null;
  		// In "THIS-CONFIG" mode the file found above is ignored and nombreArchivo is parsed as XML
  		// instead.
  		if(!nombreAplicacion.equals("THIS-CONFIG"))
  			doc = saxReader.read(xml);
  		else
  			doc = saxReader.read(new StringReader(nombreArchivo));
		Element root = doc.getRootElement();

		// Default page 1; this page is used for both the text block and the visible signature.
		int page = 1;
		
		// "LAST" is matched case-sensitively here and maps to the page count, so a 5-page PDF
		// gives page 5. Any other text must be an integer, or parseInt throws.
		Element pageElement = (Element) root.selectSingleNode("/AgileSignerConfig/Application[@id='"+nombreAplicacion+"']/Signature/Visible/page");
		if(pageElement != null && pageElement.getText().equals("LAST"))
			page = reader.getNumberOfPages();
		else if(pageElement != null)
			page = Integer.parseInt(pageElement.getText());
   		
		//BARRA
		Element codigoBarraElement = (Element) root.selectSingleNode("/AgileSignerConfig/Application[@id='"+nombreAplicacion+"']/BarCode");
		if (codigoBarraElement != null) {
			// The page child is required once BarCode exists. Here the comparison uppercases
			// first, so "last" also works, unlike Visible/page.
			String pageCB = codigoBarraElement.selectSingleNode("page").getText();
			int pageCBint = 1;
			if(pageCB.toUpperCase().equals("LAST"))
				pageCBint = reader.getNumberOfPages();
			else
				pageCBint = Integer.valueOf(pageCB);
			// Over-content draws on top of the existing page content.
			PdfContentByte p = stp.getOverContent(pageCBint);
			Barcode128 code128 = new Barcode128();
			// The type attribute must be a numeric Barcode128 code-type constant.
			code128.setCodeType(Integer.valueOf(codigoBarraElement.selectSingleNode("./@type").getText()));
			String codigoBarra = nombreArchivo;
			if(nombreAplicacion.equals("THIS-CONFIG"))
				codigoBarra = codigoBarraElement.selectSingleNode("value").getText();
			code128.setCode(codigoBarra);
			Image image128 = code128.createImageWithBarcode(p, null, null);
			// The x and y attributes are parsed as integers, so a decimal value such as "10.5"
			// throws NumberFormatException.
			image128.setAbsolutePosition(Integer.valueOf(codigoBarraElement.selectSingleNode("./@x").getText()), Integer.valueOf(codigoBarraElement.selectSingleNode("./@y").getText()));
			p.addImage(image128);
		}

		//COD QR
		Element codigoQRElement = (Element) root.selectSingleNode("/AgileSignerConfig/Application[@id='"+nombreAplicacion+"']/QRCode");
		if (codigoQRElement != null) {
			String pageQR = codigoQRElement.selectSingleNode("page").getText();
			int pageQRint = 1;
			if(pageQR.toUpperCase().equals("LAST"))
				pageQRint = reader.getNumberOfPages();
			else
				pageQRint = Integer.valueOf(pageQR);
			PdfContentByte p = stp.getOverContent(pageQRint);
			// width and height are the pixel size requested from the ZXing encoder.
			int width = Integer.valueOf(codigoQRElement.selectSingleNode("./width").getText());
			int height = Integer.valueOf(codigoQRElement.selectSingleNode("./height").getText());
			QRCodeWriter writer = new QRCodeWriter();
			// Overwriting nombreArchivo loses nothing, because the configuration string was
			// already parsed above.
			if(nombreAplicacion.equals("THIS-CONFIG"))
					nombreArchivo = codigoQRElement.selectSingleNode("value").getText();
			BitMatrix matrix = writer.encode(nombreArchivo, BarcodeFormat.QR_CODE, width, height, null);
			BufferedImage bi = MatrixToImageWriter.toBufferedImage(matrix);
			Image imageQR = Image.getInstance(bi, null);
			imageQR.setAbsolutePosition(Integer.valueOf(codigoQRElement.selectSingleNode("./@x").getText()), Integer.valueOf(codigoQRElement.selectSingleNode("./@y").getText()));
			p.addImage(imageQR);
		}

		//TEXTO
		Element textosElement = (Element) root.selectSingleNode("/AgileSignerConfig/Application[@id='"+nombreAplicacion+"']/Signature/Text");
		if (textosElement != null) {
			// Text goes on the same page as the visible signature, not on a page of its own.
			PdfContentByte p = stp.getOverContent(page);
			ColumnText ct = new ColumnText(p);
			// Each child becomes one chunk and must carry base, size, style and align attributes.
			// Alignment is set on the whole column on every pass, so the last child's align is the
			// one in effect when go() runs.
			List list = textosElement.selectNodes("./*");
			for(int i=0;i != list.size();i++){
				Element textE = (Element) list.get(i);
				Font font = new Font(Integer.valueOf(textE.selectSingleNode("./@base").getText()), Integer.valueOf(textE.selectSingleNode("./@size").getText()),Integer.valueOf(textE.selectSingleNode("./@style").getText()));
				Chunk chunk = new Chunk(textE.getText(),font);
				ct.setAlignment(Integer.valueOf(textE.selectSingleNode("./@align").getText()));
				ct.addText(chunk);
				ct.setLeading(0, 1.2f);
				// Elements named "anchor" also get a link target from their link attribute and an
				// underline 2 points below the baseline.
				if(textE.getName().equals("anchor")){
					chunk.setAnchor(textE.selectSingleNode("./@link").getText());
					chunk.setUnderline(1.0f, -2.0f);
				}

			}
			// The column rectangle comes from the Text attributes. go()'s return value is ignored,
			// so text that does not fit the rectangle is simply not drawn.
			ct.setSimpleColumn(Integer.valueOf(textosElement.selectSingleNode("./@llx").getText()),Integer.valueOf(textosElement.selectSingleNode("./@lly").getText()), Integer.valueOf(textosElement.selectSingleNode("./@urx").getText()) , Integer.valueOf(textosElement.selectSingleNode("./@ury").getText()));
			ct.go();
		}
		
 		PdfSignatureAppearance sap = stp.getSignatureAppearance();
		// WINCER_SIGNED builds a detached PKCS#7 signature. The null argument means no CRLs are
		// embedded.
		sap.setCrypto(privateKey, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
		sap.setReason(comment);
		sap.setLocation(location);
		
		//Imagen de firma
 		
		Element aplicacionElement = (Element) root.selectSingleNode("/AgileSignerConfig/Application[@id='"+nombreAplicacion+"']/Signature/Visible[@active='true']");
  		//Cargando Imagen de Firma
 		if(aplicacionElement != null) {
 			// The block runs only when Visible has active='true'; otherwise the signature is
 			// invisible. Unlike the Text block, these coordinates are child elements, not
 			// attributes.
 			float llx = Float.valueOf(aplicacionElement.selectSingleNode("llx").getText());
 			float lly = Float.valueOf(aplicacionElement.selectSingleNode("lly").getText());
 			float urx = Float.valueOf(aplicacionElement.selectSingleNode("urx").getText());
 			float ury = Float.valueOf(aplicacionElement.selectSingleNode("ury").getText());
 			// The null field name lets the library generate the signature field name.
 			sap.setVisibleSignature(new com.lowagie.text.Rectangle(llx,lly,urx,ury), page, null);
 			// An image child switches rendering to graphic plus description on Acrobat 6 layers.
 			if (aplicacionElement.selectSingleNode("image") != null) {
	 			sap.setAcro6Layers(true);
	 			// Unless the layer2='true' attribute is present, the description is drawn in white
	 			// Courier at size 1, which hides it in practice.
	 			if(aplicacionElement.selectSingleNode(".[@layer2='true']") == null)
	 				sap.setLayer2Font(new Font(Font.COURIER, 1, Font.BOLDITALIC, Color.WHITE ));
	 			sap.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
	 			Image obj_pic ;
	 			try{
	 				// The literal "PDF417" encodes nombreArchivo (or PDF417Value in "THIS-CONFIG"
	 				// mode) as a PDF417 barcode. Any other text is loaded as an image location.
	 				if(aplicacionElement.selectSingleNode("image").getText().equals("PDF417")){
	 					BarcodePDF417 pdf417 = new BarcodePDF417();
	 					if(nombreAplicacion.equals("THIS-CONFIG"))
	 						nombreArchivo = aplicacionElement.selectSingleNode("PDF417Value").getText();
	 					pdf417.setText(nombreArchivo);
	 					obj_pic = pdf417.getImage();
	 				}else
	 					obj_pic = Image.getInstance(aplicacionElement.selectSingleNode("image").getText());
	 			}catch(Exception e){
	 				// Any failure while building the graphic falls back to s.gif loaded from the
	 				// classpath.
	 				obj_pic = Image.getInstance(this.getClass().getClassLoader().getResource("s.gif"));
	 			}
	
	 			sap.setSignatureGraphic(obj_pic);	
 			}
 		}
 		
		// Closing computes the signature and writes the whole document, so it must come after
		// every appearance and content change.
		stp.close();
	}
}
