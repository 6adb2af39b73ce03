package br.jus.trf4.assinador.signature;

import br.jus.trf4.assinador.excecao.AssinadorException;

/**
 * Está exceção generaliza alguns problemas de configuração enfrentados na inicialização ou uso do componente de assinatura.
 */
public class SignatureProviderException extends AssinadorException {

    /**
     * Every constructor forwards its arguments unchanged to AssinadorException.
     */
    public SignatureProviderException() {
    }

    public SignatureProviderException(String poMsg) {
        super(poMsg);
        
    }

    public SignatureProviderException(String poMsg, Throwable poCause) {
        super(poMsg, poCause);
    }

    public SignatureProviderException(Throwable poCause) {
        super(poCause);
    }

}
