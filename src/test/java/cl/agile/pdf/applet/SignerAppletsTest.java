/*
 * Runs both signing applets end to end through AppletHost, against a local HTTP site served from
 * stubs/site. It checks PIN handling, the signed PDFs and the XML report that each applet returns.
 * The site is started once for the class and shared. page builds the applet parameters and clears
 * earlier signed output, and signer reads the certificate back from a signed PDF. Methods run in
 * name order because token login state carries over from one test to the next, and mac3 runs its
 * page in a JVM of its own for the reason given there.
 */
package cl.agile.pdf.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cl.agile.signer.utils.KeyStoreUtils;
import cl.agile.signer.validate.TestKeys;

import com.sun.net.httpserver.HttpServer;

import java.applet.Applet;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.AppletHost;
import standin.SiteServer;

/**
 * Both applets as the browser stand-in loads them, against the site stand-in. The Mac applet's
 * wrong PIN goes first: once the token is logged in, it stays so.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignerAppletsTest {

	private static HttpServer site;

	private static String base;

	@BeforeClass
	public static void startSite() throws Exception {
		// Port 0 lets the system pick a free port. base is built from the port actually bound, and
		// both the get and post URLs hang off it.
		site = SiteServer.start(new File("stubs/site"), 0);
		base = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	/**
	 * Arguments come as id, token pairs, so their count must be even; with none, the list is an
	 * empty PorFirmar element.
	 */
	private static AppletHost page(String... documents) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("urlBaseGet", base + "get");
		params.put("urlBasePost", base + "post");
		StringBuilder list = new StringBuilder("<PorFirmar>");
		for (int i = 0; i != documents.length; i += 2) {
			list.append("<documento id='" + documents[i] + "' token='" + documents[i + 1]
					+ "' comentario='Aprobado' lugar='Valparaiso' tipoFirma='firma'/>");
			// Deleting an earlier signed file makes signer read only what this run wrote.
			new File("stubs/site/signed/" + documents[i] + ".pdf").delete();
		}
		params.put("documentosPdf", list + "</PorFirmar>");
		return new AppletHost(new URL(base), params);
	}

	private static Certificate signer(String id) throws Exception {
		return TestKeys.onlySignature(Files.readAllBytes(new File("stubs/site/signed/" + id + ".pdf").toPath()))
				.getSigningCertificate();
	}

	@Test
	public void mac1WrongPinListsNothing() throws Exception {
		AppletHost host = page();
		SignerAppletMinSegPressMAC applet = (SignerAppletMinSegPressMAC) host.load(SignerAppletMinSegPressMAC.class.getName());
		// With the wrong PIN, hasPK answers the string "false" and the certificate list stays
		// empty.
		assertEquals("false", host.call(applet, "hasPK", "0000"));
		assertEquals(0, applet.comboBox.getItemCount());
	}

	@Test
	public void mac2SignsWithTheTokenKey() throws Exception {
		// Once the XML is parsed, the token attribute of 102 reads x+y&z=1, so this page also
		// carries a token with + and & characters; both documents are still expected to sign.
		AppletHost host = page("101", "a1b2c3", "102", "x+y&amp;z=1");
		SignerAppletMinSegPressMAC applet = (SignerAppletMinSegPressMAC) host.load(SignerAppletMinSegPressMAC.class.getName());
		assertEquals("true", host.call(applet, "hasPK", "1234"));
		CertificateBean bean = (CertificateBean) applet.comboBox.getSelectedItem();
		assertEquals("Firmante eToken de Prueba", bean.toString());

		Document respuesta = DocumentHelper.parseText((String) host.call(applet, "signDocuments"));
		// concat joins both RESULTADO attributes, so one assertion covers both documents in order.
		assertEquals("true true", respuesta.valueOf("concat(//documento[1]/@RESULTADO, ' ', //documento[2]/@RESULTADO)"));
		// The key store opened with the same PIN must hold the certificate of the selected alias,
		// and both PDFs must carry that certificate.
		Certificate cert = KeyStoreUtils.getKeyStore("1234".toCharArray()).getCertificate(bean.getAliase());
		assertEquals(cert, signer("101"));
		assertEquals(cert, signer("102"));
	}

	@Test
	public void mac3TokenWithoutKeysAnswersFalse() throws Exception {
		// SoftHSM reads its token folder from SOFTHSM2_CONF when the driver loads, so a token with
		// the PIN and no key is opened by a page in a JVM of its own.
		File tokens = Files.createTempDirectory("etoken").toFile();
		// The config file sits beside the temporary token folder, named after it, and points
		// softhsm2-util and the child JVM at that folder only.
		File conf = new File(tokens.getParentFile(), tokens.getName() + ".conf");
		Files.write(conf.toPath(), ("directories.tokendir = " + tokens + "\n").getBytes());
		ProcessBuilder init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "eToken",
				"--pin", "1234", "--so-pin", "87654321").redirectErrorStream(true);
		// The child JVM reuses this JVM's class path and runs AppletHost's main with a properties
		// file and the call to make.
		ProcessBuilder page = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), AppletHost.class.getName(), "stubs/site/mac.properties",
				"hasPK(1234)").redirectErrorStream(true);
		String out = "";
		for (ProcessBuilder process : Arrays.asList(init, page)) {
			process.environment().put("SOFTHSM2_CONF", conf.getPath());
			Process run = process.start();
			// Output is read to the end before waitFor, so a full pipe can't block the child; it
			// also serves as the failure message. After the loop, out holds the page's output, not
			// the init's.
			out = IOUtils.toString(run.getInputStream(), "UTF-8");
			assertEquals(out, 0, run.waitFor());
		}
		assertTrue(out, out.contains("page: hasPK(1234) returned false"));
	}

	@Test
	public void windowsSignsWithTheStoreAndReportsTheSiteError() throws Exception {
		// Document 102 gets the token otro, which the site is expected to reject while 101 signs.
		AppletHost host = page("101", "a1b2c3", "102", "otro");
		Applet applet = host.load(SignerAppletMinSegPress.class.getName());
		String alias = (String) ((SignerAppletMinSegPress) applet).comboBox.getSelectedItem();

		Document respuesta = DocumentHelper.parseText((String) host.call(applet, "signDocuments"));
		// One progress call per document, each with the count 2, the document's position and its
		// id.
		assertEquals(Arrays.asList("javascript:progreso('2','1','101')", "javascript:progreso('2','2','102')"),
				host.pageCalls);
		assertEquals("true", respuesta.valueOf("//documento[@id='101']/@RESULTADO"));
		assertEquals(KeyStoreUtils.getCertificate(alias), signer("101"));
		assertEquals("false", respuesta.valueOf("//documento[@id='102']/@RESULTADO"));
		assertEquals("Problemas accediendo a WS de MinSegPress Token invalido para el documento 102",
				respuesta.valueOf("//documento[@id='102']/@MENSAJE_ERROR"));
	}
}
