/*
 * Starts the whole application on a random port and drives each endpoint over HTTP through
 * TestRestTemplate, mostly by POSTing JSON through post. Input PDFs are built on the spot: pdf
 * writes one A4 page per string. keystore asks the API itself to generate a PKCS#12 file, so most
 * tests also depend on /certified/generate. Results are read back through the API, with text
 * calling /pdf/extract-text, or by opening the files with PDFBox. All tests share one temporary
 * folder, so each picks its own file names.
 */
package br.com.zalleto.signatureapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** Every endpoint through the running API, on PDFs and keystores made here. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SignatureApiApplicationTest {

    /**
     * Static, so one folder lives for the whole class and files written by one test stay next to
     * those of the others.
     */
    @TempDir
    static Path dir;

    @Autowired
    TestRestTemplate rest;

    @Test
    void pingAnswersNameAndVersion() {
        // The only GET in the class. The version must start with digits, a dot and digits, e.g.
        // 1.4 or 2.0.1-SNAPSHOT.
        Map<?, ?> status = rest.getForObject("/ping", Map.class);
        assertEquals("signatureapi", status.get("server"));
        assertTrue(status.get("serverVersion").toString().matches("\\d+\\.\\d+.*"));
        assertEquals("online", status.get("serverStatus"));
    }

    @Test
    void generatesListsSignsExtractsAndValidates() throws IOException {
        String p12 = keystore("Maria da Silva");
        Map<?, ?> listed = post("/list/certificates", "{\"certificatePath\":\"%s\",\"password\":\"1234\"}".formatted(p12), Map.class).getBody();
        // The generated keystore must hold exactly one certificate whose subject is CN= followed
        // by the name passed to keystore.
        assertEquals("CN=Maria da Silva", certificate(listed).get("subject"));

        String pdf = pdf("signed.pdf", "Contrato");
        // One body serves sign, extract and validate. The later reads of the same contentPath show
        // that sign writes the signature into that file.
        String request = "{\"contentPath\":\"%s\",\"certificatePath\":\"%s\",\"password\":\"1234\"}".formatted(pdf, p12);
        assertEquals(200, post("/pdf/sign", request, Map.class).getStatusCode().value());
        Map<?, ?> extracted = post("/pdf/extract-signature", request, Map.class).getBody();
        assertEquals("Maria da Silva", certificate(extracted).get("name"));
        Map<?, ?> validated = post("/signatures/validate", request, Map.class).getBody();
        assertEquals(true, validated.get("success"));
        assertEquals(true, certificate(validated).get("valid"));

        byte[] bytes = Files.readAllBytes(Path.of(pdf));
        try (PDDocument document = PDDocument.load(bytes)) {
            PDSignature signature = document.getSignatureDictionaries().get(0);
            // ByteRange is [offset1, length1, offset2, length2]. When the second range ends at the
            // last byte of the file, the signed area covers the whole file and nothing was
            // appended after signing.
            assertEquals(bytes.length, signature.getByteRange()[2] + signature.getByteRange()[3]);
        }
        bytes[10] ^= 1; // in the header comment: the PDF still opens, the signed bytes differ
        Files.write(Path.of(pdf), bytes);
        // The same request after a one-bit change: both the overall success flag and the
        // certificate's valid flag must turn false. A certificates list of exactly one entry is
        // still returned.
        validated = post("/signatures/validate", request, Map.class).getBody();
        assertEquals(false, validated.get("success"));
        assertEquals(false, certificate(validated).get("valid"));
    }

    @Test
    void aSignedPdfRewrittenByAnotherEndpointIsNotValid() throws IOException {
        String request = "{\"contentPath\":\"%s\",\"certificatePath\":\"%s\",\"password\":\"1234\"}"
                .formatted(pdf("stamped.pdf", "Contrato"), keystore("Maria da Silva"));
        post("/pdf/sign", request, Map.class);
        // The stamp body is the sign body with a text field spliced in before the closing brace.
        // That replace only works because the JSON has a single closing brace.
        post("/pdf/stamp", request.replace("}", ",\"text\":\"COPIA\"}"), String.class);
        ResponseEntity<Map> validated = post("/signatures/validate", request, Map.class);
        // A signature broken by a later rewrite comes back as status 200 with valid false, not as
        // an error, and the signer's name can still be extracted.
        assertEquals(200, validated.getStatusCode().value());
        assertEquals(false, certificate(validated.getBody()).get("valid"));
        assertEquals("Maria da Silva", certificate(post("/pdf/extract-signature", request, Map.class).getBody()).get("name"));
    }

    @Test
    void compressShrinksStreamsAndImagesKeepingText() throws IOException {
        String pdf = dir.resolve("big.pdf").toString();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            BufferedImage photo = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 400; x++) {
                for (int y = 0; y < 400; y++) {
                    // Every pixel differs, e.g. (200,100) gives (127, 63, 32) since 200*255/400
                    // truncates to 127 and 20000 mod 256 is 32. This makes the losslessly stored
                    // image large enough for a JPEG re-encode to shrink it.
                    photo.setRGB(x, y, new Color(x * 255 / 400, y * 255 / 400, (x * y) % 256).getRGB());
                }
            }
            // The last argument false writes the content stream unfiltered, so the FlateDecode
            // check at the end proves that compress added the filter.
            try (PDPageContentStream content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, false)) {
                content.drawImage(LosslessFactory.createFromImage(document, photo), 50, 300);
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 10);
                content.newLineAtOffset(50, 800);
                content.showText("Relatorio " + "conteudo repetido ".repeat(20));
                content.endText();
            }
            document.save(pdf);
        }
        long before = new File(pdf).length();
        String request = "{\"contentPath\":\"%s\"}".formatted(pdf);
        // 204 with no body: compress rewrites the file at the same path, which is why the size is
        // compared on that path.
        assertEquals(204, post("/pdf/compress", request, String.class).getStatusCode().value());
        assertTrue(new File(pdf).length() < before, before + " -> " + new File(pdf).length());
        assertTrue(text(pdf).startsWith("Relatorio conteudo repetido"));
        try (PDDocument document = PDDocument.load(new File(pdf))) {
            PDPage page = document.getPage(0);
            // Takes the first XObject name on the page, which is the only image drawn; a jpg
            // suffix means it was stored as DCT.
            PDImageXObject image = (PDImageXObject) page.getResources().getXObject(page.getResources().getXObjectNames().iterator().next());
            assertEquals("jpg", image.getSuffix());
            assertEquals(COSName.FLATE_DECODE, page.getContentStreams().next().getCOSObject().getFilters());
        }
    }

    @Test
    void mergesInOrderAndCountsPages() throws IOException {
        // second has two pages, so the merge must keep each file's own page order as well as the
        // order of the list.
        String first = pdf("first.pdf", "Primeiro"), second = pdf("second.pdf", "Segundo", "Terceiro");
        String merged = dir.resolve("merged.pdf").toString();
        post("/pdf/merges", "{\"pdfs\":[\"%s\",\"%s\"],\"pdfFinal\":\"%s\"}".formatted(first, second, merged), String.class);
        assertEquals("Primeiro\nSegundo\nTerceiro\n", text(merged));
        // 3 = 1 page from first + 2 from second.
        assertEquals(3, post("/pdf/pages/count", "{\"contentPath\":\"%s\"}".formatted(merged), Integer.class).getBody());
    }

    @Test
    void htmlBecomesTheFirstPagesOfThePdf() throws IOException {
        String annex = pdf("annex.pdf", "Anexo");
        String result = dir.resolve("html.pdf").toString();
        // htmlInicial has unclosed tags, a br and an HTML entity. The result must still come out
        // as separate lines, with the entity and the non-ASCII letter intact.
        String request = "{\"htmlInicial\":\"<h1>Capa</h1><p>Processo n&ordm; 12<br>Requerente: Jo\u00e3o\",\"pdfs\":[\"%s\"],\"pdfFinal\":\"%s\"}"
                .formatted(annex, result);
        // The answer, 2 here, matches one page rendered from the HTML followed by the one-page
        // annex.
        assertEquals(2, post("/pdf-to-html", request, Integer.class).getBody());
        assertEquals("Capa\nProcesso n\u00ba 12\nRequerente: Jo\u00e3o\nAnexo\n", text(result));
    }

    @Test
    void writesTextLinkStampAndSignatureBlock() throws IOException {
        String pdf = pdf("pages.pdf", "Um", "Dois");
        String p12 = keystore("Jose Souza");
        // page is 1-based: the extracted text puts this line after the second page's own text.
        post("/pdf/text/out", "{\"contentPath\":\"%s\",\"text\":\"Processo 123\",\"page\":2,\"x\":72,\"y\":120}".formatted(pdf), String.class);
        post("/pdf/add/link/signature", "{\"contentPath\":\"%s\",\"text\":\"Verifique em https://verifica.example/1\",\"link\":\"https://verifica.example/1\"}"
                .formatted(pdf), String.class);
        post("/pdf/stamp", "{\"contentPath\":\"%s\",\"text\":\"COPIA CONFERIDA\"}".formatted(pdf), String.class);
        // Link and stamp text appear on every page, while the signature block appears only after
        // the last page's text. The regex also requires a dd/MM/yyyy date after Data.
        post("/pdf/design/signs", "{\"contentPath\":\"%s\",\"certificatePath\":\"%s\",\"password\":\"1234\"}".formatted(pdf, p12), String.class);
        String text = text(pdf);
        assertTrue(text.matches("(?s)Um\\nVerifique em https://verifica.example/1 COPIA CONFERIDA\\nDois\\nProcesso 123\\n"
                + "Verifique em https://verifica.example/1 COPIA CONFERIDA\\nAssinado digitalmente por Jose Souza\\nData: \\d\\d/\\d\\d/\\d{4} .*"), text);
        try (PDDocument document = PDDocument.load(new File(pdf))) {
            for (PDPage page : document.getPages()) {
                PDAnnotationLink link = (PDAnnotationLink) page.getAnnotations().get(0);
                assertEquals("https://verifica.example/1", ((PDActionURI) link.getAction()).getURI());
                // The link sits near the top: an A4 page is about 842 points high, so the
                // rectangle's upper edge must be above about 802.
                assertTrue(link.getRectangle().getUpperRightY() > page.getMediaBox().getHeight() - 40);
            }
        }
    }

    @Test
    void drawsPolygonsAndRedrawsClientSignatures() throws IOException {
        String pdf = pdf("drawn.pdf", "Planta");
        // client pages twice the PDF's size: 1190 x 1684 for A4
        post("/documento-poligono", ("{\"file\":\"%s\",\"body\":[{\"page\":{\"index\":1,\"width\":1190,\"height\":1684},\"type\":3,"
                + "\"color\":\"red\",\"thickness\":40,\"measure\":12.5,\"scaleText\":\"12,5 m2\",\"points\":[{\"x\":200,\"y\":400},"
                + "{\"x\":600,\"y\":400},{\"x\":600,\"y\":800}]},{\"page\":{\"index\":1,\"width\":1190,\"height\":1684},\"type\":1,"
                + "\"measure\":0.8,\"scaleText\":\"0,8 m\",\"points\":[{\"x\":200,\"y\":1200},{\"x\":400,\"y\":1200}]}]}").formatted(pdf), String.class);
        // The same client page, index 1 at twice A4 size, is used by all three signs.
        String page = "{\"index\":1,\"width\":1190,\"height\":1684}";
        // The sign types are numbers checked only through the output below: 9 shows as a blue
        // stroke, 15 as a yellow area and 3 as the text Aprovado.
        post("/pdf/redraw-signs", ("{\"contentPath\":\"%s\",\"signs\":[{\"type\":9,\"page\":%s,\"color\":\"#0000FF\",\"thickness\":8,"
                + "\"points\":[{\"x\":200,\"y\":1400},{\"x\":800,\"y\":1400}]},{\"type\":15,\"page\":%s,\"color\":\"#FFFF00\","
                + "\"points\":[{\"x\":200,\"y\":1000},{\"x\":800,\"y\":1100}]},{\"type\":3,\"page\":%s,\"text\":\"Aprovado\","
                + "\"fontSize\":20,\"points\":[{\"x\":200,\"y\":1500}]}]}").formatted(pdf, page, page, page), String.class);
        // Only the scale texts and the sign text are added to the extracted text, in drawing order
        // after the page's own line.
        assertEquals("Planta\n12,5 m2\n0,8 m\nAprovado\n", text(pdf));
        try (PDDocument document = PDDocument.load(new File(pdf))) {
            // At scale 2 the image pixels equal the client coordinates. So (400,400) lies on the
            // red edge from (200,400) to (600,400), and (500,1400) lies on the blue line at y
            // 1400.
            BufferedImage image = new PDFRenderer(document).renderImage(0, 2); // the client's scale
            assertEquals(new Color(255, 0, 0), new Color(image.getRGB(400, 400)));
            assertEquals(new Color(0, 0, 255), new Color(image.getRGB(500, 1400)));
            Color highlight = new Color(image.getRGB(500, 1050));
            // Checked loosely, as strong red and green with lower blue, so that blending with the
            // white page still passes.
            assertTrue(highlight.getRed() > 240 && highlight.getGreen() > 240 && highlight.getBlue() < 200, highlight.toString());
        }
    }

    @Test
    void rtfBecomesPdfThroughWord() throws IOException {
        // The endpoint takes its drive roots from the word.drives system property. Pointing it at
        // the temp folder makes the C folders below resolve there, and the property stays set for
        // the rest of the run.
        System.setProperty("word.drives", dir.toString());
        Files.createDirectories(dir.resolve("C/Fiorilli"));
        Files.createDirectories(dir.resolve("C/Zalleto"));
        // The RTF hex escape must come out as the accented letter asserted below.
        byte[] rtf = "{\\rtf1\\ansi Parecer t\\'e9cnico\\par aprovado}".getBytes(StandardCharsets.US_ASCII);
        Files.write(dir.resolve("C/Fiorilli/in.rtf"), rtf);
        // The RTF travels Base64-encoded. The output name is relative and the PDF is expected in
        // the second of the two folders.
        String request = "{\"rtf\":\"%s\",\"pdf\":\"out.pdf\"}".formatted(Base64.getEncoder().encodeToString(rtf));
        assertEquals(204, post("/rtf-to-pdf", request, String.class).getStatusCode().value());
        assertEquals("Parecer t\u00e9cnico\naprovado\n", text(dir.resolve("C/Zalleto/out.pdf").toString()));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "/documento-poligono | {\"file\":\"/none/x.pdf\",\"body\":[]} | Erro no documento-poligono: ",
            "/pdf/sign | {\"contentPath\":\"/none/x.pdf\",\"certificatePath\":\"/none/x.p12\",\"password\":\"1\"} | Erro no pdf/sign: ",
            "/pdf/compress | {\"contentPath\":\"/none/x.pdf\"} | Erro no pdf/compress: ",
            "/pdf/merges | {\"pdfs\":[\"/none/x.pdf\"],\"pdfFinal\":\"/none/y.pdf\"} | Erro no pdf/merges: ",
            "/rtf-to-pdf | {} | Erro no rtf-to-pdf: ",
            "/pdf-to-html | {\"htmlInicial\":\"<p>x\",\"pdfs\":[\"/none/x.pdf\"],\"pdfFinal\":\"/none/y.pdf\"} | Erro no pdf-to-html: ",
            "/pdf/text/out | {\"contentPath\":\"/none/x.pdf\",\"text\":\"x\",\"page\":1} | Erro no text/out: ",
            "/pdf/pages/count | {\"contentPath\":\"/none/x.pdf\"} | Erro no pages/count: ",
            "/pdf/add/link/signature | {\"contentPath\":\"/none/x.pdf\",\"text\":\"x\"} | Erro no add/link/signature: ",
            "/pdf/design/signs | {\"contentPath\":\"/none/x.pdf\",\"certificatePath\":\"/none/x.p12\",\"password\":\"1\"} | Erro no pdf/design/signs: ",
            "/pdf/stamp | {\"contentPath\":\"/none/x.pdf\",\"text\":\"x\"} | Erro no pdf/stamp: ",
            "/pdf/extract-signature | {\"contentPath\":\"/none/x.pdf\"} | Erro no pdf/extract-signature: ",
            "/pdf/extract-text | {\"contentPath\":\"/none/x.pdf\"} | Erro no pdf/extract-text: ",
            "/pdf/redraw-signs | {\"contentPath\":\"/none/x.pdf\",\"signs\":[]} | Erro no pdf/extract-text: ",
            "/certified/generate | {\"certificatePath\":\"/none/x.p12\",\"password\":\"1\",\"name\":\"x\"} | Erro no certified/generate: ",
            "/list/certificates | {\"certificatePath\":\"/none/x.p12\",\"password\":\"1\"} | Erro no list/certificates: ",
            "/signatures/validate | {\"contentPath\":\"/none/x.pdf\"} | Erro no signatures/validate: "})
    void missingFileGivesTheEndpointsError(String path, String body, String message) {
        // Every path under /none is absent, so each endpoint must fail with 500 and a message
        // starting with that row's prefix.
        ResponseEntity<Map> answer = post(path, body, Map.class);
        assertEquals(500, answer.getStatusCode().value());
        assertTrue(answer.getBody().get("message").toString().startsWith(message), answer.getBody().toString());
    }

    /**
     * Sends the body with a JSON content type and converts the answer to the given type: Map for
     * JSON objects, String for raw or empty bodies, Integer for counts.
     */
    private <T> ResponseEntity<T> post(String path, String json, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForEntity(path, new HttpEntity<>(json, headers), type);
    }

    private String text(String pdf) {
        return post("/pdf/extract-text", "{\"contentPath\":\"%s\"}".formatted(pdf), String.class).getBody();
    }

    /**
     * Generates the keystore through the API with password 1234 and returns its path. The response
     * is not checked, so a failed generation only shows up when the keystore is used.
     */
    private String keystore(String name) {
        String p12 = dir.resolve(name + ".p12").toString();
        post("/certified/generate", "{\"certificatePath\":\"%s\",\"password\":\"1234\",\"name\":\"%s\"}".formatted(p12, name), Map.class);
        return p12;
    }

    /**
     * Asserts exactly one certificate in the result and returns it; without a certificates key the
     * size call throws a NullPointerException.
     */
    private static Map<?, ?> certificate(Map<?, ?> result) {
        List<?> certificates = (List<?>) result.get("certificates");
        assertEquals(1, certificates.size());
        return (Map<?, ?>) certificates.get(0);
    }

    /**
     * Each argument becomes one A4 page with its text in 12 pt Helvetica near the top left. With
     * no arguments the saved PDF has no pages.
     */
    private static String pdf(String name, String... pages) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.newLineAtOffset(72, 760);
                    content.showText(text);
                    content.endText();
                }
            }
            String path = dir.resolve(name).toString();
            document.save(path);
            return path;
        }
    }
}
