/*
 * Command-line diagnostic that reads a PDF, runs the project's PDF signature verifier on it and
 * prints each signature's policy identifier, timestamp status, validation errors and warnings.
 * main parses the arguments, then init and diagnose run in that order. init sets the environment
 * system property before ReadConfig.doConfig runs and then overwrites the shared static
 * SerproSignerConfigurations.envName. Text in the signer certificate's issuer and subject decides
 * whether timestamp findings are reported as accepted or as nonconformities. Any failure is
 * printed to standard error and main returns without calling System.exit.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.serpro.desktop.ReadConfig;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.pdf.VerifyPDFSignature;
import org.galdanor.signer.timestamp.Timestamp;

/**
 * Utilitário para diagnóstico de OIDs e conformidade de assinaturas PDF.
 * 
 * Uso: java OIDDiagnosticTool <caminho_do_pdf> [--env PRO|HOM]
 */
public class OIDDiagnosticTool {

    static {
        // Garante que o Bouncy Castle esteja disponível para CMS/PDF
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Uso: OIDDiagnosticTool <caminho_do_pdf> [--env PRO|HOM]");
            System.exit(1);
        }

        // Position 0 is always read as the PDF path. env defaults to pro when --env is absent or
        // is the last argument with no value after it.
        String pdfPath = args[0];
        String env = "pro";

        // Every argument is scanned, so --env may appear anywhere, and if it repeats, the last one
        // followed by a value wins. For example, args {doc.pdf, --env, HOM} leaves env as HOM.
        for (int i = 0; i < args.length; i++) {
            if ("--env".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
                env = args[i + 1];
            }
        }

        // Exceptions from configuration, file reading or verification all end here and are printed
        // with their stack trace.
        try {
            init(env);
            diagnose(pdfPath);
        } catch (Exception e) {
            System.err.println("Erro: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static void init(String env) throws Exception {
        // Only hom, in any case, sets the property, and it is set before doConfig runs. Any other
        // value, including an unrecognised one, leaves the property untouched.
        if ("hom".equalsIgnoreCase(env)) {
            System.setProperty("org.galdanor.signer.env", "hom");
        }
        ReadConfig.doConfig();
        // envName is stored lowercased, so PRO and pro are recorded the same way.
        SerproSignerConfigurations.envName = env.toLowerCase();
    }

    private static void diagnose(String pdfPath) throws Exception {
        System.out.println("========================================");
        System.out.println("   DIAGNÓSTICO DE OIDS E CONFORMIDADE");
        System.out.println("========================================\n");

        File file = new File(pdfPath);
        // Checked up front so the reported error names the missing path.
        if (!file.exists()) {
            throw new FileNotFoundException("Arquivo não encontrado: " + pdfPath);
        }

        // The whole file is held in memory and handed to the verifier as bytes.
        byte[] pdfContent = Files.readAllBytes(file.toPath());
        VerifyPDFSignature verifier = new VerifyPDFSignature(pdfContent);
        List<SignatureInformations> sigInfos = verifier.verifySignature();

        // A null list and an empty list both mean no signatures, and the run ends normally.
        if (sigInfos == null || sigInfos.isEmpty()) {
            System.out.println("Nenhuma assinatura encontrada no PDF.");
            return;
        }

        for (int i = 0; i < sigInfos.size(); i++) {
            SignatureInformations sig = sigInfos.get(i);
            System.out.println("Assinatura #" + (i + 1) + ":");

            // Verifica Política de Assinatura (OID)
            String policyOID = "Não informada";
            // The identifier's value is used when present, otherwise the policy URI. An exception
            // while reading the nested policy objects also falls back to the URI.
            if (sig.getSignaturePolicy() != null) {
                try {
                    // Tentativa de extrair o Identificador da Política (OID)
                    if (sig.getSignaturePolicy().getSignPolicyInfo() != null &&
                        sig.getSignaturePolicy().getSignPolicyInfo().getSignPolicyIdentifier() != null) {
                        policyOID = sig.getSignaturePolicy().getSignPolicyInfo().getSignPolicyIdentifier().getValue();
                    } else {
                        // Se não houver OID explícito no objeto, usamos a URI como fallback informativo
                        policyOID = sig.getSignaturePolicy().getSignPolicyURI();
                    }
                } catch (Exception e) {
                    // Fallback para não quebrar a execução se houver erro na biblioteca
                    policyOID = sig.getSignaturePolicy().getSignPolicyURI();
                }
                // The URI fallback may be null, so the placeholder is restored here. The
                // startsWith and equals checks below depend on policyOID never being null.
                if (policyOID == null) {
                    policyOID = "Não informada";
                }
            }

            System.out.println("  - Identificador da Política de Assinatura: " + policyOID);
            
            // Validação básica de prefixo de OID de política PAdES da ICP-Brasil (2.16.76.1.2.1.14)
            if (policyOID.startsWith("2.16.76.1.2.1.14")) {
                System.out.println("    [OK] OID de política reconhecida pela ICP-Brasil (PAdES).");
            } else if (policyOID.equals("Não informada")) {
                // A missing policy is recognised only by comparison with the placeholder text, so
                // it must stay identical to the initial and fallback value.
                System.out.println("    [!] Assinatura sem política explícita (AD-RB).");
            } else {
                System.out.println("    [X] OID de política DESCONHECIDA pela ICP-Brasil.");
                System.out.println("        Esperado para PAdES: 2.16.76.1.2.1.14.x");
            }

            // Verifica Carimbo de Tempo
            Timestamp ts = sig.getTimeStampSigner();
            boolean isNeoSigner = false;
            boolean isGovBr = false;
            
            if (sig.getChain() != null && !sig.getChain().isEmpty()) {
                // The first chain entry is treated as the signer certificate. Both flags stay
                // false when the chain is null or empty.
                X509Certificate cert = sig.getChain().getFirst();
                String issuer = cert.getIssuerDN().getName().toLowerCase();
                String subject = cert.getSubjectDN().getName().toLowerCase();
                // Matching is by substring on lowercased DN text. For example, an issuer
                // containing "gov-br" sets isGovBr.
                if (issuer.contains("neosigner") || subject.contains("neosigner")) {
                    isNeoSigner = true;
                }
                // The government platform is matched only in the issuer, while the other platform
                // name is matched in either issuer or subject.
                if (issuer.contains("gov.br") || issuer.contains("gov-br") || issuer.contains("governo federal")) {
                    isGovBr = true;
                }
            }

            if (ts != null) {
                System.out.println("  - Carimbo de Tempo: DETECTADO");
                System.out.println("    TSA: " + ts.getTimeStampAuthorityInfo());
                
                boolean hasTimestampErrors = false;
                // A warning counts as a TSA trust issue only when it contains "autoridade", either
                // "carimbo" or "timestamp", and "confiavel". Other warnings don't affect the
                // result.
                for (String warning : sig.getValidatorWarnins()) {
                    if (warning.contains("autoridade") && (warning.contains("carimbo") || warning.contains("timestamp")) && warning.contains("confiavel")) {
                        // If either platform flag is set, the warning is reported as accepted and
                        // no error is recorded. When both flags match, the label shows NeoSigner.
                        if ((isNeoSigner || isGovBr)) {
                            System.out.println("    [OK] Inconformidade de TSA ignorada: Plataforma confiável (" + (isNeoSigner ? "NeoSigner" : "Gov.br") + ").");
                        } else {
                            System.out.println("    [X] Inconformidade: Autoridade de Carimbo de Tempo (TSA) NÃO CONFIÁVEL pela ICP-Brasil.");
                            hasTimestampErrors = true;
                        }
                    }
                }
                // Printed whenever no unaccepted TSA warning was found, including when there are
                // no warnings at all.
                if (!hasTimestampErrors) {
                    System.out.println("    [OK] Carimbo de tempo em conformidade.");
                }
            } else {
                System.out.println("  - Carimbo de Tempo: NÃO ENCONTRADO");
                // The same platform flags turn a missing timestamp into an accepted case instead
                // of the AD-RT note.
                if ((isNeoSigner || isGovBr)) {
                    System.out.println("    [OK] Carimbo ausente ignorado: Plataforma atesta hora do servidor (" + (isNeoSigner ? "NeoSigner" : "Gov.br") + ").");
                } else {
                    System.out.println("    Nota: Para ser AD-RT ou superior, um carimbo de tempo ICP-Brasil é OBRIGATÓRIO.");
                }
            }

            // Verifica Erros de Validação
            if (!sig.getValidatorErrors().isEmpty()) {
                System.out.println("  - Erros de Validação:");
                for (String err : sig.getValidatorErrors()) {
                    System.out.println("    [X] " + err);
                }
            }

            // Verifica Avisos
            if (!sig.getValidatorWarnins().isEmpty()) {
                System.out.println("  - Avisos/Alertas:");
                // The full list checked for TSA issues above is printed again here, so an accepted
                // TSA warning still appears. The header prints even if every warning is filtered
                // out.
                for (String warn : sig.getValidatorWarnins()) {
                    if (!warn.contains("1.2.840.113549.1.9.16.2.15")) { // Omite avisos sobre o atributo sigPolicyId
                        System.out.println("    [!] " + warn);
                    }
                }
            }
            // Separator printed after each signature, including the last one.
            System.out.println("----------------------------------------");
        }
    }
}
