/*
 * Builds the cryptographic fixtures the tests need: RSA key pairs, self-signed certificates with
 * an optional CRL distribution point, CRLs written to files, PKCS#12 stores and a check of a PDF's
 * single signature. A test chains keyPair, certificate and p12 to get a signing store. It chains
 * keyPair, crl and certificate with the same DN to get a certificate that its own CRL can revoke.
 * Validity times are offsets in whole days from the current clock.
 */
package cl.agile.signer.validate;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Assert;

/** Keys, self-signed certificates and CRLs that the tests make for themselves. */
public class TestKeys {

	/**
	 * One day in milliseconds, 86,400,000; the L keeps the later day multiplications in long
	 * arithmetic.
	 */
	public static final long DAY = 24L * 3600 * 1000;

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** A certificate of dn signed by keys; crlUrl, when given, is its CRL distribution point. */
	public static X509Certificate certificate(KeyPair keys, String dn, long serial, long fromDays, long toDays,
			String crlUrl) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(serial));
		// Issuer and subject are the same DN and the certificate is signed with the pair's own
		// private key. It is therefore self-signed, and its issuer matches a CRL made by crl with
		// that DN.
		generator.setIssuerDN(new X500Principal(dn));
		generator.setSubjectDN(new X500Principal(dn));
		// Offsets are in days from now, e.g. fromDays -1 and toDays 1 give a window from 24 hours
		// ago to 24 hours ahead.
		generator.setNotBefore(new Date(System.currentTimeMillis() + fromDays * DAY));
		generator.setNotAfter(new Date(System.currentTimeMillis() + toDays * DAY));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		if (crlUrl != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
					new DERIA5String(crlUrl)));
			// The extension is non-critical and holds one full-name point with a single URI, the
			// shape that CRLVerifier reads.
			generator.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] {new DistributionPoint(new DistributionPointName(
							DistributionPointName.FULL_NAME, names), null, null)}));
		}
		return generator.generate(keys.getPrivate());
	}

	/** Writes a CRL issued by dn that revokes the given serial numbers. */
	public static void crl(KeyPair keys, String dn, File file, long... revoked) throws Exception {
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(new X500Principal(dn));
		generator.setThisUpdate(new Date());
		// The CRL is current for one day from its creation.
		generator.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		generator.setSignatureAlgorithm("SHA256withRSA");
		for (long serial : revoked) {
			// Each listed serial is revoked as of now with reason keyCompromise; with no serials,
			// the CRL revokes nothing.
			generator.addCRLEntry(BigInteger.valueOf(serial), new Date(), CRLReason.keyCompromise);
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(generator.generate(keys.getPrivate()).getEncoded());
		out.close();
	}

	/** A PKCS#12 store holding the key and certificate under alias "firmante". */
	public static KeyStore p12(KeyPair keys, X509Certificate cert, String password, File file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null initializes an empty store, which KeyStore requires before entries can
		// be set.
		store.load(null, null);
		// The same password protects the key entry and, when written, the store file; the chain
		// holds just the one certificate.
		store.setKeyEntry("firmante", keys.getPrivate(), password.toCharArray(), new Certificate[] {cert});
		// With a null file the store stays in memory only, which is how SignerPDFTest uses it.
		if (file != null) {
			FileOutputStream out = new FileOutputStream(file);
			store.store(out, password.toCharArray());
			out.close();
		}
		return store;
	}

	/** The PDF's only signature, which iText must verify. */
	public static PdfPKCS7 onlySignature(byte[] pdf) throws Exception {
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		List names = fields.getSignatureNames();
		// Fails the test unless the PDF holds exactly one signature, and then unless iText
		// verifies that signature.
		Assert.assertEquals(1, names.size());
		PdfPKCS7 signature = fields.verifySignature((String) names.get(0));
		Assert.assertTrue(signature.verify());
		return signature;
	}
}
