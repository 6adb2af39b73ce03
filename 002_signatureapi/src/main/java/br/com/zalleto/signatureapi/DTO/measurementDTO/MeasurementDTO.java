package br.com.zalleto.signatureapi.DTO.measurementDTO;

import java.util.List;

/**
 * A measurement drawn on a page: type is a MeasurementType id, color a colour name, thickness the line width in
 * tenths, measure the measured value and scaleText its label (drawn when it has at least two points).
 */
public class MeasurementDTO {
    private PageDTO page;
    private Integer type;
    private String color;
    private float thickness;
    private double measure;
    private String scaleText;
    private List<PointDTO> points;

    public PageDTO getPage() {
        return page;
    }

    public void setPage(PageDTO page) {
        this.page = page;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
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

    public double getMeasure() {
        return measure;
    }

    public void setMeasure(double measure) {
        this.measure = measure;
    }

    public String getScaleText() {
        return scaleText;
    }

    public void setScaleText(String scaleText) {
        this.scaleText = scaleText;
    }

    public List<PointDTO> getPoints() {
        return points;
    }

    public void setPoints(List<PointDTO> points) {
        this.points = points;
    }
}
