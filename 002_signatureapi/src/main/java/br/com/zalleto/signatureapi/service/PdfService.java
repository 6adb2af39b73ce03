/*
 * Works on PDF and PKCS#12 files named by path. Every PDF edit goes through edit, which reads the
 * whole file into memory, runs a Change and saves over the same path; signPdf instead saves
 * incrementally into a buffer and then overwrites the file. The drawing helpers append, text and
 * box write in PDF user space, whose origin is at the bottom left, so top-left or client
 * coordinates are flipped against the media box first. keyStore and keyAlias are shared by
 * signing, signature design and certificate listing, and signatures reads the signature
 * dictionaries for both extraction and validation. Methods that return ResultDTO wrap checked
 * failures in IllegalStateException.
 */
package br.com.zalleto.signatureapi.service;

import br.com.zalleto.signature.utils.DTO.CertificateDTO;
import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.DTO.SignatureDTO;
import br.com.zalleto.signatureapi.DTO.DesignSignatureDTO;
import br.com.zalleto.signatureapi.DTO.MergePdfDTO;
import br.com.zalleto.signatureapi.DTO.TextOutPdfDTO;
import br.com.zalleto.signatureapi.DTO.measurementDTO.PointDTO;
import br.com.zalleto.signatureapi.enums.AnnotationType;

import com.itextpdf.text.DocumentException;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.springframework.stereotype.Service;

/**
 * The PDF and certificate work of SignatureController, on files of this machine named in the requests. The endpoints
 * that change a PDF write it in place. Keys and certificates are PKCS#12 files.
 */
@Service
public class PdfService {

    /**
     * A standard Type 1 font that is not embedded; its text goes through WinAnsiEncoding, so
     * characters outside that encoding make showText fail.
     */
    private static final PDType1Font FONT = PDType1Font.HELVETICA;
    private static final PDType1Font BOLD = PDType1Font.HELVETICA_BOLD;
    /**
     * The gap, in points, between the page edge and the link text or the framed box.
     */
    private static final float MARGIN = 20;

    /**
     * One in-memory change applied by edit between loading and saving; if it throws, edit does not
     * save.
     */
    private interface Change {
        void apply(PDDocument document) throws IOException;
    }

    /** Signs the PDF (PAdES: CMS detached, ETSI.CAdES.detached) with the first key of the PKCS#12 file. */
    public ResultDTO signPdf(SignatureDTO signatureDTO) {
        try {
            // The same password opens the file and, below, the private key entry.
            KeyStore keyStore = keyStore(signatureDTO);
            String alias = keyAlias(keyStore);
            PrivateKey key = (PrivateKey) keyStore.getKey(alias, signatureDTO.getPassword().toCharArray());
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // The first chain element is treated as the signer's certificate; cms embeds the whole
            // chain.
            X509Certificate certificate = (X509Certificate) chain[0];
            // The signed file is built in memory and written over the source only after
            // saveIncremental finishes, so a failure during signing leaves the original file as it
            // was.
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            try (PDDocument document = PDDocument.load(read(signatureDTO.getContentPath()))) {
                PDSignature signature = new PDSignature();
                signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
                signature.setName(commonName(certificate));
                // The signing time is carried only here, in /M, because cms removes the CMS
                // signingTime attribute.
                signature.setSignDate(Calendar.getInstance());
                // PDFBox calls this callback while saving, passing the bytes covered by
                // /ByteRange; the CMS bytes it returns are placed into /Contents.
                document.addSignature(signature, content -> cms(content, key, chain));
                // An incremental save appends the new revision after the original bytes, so
                // earlier revisions and any earlier signatures keep their byte ranges.
                document.saveIncremental(signed);
            }
            try (OutputStream out = new FileOutputStream(signatureDTO.getContentPath())) {
                signed.writeTo(out);
            }
            return new ResultDTO(true, "PDF assinado", List.of(certificate(alias, certificate)));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Flate-compresses the streams that have no filter and stores 8-bit images as JPEG where that is smaller. */
    public void compressPdf(SignatureDTO signatureDTO) throws IOException, DocumentException {
        edit(signatureDTO.getContentPath(), document -> {
            for (PDPage page : document.getPages()) {
                PDResources resources = page.getResources();
                for (COSName name : resources.getXObjectNames()) {
                    PDXObject object = resources.getXObject(name);
                    // The re-encoding is limited to 8-bit, non-stencil images that have no /SMask
                    // or /Mask and are not already JPEG, because the new JPEG object would not
                    // carry those mask entries.
                    if (object instanceof PDImageXObject image && !image.isStencil() && image.getBitsPerComponent() == 8
                            && image.getCOSObject().getItem(COSName.SMASK) == null && image.getCOSObject().getItem(COSName.MASK) == null
                            && !"jpg".equals(image.getSuffix())) {
                        // Quality 0.75. The new image object is created in the document whether or
                        // not it replaces the old one.
                        PDImageXObject jpeg = JPEGFactory.createFromImage(document, image.getImage(), 0.75f);
                        // The encoded stream lengths are compared, and the original is kept when
                        // the JPEG is not smaller, as can happen with flat-colour images that
                        // Flate already shrinks well.
                        if (jpeg.getCOSObject().getLength() < image.getCOSObject().getLength()) {
                            resources.put(name, jpeg);
                        }
                    }
                }
            }
            COSDocument cos = document.getDocument();
            for (COSObjectKey key : new ArrayList<>(cos.getXrefTable().keySet())) {
                // A null object fails the instanceof test below and is skipped.
                COSBase object = cos.getObjectFromPool(key).getObject();
                // XMP metadata stays readable as it is (PDF/A)
                if (object instanceof COSStream stream && stream.getFilters() == null
                        && !COSName.METADATA.equals(stream.getCOSName(COSName.TYPE))) {
                    // A stream with no filter has raw bytes equal to its decoded bytes. They are
                    // read completely before the output stream is opened, because opening it
                    // replaces the stream's data.
                    byte[] data;
                    try (InputStream in = stream.createRawInputStream()) {
                        data = in.readAllBytes();
                    }
                    // Opening the stream with FlateDecode compresses what is written and records
                    // /Filter on the stream.
                    try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
                        out.write(data);
                    }
                }
            }
        });
    }

    /** Joins the PDFs, in their order, into pdfFinal. */
    public void mergePdf(MergePdfDTO mergePdfDTO) throws IOException {
        PDFMergerUtility merger = new PDFMergerUtility();
        for (String pdf : mergePdfDTO.getPdfs()) {
            // Sources are added as files and appended in list order.
            merger.addSource(new File(pdf));
        }
        merger.setDestinationFileName(mergePdfDTO.getPdfFinal());
        // The merge is done in heap memory only, and any existing file at pdfFinal is overwritten.
        merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
    }

    /** Renders htmlInicial to PDF, appends the PDFs (if any) and writes pdfFinal; answers its page count. */
    public int htmlToPdf(MergePdfDTO mergePdfDTO) throws IOException {
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        PdfRendererBuilder builder = new PdfRendererBuilder();
        // Jsoup parses the HTML leniently, W3CDom turns it into the DOM the renderer needs, and
        // the second argument is the base URI used to resolve relative resources.
        builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(mergePdfDTO.getHtmlInicial())), null);
        builder.toStream(html);
        // The rendered PDF stays in memory, and only the finished merge is written to pdfFinal.
        builder.run();
        try (PDDocument document = PDDocument.load(html.toByteArray())) {
            PDFMergerUtility merger = new PDFMergerUtility();
            // A null list is treated as empty, so only the rendered HTML is saved.
            for (String pdf : mergePdfDTO.getPdfs() == null ? List.<String>of() : mergePdfDTO.getPdfs()) {
                try (PDDocument part = PDDocument.load(new File(pdf))) {
                    merger.appendDocument(document, part);
                }
            }
            document.save(mergePdfDTO.getPdfFinal());
            // The count covers the appended pages too.
            return document.getNumberOfPages();
        }
    }

    /** Writes the text on the page with its baseline at (x, y), in points from the page's top left. */
    public void textOutPdf(TextOutPdfDTO textOutPdfDTO) throws IOException {
        edit(textOutPdfDTO.getContentPath(), document -> {
            // The page number in the request is 1-based, so it is shifted to PDFBox's 0-based
            // index.
            PDPage page = document.getPage(textOutPdfDTO.getPage() - 1);
            try (PDPageContentStream content = append(document, page)) {
                // The y value is flipped from the top. For example, with a media box top of 842
                // and y = 100, the baseline is at 742.
                text(content, FONT, textOutPdfDTO.getFontSize(), textOutPdfDTO.getX(),
                        page.getMediaBox().getUpperRightY() - textOutPdfDTO.getY(), textOutPdfDTO.getText());
            }
        });
    }

    /**
     * The whole document is parsed just to read its page count.
     */
    public int pageCount(String contentPath) throws IOException {
        try (PDDocument document = PDDocument.load(new File(contentPath))) {
            return document.getNumberOfPages();
        }
    }

    /** Writes the text centred at the top of every page, as a link to the signature's verification address. */
    public void addLinkSignaturePagesSuperior(TextOutPdfDTO textOutPdfDTO) throws IOException {
        edit(textOutPdfDTO.getContentPath(), document -> {
            float size = textOutPdfDTO.getFontSize();
            // Glyph widths are in thousandths of the font size. For example, a string 5000 units
            // wide at size 10 comes to 50 points.
            float width = FONT.getStringWidth(textOutPdfDTO.getText()) / 1000 * size;
            for (PDPage page : document.getPages()) {
                PDRectangle box = page.getMediaBox();
                // The text is centred horizontally within the media box, so a text wider than the
                // page starts left of it.
                float x = box.getLowerLeftX() + (box.getWidth() - width) / 2;
                // The baseline sits MARGIN plus one font size below the top. For example, with a
                // top of 842 and size 10 it is at 812.
                float y = box.getUpperRightY() - MARGIN - size;
                try (PDPageContentStream content = append(document, page)) {
                    // The colour lives only in this page's appended stream, so it does not leak
                    // into other content.
                    content.setNonStrokingColor(Color.BLUE);
                    text(content, FONT, size, x, y, textOutPdfDTO.getText());
                }
                PDActionURI action = new PDActionURI();
                action.setURI(textOutPdfDTO.getLink());
                PDBorderStyleDictionary border = new PDBorderStyleDictionary();
                // A border width of zero keeps viewers from drawing a frame around the link.
                border.setWidth(0);
                PDAnnotationLink link = new PDAnnotationLink();
                link.setAction(action);
                link.setBorderStyle(border);
                // The clickable area starts a quarter of the font size below the baseline to cover
                // descenders and is 1.25 sizes tall. For example, with size 10 and a baseline at
                // 812 it spans 809.5 to 822.
                link.setRectangle(new PDRectangle(x, y - size / 4, width, size * 1.25f));
                List<PDAnnotation> annotations = page.getAnnotations();
                annotations.add(link);
                // The list is written back to the page's /Annots so the new link is stored with
                // the page.
                page.setAnnotations(annotations);
            }
        });
    }

    /** Draws the signature block of the PKCS#12 certificate's holder at the foot of the last page (before signing). */
    public void designSignPdf(SignatureDTO signatureDTO) throws IOException {
        X509Certificate certificate;
        try {
            KeyStore keyStore = keyStore(signatureDTO);
            // The certificate of the first alias holding a private key is used, the same entry
            // signPdf would sign with.
            certificate = (X509Certificate) keyStore.getCertificate(keyAlias(keyStore));
        } catch (GeneralSecurityException e) {
            // Keystore failures are rethrown as IOException to fit this method's throws clause.
            throw new IOException(e.getMessage(), e);
        }
        edit(signatureDTO.getContentPath(), document -> {
            // The last page is used.
            PDPage page = document.getPage(document.getNumberOfPages() - 1);
            // The block is drawn at the bottom right. Because edit does a full save, drawing it
            // after signPdf would rewrite bytes covered by the signature.
            box(document, page, false, new Color(0, 0, 128), "Assinado digitalmente por " + commonName(certificate),
                    "Data: " + date(new Date()));
        });
    }

    /** Stamps the text, framed, at the top right of every page. */
    public void stampPdf(SignatureDTO signatureDTO) throws IOException {
        edit(signatureDTO.getContentPath(), document -> {
            for (PDPage page : document.getPages()) {
                // The stamp is a single line at the top right of each page; it is also a full
                // rewrite, so it belongs before signing.
                box(document, page, true, new Color(160, 0, 0), signatureDTO.getText());
            }
        });
    }

    /** The signer's certificate of each signature in the PDF. */
    public ResultDTO extractSignaturePdf(SignatureDTO signatureDTO) {
        // With validate false, the valid flag of each item is left unset.
        List<CertificateDTO> signatures = signatures(signatureDTO.getContentPath(), false);
        return new ResultDTO(true, signatures.size() + " assinatura(s)", signatures);
    }

    public String extractTextPdf(SignatureDTO signatureDTO) throws IOException {
        try (PDDocument document = PDDocument.load(new File(signatureDTO.getContentPath()))) {
            // The text of every page is extracted with PDFTextStripper's default settings.
            return new PDFTextStripper().getText(document);
        }
    }

    /** Draws the signatures the client drew (ink, highlight, free text) into the pages. */
    public void redrawSignsPdf(DesignSignatureDTO designSignatureDTO) throws IOException {
        edit(designSignatureDTO.getContentPath(), document -> {
            for (DesignSignatureDTO.Sign sign : designSignatureDTO.getSigns()) {
                // Page indexes in the request are 1-based.
                PDPage page = document.getPage(sign.getPage().getIndex() - 1);
                // Client sizes are mapped to media box points. For example, a page 595 points wide
                // drawn 800 pixels wide gives a scale of 0.74375.
                float scaleX = page.getMediaBox().getWidth() / sign.getPage().getWidth();
                float scaleY = page.getMediaBox().getHeight() / sign.getPage().getHeight();
                List<float[]> points = new ArrayList<>();
                for (PointDTO point : sign.getPoints()) {
                    // The y value is flipped and scaled. For example, with a client height of
                    // 1000, y = 100 and a media height of 842, the result is (1000 - 100) × 0.842
                    // = 757.8.
                    points.add(new float[]{point.getX() * scaleX, (sign.getPage().getHeight() - point.getY()) * scaleY});
                }
                // A string that Color.decode cannot parse throws NumberFormatException, which
                // leaves edit without saving.
                Color color = Color.decode(sign.getColor());
                try (PDPageContentStream content = append(document, page)) {
                    switch (AnnotationType.of(sign.getType())) {
                        case INK -> {
                            content.setStrokingColor(color);
                            // The line width is scaled by the horizontal factor only.
                            content.setLineWidth(sign.getThickness() * scaleX);
                            // Round caps and joins make the polyline look like a pen stroke, and a
                            // one-point stroke renders as a dot.
                            content.setLineCapStyle(1);
                            content.setLineJoinStyle(1);
                            content.moveTo(points.get(0)[0], points.get(0)[1]);
                            for (float[] point : points.subList(1, points.size())) {
                                content.lineTo(point[0], point[1]);
                            }
                            content.stroke();
                        }
                        case HIGH_LIGHT -> {
                            PDExtendedGraphicsState translucent = new PDExtendedGraphicsState();
                            // An alpha of 0.4 lets the page content show through the fill; the
                            // setting applies only within this appended stream.
                            translucent.setNonStrokingAlphaConstant(0.4f);
                            content.setGraphicsStateParameters(translucent);
                            content.setNonStrokingColor(color);
                            float[] a = points.get(0), b = points.get(1);
                            // The rectangle is normalised to its lower-left corner with positive
                            // sizes, whichever way the client dragged.
                            content.addRect(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.abs(a[0] - b[0]), Math.abs(a[1] - b[1]));
                            content.fill();
                        }
                        case FREE_TEXT -> {
                            content.setNonStrokingColor(color);
                            float size = sign.getFontSize() * scaleY;
                            // The font size is scaled vertically, and the baseline is placed one
                            // size below the first point so the text hangs from that point as its
                            // top left.
                            text(content, FONT, size, points.get(0)[0], points.get(0)[1] - size, sign.getText());
                        }
                    }
                }
            }
        });
    }

    /** Makes an RSA key and a self-signed certificate for name, valid one year, in a new PKCS#12 file. */
    public ResultDTO generateKeyPar(SignatureDTO signatureDTO) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, signatureDTO.getName()).build();
            Date from = new Date();
            // The long literal keeps the product from overflowing int: 365 × 24 × 60 × 60 × 1000 =
            // 31,536,000,000, which exceeds 2,147,483,647.
            Date to = new Date(from.getTime() + 365L * 24 * 60 * 60 * 1000);
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                    new BigInteger(64, new SecureRandom()), from, to, subject, pair.getPublic());
            // The key usage extension is marked critical and allows only digitalSignature and
            // nonRepudiation.
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            X509Certificate certificate = new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            char[] password = signatureDTO.getPassword().toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Loading with nulls creates an empty keystore that can then receive entries.
            keyStore.load(null, null);
            // The holder's name doubles as the alias, and the same password protects both the key
            // entry and the file.
            keyStore.setKeyEntry(signatureDTO.getName(), pair.getPrivate(), password, new Certificate[]{certificate});
            // Any existing file at certificatePath is overwritten.
            try (OutputStream out = new FileOutputStream(signatureDTO.getCertificatePath())) {
                keyStore.store(out, password);
            }
            return new ResultDTO(true, "Certificado gerado", List.of(certificate(signatureDTO.getName(), certificate)));
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The certificates of the PKCS#12 file. */
    public ResultDTO listCertificates(SignatureDTO signatureDTO) {
        try {
            KeyStore keyStore = keyStore(signatureDTO);
            List<CertificateDTO> certificates = new ArrayList<>();
            // Every alias is listed, whether it is a key entry or a certificate-only entry; for
            // key entries getCertificate returns the first certificate of the chain.
            for (String alias : Collections.list(keyStore.aliases())) {
                certificates.add(certificate(alias, (X509Certificate) keyStore.getCertificate(alias)));
            }
            return new ResultDTO(true, certificates.size() + " certificado(s)", certificates);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Checks each signature of the PDF: the CMS signature over the signed bytes, and the signer's certificate in force
     * at the signing date. success: the PDF has signatures and all are valid.
     */
    public ResultDTO ValidateSignature(SignatureDTO signatureDTO) {
        List<CertificateDTO> signatures = signatures(signatureDTO.getContentPath(), true);
        // A PDF without signatures counts as invalid, so success needs at least one signature and
        // every one of them valid.
        boolean valid = !signatures.isEmpty() && signatures.stream().allMatch(CertificateDTO::getValid);
        return new ResultDTO(valid, valid ? "Assinaturas válidas" : "Assinatura inválida ou ausente", signatures);
    }

    private List<CertificateDTO> signatures(String contentPath, boolean validate) {
        try {
            // The same byte array is both parsed and passed to getSignedContent, so the signed
            // ranges are taken from exactly the bytes that were loaded.
            byte[] pdf = read(contentPath);
            List<CertificateDTO> signatures = new ArrayList<>();
            try (PDDocument document = PDDocument.load(pdf)) {
                for (PDSignature signature : document.getSignatureDictionaries()) {
                    // the /Contents holds the CMS object padded with zeros; it is read from the signature's dictionary,
                    // since a file rewritten after signing no longer has it where its /ByteRange says
                    CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                            ContentInfo.getInstance(new ASN1InputStream(signature.getContents()).readObject()));
                    for (SignerInformation signer : cms.getSignerInfos()) {
                        // The signer's certificate is looked up among those embedded in the CMS by
                        // its signer identifier.
                        X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
                        // The item's name comes from the signature's /Name, not from a keystore
                        // alias.
                        CertificateDTO item = certificate(signature.getName(), new JcaX509CertificateConverter().getCertificate(holder));
                        item.setSignDate(date(signature.getSignDate().getTime()));
                        if (validate) {
                            // Validity requires both a matching CMS signature and a certificate
                            // within its validity period at the signature's /M time, which the PDF
                            // itself declares.
                            item.setValid(verifies(signer, holder) && holder.isValidOn(signature.getSignDate().getTime()));
                        }
                        signatures.add(item);
                    }
                }
            }
            return signatures;
        } catch (IOException | CMSException | GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static boolean verifies(SignerInformation signer, X509CertificateHolder holder) throws CMSException {
        try {
            // Verification checks the content digest and the signature over the signed attributes
            // with the certificate's public key.
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder));
        } catch (CMSSignerDigestMismatchException e) {
            // A digest mismatch means the signed bytes changed, so it is reported as invalid
            // rather than as an error.
            return false;
        } catch (GeneralSecurityException | OperatorCreationException e) {
            // Other failures are wrapped as CMSException, which signatures turns into
            // IllegalStateException.
            throw new CMSException(e.getMessage(), e);
        }
    }

    /** CMS signed data (detached) with the signing-certificate-v2 attribute PAdES asks for and no signing time. */
    private static byte[] cms(InputStream content, PrivateKey key, Certificate[] chain) throws IOException {
        try {
            X509Certificate certificate = (X509Certificate) chain[0];
            // The hash of the DER-encoded certificate is SHA-256, which ESSCertIDv2 assumes when
            // no algorithm is given.
            ESSCertIDv2 certId = new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
            AttributeTable attributes = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(certId))));
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributes) {
                        @Override
                        @SuppressWarnings("rawtypes")
                        protected Hashtable createStandardAttributeTable(Map parameters) {
                            Hashtable table = super.createStandardAttributeTable(parameters);
                            table.remove(CMSAttributes.signingTime); // PAdES: the time is the signature's /M
                            return table;
                        }
                    })
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), certificate));
            // The whole chain is embedded so verifiers can find the signer's certificate, which
            // signatures relies on.
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            // Passing false leaves the content out of the CMS, making it detached; the bytes are
            // still read in full to compute the digest.
            return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
        } catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static KeyStore keyStore(SignatureDTO signatureDTO) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(signatureDTO.getCertificatePath())) {
            keyStore.load(in, signatureDTO.getPassword().toCharArray());
        }
        return keyStore;
    }

    /**
     * The first alias that holds a private key, in enumeration order, is returned. Files with
     * several keys therefore sign with whichever comes first.
     */
    private static String keyAlias(KeyStore keyStore) throws GeneralSecurityException {
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new GeneralSecurityException("Nenhuma chave privada no arquivo PKCS#12");
    }

    private static CertificateDTO certificate(String name, X509Certificate certificate) {
        CertificateDTO item = new CertificateDTO();
        item.setName(name);
        // The subject and issuer use the RFC 2253 form of X500Principal.getName.
        item.setSubject(certificate.getSubjectX500Principal().getName());
        item.setIssuer(certificate.getIssuerX500Principal().getName());
        // The serial number is written in lowercase hex; for example, 255 becomes "ff".
        item.setSerialNumber(certificate.getSerialNumber().toString(16));
        item.setNotBefore(date(certificate.getNotBefore()));
        item.setNotAfter(date(certificate.getNotAfter()));
        return item;
    }

    private static String commonName(X509Certificate certificate) {
        X500Name name = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        // The first CN value is taken, and IETFUtils escapes special characters, such as a comma
        // becoming "\,".
        return IETFUtils.valueToString(name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
    }

    private static String date(Date date) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe; it
        // uses the JVM's default time zone, in day/month/year order with a 24-hour clock.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
    }

    private static byte[] read(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return in.readAllBytes();
        }
    }

    /** Loads the PDF into memory, changes it and saves it over the same file. */
    private static void edit(String path, Change change) throws IOException {
        // The file is read fully into memory before loading, so nothing holds it open when the
        // save writes over the same path.
        try (PDDocument document = PDDocument.load(read(path))) {
            change.apply(document);
            // This is a full save and not an incremental one, so it rewrites any bytes that
            // existing signatures cover.
            document.save(path);
        }
    }

    private static PDPageContentStream append(PDDocument document, PDPage page) throws IOException {
        // The new content is appended, compressed, and reset-context wraps the page's existing
        // content in save/restore so its transformations do not move the new drawing.
        return new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true);
    }

    private static void text(PDPageContentStream content, PDType1Font font, float size, float x, float y, String text) throws IOException {
        content.beginText();
        content.setFont(font, size);
        // Within a fresh text object, this offset sets the absolute baseline origin.
        content.newLineAtOffset(x, y);
        content.showText(text);
        content.endText();
    }

    /** The lines in a frame at the right of the page, at its top or its foot. */
    private static void box(PDDocument document, PDPage page, boolean top, Color color, String... lines) throws IOException {
        float size = 9, leading = 12, width = 0;
        for (String line : lines) {
            // The same bold font is used to measure and to draw, so the frame fits the longest
            // line.
            width = Math.max(width, BOLD.getStringWidth(line) / 1000 * size);
        }
        // Four points of padding are added on each side.
        width += 8;
        // For example, two lines give 2 × 12 + 6 = 30 points of height.
        float height = lines.length * leading + 6;
        PDRectangle media = page.getMediaBox();
        // The box's right edge sits MARGIN points from the page's right edge.
        float x = media.getUpperRightX() - MARGIN - width;
        float y = top ? media.getUpperRightY() - MARGIN - height : media.getLowerLeftY() + MARGIN;
        try (PDPageContentStream content = append(document, page)) {
            content.setStrokingColor(color);
            content.addRect(x, y, width, height);
            content.stroke();
            content.setNonStrokingColor(color);
            for (int i = 0; i < lines.length; i++) {
                // The baselines step down by the leading from the top. For a two-line box of
                // height 30 they fall at y + 18 and y + 6.
                text(content, BOLD, size, x + 4, y + height - (i + 1) * leading, lines[i]);
            }
        }
    }
}
