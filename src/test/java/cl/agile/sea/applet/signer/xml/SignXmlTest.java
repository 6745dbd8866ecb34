/*
 * Signs small XML documents with SignerXML from a freshly made PKCS#12 file and checks the results
 * with Validate.validateXML. The short sign overload signs the sample oficio with an empty
 * reference. The long overload takes any document and one reference, such as "#d77". parse must be
 * namespace aware, since validateXML finds Signature elements by their namespace.
 */
package cl.agile.sea.applet.signer.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cl.agile.signer.validate.TestKeys;
import cl.agile.signer.validate.Validate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignXmlTest {

	private static final byte[] XML = "<oficio><numero>186</numero><materia>Firma</materia></oficio>".getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private byte[] sign(String contexto, String tipoDoc) throws Exception {
		return sign(XML, "", contexto, tipoDoc);
	}

	private byte[] sign(byte[] xml, String reference, String contexto, String tipoDoc) throws Exception {
		KeyPair keys = TestKeys.keyPair();
		File p12 = folder.newFile();
		// The certificate is valid from yesterday to tomorrow; every validation here passes false,
		// so its dates and CRLs are not checked.
		TestKeys.p12(keys, TestKeys.certificate(keys, "CN=Firmante", 1, -1, 1, null), "clave", p12);
		return SignerXML.signXMLP12Refs(xml, p12, "clave", new String[] {reference}, false, contexto, tipoDoc);
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	@Test
	public void signedDocumentValidatesAndTamperingIsRefused() throws Exception {
		Document doc = parse(sign(null, null));
		assertTrue(Validate.validateXML(doc, false));

		// Editing signed content after signing must make validation fail; a document with no
		// signature at all also yields false.
		doc.getElementsByTagName("materia").item(0).setTextContent("Otra");
		assertFalse(Validate.validateXML(doc, false));
		assertFalse(Validate.validateXML(parse(XML), false));
	}

	@Test
	public void signatureLandsInTheNewContextElement() throws Exception {
		Document doc = parse(sign("FIRMA", "DOCUMENTO"));
		Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		Element contexto = (Element) signature.getParentNode();
		assertEquals("FIRMA", contexto.getTagName());
		assertEquals(doc.getDocumentElement(), contexto.getParentNode());
		// The fecha attribute must be a date and time to the second, with no fraction and no zone.
		assertTrue(contexto.getAttribute("fecha").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
		assertTrue(Validate.validateXML(doc, false));
	}

	@Test
	public void idReferenceSignsOnlyThatElement() throws Exception {
		byte[] xml = ("<expediente><documento Id=\"d77\"><folio>77</folio></documento>"
				+ "<documento Id=\"d78\"><folio>78</folio></documento></expediente>").getBytes();
		// validateXML declares Id attributes as ids before resolving, so #d77 finds the first
		// documento in a parse done without a schema.
		Document doc = parse(sign(xml, "#d77", null, null));
		assertTrue(Validate.validateXML(doc, false));

		doc.getElementsByTagName("folio").item(1).setTextContent("79");
		// d78 lies outside the signed reference, so changing its folio keeps the signature valid,
		// while changing d77's folio breaks it.
		assertTrue(Validate.validateXML(doc, false));
		doc.getElementsByTagName("folio").item(0).setTextContent("70");
		assertFalse(Validate.validateXML(doc, false));
	}

	@Test
	public void emptySignaturePlaceholdersAreAllReplaced() throws Exception {
		String empty = "<Signature xmlns=\"" + XMLSignature.XMLNS + "\"><SignedInfo><Reference><DigestValue/>"
				+ "</Reference></SignedInfo></Signature>";
		// Two empty Signature placeholders go in; exactly one signature must come out, and it must
		// validate.
		Document doc = parse(sign(("<oficio><numero>186</numero>" + empty + empty + "</oficio>").getBytes(), "", null, null));
		assertEquals(1, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength());
		assertTrue(Validate.validateXML(doc, false));
	}
}
