package velredex;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Operações do serviço de documentos do Assinador (SOAP, estilo RPC, namespace "velredex").
 */
@WebService(name = "AssinadorPortType", targetNamespace = "velredex")
@SOAPBinding(style = SOAPBinding.Style.RPC)
@XmlSeeAlso({ ObjectFactory.class })
public interface AssinadorPortType {

	/** Conteúdo do documento em Base64; vazio quando o documento não existe. */
	@WebMethod
	@WebResult(name = "return", partName = "return")
	String obterDocumentoAssinatura(@WebParam(name = "versao", partName = "versao") String versao,
			@WebParam(name = "idAssinatura", partName = "idAssinatura") String idAssinatura,
			@WebParam(name = "idDocumento", partName = "idDocumento") String idDocumento);

	/** Envia o pacote com as assinaturas concatenadas; devolve a resposta do serviço. */
	@WebMethod
	@WebResult(name = "return", partName = "return")
	String enviarAssinaturasDocumentos(@WebParam(name = "versao", partName = "versao") String versao,
			@WebParam(name = "idsDocumentos", partName = "idsDocumentos") ArrayOfIdDocumentoAssinado idsDocumentos,
			@WebParam(name = "pacoteAssinaturasBase64", partName = "pacoteAssinaturasBase64") String pacoteAssinaturasBase64,
			@WebParam(name = "hashSha256Hex", partName = "hashSha256Hex") String hashSha256Hex,
			@WebParam(name = "tamanhosBytes", partName = "tamanhosBytes") ArrayOfTamanhoAssinatura tamanhosBytes,
			@WebParam(name = "idsAssinaturas", partName = "idsAssinaturas") String idsAssinaturas);

	/** Lista XML dos documentos do agrupador, em Base64 (ISO-8859-1). */
	@WebMethod
	@WebResult(name = "return", partName = "return")
	String obterDocumentosAgrupador(@WebParam(name = "versao", partName = "versao") String versao,
			@WebParam(name = "agrupador", partName = "agrupador") String agrupador);
}
