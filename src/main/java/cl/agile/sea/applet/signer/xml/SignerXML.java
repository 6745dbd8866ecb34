/*
 * Creates enveloped XML digital signatures over a document given as bytes. signXMLP12Refs loads a
 * PKCS#12 file and delegates to signXMLRefs. signXMLRefs reads the input with dom4j with external
 * entities off, writes it compactly and reparses it as a namespace-aware W3C DOM. It then removes
 * signature blocks whose DigestValue is empty, can check the certificate, and can insert a dated
 * context element to hold the signature. Finally it builds the references, signs, validates and
 * prints the result, and serializes the document as UTF-8.
 */
package cl.agile.sea.applet.signer.xml;

import cl.agile.signer.validate.CRLVerifier;
import cl.agile.signer.validate.Validate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignerXML {

	/**
	 * The PKCS#12 password is used for both the store and the key. Only the first alias returned
	 * is used, and the null certificate makes signXMLRefs read it from the store.
	 */
	public static byte[] signXMLP12Refs(byte[] xmlBytes, File p12CertFile,
			String certPassword, String[] references, boolean verificarCertificado, String contexto,String tipoDoc)
			throws Exception {

		KeyStore keyStore = KeyStore.getInstance("pkcs12");
		try (FileInputStream p12Stream = new FileInputStream(p12CertFile)) {
			keyStore.load(p12Stream, certPassword.toCharArray());
		}
		String certAliase = keyStore.aliases().nextElement();
		return signXMLRefs(xmlBytes, null, keyStore, certAliase, references,
				verificarCertificado, certPassword, contexto, tipoDoc);
	}
	/**
	 * cert may be null, in which case it is taken from the keystore alias. An empty references
	 * array signs the whole document. contexto may be null.
	 */
	public static byte[] signXMLRefs(byte[] xmlBytes, X509Certificate cert,
			KeyStore keyStore, String certAliase, String[] references,
			boolean verificarCertificado, String masterPass, String contexto, String tipoDoc)
			throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setNamespaceAware(true);
		DocumentBuilder builder = dbf.newDocumentBuilder();

		// Sin entidades externas al leer el documento de entrada
		SAXReader saxReader = new SAXReader();
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The bytes are always decoded as UTF-8, whatever the XML declaration says.
		org.dom4j.Document doc4j = saxReader.read(new StringReader(new String(xmlBytes,"UTF-8")));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// compact serialization, reparsed below as a W3C DOM
		OutputFormat format = OutputFormat.createCompactFormat();
		XMLWriter writer = new XMLWriter(baos, format);
		writer.write(doc4j);
		baos.close();

		// The DOM is built from the compact bytes, so the signed output carries the compacted
		// layout, not the caller's original formatting.
		org.w3c.dom.Document doc = builder.parse(new ByteArrayInputStream(baos.toByteArray()));
		Validate.setIdAttributes(doc);

		
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue");
		int largo = nl.getLength();
		// The list is live and is walked backwards. For example, if a signature holds DigestValues
		// at indices 3 and 4 and index 4 is empty, removing that Signature also drops index 3, so
		// item(3) can then be null; the null check covers this.
		for(int i=largo-1; i >= 0; i--){
			Node node = nl.item(i);
			if(node != null){
				String content = node.getTextContent();
				if(content.equals("")){
					// DigestValue, Reference, SignedInfo: three steps up reaches the enclosing
					// Signature element.
					Node signatureEmptyNode = node.getParentNode().getParentNode().getParentNode();
					signatureEmptyNode.getParentNode().removeChild(signatureEmptyNode);
				}
			}
		}
		
		if (cert == null)
			cert = (X509Certificate) keyStore.getCertificate(certAliase);

		if (verificarCertificado) {
			System.out.println("Verificando Certificado");
			cert.checkValidity();
			System.out.println("Verificando Certificado");
			CRLVerifier.verifyCertificateCRLs(cert);
		}

		// Get the private key
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(certAliase,
				masterPass.toCharArray());

		// Create the DOMSignContext
		DOMSignContext dsc = new DOMSignContext(privateKey, doc
				.getDocumentElement());
		// The context element gets a local timestamp with no zone and becomes the signature's
		// parent. DOCUMENTO appends it to the root, and CARPETA appends it to the first grandchild
		// of the document. Any other tipoDoc leaves it unattached, and the signature goes in the
		// root.
		if(contexto != null){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String dateTime = sdf.format(new Date());
			Element contextoElement = doc.createElement(contexto); 
			contextoElement.setAttribute("fecha", dateTime);
			if(tipoDoc.equals("DOCUMENTO")){
				dsc = new DOMSignContext(privateKey, doc.getDocumentElement().appendChild(contextoElement));
			}else if(tipoDoc.equals("CARPETA")){
				dsc = new DOMSignContext(privateKey, doc.getFirstChild().getFirstChild().appendChild(contextoElement));
			}
		}

		// Create a new XML Signature
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		DigestMethod digestMethod = fac.newDigestMethod(
				DigestMethod.SHA1, null);
		ArrayList<Reference> refList = new ArrayList<Reference>();

		// With no references, a single "" reference covers the whole document, with the enveloped
		// transform so the signature excludes itself.
		if (references.length == 0) {
			// init the transform list
			ArrayList<Transform> transformList = new ArrayList<Transform>();

			TransformParameterSpec transformSpec = null;
			Transform envTransform = fac
					.newTransform(
							Transform.ENVELOPED,
							transformSpec);
			transformList.add(envTransform);
			refList.add(fac.newReference("", digestMethod, transformList,
					null, null));

		}

		for (int i = 0; references.length != i; i++) {

			// Same-document references need the enveloped transform because the signature lies
			// inside the data they digest. Other URIs are digested as fetched, with no transforms.
			if (references[i].startsWith("#") || references[i].equals("")) {
				// init the transform list
				ArrayList<Transform> transformList = new ArrayList<Transform>();

				TransformParameterSpec transformSpec = null;
				Transform envTransform = fac
						.newTransform(
								Transform.ENVELOPED,
								transformSpec);
				transformList.add(envTransform);
				refList.add(fac.newReference(references[i], digestMethod,
						transformList, null, null));
			} else {
				refList.add(fac.newReference(references[i], digestMethod, null,
						null, null));
			}
		}

		// Inclusive canonicalization without comments. RSA_SHA1 requires the private key to be
		// RSA.
		CanonicalizationMethod cm = fac.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec)null);
		SignatureMethod sm = fac.newSignatureMethod(SignatureMethod.RSA_SHA1,
				null);
		SignedInfo si = fac.newSignedInfo(cm, sm, refList);

		// Create a KeyInfo and add the KeyValue to it
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyValue kv = null;
		try {
			kv = kif.newKeyValue(cert.getPublicKey());
		} catch (KeyException e) {
			e.printStackTrace();
		}
		List x509Content = new ArrayList();
		x509Content.add(cert);
		// KeyInfo lists the certificate first, then the public key value.
		X509Data xd = kif.newX509Data(x509Content);
		List list = new ArrayList();
		list.add(xd);
		list.add(kv);
		KeyInfo ki = kif.newKeyInfo(list);
		XMLSignature signature = fac.newXMLSignature(si, ki);
		// Marshal, generate (and sign) the enveloped signature
		signature.sign(dsc);

		String encoding = "UTF-8";
		boolean validar = true;
		// Validation always runs, but its result is only printed; an invalid signature does not
		// fail the call.
		if (validar) {
			boolean valido = Validate.validateXML(doc, false);
			System.out.println("VALIDO: " + valido);
		}
		

		Source source = new DOMSource(doc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Result result = new StreamResult(out);

		// write the transformed document
		TransformerFactory factory = TransformerFactory.newInstance();

		Transformer transformer = factory.newTransformer();
		// Without this property the identity transformer would choose its own encoding; here the
		// returned bytes are UTF-8.
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);

		transformer.transform(source, result);

		return out.toByteArray();

	}
}
