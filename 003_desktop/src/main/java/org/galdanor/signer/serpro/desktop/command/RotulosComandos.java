/*
 * Maps technical command names to the Portuguese labels shown to the user. The table is built once
 * when the class loads and is looked up case-insensitively after trimming. Unknown names fall back
 * to the trimmed input, and null or blank input yields a fixed placeholder.
 */
package org.galdanor.signer.serpro.desktop.command;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tradução dos nomes técnicos dos comandos para os rótulos exibidos ao
 * usuário.
 */
public final class RotulosComandos {

    /**
     * All keys are lower case, which is why the lookup lowercases its key. The map is read-only
     * once the static block finishes.
     */
    private static final Map<String, String> ROTULOS;

    static {
        Map<String, String> m = new HashMap<>();
        m.put("sign", "Assinatura");
        m.put("cosign", "Co-assinatura");
        m.put("batchcosign", "Co-assinatura em lote");
        m.put("preparesign", "Preparação de assinatura");
        m.put("packagesign", "Assinatura de pacote");
        m.put("verify", "Verificação de assinatura");
        m.put("attached", "Verificação de assinatura anexada");
        m.put("verifytimestamp", "Verificação de carimbo de tempo");
        m.put("signxml", "Assinatura de XML (XAdES)");
        m.put("verifyxml", "Verificação de assinatura de XML (XAdES)");
        m.put("signxmldsig", "Assinatura de XML (XMLDSig)");
        m.put("verifyxmldsig", "Verificação de assinatura de XML (XMLDSig)");
        m.put("signedpropertiesxml", "Propriedades assinadas do XML");
        m.put("unsignedpropertiesxml", "Propriedades não assinadas do XML");
        m.put("timestamp", "Carimbo de tempo (autoridade TSA)");
        m.put("crypto", "Operação criptográfica");
        m.put("tools", "Ferramentas auxiliares");
        m.put("list", "Listagem de certificados");
        m.put("info", "Consulta de informações do assinador");
        m.put("version", "Consulta da versão do assinador");
        ROTULOS = Collections.unmodifiableMap(m);
    }

    private RotulosComandos() {
    }

    /**
     * Retorna o rótulo em português para o comando; se desconhecido, devolve o
     * próprio nome técnico.
     */
    public static String paraUsuario(String comando) {
        // Input made only of whitespace, such as "  ", is treated as missing rather than returned
        // as an empty label.
        if (comando == null || comando.trim().isEmpty()) {
            return "(comando não informado)";
        }
        String chave = comando.trim();
        String rotulo = ROTULOS.get(chave.toLowerCase());
        // The fallback keeps the caller's casing: " SIGN " maps to "Assinatura", but "Foo "
        // returns "Foo".
        return rotulo != null ? rotulo : chave;
    }
}
