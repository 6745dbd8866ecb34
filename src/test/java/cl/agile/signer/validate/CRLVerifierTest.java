/*
 * Uses one key pair both as CRL issuer and as signer of certificates issued under the same name.
 * The CRL is written to a temporary file and named through its file: URI. A CRL that revokes
 * serial 2 must pass serial 3 and reject serial 2, and a URI pointing at no file must fail as
 * well.
 */
package cl.agile.signer.validate;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.KeyPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CRLVerifierTest {

	private static final String DN = "CN=Autoridad de Prueba";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void revocationFollowsTheCrlAtTheDistributionPoint() throws Exception {
		KeyPair keys = TestKeys.keyPair();
		File crl = folder.newFile("ca.crl");
		TestKeys.crl(keys, DN, crl, 2);
		String url = crl.toURI().toString();

		// Serial 3 is not on the list, so this returns without an exception.
		CRLVerifier.verifyCertificateCRLs(TestKeys.certificate(keys, DN, 3, -1, 1, url));
		try {
			CRLVerifier.verifyCertificateCRLs(TestKeys.certificate(keys, DN, 2, -1, 1, url));
			fail("revoked certificate passed");
		} catch (CertificateVerificationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("revocado"));
		}
	}

	@Test(expected = CertificateVerificationException.class)
	public void unreadableCrlFails() throws Exception {
		KeyPair keys = TestKeys.keyPair();
		// The file is never created, so opening the URL throws and CRLVerifier reports that as a
		// verification failure.
		String url = new File(folder.getRoot(), "missing.crl").toURI().toString();
		CRLVerifier.verifyCertificateCRLs(TestKeys.certificate(keys, DN, 2, -1, 1, url));
	}
}
