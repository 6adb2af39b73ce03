package br.jus.trf4.assinador.cliente;

import br.jus.trf4.assinador.gui.LogoImagePanel;

import java.awt.Color;

import javax.swing.ImageIcon;

/**
 * Interface que define os métodos que deverão ser implementados por quem for
 * prover as informações necessárias para que o Assinador possa realizar as
 * chamadas aos webservices do próprio cliente.
 * 
 */
public interface ServiceClient {

	/**
	 * Cria e retorna a versão mínima necessária exigida pela applet, para executar as operações.
	 * 
	 * @return <code>String</code> - versão da applet.
	 */
	String getVersao();

	/**
	 * Cria e retorna o painel com o logo utilizado na applet.
	 * 
	 * @return <code>LogoImagePanel</code> - painel com o logo utilizado na applet.
	 */
	LogoImagePanel getLogo();

	/**
	 * Cria e retorna a imagem utilizada como ícone da applet.
	 * 
	 * @return <code>ImageIcon</code> - imagem utilizada como ícone da applet.
	 */
	ImageIcon getIcone();

	/**
	 * Cria e retorna a cor utilizada como fundo da applet, nos moldes da aplicação cliente.
	 * 
	 * @return <code>Color</code> - cor de fundo da applet.
	 */
	Color getCor();
	
	/**
	 * Realiza o download do documento feito pelo identificador do documento, que deverá ser passado pela aplicação.
	 * @param documentoId identificador do documento
	 * @return conteúdo do documento
	 * @throws Exception 
	 */
	byte[] downloadDocumento(String documentoId) throws Exception;

	/**
	 * Realiza o upload dos documentos assinados.
	 * 
	 * @param assinaturas
	 * @throws Exception 
	 */
	String uploadAssinaturasDocumento(String[] idsDocumentos, Integer[] tamanhosAssinaturas, byte[] assinaturas) throws Exception;

	/**
	 * Método para obter Documento do serviço.
	 * 
	 * @param agrupador agrupador dos documentos
	 * @return lista de documentos convertida para XML
	 * @throws Exception 
	 */
	public String obterDocumentos(String agrupador) throws Exception;
}
