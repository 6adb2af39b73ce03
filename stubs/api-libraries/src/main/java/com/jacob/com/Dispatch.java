/*
 * Unlike JACOB's Dispatch, whose call forwards the named method to a live COM object, this stub
 * carries out Open, SaveAs and Close in Java and throws IllegalArgumentException for any other
 * name.
 */
package com.jacob.com;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Stands in for JACOB's com.jacob.com.Dispatch (a reference to a COM object) for the MS Word objects the REST API
 * calls: Documents.Open(file), Document.SaveAs(file, 17 = wdFormatPDF) and Document.Close(save). Word's work is done
 * here with the JDK's RTF reader (the document's text) and PDFBox (A4 pages, Helvetica 11, lines wrapped).
 * Windows paths ("C:\dir\file") are taken under the folder named by -Dword.drives (default: the working folder),
 * e.g. C:\dir\file is word.drives/C/dir/file.
 */
public class Dispatch {

    private static final float MARGIN = 50, FONT_SIZE = 11, LEADING = 14;

    /** The text of the opened document; null for Word itself and its Documents collection. */
    private final String text;

    protected Dispatch(String text) {
        this.text = text;
    }

    public static Variant call(Dispatch target, String method, Object... args) {
        try {
            switch (method) {
                case "Open":
                    return new Variant(new Dispatch(readRtf(file(args[0]))));
                case "SaveAs":
                    // Word's SaveAs writes any of its many formats, but this stub writes only PDF
                    // and rejects every other format code.
                    if (!Integer.valueOf(17).equals(args[1])) {
                        throw new IllegalArgumentException("SaveAs: only format 17 (PDF) is supported");
                    }
                    writePdf(target.text, file(args[0]));
                    return new Variant(null);
                case "Close":
                    // The save argument is ignored here, whereas Word's Close saves pending
                    // changes when asked to.
                    return new Variant(null);
                default:
                    throw new IllegalArgumentException("Unknown method: " + method);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File file(Object windowsPath) {
        String path = windowsPath.toString().replaceFirst("^([A-Za-z]):\\\\", "$1/").replace('\\', '/');
        return new File(System.getProperty("word.drives", System.getProperty("user.dir")), path);
    }

    private static String readRtf(File rtf) throws IOException {
        DefaultStyledDocument document = new DefaultStyledDocument();
        try (InputStream in = Files.newInputStream(rtf.toPath())) {
            new RTFEditorKit().read(in, document, 0);
            return document.getText(0, document.getLength());
        } catch (BadLocationException e) {
            throw new IOException(e);
        }
    }

    private static void writePdf(String text, File pdf) throws IOException {
        PDType1Font font = PDType1Font.HELVETICA;
        float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                word = encodable(font, word);
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.getStringWidth(candidate) / 1000 * FONT_SIZE > width) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(line.toString());
        }
        int perPage = (int) ((PDRectangle.A4.getHeight() - 2 * MARGIN) / LEADING);
        try (PDDocument document = new PDDocument()) {
            for (int first = 0; first < lines.size(); first += perPage) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(font, FONT_SIZE);
                    content.setLeading(LEADING);
                    content.newLineAtOffset(MARGIN, PDRectangle.A4.getHeight() - MARGIN - FONT_SIZE);
                    for (String line : lines.subList(first, Math.min(first + perPage, lines.size()))) {
                        content.showText(line);
                        content.newLine();
                    }
                    content.endText();
                }
            }
            document.save(pdf);
        }
    }

    /** Characters the standard font can't show become '?'. */
    private static String encodable(PDType1Font font, String word) throws IOException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            try {
                font.encode(String.valueOf(c));
                out.append(c);
            } catch (IllegalArgumentException e) {
                out.append(c == '\t' ? ' ' : '?');
            }
        }
        return out.toString();
    }
}
