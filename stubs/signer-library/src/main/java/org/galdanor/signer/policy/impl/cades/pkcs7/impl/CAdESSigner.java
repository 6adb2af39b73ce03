/*
 * Stand-in for the outside signer library (see README.md, "Stand-ins"): CAdES signer. CMS SignedData with the signed
 * attributes content type, signing time, message digest, signing-certificate-v2 and signature policy identifier (the
 * chosen ICP-Brasil policy), and for the policies above AD-RB a signature timestamp. With ConfigurationRepo's CRL check
 * on, the signer certificate is first looked up in its CRL.
 */
package org.galdanor.signer.policy.impl.cades.pkcs7.impl;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.CollectionStore;
import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.crl.CRLValidator;
import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.timestamp.TimeStampClient;

public class CAdESSigner implements PKCS7Signer {

    private Certificate[] certificates;
    private PrivateKey privateKey;
    private SignerAlgorithmEnum algorithm = SignerAlgorithmEnum.DEFAULT;
    private PolicyFactory.Policies policy = PolicyFactory.Policies.AD_RB_CADES_2_3;

    @Override
    public void setCertificates(Certificate[] certificates) {
        this.certificates = certificates;
    }

    @Override
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public void setAlgorithm(SignerAlgorithmEnum algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public String getAlgorithm() {
        return algorithm.getAlgorithm();
    }

    @Override
    public void setSignaturePolicy(PolicyFactory.Policies policy) {
        this.policy = policy;
    }

    @Override
    public byte[] doHashSign(byte[] digest) {
        return encoded(prepareHashSign(digest));
    }

    @Override
    public byte[] doAttachedSign(byte[] content) {
        return encoded(prepareAttachedSign(content));
    }

    @Override
    public byte[] doDetachedSign(byte[] content) {
        return encoded(prepareDetachedSign(content));
    }

    @Override
    public CMSSignedData prepareHashSign(byte[] digest) {
        return sign(null, digest);
    }

    @Override
    public CMSSignedData prepareAttachedSign(byte[] content) {
        return sign(content, null);
    }

    @Override
    public CMSSignedData prepareDetachedSign(byte[] content) {
        return sign(null, digest(content));
    }

    @Override
    public byte[] envelopDetachedSign(CMSSignedData signedData) {
        byte[] digest;
        if (signedData.getSignedContent() != null) {
            digest = digest((byte[]) signedData.getSignedContent().getContent());
        } else if (!signedData.getSignerInfos().getSigners().isEmpty()) {
            SignerInformation first = signedData.getSignerInfos().getSigners().iterator().next();
            digest = ASN1OctetString.getInstance(first.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets();
        } else {
            throw new IllegalArgumentException("O pacote não tem conteúdo nem assinatura a envelopar");
        }
        CMSSignedData mine = prepareHashSign(digest);
        List<SignerInformation> signers = new ArrayList<>(signedData.getSignerInfos().getSigners());
        signers.addAll(mine.getSignerInfos().getSigners());
        List<Object> certs = new ArrayList<>(signedData.getCertificates().getMatches(null));
        mine.getCertificates().getMatches(null).stream().filter(c -> !certs.contains(c)).forEach(certs::add);
        try {
            CMSSignedData all = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
            return CMSSignedData.replaceCertificatesAndCRLs(all, new CollectionStore<>(certs), signedData.getAttributeCertificates(), signedData.getCRLs()).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("Não foi possível envelopar a assinatura: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean checkDetattached(byte[] content, byte[] signature) {
        List<SignatureInformations> result = new CAdESChecker().checkDetachedSignature(content, signature);
        return result != null && !result.isEmpty() && result.stream().allMatch(i -> i.getValidatorErrors().isEmpty());
    }

    /** The digest algorithm: the chosen one, or the one whose length matches a given digest. */
    private String hashName(byte[] digest) {
        if (digest != null && digest.length != (algorithm == SignerAlgorithmEnum.SHA256withRSA ? 32 : 64)) {
            return digest.length == 32 ? "SHA-256" : "SHA-512";
        }
        return algorithm == SignerAlgorithmEnum.SHA256withRSA ? "SHA-256" : "SHA-512";
    }

    private byte[] digest(byte[] content) {
        try {
            return MessageDigest.getInstance(hashName(null)).digest(content);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Content (attached) or digest (detached). */
    private CMSSignedData sign(byte[] content, byte[] digest) {
        X509Certificate certificate = (X509Certificate) certificates[0];
        if (ConfigurationRepo.getInstance().isValidateLCR()) {
            LinkedList<X509Certificate> chain = CAManager.getInstance().getCertificateChain(certificate, x509(certificates));
            if (chain.size() < 2) {
                throw new CertificateValidatorCRLException("Não foi possível encontrar o emissor do certificado para consultar a LCR", null);
            }
            CRLValidator.validate(certificate, chain.get(1));
        }
        String hash = hashName(digest);
        try {
            byte[] messageDigest = digest != null ? digest : MessageDigest.getInstance(hash).digest(content);
            ASN1ObjectIdentifier hashOID = hash.equals("SHA-256") ? NISTObjectIdentifiers.id_sha256 : NISTObjectIdentifiers.id_sha512;
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(new ESSCertIDv2(
                    MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()), new IssuerSerial(new GeneralNames(new GeneralName(
                            X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()))), certificate.getSerialNumber()))))));
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, new DERSet(new SignaturePolicyIdentifier(new SignaturePolicyId(
                    new ASN1ObjectIdentifier(policy.getOID()),
                    // the policy documents aren't at hand, so the policy hash is taken over the policy's address
                    new OtherHashAlgAndValue(new AlgorithmIdentifier(hashOID), new DEROctetString(MessageDigest.getInstance(hash).digest(policy.getURI().getBytes()))),
                    new SigPolicyQualifiers(new SigPolicyQualifierInfo[] {
                        new SigPolicyQualifierInfo(PKCSObjectIdentifiers.id_spq_ets_uri, new DERIA5String(policy.getURI()))}))))));
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(id -> new DigestCalculator() {
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return id;
                }

                @Override
                public java.io.OutputStream getOutputStream() {
                    return java.io.OutputStream.nullOutputStream();
                }

                @Override
                public byte[] getDigest() {
                    return messageDigest;
                }
            }).setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                    .build(new JcaContentSignerBuilder(hash.replace("-", "") + "withRSA").build(privateKey), certificate));
            generator.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
            CMSSignedData signed = generator.generate(content != null ? new CMSProcessableByteArray(content) : new CMSAbsentContent(), content != null);
            return policy.hasTimeStamp() ? addTimeStamps(signed, privateKey, certificates) : signed;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Não foi possível assinar: " + e.getMessage(), e);
        }
    }

    /** Adds a signature timestamp (unsigned attribute) to every signer. */
    static CMSSignedData addTimeStamps(CMSSignedData signedData, PrivateKey key, Certificate[] chain) {
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            AttributeTable unsigned = signer.getUnsignedAttributes() != null ? signer.getUnsignedAttributes() : new AttributeTable(new Hashtable<>());
            signers.add(SignerInformation.replaceUnsignedAttributes(signer, unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    TimeStampClient.stamp(signer.getSignature(), false, key, chain).toCMSSignedData().toASN1Structure())));
        }
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
    }

    static byte[] encoded(CMSSignedData signedData) {
        try {
            return signedData.getEncoded();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static List<X509Certificate> x509(Certificate[] certificates) {
        List<X509Certificate> list = new ArrayList<>();
        for (Certificate certificate : certificates) {
            list.add((X509Certificate) certificate);
        }
        return list;
    }
}
