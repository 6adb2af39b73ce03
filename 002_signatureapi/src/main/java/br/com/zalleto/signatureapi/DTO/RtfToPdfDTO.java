package br.com.zalleto.signatureapi.DTO;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.Base64;

public class RtfToPdfDTO {

    public String rtf;
    public String pdf;

    public void converter() throws Exception {
        Base64.getDecoder().decode(rtf);
        ActiveXComponent word = new ActiveXComponent("Word.Application");
        String rtfFilePath = "C:\\Fiorilli\\in.rtf";
        String pdfFilePath = "C:\\Zalleto\\out.pdf";
        try {
            // Configurar o Word como invisível
            word.setProperty("Visible", new Variant(false));

            // Obter a coleção de documentos
            Dispatch documents = word.getProperty("Documents").toDispatch();

            // Abrir o arquivo RTF
            Dispatch document = Dispatch.call(documents, "Open", rtfFilePath).toDispatch();

            // Salvar o documento como PDF (formato 17 - PDF de Word)
            Dispatch.call(document, "SaveAs", pdfFilePath, 17);

            // Fechar o documento
            Dispatch.call(document, "Close", false);
            System.out.println("Arquivo PDF gerado com sucesso!");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Finalizar o Word
            word.invoke("Quit", new Variant[0]);
        }
    }
}
