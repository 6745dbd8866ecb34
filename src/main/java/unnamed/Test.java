/*
 * Fetches the document for the arguments "44211" and "1" through ServicioFirmaWSSoapProxy. It
 * writes the returned bytes to Documento.pdf in the working directory, replacing any existing
 * file.
 */
package unnamed;

import cl.camara.www.firma.ServicioFirmaWSSoapProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Test {

	public static void main(String[] args) throws Exception { 
		ServicioFirmaWSSoapProxy proxy = new ServicioFirmaWSSoapProxy();
		byte[] result = proxy.getDocumentoPorFirmar("44211", "1");
		
		OutputStream out = new FileOutputStream(new File("Documento.pdf")); 
		out.write(result);
		out.close();		
	}

}
