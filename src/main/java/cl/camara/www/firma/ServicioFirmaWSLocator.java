/*
 * Axis client service that builds ServicioFirmaWSSoapStub proxies for its single port,
 * "ServicioFirmaWSSoap". It keeps a mutable endpoint address and port name as instance fields.
 * getServicioFirmaWSSoap() parses the address into a URL and delegates to the URL overload, while
 * the getPort variants serve generic JAX-RPC lookups. Changing the address affects only stubs
 * created afterwards.
 */
package cl.camara.www.firma;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

public class ServicioFirmaWSLocator extends Service implements ServicioFirmaWS {

    public ServicioFirmaWSLocator() {
    }


    public ServicioFirmaWSLocator(EngineConfiguration config) {
        super(config);
    }

    public ServicioFirmaWSLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for ServicioFirmaWSSoap
    private String ServicioFirmaWSSoap_address = "http://firma-dev.example/wsfirma/ServicioFirmaWS.asmx";

    public String getServicioFirmaWSSoapAddress() {
        return ServicioFirmaWSSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private String ServicioFirmaWSSoapWSDDServiceName = "ServicioFirmaWSSoap";

    public String getServicioFirmaWSSoapWSDDServiceName() {
        return ServicioFirmaWSSoapWSDDServiceName;
    }

    public void setServicioFirmaWSSoapWSDDServiceName(String name) {
        ServicioFirmaWSSoapWSDDServiceName = name;
    }

    public ServicioFirmaWSSoap getServicioFirmaWSSoap() throws ServiceException {
       URL endpoint;
        try {
            // A malformed address, for instance one set through
            // setServicioFirmaWSSoapEndpointAddress, surfaces only here, wrapped in a
            // ServiceException.
            endpoint = new URL(ServicioFirmaWSSoap_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getServicioFirmaWSSoap(endpoint);
    }

    public ServicioFirmaWSSoap getServicioFirmaWSSoap(URL portAddress) throws ServiceException {
        try {
            // If stub construction raises AxisFault, the caller receives null instead of an
            // exception, so callers must check the result.
            ServicioFirmaWSSoapStub _stub = new ServicioFirmaWSSoapStub(portAddress, this);
            _stub.setPortName(getServicioFirmaWSSoapWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setServicioFirmaWSSoapEndpointAddress(String address) {
        ServicioFirmaWSSoap_address = address;
    }


    // Use to get a proxy class for ServicioFirmaWSSoap
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // Accepts the port interface or any subtype; failures such as a malformed address URL
            // are rethrown as ServiceException by the catch below.
            if (ServicioFirmaWSSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                ServicioFirmaWSSoapStub _stub = new ServicioFirmaWSSoapStub(new URL(ServicioFirmaWSSoap_address), this);
                _stub.setPortName(getServicioFirmaWSSoapWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
        // Reached when the requested interface is not assignable to ServicioFirmaWSSoap.
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so any namespace matches; other names fall back to the
        // interface lookup, and that stub then takes the given QName as its port name.
        if ("ServicioFirmaWSSoap".equals(inputPortName)) {
            return getServicioFirmaWSSoap();
        }
        else  {
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        return new QName("http://www.camara.cl/firma", "ServicioFirmaWS");
    }

    /**
     * Created lazily on the first getPorts call and then reused; it holds a single QName.
     */
    private HashSet ports = null;

    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("http://www.camara.cl/firma", "ServicioFirmaWSSoap"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        
// Only the exact port name is accepted; the address itself is not validated until a stub is built
// from it.
if ("ServicioFirmaWSSoap".equals(portName)) {
            setServicioFirmaWSSoapEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        // The QName's namespace is ignored; only its local part selects the port.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
