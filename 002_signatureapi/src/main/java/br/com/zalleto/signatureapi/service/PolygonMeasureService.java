/*
 * Draws measurement shapes onto existing PDF pages, converting points from viewer coordinates,
 * where y grows downward, into page space. savePolygons handles each measurement in turn. It picks
 * the page, derives scale factors, opens an appending content stream, sets stroke colour and
 * width, and dispatches by MeasurementType to a line, bounding-box or polygon helper. It then
 * optionally draws a rotated label badge near the points' mean.
 */
package br.com.zalleto.signatureapi.service;

import br.com.zalleto.signatureapi.DTO.measurementDTO.MeasurementDTO;
import br.com.zalleto.signatureapi.DTO.measurementDTO.PointDTO;
import br.com.zalleto.signatureapi.enums.MeasurementType;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.Matrix;
import org.springframework.stereotype.Service;

@Service
public class PolygonMeasureService {

    /**
     * Keys are lower-case because setColor lowercases the input before lookup; names outside this
     * map stroke in DEFAULT_COLOR.
     */
    private static final Map<String, Color> COLOR_MAP = Map.of(
            "red", new Color(255, 0, 0),
            "blue", new Color(0, 0, 255),
            "yellow", new Color(255, 255, 0),
            "green", new Color(0, 128, 0),
            "pink", new Color(255, 192, 203)
    );
    private static final Color DEFAULT_COLOR = Color.BLACK;
    /**
     * Control-point factor 4/3(√2−1) for approximating a quarter circle with one cubic Bézier;
     * drawEllipse scales it by each radius.
     */
    private static final float BEZIER_CIRCLE_K = 0.5522848f;
    private static final float TEXT_HEIGHT = 8f;
    private static final float TEXT_PADDING_X = 3f;
    private static final float TEXT_PADDING_Y = 4f;
    private static final Color TEXT_BACKGROUND_COLOR = new Color(49, 49, 49);
    private static final Color TEXT_FOREGROUND_COLOR = new Color(210, 210, 210);

    public void savePolygons(List<MeasurementDTO> measurements, PDDocument document) throws IOException {
        for (MeasurementDTO measurement : measurements) {
            // The DTO's page index is one-based: index 1 selects page 0.
            PDPage page = document.getPage(measurement.getPage().getIndex() - 1);

            float realWidth = page.getMediaBox().getWidth();
            float realHeight = page.getMediaBox().getHeight();
            float angularWidth = measurement.getPage().getWidth();
            float angularHeight = measurement.getPage().getHeight();

            // Maps viewer units to PDF points, e.g. a 612-point-wide page shown 1224 units wide
            // gives scaleX 0.5.
            float scaleX = realWidth / angularWidth;
            float scaleY = realHeight / angularHeight;

            // Appends after existing content with compression; the last flag wraps prior content
            // in save/restore so its leftover transforms do not shift these drawings.
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                setColor(contentStream, measurement.getColor());
                // Thickness is in tenths, scaled horizontally: thickness 20 at scaleX 0.5 strokes
                // 1 point wide.
                contentStream.setLineWidth((measurement.getThickness() / 10f) * scaleX);

                MeasurementType type = MeasurementType.of(measurement.getType());

                switch (type) {
                    case DISTANCE, LINE, ARROW ->
                            drawLine(contentStream, measurement, angularHeight, scaleX, scaleY);
                    case CIRCLE_AREA, RECTANGLE_AREA ->
                            drawFromBoundingBox(contentStream, measurement, angularHeight, scaleX, scaleY);
                    case POLYGON_AREA -> drawPolygon(contentStream, measurement, angularHeight, scaleX, scaleY);
                    default -> {
                        throw new IllegalStateException("Unsupported measurement type: " + type);
                    }
                }

                // The badge needs two points because its angle comes from the first segment.
                if (measurement.getScaleText() != null && measurement.getPoints().size() > 1) {
                    List<PointDTO> pts = measurement.getPoints();

                    float[] centroid = calculateCentroid(pts, angularHeight, scaleX, scaleY);

                    // The angle uses unscaled viewer coordinates where y grows downward, which is
                    // why drawMeasureText rotates by its negation.
                    float dx = pts.get(1).getX() - pts.get(0).getX();
                    float dy = pts.get(1).getY() - pts.get(0).getY();
                    float angle = (float) Math.atan2(dy, dx);

                    drawMeasureText(contentStream, measurement.getScaleText(), centroid[0], centroid[1], angle);
                }
            }
        }
    }

    /**
     * A null or unknown name falls back to black; only the stroking colour is set, so fills keep
     * their own colour.
     */
    private void setColor(PDPageContentStream cs, String color) throws IOException {
        if (color == null) {
            cs.setStrokingColor(DEFAULT_COLOR);
            return;
        }

        cs.setStrokingColor(COLOR_MAP.getOrDefault(color.toLowerCase(), DEFAULT_COLOR));
    }

    /**
     * Reads only the first two points; extra points are ignored. Used for DISTANCE, LINE and
     * ARROW, with a head added only for ARROW.
     */
    private void drawLine(PDPageContentStream cs, MeasurementDTO measurement, float angularHeight, float scaleX, float scaleY) throws IOException {
        PointDTO p1 = measurement.getPoints().get(0);
        PointDTO p2 = measurement.getPoints().get(1);

        float x1 = p1.getX() * scaleX;
        // Flips y: with viewer height 1000 and scaleY 0.792, viewer y 100 becomes (1000 − 100) ×
        // 0.792 = 712.8.
        float y1 = (angularHeight - p1.getY()) * scaleY;
        float x2 = p2.getX() * scaleX;
        float y2 = (angularHeight - p2.getY()) * scaleY;

        cs.moveTo(x1, y1);
        cs.lineTo(x2, y2);
        cs.stroke();

        if (MeasurementType.of(measurement.getType()) != MeasurementType.ARROW) return;

        // Arrow head
        double angle = Math.atan2(y2 - y1, x2 - x1);
        float headLength = 12f;

        // Head strokes are 12 unscaled points long, 30 degrees either side of the reversed shaft;
        // for a rightward line the left one ends near (x2 − 10.4, y2 + 6).
        float leftX = (float) (x2 - headLength * Math.cos(angle - Math.PI / 6));
        float leftY = (float) (y2 - headLength * Math.sin(angle - Math.PI / 6));
        float rightX = (float) (x2 - headLength * Math.cos(angle + Math.PI / 6));
        float rightY = (float) (y2 - headLength * Math.sin(angle + Math.PI / 6));

        cs.moveTo(x2, y2);
        cs.lineTo(leftX, leftY);
        cs.moveTo(x2, y2);
        cs.lineTo(rightX, rightY);
        cs.stroke();
    }

    /**
     * Joins the points in list order; closePath adds the final edge back to the first point, so
     * callers need not repeat it.
     */
    private void drawPolygon(PDPageContentStream cs, MeasurementDTO measurement, float angularHeight, float scaleX, float scaleY) throws IOException {
        List<PointDTO> points = measurement.getPoints();
        PointDTO first = points.get(0);
        float startX = first.getX() * scaleX;
        float startY = (angularHeight - first.getY()) * scaleY;

        cs.moveTo(startX, startY);

        for (int i = 1; i < points.size(); i++) {
            PointDTO p = points.get(i);
            float x = p.getX() * scaleX;
            float y = (angularHeight - p.getY()) * scaleY;
            cs.lineTo(x, y);
        }

        cs.closePath();
        cs.stroke();
    }

    /**
     * Treats the first two points as opposite corners; RECTANGLE_AREA strokes the box and
     * CIRCLE_AREA strokes the ellipse inscribed in it.
     */
    private void drawFromBoundingBox(PDPageContentStream cs, MeasurementDTO measurement, float angularHeight, float scaleX, float scaleY) throws IOException {
        List<PointDTO> points = measurement.getPoints();
        // With fewer than two points nothing is drawn, and savePolygons also skips the label for
        // the same input.
        if (points.size() < 2) return;

        PointDTO p1 = points.get(0);
        PointDTO p2 = points.get(1);

        float x1 = p1.getX() * scaleX;
        float y1 = (angularHeight - p1.getY()) * scaleY;
        float x2 = p2.getX() * scaleX;
        float y2 = (angularHeight - p2.getY()) * scaleY;

        float minX = Math.min(x1, x2);
        float maxX = Math.max(x1, x2);
        float minY = Math.min(y1, y2);
        float maxY = Math.max(y1, y2);

        float width = maxX - minX;
        float height = maxY - minY;

        if (MeasurementType.of(measurement.getType()) == MeasurementType.RECTANGLE_AREA) {
            cs.addRect(minX, minY, width, height);
            cs.stroke();
        } else if (MeasurementType.of(measurement.getType()) == MeasurementType.CIRCLE_AREA) {
            float centerX = minX + width / 2f;
            float centerY = minY + height / 2f;
            float radiusX = width / 2f;
            float radiusY = height / 2f;

            drawEllipse(cs, centerX, centerY, radiusX, radiusY);
        }
    }

    /**
     * Draws four cubic Bézier arcs from the top clockwise through right, bottom and left back to
     * the top; unequal radii give an ellipse.
     */
    private void drawEllipse(PDPageContentStream cs, float centerX, float centerY, float radiusX, float radiusY) throws IOException {
        float controlX = radiusX * BEZIER_CIRCLE_K;
        float controlY = radiusY * BEZIER_CIRCLE_K;

        cs.moveTo(centerX, centerY + radiusY);
        cs.curveTo(centerX + controlX, centerY + radiusY, centerX + radiusX, centerY + controlY, centerX + radiusX, centerY);
        cs.curveTo(centerX + radiusX, centerY - controlY, centerX + controlX, centerY - radiusY, centerX, centerY - radiusY);
        cs.curveTo(centerX - controlX, centerY - radiusY, centerX - radiusX, centerY - controlY, centerX - radiusX, centerY);
        cs.curveTo(centerX - radiusX, centerY + controlY, centerX - controlX, centerY + radiusY, centerX, centerY + radiusY);
        cs.closePath();
        cs.stroke();
    }

    private void drawMeasureText(PDPageContentStream cs, String text, float centerX, float centerY, float angle) throws IOException {
        PDFont font = PDType1Font.HELVETICA_BOLD;
        // Widths come in thousandths of an em: 2000 units at size 8 is 16 points, making a 22 by
        // 16 badge.
        float textWidth = (font.getStringWidth(text) / 1000) * TEXT_HEIGHT;
        float rectWidth = textWidth + TEXT_PADDING_X * 2;
        float rectHeight = TEXT_HEIGHT + TEXT_PADDING_Y * 2;

        // Saving state confines the rotation and fill colour to this label, so later measurements
        // draw unrotated.
        cs.saveGraphicsState();
        // Rotation plus translation puts the origin at the label point, so the badge and text
        // below are laid out centred on zero.
        cs.transform(Matrix.getRotateInstance(-angle, centerX, centerY));

        float rectX = -rectWidth / 2;
        float rectY = -rectHeight / 2;

        cs.setNonStrokingColor(TEXT_BACKGROUND_COLOR);
        cs.addRect(rectX, rectY, rectWidth, rectHeight);
        cs.fill();

        cs.beginText();
        cs.setFont(font, TEXT_HEIGHT);
        cs.setNonStrokingColor(TEXT_FOREGROUND_COLOR);

        float textX = -textWidth / 2;
        float textY = -TEXT_PADDING_Y / 2;
        cs.newLineAtOffset(textX, textY);
        cs.showText(text);
        cs.endText();

        cs.restoreGraphicsState();
    }

    /**
     * Returns the plain mean of the points in PDF coordinates, not an area centroid; for
     * two-corner shapes that is the box centre.
     */
    private float[] calculateCentroid(List<PointDTO> points, float angularHeight, float scaleX, float scaleY) {
        float sumX = 0, sumY = 0;

        for (PointDTO p : points) {
            float x = p.getX() * scaleX;
            float y = (angularHeight - p.getY()) * scaleY;
            sumX += x;
            sumY += y;
        }

        // Shifts the result 20 points left and 10 up: points (0,0) and (100,0) give (30,10).
        return new float[]{sumX / points.size() - 20f, sumY / points.size() + 10f};
    }
}
