/*
 * Moves a document to and from a web service. getDocument fetches a JSON reply by id and token,
 * and JSONtoByteArray Base64-decodes its "documento" field. postDocument sends the bytes back as a
 * form-encoded POST and checks the JSON reply. Both directions use MIME Base64 and accept only a
 * "status" of "0"; otherwise they throw MinSegPressDocumentException with the reply's "error" text
 * when present. No state is kept between calls.
 */
package cl.welrivik.modernizacion.wsappletsigner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class DocumentManager {

	/**
	 * The document is decoded before status is read, so malformed Base64 fails with
	 * IllegalArgumentException whatever the status is. A reply without "documento" throws before
	 * status is read at all.
	 */
	public byte[] JSONtoByteArray(BufferedReader reader) throws IOException, MinSegPressDocumentException {
		JsonParser parser = new JsonParser();  
		JsonObject obj = parser.parse(reader).getAsJsonObject();
		JsonElement documentoJson = obj.get("documento");
		if (documentoJson == null) {
			JsonElement errorJson = obj.get("error");
			if (errorJson != null) {
				throw new MinSegPressDocumentException(errorJson.getAsString());
			} else {
				throw new MinSegPressDocumentException();
			}
		}
		String documentoBase64 = documentoJson.getAsString();
		// The MIME decoder skips line breaks, so it accepts the line-wrapped text that the MIME
		// encoder in postDocument produces.
		java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();			
		byte[] decodedBytes = decoder.decode(documentoBase64);

		String status = obj.get("status").getAsString();

		if (status.equals("0")) {
			return decodedBytes;
		} else {
			JsonElement errorJson = obj.get("error");
			if (errorJson != null) {
				throw new MinSegPressDocumentException(errorJson.getAsString());
			} else {
				throw new MinSegPressDocumentException();
			}
		}
	}
	
	public byte[] getDocument(String idDocument, String token, String urlBaseGet) throws IOException, MinSegPressDocumentException {		
		String data = "";
		// Parameters are URL-encoded and appended directly, so urlBaseGet must end where a query
		// string can start; for example, id "12 3" becomes "?id=12+3".
		data = "?id="+URLEncoder.encode(idDocument);
		data += "&token="+URLEncoder.encode(token);
		
		byte[] DocByteArray = null;
		try {
			URL url = new URL (urlBaseGet+data);			 
			URLConnection conn = url.openConnection ();
			conn.setDoOutput (true);
			try (BufferedReader reader = new BufferedReader (new InputStreamReader (conn.getInputStream()))) {
				DocByteArray = JSONtoByteArray(reader);
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
		return DocByteArray;
	}
	public void postDocument(String idDocument,String token,String urlBasePost,byte[] BytesDocumento) throws MinSegPressDocumentException, Exception {
	
		URL url = null;

	    url = new URL(urlBasePost);
	    
		HttpURLConnection urlConn = null;
	    

			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestMethod("POST");	
			urlConn.connect();		
				
				
		
		DataOutputStream output = null;
				
		output = new DataOutputStream(urlConn.getOutputStream());	
		java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder();		           


		// The MIME encoder wraps lines with CRLF every 76 characters, and the URL-encoding below
		// turns them into %0D%0A so they survive in the form body.
		String docBase64 = encoder.encodeToString(BytesDocumento);
		String content ="";
	    content = "id="+URLEncoder.encode(idDocument)+"&token="+URLEncoder.encode(token)+"&documento="+URLEncoder.encode(docBase64);
	    
	    
		// writeBytes keeps only the low byte of each char, which is enough because the URL-encoded
		// content is pure ASCII.
		output.writeBytes(content);
		
		
		output.flush(); 
		output.close(); 	
		
	 	BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	 	
		JsonParser parser = new JsonParser();  
		JsonObject obj = parser.parse(reader).getAsJsonObject();
		reader.close();
		

		
		String status = obj.get("status").getAsString();
		if (status.equals("0")) {			
		} else {
			JsonElement errorJson = obj.get("error");
			if (errorJson != null) {
				System.out.println(errorJson.getAsString());
				throw new MinSegPressDocumentException(errorJson.getAsString());
			} else {
				System.out.println("ZZZZZZZZZZZZZZZZZZZZZZZZZ");

				throw new MinSegPressDocumentException();
			}
		}
		
		
	}
}
