/*
 * Client for a three-operation SOAP signing service, built on Axis 1. _operation describes each
 * operation once in the static _operations array. Every public method hands its arguments and its
 * entry of that array to _invoke. _invoke builds a Call through createCall, sets the SOAP 1.1
 * document/literal options and the SOAPAction, sends the request and converts the reply to the
 * Java return type. Endpoint, credentials, timeout and properties set on the stub are copied into
 * each new Call, so they must be set before a method is called.
 */
package cl.camara.www.firma;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.utils.JavaUtils;

/**
 * Axis client stub for the ServicioFirmaWSSoap port: document/literal wrapped calls in the
 * service namespace, with the SOAPAction namespace + "/" + operation.
 */
public class ServicioFirmaWSSoapStub extends Stub implements ServicioFirmaWSSoap {

    private static final String NAMESPACE = "http://www.camara.cl/firma";

    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /**
     * The public methods pick entries by index 0, 1 and 2, so the order of this array is fixed by
     * them.
     */
    static OperationDesc[] _operations = new OperationDesc[] {
        _operation("getDocumentosPorFirmar", new String[] {"idUsuario"}, new QName[] {new QName(XSD, "string")},
                new QName(XSD, "string"), String.class),
        _operation("getDocumentoPorFirmar", new String[] {"idDocumento", "idUsuario"},
                new QName[] {new QName(XSD, "string"), new QName(XSD, "string")},
                new QName(XSD, "base64Binary"), byte[].class),
        _operation("pushDocumentoFirmado", new String[] {"documentoFirmado", "idUsuario", "idDocumento"},
                new QName[] {new QName(XSD, "base64Binary"), new QName(XSD, "string"), new QName(XSD, "string")},
                new QName(XSD, "boolean"), boolean.class)
    };

    private static OperationDesc _operation(String name, String[] paramNames, QName[] paramTypes,
            QName returnType, Class returnClass) {
        OperationDesc oper = new OperationDesc();
        oper.setName(name);
        for (int i = 0; i != paramNames.length; i++) {
            // The Java class comes from the XSD type's local name alone: "string" gives String and
            // anything else gives byte[], which covers the base64Binary document of
            // pushDocumentoFirmado. Parameter elements are qualified by the service namespace.
            ParameterDesc param = new ParameterDesc(new QName(NAMESPACE, paramNames[i]), ParameterDesc.IN,
                    paramTypes[i], paramTypes[i].getLocalPart().equals("string") ? String.class : byte[].class,
                    false, false);
            param.setOmittable(true);
            oper.addParameter(param);
        }
        oper.setReturnType(returnType);
        oper.setReturnClass(returnClass);
        // The reply element is the operation name plus "Result", e.g. pushDocumentoFirmadoResult
        // for the boolean answer.
        oper.setReturnQName(new QName(NAMESPACE, name + "Result"));
        oper.setStyle(Style.WRAPPED);
        oper.setUse(Use.LITERAL);
        return oper;
    }

    public ServicioFirmaWSSoapStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super.cachedEndpoint = endpointURL;
        // When no service is given, a fresh Axis Service is made. A service passed in must be an
        // Axis Service, or the cast on the next line throws ClassCastException.
        super.service = service == null ? new Service() : service;
        ((Service) super.service).setTypeMappingVersion("1.2");
    }

    /**
     * Any failure while building the Call, checked or not, is reported as an AxisFault, which is a
     * RemoteException.
     */
    protected Call createCall() throws RemoteException {
        try {
            Call _call = super._createCall();
            if (super.maintainSessionSet) {
                _call.setMaintainSession(super.maintainSession);
            }
            if (super.cachedUsername != null) {
                _call.setUsername(super.cachedUsername);
            }
            if (super.cachedPassword != null) {
                _call.setPassword(super.cachedPassword);
            }
            if (super.cachedEndpoint != null) {
                _call.setTargetEndpointAddress(super.cachedEndpoint);
            }
            if (super.cachedTimeout != null) {
                _call.setTimeout(super.cachedTimeout);
            }
            if (super.cachedPortName != null) {
                _call.setPortName(super.cachedPortName);
            }
            Enumeration keys = super.cachedProperties.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                _call.setProperty(key, super.cachedProperties.get(key));
            }
            return _call;
        } catch (Throwable _t) {
            throw new AxisFault("Failure trying to get the Call object", _t);
        }
    }

    private Object _invoke(OperationDesc operation, Object[] params) throws RemoteException {
        // Checked before any Call is built, so a stub with no endpoint fails at once with
        // NoEndPointException.
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        Call _call = createCall();
        _call.setOperation(operation);
        _call.setUseSOAPAction(true);
        // For example, getDocumentoPorFirmar is sent with a SOAPAction equal to the namespace
        // followed by "/getDocumentoPorFirmar".
        _call.setSOAPActionURI(NAMESPACE + "/" + operation.getName());
        // A null encoding style, together with SEND_TYPE_ATTR off, keeps the body literal: no SOAP
        // encoding and no xsi:type attributes. Multi-refs are disabled so that each value is
        // written inline.
        _call.setEncodingStyle(null);
        _call.setProperty(Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new QName(NAMESPACE, operation.getName()));
        setRequestHeaders(_call);
        setAttachments(_call);
        Object _resp = _call.invoke(params);
        // Axis can hand back a fault as the return value instead of throwing it, so it is rethrown
        // here and callers see it as an exception.
        if (_resp instanceof RemoteException) {
            throw (RemoteException) _resp;
        }
        extractAttachments(_call);
        // JavaUtils.convert adapts the deserialized value to the declared class, e.g.
        // boolean.class for pushDocumentoFirmado, which the caller then unboxes from Boolean.
        return JavaUtils.convert(_resp, operation.getReturnClass());
    }

    public String getDocumentosPorFirmar(String idUsuario) throws RemoteException {
        return (String) _invoke(_operations[0], new Object[] {idUsuario});
    }

    public byte[] getDocumentoPorFirmar(String idDocumento, String idUsuario) throws RemoteException {
        return (byte[]) _invoke(_operations[1], new Object[] {idDocumento, idUsuario});
    }

    public boolean pushDocumentoFirmado(byte[] documentoFirmado, String idUsuario, String idDocumento)
            throws RemoteException {
        return ((Boolean) _invoke(_operations[2], new Object[] {documentoFirmado, idUsuario, idDocumento}))
                .booleanValue();
    }
}
