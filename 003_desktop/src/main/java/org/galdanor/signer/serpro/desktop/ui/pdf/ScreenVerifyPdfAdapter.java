/*
 * Turns PDF signature verification results into the data a verification window shows: one
 * Assinatura per signature, an overall status, document details and general alerts. The static
 * factories set up revocation checking, run VerifyPDFSignature and build an adapter. The
 * constructors sort the results by signing date, convert each one through convertSignature and
 * derive the overall status, where any INVALIDA outranks any INDETERMINADA, which outranks VALIDA.
 * fromPDFFile then adjusts that result in a fixed order: certificate type and platform data, a
 * recomputed overall status, network and incremental-change overrides, and the file hash.
 * showScreen and createScreen hand the resulting state to ScreenVerifyPdf.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.io.File;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.serpro.desktop.AppVersion;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf.Assinatura;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf.InfoDocumento;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf.StatusValidacao;
import org.galdanor.signer.serpro.desktop.utils.CertificateTypeIdentifier;
import org.galdanor.signer.serpro.desktop.utils.CertificateTypeIdentifier.CertificateType;
import org.galdanor.signer.serpro.desktop.utils.CertificateTypeIdentifier.SignatureInfo;
import org.galdanor.signer.serpro.desktop.utils.CertificateTypeIdentifier.SignaturePlatform;
import org.galdanor.signer.serpro.desktop.utils.CpfCnpjUtils;
import org.galdanor.signer.serpro.desktop.utils.DateUtils;
import org.galdanor.signer.serpro.desktop.utils.HashUtils;
import org.galdanor.signer.serpro.desktop.utils.NetworkUtils;
import org.galdanor.signer.serpro.desktop.utils.OSUtils;
import org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fromPDFFile writes the private fields of a newly built instance directly, so its adjustments
 * must finish before showScreen, createScreen or the getters are used.
 */
public class ScreenVerifyPdfAdapter {
    
    private static final Logger logger = LoggerFactory.getLogger(ScreenVerifyPdfAdapter.class);
    /**
     * Full timestamp format: two-digit day, month and four-digit year, the quoted literal word,
     * then 24-hour hours and minutes. It is used for the validation moment and for signDateFull,
     * and this one static instance is shared by every adapter.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm");
    /**
     * Date-only format, used in the visible signing-date sentence and for the certificate expiry
     * stored as validade.
     */
    private static final SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("dd/MM/yyyy");
    
    /**
     * Overall verdict: the constructors derive it from the per-signature statuses, and fromPDFFile
     * may later overwrite it for a missing signature, a network failure or incremental changes.
     */
    private StatusValidacao statusGeral;
    private InfoDocumento infoDocumento;
    /**
     * One entry per signature result, in the order left by the date sort; applyCertificateTypeInfo
     * matches entries to certTypeInfo purely by this position.
     */
    private List<Assinatura> assinaturas;
    /**
     * Document-level messages. The constructors leave this list empty, and only fromPDFFile adds
     * to it: no signatures, network failure, or document changed after signing.
     */
    private List<String> alertasGerais;
    /**
     * Set only by fromPDFFile, for both signed and unsigned files; other creation paths leave it
     * null.
     */
    private String pdfFilePath;
    /**
     * Certificate type and platform per signature, keyed by position starting at 1 in signature
     * order, as read by applyCertificateTypeInfo; null unless fromPDFFile filled it.
     */
    private Map<Integer, SignatureInfo> certTypeInfo; 

    /**
     * Sorts the caller's list in place before converting it, so the caller sees the reordered list
     * afterwards. A null or empty list yields no signatures and an overall VALIDA, which callers
     * such as fromPDFFile override where that is not wanted.
     */
    public ScreenVerifyPdfAdapter(List<SignatureInformations> signatureInfoList, String fileName) {
        this.assinaturas = new ArrayList<>();
        this.alertasGerais = new ArrayList<>();
        
        if (signatureInfoList != null) {
            // Null entries and entries without a date compare as equal to everything. Because
            // Collections.sort is stable, such entries keep their relative input order, while
            // dated entries go oldest first.
            Collections.sort(signatureInfoList, new Comparator<SignatureInformations>() {
                @Override
                public int compare(SignatureInformations m1, SignatureInformations m2) {
                    if (m1 == null || m1.getSignDate() == null ||
                            m2 == null || m2.getSignDate() == null) {
                        return 0;
                    }
                    return m1.getSignDate().compareTo(m2.getSignDate());
                }
            });
        }
        
        boolean hasInvalid = false;
        boolean hasIndeterminate = false;
        
        if (signatureInfoList != null) {
            for (SignatureInformations sigInfo : signatureInfoList) {
                // Elements must be non-null, since convertSignature calls methods on its argument
                // directly; each result is converted independently of the others.
                Assinatura assinatura = convertSignature(sigInfo);
                assinaturas.add(assinatura);
                // Only INVALIDA and INDETERMINADA are tracked; any other status counts toward
                // VALIDA.
                if (assinatura.status == StatusValidacao.INVALIDA) {
                    hasInvalid = true;
                } else if (assinatura.status == StatusValidacao.INDETERMINADA) {
                    hasIndeterminate = true;
                }
            }
        }
        
        // The worst status wins. For per-signature statuses VALIDA, INDETERMINADA, VALIDA the
        // overall status is INDETERMINADA; adding one INVALIDA makes it INVALIDA whatever the rest
        // are.
        if (hasInvalid) {
            this.statusGeral = StatusValidacao.INVALIDA;
        } else if (hasIndeterminate) {
            this.statusGeral = StatusValidacao.INDETERMINADA;
        } else {
            this.statusGeral = StatusValidacao.VALIDA;
        }
        
        // The validation time comes from the local clock at construction. This constructor does
        // not set the hash; only fromPDFFile fills it.
        String dataValidacao = DATE_FORMAT.format(new Date());
        this.infoDocumento = new InfoDocumento(fileName, dataValidacao, null);
        // The version shown on screen comes from AppVersion, not from the PDF.
        this.infoDocumento.versaoAssinador = AppVersion.version;
    }
    /**
     * Performs the same conversion as the list constructor but runs the verification itself; any
     * exception from verifySignature propagates without the network handling that fromPDFFile
     * applies.
     */
    public ScreenVerifyPdfAdapter(VerifyPDFSignature verifier) throws Exception {
        this.assinaturas = new ArrayList<>();
        this.alertasGerais = new ArrayList<>();
        
        String fileName = verifier.getFileName();
        // The returned list is sorted in place just below, as in the other constructor.
        List<SignatureInformations> signatureInfoList = verifier.verifySignature();
        
        if (signatureInfoList != null) {
            Collections.sort(signatureInfoList, new Comparator<SignatureInformations>() {
                @Override
                public int compare(SignatureInformations m1, SignatureInformations m2) {
                    if (m1 == null || m1.getSignDate() == null ||
                            m2 == null || m2.getSignDate() == null) {
                        return 0;
                    }
                    return m1.getSignDate().compareTo(m2.getSignDate());
                }
            });
        }
        
        boolean hasInvalid = false;
        boolean hasIndeterminate = false;
        
        if (signatureInfoList != null) {
            for (SignatureInformations sigInfo : signatureInfoList) {
                Assinatura assinatura = convertSignature(sigInfo);
                assinaturas.add(assinatura);
                if (assinatura.status == StatusValidacao.INVALIDA) {
                    hasInvalid = true;
                } else if (assinatura.status == StatusValidacao.INDETERMINADA) {
                    hasIndeterminate = true;
                }
            }
        }
        
        if (hasInvalid) {
            this.statusGeral = StatusValidacao.INVALIDA;
        } else if (hasIndeterminate) {
            this.statusGeral = StatusValidacao.INDETERMINADA;
        } else {
            this.statusGeral = StatusValidacao.VALIDA;
        }
        
        String dataValidacao = DATE_FORMAT.format(new Date());
        this.infoDocumento = new InfoDocumento(fileName, dataValidacao, null);
        this.infoDocumento.versaoAssinador = AppVersion.version;
    }
    
    /**
     * Cria uma tela de verificação a partir de um arquivo PDF
     * Este método usa VerifyPDFSignature internamente
     */
    public static ScreenVerifyPdfAdapter fromPDFFile(String pdfFilePath) throws Exception {
        // Sets connect and read timeouts of 5000 ms for the JDK's URL-based network clients, so an
        // unresponsive revocation or certificate server produces an error instead of a long wait.
        // These are JVM-wide system properties and stay set for the rest of the process.
        System.setProperty("sun.net.client.defaultConnectTimeout", "5000");
        System.setProperty("sun.net.client.defaultReadTimeout", "5000");
        // Desativar a busca de certificados via AIA
        System.setProperty("org.galdanor.signer.core.ca.manager.aia.disabled", "true");
        
        // Verificar configuração de cache LCR
        org.galdanor.signer.serpro.desktop.SerproSignerConfigurations config = 
            org.galdanor.signer.serpro.desktop.SerproSignerConfigurations.getInstance();
        
        // The LCR cache and offline settings are applied to this configuration object before the
        // verifier below is created and run.
        org.galdanor.signer.core.repository.ConfigurationRepo repoConfig = 
            org.galdanor.signer.core.repository.ConfigurationRepo.getInstance();
        // With the LCR cache enabled, revocation lists are read from the signer folder under the
        // user's home directory and online fetching is switched off; otherwise the repository
        // settings are left as they are.
        if (config.isLcrCache()) {
            String cacheLocal = java.nio.file.Paths.get(
                    org.galdanor.signer.serpro.desktop.SerproSignerConfigurations.getPathHomeUser(),
                    org.galdanor.signer.serpro.desktop.SerproSignerConfigurations.getFolderAssinador()).toString();
            repoConfig.setCrlPath(cacheLocal);
            repoConfig.setOnline(false);
            logger.debug("Validação PDF usando cache de LCR offline: " + repoConfig.getCrlPath());
        }
        
        // The verifier is used four times in this order: the presence test, full verification, the
        // file name, and incremental-change detection.
        VerifyPDFSignature verifier = new VerifyPDFSignature(pdfFilePath);
        
        // Calcular hash SHA-256
        String hashSha256 = HashUtils.calculateSHA256(pdfFilePath);
        
        // Primeiro, verificar se o PDF tem assinaturas
        if (!verifier.testSignature()) {
            // An unsigned file never reaches convertSignature: the adapter gets no signatures, so
            // the constructor's VALIDA is replaced with INVALIDA and an alert explains why.
            // Neither certificate typing nor the change check runs on this path.
            logger.warn("PDF sem assinaturas detectado: " + pdfFilePath);
            
            // Criar adapter com lista vazia e status INVALIDA
            ScreenVerifyPdfAdapter adapter = new ScreenVerifyPdfAdapter(
                new ArrayList<>(), 
                verifier.getFileName()
            );
            
            // Sobrescrever status geral para INVALIDA
            adapter.statusGeral = StatusValidacao.INVALIDA;
            
            // Guardar caminho do arquivo para o botão de assinar
            adapter.pdfFilePath = pdfFilePath;
            
            // Preencher hash SHA-256
            adapter.infoDocumento.hashSha256 = hashSha256;
            
            // Adicionar alerta
            adapter.alertasGerais.add("O arquivo PDF não contém assinaturas digitais");
            
            return adapter;
        }
        
        // PDF tem assinaturas, continuar com validação normal
        List<SignatureInformations> sigInfoList = null;
        // networkError carries a recoverable verification failure forward, so the overall status
        // can be forced to INDETERMINADA after later steps have recomputed it.
        boolean networkError = false;
        String networkErrorMessage = null;
        
        try {
            sigInfoList = verifier.verifySignature();
        } catch (Exception e) {
            // Verificar se a causa ou qualquer exceção é um erro de rede
            String errorMsg = e.getMessage() != null ? e.getMessage() : "";
            // Both the top-level message and the direct cause's message are tested, as well as the
            // exception object itself, because the network failure may arrive wrapped in another
            // exception.
            Throwable cause = e.getCause();
            String causeMsg = (cause != null && cause.getMessage() != null) ? cause.getMessage() : "";
            
            if (NetworkUtils.isNetworkError(errorMsg) || 
                NetworkUtils.isNetworkError(causeMsg) ||
                NetworkUtils.isNetworkError(e)) {
                
                networkError = true;
                // The same text becomes the placeholder signature's error and a general alert.
                networkErrorMessage = "Não foi possível validar a assinatura: sem conexão com a internet. A validação de certificados ICP-Brasil requer acesso à rede para verificar a revogação (CRL/OCSP).";
                
                logger.warn("Erro de rede durante validação: " + errorMsg);
                
                // Criar lista vazia de assinaturas
                sigInfoList = new ArrayList<>();
                
                // Criar assinatura dummy com erro de rede
                org.galdanor.signer.policy.impl.cades.SignatureInformations errorInfo = new org.galdanor.signer.policy.impl.cades.SignatureInformations();
                // The placeholder has no chain, so convertSignature shows the fallback name and
                // issuer; because it is flagged invalid, it goes through the invalid-signature
                // branch.
                errorInfo.setInvalidSignature(true);
                // Inicializar a lista de erros e adicionar a mensagem
                java.util.LinkedList<String> errors = new java.util.LinkedList<>();
                errors.add(networkErrorMessage);
                errorInfo.setValidatorErrors(errors);
                
                // The list holds only this placeholder, so the screen shows exactly one signature
                // entry.
                sigInfoList.add(errorInfo);
            } else {
                // Outro tipo de erro, propagar
                throw e;
            }
        }
        
        // At this point the list holds either the real results or the one-element placeholder
        // list; conversion and the first overall status both happen inside this constructor.
        ScreenVerifyPdfAdapter adapter = new ScreenVerifyPdfAdapter(
            sigInfoList, 
            verifier.getFileName()
        );
        
        // Guardar caminho do arquivo para o botão de assinar
        adapter.pdfFilePath = pdfFilePath;
        
        // Preencher hash SHA-256
        adapter.infoDocumento.hashSha256 = hashSha256;
        
        // Se houve erro de rede, ajustar o status geral
        if (networkError) {
            // Forces INDETERMINADA even though the placeholder itself is INVALIDA, so a network
            // failure reads as undetermined rather than as a broken signature.
            adapter.statusGeral = StatusValidacao.INDETERMINADA;
            adapter.alertasGerais.add(networkErrorMessage);
        }
        
        // Identificar tipos de certificado e plataformas
        try {
            File pdfFile = new File(pdfFilePath);
            // Typing reads the file again by its path. Any failure here is only logged, which
            // leaves certTypeInfo unset and keeps the statuses from convertSignature.
            adapter.certTypeInfo = CertificateTypeIdentifier.identifyCertificatesInPdf(pdfFile);
            
            // ATUALIZAR assinaturas com informações de tipo de certificado e plataforma
            adapter.applyCertificateTypeInfo();

            // Re-avaliar o status geral APÓS aplicar os ajustes de plataforma/selo
            // (applyCertificateTypeInfo pode converter INDETERMINADA→VALIDA para NeoSigner/Gov.br)
            adapter.recalcularStatusGeral();
            // recalcularStatusGeral would derive INVALIDA from the placeholder signature, so the
            // network override has to be applied again after it.
            if (networkError) {
                adapter.statusGeral = StatusValidacao.INDETERMINADA;
            }
        } catch (Exception e) {
            logger.warn("Não foi possível identificar tipo de certificado: " + e.getMessage());
        }
        
        // Detectar se o PDF sofreu modificações após assinatura
        List<String> incrementalChanges = verifier.getIncrementalChanges();
        // Because this check runs after typing and recalculation, nothing later can undo it:
        // platform relaxations in applyCertificateTypeInfo may have turned signatures VALIDA, and
        // this block overrides them.
        if (incrementalChanges != null && !incrementalChanges.isEmpty()) {
            logger.debug("Alterações incrementais detectadas, marcando assinaturas como inválidas");
            
            // Criar mensagem de erro consolidada
            String mensagemConsolidada = "Alteração no documento detectada após a primeira assinatura";
            // Only one alert is added, however many changes were reported; the details go only to
            // the debug log.
            adapter.alertasGerais.add(mensagemConsolidada);
            logger.debug("Detalhes das alterações: {}", incrementalChanges);
            
            // ✅ MARCAR STATUS GERAL COMO INVALIDA quando há alterações
            adapter.statusGeral = StatusValidacao.INVALIDA;
            logger.debug("Status geral marcado como INVALIDA devido a alterações documentais");
            
            // Todas as assinaturas ficam inválidas quando há alterações
            for (Assinatura ass : adapter.assinaturas) {
                // Every signature is overwritten, including those converted as VALIDA, and the
                // same consolidated message is appended to each. erros may be null because
                // convertSignature stores null for an empty list.
                ass.status = StatusValidacao.INVALIDA;
                logger.debug("Assinatura de '" + ass.nome + "' marcada como INVALIDA devido a alteração documental");
                
                // Adicionar a mensagem de erro consolidada em cada assinatura
                if (ass.erros == null) {
                    ass.erros = new ArrayList<>();
                }
                ass.erros.add(mensagemConsolidada);
            }
        }
        
        // Calcular hash SHA-256 após verificação completa
        try {
            // The hash is computed again from the path and replaces the earlier value; if this
            // fails, the value computed before verification remains.
            adapter.infoDocumento.hashSha256 = org.galdanor.signer.serpro.desktop.utils.HashUtils.calculateSHA256(pdfFilePath);
        } catch (Exception e) {
            logger.warn("Não foi possível calcular hash SHA-256: " + e.getMessage());
        }
        
        return adapter;
    }

    /**
     * Builds an adapter from bytes in memory. Unlike fromPDFFile it has no presence check, no
     * network fallback, no certificate typing, no change detection and no hash, and any
     * verification exception propagates.
     */
    public static ScreenVerifyPdfAdapter fromPDFContent(byte[] pdfContent, String fileName) throws Exception {
        org.galdanor.signer.serpro.desktop.SerproSignerConfigurations config = 
            org.galdanor.signer.serpro.desktop.SerproSignerConfigurations.getInstance();
        org.galdanor.signer.core.repository.ConfigurationRepo repoConfig = 
            org.galdanor.signer.core.repository.ConfigurationRepo.getInstance();
        if (config.isLcrCache()) {
            String cacheLocal = java.nio.file.Paths.get(
                    org.galdanor.signer.serpro.desktop.SerproSignerConfigurations.getPathHomeUser(),
                    org.galdanor.signer.serpro.desktop.SerproSignerConfigurations.getFolderAssinador()).toString();
            repoConfig.setCrlPath(cacheLocal);
            repoConfig.setOnline(false);
            logger.debug("Validação PDF usando cache de LCR offline: " + repoConfig.getCrlPath());
        }
        // When the configuration turns LCR validation off, revocation lists are not checked; this
        // setting is read only on this path.
        if (config.isLcrOff()) {
            repoConfig.setValidateLCR(false);
            logger.warn("Validando PDF sem validação de LCR!");
        }
        VerifyPDFSignature verifier = new VerifyPDFSignature(pdfContent);
        // The list goes straight to the constructor, which sorts and converts it.
        List<SignatureInformations> sigInfoList = verifier.verifySignature();
        
        ScreenVerifyPdfAdapter adapter = new ScreenVerifyPdfAdapter(
            sigInfoList, 
            fileName
        );
        
        return adapter;
    }
    
    /**
     * Builds the display model for one signature and decides its status. It first gathers
     * identity, dates, expiry, timestamp and policy. An early exit then handles signatures the
     * library flagged as invalid. For the rest, error codes, error texts and warnings set flags
     * whose priority picks the status: untrusted chain, then revocation, then LCR access, then
     * warnings, otherwise VALIDA. SHA-1 and document-change findings override that result at the
     * end.
     */
    private Assinatura convertSignature(SignatureInformations sigInfo) {
        // Placeholders shown when the chain is missing or certificate parsing fails; each one is
        // replaced only by a successful extraction below.
        String nome = "Certificado não identificado";
        String cpf = "";
        String data = "(Data não disponível)";
        String emissor = "Emissor não identificado";
        String logoPath = null;
        List<String> erros = new ArrayList<>();
        boolean hasTimestamp = false;
        String signaturePolicy = null;
        String policyOid = null;
        String timestampDate = null;
        String signDateFull = null;
        
        String cnpjAR = null;
        String nomeAR = null;
        // Stays false when there is no chain, which later marks the signature as untrusted unless
        // isNeoSigner or isGovBr holds.
        boolean isChainComplete = false;

        if (sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
            // The first chain entry is taken as the signer certificate and the last as the top of
            // the chain.
            X509Certificate cert = sigInfo.getChain().getFirst();
            X509Certificate lastCert = sigInfo.getChain().getLast();
            // A chain counts as complete when its last certificate is self-issued (subject equals
            // issuer); a chain that ends at an intermediate certificate fails this test.
            isChainComplete = lastCert.getSubjectX500Principal().equals(lastCert.getIssuerX500Principal());
            logger.debug("Cadeia completa? " + isChainComplete + " (Tamanho: " + sigInfo.getChain().size() + ")");
            // Any exception while reading the certificate is logged and keeps whatever name,
            // document number and issuer were already set, so partial results are possible.
            try {
                BasicCertificate bc = new BasicCertificate(cert);
                
                // Extrair CNPJ e Nome da AR (Autoridade de Registro)
                cnpjAR = org.galdanor.signer.serpro.desktop.utils.ARInformationUtil.getCnpjAR(cert);
                nomeAR = org.galdanor.signer.serpro.desktop.utils.ARInformationUtil.getNameAR(cert);
                
                // Definir valores padrão se não encontrados
                if (cnpjAR == null) {
                    cnpjAR = "não identificado";
                }
                if (nomeAR == null) {
                    nomeAR = "não identificado";
                }
                
                logger.debug("CNPJ da Autoridade de Registro (AR): " + cnpjAR);
                logger.debug("Nome da Autoridade de Registro (AR): " + nomeAR);

                // The first certificate kind found decides, in this order. The SE, PJ and
                // equipment branches format getCNPJ(), and PJ and equipment append the responsible
                // name. The PF branch formats getCPF(). PJ, equipment and PF fall back to the
                // otherName CPF when formatting gives null or empty.
                if (bc.hasCertificateSE()) {
                    nome = bc.getName();
                    cpf = CpfCnpjUtils.formatCpfCnpj(bc.getICPBRCertificateSE().getCNPJ());
                } else if (bc.hasCertificatePJ()) {
                    nome = bc.getName();
                    String responsavel = bc.getICPBRCertificatePJ().getResponsibleName();
                    if (responsavel != null && !responsavel.isEmpty()) {
                        // Example: name A with responsible B becomes "A (B)"; an empty or null
                        // responsible name leaves the name unchanged.
                        nome += " (" + responsavel + ")";
                    }
                     cpf = CpfCnpjUtils.formatCpfCnpj(bc.getICPBRCertificatePJ().getCNPJ());
                    if (cpf == null || cpf.isEmpty()) {
                        cpf = org.galdanor.signer.serpro.desktop.utils.CpfCnpjUtils.extractCpfFromOtherNameDirect(cert);
                    }
                } else if (bc.hasCertificateEquipment()) {
                    nome = bc.getName();
                    String responsavel = bc.getICPBRCertificateEquipment().getResponsibleName();
                    if (responsavel != null && !responsavel.isEmpty()) {
                        nome += " (" + responsavel + ")";
                    }
                     cpf = CpfCnpjUtils.formatCpfCnpj(bc.getICPBRCertificateEquipment().getCNPJ());
                    if (cpf == null || cpf.isEmpty()) {
                        cpf = org.galdanor.signer.serpro.desktop.utils.CpfCnpjUtils.extractCpfFromOtherNameDirect(cert);
                    }
                } else if (bc.hasCertificatePF()) {
                    nome = bc.getName();
                    cpf = CpfCnpjUtils.formatCpfCnpj(bc.getICPBRCertificatePF().getCPF());
                    if (cpf == null || cpf.isEmpty()) {
                        cpf = org.galdanor.signer.serpro.desktop.utils.CpfCnpjUtils.extractCpfFromOtherNameDirect(cert);
                    }
                } else {
                    // Certificates of no recognised kind try three sources in turn, each only when
                    // the previous one gave null or empty: the otherName field, the whole
                    // certificate, then the subject DN text.
                    nome = bc.getName();                   
                    cpf = org.galdanor.signer.serpro.desktop.utils.CpfCnpjUtils.extractCpfFromOtherNameDirect(cert);
                    if (cpf == null || cpf.isEmpty()) {
                        cpf = org.galdanor.signer.serpro.desktop.utils.CpfCnpjUtils.extractCpfFromCertificate(cert);
                    }
                    if (cpf == null || cpf.isEmpty()) {
                        String subject = cert.getSubjectX500Principal().getName();
                        cpf = CpfCnpjUtils.extractCpfFromSubject(subject);
                    }
                }
                
                // Remover CPF do nome
                nome = org.galdanor.signer.serpro.desktop.utils.StringUtil.removeCPFfromName(nome);
                
                // When the chain holds an issuer certificate, its name is used. Otherwise the
                // issuer DN text is shown, cut down to its CN value when one exists; for example
                // "CN=Example CA, O=Org" gives "Example CA".
                if (sigInfo.getChain().size() > 1) {
                    X509Certificate issuerCert = sigInfo.getChain().get(1);
                    BasicCertificate bcIssuer = new BasicCertificate(issuerCert);
                    emissor = bcIssuer.getName();
                } else {
                    String issuerDN = cert.getIssuerDN().getName();
                    emissor = issuerDN;
                    
                    try {
                        // The CN value runs up to the next comma; any failure keeps the full DN
                        // already assigned.
                        Pattern cnPattern = Pattern.compile("CN=([^,]+)", Pattern.CASE_INSENSITIVE);
                        Matcher cnMatcher = cnPattern.matcher(issuerDN);
                        if (cnMatcher.find()) {
                            emissor = cnMatcher.group(1).trim();
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                logger.error("Erro ao processar certificado: " + e.getMessage());
            }
        } else {
            logger.warn("Cadeia de certificados ausente para uma das assinaturas.");
        }

        // The visible date sentence uses only the day; signDateFull keeps both day and time for
        // the platform rules in applyCertificateTypeInfo.
        if (sigInfo.getSignDate() != null) {
            data = "Assinatura realizada em " + DATE_FORMAT_SHORT.format(sigInfo.getSignDate());
            signDateFull = DATE_FORMAT.format(sigInfo.getSignDate());
            logger.debug("Data da assinatura obtida de getSignDate(): " + data);
        } else {
            logger.warn("getSignDate() retornou null - tentando alternativas");
            
            // Without a signing date, the date comes from the timestamp text: first any
            // day/month/year pattern, else everything before the first space, else the whole
            // string. signDateFull stays null on this path.
            org.galdanor.signer.timestamp.Timestamp ts = sigInfo.getTimeStampSigner();
            if (ts != null && ts.getTimeStamp() != null) {
                try {
                    String tsString = ts.getTimeStamp();
                    logger.debug("Timestamp disponível: " + tsString);
                    
                    // Matches the first run of two digits, slash, two digits, slash, four digits
                    // anywhere in the text.
                    Pattern pattern = Pattern.compile("(\\d{2}/\\d{2}/\\d{4})");
                    Matcher matcher = pattern.matcher(tsString);
                    
                    if (matcher.find()) {
                        data = "Assinatura realizada em " + matcher.group(1);
                        logger.debug("Data extraída do timestamp com regex: " + data);
                    } else if (tsString.contains(" ")) {
                        String datePart = tsString.split(" ")[0];
                        data = "Assinatura realizada em " + datePart;
                        logger.debug("Data extraída do timestamp por split: " + data);
                    } else {
                        data = "Assinatura realizada em " + tsString;
                        logger.debug("Data do timestamp usada diretamente: " + data);
                    }
                } catch (Exception e) {
                    logger.warn("Não foi possível obter data do timestamp: " + e.getMessage());
                }
            } else {
                logger.warn("Nem getSignDate() nem timestamp disponíveis para esta assinatura");
            }
        }

        // Expiry comes from the result's notAfter when present, otherwise from the signer
        // certificate; it stays null if neither is available.
        String validade = null;
        if (sigInfo.getNotAfter() != null) {
            try {
                validade = DATE_FORMAT_SHORT.format(sigInfo.getNotAfter());
                logger.debug("Data de expiração do certificado: " + validade);
            } catch (Exception e) {
                logger.warn("Erro ao formatar data de expiração: " + e.getMessage());
                validade = null;
            }
        }
        
        if (validade == null && sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
            try {
                java.util.Date notAfterCert = sigInfo.getChain().getFirst().getNotAfter();
                if (notAfterCert != null) {
                    validade = DATE_FORMAT_SHORT.format(notAfterCert);
                    logger.debug("Data de expiração obtida diretamente do certificado: " + validade);
                }
            } catch (Exception e) {
                logger.warn("Erro ao extrair notAfter do certificado: " + e.getMessage());
            }
        }

        org.galdanor.signer.timestamp.Timestamp timestamp = sigInfo.getTimeStampSigner();
        String timestampInfo = null;
        // hasTimestamp becomes true only when a timestamp object exists and its text is non-empty;
        // an empty text is logged and ignored. The warning handling below can still reset it to
        // false.
        if (timestamp != null) {
            if (timestamp.getTimeStamp() != null && !timestamp.getTimeStamp().isEmpty()) {
                hasTimestamp = true; // Marcar que tem timestamp válido
                
                String timestampFormatado = org.galdanor.signer.serpro.desktop.utils.DateUtils.formatarDataCarimbo(timestamp.getTimeStamp());
                timestampDate = timestampFormatado;

                // The carimbo suffix is prepared only when a signing date exists, because
                // otherwise the date sentence was already built from the timestamp. It is appended
                // later only when there are no warnings, or when the timestamp authority was not
                // rejected.
                if (sigInfo.getSignDate() != null) {
                    timestampInfo = " | Carimbo do tempo: " + timestampFormatado;
                }
            } else {
                logger.warn("Carimbo de tempo detectado mas com data inválida ou nula - ignorando.");
            }
        }

        // The displayed policy name prefers the last path segment of the policy URI; for example
        // "a/b/PA_X.der" gives "PA_X.der". Without a URI, the OID is mapped from the first digit
        // after its prefix, and any other OID gets a generic label.
        if (sigInfo.getSignaturePolicy() != null) {
            try {
                if (sigInfo.getSignaturePolicy().getSignPolicyInfo() != null &&
                    sigInfo.getSignaturePolicy().getSignPolicyInfo().getSignPolicyIdentifier() != null) {
                    policyOid = sigInfo.getSignaturePolicy().getSignPolicyInfo()
                                        .getSignPolicyIdentifier().getValue();
                }
                
                String policyUri = sigInfo.getSignaturePolicy().getSignPolicyURI();
                if (policyUri != null && !policyUri.isEmpty()) {
                    if (policyUri.lastIndexOf("/") >= 0) {
                        signaturePolicy = policyUri.substring(policyUri.lastIndexOf("/") + 1);
                    } else {
                        signaturePolicy = policyUri;
                    }
                } else if (policyOid != null && !policyOid.isEmpty()) {
                    // Only the first character of the suffix is compared, so a suffix of "12"
                    // still maps to the RB file name.
                    if (policyOid.startsWith("2.16.76.1.2.1.14.")) {
                        String suffix = policyOid.substring("2.16.76.1.2.1.14.".length());
                        if (suffix.startsWith("1")) signaturePolicy = "PA_PAdES_AD_RB_v1_1.der";
                        else if (suffix.startsWith("2")) signaturePolicy = "PA_PAdES_AD_RT_v1_1.der";
                        else if (suffix.startsWith("3")) signaturePolicy = "PA_PAdES_AD_RC_v1_1.der";
                        else if (suffix.startsWith("4")) signaturePolicy = "PA_PAdES_AD_RA_v1_1.der";
                        else signaturePolicy = "Política ICP-Brasil (PAdES)";
                    } else {
                        signaturePolicy = "Política não identificada";
                    }
                }
                
                logger.debug("Política detectada - OID: " + policyOid + ", Display: " + signaturePolicy);
            } catch (Exception e) {
                logger.debug("Não foi possível obter a política de assinatura: " + e.getMessage());
            }
        }

        // These two flags soften trust and LCR findings below. When either holds, chain-failure
        // codes, texts saying there is no trusted chain, an incomplete chain and missing LCR
        // access no longer make the signature invalid or undetermined.
        boolean isNeoSigner = false;
        boolean isGovBr = false;
        if (sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
            X509Certificate certNeo = sigInfo.getChain().getFirst();
            isNeoSigner = CertificateTypeIdentifier.isNeoSigner(certNeo);
            if (isNeoSigner) {
                logger.debug("Certificado Neosigner detectado pela cadeia");
            }
            // Detectar Gov.br pelo Issuer DN
            for (X509Certificate chainCert : sigInfo.getChain()) {
                // The issuer DN of each certificate in the chain is lowercased and searched; the
                // first match stops the loop.
                String issuer = chainCert.getIssuerDN().getName().toLowerCase();
                if (issuer.contains("gov.br") || issuer.contains("gov-br") || issuer.contains("governo federal")) {
                    isGovBr = true;
                    break;
                }
            }
        }

        // isAdvancedPolicy: considera AD-RT/RC/RA (pela política ou pelo OID) E presença de carimbo do tempo.
        // Se tem timestamp válido, qualquer assinatura com timestamp é tratada pelo menos como AD-RT.
        boolean isAdvancedPolicy = hasTimestamp;
        if (!isAdvancedPolicy) {
            if (signaturePolicy != null) {
                org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive policyNorm =
                    new org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive(signaturePolicy);
                isAdvancedPolicy = policyNorm.contains("ad_rt") || policyNorm.contains("ad_rc") || policyNorm.contains("ad_ra");
            }
            if (!isAdvancedPolicy && policyOid != null) {
                isAdvancedPolicy = policyOid.contains(".2") || policyOid.contains(".3") || policyOid.contains(".4");
            }
        }

        logger.debug("isNeoSigner=" + isNeoSigner + ", isAdvancedPolicy=" + isAdvancedPolicy);

        // Errors and warnings arrive both as texts and as enum codes. Codes are checked where
        // present, and texts are wrapped in StringSemAcentoCaseInsensitive and compared against
        // unaccented lowercase phrases.
        java.util.LinkedList<String> validatorErrors = sigInfo.getValidatorErrors();
        java.util.LinkedList<String> validatorWarnings = sigInfo.getValidatorWarnins();
        
        // Obter enums de mensagens de validação
        java.util.LinkedList<org.galdanor.signer.policy.impl.cades.ValidationMessageCode> errorCodes = sigInfo.getValidatorErrorCodes();
        java.util.LinkedList<org.galdanor.signer.policy.impl.cades.ValidationMessageCode> warningCodes = sigInfo.getValidatorWarningCodes();
        
        // Observações (LinkedHashSet para evitar duplicatas)
        Set<String> observacoesSet = new LinkedHashSet<>();
        
        // Se a biblioteca marcou como assinatura inválida (isInvalidSignature=true),
        // mas temos cadeia de certificados, vamos analisar os erros específicos
        // para decidir se é INVALIDA ou INDETERMINADA
        if (sigInfo.isInvalidSignature()) {
            // The library's invalid flag does not decide on its own. Only two cases return
            // INVALIDA here; a result whose error codes are all CRL_NOT_ACCESS, or, without codes,
            // whose error texts all mention revocation, continues to the normal classification
            // below.
            logger.warn("Assinatura marcada como inválida pela biblioteca (isInvalidSignature=true)");
            
            // Se não temos sequer a chain de certificados, é INVALIDA (não tem assinatura válida)
            boolean hasChain = (sigInfo.getChain() != null && !sigInfo.getChain().isEmpty());
            // A result with a timestamp but no certificate chain is reported as timestamp-only,
            // and hasTimestamp is forced to false so the screen does not show the stamp as
            // present.
            if (!hasChain && sigInfo.getTimeStampSigner() != null) {
                // Caso especial: PDF com apenas timestamp, sem assinatura digital real
                StatusValidacao status = StatusValidacao.INVALIDA;
                erros.add("Este PDF contém apenas carimbo de tempo, sem assinatura digital válida.");
                
                logger.debug("Detectado PDF com apenas timestamp, sem assinatura");
                
                Assinatura assinatura = new Assinatura(nome, cpf, data, status, emissor, logoPath, erros.isEmpty() ? null : erros);
                assinatura.validade = validade;
                assinatura.hasTimestamp = false; // IMPORTANTE: não considerar como "carimbo presente"
                assinatura.signaturePolicy = signaturePolicy;
                assinatura.timestampDate = timestampDate;
                assinatura.signDateFull = signDateFull;
                return assinatura;
            }
            
            // With codes, the flag holds only when every code is CRL_NOT_ACCESS; without codes,
            // only when every error text mentions revogado or revoked. With neither it stays
            // false. Example: codes CRL_NOT_ACCESS and CERTIFICATE_CHAIN_FAILED give false and an
            // INVALIDA signature.
            boolean isOnlyRevokedCertificate = false;
            if (errorCodes != null && !errorCodes.isEmpty()) {
                isOnlyRevokedCertificate = true;
                for (org.galdanor.signer.policy.impl.cades.ValidationMessageCode code : errorCodes) {
                    if (code != org.galdanor.signer.policy.impl.cades.ValidationMessageCode.CRL_NOT_ACCESS) {
                        isOnlyRevokedCertificate = false;
                        break;
                    }
                }
            } else if (validatorErrors != null && validatorErrors.size() > 0) {
                // Fallback para API antiga
                isOnlyRevokedCertificate = true;
                for (String error : validatorErrors) {
                    if (!error.toLowerCase().contains("revogado") && !error.toLowerCase().contains("revoked")) {
                        isOnlyRevokedCertificate = false;
                        break;
                    }
                }
            }
            
            // Se NÃO for apenas certificado revogado, marcar como INVALIDA
            if (!isOnlyRevokedCertificate) {
                StatusValidacao status = StatusValidacao.INVALIDA;
                
                // Library errors are copied verbatim; a generic message is used only when there
                // are none.
                if (validatorErrors != null && !validatorErrors.isEmpty()) {
                    erros.addAll(validatorErrors);
                } else {
                    erros.add("Assinatura inválida ou corrompida.");
                }
                
                // This early return does not set observacoes, errorCodes, warningCodes or
                // explicacaoIndeterminacao.
                Assinatura assinatura = new Assinatura(nome, cpf, data, status, emissor, logoPath, erros.isEmpty() ? null : erros);
                assinatura.validade = validade;
                assinatura.hasTimestamp = hasTimestamp;
                assinatura.signaturePolicy = signaturePolicy;
                assinatura.timestampDate = timestampDate;
                assinatura.signDateFull = signDateFull;
                return assinatura;
            }
            
            // Se é apenas certificado revogado, continuar processamento normal
        }
        
        // These flags are collected from codes, error texts and warnings, and their combination
        // picks the status in the decision chain further down.
        boolean hasSHA1 = false;

        boolean hasAlteracaoDocumento = false;
        boolean hasNonICPBrasilError = false;
        boolean hasRevokedCertificate = false;
        boolean hasLcrAccessError = false;
        
        if (errorCodes != null) {
            for (org.galdanor.signer.policy.impl.cades.ValidationMessageCode code : errorCodes) {
                // CRL_NOT_ACCESS marks only missing LCR access. CERTIFICATE_CHAIN_FAILED counts as
                // an untrusted chain except when isNeoSigner or isGovBr holds. Other codes set
                // nothing in this loop.
                if (code == org.galdanor.signer.policy.impl.cades.ValidationMessageCode.CRL_NOT_ACCESS) {
                    hasLcrAccessError = true;
                    continue;
                }
                if (code == org.galdanor.signer.policy.impl.cades.ValidationMessageCode.CERTIFICATE_CHAIN_FAILED) {
                    if (!isNeoSigner && !isGovBr) {
                        hasNonICPBrasilError = true;
                    }
                    // Para NeoSigner/Gov.br com cadeia falha: não marcar hasNonICPBrasilError
                }
            }
        }
        if (validatorErrors != null) {
            for (String error : validatorErrors) {
                org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive norm = new org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive(error);
                
                if (!hasLcrAccessError && (norm.contains("nao foi possivel acessar a lcr") || norm.contains("endereco valido de lcr"))) {
                    hasLcrAccessError = true;
                }
                // Any error text that mentions revogado or revoked marks the certificate as
                // revoked.
                if (norm.contains("revogado") || norm.contains("revoked")) {
                    hasRevokedCertificate = true;
                }
                // Once the untrusted flag is set, these text checks are skipped. A text saying
                // there is no trusted chain is ignored when isNeoSigner or isGovBr holds, while an
                // explicit "not ICP-Brasil" text counts on every platform.
                if (!hasNonICPBrasilError) {
                    if (norm.contains("nao e icp-brasil") || norm.contains("nÃ£o Ã© icp-brasil") || 
                        norm.contains("nao e icp brasil") || norm.contains("nÃ£o Ã© icp brasil")) {
                        hasNonICPBrasilError = true;
                    } else if (norm.contains("nao pertence a nenhuma cadeia confiavel") || 
                               norm.contains("nÃ£o pertence a nenhuma cadeia confiÃ¡vel")) {
                        if (!isNeoSigner && !isGovBr) {
                            hasNonICPBrasilError = true;
                        }
                    }
                }
            }
        }
        
        // Fallback: se a cadeia de certificados não foi montada corretamente, cadeia incompleta
        if (!isChainComplete && !isNeoSigner && !isGovBr) {
            // A chain that does not end in a self-issued certificate, or no chain at all, counts
            // as untrusted unless isNeoSigner or isGovBr holds; that alone makes this method
            // return INVALIDA.
            hasNonICPBrasilError = true;
        }
        
        // Warning codes are consulted only when the list of warning texts is non-null.
        if (validatorWarnings != null) {
            if (warningCodes != null) {
                for (org.galdanor.signer.policy.impl.cades.ValidationMessageCode wCode : warningCodes) {
                    if (wCode == org.galdanor.signer.policy.impl.cades.ValidationMessageCode.CRL_NOT_ACCESS) {
                        hasLcrAccessError = true;
                    }
                }
            }
            for (String warning : validatorWarnings) {
                StringSemAcentoCaseInsensitive warningNorm = new StringSemAcentoCaseInsensitive(warning);
                // Mensagens sobre a própria LCR citam "revogados" sem indicar um certificado revogado
                boolean isLcrListMessage = warningNorm.contains("lista de certificados revogados")
                        || warningNorm.contains("endereco valido de lcr")
                        || warningNorm.contains("nao foi possivel acessar a lcr");
                // Example: a warning that mentions the "lista de certificados revogados" matches
                // revogado but is excluded, while "certificado revogado" sets the flag.
                if ((warningNorm.contains("revogado") || warningNorm.contains("revoked")) && !isLcrListMessage) {
                    hasRevokedCertificate = true;
                }
            }
        }
        
        // Consultar a revogação diretamente pelo certificado
        if (!hasRevokedCertificate && sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
            // Even without any revocation message, a revocation date that CertUtils finds for the
            // signer certificate marks it as revoked.
            X509Certificate cert = sigInfo.getChain().getFirst();
            Date revocationDate = CertUtils.getRevocationDateAsDate(cert);
            if (revocationDate != null) {
                hasRevokedCertificate = true;
            }
        }
        
        // Comparar a data do carimbo de tempo com a data de revogação
        boolean revokedBeforeSigning = false;
        // The timing can be decided only when both a revocation date and a parsable timestamp
        // exist; otherwise a revoked certificate leads to INDETERMINADA.
        boolean canDetermineRevocationTiming = false;
        Date comparisonDate = null;
        if (hasRevokedCertificate) {
            if (sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
                X509Certificate cert = sigInfo.getChain().getFirst();
                Date revocationDate = CertUtils.getRevocationDateAsDate(cert);
                Timestamp ts = sigInfo.getTimeStampSigner();
                if (ts != null) {
                    String tsString = ts.getTimeStamp();
                    if (tsString != null && !tsString.isEmpty()) {
                        try {
                            // The timestamp text is parsed with a Brazilian Portuguese locale, a
                            // three-letter month and a zone, first with milliseconds after a colon
                            // and then without; if both fail, the comparison date stays null.
                            SimpleDateFormat tsFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss:SSS z",
                                    new Locale("pt", "BR"));
                            comparisonDate = tsFormat.parse(tsString);
                        } catch (Exception e) {
                            try {
                                SimpleDateFormat tsFormatAlt = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z",
                                        new Locale("pt", "BR"));
                                comparisonDate = tsFormatAlt.parse(tsString);
                            } catch (Exception e2) {
                                comparisonDate = null;
                            }
                        }
                    }
                }
                if (revocationDate != null && comparisonDate != null) {
                    // revokedBeforeSigning is true when the stamp time is strictly later than the
                    // revocation. Revoked one day before the stamp gives true and INVALIDA;
                    // stamped before the revocation gives false and VALIDA.
                    boolean signatureAfterRevocation = comparisonDate.after(revocationDate);
                    revokedBeforeSigning = signatureAfterRevocation;
                    canDetermineRevocationTiming = true;
                } else {
                    canDetermineRevocationTiming = false;
                }
            } else {
                canDetermineRevocationTiming = false;
            }
        }
        
        StatusValidacao status;
        // Status precedence: an untrusted chain outranks revocation, which outranks missing LCR
        // access, which outranks warning analysis; a signature with none of these is VALIDA.
        if (hasNonICPBrasilError) {
            status = StatusValidacao.INVALIDA;
            if (validatorErrors != null && !validatorErrors.isEmpty()) {
                for (String error : validatorErrors) {
                    String mensagemFormatada = DateUtils.reformatarMensagemExpirado(error);
                    erros.add(mensagemFormatada);
                }
            } else {
                // Reached for an incomplete or untrusted chain when the library gave no error
                // text.
                erros.add("Cadeia de certificação incompleta ou não confiável para este ambiente.");
            }
        } else if (hasRevokedCertificate) {
            if (canDetermineRevocationTiming) {
                if (revokedBeforeSigning) {
                    status = StatusValidacao.INVALIDA;
                    // The displayed revocation date is the string form from CertUtils; when it is
                    // unavailable, a message without a date is used.
                    String revocationDate = null;
                    if (sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
                        X509Certificate cert = sigInfo.getChain().getFirst();
                        revocationDate = CertUtils.getRevocationDate(cert);
                    }
                    if (revocationDate != null) {
                        erros.add("Este certificado foi revogado em " + revocationDate +
                                ". A assinatura foi realizada APÓS a revogação, portanto é inválida.");
                    } else {
                        erros.add("Este certificado estava revogado no momento da assinatura, portanto é inválida.");
                    }
                } else {
                    status = StatusValidacao.VALIDA;
                }
            } else {
                // A revocation that cannot be placed in time makes the signature undetermined; the
                // message names the date when CertUtils can supply it.
                status = StatusValidacao.INDETERMINADA;
                String revocationDate = null;
                if (sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
                    X509Certificate cert = sigInfo.getChain().getFirst();
                    revocationDate = CertUtils.getRevocationDate(cert);
                }
                if (revocationDate != null) {
                    erros.add("Este certificado foi revogado em " + revocationDate +
                            ". Não foi possível determinar se a assinatura foi realizada antes ou depois da revogação.");
                } else {
                    erros.add("Este certificado está revogado. A data de revogação não pôde ser obtida (LCR inacessível). " +
                            "Não foi possível determinar se a assinatura foi realizada antes ou depois da revogação.");
                }
            }
        } else if (hasLcrAccessError) {
            // Para NeoSigner/Gov.br sem acesso à LCR, o status não é afetado
            if (!isNeoSigner && !isGovBr) {
                // The message mentions the LCR URL. gerarExplicacaoIndeterminacao and the LCR-only
                // checks match on that phrase, so rewording it changes their outcome.
                status = StatusValidacao.INDETERMINADA;
                erros.add("Não foi possível verificar o status de revogação: a URL da LCR (Lista de Certificados Revogados) " +
                        "não está presente no certificado. Não é possível confirmar se o certificado está válido ou foi revogado.");
            } else {
                // When isNeoSigner or isGovBr holds, missing LCR access alone yields VALIDA with
                // no error added.
                status = StatusValidacao.VALIDA;
            }
        } else if (validatorWarnings != null && !validatorWarnings.isEmpty()) {
            // Each warning goes into the first matching branch below, so the order matters: expiry
            // notes, document changes, LCR, chain, unrecognised timestamp or policy, timestamp
            // validity, other timestamp problems, the skipped attribute, policy, weak algorithm,
            // then plain observations. Any critical warning makes the status INDETERMINADA.
            boolean hasCriticalWarning = false;
            // Each of these code flags forces its branch for one warning only, and is cleared once
            // that branch has run.
            boolean hasLcrWarningCode = warningCodes != null && warningCodes.contains(org.galdanor.signer.policy.impl.cades.ValidationMessageCode.CRL_NOT_ACCESS);
            boolean hasPolicyNotFoundCode = warningCodes != null && warningCodes.contains(org.galdanor.signer.policy.impl.cades.ValidationMessageCode.POLICY_NOT_FOUND);
            boolean hasTimestampFailedCode = warningCodes != null && warningCodes.contains(org.galdanor.signer.policy.impl.cades.ValidationMessageCode.TIMESTAMP_VALIDATION_FAILED);
            boolean hasSignedAttrTableNotFoundCode = warningCodes != null && warningCodes.contains(org.galdanor.signer.policy.impl.cades.ValidationMessageCode.SIGNED_ATTRIBUTE_TABLE_NOT_FOUND);
            for (String warning : validatorWarnings) {
                org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive warningNorm = new org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive(warning);
                
                // Expiry notes that also say the certificate was valid at signing time, or that
                // the timestamp preserves the signature, stay observations and never affect the
                // status.
                if (warningNorm.contains("atualmente expirado") && warningNorm.contains("valido no momento")) {
                    observacoesSet.add(warning);
                    continue;
                }
                if (warningNorm.contains("expirado") && warningNorm.contains("carimbo de tempo preserva")) {
                    observacoesSet.add(warning);
                    continue;
                }
                
                // Other expiry texts that are not about a timestamp become observations; they
                // matter later only when there is no timestamp.
                if (warningNorm.contains("fora da data de validade") || 
                         (warningNorm.contains("expirado") && !warningNorm.contains("carimbo") && !warningNorm.contains("timestamp"))) {
                    
                    String mensagemFormatada = DateUtils.reformatarMensagemExpirado(warning);
                    observacoesSet.add(mensagemFormatada);
                }
                else if (warningNorm.contains("modificacao incremental") || warningNorm.contains("alteracao")) {
                    // A warning about incremental modification or any alteracao makes the
                    // signature INVALIDA at the end, overriding every other outcome.
                    hasAlteracaoDocumento = true;
                    erros.add(warning);
                }
                else if (hasLcrWarningCode || warningNorm.contains("crl") || warningNorm.contains("lcr") || warningNorm.contains("certificados revogados") || warningNorm.contains("timeout")) {
                    // Para NeoSigner/Gov.br sem acesso à LCR, é apenas observação, não status.
                    // Porém timeout de rede pode impedir o acesso à LCR mesmo em assinaturas Gov.br.
                    if ((isNeoSigner || isGovBr) && !warningNorm.contains("timeout") && 
                        (hasLcrWarningCode || warningNorm.contains("endereco valido de lcr") || 
                         warningNorm.contains("nao foi possivel acessar a lcr") || 
                         warningNorm.contains("nao foi possivel recuperar um endereco valido de lcr"))) {
                        // When isNeoSigner or isGovBr holds, an LCR-access warning that does not
                        // mention a timeout is dropped without trace; a timeout, or any LCR
                        // warning on other platforms, is critical.
                        logger.debug((isNeoSigner ? "NeoSigner" : "Gov.br") + " + sem LCR (warning) - classificado como OBSERVAÇÃO");
                        // NÃO adiciona em erros
                    } else {
                        hasCriticalWarning = true;
                        erros.add(warning);
                    }
                    // Clearing the code flag means a CRL_NOT_ACCESS code pushes only the first
                    // warning into this branch; later warnings are classified by their own text.
                    hasLcrWarningCode = false;
                }
                else if (warningNorm.contains("cadeia") || warningNorm.contains("conectividade")) {
                    // Setting hasNonICPBrasilError here no longer changes the status, which the
                    // chain above already chose; the warning counts as critical instead.
                    hasNonICPBrasilError = true;
                    hasCriticalWarning = true;
                    erros.add(warning);
                }
                else if (hasTimestampFailedCode || (warningNorm.contains("autoridade") && 
                        (warningNorm.contains("carimbo") || warningNorm.contains("timestamp")) && 
                        warningNorm.contains("confiavel"))
                        || (hasPolicyNotFoundCode && !warningNorm.contains("1.2.840.113549.1.9.16.2.15"))
                        || (warningNorm.contains("nao foi encontrada a politica") && warningNorm.contains("lista do componente")
                            && !warningNorm.contains("1.2.840.113549.1.9.16.2.15"))) {
                    // Carimbo de tempo ou política não reconhecidos: assinatura tratada como AD-RB
                    hasTimestamp = false;
                    // A timestamp or policy the validator did not recognise drops hasTimestamp.
                    // The explanatory observation is added only when neither isNeoSigner nor
                    // isGovBr holds.
                    if (!isNeoSigner && !isGovBr) {
                        observacoesSet.add("O serviço de carimbo de tempo não está em conformidade com as normas da ICP-Brasil e, por esse motivo, não foi reconhecido. A assinatura foi tratada como Referência Básica (AD-RB)");
                    }
                    hasTimestampFailedCode = false;
                    hasPolicyNotFoundCode = false;
                }
                else if ((warningNorm.contains("carimbo de tempo") || (warningNorm.contains("timestamp") && !warningNorm.contains("1.2.840.113549.1.9.16.2.15"))) && warningNorm.contains("validade")) {
                    // The fixed text contains "carimbo de tempo expirou", which the observation
                    // scan below turns into INDETERMINADA.
                    observacoesSet.add("O certificado do carimbo de tempo expirou, mas a assinatura foi feita quando era válido");
                }
                else if (warningNorm.contains("carimbo de tempo") || (warningNorm.contains("timestamp") && !warningNorm.contains("1.2.840.113549.1.9.16.2.15"))) {
                    // Any other timestamp warning is critical.
                    hasCriticalWarning = true;
                    erros.add(warning);
                }
                else if (warningNorm.contains("1.2.840.113549.1.9.16.2.15")) {
                    // Warnings that contain this OID are dropped entirely, becoming neither an
                    // error nor an observation.
                    continue; // Pular atributo específico que causa erro (não relacionado a assinatura)
                }
                else if (warningNorm.contains("politica")) {
                    // Policy warnings not caught by the unrecognised-policy branch above are
                    // critical.
                    hasCriticalWarning = true;
                    erros.add(warning);
                }
                else if (warningNorm.contains("sha-1") || (warningNorm.contains("algoritmo") && warningNorm.contains("fraco"))) {
                    // A SHA-1 or weak-algorithm warning is replaced by a fixed message. hasSHA1
                    // later forces INDETERMINADA, but the warning is not counted as critical here.
                    hasSHA1 = true;
                    erros.add("Algoritmo SHA-1 não é permitido pela ICP-Brasil desde 2011. " +
                                 "A Infraestrutura de Chaves Públicas Brasileira exige no mínimo SHA-256 " +
                                 "para garantir a segurança das assinaturas digitais.");
                }
                else {
                    // Anything unmatched is kept as an observation and has no effect on the
                    // status.
                    observacoesSet.add(warning);
                }
            }
            
            // Calcular status baseado em erros críticos (independente do NeoSigner)
            // CRL_NOT_ACCESS para NeoSigner/Gov.br não foi contabilizado como erro no loop acima
            status = hasCriticalWarning ? StatusValidacao.INDETERMINADA : StatusValidacao.VALIDA;
            
            // Se certificado expirou e não tem carimbo de tempo:
            // Certificado expirado afeta negativamente qualquer assinatura (Gov.br ou ICP-Brasil)
            // pois não é possivel confirmar se era válido no momento da assinatura.
            boolean certificadoExpirado = false;
            // This scan uses case-sensitive String.contains on the stored observations, so a
            // formatted expiry message counts only if it contains one of these exact phrases.
            for (String obs : observacoesSet) {
                if (obs.contains("Certificado expirado") || obs.contains("fora da data de validade")) {
                    certificadoExpirado = true;
                    break;
                }
            }
            // An expired certificate without a usable timestamp is undetermined; only the first
            // matching observation is removed and replaced by a fixed error. hasTimestamp here
            // already reflects any reset made in the loop.
            if (certificadoExpirado && !hasTimestamp) {
                status = StatusValidacao.INDETERMINADA;
                // Mover de observações para erros
                for (String obs : new ArrayList<>(observacoesSet)) {
                    if (obs.contains("Certificado expirado") || obs.contains("fora da data de validade")) {
                        observacoesSet.remove(obs);
                        erros.add("Certificado expirado. Não é possível determinar se a assinatura " +
                                 "foi feita antes da expiração sem um carimbo de tempo válido.");
                        break;
                    }
                }
            }
            
            boolean tsaInvalida = false;
            // tsaInvalida becomes true only if the loop added the non-conformity observation,
            // which happens only when neither isNeoSigner nor isGovBr holds; it stops the
            // timestamp suffix being appended to the date sentence.
            for (String obs : observacoesSet) {
                if (obs.contains("O serviço de carimbo de tempo não está em conformidade com as normas da ICP-Brasil")) {
                    hasTimestamp = false;
                    tsaInvalida = true;
                } else if (obs.contains("Carimbo de tempo fora da validade") || 
                    obs.contains("carimbo de tempo expirou")) {
                    status = StatusValidacao.INDETERMINADA;
                }
            }

            if (!tsaInvalida && timestampInfo != null) {
                data += timestampInfo;
            }
        } else {
            // With no untrusted chain, revocation, LCR problem or warning, the signature is
            // VALIDA, and the timestamp suffix is appended when one was prepared.
            status = StatusValidacao.VALIDA;
            if (timestampInfo != null) {
                data += timestampInfo;
            }
        }

        // The SHA-1 rule is applied after the decision chain, so it overrides VALIDA. The change
        // rule after it takes precedence again, so a signature with both findings ends INVALIDA.
        if (hasSHA1) {
            status = StatusValidacao.INDETERMINADA;
        }
        
        // Alterações no documento (após assinatura) causam INVALIDA
        if (hasAlteracaoDocumento) {
            status = StatusValidacao.INVALIDA;
        }


        
        // Empty errors and observations are stored as null, not as empty lists; code elsewhere in
        // this class checks for null before using them.
        Assinatura assinatura = new Assinatura(nome, cpf, data, status, emissor, logoPath, erros.isEmpty() ? null : erros);
        assinatura.validade = validade;
        assinatura.observacoes = observacoesSet.isEmpty() ? null : new LinkedList<>(observacoesSet);
        assinatura.hasTimestamp = hasTimestamp; 
        assinatura.signaturePolicy = signaturePolicy;
        assinatura.timestampDate = timestampDate;
        assinatura.signDateFull = signDateFull;
        // Codes are copied into new lists so that isIndeterminadoApenasLCR can inspect them later;
        // each is null when empty.
        assinatura.errorCodes = (errorCodes != null && !errorCodes.isEmpty()) ? new ArrayList<>(errorCodes) : null;
        assinatura.warningCodes = (warningCodes != null && !warningCodes.isEmpty()) ? new ArrayList<>(warningCodes) : null;
        
        // Se a assinatura é VÁLIDA e tem timestamp, verificar se o certificado está revogado
        // e adicionar observação explicativa — independente de CRL ter sido acessível ou não.
        if (status == StatusValidacao.VALIDA && hasTimestamp &&
                sigInfo.getChain() != null && !sigInfo.getChain().isEmpty()) {
            // A VALIDA signature with a timestamp whose certificate is revoked gets an observation
            // explaining why it still counts. The set keeps earlier observations first and ignores
            // a duplicate text, and the list is rebuilt from it.
            X509Certificate cert = sigInfo.getChain().getFirst();
            try {
                Date revDate = CertUtils.getRevocationDateAsDate(cert);
                if (revDate != null) {
                    // Certificado REVOGADO — assinatura antes da revogação, portanto válida
                    String revDateStr = CertUtils.getRevocationDate(cert);
                    String obs = revDateStr != null
                        ? "O certificado está revogado desde " + revDateStr +
                          ", porém a assinatura foi realizada ANTES da revogação. O carimbo de tempo comprova que a assinatura é válida."
                        : "O certificado está revogado, porém a assinatura foi realizada antes da revogação. O carimbo de tempo comprova que a assinatura é válida.";
                    observacoesSet.add(obs);
                    assinatura.observacoes = new LinkedList<>(observacoesSet);
                } else if (hasRevokedCertificate) {
                    // Erro de revogação detectado mas data desconhecida (CRL inacessível)
                    // Mesma observação — timestamp antes da revogação, independente da data exata
                    String obs = "O certificado está revogado (data de revogação não disponível — LCR inacessível)" +
                        ", porém a assinatura foi realizada ANTES da revogação. O carimbo de tempo comprova que a assinatura é válida.";
                    // Reached when the revoked flag came from texts or codes but CertUtils
                    // returned no date.
                    observacoesSet.add(obs);
                    assinatura.observacoes = new LinkedList<>(observacoesSet);
                }
            } catch (Exception e) {
                // Ignorar silenciosamente
            }
        }
        
        // Gerar explicação detalhada se status for INDETERMINADA
        if (status == StatusValidacao.INDETERMINADA) {
            // The explanation is derived from the first error only, so the order in which errors
            // were added decides which explanation appears.
            assinatura.explicacaoIndeterminacao = gerarExplicacaoIndeterminacao(
                erros, hasTimestamp, timestampDate
            );
        }
        
        return assinatura;
    }
    
    /**
     * Gera explicação detalhada em linguagem simples para status INDETERMINADA
     */
    private String gerarExplicacaoIndeterminacao(List<String> erros, boolean hasTimestamp, String timestampDate) {
        // Picks a plain-language explanation from the first error only. Checks run in a fixed
        // order, the first match wins, and when nothing matches the first error itself is
        // returned. Example: the message added for missing LCR access contains "url da lcr" and
        // gets the missing-URL explanation, even though it also mentions revogado.
        if (erros == null || erros.isEmpty()) {
            return "Não foi possível determinar a validade da assinatura.";
        }
        
        // toLowerCase keeps accents, so phrases such as "endereço válido" are written with accents
        // in the checks below.
        String primeiroErro = erros.get(0).toLowerCase();
        
        // 0. CERTIFICADO NÃO ICP-BRASIL
        if (primeiroErro.contains("assinatura desconhecida")) {
            return "O certificado usado não pertence à Infraestrutura de Chaves Públicas " +
                   "Brasileira (ICP-Brasil). Não é possível validar automaticamente " +
                   "assinaturas feitas com certificados de outras autoridades certificadoras.";
        }
        
        // 1. LCR INACESSÍVEL (sem URL no certificado)
        // Checar ANTES de "revogado" pois mensagens contêm o termo de passagem
        if (primeiroErro.contains("url da lcr") ||
            (primeiroErro.contains("endereço válido") && (primeiroErro.contains("lcr") || primeiroErro.contains("crl"))) ||
            (primeiroErro.contains("presente no certificado") && (primeiroErro.contains("lcr") || primeiroErro.contains("crl")))) {
            return "O certificado não possui a URL da LCR (Lista de Certificados Revogados). " +
                   "Sem acesso à lista de revogação, não é possível verificar se " +
                   "o certificado continua válido. Esta é uma limitação do próprio certificado emitido.";
        }
        
        // 2. CERTIFICADO REVOGADO
        if (primeiroErro.contains("revogado")) {
            // With a timestamp, the explanation appends the stamp date when it is known, so the
            // reader can compare it with a revocation date obtained elsewhere; without a
            // timestamp, it recommends stamped policies.
            if (hasTimestamp) {
                // Assinatura com timestamp válido: mostrar data do carimbo para ajudar a comparar
                String tsInfo = (timestampDate != null && !timestampDate.isEmpty())
                    ? "\n\nData do carimbo de tempo da assinatura: " + timestampDate + "."
                    : "";
                return "O certificado foi revogado pela autoridade certificadora.\n\n" +
                       "Embora exista carimbo de tempo na assinatura, não foi possível obter a data de revogação para determinar se a assinatura foi realizada antes ou depois da revogação." +
                       tsInfo +
                       "\n\nConsulte a Autoridade Certificadora para obter a data exata de revogação " +
                       "e compare com a data do carimbo de tempo acima.";
            } else {
                return "O certificado foi revogado pela autoridade certificadora, mas não há carimbo de tempo (timestamp) que comprove quando a assinatura foi feita.\n\n" +
                       "Portanto, não é possível determinar se a assinatura foi realizada antes ou depois da revogação.\n\n" +
                       "Para garantir a validade futura, utilize sempre políticas de assinatura com carimbo de tempo (AD-RT, AD-RC ou AD-RA).";
            }
        }
        
        // 3. PROBLEMA DE CONECTIVIDADE COM CRL
        if ((primeiroErro.contains("crl") || primeiroErro.contains("lcr") || 
             primeiroErro.contains("timeout") || primeiroErro.contains("conectar")) &&
            !primeiroErro.contains("revogado") && !primeiroErro.contains("endereço válido")) {
            // Texts that mention revocation or a valid LCR address are excluded, so they never
            // reach this generic connectivity message.
            return "Não foi possível conectar ao servidor CRL para verificar se o certificado foi revogado. A assinatura pode estar válida, mas não conseguimos confirmar.";
        }
        
        // 4. POLÍTICA DE ASSINATURA DESCONHECIDA
        if (primeiroErro.contains("política") || primeiroErro.contains("politica")) {
            return "A política de assinatura usada não é reconhecida pelo validador. A assinatura pode ser válida, mas não conseguimos validar segundo as regras conhecidas.";
        }
        
        // 5. CARIMBO DE TEMPO EXPIRADO
        if (primeiroErro.contains("carimbo de tempo") && primeiroErro.contains("validade")) {
            return "O certificado da autoridade de carimbo de tempo (TSA) expirou. " +
                   "A assinatura foi feita quando a TSA era válida, mas não podemos " +
                   "confirmar a data com certeza absoluta.";
        }
        
        // 6. AUTORIDADE DO TIMESTAMP DESCONHECIDA
        if (primeiroErro.contains("autoridade") && primeiroErro.contains("carimbo")) {
            return "A autoridade emissora do carimbo de tempo não está na lista de " +
                   "confiança. O timestamp pode ser genuíno, mas não podemos validá-lo.";
        }
        
        // 7. CADEIA DO CERTIFICADO INCOMPLETA
        if (primeiroErro.contains("cadeia") || primeiroErro.contains("autoridades")) {
            return "Não foi possível recuperar a cadeia completa de certificação até " +
                   "a raiz ICP-Brasil. Isso pode ser um problema temporário de rede " +
                   "ou certificados intermediários ausentes.";
        }
        
        // 8. ALGORITMO SHA-1 (FRACO)
        if (primeiroErro.contains("algoritmo") || primeiroErro.contains("sha-1") || 
            primeiroErro.contains("fraco")) {
            // Reached only when no earlier check matched. Example: the fixed SHA-1 message, when
            // it is the first error, contains none of the earlier phrases but does contain
            // "algoritmo", so it lands here.
            return "A assinatura usa um algoritmo criptográfico considerado fraco (ex: SHA-1). " +
                   "A assinatura é tecnicamente válida, mas não é mais recomendado seu uso.";
        }
        
        // 9. ALTERAÇÕES NO DOCUMENTO
        if (primeiroErro.contains("modificação incremental") || primeiroErro.contains("alteração")) {
            // Reached only when no earlier check matched, for example a document-change text that
            // contains none of the preceding phrases.
            return "Foi detectada uma modificação no documento após a assinatura. Isso pode " +
                   "ser uma alteração permitida (ex: adição de assinatura) ou não autorizada.";
        }
        
        // 10. FALLBACK: retorna o primeiro erro original
        return erros.get(0);
    }

    
    /**
     * Test hook. Building the adapter already converts the result once inside the constructor; the
     * returned Assinatura comes from a second, independent call. It is package-private.
     */
    static Assinatura convertSignatureForTest(SignatureInformations sigInfo) {
        List<SignatureInformations> list = new ArrayList<>();
        list.add(sigInfo);
        ScreenVerifyPdfAdapter adapter = new ScreenVerifyPdfAdapter(list, "test.pdf");
        return adapter.convertSignature(sigInfo);
    }
    
    /**
     * Recalcula o status geral após ajustes de plataforma/selo nas assinaturas.
     */
    private void recalcularStatusGeral() {
        // Applies the same worst-status-wins rule as the constructors to the current per-signature
        // statuses. It ignores the alerts and any network override, which the caller must apply
        // again.
        boolean hasInvalid = false;
        boolean hasIndeterminate = false;
        for (Assinatura ass : assinaturas) {
            if (ass.status == StatusValidacao.INVALIDA) {
                hasInvalid = true;
            } else if (ass.status == StatusValidacao.INDETERMINADA) {
                hasIndeterminate = true;
            }
        }
        if (hasInvalid) {
            this.statusGeral = StatusValidacao.INVALIDA;
        } else if (hasIndeterminate) {
            this.statusGeral = StatusValidacao.INDETERMINADA;
        } else {
            this.statusGeral = StatusValidacao.VALIDA;
        }
    }
    
    /**
     * Adds platform and certificate-type display data to each signature and may relax statuses: on
     * the NEOSIGNER and GOV_BR platforms, an INDETERMINADA or INVALIDA status caused only by LCR
     * or chain problems becomes VALIDA. A signature without a map entry is left unchanged. It must
     * run before recalcularStatusGeral so the overall status reflects these changes.
     */
    private void applyCertificateTypeInfo() {
        if (certTypeInfo == null || certTypeInfo.isEmpty()) {
            return;
        }
        
        int index = 1;
        for (Assinatura ass : assinaturas) {
            // Keys are positions starting at 1 in assinaturas order, so the map must number
            // signatures in that same order.
            SignatureInfo info = certTypeInfo.get(index);
            if (info != null) {
                // Atualizar ícone e tipo de certificado
                SignaturePlatform platform = info.getPlatform();
                boolean isQualifiedICP = false;
                List<CertificateType> certTypes = info.getCertificateTypes();
                if (!certTypes.isEmpty() && certTypes.get(0) == CertificateType.ICP_BRASIL) {
                    isQualifiedICP = true;
                }
                
                // Definir ícone e nome da plataforma
                switch (platform) {
                    case NEOSIGNER:
                        ass.platformIconPath = "images/verify-screen/neo-signer.png";
                        ass.platformName = "Neosigner";
                        // Plataforma NeoSigner: LCR inacessível é apenas observação, não status.
                        if ((ass.status == StatusValidacao.INDETERMINADA ||
                             ass.status == StatusValidacao.INVALIDA) &&
                            isIndeterminadoApenasLCR(ass)) {
                            // An INVALIDA or INDETERMINADA signature whose errors are all LCR or
                            // chain related, or which has no errors, becomes VALIDA; its
                            // explanation is cleared and the matching errors are removed.
                            ass.status = StatusValidacao.VALIDA;
                            ass.explicacaoIndeterminacao = null;
                            moverErroLCRparaObservacao(ass);
                            logger.debug("NeoSigner + sem LCR → VALIDA");
                        }
                        break;
                    case ASSINADOR_SERPRO:
                        ass.platformIconPath = "images/verify-screen/logo-assinador-serpro.png";
                        ass.platformName = "Assinador Serpro";
                        break;
                    case SERPRO_ID:
                        ass.platformIconPath = "images/verify-screen/logo_serproid.png";
                        ass.platformName = "SerproID";
                        break;
                    case GOV_BR:
                        ass.platformIconPath = "images/verify-screen/gov-br.png";
                        ass.platformName = "Gov.br";
                        // Gov.br: LCR inacessível é apenas observação, não status
                        if ((ass.status == StatusValidacao.INDETERMINADA ||
                             ass.status == StatusValidacao.INVALIDA) &&
                            isIndeterminadoApenasLCR(ass)) {
                            ass.status = StatusValidacao.VALIDA;
                            ass.explicacaoIndeterminacao = null;
                            moverErroLCRparaObservacao(ass);
                            logger.debug("Gov.br + sem LCR → VALIDA");
                        }
                        break;
                    case DOCUSIGN:
                        ass.platformIconPath = null;
                        ass.platformName = "DocuSign";
                        break;
                    default:
                        break;
                }
                
                // Identificar tipo de certificado conforme regras de negócio
                certTypes = info.getCertificateTypes();
                // The first listed type wins unless SELO_ELETRONICO appears anywhere in the list;
                // for example, types ICP_BRASIL then SELO_ELETRONICO are shown as a seal.
                if (!certTypes.isEmpty()) {
                    // Priorizar SELO_ELETRONICO sobre ICP_BRASIL
                    CertificateType certType = certTypes.get(0);
                    for (CertificateType t : certTypes) {
                        if (t == CertificateType.SELO_ELETRONICO) {
                            certType = t;
                            break;
                        }
                    }
                    
                    switch (certType) {
                        case ICP_BRASIL:
                            // ICP-Brasil + NeoSigner + AD-RT/AD-RC/AD-RA: exibir a data do carimbo de tempo
                            // ICP-Brasil comum → não exibir tipo de certificado
                            ass.certTypeIconPath = "images/verify-screen/icp-brasil.png";
                            // An ICP-Brasil signature gets the full stamp-date line only on the
                            // NEOSIGNER platform with a timestamp or an RT, RC or RA policy;
                            // otherwise the type name is blanked so no type text shows.
                            if (platform == SignaturePlatform.NEOSIGNER && isAdvancedPolicyForAss(ass)) {
                                // The full signing date stands in when no timestamp date was
                                // found.
                                if (ass.timestampDate == null && ass.signDateFull != null) {
                                    ass.timestampDate = ass.signDateFull;
                                }
                                if (ass.timestampDate != null && !ass.timestampDate.isEmpty()) {
                                    ass.dataCompleta = "Assinatura realizada em " + ass.timestampDate;
                                }
                            } else {
                                ass.certTypeName = ""; // suprimir exibição do tipo de certificado
                            }
                            break;
                        case SELO_ELETRONICO:
                            // Exibir efetivamente o tipo "Selo eletrônico"
                            ass.certTypeIconPath = "images/verify-screen/icp-brasil.png";
                            ass.certTypeName = "Selo eletrônico";
                            ass.isSeloEletronico = true;
                            break;
                        case GOV_BR:
                            // Regra de negócio: Gov.br válido → "Assinatura eletrônica válida"
                            if (ass.status == StatusValidacao.VALIDA) {
                                // The valid label is set only when the status is already VALIDA,
                                // which is checked after the platform relaxation earlier in this
                                // same iteration.
                                ass.certTypeName = "Assinatura eletrônica válida";
                                if (ass.timestampDate == null && ass.signDateFull != null) {
                                    ass.timestampDate = ass.signDateFull;
                                }
                            }
                            break;
                        case NEOSIGNER:
                            // Usar a data da assinatura quando não há data de carimbo de tempo
                            if (ass.timestampDate == null && ass.signDateFull != null) {
                                ass.timestampDate = ass.signDateFull;
                            }
                            if (ass.timestampDate != null && !ass.timestampDate.isEmpty()) {
                                ass.dataCompleta = "Assinatura realizada em " + ass.timestampDate;
                            }
                            // Garantir que a plataforma seja exibida como Neosigner (não Assinador SERPRO)
                            if (ass.platformIconPath == null || ass.platformIconPath.contains("logo-assinador-serpro")) {
                                // When no platform icon was set, or the icon is the one from the
                                // ASSINADOR_SERPRO case, the NEOSIGNER certificate type overrides
                                // the platform icon and name.
                                ass.platformIconPath = "images/verify-screen/neo-signer.png";
                                ass.platformName = "Neosigner";
                            }
                            break;
                        default:
                            // Só exibir "Assinatura eletrônica válida" se a plataforma foi identificada
                            if (platform != SignaturePlatform.UNKNOWN) {
                                // For any other type, an identified platform gets the valid label
                                // only when the status is VALIDA, while an UNKNOWN platform shows
                                // the unknown-type label whatever the status.
                                if (ass.status == StatusValidacao.VALIDA) {
                                    ass.certTypeName = "Assinatura eletrônica válida";
                                }
                            } else {
                                ass.certTypeName = "Tipo desconhecido";
                            }
                            break;
                    }
                }
            }
            // The index advances for every signature, including those without an entry, which
            // keeps the positions aligned.
            index++;
        }
    }
    
    /** Verifica se a assinatura usa política avançada (hasTimestamp=true OU AD-RT/RC/RA). */
    private boolean isAdvancedPolicyForAss(Assinatura ass) {
        // A timestamp counts as advanced on its own. Otherwise the policy name is checked for RT,
        // RC or RA in underscore or hyphen form; for example "PA_PAdES_AD_RT_v1_1.der" matches
        // ad_rt.
        if (ass.hasTimestamp) return true; // Assinatura com timestamp válido = pelo menos AD-RT
        if (ass.signaturePolicy == null) return false;
        String pol = ass.signaturePolicy.toLowerCase();
        return pol.contains("ad_rt") || pol.contains("ad-rt")
            || pol.contains("ad_rc") || pol.contains("ad-rc")
            || pol.contains("ad_ra") || pol.contains("ad-ra");
    }
    
    /**
     * Verifica se o status INDETERMINADA/INVALIDA é causado exclusivamente por
     * questões de LCR/conectividade ou cadeia não confiável — aplicável a NeoSigner e Gov.br.
     */
    private boolean isIndeterminadoApenasLCR(Assinatura ass) {
        // A signature with no errors counts as LCR-only, which lets applyCertificateTypeInfo mark
        // it VALIDA.
        if (ass.erros == null || ass.erros.isEmpty()) {
            return true;
        }
        
        // Usar códigos de enum quando disponíveis
        if (ass.errorCodes != null && !ass.errorCodes.isEmpty()) {
            // Any code other than these two rejects at once; codes that pass still require every
            // error text to match below.
            for (org.galdanor.signer.policy.impl.cades.ValidationMessageCode code : ass.errorCodes) {
                if (code != org.galdanor.signer.policy.impl.cades.ValidationMessageCode.CRL_NOT_ACCESS &&
                    code != org.galdanor.signer.policy.impl.cades.ValidationMessageCode.CERTIFICATE_CHAIN_FAILED) {
                    return false; // Erro crítico real, não apenas LCR/cadeia
                }
            }
            // Todos os códigos são apenas CRL_NOT_ACCESS ou CERTIFICATE_CHAIN_FAILED; verificar também as mensagens
        }
        
        // Fallback: análise do texto das mensagens
        for (String erro : ass.erros) {
            org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive errNorm =
                new org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive(erro);
            // Every error must contain one of these six phrases, and moverErroLCRparaObservacao
            // uses the same list, so the two must change together. Example: the error from the
            // missing-LCR-access branch passes, while the SHA-1 message fails.
            if (!errNorm.contains("url da lcr") &&
                !errNorm.contains("endereco valido de lcr") &&
                !errNorm.contains("nao foi possivel acessar a lcr") &&
                !errNorm.contains("nao foi possivel verificar o status de revogacao") &&
                !errNorm.contains("nao pertence a nenhuma cadeia confiavel") &&
                !errNorm.contains("nao ha acesso internet")) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Remove das listas de erros as mensagens relacionadas a LCR/revogação inacessível,
     * pois não devem mais impactar o status geral.
     */
    private void moverErroLCRparaObservacao(Assinatura ass) {
        if (ass.erros == null) return;
        Iterator<String> it = ass.erros.iterator();
        while (it.hasNext()) {
            String erro = it.next();
            org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive errNorm =
                new org.galdanor.signer.serpro.desktop.utils.StringSemAcentoCaseInsensitive(erro);
            // When called after isIndeterminadoApenasLCR returned true, every error matches these
            // phrases, so the list ends up empty.
            if (errNorm.contains("url da lcr") ||
                errNorm.contains("endereco valido de lcr") ||
                errNorm.contains("nao foi possivel acessar a lcr") ||
                errNorm.contains("nao foi possivel verificar o status de revogacao") ||
                errNorm.contains("nao pertence a nenhuma cadeia confiavel") ||
                errNorm.contains("nao ha acesso internet")) {
                // Apenas remover de erros (não é adicionado às observações)
                it.remove();
            }
        }
        // An emptied list is set to null, following the same convention as convertSignature.
        if (ass.erros.isEmpty()) {
            ass.erros = null;
        }
    }

    public void showScreen() {
        // The screen receives the adapter's own status, info and list objects; alertasGerais and
        // pdfFilePath are not passed to it.
        ScreenVerifyPdf screen = new ScreenVerifyPdf(statusGeral, infoDocumento, assinaturas);
        screen.setVisible(true);
       
        // The focus requests are queued on the Swing event thread after the window is made
        // visible; on Windows the frame is also set to NORMAL state and brought to the front a
        // second time.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                screen.toFront();
                screen.requestFocus();
                if (OSUtils.isWindows()) {
                    screen.setState(JFrame.NORMAL);
                    screen.toFront();
                    screen.requestFocus();
                }
            }
        });
    }

    public ScreenVerifyPdf createScreen() {
        // Builds the same screen as showScreen but neither shows it nor requests focus.
        return new ScreenVerifyPdf(statusGeral, infoDocumento, assinaturas);
    }

    /**
     * The getters return the internal objects themselves, so changes made through them are seen by
     * screens created later.
     */
    public StatusValidacao getStatusGeral() { return statusGeral; }
    public InfoDocumento getInfoDocumento() { return infoDocumento; }
    public List<Assinatura> getAssinaturas() { return assinaturas; }
    public List<String> getAlertasGerais() { return alertasGerais; }
    
}
