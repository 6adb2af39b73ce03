package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for signing PAdES with integrated signature.
 */
public class WebIntegratedSignature {

    private static final Logger logger = LoggerFactory.getLogger(WebIntegratedSignature.class);
    PDPageTree pages;
    private int actualPage = 0;
    BufferedImage imagePage = null;
    BufferedImage imgStamp = null;
    int posX = 0;
    int posY = 0;
    private boolean settedPositions = false;
    PDDocument doc;
    String policy = "RB";
    private byte[] byteArrayOriginalInputData = null;
    private byte[] byteArraySigned = null;
    private int[] replaceStampPos = {-1, -1};
    private int[] stampPosition = {-1, -1};
    private boolean invisibleSignature = false;

    /**
     * Construtor padrão.
     *
     * @param parmPolicy Política a ser utilizada
     * @param parmByteArrayOriginalInputData
     */
    public WebIntegratedSignature(String parmPolicy, byte[] parmByteArrayOriginalInputData) {

        // A null or blank policy keeps the default "RB".
        if (parmPolicy != null && !parmPolicy.trim().isEmpty()) {
            policy = parmPolicy;
        }

        setByteArrayOriginalInputData(parmByteArrayOriginalInputData);
    }

    /**
     * Construtor para quando a posição da assinatura já foi definida.
     *
     * @param parmPolicy Política a ser utilizada
     * @param parmByteArrayOriginalInputData
     * @param parmPosX Posição x
     * @param parmPosY Posição y
     * @param parmPage Página
     */
    public WebIntegratedSignature(String parmPolicy, byte[] parmByteArrayOriginalInputData,
            int parmPosX, int parmPosY, int parmPage) {

        if (parmPolicy != null && !parmPolicy.trim().isEmpty()) {
            policy = parmPolicy;
        }

        posX = parmPosX;
        posY = parmPosY;
        // The page argument is 1-based; actualPage is 0-based.
        actualPage = parmPage - 1;
        settedPositions = true;

        setByteArrayOriginalInputData(parmByteArrayOriginalInputData);
    }

    /**
     * Construtor para assinatura invisível.
     *
     * @param parmPolicy Política a ser utilizada
     * @param parmByteArrayOriginalInputData
     * @param parmInsivibleSignature Indica que a assinatura é para ser invisível
     */
    public WebIntegratedSignature(String parmPolicy, byte[] parmByteArrayOriginalInputData, boolean parmInsivibleSignature) {

        if (parmPolicy != null && !parmPolicy.trim().isEmpty()) {
            policy = parmPolicy;
        }

        // Marks the position as decided so makeSignature skips the blank-space search.
        settedPositions = true;

        this.invisibleSignature = parmInsivibleSignature;

        setByteArrayOriginalInputData(parmByteArrayOriginalInputData);
    }

    /**
     * Mecanismo de busca de um espaço em branco para a apresentação do carimbo
     * na página.
     *
     * @throws Exception
     */
    private void signaturePosition() throws Exception {
        // The configured position replaces the search only when its x is positive. The page stays
        // at actualPage, which is 0 unless a constructor set it. A configured 100 becomes 254.
        if ((SerproSignerConfigurations.getInstance().isFixedStamp()) && (replaceStampPos[0] > 0)) {

            //Ajuste para poder utilizar também a posição que o usuário está informando.
            //A posição configurada é multiplicada por 2.54.
            posX = (int) (replaceStampPos[0] * 2.54);
            posY = (int) (replaceStampPos[1] * 2.54);

        } else {
            if (settedPositions) {
                return;
            }

            actualPage = (doc.getNumberOfPages()) - 1;

            PDFRenderer pdfRenderer = new PDFRenderer(doc);

            int STAMPW = 145;
            int STAMPH = 60;

            int varPosX;
            int varPosY;
            int imgPosX;
            int imgPosY;
            int val;

            int color = 100;

            boolean ok = false;

            // Searches from the last page backwards and stops at the first page with a free block.
            while (false == ok && actualPage >= 0) {
                // PDFBox renders at scale 1 (72 dpi) here, so image pixels match page points.
                BufferedImage img = pdfRenderer.renderImage(actualPage);

                BufferedImage newImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR);
                Graphics2D g2d = newImage.createGraphics();
                g2d.drawImage(img, 0, 0, null);

                varPosX = newImage.getWidth() - 1;
                varPosY = newImage.getHeight() - 1;
                imgPosX = varPosX;
                imgPosY = varPosY;

                // Scans from the bottom-right corner up and left for a block 145 pixels wide and
                // 60 high in which every pixel is white. getRGB returns -1 for opaque white.
                for (int line = varPosY; line > 1; line--) {
                    for (int colun = varPosX; colun > 1; colun--) {
                        for (int y = line; y > (line - STAMPH) && y > 1; y--) {
                            val = colun - STAMPW;

                            for (int x = colun; x > val && val > 0 && x != 0; x--) {
                                try {
                                    color = newImage.getRGB(x, y);
                                } catch (Exception e) {
                                    logger.warn("valor de x: " + x + " e y: " + y);

                                }

                                if (color != -1) {

                                    ok = false;
                                    break;

                                } else {
                                    imgPosX = x;
                                    imgPosY = y;
                                    ok = true;
                                }

                            }

                            if (ok == false) {
                                break;
                            }
                        }

                        // ok is true here only when every row checked in the block was white. The
                        // block's top-left pixel becomes the stamp position, in image coordinates
                        // with y growing downward. On a 612 x 792 render with a blank bottom-right
                        // corner, the position is 467, 732.
                        if (ok == true) {
                            posX = imgPosX;
                            posY = imgPosY;

                            pdfRenderer = null;
                            return;
                        }
                    }
                }

                actualPage--;
            }

            // No page has room: the stamp goes on the first page, at posX/posY as they are.
            actualPage = 0;
            pdfRenderer = null;
        }
    }

    /**
     * Method responsável por assinar o PDF.
     *
     * @return
     * @throws Exception
     */
    public byte[] makeSignature() throws Exception {

        ByteArrayInputStream target = new ByteArrayInputStream(getByteArrayOriginalInputData());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n = 0;
        String msgErro = "";

        if (SerproSignerConfigurations.getInstance().isFixedStamp()) {
            stampPosition = SerproSignerConfigurations.getInstance().getStampPosition();
        }

        // Only a positive x from the configuration replaces the stamp position; the default {-1,
        // -1} never does.
        if (stampPosition[0] > 0) {
            replaceStampPos = stampPosition;
        }

        // Copies the input in 1024-byte reads; an empty input gives an empty array.
        while ((n = target.read(buf)) >= 0) {
            baos.write(buf, 0, n);
        }

        byte[] bytes = baos.toByteArray();

        InputStream contentForPDF = null;

        contentForPDF = new ByteArrayInputStream(bytes);

        // The document is loaded only to locate the stamp; SignerPDF receives the original bytes.
        doc = PDDocument.load(contentForPDF);

        pages = doc.getPages();

        if (!settedPositions) {
            try {
                signaturePosition();
            } catch (Exception e) {
                doc.close();
                throw e;
            }
        }

        boolean hasError = false;
        SignerPDF sPDF;

        try {
            Main.showLoadingScreen("");
            if (invisibleSignature) {
                // Realiza a assinatura.
                sPDF = new SignerPDF(getByteArrayOriginalInputData(), policy, invisibleSignature);
            } else {
                // Realiza a assinatura.
                sPDF = new SignerPDF(getByteArrayOriginalInputData(), actualPage, posX, posY, policy);
            }

            setByteArraySigned(sPDF.getSignerContent());

            Main.hideLoadingScreen();
        } catch (IOException e) {
            logger.error(e.getMessage());
            msgErro = e.getMessage();
            Main.hideLoadingScreen();
            hasError = true;
        } catch (Throwable e) {
            logger.error(e.getMessage());
            msgErro = e.getMessage();
            Main.hideLoadingScreen();
            hasError = true;
        } finally {
            doc.close();
            if (!hasError) {
                Main.hideLoadingScreen();
            } else {
                logger.error("finally do WebIntegrated");
                // Any failure during signing is rethrown as a plain Exception carrying the
                // original message.
                throw new Exception("Erro ao assinar " + msgErro);
            }
        }

        return getByteArraySigned();
    }

    /**
     * Retorna o array contendo as informações originais
     * a serem assinadas.
     * 
     * @return
     */
    public byte[] getByteArrayOriginalInputData() {
        return byteArrayOriginalInputData;
    }

    /**
     * O array de dados contendo as informações originais a serem assinadas.
     * 
     * @param byteArrayOriginalInputData 
     */
    public void setByteArrayOriginalInputData(byte[] byteArrayOriginalInputData) {
        this.byteArrayOriginalInputData = byteArrayOriginalInputData;
    }

    /**
     * Retorna o array contendo as informações assinadas.
     * 
     * @return
     */
    public byte[] getByteArraySigned() {
        return byteArraySigned;
    }

    /**
     * O array contendo as informações assinadas.
     * 
     * @param byteArraySigned
     */
    public void setByteArraySigned(byte[] byteArraySigned) {
        this.byteArraySigned = byteArraySigned;
    }
}
