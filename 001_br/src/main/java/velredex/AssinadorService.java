package velredex;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Cliente JAX-WS do serviço de documentos; o WSDL é lido do endereço informado.
 */
@WebServiceClient(name = "AssinadorService", targetNamespace = "velredex")
public class AssinadorService extends Service {

	public AssinadorService(URL wsdlLocation) {
		super(wsdlLocation, new QName("velredex", "AssinadorService"));
	}

	@WebEndpoint(name = "AssinadorPortService")
	public AssinadorPortType getAssinadorPortService() {
		return super.getPort(new QName("velredex", "AssinadorPortService"), AssinadorPortType.class);
	}
}
