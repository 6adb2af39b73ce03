/*
 * Stand-in: the SOAP document service that the document signer (001_br, br.jus.trf4.assinador.sei.SEIClient) lists,
 * downloads and uploads through (RPC style, namespace "velredex"). Documents come from a folder
 * (-Ddocuments.folder, default stubs/services/documentos): <folder>/<agrupador>/documentos.xml is the list of a group,
 * <folder>/<agrupador>/<idDocumento>.<ext> a document. Uploaded packages are checked (SHA-256, sizes) and split into
 * <uploads>/<idDocumento>.p7s (-Ddocuments.uploads, default <java.io.tmpdir>/documentos-enviados).
 */
package stubs.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.Endpoint;

@WebService(name = "AssinadorPortType", targetNamespace = "velredex", serviceName = "AssinadorService",
        portName = "AssinadorPortService")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class DocumentService {

    public static final String ADDRESS = "http://documents.example:3190/assinador";

    static Path folder() {
        return Path.of(System.getProperty("documents.folder", "stubs/services/documentos"));
    }

    public static Path uploads() {
        return Path.of(System.getProperty("documents.uploads",
                System.getProperty("java.io.tmpdir") + "/documentos-enviados"));
    }

    /** Publishes the service at {@link #ADDRESS} (WSDL at ADDRESS?wsdl). */
    public static void start() {
        Endpoint.publish(ADDRESS, new DocumentService());
    }

    @WebMethod
    public String obterDocumentosAgrupador(@WebParam(name = "versao", partName = "versao") String versao,
            @WebParam(name = "agrupador", partName = "agrupador") String agrupador) throws IOException {
        Path lista = folder().resolve(agrupador).resolve("documentos.xml");
        byte[] xml = Files.exists(lista) ? Files.readAllBytes(lista) : "<documentos/>".getBytes();
        return Base64.getEncoder().encodeToString(xml);
    }

    @WebMethod
    public String obterDocumentoAssinatura(@WebParam(name = "versao", partName = "versao") String versao,
            @WebParam(name = "idAssinatura", partName = "idAssinatura") String idAssinatura,
            @WebParam(name = "idDocumento", partName = "idDocumento") String idDocumento) throws IOException {
        try (Stream<Path> arquivos = Files.walk(folder(), 2)) {
            Path documento = arquivos.filter(p -> p.getFileName().toString().startsWith(idDocumento + "."))
                    .filter(p -> !p.getFileName().toString().equals("documentos.xml")).findFirst().orElse(null);
            return documento == null ? "" : Base64.getEncoder().encodeToString(Files.readAllBytes(documento));
        }
    }

    @WebMethod
    public String enviarAssinaturasDocumentos(@WebParam(name = "versao", partName = "versao") String versao,
            @WebParam(name = "idsDocumentos", partName = "idsDocumentos") Ids idsDocumentos,
            @WebParam(name = "pacoteAssinaturasBase64", partName = "pacoteAssinaturasBase64") String pacoteBase64,
            @WebParam(name = "hashSha256Hex", partName = "hashSha256Hex") String hashSha256Hex,
            @WebParam(name = "tamanhosBytes", partName = "tamanhosBytes") Sizes tamanhosBytes,
            @WebParam(name = "idsAssinaturas", partName = "idsAssinaturas") String idsAssinaturas) throws Exception {
        byte[] pacote = Base64.getDecoder().decode(pacoteBase64);
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pacote));
        if (!hash.equals(hashSha256Hex)) {
            throw new IllegalArgumentException("Hash SHA-256 do pacote não confere");
        }
        List<String> ids = idsDocumentos.ids;
        List<Integer> tamanhos = tamanhosBytes.sizes;
        if (ids.isEmpty() || ids.size() != tamanhos.size()
                || tamanhos.stream().mapToInt(t -> t).sum() != pacote.length
                || tamanhos.stream().anyMatch(t -> t <= 0)) {
            throw new IllegalArgumentException("Tamanhos das assinaturas não conferem com o pacote");
        }
        Files.createDirectories(uploads());
        int inicio = 0;
        for (int i = 0; i < ids.size(); i++) {
            Files.write(uploads().resolve(ids.get(i) + ".p7s"),
                    Arrays.copyOfRange(pacote, inicio, inicio += tamanhos.get(i)));
        }
        return ids.size() + " assinatura(s) recebida(s)";
    }

    /** The velredex ArrayOfIdDocumentoAssinado type. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ArrayOfIdDocumentoAssinado", namespace = "velredex")
    public static class Ids {
        @XmlElement(name = "IdDocumentoAssinado")
        List<String> ids = new ArrayList<>();
    }

    /** The velredex ArrayOfTamanhoAssinatura type. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ArrayOfTamanhoAssinatura", namespace = "velredex")
    public static class Sizes {
        @XmlElement(name = "TamanhoAssinatura")
        List<Integer> sizes = new ArrayList<>();
    }
}
