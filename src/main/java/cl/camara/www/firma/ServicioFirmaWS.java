/*
 * Service interface for the signing web service, giving its SOAP port address and the port proxy
 * at the default or a given URL.
 */
package cl.camara.www.firma;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface ServicioFirmaWS extends Service {
    public String getServicioFirmaWSSoapAddress();

    public ServicioFirmaWSSoap getServicioFirmaWSSoap() throws ServiceException;

    public ServicioFirmaWSSoap getServicioFirmaWSSoap(URL portAddress) throws ServiceException;
}
