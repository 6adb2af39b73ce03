/*
 * Shows a dialog that explains long-term signatures with time stamps, lets the user pick one of
 * three signature profiles, and then starts a detached, attached or batch signing run with that
 * profile. getInstance hands out one shared instance and also records whether the caller uses the
 * old interface. That static flag decides whether closing or disposing the dialog brings
 * NewToolsInterface back. Each action label first calls typeChecked, which copies the chosen
 * profile into the shared SignRequest and the typeSignature fields; the label then hides the
 * dialog, hands over to Commons or BatchSignature and disposes it.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationTypeOptions extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Created lazily by getInstance and kept after the dialog is disposed, so later calls return
     * and reshow the same object with its current selections and request.
     */
    private static ValidationTypeOptions instanceValidationTypeOptions = null;
    /**
     * Static, so it holds the value from whichever caller last went through getInstance; the
     * window-closed listeners read it.
     */
    private static boolean oldInterface = false;
    /**
     * One request per dialog, reused across clicks. typeChecked writes the signature policy, and
     * the file actions then write type, output type and attached flag, so each signing call sees
     * the values set by the click that made it.
     */
    private SignRequest request = new SignRequest();
    /**
     * Profile code (RV, RC or RA) set by typeChecked and passed to BatchSignature; empty until a
     * profile has been checked.
     */
    private String typeSignature = "";
    /**
     * Readable profile name set together with typeSignature; used only in the batch error
     * messages.
     */
    private String typeSignatureDescription = "";
    JRadioButton rdbtnRefVal;
    JRadioButton rdbtnRefComp;
    JRadioButton rdbtnRefArq;
    /**
     * A field so that the radio-button listeners can enable and disable it.
     */
    JLabel lblAssinarPDF = new JLabel();
    
    private final static Logger logger = LoggerFactory.getLogger(ValidationTypeOptions.class);

    /**
     * Creates the dialog on the first call only. Every call, including the first, stores
     * parmOldInteface in the static flag, so the value given last controls what happens when the
     * dialog closes.
     */
    public static ValidationTypeOptions getInstance(boolean parmOldInteface) {
        if (instanceValidationTypeOptions == null) {
            instanceValidationTypeOptions = new ValidationTypeOptions();
        }
        setOldInterface(parmOldInteface);
        return instanceValidationTypeOptions;
    }

    public ValidationTypeOptions() {

        setBackground(UIManager.getColor("Menu.acceleratorForeground"));
        setTitle("Assinaturas de Longa Duração");
        setAlwaysOnTop(true);
        setIconImage(Toolkit.getDefaultToolkit().getImage(ValidationTypeOptions.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png")));
        ValidationTypeOptions me = this;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);
        // Provisional bounds. The constructor ends with setSize(735, 526) and
        // setLocationRelativeTo(null), which replace both the size and the position.
        setBounds(15, 115, 900, 100);
        // These UIManager defaults are global: option panes and panels created after this point
        // anywhere in the application get a white background, not only those in this dialog.
        UIManager.put("OptionPane.background", Color.WHITE);
        UIManager.put("Panel.background", Color.WHITE);
        // windowClosed fires on dispose as well as on the window's close button. So every exit
        // path, including the action labels and the Close label, brings NewToolsInterface back
        // unless the caller asked for the old interface.
        addWindowListener(new WindowAdapter() {
            @Override  
            public void windowClosed(WindowEvent e){
                if(!isOldInterface())
                    NewToolsInterface.getInstance().setVisible(true);
            }
        });
        getContentPane().setBackground(Color.WHITE);

        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);

        // HTML shown in the read-only editor pane; the hyperlink listener below handles its two
        // anchors.
        String infoText = "<html><head><style>"
                + "h1{text-align: left; color:#0075dd}"
                + "p {text-align: left;}"
                + "div {text-align: left;}"
                + "</style></head>"
                + "<body>"
                + "<h1>INFO</h1>"
                + "<p style='margin:5px'>Assinaturas de longa duração dependem do uso de Carimbo do Tempo.</p>"
                 
                + "<p style='margin:5px; color:#0075dd'>"
                + "Para utilizar o carimbo do tempo é necessário: "
                + "</p>"

                + "<p style='margin:5px'>Cadastramento do usuário junto à Autoridade "
                + "Certificadora de Tempo do SERPRO (<a href='https://act.serpro.gov.br'>"
                + "https://act.serpro.gov.br</a>)</p>"
                
                + "<p style='margin:5px'>Maiores informações acesse: "
                + "<a href='http://carimbodotempo.serpro.gov.br/act/'>"
                + "http://carimbodotempo.serpro.gov.br/act/</a></p>"
                + "<p style='margin:5px; color:#0075dd; font-size:14px;font-weight: bold;'>"
                + "Escolha um perfil abaixo e clique na operação que deseja fazer: "
                + "</p>"

                + "</body>"
                + "</html>";

        JEditorPane editorPane = new JEditorPane();
        editorPane.setContentType("text/html");
        editorPane.setText(infoText);
        
        editorPane.setEditable(false);
        // Only ACTIVATED events (clicks) open a link, and other hyperlink events are ignored.
        // getDescription returns the raw href text, which is what NetUtil.openLink receives.
        editorPane.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate(HyperlinkEvent e)
            {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                {
                    NetUtil.openLink(e.getDescription());
                }
            }
        });
        editorPane.setBorder(new EmptyBorder(10, 10, 10, 10));

        // panel_1 holds the profile radio buttons and panel_2 holds the action labels; both are
        // filled after the layout is built.
        JPanel panel_1 = new JPanel();
        panel_1.setBackground(new Color(221, 239, 255));
                
        JPanel panel_2 = new JPanel();
        panel_2.setBackground(new Color(221, 239, 255));

        // Label that acts as a Close button. Clicking it disposes the dialog, which fires
        // windowClosed.
        JLabel lblFechar = new JLabel();
        lblFechar.setFont(new Font("Open Sans", Font.BOLD, 12));
        lblFechar.setHorizontalAlignment(SwingConstants.CENTER);
        lblFechar.setToolTipText("Fechar essa Tela");
        lblFechar.setBackground(new Color(255, 255, 255));
        lblFechar.setOpaque(true);
        lblFechar.setText("<html>Fechar</html>");
        lblFechar.setForeground(new Color(0, 90, 170));
        lblFechar.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
        lblFechar.setMinimumSize(new Dimension(80, 40));
        lblFechar.setPreferredSize(new Dimension(80, 40));
        lblFechar.setMaximumSize(new Dimension(80, 40));
        lblFechar.setIcon(new ImageIcon(this.getClass().getResource("/images/tools/btnExit.png")));

        lblFechar.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                // This setCursor belongs to the dialog, since the adapter has no such method. The
                // hand cursor therefore covers the whole dialog until the pointer leaves the
                // label.
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
				// me is needed because inside the anonymous adapter, this refers to the adapter
				// rather than the dialog.
				me.dispose();
            }
        });

        // Horizontal layout: the info icon panel keeps its preferred width on the left. To its
        // right, a column stacks the editor pane, the profile panel and the action panel, each
        // preferring a width of 548 and free to stretch. The Close label is right-aligned 35
        // pixels from the edge.
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(lblFechar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addGap(35))
                                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                                        .addGap(18)
                                        .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                                .addComponent(panel_1, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 548, Short.MAX_VALUE)
                                                .addComponent(editorPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE)
                                                .addComponent(panel_2, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 548, Short.MAX_VALUE))
                                        .addContainerGap()))
                        )
        );
        // Vertical layout: the icon panel spans the full height with a preferred 465, and the
        // editor pane is fixed at 246 pixels. The profile panel prefers 53 and takes any extra
        // height. The action panel and Close label keep their preferred heights, with an 18-pixel
        // gap between them.
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                .addComponent(panel, GroupLayout.DEFAULT_SIZE, 465, Short.MAX_VALUE)
                .addGroup(groupLayout.createSequentialGroup()
                        .addComponent(editorPane, GroupLayout.PREFERRED_SIZE, 246, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(panel_1, GroupLayout.DEFAULT_SIZE, 53, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(panel_2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18)
                        .addComponent(lblFechar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Starts disabled because Referência para Validação, the profile selected at startup, is
        // not allowed for PDF, as that button's tooltip states.
        lblAssinarPDF.setEnabled(false);
        lblAssinarPDF.setIcon(new ImageIcon(this.getClass().getResource("/images/tools/btnSignPDF.png")));
        lblAssinarPDF.setFont(new Font("Open Sans", Font.BOLD, 12));
        
        lblAssinarPDF.setHorizontalAlignment(SwingConstants.CENTER);
        lblAssinarPDF.setVerticalAlignment(SwingConstants.CENTER);
        lblAssinarPDF.setVerticalTextPosition(SwingConstants.CENTER);
        lblAssinarPDF.setBackground(new Color(255, 255, 255));
        lblAssinarPDF.setOpaque(true);
        lblAssinarPDF.setToolTipText("Assinar um arquivo PDF");
        lblAssinarPDF.setText("<html> Assinar <br> PDF</html>");
        lblAssinarPDF.setForeground(new Color(0, 90, 170));
        lblAssinarPDF.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
        lblAssinarPDF.setMinimumSize(new Dimension(100, 80));
        lblAssinarPDF.setPreferredSize(new Dimension(100, 80));
        lblAssinarPDF.setMaximumSize(new Dimension(100, 80));
        panel_2.add(lblAssinarPDF);

        JLabel lblAssinarArquivo = new JLabel();
        lblAssinarArquivo.setFont(new Font("Open Sans", Font.BOLD, 12));
        lblAssinarArquivo.setHorizontalAlignment(SwingConstants.CENTER);
        lblAssinarArquivo.setToolTipText("Gerar uma assinatura Desanexada");
        lblAssinarArquivo.setBackground(new Color(255, 255, 255));
        lblAssinarArquivo.setOpaque(true);
        lblAssinarArquivo.setText("<html>Assinar <br> Arquivo</html>");
        lblAssinarArquivo.setForeground(new Color(0, 90, 170));
        lblAssinarArquivo.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
        lblAssinarArquivo.setMinimumSize(new Dimension(100, 80));
        lblAssinarArquivo.setPreferredSize(new Dimension(100, 80));
        lblAssinarArquivo.setMaximumSize(new Dimension(100, 80));
        lblAssinarArquivo.setIcon(new ImageIcon(this.getClass().getResource("/images/tools/btnSign.png")));

        lblAssinarArquivo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // typeChecked must run first: it writes the signature policy into request, and it
                // returns false after showing an error when no profile is selected.
                if (typeChecked()) {
                    request.setType("file");
                    request.setOutputDataType("file");
                    // A detached signature is requested with the string "false"; the Atachada
                    // action sends "true" and is otherwise identical.
                    request.setAttached("false");
                    // The dialog is hidden before the signing call and disposed only after the
                    // call returns; dispose then fires windowClosed, which may reopen
                    // NewToolsInterface.
                    setVisible(false);
                    Commons.SignOrdinaryFiles(request);
                    dispose();
                }
            }
        });
        panel_2.add(lblAssinarArquivo);

        JLabel lblAssinarAtachada = new JLabel();
        lblAssinarAtachada.setFont(new Font("Open Sans", Font.BOLD, 12));
        lblAssinarAtachada.setHorizontalAlignment(SwingConstants.CENTER);
        lblAssinarAtachada.setToolTipText("Gerar uma assinatura com conteúdo anexado");
        lblAssinarAtachada.setBackground(new Color(255, 255, 255));
        lblAssinarAtachada.setOpaque(true);
        lblAssinarAtachada.setText("<html>Assinatura <br> Atachada</html>");
        lblAssinarAtachada.setForeground(new Color(0, 90, 170));
        lblAssinarAtachada.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
        lblAssinarAtachada.setMinimumSize(new Dimension(100, 80));
        lblAssinarAtachada.setPreferredSize(new Dimension(100, 80));
        lblAssinarAtachada.setMaximumSize(new Dimension(100, 80));
        lblAssinarAtachada.setIcon(new ImageIcon(this.getClass().getResource("/images/tools/btnAtachedSign.png")));

        lblAssinarAtachada.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (typeChecked()) {
                    request.setType("file");
                    request.setOutputDataType("file");
                    request.setAttached("true");
                    setVisible(false);
                    Commons.SignOrdinaryFiles(request);
                    dispose();
                }
            }
        });
        panel_2.add(lblAssinarAtachada);

        JLabel lblAssinarLote = new JLabel();
        lblAssinarLote.setFont(new Font("Open Sans", Font.BOLD, 12));
        lblAssinarLote.setHorizontalAlignment(SwingConstants.CENTER);
        lblAssinarLote.setToolTipText("Assinar arquivos em lote");
        lblAssinarLote.setBackground(new Color(255, 255, 255));
        lblAssinarLote.setOpaque(true);
        lblAssinarLote.setText("<html> Assinar <br> em Lote</html>");
        lblAssinarLote.setForeground(new Color(0, 90, 170));
        lblAssinarLote.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
        lblAssinarLote.setMinimumSize(new Dimension(100, 80));
        lblAssinarLote.setPreferredSize(new Dimension(100, 80));
        lblAssinarLote.setMaximumSize(new Dimension(100, 80));
        lblAssinarLote.setIcon(new ImageIcon(this.getClass().getResource("/images/tools/btnBatchSign.png")));

        lblAssinarLote.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (typeChecked()) {
                    try {
                        setVisible(false);
                        // Batch signing receives only the profile code from typeSignature; request
                        // is not used on this path.
                        new BatchSignature(typeSignature);
                        me.dispose();
                    }catch (Exception ex) {
                            logger.error("Erro na geração das Assinaturas com " + typeSignatureDescription + " em lote:" + ex.getMessage());
                    		SignerDialog.showMessageDialog(me, "Erro na geração das Assinaturas com " + typeSignatureDescription + " em lote:" + ex.getMessage(), "Erro",
                                    JOptionPane.ERROR_MESSAGE);
                    		me.dispose();
                    	}
                }
            }
        });
        panel_2.add(lblAssinarLote);

        // These buttons are not joined in a ButtonGroup, so each keeps its own selected state;
        // typeChecked handles the cases where none or several are selected.
        rdbtnRefVal = new JRadioButton("Referência para Validação");
        rdbtnRefVal.setFont(new Font("FreeMono", Font.BOLD, 12));
        panel_1.add(rdbtnRefVal);

        rdbtnRefComp = new JRadioButton("Referências Completas");
        rdbtnRefComp.setFont(new Font("FreeMono", Font.BOLD, 12));
        panel_1.add(rdbtnRefComp);

        rdbtnRefArq = new JRadioButton("Referências de Arquivamento");
        rdbtnRefArq.setFont(new Font("FreeMono", Font.BOLD, 12));
        panel_1.add(rdbtnRefArq);

        // Only Referência para Validação can be used at start. The other two buttons are disabled,
        // and only their listeners enable the PDF label.
        rdbtnRefVal.setSelected(true);
        rdbtnRefVal.setToolTipText("Não permitida para PDF");
        rdbtnRefComp.setEnabled(false);
        rdbtnRefArq.setEnabled(false);
        
        // Each listener reacts only when its own button becomes selected; deselecting a button
        // leaves the PDF label's state as it was.
        rdbtnRefVal.addItemListener(new ItemListener() {
	        @Override
	        public void itemStateChanged(ItemEvent e) {	
	         if ( rdbtnRefVal.isSelected() ) {
	           lblAssinarPDF.setEnabled(false);
	         } 
	        }
	      });
        
        rdbtnRefComp.addItemListener(new ItemListener() {
	        @Override
	        public void itemStateChanged(ItemEvent e) {
	        	if ( rdbtnRefComp.isSelected() ) {
	        		lblAssinarPDF.setEnabled(true);
	        	}
	        }
	      });
        
        rdbtnRefArq.addItemListener(new ItemListener() {
	        @Override
	        public void itemStateChanged(ItemEvent e) {
	        	if ( rdbtnRefArq.isSelected() ) {
	        		lblAssinarPDF.setEnabled(true);
	        	}	        			
	        }
	      });
        
         

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if(!isOldInterface())
                    NewToolsInterface.getInstance().setVisible(true);
            }
        });

        // The info icon is the sole content of the left-hand panel laid out above.
        JLabel lblInfo = new JLabel();

        lblInfo.setIcon(new ImageIcon(this.getClass().getResource("/images/imageInfo.png")));
        panel.add(lblInfo);
        // Automatic container gaps add default margins at the content pane's edges in addition to
        // the explicit addContainerGap calls.
        groupLayout.setAutoCreateContainerGaps(true);
        getContentPane().setLayout(groupLayout);
        setSize(735, 526);
        setLocationRelativeTo(null);
    }

    /**
     * Returns false only when no profile is selected, after showing an error dialog with no
     * parent. In all cases it writes the selected profile's code to request, typeSignature and
     * typeSignatureDescription. The checks run in the order RV, RC, RA, so when several are
     * selected the last one wins; for example, RV and RA both selected gives RA.
     */
    private boolean typeChecked() {
        boolean isChecked = true;
        if (!rdbtnRefVal.isSelected() && !rdbtnRefComp.isSelected() && !rdbtnRefArq.isSelected()) {
            SignerDialog.showMessageDialog(null, "Nenhum perfil escolhido!","Erro",JOptionPane.ERROR_MESSAGE);
            isChecked = false;
        }
        if (rdbtnRefVal.isSelected()) {
            request.setSignaturePolicy("RV");
            this.typeSignature = "RV";
            this.typeSignatureDescription = "Referência de Validação";
        }
        if (rdbtnRefComp.isSelected()) {
            request.setSignaturePolicy("RC");
            this.typeSignature = "RC";
            this.typeSignatureDescription = "Referência Completa";
        }
        if (rdbtnRefArq.isSelected()) {
            request.setSignaturePolicy("RA");
            this.typeSignature = "RA";
            this.typeSignatureDescription = "Referência de Arquivamento";
        }
        return isChecked;
    }

    /**
     * Only getInstance writes this flag, through the private setter; both window-closed listeners
     * read it here.
     */
    private static boolean isOldInterface() {
        return oldInterface;
    }

    private static void setOldInterface(boolean oldInterface) {
        ValidationTypeOptions.oldInterface = oldInterface;
    }

    /**
     * Standalone entry point that opens the dialog with the old-interface flag set, so closing it
     * does not show NewToolsInterface.
     */
    public static void main(String[] args) {
        getInstance(true).setVisible(true);
    }

}
