package cl.agile.pdf.applet;

import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Bean del Certificado 
 *
 */
public class CertificateBean {

	private String cn = null;	// Common Name del Certificado
	private String aliase = null; // Aliase o nombre del certificado en ksPath
	
	private  X509Certificate cert = null;


	/**
	 * Constructor de CertificateBean.<br/>
	 * Recibe como argumento aquellos parametros que no se encuentran 
	 * dentro de SubjectDN.
	 * 
	 * @param x509Certificate
	 * @param aliase
	 * @throws InvalidNameException
	 */
	public CertificateBean(X509Certificate x509Certificate, String aliase)
			throws InvalidNameException {
		// obtiene el nombre del subject
		LdapName ldapDN = new LdapName(x509Certificate.getSubjectX500Principal().getName());
		// If the subject has several CN entries, the last one is kept; with none, cn stays null
		// and toString returns null.
		for (Rdn rdn : ldapDN.getRdns()) {
			// The type comparison is case-sensitive, so only the exact type "CN" is matched.
			if (rdn.getType().equals("CN")) {
				cn = (String)rdn.getValue();
			}
		}
		this.aliase = aliase;
		this.cert = x509Certificate;
	}

	/**
	 * Obtiene el Common Name del Certificado.
	 */
	public String toString( ) {
		return cn;
	}
	
	/**
	 * @return the Aliase
	 */
	public String getAliase() {
		return this.aliase;		
	}
}
