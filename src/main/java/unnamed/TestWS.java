package unnamed;

import cl.welrivik.modernizacion.wsappletsigner.DocumentManager;
import cl.welrivik.modernizacion.wsappletsigner.MinSegPressDocumentException;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class TestWS {
	@org.junit.Test
	public void test() throws Exception {
		// Round trip: fetch, post the same bytes back, then save them. A failed fetch or post
		// fails the test.
		DocumentManager dm = new DocumentManager();
		try {
			byte[] b = dm.getDocument("123456", "abcdef", "https://signer-api.example/ws-appletsigner-demo/get.php");
			dm.postDocument("123456", "abcdef", "https://signer-api.example/ws-appletsigner-demo/post.php", b);

			OutputStream out = new FileOutputStream("b.pdf");
			out.write(b);
			out.close();

			
			
		} catch (MinSegPressDocumentException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
