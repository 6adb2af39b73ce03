package org.galdanor.signer.serpro.desktop.authorization;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.command.RotulosComandos;
import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consentimento ANTES de assinar.
 *
 * Como o frontend web não é confiável, a tela mostra ANTES da assinatura a
 * origem informada e a ação solicitada. Por segurança, a contagem SÓ começa
 * depois de o usuário interagir com a tela (clicar ou pressionar uma tecla
 * sobre ela, ou devolver o foco à janela). Ao expirar, o botão "Confirmar"
 * fica habilitado.
 *
 * Esta classe é independente: não conhece WebSocket nem o assinador.
 */
public final class SigningConsent {

    private SigningConsent() {
    }

    /** Decisão do usuário para a assinatura. */
    public enum Decisao {
        /** Autoriza somente esta assinatura. */
        AGORA,
        /** Autoriza esta e as próximas assinaturas na sessão do assinador. */
        POR_SESSAO_LONGA,
        /** Não autoriza. */
        NEGADO
    }

    private static final Logger logger = LoggerFactory.getLogger(SigningConsent.class);

    /** Tempo de espera (em segundos) para o usuário ler o dialogo. */
    public static final int ESPERA_SEGUNDOS = 5;

    /** Minutos exibidos na opção "permitir por X minutos". */
    private static final long MINUTOS_LONGO = 120;

    /** Placeholder exibido quando o frontend NAO informou uma origem. */
    private static final String ORIGEM_VAZIA = "(sem origem)";

    /** Mensagem destacada na tela quando o frontend não manda uma origem (pode ser um ataque). */
    private static final String ORIGEM_DESCONHECIDA_LABEL = "Origem desconhecida, possivelmente maliciosa";

    /**
     * Normaliza a origem recebida do frontend para exibição curta e legível.
     * Remove esquema e caminho (ex: "https://x.gov.br/pag" → "x.gov.br").
     * Se vier NULO ou em BRANCO, devolve um TEXTO FIXO para não exibir
     * "null".
     */
    public static String normalizar(String origem) {
        if (origem == null || origem.trim().isEmpty()) {
            return ORIGEM_VAZIA;
        }
        String o = origem.trim().toLowerCase();
        if ("null".equals(o) || "undefined".equals(o)) {
            return ORIGEM_VAZIA;
        }
        // Remove esquema (http:// https://), mantendo só o host/origem.
        int esquema = o.indexOf("://");
        if (esquema >= 0) {
            o = o.substring(esquema + 3);
        }
        int barra = o.indexOf('/');
        if (barra >= 0) {
            o = o.substring(0, barra);
        }
        return o.isEmpty() ? ORIGEM_VAZIA : o;
    }

    /**
     * Mostra a tela de consentimento e aguarda a decisão do usuário. Deve ser
     * chamado fora da EDT (a tela trava a thread até a decisão). Abre na EDT.
     *
     * @param origem origem já normalizada (domínio)
     * @param comando comando solicitado; traduzido antes de ir à tela
     * @param previa resumo técnico do que será assinado (registrado em log)
     * @return decisão do usuário
     */
    public static Decisao pedir(final String origem, final String comando, final String previa) {
        // Em execucao de teste (testconfig) nao ha usuario para responder:
        // libera automaticamente para nao travar.
        if (isExecucaoDeTeste()) {
            logger.info("[SIGN-CONSENT] Execucao de teste - liberacao automatica: {} {}", origem, comando);
            return Decisao.AGORA;
        }

        logger.info("[SIGN-CONSENT] Pedindo liberacao: origem={} command={} previa={}", origem, comando, previa);

        final Decisao[] escolha = new Decisao[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    escolha[0] = montarDialogo(origem, comando).aguardar();
                }
            });
        } catch (Exception e) {
            logger.error("[SIGN-CONSENT] Falha ao exibir a tela de liberação, negando por segurança", e);
            return Decisao.NEGADO;
        }
        Decisao decisao = escolha[0] == null ? Decisao.NEGADO : escolha[0];
        logger.info("[SIGN-CONSENT] Decisao do usuario: {} | origem={} command={}", decisao, origem, comando);
        return decisao;
    }

    /**
     *Monta o dialogo modal de consentimento.
     */
    private static ConsentDialog montarDialogo(final String origem, final String comando) {
        // Fontes grandes para facillitar a leitura (acessibilidade).
        final Font fonteRotulo = new Font(Font.SANS_SERIF, Font.PLAIN, 16);
        final Font fonteRotuloNegrito = fonteRotulo.deriveFont(Font.BOLD);

        // Origem DESCONHECIDA (o frontend não mandou): destaca em VERMELHO e
        // negrito, já que pode ser uma tentativa de ataque.
        final boolean origemDesconhecida = origem == null || ORIGEM_VAZIA.equals(origem);
        final String origemTexto = origemDesconhecida ? ORIGEM_DESCONHECIDA_LABEL : origem;

        // --- Bloco de informações ---
        JPanel topo = new JPanel(new GridLayout(0, 2, 12, 8));
        JLabel rotuloOrigem = new JLabel("Origem:");
        rotuloOrigem.setFont(fonteRotuloNegrito);
        topo.add(rotuloOrigem);
        JLabel valorOrigem = new JLabel(origemTexto);
        valorOrigem.setFont(fonteRotulo);
        valorOrigem.setToolTipText(origemTexto);
        if (origemDesconhecida) {
            valorOrigem.setFont(fonteRotuloNegrito);
            valorOrigem.setForeground(new Color(204, 0, 0));
        }
        topo.add(valorOrigem);

        JLabel rotuloAcao = new JLabel("Ação:");
        rotuloAcao.setFont(fonteRotuloNegrito);
        topo.add(rotuloAcao);
        JLabel valorAcao = new JLabel(RotulosComandos.paraUsuario(comando));
        valorAcao.setFont(fonteRotulo);
        topo.add(valorAcao);

        // --- Opções: somente uma vez ou por bloco de 120 minutos ---
        JPanel opcoes = new JPanel(new GridLayout(2, 1, 0, 6));
        final JRadioButton agora = new JRadioButton("Autorizar somente esta operação", true);
        JRadioButton sessao = new JRadioButton("Permitir por " + MINUTOS_LONGO + " minutos");

        agora.setFont(fonteRotulo);
        sessao.setFont(fonteRotulo);

        final ButtonGroup grupo = new ButtonGroup();
        grupo.add(agora);
        grupo.add(sessao);
        opcoes.add(agora);
        opcoes.add(sessao);
        sessao.setToolTipText("Vale para as próximas assinaturas desta origem, até fechar o Assinador.");

        // --- Conteúdo central ---
        JPanel conteudo = new JPanel(new BorderLayout(0, 16));
        conteudo.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        conteudo.add(topo, BorderLayout.NORTH);
        conteudo.add(opcoes, BorderLayout.CENTER);

        return new ConsentDialog(conteudo, sessao);
    }

    /** Dialogo modal com a contagem que começa só depois da interação. */
    private static final class ConsentDialog extends JDialog {
        private static final long serialVersionUID = 1L;
        private final JRadioButton sessao;
        private final JButton confirmar = new JButton("Confirmar");
        private Decisao resultado = Decisao.NEGADO;

        ConsentDialog(java.awt.Component conteudo, JRadioButton sessao) {
            super((java.awt.Frame) null, "Confirmar assinatura", true);
            IconUtil.setAlerta(this);
            this.sessao = sessao;
            setLayout(new BorderLayout());
            add(conteudo, BorderLayout.CENTER);

            final JLabel aviso = new JLabel("CLIQUE NA JANELA PARA LER E INICIAR A CONTAGEM:",
                    JLabel.CENTER);
            aviso.setFont(aviso.getFont().deriveFont(Font.BOLD, 18f));
            final JLabel contador = new JLabel(String.valueOf(ESPERA_SEGUNDOS), JLabel.CENTER);
            contador.setFont(contador.getFont().deriveFont(Font.BOLD, 42f));
            contador.setForeground(new Color(204, 0, 0));
            JPanel espera = new JPanel();
            espera.setLayout(new BoxLayout(espera, BoxLayout.Y_AXIS));
            aviso.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            contador.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            espera.add(aviso);
            espera.add(contador);
            final JProgressBar barra = new JProgressBar(0, ESPERA_SEGUNDOS);
            barra.setStringPainted(false);
            barra.setForeground(new Color(204, 0, 0));
            java.awt.Font fonteBotao = new java.awt.Font(java.awt.Font.SANS_SERIF,
                    java.awt.Font.BOLD, 16);
            JButton negar = new JButton("Negar");
            negar.setFont(fonteBotao);
            confirmar.setFont(fonteBotao);
            negar.addActionListener(e -> dispose());
            JPanel sul = new JPanel();
            sul.setLayout(new BoxLayout(sul, BoxLayout.Y_AXIS));
            sul.setBorder(BorderFactory.createEmptyBorder(8, 12, 12, 12));
            espera.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            barra.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            JPanel botoes = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 14, 0));
            botoes.setAlignmentX(JComponent.CENTER_ALIGNMENT);
            botoes.add(confirmar);
            botoes.add(negar);
            sul.add(espera);
            sul.add(Box.createVerticalStrut(8));
            sul.add(barra);
            sul.add(Box.createVerticalStrut(10));
            sul.add(botoes);

            add(sul, BorderLayout.SOUTH);
            confirmar.setEnabled(false);
            confirmar.addActionListener(e -> {
                resultado = sessao.isSelected()
                        ? Decisao.POR_SESSAO_LONGA : Decisao.AGORA;
                dispose();
            });

            final boolean[] contagemIniciada = { false };
            final Runnable iniciar = () -> {
                if (contagemIniciada[0]) {
                    return;
                }
                contagemIniciada[0] = true;
                aviso.setText("LEIA ANTES DE AUTORIZAR:");
                iniciarEspera(aviso, contador, barra);
            };
            // Inicia a contagem no primeiro clique ou tecla sobre esta janela.
            final java.awt.event.AWTEventListener[] holder = new java.awt.event.AWTEventListener[1];
            final java.awt.event.AWTEventListener gatilho = evt -> {
                if (contagemIniciada[0]) {
                    return;
                }
                boolean ehInteracao = evt.getID() == java.awt.event.MouseEvent.MOUSE_PRESSED
                        || evt.getID() == java.awt.event.KeyEvent.KEY_PRESSED;
                if (!ehInteracao) {
                    return;
                }
                Object src = evt.getSource();
                boolean destaJanela = false;
                if (src == this) {
                    destaJanela = true;
                } else if (src instanceof java.awt.Component) {
                    java.awt.Component c = (java.awt.Component) src;
                    destaJanela = SwingUtilities.isDescendingFrom(c, this)
                            || SwingUtilities.getWindowAncestor(c) == this;
                }
                if (destaJanela) {
                    iniciar.run();
                    Toolkit.getDefaultToolkit().removeAWTEventListener(holder[0]);
                }
            };
            holder[0] = gatilho;
            Toolkit.getDefaultToolkit().addAWTEventListener(gatilho,
                    AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);

            // O primeiro ganho de foco vem da própria abertura; só os seguintes contam.
            final boolean[] focoInicialConsumido = { false };
            addWindowFocusListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowGainedFocus(java.awt.event.WindowEvent e) {
                    if (!focoInicialConsumido[0]) {
                        focoInicialConsumido[0] = true;
                        return;
                    }
                    iniciar.run();
                }
            });

            addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(java.awt.event.WindowEvent e) {
                    Toolkit.getDefaultToolkit().removeAWTEventListener(gatilho);
                }
            });
            pack();
            setMinimumSize(new java.awt.Dimension(Math.max(getWidth(), 520), getHeight()));

            setLocationRelativeTo(null);
        }

        private void iniciarEspera(final JLabel aviso, final JLabel contador, final JProgressBar barra) {
            final int[] restantes = { ESPERA_SEGUNDOS };
            barra.setValue(0);
            final javax.swing.Timer timer = new javax.swing.Timer(1000, null);
            timer.addActionListener(e -> {
                restantes[0]--;
                barra.setValue(ESPERA_SEGUNDOS - restantes[0]);
                if (restantes[0] <= 0) {
                    timer.stop();
                    confirmar.setEnabled(true);
                    aviso.setText("");
                    contador.setText("");
                } else {
                    contador.setText(String.valueOf(restantes[0]));
                }
            });
            timer.setInitialDelay(1000);
            timer.start();
        }

        Decisao aguardar() {
            // Traz para a frente e captura o foco no display: o assinador roda
            // em background, e a tela precisa ser vista e clicada pelo usuário.
            setAutoRequestFocus(true);
            setAlwaysOnTop(true);
            SwingUtilities.invokeLater(() -> {
                toFront();
                requestFocus();
            });
            // Bloqueia (modal) até o usuário decidir e fechar a janela.
            setVisible(true);
            return resultado;
        }

    }

    /**
     * Monta a prévia técnica (o QUE está sendo assinado): nomes de arquivo,
     * tamanho e trecho em hex ou início do SHA-256. Nunca falha: em erro
     * devolve um resumo genérico.
     *
     * @param tipo tipo do conteúdo (file, hash, base64, xmlBase64...)
     * @param entradas dados crus da requisição (caminhos de arquivo ou conteúdo)
     * @param conteudo mensagem já resolvida (quando houver)
     * @return prévia amigável para a tela de consentimento
     */
    public static String montarPrevia(String tipo, List<String> entradas, String conteudo) {
        try {
            boolean porArquivo = tipo != null && tipo.equalsIgnoreCase("file");
            if (porArquivo) {
                if (entradas == null || entradas.isEmpty()) {
                    return "a ser selecionado pelo usuário";
                }
                StringBuilder sb = new StringBuilder();
                for (String entrada : entradas) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(new File(entrada).getName());
                }
                if (entradas.size() > 1) {
                    sb.append(" (") .append(entradas.size()).append(" documentos)");
                }
                return sb.toString();
            }
            // Conteúdo em memória.
            String valor = conteudo != null ? conteudo
                    : (entradas != null && !entradas.isEmpty() ? entradas.get(0) : null);
            if (valor == null || valor.isEmpty()) {
                return "(vazio)";
            }
            // Decodifica quando o tipo traz base64; senão usa o texto cru.
            byte[] dados;
            boolean codificado = tipo != null && ("hash".equalsIgnoreCase(tipo)
                    || "base64".equalsIgnoreCase(tipo) || "xmlBase64".equalsIgnoreCase(tipo));
            if (codificado) {
                try {
                    dados = Base64.getMimeDecoder().decode(valor);
                } catch (IllegalArgumentException e) {
                    dados = valor.getBytes(StandardCharsets.UTF_8);
                }
            } else {
                dados = valor.getBytes(StandardCharsets.UTF_8);
            }
            String resumo = dados.length + " bytes";
            if (dados.length <= 64) {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < dados.length; i++) {
                    hex.append(String.format("%02x", dados[i]));
                }
                return resumo + " | " + hex.toString();
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(dados);
            StringBuilder hash = new StringBuilder();
            for (int i = 0; i < 8 && i < digest.length; i++) {
                hash.append(String.format("%02x", digest[i]));
            }
            return resumo + " | SHA-256 " + hash + "...";
        } catch (Exception e) {
            logger.debug("Nao foi possivel montar a previa: {}", e.getMessage());
            return "(prévia indisponível)";
        }
    }

    /** Indica se esta JVM esta dentro da execucao dos testes (com GUI, sem usuario). */
    private static boolean isExecucaoDeTeste() {
        return Boolean.parseBoolean(System.getProperty("assinador.testconfig.enabled", "false"));
    }
  
}
