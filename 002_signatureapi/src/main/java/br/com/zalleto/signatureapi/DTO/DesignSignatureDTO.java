package br.com.zalleto.signatureapi.DTO;

import br.com.zalleto.signatureapi.DTO.measurementDTO.PageDTO;
import br.com.zalleto.signatureapi.DTO.measurementDTO.PointDTO;

import java.util.List;

/** The signatures a client drew on the pages of a PDF (contentPath, changed in place), to draw into the PDF. */
public class DesignSignatureDTO {
    private String contentPath;
    private List<Sign> signs;

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public List<Sign> getSigns() {
        return signs;
    }

    public void setSigns(List<Sign> signs) {
        this.signs = signs;
    }

    /**
     * One drawn item: type is an AnnotationType id; ink is a line through the points, highlight the box of the first
     * two points, free text the text with its top left at the first point. Points are in the page's client
     * coordinates, color is "#RRGGBB", thickness the ink's width.
     */
    public static class Sign {
        private Integer type;
        private PageDTO page;
        private List<PointDTO> points;
        private String color = "#000000";
        private float thickness = 1;
        private float fontSize = 10;
        private String text;

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public PageDTO getPage() {
            return page;
        }

        public void setPage(PageDTO page) {
            this.page = page;
        }

        public List<PointDTO> getPoints() {
            return points;
        }

        public void setPoints(List<PointDTO> points) {
            this.points = points;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public float getThickness() {
            return thickness;
        }

        public void setThickness(float thickness) {
            this.thickness = thickness;
        }

        public float getFontSize() {
            return fontSize;
        }

        public void setFontSize(float fontSize) {
            this.fontSize = fontSize;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
