/*
 * Signs stubs/site/101.pdf with SignerPDF using a throwaway PKCS#12 key, then checks the
 * signature, its placement and what the pages show. INLINE is a configuration whose %s takes the
 * signature image, either PDF417 or a file path. sign builds the store and calls signedPDF, and
 * shows searches the PDF's content streams for a text string. A certificate that expired before
 * signing must be refused when verification is requested.
 */
package cl.agile.sea.applet.signer.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cl.agile.signer.validate.TestKeys;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;

import org.junit.Test;

public class SignerPDFTest {

	private static final String INLINE = "<AgileSignerConfig><Application id='THIS-CONFIG'><Signature>"
			+ "<Visible active='true'><llx>380</llx><lly>40</lly><urx>560</urx><ury>120</ury><page>LAST</page>"
			+ "<image>%s</image><PDF417Value>valor-pdf417</PDF417Value></Visible>"
			+ "<Text llx='40' lly='40' urx='360' ury='120'><text base='1' size='9' style='0' align='0'>Firmado</text></Text>"
			+ "</Signature><BarCode type='9' x='40' y='140'><page>1</page><value>valor-barra</value></BarCode>"
			+ "<QRCode x='470' y='680'><page>LAST</page><width>100</width><height>100</height><value>valor-qr</value></QRCode>"
			+ "</Application></AgileSignerConfig>";

	private static byte[] sign(long toDays, String aplicacion, String archivo, boolean verificar) throws Exception {
		KeyPair keys = TestKeys.keyPair();
		// The certificate runs from two days ago to toDays from now, so a negative toDays gives
		// one already expired, as the last test needs.
		KeyStore store = TestKeys.p12(keys, TestKeys.certificate(keys, "CN=Firmante PDF", 1, -2, toDays, null), "clave", null);
		byte[] pdf = Files.readAllBytes(new File("stubs/site/101.pdf").toPath());
		return new SignerPDF().signedPDF(store, pdf, "clave", "firmante", "Aprobado", "Valparaiso", aplicacion, archivo, verificar);
	}

	/** Whether a content stream of the PDF shows the text, as the barcode shows its value. */
	private static boolean shows(byte[] pdf, String text) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		// Object numbers start at 1. Each stream is decoded as ISO-8859-1 so that every byte maps
		// to one char, and the text is matched as a PDF literal string operand such as
		// (valor-barra).
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject object = reader.getPdfObject(i);
			// Streams that iText can't decode throw here and are skipped, so one unreadable image
			// stream does not stop the search.
			try {
				if (object instanceof PRStream && new String(PdfReader.getStreamBytes((PRStream) object),
						"ISO-8859-1").contains("(" + text + ")")) {
					return true;
				}
			} catch (Exception imageStream) {
			}
		}
		return false;
	}

	@Test
	public void inlineConfigSignsVisiblyOnTheLastPage() throws Exception {
		byte[] signed = sign(1, "THIS-CONFIG", String.format(INLINE, "PDF417"), false);
		PdfPKCS7 signature = TestKeys.onlySignature(signed);
		assertEquals("Aprobado", signature.getReason());
		assertEquals("Valparaiso", signature.getLocation());
		AcroFields fields = new PdfReader(signed).getAcroFields();
		// Each getFieldPositions entry starts with the page number, so 2f means the field landed
		// on the page that page LAST selects.
		assertEquals(2f, fields.getFieldPositions((String) fields.getSignatureNames().get(0))[0], 0f);
		assertTrue(shows(signed, "valor-barra"));
	}

	@Test
	public void namedApplicationOfTheConfigFileCarriesTheFileName() throws Exception {
		// OFICIO is taken from the configuration file rather than inline, and archivo then carries
		// a file name that the test expects to be drawn on the page.
		byte[] signed = sign(1, "OFICIO", "OF-186", false);
		TestKeys.onlySignature(signed);
		assertTrue(shows(signed, "OF-186"));
	}

	@Test
	public void unreadableImageFallsBackToTheResource() throws Exception {
		// Only needs the PDF to come out with one valid signature despite the image path that does
		// not exist.
		TestKeys.onlySignature(sign(1, "THIS-CONFIG", String.format(INLINE, "/no/existe/firma.png"), false));
	}

	@Test(expected = CertificateExpiredException.class)
	public void expiredCertificateIsRefusedWhenChecked() throws Exception {
		// toDays -1 ends validity a day ago, so with verificar true the signer must throw
		// CertificateExpiredException.
		sign(-1, "THIS-CONFIG", String.format(INLINE, "PDF417"), true);
	}
}
