package br.jus.trf4.assinador.excecao;

/**
 * Exceção verificada do Assinador, base das exceções de configuração e de acesso.
 */
public class AssinadorException extends Exception {

	private static final long serialVersionUID = 1L;

	public AssinadorException() {
	}

	public AssinadorException(String mensagem) {
		super(mensagem);
	}

	public AssinadorException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public AssinadorException(Throwable causa) {
		super(causa);
	}
}
