/*
 * Opens certificate keystores, either the Windows user store ("Windows-MY") or a PKCS#11 token
 * through the SunPKCS11 provider configured with a native driver path, and lists or fetches their
 * entries by alias. Each method loads its own KeyStore, except the overloads that take one as an
 * argument. Alias listings keep only key entries. getCertificate(int, KeyStore) rebuilds that same
 * filtered list and indexes into it, so an index taken from aliases(password) names the same alias
 * only while the store's alias order is unchanged.
 */
package cl.agile.signer.utils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class KeyStoreUtils {

	/**
	 * Native PKCS#11 driver path inserted into the provider configuration built by
	 * getKeyStore(char[]); being public and mutable, it must be set before that call to take
	 * effect.
	 */
	public static String eTokenDriverMac = "/usr/local/lib/libeTPkcs11.dylib";

	public static KeyStore getKeyStore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			NoSuchProviderException {
		// "Windows-MY" is the current user's certificate store from the SunMSCAPI provider, so
		// this works only on Windows JREs; both load arguments are null because the store is read
		// from the OS rather than from a stream.
		KeyStore ks = KeyStore.getInstance("Windows-MY");
		ks.load(null, null);
		return ks;
	}

	public static KeyStore getKeyStore(char[] password)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, NoSuchProviderException {

		// Inline SunPKCS11 configuration; the "--" prefix passed to configure marks the argument
		// as configuration text instead of a file path, and the name "eToken" makes the provider
		// register as "SunPKCS11-eToken", the name requested below.
		String configName = "name = eToken" + "\n"
				+ "library = "+eTokenDriverMac;

		Provider provider = Security.getProvider("SunPKCS11").configure("--" + configName);
		// On a second call a provider with that name is already installed, so addProvider leaves
		// the first one in place and the lookup below resolves to it.
		Security.addProvider(provider);
		
		KeyStore ks = KeyStore.getInstance("PKCS11", "SunPKCS11-eToken");
		
		// The password is the token PIN; the token login happens during this load.
		ks.load(null, password);

		return ks;
	}

	public static X509Certificate getCertificate(String selectedItem)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, NoSuchProviderException {
		KeyStore ks = KeyStore.getInstance("Windows-MY");
		ks.load(null, null);
		// KeyStore.getCertificate returns null for an unknown alias, so the caller gets null
		// rather than an exception.
		return (X509Certificate) ks.getCertificate(selectedItem);
	}

	public static X509Certificate getCertificate(String selectedItem, KeyStore ks)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, NoSuchProviderException {
		// The passed store is loaded again with no stream and a null password before the lookup.
		ks.load(null, null);
		return (X509Certificate) ks.getCertificate(selectedItem);
	}

	public static String[] aliases() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			NoSuchProviderException {
		KeyStore ks = KeyStore.getInstance("Windows-MY");
		ks.load(null, null);
		Enumeration en = ks.aliases();
		Vector<String> alias = new Vector<String>();
		while (en.hasMoreElements()) {
			String aliasS = (String) en.nextElement();
			// Only entries holding a private key are listed, so every returned alias can be used
			// for signing; certificate-only entries are skipped.
			if (ks.isKeyEntry(aliasS)) {
				X509Certificate certX509 = (X509Certificate) ks
						.getCertificate(aliasS);
				String dnIssuer = certX509.getIssuerDN().getName();
				System.out.println("Certificado Ra" + (char)65533 + "z "
						+ dnIssuer);
				alias.add(aliasS);
			}

		}
		// An empty store or one without key entries yields a zero-length array, not null.
		String[] result = new String[alias.size()];
		alias.toArray(result);

		return result;
	}

	/**
	 * Returns the set of key entry aliases contained in the PKCS11 KeyStore.
	 * 
	 * @param password
	 *            PIN used to open the PKCS11 KeyStore.
	 * 
	 * @return array of String Object Each position of the array contain the
	 *         alias of a certificate.
	 */
	public static String[] aliases(char[] password) throws Exception,
			CertificateException, IOException {
		String[] certAliases = null;

		// Each call reconfigures the provider and logs in to the token again through
		// getKeyStore(password).
		KeyStore keyStore = KeyStoreUtils.getKeyStore(password);
		String aliase;
		Vector<String> aVector = new Vector<String>();

		for (Enumeration aliases = keyStore.aliases(); aliases
				.hasMoreElements();) {

			aliase = (String) aliases.nextElement();

			if (keyStore.isKeyEntry(aliase)) {
				aVector.add(aliase);
				System.out.println("Alias: " + aliase);
			}
		}

		certAliases = new String[aVector.size()];
		aVector.toArray(certAliases);

		return certAliases;
	}

	/**
	 * Returns the alias identifying a certificate containing public and private
	 * key pair selected by the user.
	 * 
	 * @param certAliaseInt
	 *            Position of the certificate within the certificates array.
	 * @param keyStore
	 *            KeyStore object
	 * 
	 * @return String object contain the alias of a certificate.
	 */
	public static String getCertificate(int certAliaseInt, KeyStore keyStore)
			throws Exception, CertificateException, IOException {
		String[] certAliases = null;

		String aliase;
		Vector<String> aVector = new Vector<String>();
		for (Enumeration aliases = keyStore.aliases(); aliases
				.hasMoreElements();) {
			aliase = (String) aliases.nextElement();

			if (keyStore.isKeyEntry(aliase)) {
				aVector.add(aliase);
				System.out.println("Alias: " + aliase);
			}
		}

		certAliases = new String[aVector.size()];
		aVector.toArray(certAliases);

		// The index counts key entries only, in enumeration order; with two key entries an index
		// of 2 throws ArrayIndexOutOfBoundsException.
		return certAliases[certAliaseInt];
	}

}
