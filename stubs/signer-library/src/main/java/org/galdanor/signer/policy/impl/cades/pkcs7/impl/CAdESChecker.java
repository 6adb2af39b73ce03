/*
 * Stand-in for the outside signer library (see README.md, "Stand-ins"): CAdES verifier. A signature that doesn't match
 * its content (or digest) gives null; otherwise one SignatureInformations per signer with its chain, signing time,
 * policy, timestamp, and the errors and warnings on trust, validity, CRL, policy and timestamp.
 */
package org.galdanor.signer.policy.impl.cades.pkcs7.impl;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.crl.CRLValidator;
import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.AttachedContentValidation;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.SignaturePolicy;
import org.galdanor.signer.policy.impl.cades.ValidationMessageCode;
import org.galdanor.signer.timestamp.TimeStampClient;
import org.galdanor.signer.timestamp.Timestamp;

public class CAdESChecker {

    public List<SignatureInformations> checkAttachedSignature(byte[] cms) {
        return check(parse(null, cms));
    }

    public List<SignatureInformations> checkDetachedSignature(byte[] content, byte[] cms) {
        return check(parse(content, cms));
    }

    public List<SignatureInformations> checkSignatureByHash(byte[] digest, byte[] cms) {
        return checkSignatureByHash(null, digest, cms);
    }

    /** The digest of the signed content; without an algorithm OID, the signer's digest algorithm is assumed. */
    public List<SignatureInformations> checkSignatureByHash(String hashAlgorithmOID, byte[] digest, byte[] cms) {
        String oid = hashAlgorithmOID != null ? hashAlgorithmOID
                : parse(null, cms).getSignerInfos().getSigners().iterator().next().getDigestAlgOID();
        try {
            return check(new CMSSignedData(Collections.singletonMap(new ASN1ObjectIdentifier(oid), digest), cms));
        } catch (CMSException e) {
            throw new IllegalArgumentException("Assinatura em formato inválido: " + e.getMessage(), e);
        }
    }

    /** The content inside an attached CMS (null when detached); with validate, an invalid signature is refused. */
    public AttachedContentValidation getAttached(byte[] cms, boolean validate) {
        CMSSignedData signedData = parse(null, cms);
        if (validate && checkAttachedSignature(cms) == null) {
            throw new IllegalArgumentException("Assinatura inválida");
        }
        return new AttachedContentValidation(signedData.getSignedContent() == null ? null : (byte[]) signedData.getSignedContent().getContent());
    }

    private static CMSSignedData parse(byte[] content, byte[] cms) {
        try {
            return content == null ? new CMSSignedData(cms) : new CMSSignedData(new CMSProcessableByteArray(content), cms);
        } catch (CMSException | RuntimeException e) {
            throw new IllegalArgumentException("Assinatura em formato inválido: " + e.getMessage(), e);
        }
    }

    List<SignatureInformations> check(CMSSignedData signedData) {
        List<SignatureInformations> result = new ArrayList<>();
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
                certificates.add(new JcaX509CertificateConverter().getCertificate(holder));
            }
            for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
                X509Certificate certificate = certificates.stream().filter(c -> signer.getSID().match(holder(c))).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("O certificado do assinante não está na assinatura"));
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate.getPublicKey()))) {
                    return null;
                }
                result.add(informations(signer, certificate, certificates));
            }
        } catch (CMSSignerDigestMismatchException e) {
            return null;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Não foi possível verificar a assinatura: " + e.getMessage(), e);
        }
        return result;
    }

    private static X509CertificateHolder holder(X509Certificate certificate) {
        try {
            return new X509CertificateHolder(certificate.getEncoded());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static SignatureInformations informations(SignerInformation signer, X509Certificate certificate, List<X509Certificate> certificates) {
        SignatureInformations info = new SignatureInformations();
        LinkedList<X509Certificate> chain = CAManager.getInstance().getCertificateChain(certificate, certificates);
        info.setChain(chain);
        info.setIcpBrasilcertificate(new BasicCertificate(certificate));
        info.setNotAfter(certificate.getNotAfter());
        AttributeTable signed = signer.getSignedAttributes();
        if (signed == null) {
            warn(info, ValidationMessageCode.SIGNED_ATTRIBUTE_TABLE_NOT_FOUND, "A assinatura não tem atributos assinados");
        } else {
            Attribute time = signed.get(CMSAttributes.signingTime);
            if (time != null) {
                info.setSignDate(Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate());
            }
            Attribute policy = signed.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
            if (policy == null) {
                warn(info, ValidationMessageCode.POLICY_NOT_FOUND, "Não foi encontrada a política de assinatura (atributo "
                        + PKCSObjectIdentifiers.id_aa_ets_sigPolicyId + ")");
            } else {
                SignaturePolicyId id = SignaturePolicyIdentifier.getInstance(policy.getAttrValues().getObjectAt(0)).getSignaturePolicyId();
                String uri = null;
                for (int i = 0; id.getSigPolicyQualifiers() != null && i < id.getSigPolicyQualifiers().size(); i++) {
                    SigPolicyQualifierInfo qualifier = id.getSigPolicyQualifiers().getInfoAt(i);
                    if (PKCSObjectIdentifiers.id_spq_ets_uri.equals(qualifier.getSigPolicyQualifierId())) {
                        uri = qualifier.getSigQualifier().toString();
                    }
                }
                String oid = id.getSigPolicyId().getId();
                info.setSignaturePolicy(new SignaturePolicy(oid, uri, id.getSigPolicyHash().getHashAlgorithm().getAlgorithm().getId()));
                if (PolicyFactory.Policies.byOID(oid) == null) {
                    warn(info, ValidationMessageCode.POLICY_NOT_FOUND, "Não foi encontrada a política " + oid + " na lista do componente");
                }
            }
        }
        Attribute stamp = signer.getUnsignedAttributes() == null ? null : signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (stamp != null) {
            try {
                Timestamp timestamp = TimeStampClient.verify(new TimeStampToken(ContentInfo.getInstance(stamp.getAttrValues().getObjectAt(0))),
                        signer.getSignature(), false);
                info.setTimeStampSigner(timestamp);
                if (!CAManager.getInstance().isTrusted(CAManager.getInstance().getCertificateChain(timestamp.getCertificate(), certificates))) {
                    warn(info, ValidationMessageCode.TIMESTAMP_VALIDATION_FAILED, "A autoridade de carimbo do tempo não é confiavel (não pertence à ICP-Brasil)");
                }
            } catch (Exception e) {
                warn(info, ValidationMessageCode.TIMESTAMP_VALIDATION_FAILED, e.getMessage());
            }
        }
        if (!CAManager.getInstance().isTrusted(chain)) {
            error(info, ValidationMessageCode.CERTIFICATE_CHAIN_FAILED, "O certificado do assinante não pertence a nenhuma cadeia confiável (não é ICP-Brasil)");
        }
        Date signedAt = info.getTimeStampSigner() != null ? info.getTimeStampSigner().getDate() : info.getSignDate();
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        if (signedAt != null && (signedAt.after(certificate.getNotAfter()) || signedAt.before(certificate.getNotBefore()))) {
            error(info, null, "O certificado do assinante estava fora da data de validade no momento da assinatura: válido de "
                    + day.format(certificate.getNotBefore()) + " até " + day.format(certificate.getNotAfter()));
        } else if (certificate.getNotAfter().before(new Date())) {
            warn(info, null, info.getTimeStampSigner() != null
                    ? "O certificado do assinante está atualmente expirado (desde " + day.format(certificate.getNotAfter())
                            + "), mas era válido no momento da assinatura: o carimbo de tempo preserva a assinatura"
                    : "O certificado do assinante está fora da data de validade: expirado em " + day.format(certificate.getNotAfter()));
        }
        if (ConfigurationRepo.getInstance().isValidateLCR()) {
            for (int i = 0; i + 1 < chain.size(); i++) {
                try {
                    Date revoked = CRLValidator.revocationDate(chain.get(i), chain.get(i + 1));
                    if (revoked != null) {
                        error(info, null, "O certificado " + new BasicCertificate(chain.get(i)).getName() + " foi revogado em "
                                + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(revoked));
                    }
                } catch (CertificateValidatorCRLException e) {
                    warn(info, ValidationMessageCode.CRL_NOT_ACCESS, e.getMessage());
                }
            }
        }
        info.setInvalidSignature(!info.getValidatorErrors().isEmpty());
        return info;
    }

    private static void warn(SignatureInformations info, ValidationMessageCode code, String message) {
        info.getValidatorWarnins().add(message);
        if (code != null) {
            info.getValidatorWarningCodes().add(code);
        }
    }

    private static void error(SignatureInformations info, ValidationMessageCode code, String message) {
        info.getValidatorErrors().add(message);
        if (code != null) {
            info.getValidatorErrorCodes().add(code);
        }
    }
}
