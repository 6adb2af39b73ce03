package br.jus.trf4.assinador.excecao;

/**
 * Exceção não verificada do Assinador, para falhas que os chamadores não tratam.
 */
public class AssinadorRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AssinadorRuntimeException(Throwable causa) {
		super(causa);
	}
}
