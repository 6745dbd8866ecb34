/*
 * Runs DocumentManager against a local SiteServer: fetches document 102 and compares it with the
 * file's bytes, then expects a post with another token to fail with the site's error message and a
 * fetch from an unknown path to throw IOException.
 */
package cl.welrivik.modernizacion.wsappletsigner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import standin.SiteServer;

public class DocumentManagerTest {

	@Test
	public void tokenReachesTheSiteUnchangedAndFailedCallsThrow() throws Exception {
		// Port 0 lets the system pick a free port, read back on the next line.
		HttpServer site = SiteServer.start(new File("stubs/site"), 0);
		String base = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
		DocumentManager dm = new DocumentManager();
		try {
			// The site splits the query on & and =, and URL-decodes + to a space, so a token
			// holding all three matches only if DocumentManager encodes it.
			byte[] pdf = dm.getDocument("102", "x+y&z=1", base + "get");
			assertArrayEquals(Files.readAllBytes(new File("stubs/site/102.pdf").toPath()), pdf);
			try {
				dm.postDocument("102", "x+y&z=2", base + "post", pdf);
				fail("post with a wrong token passed");
			} catch (MinSegPressDocumentException e) {
				assertEquals("Problemas accediendo a WS de MinSegPress Token invalido para el documento 102", e.getMessage());
			}
			try {
				dm.getDocument("102", "x+y&z=1", base + "ninguno");
				fail("get from a missing page passed");
			} catch (IOException e) {
			}
		} finally {
			site.stop(0);
		}
	}
}
