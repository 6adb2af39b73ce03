package br.com.zalleto.signatureapi.DTO.measurementDTO;

import java.util.List;

/** The PDF (file, changed in place) and the measurements to draw on it. */
public class RequestMeasurementDTO {
    private String file;
    private List<MeasurementDTO> body;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public List<MeasurementDTO> getBody() {
        return body;
    }

    public void setBody(List<MeasurementDTO> body) {
        this.body = body;
    }
}
