/*
 * Builds a Swing window that shows the result of checking a PDF's signatures. It has a fixed
 * header with a title, a logo and a copy button, a scrollable body with an overall status card
 * followed by one card per signature, and a footer logo. The caller passes the overall status, the
 * document info and a list of Assinatura records to the constructor, which builds the whole layout
 * in one pass. Entries whose errors name a DATA ContentType are treated as bare timestamps: they
 * get no card, they only shape the status card's subtitle, and the text report leaves them out of
 * its list. The copy button runs the static getRelatorioTexto on the same three inputs and puts
 * the result on the system clipboard.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;

import org.galdanor.signer.policy.impl.cades.ValidationMessageCode;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tela para exibir o resultado da verificação de assinaturas PDF.
 */
public class ScreenVerifyPdf extends javax.swing.JFrame {

    /**
     * Used only by copiarTextoCompleto, where a clipboard failure is logged by its message and no
     * dialog is shown.
     */
    private static final Logger logger = LoggerFactory.getLogger(ScreenVerifyPdf.class);

    /**
     * Status da validação.
     */
    public enum StatusValidacao {
        /**
         * Both card builders put INDETERMINADA in the same branch as default. translateStatus maps
         * anything other than VALIDA or INVALIDA, null included, to INDETERMINADA.
         */
        VALIDA, INVALIDA, INDETERMINADA
    }

    /**
     * Classe para representar uma assinatura.
     */
    public static class Assinatura {

        /**
         * All fields are public and mutable. The constructors fill only the first six or seven and
         * reset the rest to null or false, so callers assign optional details directly afterwards.
         * Each optional field is checked for null, and most also for empty, before the card or the
         * report uses it.
         */
        public String nome;
        /**
         * A null or empty value makes the card show "(CPF/CNPJ não identificado)" in light gray
         * instead of a number. The text report does not print this field at all.
         */
        public String cpf;
        /**
         * The report prints this value, while the card uses it only when dataCompleta is null.
         */
        public String data;
        public String validade;
        /**
         * Sets the card's border, side-bar and icon colours, the colour of the error heading,
         * whether the indeterminacy box appears, and the report icon.
         * obterExplicacaoIndeterminacao reads only the entries that are INDETERMINADA.
         */
        public StatusValidacao status;
        /**
         * Printed as-is in the report. When it contains "ICP-Brasil" or "ICP - Brasil", the report
         * adds that seal to its Selos line. The card does not show it.
         */
        public String emissor;
        public String logoPath;
        /**
         * Besides being listed, these strings mark timestamp-only entries. One element that
         * contains "ContentType", "não é do tipo" and "DATA" hides the whole entry from the cards
         * and from the report's list. A non-empty list also raises the card's height cap to 200.
         */
        public List<String> erros;
        /**
         * Shown with blue bullets under an "Observações:" heading. A non-empty list raises the
         * card's height cap to 200, the same as errors.
         */
        public List<String> observacoes; // Observações não-bloqueantes
        /**
         * When true, the card shows the timestamp image in its top-right row and the report adds
         * "Carimbo de Tempo" to the seals.
         */
        public boolean hasTimestamp;
        /**
         * Shown on the card and in the report when non-empty, and tested by isLongaDuracao for the
         * long-term badge.
         */
        public String signaturePolicy;
        /**
         * On a signature card it appears in a boxed panel only when the status is INDETERMINADA.
         * For the overall status card, distinct trimmed values from INDETERMINADA entries are
         * joined with "; ".
         */
        public String explicacaoIndeterminacao; // Motivo técnico da indeterminação
        /**
         * A classpath resource path. Besides locating the image, substrings in this path choose
         * the scaling box in criarAssinatura.
         */
        public String platformIconPath; // Caminho para ícone de plataforma (gov-br ou neo-signer)
        /**
         * On the card this is only a text fallback, used when platformIconPath is set but its
         * resource cannot be found. The report lists it among the seals whenever it is non-empty.
         */
        public String platformName; // Nome da plataforma (usado quando não há ícone)
        /**
         * A classpath resource, scaled to 48 px high with the width capped at 136 px. Nothing is
         * shown if the resource is missing.
         */
        public String certTypeIconPath; // Caminho para ícone de tipo de certificado
        /**
         * The card skips it when it equals timestampDate. The report lists it among the seals
         * whenever it is non-empty.
         */
        public String certTypeName; // Nome do tipo de certificado (para exibição como texto)
        /**
         * In this class it is read only in that comparison with certTypeName.
         */
        public String timestampDate; // Data do carimbo de tempo
        public String signDateFull; // Data completa da assinatura com timezone
        /**
         * Preferred over data for the card's date line. The report ignores it and prints data.
         */
        public String dataCompleta; // Data completa formatada para exibição no título
        /**
         * When true, the card draws the painted SELO ELETRÔNICO badge, placed before the long-term
         * badge.
         */
        public boolean isSeloEletronico; // Indica se é certificado Selo Eletrônico
        public List<ValidationMessageCode> errorCodes; // Códigos de erro da validação
        public List<ValidationMessageCode> warningCodes; // Códigos de aviso da validação

        /**
         * Same as the seven-argument form with a null error list, which every check below treats
         * as "no errors".
         */
        public Assinatura(String nome, String cpf, String data, StatusValidacao status, String emissor, String logoPath) {
            this(nome, cpf, data, status, emissor, logoPath, null);
        }

        /**
         * Each remaining field gets its default explicitly here. An entry built by either
         * constructor therefore shows no optional section until the caller sets one.
         */
        public Assinatura(String nome, String cpf, String data, StatusValidacao status, String emissor, String logoPath, List<String> erros) {
            this.nome = nome;
            this.cpf = cpf;
            this.data = data;
            this.validade = null;
            this.status = status;
            this.emissor = emissor;
            this.logoPath = logoPath;
            this.erros = erros;
            this.observacoes = null;
            this.hasTimestamp = false;
            this.signaturePolicy = null;
            this.explicacaoIndeterminacao = null;
            this.platformIconPath = null;
            this.platformName = null;
            this.certTypeIconPath = null;
            this.certTypeName = null;
            this.timestampDate = null;
            this.signDateFull = null;
            this.dataCompleta = null;
            this.isSeloEletronico = false;
            this.errorCodes = null;
            this.warningCodes = null;
        }

        /**
         * Retorna true se a política de assinatura for de Longa Duração.
         * Identifica pelos nomes AD_RA e AD_RC.
         */
        public boolean isLongaDuracao() {
            // A null policy means no long-term badge. Matching works on the uppercased text by
            // substring. For example, "pa-ad-rc" becomes "PA-AD-RC" and matches "AD-RC", while
            // "PA_AD_RB" matches nothing and returns false.
            if (this.signaturePolicy == null) {
                return false;
            }
            // Verifica pelo nome da política
            String policy = this.signaturePolicy.toUpperCase();
            return policy.contains("AD_RA") || policy.contains("AD-RA")
                    || policy.contains("AD_RC") || policy.contains("AD-RC")
                    || policy.contains("PA_AD_RA") || policy.contains("PA_AD_RC");
        }
    }

    /**
     * Classe para informações do documento.
     */
    public static class InfoDocumento {

        /**
         * Inserted into the status card's HTML details and into the report's Arquivo line.
         */
        public String nomeArquivo;
        /**
         * Shown on the status card after "Validado em:" and in the report's validation-date line.
         */
        public String dataValidacao;
        /**
         * Left off the card when null or empty. The report also leaves out the literal "N/A".
         */
        public String hashSha256;
        /**
         * The constructor leaves this null. A caller sets it afterwards to make the "Versão do
         * Assinador" line appear on the card and in the report.
         */
        public String versaoAssinador;

        public InfoDocumento(String nomeArquivo, String dataValidacao, String hashSha256) {
            this.nomeArquivo = nomeArquivo;
            this.dataValidacao = dataValidacao;
            this.hashSha256 = hashSha256;
            this.versaoAssinador = null;
        }
    }

    /**
     * Set once by the constructor. The status card reads them while the window is built, and
     * copiarTextoCompleto reads them again on every click to rebuild the report.
     */
    private StatusValidacao statusGeral;
    private InfoDocumento infoDocumento;
    private List<Assinatura> assinaturas;

    /**
     * Builds the whole window in one pass: header in NORTH, scrollable cards in CENTER and footer
     * in SOUTH. Nothing is rebuilt later, so later changes to the list reach the copied report but
     * not the cards on screen.
     */
    public ScreenVerifyPdf(StatusValidacao statusGeral, InfoDocumento infoDocumento, List<Assinatura> assinaturas) {
        this.statusGeral = statusGeral;
        this.infoDocumento = infoDocumento;
        this.assinaturas = assinaturas;

        setTitle("Validador de Assinaturas Digitais");
        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        
        // 980 x 760 is only the starting size. The minimum stops the user from shrinking the frame
        // below 800 x 600.
        setSize(980, 760);
        setMinimumSize(new Dimension(800, 600));

        IconUtil.setIcon(this);

        // Mantém a janela sempre à frente no Windows
        if (isWindows()) {
            // Only when isWindows matches does the frame stay above other windows.
            setAlwaysOnTop(true);
        }

        // A null reference component centres the frame on the screen. This uses the size set
        // above.
        setLocationRelativeTo(null);
        getContentPane().setBackground(Color.WHITE);

        // ============================================================
        // CABEÇALHO FIXO (NORTH) - Barra com título e ações
        // ============================================================
        javax.swing.JPanel headerContainer = new javax.swing.JPanel(new BorderLayout());
        headerContainer.setBackground(Color.WHITE);
        // The 40 px side insets match the scrollable body's, so the title lines up with the cards
        // beneath it. The bottom inset is zero because the body adds its own 30 px top gap.
        headerContainer.setBorder(BorderFactory.createEmptyBorder(25, 40, 0, 40));

        // Layout esquerdo: título + linha azul
        javax.swing.JPanel tituloPanel = new javax.swing.JPanel();
        // Vertical box holding the title, an 8 px gap and the short blue rule.
        tituloPanel.setLayout(new javax.swing.BoxLayout(tituloPanel, javax.swing.BoxLayout.Y_AXIS));
        tituloPanel.setBackground(Color.WHITE);

        javax.swing.JLabel titulo = new javax.swing.JLabel("Validador de Assinaturas Digitais");
        titulo.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 32));
        titulo.setForeground(new java.awt.Color(42, 56, 89));
        titulo.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);

        // Linha azul embaixo do título
        javax.swing.JPanel linhaAzul = new javax.swing.JPanel();
        linhaAzul.setBackground(new java.awt.Color(0, 102, 204));
        linhaAzul.setPreferredSize(new java.awt.Dimension(80, 4));
        // BoxLayout grows a component up to its maximum size, so without this cap the 80 x 4 rule
        // would stretch across the panel's width.
        linhaAzul.setMaximumSize(new java.awt.Dimension(80, 4));
        // LEFT_ALIGNMENT on both the title and the rule keeps them flush left inside the vertical
        // box.
        linhaAzul.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);

        tituloPanel.add(titulo);
        tituloPanel.add(javax.swing.Box.createVerticalStrut(8));
        tituloPanel.add(linhaAzul);

        headerContainer.add(tituloPanel, BorderLayout.WEST);

        // Layout direito: logomarca "Assinador Serpro" + botão copiar
        javax.swing.JPanel rightPanel = new javax.swing.JPanel();
        rightPanel.setLayout(new javax.swing.BoxLayout(rightPanel, javax.swing.BoxLayout.Y_AXIS));
        rightPanel.setBackground(Color.WHITE);

        // Logomarca "Assinador Serpro" com botão copiar ao lado
        javax.swing.JPanel logoPanel = new javax.swing.JPanel();
        logoPanel.setLayout(new javax.swing.BoxLayout(logoPanel, javax.swing.BoxLayout.X_AXIS));
        logoPanel.setBackground(Color.WHITE);
        logoPanel.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);

        // A missing resource and any exception while loading both fall back to the same gray text
        // label, so the header shows either the image or that text.
        try {
            java.net.URL assinadorUrl = getClass().getClassLoader().getResource("images/verify-screen/logo-assinador-serpro.png");
            if (assinadorUrl != null) {
                javax.swing.ImageIcon assinadorIcon = new javax.swing.ImageIcon(assinadorUrl);
                int originalWidth = assinadorIcon.getIconWidth();
                int originalHeight = assinadorIcon.getIconHeight();
                int newHeight = 90;
                // The width keeps the aspect ratio at a fixed 90 px height, using integer
                // division. For example, a 400 x 120 image becomes 300 x 90.
                int newWidth = (originalWidth * newHeight) / originalHeight;
                Image assinadorImg = assinadorIcon.getImage().getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
                javax.swing.JLabel assinadorLogo = new javax.swing.JLabel(new javax.swing.ImageIcon(assinadorImg));
                logoPanel.add(assinadorLogo);
            } else {
                // Fallback: texto
                javax.swing.JLabel textoAssinador = new javax.swing.JLabel("ASSINADOR | Serpro");
                textoAssinador.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));
                textoAssinador.setForeground(java.awt.Color.GRAY);
                logoPanel.add(textoAssinador);
            }
        } catch (Exception e) {
            // Fallback silencioso: texto
            javax.swing.JLabel textoAssinador = new javax.swing.JLabel("ASSINADOR | Serpro");
            textoAssinador.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));
            textoAssinador.setForeground(java.awt.Color.GRAY);
            logoPanel.add(textoAssinador);
        }
        
        // Espaço entre logo e botão copiar
        logoPanel.add(javax.swing.Box.createHorizontalStrut(15));
        
        // Botão Copiar (à direita da logo)
        logoPanel.add(criarBotaoCopiar());

        // The logo row is the right panel's only child and is centred by its CENTER_ALIGNMENT.
        rightPanel.add(logoPanel);

        headerContainer.add(rightPanel, BorderLayout.EAST);

        // The frame's content pane uses BorderLayout, so the header stays fixed above the scroll
        // pane.
        add(headerContainer, BorderLayout.NORTH);

        // ============================================================
        // CONTEÚDO PRINCIPAL (CENTER) - Scrollável
        // ============================================================
        javax.swing.JPanel main = new javax.swing.JPanel();
        // Vertical box, so each card is stacked in order and may be stretched up to its maximum
        // size.
        main.setLayout(new javax.swing.BoxLayout(main, javax.swing.BoxLayout.Y_AXIS));
        main.setBackground(Color.WHITE);
        main.setBorder(BorderFactory.createEmptyBorder(30, 40, 40, 40));

        // Cartão de status geral (verde/vermelho/amarelo)
        main.add(criarCartaoStatusGeral());
        // 25 px separates the overall status card from the first signature card.
        main.add(javax.swing.Box.createVerticalStrut(25));

        // Lista de assinaturas (excluindo as que são apenas Carimbo do Tempo)
        for (Assinatura ass : assinaturas) {
            // Excluir apenas assinaturas que são APENAS Carimbo do Tempo (ContentType DATA como assinatura principal)
            boolean isApenasCarimbo = isApenasCarimboTempo(ass);
            // Timestamp-only entries get no card. Every card that is shown is followed by a 15 px
            // gap, the last one included.
            if (!isApenasCarimbo) {
                main.add(criarAssinatura(ass));
                main.add(javax.swing.Box.createVerticalStrut(15));
            }
        }

        // Only the body scrolls. The header and footer stay in place.
        javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(main);
        scroll.setBorder(null);
        // Sets each scroll step to 16 px, so the mouse wheel and arrows don't move through tall
        // cards one pixel at a time.
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        add(scroll, BorderLayout.CENTER);

        // ============================================================
        // RODAPÉ FIXO (SOUTH) - Minimalista e alinhado à direita
        // ============================================================
        javax.swing.JPanel rodapePanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        rodapePanel.setBackground(Color.WHITE);
        // The 25 px right inset and 15 px bottom inset place the footer logo near the lower-right
        // corner.
        rodapePanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 15, 25));

        try {
            java.net.URL serproUrl = getClass().getClassLoader().getResource("images/verify-screen/serpro.png");
            if (serproUrl != null) {
                javax.swing.ImageIcon serproIcon = new javax.swing.ImageIcon(serproUrl);
                int originalWidth = serproIcon.getIconWidth();
                int originalHeight = serproIcon.getIconHeight();
                int newHeight = 20; // Menor para rodapé minimalista
                // Same aspect-ratio scaling as the header logo. For example, a 200 x 50 image
                // becomes 80 x 20.
                int newWidth = (originalWidth * newHeight) / originalHeight;
                Image serproImg = serproIcon.getImage().getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
                javax.swing.JLabel serproLogo = new javax.swing.JLabel(new javax.swing.ImageIcon(serproImg));
                rodapePanel.add(serproLogo);
            } else {
                // The text fallback is used both when the resource is missing and when loading
                // throws.
                javax.swing.JLabel footer = new javax.swing.JLabel("Serpro");
                footer.setFont(new java.awt.Font("Segoe UI", java.awt.Font.ITALIC, 12));
                footer.setForeground(java.awt.Color.GRAY);
                rodapePanel.add(footer);
            }
        } catch (Exception e) {
            javax.swing.JLabel footer = new javax.swing.JLabel("Serpro");
            footer.setFont(new java.awt.Font("Segoe UI", java.awt.Font.ITALIC, 12));
            footer.setForeground(java.awt.Color.GRAY);
            rodapePanel.add(footer);
        }

        add(rodapePanel, BorderLayout.SOUTH);
    }

    private boolean isWindows() {
        // Case-insensitive substring test on the os.name property. For example, "Windows 11"
        // lowercases to "windows 11", which contains "win".
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    private javax.swing.JPanel criarCartaoStatusGeral() {
        // The switch below assigns all five locals in every branch, so the labels and painting
        // code that follow can rely on them.
        Color corFundo;
        Color corTexto;
        Color corIcone;
        String titulo;
        String subtitulo;

        switch (statusGeral) {
            case VALIDA:
                // Verde claro (#d4edda)
                corFundo = new Color(212, 237, 218);
                corTexto = new Color(0, 100, 0);
                corIcone = new Color(0, 128, 0);
                titulo = "Validação com sucesso!";
                subtitulo = "Todas as assinaturas digitais correspondem ao conteúdo atual do documento.";
                break;
            case INVALIDA:
                // Vermelho claro (#fff0f5)
                corFundo = new Color(255, 240, 245);
                corTexto = Color.RED;
                corIcone = Color.RED;
                titulo = "Assinaturas inválidas !";
                
                // Conta quantas assinaturas reais (não apenas Carimbo do Tempo) existem
                int qtdAssinaturasReais = 0;
                // The INVALIDA subtitle depends on how many entries are real signatures. An empty
                // list gives the "no signatures found" text. A list holding only timestamp-only
                // entries gives the timestamp text. One or more real entries give the generic
                // text. This uses the same test the constructor uses to hide cards.
                boolean temCarimbo = false;
                for (Assinatura a : assinaturas) {
                    if (isApenasCarimboTempo(a)) {
                        temCarimbo = true;
                    } else {
                        qtdAssinaturasReais++;
                    }
                }
                
                if (qtdAssinaturasReais == 0) {
                    if (temCarimbo) {
                        subtitulo = "O documento contém apenas carimbo de tempo, sem assinaturas digitais";
                    } else {
                        subtitulo = "Não foram encontradas assinaturas digitais no documento";
                    }
                } else {
                    subtitulo = "Ao menos uma das assinaturas digitais é inválida";
                }
                break;
            case INDETERMINADA:
            // default shares this branch, so any status outside the two cases above gets the
            // orange indeterminate card.
            default:
                // Amarelo claro (#fff3cd)
                corFundo = new Color(255, 243, 205);
                corTexto = new Color(204, 102, 0);
                corIcone = new Color(255, 140, 0);
                // The subtitle comes from the signatures' own explanations when any exist, and
                // otherwise from a fixed sentence.
                titulo = "Validação indeterminada!";
                // Tenta extrair explicação de indeterminação das assinaturas
                subtitulo = obterExplicacaoIndeterminacao();
                break;
        }

        // The card paints its own rounded background. setOpaque(false) below stops Swing from also
        // filling the square corners behind it.
        javax.swing.JPanel card = new javax.swing.JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Sombra simples (offset 4px)
                g2.setColor(new Color(0, 0, 0, 50));
                // The shadow and the face are both drawn width minus 4 by height minus 4, with the
                // shadow shifted by 4 px, so 4 px of shadow show at the right and bottom. The
                // border's 24 px right and bottom insets, against 20 px on the other sides, leave
                // room for it.
                g2.fillRoundRect(4, 4, getWidth() - 4, getHeight() - 4, 15, 15);

                // Fundo do card
                g2.setColor(corFundo);
                g2.fillRoundRect(0, 0, getWidth() - 4, getHeight() - 4, 15, 15);
                // Disposing the copy made by g.create() keeps the antialiasing hint and colours
                // from carrying into the painting of child components.
                g2.dispose();
            }
        };
        card.setOpaque(false);
        card.setBorder(BorderFactory.createEmptyBorder(20, 20, 24, 24));

        // Ícone: check verde se VALIDA, exclamação vermelha ou amarela se INVÁLIDA/INDETERMINADA
        final Color iconColor = corIcone;
        // The icon below captures these two values, so its look is fixed when the card is built.
        final StatusValidacao status = statusGeral;
        javax.swing.JLabel icon = new javax.swing.JLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                // Círculo colorido
                g2.setColor(iconColor);
                // The 60 x 60 circle fills the label exactly, because the label's preferred size
                // is also 60 x 60.
                g2.fillOval(0, 0, 60, 60);

                // Símbolo branco
                g2.setColor(Color.WHITE);
                // Only VALIDA gets a check. INVALIDA and INDETERMINADA share the exclamation mark
                // and differ only in the circle's colour.
                if (status == StatusValidacao.VALIDA) {
                    // Check (✔)
                    g2.setStroke(new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // Two strokes form the check: down from (16,30) to (26,40), then up to
                    // (44,22), all inside the circle.
                    g2.drawLine(16, 30, 26, 40);
                    g2.drawLine(26, 40, 44, 22);
                } else {
                    // Exclamação (!)
                    g2.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 42));
                    java.awt.FontMetrics fm = g2.getFontMetrics();
                    // Centres the glyph horizontally by subtracting its measured width from 60 and
                    // halving the rest. 44 is the text baseline.
                    g2.drawString("!", (60 - fm.stringWidth("!")) / 2, 44);
                }
                g2.dispose();
            }
        };
        icon.setPreferredSize(new Dimension(60, 60));
        card.add(icon, BorderLayout.WEST);

        // Texto
        javax.swing.JPanel texto = new javax.swing.JPanel();
        texto.setLayout(new javax.swing.BoxLayout(texto, javax.swing.BoxLayout.Y_AXIS));
        texto.setOpaque(false);
        // The 20 px left inset separates the text column from the icon.
        texto.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 0));

        javax.swing.JLabel lblTitulo = new javax.swing.JLabel(titulo);
        lblTitulo.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 18));
        lblTitulo.setForeground(corTexto);

        // Formatar subtítulo com suporte a quebras de linha (usar JLabel com HTML para quebras)
        javax.swing.JLabel lblSubtitulo = new javax.swing.JLabel(formatarTextoMultilinhaHtml(subtitulo, corTexto));
        // The subtitle goes through formatarTextoMultilinhaHtml, so a long joined explanation
        // wraps at 550 px and keeps its line breaks.
        lblSubtitulo.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 13));
        lblSubtitulo.setForeground(corTexto);
        
        // Linha "Validado em..." em negrito
        javax.swing.JLabel lblValidadoEm = new javax.swing.JLabel("Validado em: " + infoDocumento.dataValidacao);
        lblValidadoEm.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 13));
        lblValidadoEm.setForeground(corTexto);

        // Informações do documento em texto menor, com os rótulos em negrito
        String htmlDetalhes = "<html><b>Nome do Arquivo:</b> " + infoDocumento.nomeArquivo;
        // Lines after the file name are added only when their value is non-empty. All of them sit
        // in one HTML label, so the bold labels and line breaks render.
        if (infoDocumento.versaoAssinador != null && !infoDocumento.versaoAssinador.isEmpty()) {
            htmlDetalhes += "<br><b>Versão do Assinador:</b> " + infoDocumento.versaoAssinador;
        }
        if (infoDocumento.hashSha256 != null && !infoDocumento.hashSha256.isEmpty()) {
            htmlDetalhes += "<br><b>Hash sha256:</b> " + infoDocumento.hashSha256;
        }
        htmlDetalhes += "</html>";
        
        javax.swing.JLabel detalhes = new javax.swing.JLabel(htmlDetalhes);
        detalhes.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));
        detalhes.setForeground(corTexto);

        texto.add(lblTitulo);
        texto.add(javax.swing.Box.createVerticalStrut(6));
        texto.add(lblSubtitulo);
        texto.add(javax.swing.Box.createVerticalStrut(8));
        texto.add(lblValidadoEm);
        texto.add(javax.swing.Box.createVerticalStrut(8));
        texto.add(detalhes);

        card.add(texto, BorderLayout.CENTER);

        return card;
    }

    private javax.swing.JPanel criarAssinatura(Assinatura ass) {
        // The fields are copied into locals. The date line uses dataCompleta when it is set and
        // data otherwise.
        String nome = ass.nome;
        String cpf = ass.cpf;
        // Usar data completa para o título; fallback para data se não houver dataCompleta
        String data = ass.dataCompleta != null ? ass.dataCompleta : ass.data;
        StatusValidacao status = ass.status;
        String emissor = ass.emissor;
        List<String> erros = ass.erros;
        List<String> observacoes = ass.observacoes;
        boolean hasTimestamp = ass.hasTimestamp;
        // Computed once here, then used below to decide whether the long-term badge is drawn.
        boolean isLongaDuracao = ass.isLongaDuracao();

        Color corBorda;
        Color corFundo;
        // The border and the side bar share one colour per status. Any status other than VALIDA or
        // INVALIDA gets orange.
        switch (status) {
            case VALIDA:
                corBorda = new Color(40, 167, 69);
                corFundo = new Color(40, 167, 69);
                break;
            case INVALIDA:
                corBorda = Color.RED;
                corFundo = Color.RED;
                break;
            case INDETERMINADA:
            default:
                corBorda = new Color(255, 140, 0);
                corFundo = new Color(255, 140, 0);
                break;
        }

        javax.swing.JPanel card = new javax.swing.JPanel(new BorderLayout());
        card.setBorder(BorderFactory.createLineBorder(corBorda, 2));
        card.setBackground(Color.WHITE);

        // Ajusta altura máxima baseado em se tem erros, observações ou não
        boolean temErros = erros != null && !erros.isEmpty();
        boolean temObservacoes = observacoes != null && !observacoes.isEmpty();
        // Cards are stacked in a vertical BoxLayout, which stretches components up to their
        // maximum size. Capping the height at 100, or at 200 when there are errors or
        // observations, stops each card from filling the body's spare height.
        int altura = 100;
        if (temErros || temObservacoes) {
            altura = 200;
        }
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, altura));

        // Barra lateral colorida com ícone
        final Color bgColor = corFundo;
        // Captured by the painted side bar, whose look is fixed when the card is built.
        final StatusValidacao finalStatus = status;
        javax.swing.JPanel barraLateral = new javax.swing.JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // super.paintComponent fills the opaque bar with the status colour set by
                // setBackground below, before the white circle is drawn on it.
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Círculo central branco
                g2.setColor(Color.WHITE);
                // The 50 px circle at x 15 is centred at x 40 in the 80 px bar, with its centre at
                // y 45.
                g2.fillOval(15, 20, 50, 50);

                // Ícone no círculo
                if (finalStatus == StatusValidacao.VALIDA) {
                    // Check verde
                    g2.setColor(new Color(40, 167, 69));
                    g2.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // The check runs from (28,45) to (36,53) and on to (52,37), inside the circle
                    // centred at (40,45).
                    g2.drawLine(28, 45, 36, 53);
                    g2.drawLine(36, 53, 52, 37);
                } else {
                    // Exclamação colorida
                    g2.setColor(finalStatus == StatusValidacao.INVALIDA ? Color.RED : new Color(255, 140, 0));
                    // The exclamation is red for INVALIDA and orange for every other non-valid
                    // status.
                    g2.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 36));
                    java.awt.FontMetrics fm = g2.getFontMetrics();
                    // Centres the glyph on x 40, the circle's centre, by subtracting half of its
                    // measured width.
                    g2.drawString("!", 40 - fm.stringWidth("!") / 2, 55);
                }
                g2.dispose();
            }
        };
        // 80 px is the bar's width. The height is only a preference that the card's BorderLayout
        // stretches to the card's height.
        barraLateral.setPreferredSize(new Dimension(80, 100));
        barraLateral.setBackground(bgColor);
        card.add(barraLateral, BorderLayout.WEST);

        // Conteúdo central
        javax.swing.JPanel centro = new javax.swing.JPanel();
        centro.setLayout(new javax.swing.BoxLayout(centro, javax.swing.BoxLayout.Y_AXIS));
        centro.setBackground(Color.WHITE);
        centro.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 10));

        javax.swing.JLabel lblNome = new javax.swing.JLabel(nome);
        lblNome.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 16));

        javax.swing.JLabel lblCpf = new javax.swing.JLabel(cpf != null && !cpf.isEmpty() ? cpf : "(CPF/CNPJ não identificado)");
        lblCpf.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 14));
        // The same null-or-empty test chooses both the text and its shade, so the placeholder is
        // drawn lighter than a real number.
        lblCpf.setForeground(cpf != null && !cpf.isEmpty() ? Color.DARK_GRAY : Color.LIGHT_GRAY);

        // A null date gives an empty label.
        javax.swing.JLabel lblData = new javax.swing.JLabel(data);
        lblData.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 13));
        lblData.setForeground(Color.GRAY);

        centro.add(lblNome);
        centro.add(javax.swing.Box.createVerticalStrut(5));
        centro.add(lblCpf);
        centro.add(javax.swing.Box.createVerticalStrut(5));
        centro.add(lblData);

        // Exibe a política de assinatura se disponível
        if (ass.signaturePolicy != null && !ass.signaturePolicy.isEmpty()) {
            // Shown only when the policy text is non-empty, 5 px below the date.
            javax.swing.JLabel lblPolicy = new javax.swing.JLabel("Política de Assinatura: " + ass.signaturePolicy);
            lblPolicy.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
            lblPolicy.setForeground(Color.GRAY);
            centro.add(javax.swing.Box.createVerticalStrut(5));
            centro.add(lblPolicy);
        }

        // Exibe erros de validação se houver
        if (erros != null && !erros.isEmpty()) {
            // Each error becomes its own row below a heading, coloured red for INVALIDA and orange
            // for any other status.
            centro.add(javax.swing.Box.createVerticalStrut(12));
            javax.swing.JLabel lblTituloErros = new javax.swing.JLabel("Erros de Validação:");
            lblTituloErros.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 12));
            lblTituloErros.setForeground(status == StatusValidacao.INVALIDA ? Color.RED : new Color(204, 102, 0));
            centro.add(lblTituloErros);
            centro.add(javax.swing.Box.createVerticalStrut(5));

            for (String erro : erros) {
                // Painel para cada item de erro com bullet e texto alinhados
                javax.swing.JPanel erroItem = new javax.swing.JPanel(new BorderLayout());
                erroItem.setBackground(Color.WHITE);
                // Left alignment matches the labels above, so BoxLayout does not shift the rows
                // sideways.
                erroItem.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);

                // Bullet vermelho ou laranja
                javax.swing.JLabel bullet = new javax.swing.JLabel("• ");
                bullet.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));
                bullet.setForeground(status == StatusValidacao.INVALIDA ? Color.RED : new Color(204, 102, 0));
                // Top alignment keeps the bullet beside the first line when the error text wraps.
                bullet.setVerticalAlignment(javax.swing.SwingConstants.TOP);

                // Texto cinza usando HTML
                String corTexto = "rgb(80, 80, 80)";
                // The 550 px body width makes Swing's HTML renderer wrap long messages instead of
                // widening the card.
                javax.swing.JLabel lblErro = new javax.swing.JLabel(
                        "<html><body style='width: 550px; color: " + corTexto + ";'>" + erro + "</body></html>"
                );
                lblErro.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));

                erroItem.add(bullet, BorderLayout.WEST);
                erroItem.add(lblErro, BorderLayout.CENTER);
                centro.add(erroItem);
            }
        }

        // Exibe explicação de indeterminação
        if (status == StatusValidacao.INDETERMINADA
                && ass.explicacaoIndeterminacao != null && !ass.explicacaoIndeterminacao.isEmpty()) {
            // The box appears only for INDETERMINADA entries with a non-empty explanation. Other
            // statuses do not show it even when the field is set.
            centro.add(javax.swing.Box.createVerticalStrut(12));
            
            javax.swing.JLabel lblTituloExplicacao = new javax.swing.JLabel("Motivo da Indeterminação:");
            lblTituloExplicacao.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 12));
            lblTituloExplicacao.setForeground(new Color(204, 102, 0));
            centro.add(lblTituloExplicacao);
            centro.add(javax.swing.Box.createVerticalStrut(5));
            
            // Painel com explicação
            javax.swing.JPanel explicacaoPanel = new javax.swing.JPanel(new BorderLayout());
            explicacaoPanel.setBackground(new Color(255, 250, 240));
            // An outer 1 px amber line, with 8 px vertical and 10 px horizontal padding inside it.
            explicacaoPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(255, 193, 7), 1),
                    BorderFactory.createEmptyBorder(8, 10, 8, 10)
            ));
            explicacaoPanel.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);
            
            String corTexto = "rgb(80, 80, 80)";
            javax.swing.JLabel lblExplicacao = new javax.swing.JLabel(
                    "<html><body style='width: 550px; color: " + corTexto + ";'>" 
                    + ass.explicacaoIndeterminacao + "</body></html>"
            );
            lblExplicacao.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
            explicacaoPanel.add(lblExplicacao, BorderLayout.CENTER);
            
            centro.add(explicacaoPanel);
        }

        // Exibe observações se houver
        if (observacoes != null && !observacoes.isEmpty()) {
            // Observations come after the errors and the indeterminacy box. They use the same row
            // layout with a blue heading and blue bullets.
            centro.add(javax.swing.Box.createVerticalStrut(12));
            javax.swing.JLabel lblTituloObservacoes = new javax.swing.JLabel("Observações:");
            lblTituloObservacoes.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 12));
            lblTituloObservacoes.setForeground(new Color(0, 102, 204)); // Azul para informativo
            centro.add(lblTituloObservacoes);
            centro.add(javax.swing.Box.createVerticalStrut(5));

            for (String observacao : observacoes) {
                // Painel para cada observação com bullet e texto alinhados (estilo similar aos erros)
                javax.swing.JPanel obsItem = new javax.swing.JPanel(new BorderLayout());
                obsItem.setBackground(Color.WHITE);
                obsItem.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);

                // Bullet azul (informativo)
                javax.swing.JLabel bullet = new javax.swing.JLabel("• ");
                bullet.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));
                bullet.setForeground(new Color(0, 102, 204)); // Azul para informativo
                bullet.setVerticalAlignment(javax.swing.SwingConstants.TOP);

                // Texto cinza usando HTML
                String corTexto = "rgb(80, 80, 80)";
                javax.swing.JLabel lblObs = new javax.swing.JLabel(
                        "<html><body style='width: 550px; color: " + corTexto + ";'>" + observacao + "</body></html>"
                );
                lblObs.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 11));

                obsItem.add(bullet, BorderLayout.WEST);
                obsItem.add(lblObs, BorderLayout.CENTER);
                centro.add(obsItem);
            }
        }

        card.add(centro, BorderLayout.CENTER);

        // Ícones de carimbo e certificado (à direita) - CENTRALIZADO VERTICALMENTE
        javax.swing.JPanel direita = new javax.swing.JPanel(new java.awt.GridBagLayout());
        // The panel uses GridBagLayout with one child and default constraints, which centres that
        // child. The icon rows therefore sit vertically centred beside the card's text.
        direita.setBackground(Color.WHITE);
        direita.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 20));

        // Container para ícones em duas linhas
        javax.swing.JPanel iconsPanel = new javax.swing.JPanel();
        // Two stacked rows: timestamp, platform and certificate type on top, then the badges
        // below.
        iconsPanel.setLayout(new javax.swing.BoxLayout(iconsPanel, javax.swing.BoxLayout.Y_AXIS));
        iconsPanel.setBackground(Color.WHITE);

        // Linha 1: Plataforma e Tipo de Certificado
        javax.swing.JPanel platformCertPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 10, 0));
        // FlowLayout RIGHT with a 10 px gap keeps the items right-aligned, in the order they are
        // added.
        platformCertPanel.setBackground(Color.WHITE);

        // Ícone de Carimbo do Tempo (antes da plataforma)
        if (hasTimestamp) {
            // The image is shown only when hasTimestamp is true and the resource exists. A failure
            // while scaling is swallowed, and the row simply lacks the icon.
            java.net.URL carimboUrl = getClass().getClassLoader().getResource("images/verify-screen/carimbo-do-tempo.png");
            if (carimboUrl != null) {
                try {
                    javax.swing.ImageIcon carimboIcon = new javax.swing.ImageIcon(carimboUrl);
                    int originalWidth = carimboIcon.getIconWidth();
                    int originalHeight = carimboIcon.getIconHeight();
                    // Altura de 60px
                    int maxHeight = 60;
                    // Scales to 60 px high and keeps the aspect ratio. For example, a 120 x 120
                    // image becomes 60 x 60.
                    int newWidth = (originalWidth * maxHeight) / originalHeight;
                    Image carimboImg = carimboIcon.getImage().getScaledInstance(newWidth, maxHeight, Image.SCALE_SMOOTH);
                    javax.swing.JLabel iconCarimbo = new javax.swing.JLabel(new javax.swing.ImageIcon(carimboImg));
                    platformCertPanel.add(iconCarimbo);
                } catch (Exception e) {
                    // Ignora erro
                }
            }
        }

        // Ícone de plataforma (gov-br ou neo-signer)
        if (ass.platformIconPath != null && !ass.platformIconPath.isEmpty()) {
            // Nothing is shown when the path is null or empty, even if platformName is set. The
            // name text is used only when the path is set but no resource is found.
            java.net.URL platformUrl = getClass().getClassLoader().getResource(ass.platformIconPath);
            if (platformUrl != null) {
                javax.swing.ImageIcon platformIcon = new javax.swing.ImageIcon(platformUrl);
                int originalWidth = platformIcon.getIconWidth();
                int originalHeight = platformIcon.getIconHeight();
                // Tamanhos específicos para cada tipo de plataforma
                int maxHeight, maxWidth;
                // The path's substrings choose the size box: 24 x 68, 29 x 83, or 60 x 170 for any
                // other path.
                if (ass.platformIconPath.contains("gov-br")) {
                    // gov-br
                    maxHeight = 24;
                    maxWidth = 68;
                } else if (ass.platformIconPath.contains("neo-signer")) {
                    // neo-signer
                    maxHeight = 29;
                    maxWidth = 83;
                } else {
                    // Ícones desconhecidos: tamanho padrão
                    maxHeight = 60;
                    maxWidth = 170;
                }
                // Scales to the box height first and, if the result is too wide, clamps the width
                // and recomputes the height. For example, a 300 x 60 image in the 24 x 68 box
                // comes out 120 wide, so it is clamped to 68 wide and 60*68/300 = 13 high.
                int newWidth = (originalWidth * maxHeight) / originalHeight;
                if (newWidth > maxWidth) {
                    newWidth = maxWidth;
                    maxHeight = (originalHeight * newWidth) / originalWidth;
                }
                Image platformImg = platformIcon.getImage().getScaledInstance(newWidth, maxHeight, Image.SCALE_SMOOTH);
                javax.swing.JLabel platformLabel = new javax.swing.JLabel(new javax.swing.ImageIcon(platformImg));
                platformCertPanel.add(platformLabel);
            } else if (ass.platformName != null) {
                // Fallback: exibe o nome da plataforma como texto
                javax.swing.JLabel lblPlatform = new javax.swing.JLabel(ass.platformName);
                // Bold dark-blue text, matching the header title's colour.
                lblPlatform.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 11));
                lblPlatform.setForeground(new Color(42, 56, 89));
                platformCertPanel.add(lblPlatform);
            }
        }

        // Ícone de tipo de certificado
        if (ass.certTypeIconPath != null && !ass.certTypeIconPath.isEmpty()) {
            java.net.URL certTypeUrl = getClass().getClassLoader().getResource(ass.certTypeIconPath);
            if (certTypeUrl != null) {
                javax.swing.ImageIcon certTypeIcon = new javax.swing.ImageIcon(certTypeUrl);
                int originalWidth = certTypeIcon.getIconWidth();
                int originalHeight = certTypeIcon.getIconHeight();
                int maxHeight = 48;
                // Same fit-in-box rule as the platform icon, with a 48 x 136 box. For example, a
                // 200 x 50 image comes out 192 wide, so it is clamped to 136 wide and 50*136/200 =
                // 34 high.
                int newWidth = (originalWidth * maxHeight) / originalHeight;
                int maxWidth = 136;
                if (newWidth > maxWidth) {
                    newWidth = maxWidth;
                    maxHeight = (originalHeight * newWidth) / originalWidth;
                }
                Image certTypeImg = certTypeIcon.getImage().getScaledInstance(newWidth, maxHeight, Image.SCALE_SMOOTH);
                javax.swing.JLabel certTypeLabel = new javax.swing.JLabel(new javax.swing.ImageIcon(certTypeImg));
                platformCertPanel.add(certTypeLabel);
            }
        }

        // Nome do tipo de certificado
        if (ass.certTypeName != null && !ass.certTypeName.isEmpty() && !ass.certTypeName.equals(ass.timestampDate)) {
            // Added after any icons, so the text appears at the right end of the top row.
            javax.swing.JLabel lblCertType = new javax.swing.JLabel(ass.certTypeName);
            lblCertType.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 13));
            lblCertType.setForeground(new Color(80, 80, 80));
            platformCertPanel.add(lblCertType);
        }

        iconsPanel.add(platformCertPanel);
        // 8 px separates the two rows.
        iconsPanel.add(javax.swing.Box.createVerticalStrut(8));

        // Linha 2: Selo Eletrônico e Longa Duração
        javax.swing.JPanel badgesPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 10, 0));
        badgesPanel.setBackground(Color.WHITE);

        // Selo Eletrônico (antes da Longa Duração) - ícone quadrado com círculo e mira
        if (ass.isSeloEletronico) {
            javax.swing.JPanel seloEletronicoPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
            seloEletronicoPanel.setBackground(Color.WHITE);

            // A painted 16 x 16 icon: a dark-blue rounded square with a white circle and a
            // crosshair through its centre at (8,8).
            javax.swing.JLabel iconSeloEletronico = new javax.swing.JLabel() {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    // Quadrado azul escuro
                    g2.setColor(new Color(42, 56, 89)); // Azul igual ao assinador
                    g2.fillRoundRect(0, 0, 16, 16, 4, 4);

                    // Círculo branco
                    g2.setColor(Color.WHITE);
                    g2.setStroke(new BasicStroke(1.2f));
                    g2.drawOval(3, 3, 10, 10);

                    // Símbolo de mira (crosshair)
                    g2.drawLine(8, 5, 8, 11);
                    g2.drawLine(5, 8, 11, 8);

                    g2.dispose();
                }
            };
            iconSeloEletronico.setPreferredSize(new Dimension(16, 16));
            seloEletronicoPanel.add(iconSeloEletronico);

            javax.swing.JLabel txtSeloEletronico = new javax.swing.JLabel("SELO ELETRÔNICO");
            txtSeloEletronico.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 9));
            txtSeloEletronico.setForeground(new Color(42, 56, 89));
            seloEletronicoPanel.add(txtSeloEletronico);

            badgesPanel.add(seloEletronicoPanel);
        }

        // Indicador de Longa Duração (mostra apenas "LONGA DURAÇÃO", sem período)
        if (isLongaDuracao) {
            // The long-term badge appears only when isLongaDuracao matched the policy text.
            javax.swing.JPanel longaDuracaoPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
            longaDuracaoPanel.setBackground(Color.WHITE);

            // Ícone de escudo verde
            javax.swing.JLabel iconLongaDuracao = new javax.swing.JLabel() {
                // A painted 16 x 16 icon: a green rounded square holding a white shield with a
                // green check.
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    // Quadrado verde
                    g2.setColor(new Color(40, 167, 69));
                    g2.fillRoundRect(0, 0, 16, 16, 4, 4);

                    // Escudo branco
                    g2.setColor(Color.WHITE);
                    g2.setStroke(new BasicStroke(1.5f));
                    // Forma de escudo simplificado com check
                    int[] xPoints = {8, 3, 3, 8, 13, 13};
                    int[] yPoints = {2, 4, 10, 14, 10, 4};
                    // The six points trace the shield: top at (8,2), shoulders at y 4, sides down
                    // to y 10, and the tip at (8,14). It is filled white before the green check is
                    // drawn over it.
                    g2.fillPolygon(xPoints, yPoints, 6);

                    // Check verde dentro
                    g2.setColor(new Color(40, 167, 69));
                    g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.drawLine(5, 8, 7, 10);
                    // The check runs from (5,8) to (7,10) and up to (11,5), inside the shield.
                    g2.drawLine(7, 10, 11, 5);

                    g2.dispose();
                }
            };
            iconLongaDuracao.setPreferredSize(new Dimension(16, 16));
            longaDuracaoPanel.add(iconLongaDuracao);

            javax.swing.JLabel txtLongaDuracao = new javax.swing.JLabel("LONGA DURAÇÃO");
            txtLongaDuracao.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 9));
            txtLongaDuracao.setForeground(new Color(40, 167, 69));
            longaDuracaoPanel.add(txtLongaDuracao);

            badgesPanel.add(longaDuracaoPanel);
        }

        iconsPanel.add(badgesPanel);

        direita.add(iconsPanel);

        // The icon column goes to the card's EAST side, to the right of the text.
        card.add(direita, BorderLayout.EAST);

        return card;
    }

    /**
     * Adds a painted 16 x 16 blue circle with a white check to the given panel. The caller's
     * layout decides where it goes.
     */
    private void addCarimboIconPainted(javax.swing.JPanel panel) {
        // Ícone de carimbo pintado programaticamente
        javax.swing.JLabel iconCarimbo = new javax.swing.JLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Círculo azul
                g2.setColor(new Color(0, 123, 255));
                g2.fillOval(0, 0, 16, 16);

                // Check branco
                g2.setColor(Color.WHITE);
                g2.setStroke(new BasicStroke(2f));
                g2.drawLine(4, 8, 8, 12);
                g2.drawLine(8, 12, 12, 4);

                g2.dispose();
            }
        };
        iconCarimbo.setPreferredSize(new Dimension(16, 16));
        panel.add(iconCarimbo);
    }

    /**
     * Obtém a explicação de indeterminação das assinaturas.
     * Se houver explicação específica, retorna ela. Senão, retorna mensagem
     * padrão sobre correspondência ao conteúdo.
     */
    private String obterExplicacaoIndeterminacao() {
        StringBuilder explicacoes = new StringBuilder();
        // Collects distinct trimmed explanations from INDETERMINADA entries in the order they are
        // first seen; the LinkedHashSet drops repeats but keeps insertion order. Timestamp-only
        // entries are not filtered out here, so their explanations can appear too.
        Set<String> explicacoesUnicas = new LinkedHashSet<>();
        
        for (Assinatura ass : assinaturas) {
            if (ass.status == StatusValidacao.INDETERMINADA 
                    && ass.explicacaoIndeterminacao != null 
                    && !ass.explicacaoIndeterminacao.trim().isEmpty()) {
                // Trimming before adding makes "motivo " and "motivo" one entry. Whitespace-only
                // values were already skipped above.
                explicacoesUnicas.add(ass.explicacaoIndeterminacao.trim());
            }
        }
        
        // When no entry qualifies, the fixed default sentence at the end is returned instead.
        if (!explicacoesUnicas.isEmpty()) {
            int count = 0;
            for (String exp : explicacoesUnicas) {
                // A separator goes only between items. For example, explanations "A", "B", "A"
                // give "A; B".
                if (count > 0) explicacoes.append("; ");
                explicacoes.append(exp);
                count++;
            }
            return explicacoes.toString();
        }
        
        // Mensagem padrão quando não há explicação específica
        return "As assinaturas estão corretas, porém ao menos uma das assinaturas não corresponde ao conteúdo atual do documento";
    }
    
    /**
     * Formata texto com quebras de linha para HTML (usar em JLabel).
     * Escapa caracteres HTML e converte quebras de linha (\n) para <br>.
     * 
     * @param texto O texto a ser formatado
     * @param corTexto A cor do texto
     * @return Texto formatado em HTML com largura de 550px, ou vazio se o texto for nulo ou vazio
     */
    private String formatarTextoMultilinhaHtml(String texto, Color corTexto) {
        // Null or empty input returns "", which leaves the label blank. Otherwise "&" is escaped
        // first, so the "&lt;" and "&gt;" added next are not escaped a second time. "\r\n" is
        // reduced to "\n" before the <br> step, so a Windows line end gives one break, not two.
        // The colour becomes lowercase hex, so (0, 100, 0) gives "#006400". The 550px body width
        // is what makes Swing's HTML renderer wrap long text.
        if (texto == null || texto.isEmpty()) {
            return "";
        }
        
        // Converte a cor para hex para usar no HTML
        String corHex = String.format("#%02x%02x%02x", corTexto.getRed(), corTexto.getGreen(), corTexto.getBlue());
        
        // Escapa caracteres HTML
        String textoEscapado = texto
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\r\n", "\n"); // Normaliza quebras de linha

        // Converte quebras de linha para <br>
        textoEscapado = textoEscapado.replace("\n", "<br>");
        
        // Retorna HTML com estilo de largura fixa de 550px
        return "<html><body style='width: 550px; color: " + corHex + ";'>" + textoEscapado + "</body></html>";
    }

    /**
     * Cria o botão com ícone de copiar.
     */
    private javax.swing.JButton criarBotaoCopiar() {
        // Content-area and border painting are switched off below, so only this drawing shows: a
        // light rounded background while hovered, plus two overlapping document outlines.
        javax.swing.JButton btnCopiar = new javax.swing.JButton() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Fundo hover leve
                if (getModel().isRollover()) {
                    // The hover background covers the whole 28 x 28 button with 8 px rounded
                    // corners.
                    g2.setColor(new Color(240, 240, 240));
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                }

                // Ícone de documento
                g2.setColor(new Color(100, 100, 100));
                g2.setStroke(new BasicStroke(1.5f));

                // Documento de trás
                g2.drawRoundRect(7, 5, 10, 12, 2, 2);
                // Documento da frente
                g2.setColor(Color.WHITE);
                // The front sheet is filled white before its outline, so it hides the part of the
                // back sheet it overlaps.
                g2.fillRoundRect(10, 8, 10, 12, 2, 2);
                g2.setColor(new Color(100, 100, 100));
                g2.drawRoundRect(10, 8, 10, 12, 2, 2);

                g2.dispose();
            }
        };
        // Preferred, minimum and maximum sizes are all 28 x 28, so the header's horizontal
        // BoxLayout can neither stretch nor squeeze the button.
        btnCopiar.setPreferredSize(new Dimension(28, 28));
        btnCopiar.setMinimumSize(new Dimension(28, 28));
        btnCopiar.setMaximumSize(new Dimension(28, 28));
        btnCopiar.setBorderPainted(false);
        btnCopiar.setContentAreaFilled(false);
        btnCopiar.setFocusPainted(false);
        btnCopiar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The tooltip is the button's only text, because paintComponent draws just the icon.
        btnCopiar.setToolTipText("Copiar texto completo da validação");

        // Efeito hover
        btnCopiar.addMouseListener(new java.awt.event.MouseAdapter() {
            // Repainting on enter and on exit makes the hover background appear and disappear
            // right away.
            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                btnCopiar.repaint();
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                btnCopiar.repaint();
            }
        });

        // Each click rebuilds the report from the current fields and copies it.
        btnCopiar.addActionListener(e -> copiarTextoCompleto());

        return btnCopiar;
    }

    /**
     * Gera o conteúdo textual do relatório de validação (sem HTML).
     * Usado pela cópia para clipboard.
     */
    public static String getRelatorioTexto(StatusValidacao statusGeral, InfoDocumento infoDocumento, List<Assinatura> assinaturas) {
        // Builds the report in a fixed order: banner, document block, overall status with its
        // explanation, a numbered list of real signatures, and a closing banner with the
        // application version. Timestamp-only entries are left out of the list using the same
        // error-text test as the window. Because the method is static, it works without a frame.
        StringBuilder texto = new StringBuilder();

        texto.append("========================================\n");
        texto.append("   VALIDADOR DE ASSINATURAS DIGITAIS\n");
        texto.append("========================================\n\n");

        texto.append("DOCUMENTO:\n");
        texto.append("  Arquivo: ").append(infoDocumento.nomeArquivo).append("\n");
        texto.append("  Data de validação: ").append(infoDocumento.dataValidacao).append("\n");
        if (infoDocumento.versaoAssinador != null && !infoDocumento.versaoAssinador.isEmpty()) {
            texto.append("  Versão do Assinador: ").append(infoDocumento.versaoAssinador).append("\n");
        }
        // The hash line is skipped when the value is null, empty or the literal "N/A".
        if (infoDocumento.hashSha256 != null && !infoDocumento.hashSha256.isEmpty() && !"N/A".equals(infoDocumento.hashSha256)) {
            texto.append("  Hash SHA-256: ").append(infoDocumento.hashSha256).append("\n");
        }
        texto.append("\n");

        // Real signatures are collected once. Both the spacing after the status and the signature
        // list use this list.
        List<Assinatura> assinaturasReaisList = new ArrayList<>();
        for (Assinatura ass : assinaturas) {
            if (!isApenasCarimboTempoStatic(ass)) {
                assinaturasReaisList.add(ass);
            }
        }
        boolean temAssinaturas = !assinaturasReaisList.isEmpty();

        texto.append("STATUS GERAL: ");
        switch (statusGeral) {
            case VALIDA:
                texto.append("✓ VÁLIDA\n");
                texto.append("Todas as assinaturas digitais correspondem ao conteúdo atual do documento.");
                // Two newlines when a signature list follows, one otherwise.
                texto.append(temAssinaturas ? "\n\n" : "\n");
                break;
            case INVALIDA:
                texto.append("✗ INVÁLIDA\n");
                int assinaturasReais = 0;
                boolean temCarimboTempo = false;
                // Counted again so the wording matches the status card: no entries, only timestamp
                // entries, or at least one real signature.
                for (Assinatura ass : assinaturas) {
                    if (isApenasCarimboTempoStatic(ass)) {
                        temCarimboTempo = true;
                    } else {
                        assinaturasReais++;
                    }
                }
                if (assinaturasReais == 0) {
                    if (temCarimboTempo) {
                        texto.append("O documento contém apenas carimbo de tempo, sem assinaturas digitais.");
                    } else {
                        texto.append("Não foram encontradas assinaturas digitais no documento.");
                    }
                    texto.append("\n");
                } else {
                    // Scans the errors of real signatures only, looking for the non-ICP-Brasil
                    // phrase. The inner break and the outer check stop at the first hit. A hit
                    // replaces the generic invalid sentence with two explanatory lines.
                    boolean hasNonICPBrasil = false;
                    for (Assinatura ass : assinaturas) {
                        if (!isApenasCarimboTempoStatic(ass) && ass.erros != null) {
                            for (String erro : ass.erros) {
                                // The phrase is accepted in two literal forms, and either one sets
                                // the flag.
                                if (erro.contains("não é ICP-Brasil") || erro.contains("n\u00c3\u00a3o \u00c3\u00a9 ICP-Brasil")) {
                                    hasNonICPBrasil = true;
                                    break;
                                }
                            }
                        }
                        if (hasNonICPBrasil) break;
                    }
                    if (hasNonICPBrasil) {
                        texto.append("O documento contém assinaturas que não são ICP-Brasil.\n");
                        texto.append("O Assinador Serpro aceita apenas certificados ICP-Brasil.\n\n");
                    } else {
                        texto.append("Ao menos uma das assinaturas digitais é inválida.\n\n");
                    }
                }
                break;
            case INDETERMINADA:
                // The indeterminate status uses the same marker as the per-signature line,
                // followed by a fixed sentence. Unlike the status card, it does not include the
                // signatures' own explanations.
                texto.append("\u26a0\ufe0f INDETERMINADA\n");
                texto.append("Não foi possível validar completamente ao menos uma das assinaturas.\n\n");
                break;
        }

        // With no real signatures, the list heading is skipped and the closing banner follows the
        // status block directly.
        if (temAssinaturas) {
            texto.append("ASSINATURAS (").append(assinaturasReaisList.size()).append("):\n");
            texto.append("----------------------------------------\n\n");
            // Numbering counts from 1 over the filtered list, so hidden timestamp entries leave no
            // gaps.
            for (int i = 0; i < assinaturasReaisList.size(); i++) {
                Assinatura ass = assinaturasReaisList.get(i);
                texto.append("Assinatura #").append(i + 1).append(":\n");
                // ✗ is the default mark, so INVALIDA gets it without a separate branch.
                String icon = "✗";
                if (ass.status == StatusValidacao.VALIDA) icon = "✓";
                else if (ass.status == StatusValidacao.INDETERMINADA) icon = "\u26a0\ufe0f";
                texto.append("  Status: ").append(icon).append(" ").append(translateStatus(ass.status)).append("\n");
                texto.append("  Assinante: ").append(ass.nome).append("\n");
                // The report prints data, not dataCompleta.
                texto.append("  Data: ").append(ass.data).append("\n");
                if (ass.signaturePolicy != null && !ass.signaturePolicy.isEmpty()) {
                    texto.append("  Política de Assinatura: ").append(ass.signaturePolicy).append("\n");
                }
                texto.append("  Emissor: ").append(ass.emissor).append("\n");
                // Seals are gathered in this order: issuer, timestamp, certificate type, platform.
                // They are joined with ", ", so with only hasTimestamp true and certTypeName "A3"
                // the line reads "Selos: Carimbo de Tempo, A3". The line is left out when none
                // apply.
                List<String> selos = new ArrayList<>();
                if (ass.emissor != null && (ass.emissor.contains("ICP-Brasil") || ass.emissor.contains("ICP - Brasil"))) {
                    selos.add("ICP-Brasil");
                }
                if (ass.hasTimestamp) selos.add("Carimbo de Tempo");
                if (ass.certTypeName != null && !ass.certTypeName.isEmpty()) selos.add(ass.certTypeName);
                if (ass.platformName != null && !ass.platformName.isEmpty()) selos.add(ass.platformName);
                if (!selos.isEmpty()) texto.append("  Selos: ").append(String.join(", ", selos)).append("\n");
                if (ass.erros != null && !ass.erros.isEmpty()) {
                    texto.append("  Erros:\n");
                    for (String erro : ass.erros) texto.append("    • ").append(erro).append("\n");
                }
                if (ass.observacoes != null && !ass.observacoes.isEmpty()) {
                    texto.append("  Observações:\n");
                    for (String obs : ass.observacoes) texto.append("    • ").append(obs).append("\n");
                }
                texto.append("\n");
            }
        }
        texto.append("========================================\n");
        texto.append("Gerado por Assinador Serpro v").append(org.galdanor.signer.serpro.desktop.AppVersion.version).append("\n");
        texto.append("========================================\n");
        
        return texto.toString();
    }

    /**
     * Any value other than VALIDA or INVALIDA, null included, gives "INDETERMINADA".
     */
    public static String translateStatus(StatusValidacao s) {
        if (s == StatusValidacao.VALIDA) return "VÁLIDA";
        if (s == StatusValidacao.INVALIDA) return "INVÁLIDA";
        return "INDETERMINADA";
    }

    /**
     * The static report's copy of isApenasCarimboTempo. Both return true only when a single error
     * string holds all three substrings.
     */
    private static boolean isApenasCarimboTempoStatic(Assinatura ass) {
        if (ass.erros == null || ass.erros.isEmpty()) return false;
        for (String erro : ass.erros) {
            if (erro.contains("ContentType") && erro.contains("não é do tipo") && erro.contains("DATA")) return true;
        }
        return false;
    }

    private void copiarTextoCompleto() {
        // The report is rebuilt from the stored fields on every click.
        String relatorio = getRelatorioTexto(statusGeral, infoDocumento, assinaturas);

        try {
            java.awt.datatransfer.StringSelection selection = new java.awt.datatransfer.StringSelection(relatorio);
            // The null owner means no callback runs when other content later replaces this on the
            // clipboard. The confirmation dialog is shown only after setContents returns.
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
            SignerDialog.showMessageDialog(this,
                    "Relatório textual copiado para a área de transferência.",
                    "Copiado",
                    javax.swing.JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            // Any exception here is logged by its message only, and the user sees no dialog.
            logger.error("Erro ao copiar para clipboard: " + e.getMessage());
        }
    }

    /**
     * Verifica se uma assinatura contém apenas Carimbo do Tempo (TimeStampToken).
     * Nesse caso não deve ser exibida como assinatura separada.
     */
    private boolean isApenasCarimboTempo(Assinatura ass) {
        // A null or empty error list means an ordinary signature.
        if (ass.erros == null || ass.erros.isEmpty()) {
            return false;
        }
        // Verifica se algum "erro" é sobre ContentType DATA
        // (significa que é um carimbo do tempo puro)
        for (String erro : ass.erros) {
            // All three substrings must appear in the same error string. Substrings spread across
            // different strings do not match.
            if (erro.contains("ContentType") && erro.contains("não é do tipo") && erro.contains("DATA")) {
                return true;
            }
        }
        return false;
    }
}
