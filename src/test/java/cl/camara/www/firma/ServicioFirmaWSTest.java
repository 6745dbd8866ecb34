/*
 * Exercises the generated SOAP proxy against a local SOAP server that serves files from a
 * temporary folder, one subfolder per user id. The JVM-wide HTTP proxy properties route the
 * proxy's default address to that server. They are set before any test runs and cleared after all
 * of them.
 */
package cl.camara.www.firma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SoapServer;

/** The SOAP client as unnamed.Test uses it: the locator's address, reached through an HTTP proxy. */
public class ServicioFirmaWSTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static HttpServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		File user = folder.newFolder("1");
		// User 1 starts with document 44211, a copy of the PDF under stubs/soap.
		Files.copy(new File("stubs/soap/1/44211.pdf").toPath(), new File(user, "44211.pdf").toPath());
		server = SoapServer.start(folder.getRoot(), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Port 0 picks a free port, so the proxy port is read from the server as bound.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopStandIn() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	@Test
	public void listsFetchesAndStoresDocuments() throws Exception {
		ServicioFirmaWSSoapProxy proxy = new ServicioFirmaWSSoapProxy();
		assertEquals("<PorFirmar><documento id=\"44211\"/></PorFirmar>", proxy.getDocumentosPorFirmar("1"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/soap/1/44211.pdf").toPath()),
				proxy.getDocumentoPorFirmar("44211", "1"));

		// The 300 bytes cycle through all 256 values, since the cast wraps 256 to 0, so the round
		// trip covers every byte value in base64.
		byte[] signed = new byte[300];
		for (int i = 0; i != signed.length; i++) {
			signed[i] = (byte) i;
		}
		assertTrue(proxy.pushDocumentoFirmado(signed, "1", "44211"));
		// Reading the document back after the push shows that the server stored the signed bytes
		// in place of the original.
		assertArrayEquals(signed, proxy.getDocumentoPorFirmar("44211", "1"));
	}

	@Test(expected = RemoteException.class)
	public void unknownDocumentIsAFault() throws Exception {
		// User 1 has no document 1, and the server's fault surfaces as a RemoteException.
		new ServicioFirmaWSSoapProxy().getDocumentoPorFirmar("1", "1");
	}
}
