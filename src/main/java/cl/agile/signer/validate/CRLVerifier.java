/*
 * Checks an X.509 certificate against every CRL that its distribution point extension names.
 * verifyCertificateCRLs asks getCrlDistributionPoints for the URL strings. It then fetches and
 * parses each one with downloadCRL, in extension order, and stops at the first CRL that revokes
 * the certificate. Exceptions from reading the extension, fetching or parsing become the same
 * CertificateVerificationException, so an unreadable CRL fails the check instead of passing it.
 */
package cl.agile.signer.validate;

import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Checks a certificate against the CRLs named in its CRL distribution points.
 */
public class CRLVerifier {

	/**
	 * Loads each CRL named in the certificate and fails when one of them revokes it or can't be
	 * read. A certificate without distribution points passes.
	 */
	public static void verifyCertificateCRLs(X509Certificate cert) throws CertificateVerificationException {
		try {
			for (String crlURL : getCrlDistributionPoints(cert)) {
				X509CRL crl = downloadCRL(crlURL);
				if (crl.isRevoked(cert)) {
					throw new CertificateVerificationException("El certificado esta revocado por la CRL " + crlURL);
				}
			}
		} catch (CertificateVerificationException e) {
			// Rethrown untouched so that the catch below does not wrap the revocation message a
			// second time.
			throw e;
		} catch (Exception e) {
			throw new CertificateVerificationException("No se pudo verificar la CRL del certificado "
					+ cert.getSubjectX500Principal() + ": " + e, e);
		}
	}

	private static X509CRL downloadCRL(String crlURL) throws Exception {
		// URL.openStream also opens file: URLs, which the tests use, and the finally block closes
		// the stream even when parsing throws.
		InputStream in = new URL(crlURL).openStream();
		try {
			return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The URLs of the certificate's CRL distribution point extension.
	 */
	private static List<String> getCrlDistributionPoints(X509Certificate cert) throws Exception {
		List<String> urls = new ArrayList<String>();
		byte[] extension = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
		if (extension == null) {
			return urls;
		}
		// getExtensionValue gives the extension wrapped in a DER OCTET STRING, so decoding runs
		// twice: first to unwrap the octets, then to read the CRLDistPoint inside them.
		DEROctetString octets = (DEROctetString) new ASN1InputStream(extension).readObject();
		CRLDistPoint distPoint = CRLDistPoint.getInstance(new ASN1InputStream(octets.getOctets()).readObject());
		for (DistributionPoint point : distPoint.getDistributionPoints()) {
			DistributionPointName name = point.getDistributionPoint();
			// Only fullName points are read; a point with no name, or one named relative to the
			// CRL issuer, adds nothing.
			if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
				continue;
			}
			for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
				// Only URI general names count, so a point written by TestKeys.certificate yields
				// exactly its one URL.
				if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
					urls.add(DERIA5String.getInstance(generalName.getName()).getString());
				}
			}
		}
		return urls;
	}
}
