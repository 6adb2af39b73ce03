/*
 * Maps PDF and certificate HTTP endpoints onto PdfService, except RTF conversion, which the
 * request object performs itself. Each handler calls one operation and either returns the service
 * result or answers 204 No Content. On failure it logs a warning and rethrows a ZalletoException
 * whose message starts with the route. Which exceptions get wrapped differs per handler: some
 * catch only RuntimeException, some only the checked IO or iText exceptions, and some any
 * Exception. Anything not caught propagates without being logged here.
 */
package br.com.zalleto.signatureapi.controller;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.DTO.SignatureDTO;
import br.com.zalleto.signatureapi.DTO.DesignSignatureDTO;
import br.com.zalleto.signatureapi.DTO.MergePdfDTO;
import br.com.zalleto.signatureapi.DTO.RtfToPdfDTO;
import br.com.zalleto.signatureapi.DTO.TextOutPdfDTO;
import br.com.zalleto.signatureapi.Model.ZalletoException;
import br.com.zalleto.signatureapi.service.PdfService;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SignatureController {

    @Autowired
    private PdfService pdfService;

    /**
     * A java.util.logging logger shared by all handlers; only failures are logged, at WARNING
     * level.
     */
    private final Logger logger = Logger.getLogger(SignatureController.class.getName());

    @PostMapping("/pdf/sign")
    ResultDTO signPdf(@RequestBody SignatureDTO signatureDTO) {
        // Only RuntimeException is caught, since the service call declares no checked exception;
        // errors propagate as they are.
        try {
            return pdfService.signPdf(signatureDTO);

        } catch (RuntimeException e) {
            logger.warning("Erro ao assinar PDF. O seguinte erro ocorreu: " + e.getMessage());
            // The message keeps the original text after a route prefix, so a client sees which
            // endpoint failed and why.
            throw new ZalletoException("Erro no pdf/sign: " + e.getMessage());
        }
    }

    @PostMapping("/pdf/compress")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void compressPdf(@RequestBody SignatureDTO signatureDTO) {
        // Only the checked IOException and iText DocumentException are wrapped; a RuntimeException
        // from the service escapes unlogged.
        try {
            pdfService.compressPdf(signatureDTO);
        } catch (IOException | DocumentException e) {
            logger.warning("Erro ao comprimir PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no pdf/compress: " + e.getMessage());
        }
    }

    @PostMapping("/pdf/merges")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void mergePdf(@RequestBody MergePdfDTO mergePdfDTO) {
        try {
            // Only IOException is wrapped here; runtime failures during the merge propagate
            // without a log entry.
            pdfService.mergePdf(mergePdfDTO);
        } catch (IOException e) {
            logger.warning("Erro ao unificar PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no pdf/merges: " + e.getMessage());
        }
    }

    @PostMapping("/rtf-to-pdf")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void rtfToPdf(@RequestBody RtfToPdfDTO rtfToPdfDTO) {
        try {
            // The DTO converts itself, so the service is bypassed and the work depends only on the
            // fields in the request body.
            rtfToPdfDTO.converter();
        } catch (Exception e) {
            logger.warning("Erro ao converter RTF em PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no rtf-to-pdf: " + e.getMessage());
        }
    }

    @PostMapping("/pdf-to-html")
    int htmlToPdf(@RequestBody MergePdfDTO mergePdfDTO) {
        try {
            // The int the service returns becomes the response body; the handler does not look at
            // its value.
            return pdfService.htmlToPdf(mergePdfDTO);
        } catch (Exception e) {
            logger.warning("Erro ao converter HTML em PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no pdf-to-html: " + e.getMessage());
        }
    }

    @PostMapping("/pdf/text/out")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void textOutPdf(@RequestBody TextOutPdfDTO textOutPdfDTO) {
        try {
            // Catching any Exception here means even argument or null errors from drawing come
            // back as ZalletoException.
            pdfService.textOutPdf(textOutPdfDTO);
        } catch (Exception e) {
            logger.warning("Erro ao desenhar no PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no text/out: " + e.getMessage());
        }
    }

    @PostMapping("/pdf/pages/count")
    int pageCount(@RequestBody SignatureDTO signatureDTO) {
        try {
            // Only the content path is read from the request; the page count goes back as the
            // response body.
            return pdfService.pageCount(signatureDTO.getContentPath());
        } catch (IOException e) {
            logger.warning("Erro ao pegar o total de páginas do PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no pages/count: " + e.getMessage());
        }
    }

    @PostMapping("/pdf/add/link/signature")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void addLinkSignaturePagesSuperior(@RequestBody TextOutPdfDTO textOutPdfDTO) {
        try {
            // Only IOException is wrapped; other failures while adding the link to the pages
            // escape unchanged.
            pdfService.addLinkSignaturePagesSuperior(textOutPdfDTO);
        } catch (IOException e) {
            logger.warning("Erro ao adicionar o link de assinatura nas páginas do PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no add/link/signature: " + e.getMessage());
        }
    }

    @PostMapping("/pdf/design/signs")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void designSignPdf(@RequestBody SignatureDTO signatureDTO) {
        try {
            // Passes the whole SignatureDTO to the service; IOException is the only failure turned
            // into ZalletoException.
            pdfService.designSignPdf(signatureDTO);
        } catch (IOException e) {
            logger.warning("Erro ao desenhar as assinatura no PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no pdf/design/signs: " + e.getMessage());
        }
    }

    @PostMapping("/pdf/stamp")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void stampPdf(@RequestBody SignatureDTO signatureDTO) {
        try {
            // Follows the same pattern as the other void PDF handlers: 204 on success, a wrapped
            // IOException on failure.
            pdfService.stampPdf(signatureDTO);
        } catch (IOException e) {
            logger.warning("Erro ao carimbar o PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no pdf/stamp: " + e.getMessage());
        }
    }

    @PostMapping("/pdf/extract-signature")
    ResultDTO extractSignaturePdf(@RequestBody SignatureDTO signatureDTO) {
        try {
            // Runtime failures are wrapped; the ResultDTO from the service is returned to the
            // client unchanged.
            return pdfService.extractSignaturePdf(signatureDTO);
        } catch (RuntimeException e) {
            logger.warning("Erro ao extrair assinatura do PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no pdf/extract-signature: " +e.getMessage());
        }
    }

    @PostMapping("/pdf/extract-text")
    String extractTextPdf(@RequestBody SignatureDTO signatureDTO) {
        try {
            // The extracted text is returned as the plain response body; an IOException while
            // reading is wrapped.
            return pdfService.extractTextPdf(signatureDTO);
        } catch (IOException e) {
            logger.warning("Erro ao extrair o texto do PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no pdf/extract-text: " + e.getMessage());
        }
    }

    @PostMapping("/pdf/redraw-signs")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void redrawSignsPdf(@RequestBody DesignSignatureDTO designSignatureDTO) {
        try {
            // Takes a DesignSignatureDTO rather than SignatureDTO, so its JSON shape differs from
            // the other signature routes.
            pdfService.redrawSignsPdf(designSignatureDTO);
        } catch (IOException e) {
            logger.warning("Erro ao redesenhar as assinaturas do PDF. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no pdf/extract-text: " + e.getMessage());
        }
    }

    @PostMapping("/certified/generate")
    ResultDTO generateKeyPar(@RequestBody SignatureDTO signatureDTO) {
        try {
            // Key pair generation goes through PdfService as well; only RuntimeException is caught
            // and wrapped.
            return pdfService.generateKeyPar(signatureDTO);

        } catch (RuntimeException e) {
            logger.warning("Erro ao gerar um certificado. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no certified/generate: " + e.getMessage());
        }
    }

    @PostMapping("/list/certificates")
    ResultDTO listCertificates(@RequestBody SignatureDTO signatureDTO) {
        try {
            // Returns the service ResultDTO directly; the handler does not filter or check the
            // certificate list.
            return pdfService.listCertificates(signatureDTO);

        } catch (RuntimeException e) {
            logger.warning("Erro ao listar os certificados. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no list/certificates: " + e.getMessage());
        }
    }

    @PostMapping("/signatures/validate")
    ResultDTO ValidateSignature(@RequestBody SignatureDTO signatureDTO){
        try {
            // Validation results come back in a ResultDTO; only a RuntimeException from the
            // service becomes a ZalletoException.
            return pdfService.ValidateSignature(signatureDTO);

        } catch (RuntimeException e) {
            logger.warning("Erro ao validar assinatura. O seguinte erro ocorreu: " + e.getMessage());
            throw new ZalletoException("Erro no signatures/validate: " + e.getMessage());
        }
    }
}
