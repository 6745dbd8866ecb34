package cl.agile.signer.validate;

import java.security.Key;
import java.security.KeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validation of the XML signatures of a document.
 */
public class Validate {

	/**
	 * True only when the document holds signatures and each one validates with the key of its
	 * KeyInfo; with verificarCertificado the signer's certificate must also be within its dates
	 * and not revoked.
	 */
	public static boolean validateXML(Document doc, boolean verificarCertificado) throws MarshalException,
			XMLSignatureException {
		// Must run before unmarshalling, or a reference such as "#d77" finds no element and
		// validation fails.
		setIdAttributes(doc);
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// A document without any signature counts as invalid.
		if (signatures.getLength() == 0) {
			return false;
		}
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		for (int i = 0; i != signatures.getLength(); i++) {
			// Each context is rooted at its own Signature element, so every signature is checked
			// and all of them must pass.
			DOMValidateContext valContext = new DOMValidateContext(new KeyInfoKeySelector(), signatures.item(i));
			// SignerXML signs with rsa-sha1, which secure validation refuses
			valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature signature = fac.unmarshalXMLSignature(valContext);
			// Checks the signature value and each reference digest, so a change to any signed
			// content makes this false.
			if (!signature.validate(valContext)) {
				return false;
			}
			if (verificarCertificado) {
				// A KeyInfo with only a KeyValue fails here, even though the signature itself
				// validated.
				X509Certificate cert = getCertificate(signature.getKeyInfo());
				if (cert == null) {
					return false;
				}
				try {
					// Dates are checked before the CRL, so an expired certificate never triggers a
					// download.
					cert.checkValidity();
					CRLVerifier.verifyCertificateCRLs(cert);
				} catch (CertificateException e) {
					System.out.println("Certificado no vigente: " + e);
					return false;
				} catch (CertificateVerificationException e) {
					System.out.println(e.getMessage());
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Declares the Id, ID and id attributes (no namespace) of every element as ids, so that
	 * "#id" references resolve in a document parsed without a schema.
	 */
	public static void setIdAttributes(Document doc) {
		// "*" matches every element in document order, the root included.
		NodeList elements = doc.getElementsByTagName("*");
		for (int i = 0; i != elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			for (String name : new String[] {"Id", "ID", "id"}) {
				// Only attributes without a namespace match; an attribute such as xml:id is left
				// undeclared.
				if (element.hasAttributeNS(null, name)) {
					element.setIdAttributeNS(null, name, true);
				}
			}
		}
	}

	/**
	 * Returns the first X509Certificate of the first X509Data that holds one, or null when there
	 * is none.
	 */
	private static X509Certificate getCertificate(KeyInfo keyInfo) {
		for (Object content : keyInfo.getContent()) {
			if (content instanceof X509Data) {
				for (Object data : ((X509Data) content).getContent()) {
					if (data instanceof X509Certificate) {
						return (X509Certificate) data;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Takes the key from the signature's own KeyInfo: its KeyValue or its X.509 certificate.
	 */
	private static class KeyInfoKeySelector extends KeySelector {

		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
				XMLCryptoContext context) throws KeySelectorException {
			// No key is configured anywhere else, so without a KeyInfo the signature can't be
			// validated.
			if (keyInfo == null) {
				throw new KeySelectorException("La firma no tiene KeyInfo");
			}
			try {
				// A KeyValue wins over a certificate in the same KeyInfo.
				for (Object content : keyInfo.getContent()) {
					if (content instanceof KeyValue) {
						return result(((KeyValue) content).getPublicKey());
					}
				}
			} catch (KeyException e) {
				throw new KeySelectorException(e);
			}
			X509Certificate cert = getCertificate(keyInfo);
			if (cert == null) {
				throw new KeySelectorException("No se encontro la clave de la firma");
			}
			return result(cert.getPublicKey());
		}

		private static KeySelectorResult result(final Key key) {
			return new KeySelectorResult() {
				public Key getKey() {
					return key;
				}
			};
		}
	}
}
