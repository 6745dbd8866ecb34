/*
 * Remote port interface of the signing service: it lists documents awaiting a user's signature,
 * downloads one document's bytes, and uploads the signed bytes, returning a boolean.
 */
package cl.camara.www.firma;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ServicioFirmaWSSoap extends Remote {
    public String getDocumentosPorFirmar(String idUsuario) throws RemoteException;
    public byte[] getDocumentoPorFirmar(String idDocumento, String idUsuario) throws RemoteException;
    public boolean pushDocumentoFirmado(byte[] documentoFirmado, String idUsuario, String idDocumento) throws RemoteException;
}
