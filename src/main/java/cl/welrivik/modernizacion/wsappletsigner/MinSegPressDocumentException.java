/*
 * Checked exception whose message is a fixed Spanish prefix, followed by the service's error text
 * when one is given.
 */
package cl.welrivik.modernizacion.wsappletsigner;

public class MinSegPressDocumentException extends Exception {
	public MinSegPressDocumentException(String string) {
		super("Problemas accediendo a WS de MinSegPress "+string);
	}

	public MinSegPressDocumentException() {
		super("Problemas accediendo a WS de MinSegPress ");
	}
}
