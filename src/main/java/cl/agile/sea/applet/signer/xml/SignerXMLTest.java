package cl.agile.sea.applet.signer.xml;

import cl.agile.signer.validate.Validate;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

public class SignerXMLTest {

	@Test
	public void testSignXMLP12Refs() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public void testSignXMLRefs() throws Exception {
		// The test depends on this local input file and on Certificates.p12 in the working
		// directory.
		byte[] xmlBytes = getBytesFromFile(new File("c:/temp/186[1].xml"));
		SignerXML sx = new SignerXML();
		String slot = "DEMO";
		String confName = "Certificates.p12";
		String masterPass = "CHANGE_ME";
		String confDLL = "Certificates.p12";
		String certPass = "CHANGE_ME";
		String alias = "F5D877802D70698E";

		ArrayList<String> list = new ArrayList<String>();
		// A single "" reference signs the whole document, the same as passing an empty array.
		list.add("");
		String[] arregloString = new String[list.size()];
		list.toArray(arregloString);
		// With certificate checks off, no CRL download happens. A null contexto places the
		// signature under the root.
		byte[] signed = SignerXML.signXMLP12Refs(xmlBytes, new File(confName),masterPass, arregloString, false, null, null);
		
		BufferedWriter out = new BufferedWriter(new FileWriter("c:/temp/ConnReferencia.xml"));
		out.write(new String(signed));
		out.close();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		
		ByteArrayInputStream is = new ByteArrayInputStream(signed);
		Document doc = dbf.newDocumentBuilder().parse(is);
		
		junit.framework.Assert.assertTrue(Validate.validateXML(doc,false));
	}

	/**
	 * The length is cast to int, so a 3,000,000,000-byte file becomes -1,294,967,296 and the array
	 * allocation throws.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// You cannot create an array using a long type.
		// It needs to be an int type.

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked. The loop continues until the array is full or
		// read returns -1.
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			// This is reached only when the stream ends before file.length() bytes have arrived.
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}

}
