/*
 * Stand-in for the outside signer library (see README.md, "Stand-ins"): an ICP-Brasil certificate read through the
 * otherName fields of its subjectAltName (DOC-ICP-04: 2.16.76.1.3.1 person data, 2.16.76.1.3.2 responsible person,
 * 2.16.76.1.3.3 CNPJ, 2.16.76.1.3.4 responsible person data, 2.16.76.1.3.8 company name of an equipment certificate).
 */
package org.galdanor.signer.core.extension;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class BasicCertificate {

    private static final String PERSON = "2.16.76.1.3.1", RESPONSIBLE = "2.16.76.1.3.2", CNPJ = "2.16.76.1.3.3",
            RESPONSIBLE_DATA = "2.16.76.1.3.4", COMPANY_NAME = "2.16.76.1.3.8";

    private final X509Certificate certificate;
    private final Map<String, String> otherNames = new HashMap<>();
    private final List<String> authorityInfoAccess = new ArrayList<>();

    public BasicCertificate(X509Certificate certificate) {
        this.certificate = certificate;
        try {
            byte[] san = certificate.getExtensionValue(Extension.subjectAlternativeName.getId());
            if (san != null) {
                for (GeneralName name : GeneralNames.getInstance(JcaX509ExtensionUtils.parseExtensionValue(san)).getNames()) {
                    if (name.getTagNo() == GeneralName.otherName) {
                        ASN1Sequence other = ASN1Sequence.getInstance(name.getName());
                        ASN1Primitive value = ASN1TaggedObject.getInstance(other.getObjectAt(1)).getExplicitBaseObject().toASN1Primitive();
                        otherNames.put(ASN1ObjectIdentifier.getInstance(other.getObjectAt(0)).getId(), value instanceof ASN1OctetString
                                ? new String(((ASN1OctetString) value).getOctets(), StandardCharsets.ISO_8859_1) : ((ASN1String) value).getString());
                    }
                }
            }
            byte[] aia = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
            if (aia != null) {
                for (AccessDescription ad : AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(aia)).getAccessDescriptions()) {
                    if (ad.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                        authorityInfoAccess.add(ad.getAccessLocation().getName().toString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Certificado com extensões inválidas: " + e.getMessage(), e);
        }
    }

    /** The subject's common name (ICP-Brasil form "NAME:CPF" or "NAME:CNPJ"), or the whole subject without one. */
    public String getName() {
        RDN[] cn = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : certificate.getSubjectX500Principal().getName();
    }

    public boolean isCACertificate() {
        return certificate.getBasicConstraints() >= 0;
    }

    public List<String> getAuthorityInfoAccess() {
        return authorityInfoAccess;
    }

    public Date getAfterDate() {
        return certificate.getNotAfter();
    }

    public boolean hasCertificatePF() {
        return otherNames.containsKey(PERSON);
    }

    public boolean hasCertificatePJ() {
        return otherNames.containsKey(CNPJ) && otherNames.containsKey(RESPONSIBLE_DATA) && !hasCertificateEquipment();
    }

    /** A company certificate that names no responsible person. */
    public boolean hasCertificateSE() {
        return otherNames.containsKey(CNPJ) && !otherNames.containsKey(RESPONSIBLE_DATA) && !hasCertificateEquipment();
    }

    public boolean hasCertificateEquipment() {
        return otherNames.containsKey(COMPANY_NAME);
    }

    public ICPBrasilHolder getICPBRCertificatePF() {
        return new ICPBrasilHolder();
    }

    public ICPBrasilHolder getICPBRCertificatePJ() {
        return new ICPBrasilHolder();
    }

    public ICPBrasilHolder getICPBRCertificateSE() {
        return new ICPBrasilHolder();
    }

    public ICPBrasilHolder getICPBRCertificateEquipment() {
        return new ICPBrasilHolder();
    }

    /** The holder fields of the certificate; a field the certificate lacks is null. */
    public class ICPBrasilHolder {

        /** Person data: birth date (8), CPF (11), ... */
        public String getCPF() {
            String person = otherNames.get(PERSON);
            return person == null || person.length() < 19 ? null : person.substring(8, 19);
        }

        public String getCNPJ() {
            String cnpj = otherNames.get(CNPJ);
            return cnpj == null ? null : cnpj.trim();
        }

        public String getResponsibleName() {
            String name = otherNames.get(RESPONSIBLE);
            return name == null ? null : name.trim();
        }
    }
}
