/*
 * Adapts the signer application to the SEI signing web service. It supplies the version, logo,
 * colour and icon, and implements three operations: downloading a document, uploading a signature
 * package and retrieving a group's document list. Each remote operation builds a fresh
 * AssinadorService from the URL in the system property assinatura.servico and sends getVersao() as
 * its first argument. Download and upload both read the document-to-signature pairing from the
 * system property assinatura.ids. main starts the Assinador GUI, passing this class's canonical
 * name.
 */
package br.jus.trf4.assinador.sei;

import velredex.ArrayOfIdDocumentoAssinado;
import velredex.ArrayOfTamanhoAssinatura;
import velredex.AssinadorPortType;
import velredex.AssinadorService;

import br.jus.trf4.assinador.cliente.ServiceClient;
import br.jus.trf4.assinador.gui.Assinador;
import br.jus.trf4.assinador.gui.LogoImagePanel;

import java.awt.Color;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.swing.ImageIcon;

/**
 * Classe utilizada para adaptar o assinador ao webservice do SEI.
 */
public class SEIClient implements ServiceClient {

	@Override
	public String getVersao() {
		// Sent as the first argument of every web service call below, so changing it changes what
		// the service receives.
		return "1.1.0";
	}

	@Override
	public LogoImagePanel getLogo() {
		return new LogoImagePanel(getClass().getResourceAsStream("/imagens/sei_logo.png"));
	}

	@Override
	public Color getCor() {
		return new Color(30, 56, 77);
	}

	@Override
	public ImageIcon getIcone() {
		return new ImageIcon(getClass().getResource("/imagens/sei_32.png"));
	}

	@Override
	public byte[] downloadDocumento(String idDocumento) throws Exception {
		byte[] documentoDecodificado = null;

		AssinadorService servico = new AssinadorService(new URL(System.getProperty("assinatura.servico")));
		AssinadorPortType portType = servico.getAssinadorPortService();

		// O mapeamento tem o formato "idDocumento:idAssinatura|idDocumento:idAssinatura...";
		// busca o id da assinatura correspondente ao documento informado.
		String mapeamentoIdsAssinaturaIdsDocumento = System.getProperty("assinatura.ids");

		String idAssinatura = null;
		// Scans every pair. With no match, idAssinatura stays null and is still sent; if a
		// document appears twice, the last pair wins. Example: assinatura.ids "10:7|11:8" with
		// idDocumento "11" gives idAssinatura "8".
		for (String mapeamentoIdAssinaturaIdDocumento : mapeamentoIdsAssinaturaIdsDocumento.split("[|]")) {
			if (idDocumento.equals(mapeamentoIdAssinaturaIdDocumento.split("[:]")[0])) {
				idAssinatura = mapeamentoIdAssinaturaIdDocumento.split("[:]")[1];
			}
		}

		String base64DocumentoAssinatura = portType.obterDocumentoAssinatura(getVersao(), idAssinatura, idDocumento);

		// A null or empty reply is turned into an exception instead of being decoded.
		if ((base64DocumentoAssinatura == null) || (base64DocumentoAssinatura.length() == 0)) {
			throw new Exception("Documento não foi localizado");
		} else {
			documentoDecodificado = Base64.getDecoder().decode(base64DocumentoAssinatura);
		}

		return documentoDecodificado;
	}

	@Override
	public String uploadAssinaturasDocumento(String[] arrIdsDocumentos, Integer[] arrTamanhoBytes,
			byte[] pacoteAssinaturas) throws Exception {

		AssinadorService servico = new AssinadorService(new URL(System.getProperty("assinatura.servico")));
		AssinadorPortType portType = servico.getAssinadorPortService();

		// The SHA-256 digest is taken over the raw package bytes, before Base64 encoding, and is
		// sent as lowercase hex alongside the encoded package.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(pacoteAssinaturas);
		byte[] hash = md.digest();
		String strHash = binToHex(hash);

		String b64PacoteAssinaturas = Base64.getEncoder().encodeToString(pacoteAssinaturas);

		ArrayOfIdDocumentoAssinado arrIdsDocumentosAssinados = new ArrayOfIdDocumentoAssinado();
		arrIdsDocumentosAssinados.getIdDocumentoAssinado().addAll(Arrays.asList(arrIdsDocumentos));

		ArrayOfTamanhoAssinatura arrTamanhosAssinaturas = new ArrayOfTamanhoAssinatura();
		arrTamanhosAssinaturas.getTamanhoAssinatura().addAll(Arrays.asList(arrTamanhoBytes));

		String mapeamentoIdsAssinaturaIdsDocumento = System.getProperty("assinatura.ids");
		String idsAssinaturas = new String();

		// Keeps only the signature id of each pair, in the property's order, joined by "|", so
		// "10:7|11:8" becomes "7|8". Every pair must contain a ":" or the index [1] throws.
		for (int i = 0; i < mapeamentoIdsAssinaturaIdsDocumento.split("[|]").length; i++) {
			idsAssinaturas = idsAssinaturas + mapeamentoIdsAssinaturaIdsDocumento.split("[|]")[i].split("[:]")[1];
			if (i < mapeamentoIdsAssinaturaIdsDocumento.split("[|]").length - 1) {
				idsAssinaturas = idsAssinaturas + "|";
			}
		}

		return portType.enviarAssinaturasDocumentos(getVersao(), arrIdsDocumentosAssinados,
				b64PacoteAssinaturas, strHash, arrTamanhosAssinaturas, idsAssinaturas);
	}

	@Override
	public String obterDocumentos(String agrupador) throws Exception {
		AssinadorService servico = new AssinadorService(new URL(System.getProperty("assinatura.servico")));
		AssinadorPortType portType = servico.getAssinadorPortService();
		// The reply is Base64 text and is decoded here before being returned to the caller.
		String wsDocumentos = portType.obterDocumentosAgrupador(getVersao(), agrupador);
		// o conteúdo decodificado é lido como ISO-8859-1
		wsDocumentos = new String(Base64.getDecoder().decode(wsDocumentos), "ISO-8859-1");
		return wsDocumentos;
	}

	/**
	 * Each byte is masked to 0..255 and offset by 0x100 so its hex form always has three digits;
	 * dropping the first digit keeps two, zero-padded. For example, 0x0A becomes 0x10A, then
	 * "10a", then "0a".
	 */
	private String binToHex(byte[] entrada) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < entrada.length; i++)
			sb.append(Integer.toString((entrada[i] & 0xFF) + 0x100, 16).substring(1));

		return sb.toString();
	}

	public static void main(String[] args) {
		Assinador.init(SEIClient.class.getCanonicalName());
	}
}
