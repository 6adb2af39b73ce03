/*
 * Exposes one POST endpoint that loads a PDF from a server-side path given in the request. It
 * passes the request body and the open document to PolygonMeasureService to add polygons, then
 * writes the result back over the same file. Any failure, including load or save errors, is
 * rethrown as ZalletoException with the original message appended.
 */
package br.com.zalleto.signatureapi.controller;

import br.com.zalleto.signatureapi.DTO.measurementDTO.RequestMeasurementDTO;
import br.com.zalleto.signatureapi.Model.ZalletoException;
import br.com.zalleto.signatureapi.service.PolygonMeasureService;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FileAddPolygonController {

    private final PolygonMeasureService polygonMeasureService;

    public FileAddPolygonController(PolygonMeasureService polygonMeasureService) {
        this.polygonMeasureService = polygonMeasureService;
    }

    @PostMapping("/documento-poligono")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void debugPdf(@RequestBody RequestMeasurementDTO request)  throws IOException{
        try(PDDocument document = PDDocument.load(new File(request.getFile()))){

            polygonMeasureService.savePolygons(request.getBody(), document);
            // Saves before try-with-resources closes the document, overwriting the source file in
            // place; if saving fails, the file on disk is the one to check.
            document.save(request.getFile());
        }catch(Exception e){
            throw new ZalletoException("Erro no documento-poligono: " + e.getMessage());
        }
    }
}
