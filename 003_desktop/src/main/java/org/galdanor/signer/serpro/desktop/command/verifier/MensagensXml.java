package org.galdanor.signer.serpro.desktop.command.verifier;

/**
 * Tradução dos erros de verificação de XML para mensagens em português.
 *
 * <p>Centraliza a detecção da recusa de XML que contenha DOCTYPE ({@code <!DOCTYPE>})
 * e a converte no aviso explicativo ao usuário.
 */
public final class MensagensXml {

    /**
     * Mensagem exibida ao usuário quando o XML contém DOCTYPE e não pode
     * ser verificado.
     */
    public static final String DOCTYPE_RECUSADO =
        "Não verificamos documentos XML que contenham declaração DOCTYPE (DTD) nem "
        + "que referenciem arquivos externos. Essa verificação está desativada por "
        + "segurança, para que o documento não consiga ler arquivos do computador "
        + "nem fazer requisições pela internet durante a validação. Remova a "
        + "declaração DOCTYPE do documento e tente novamente.";

    /**
     * Marcas procuradas nas mensagens de erro para identificar a recusa de DOCTYPE.
     * Compara sem distinção de caixa.
     */
    private static final String[] MARCAS_DOCTYPE = {
        "disallow-doctype-decl",
        "DOCTYPE is disallowed",
        "doctype not allowed",
        "entity expansion limit",
        "JAXP00010001",
        "DOCTYPE",
        "external entity"
    };

    private MensagensXml() {
    }

    /**
     * Indica se a exceção (ou alguma de suas causas) corresponde à recusa de um
     * documento XML com DOCTYPE.
     */
    public static boolean isRecusaPorDoctype(Throwable erro) {
        for (Throwable atual = erro; atual != null; atual = atual.getCause()) {
            if (contemMarcaDoctype(atual.getMessage())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mensagem em português a exibir ao usuário para o erro informado. Quando o
     * erro é a recusa de DOCTYPE, devolve o aviso explicativo; caso contrário,
     * devolve a mensagem original da exceção.
     */
    public static String paraUsuario(Throwable erro) {
        return isRecusaPorDoctype(erro) ? DOCTYPE_RECUSADO : mensagemDe(erro);
    }

    private static boolean contemMarcaDoctype(String mensagem) {
        if (mensagem == null) {
            return false;
        }
        for (String marca : MARCAS_DOCTYPE) {
            if (mensagem.toLowerCase().contains(marca.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** Primeira mensagem não-vazia ao longo da cadeia de causas; nunca null. */
    private static String mensagemDe(Throwable erro) {
        if (erro == null) {
            return "Erro desconhecido";
        }
        for (Throwable atual = erro; atual != null; atual = atual.getCause()) {
            if (atual.getMessage() != null && !atual.getMessage().trim().isEmpty()) {
                return atual.getMessage();
            }
        }
        return erro.toString();
    }
}
