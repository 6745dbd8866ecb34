/*
 * Wraps the locator's stub behind the port interface and keeps _endpoint in step with the stub's
 * endpoint address property. The stub is created at construction, and every call re-runs
 * initialisation while it is still null.
 */
package cl.camara.www.firma;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;

public class ServicioFirmaWSSoapProxy implements ServicioFirmaWSSoap {
  private String _endpoint = null;
  private ServicioFirmaWSSoap servicioFirmaWSSoap = null;
  
  public ServicioFirmaWSSoapProxy() {
    _initServicioFirmaWSSoapProxy();
  }
  
  public ServicioFirmaWSSoapProxy(String endpoint) {
    _endpoint = endpoint;
    _initServicioFirmaWSSoapProxy();
  }
  
  /**
   * When an endpoint was given, it is pushed into the stub; otherwise the stub's default address
   * is read back into _endpoint. A ServiceException is swallowed and leaves the stub null, so the
   * next call retries.
   */
  private void _initServicioFirmaWSSoapProxy() {
    try {
      servicioFirmaWSSoap = (new ServicioFirmaWSLocator()).getServicioFirmaWSSoap();
      if (servicioFirmaWSSoap != null) {
        if (_endpoint != null)
          ((Stub)servicioFirmaWSSoap)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((Stub)servicioFirmaWSSoap)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  /**
   * Before a stub exists this only stores the value; a later initialisation applies it because
   * _endpoint is then non-null.
   */
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    if (servicioFirmaWSSoap != null)
      ((Stub)servicioFirmaWSSoap)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }
  
  public ServicioFirmaWSSoap getServicioFirmaWSSoap() {
    if (servicioFirmaWSSoap == null)
      _initServicioFirmaWSSoapProxy();
    return servicioFirmaWSSoap;
  }
  
  public String getDocumentosPorFirmar(String idUsuario) throws RemoteException{
    // Lazy retry of stub creation; if the locator still returns null, the following call fails.
    if (servicioFirmaWSSoap == null)
      _initServicioFirmaWSSoapProxy();
    return servicioFirmaWSSoap.getDocumentosPorFirmar(idUsuario);
  }
  
  public byte[] getDocumentoPorFirmar(String idDocumento, String idUsuario) throws RemoteException{
    if (servicioFirmaWSSoap == null)
      _initServicioFirmaWSSoapProxy();
    return servicioFirmaWSSoap.getDocumentoPorFirmar(idDocumento, idUsuario);
  }
  
  public boolean pushDocumentoFirmado(byte[] documentoFirmado, String idUsuario, String idDocumento) throws RemoteException{
    if (servicioFirmaWSSoap == null)
      _initServicioFirmaWSSoapProxy();
    return servicioFirmaWSSoap.pushDocumentoFirmado(documentoFirmado, idUsuario, idDocumento);
  }
  
  
}
