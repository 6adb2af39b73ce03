/*
 * Builds and runs the desktop main menu window: a fixed-size frame with a logo row, a 3×4 grid of
 * signing and validation actions on the left, and a column of utility buttons on the right. Each
 * button comes from a BotaoDescricao entry in one of two field-initialized arrays, so the arrays
 * are filled before the constructor body reads them to build the panels. Clicking a button runs
 * its Runnable, which usually clears always-on-top, opens another window or runs a UiFunctions
 * task, and reports any error through a message dialog. Closing the window, or choosing "Sair",
 * goes through confirmAndExit, which either ends the JVM or iconifies the frame, and a tray icon
 * restores it. Logos are drawn by a custom label that downscales in steps, applies a light
 * sharpening pass and caches the result at the current device scale.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.About;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.galdanor.signer.serpro.desktop.ViewLog;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.config.PortConfiguration;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.configuration.SignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.crypto.SelectAction;
import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewToolsInterface extends JFrame {

	private static final long serialVersionUID = 6358331822262773727L;
	
	private static boolean oldInterface = false;

	private static  final Logger logger = LoggerFactory.getLogger(NewToolsInterface.class);

	/**
	 * Set from the constructor argument; getInstance always passes true.
	 */
	private boolean calledByApp = false;

	/**
	 * Shared instance handed out by getInstance; it stays null until the first getInstance call,
	 * and direct constructor calls do not store into it.
	 */
	private static NewToolsInterface instanceToolsInterface = null;

	/**
	 * Single helper used by every action that signs, validates or shows an error dialog from this
	 * frame.
	 */
	private UiFunctions functions = new UiFunctions();

	/**
	 * Target of verifyIcon, which sets either the theme image or the bundled menu logo on this
	 * label.
	 */
	private JLabel lblMenuOpcoes = new JLabel();

	private static final MessagesBundle assinadorMessagesBundle = new MessagesBundle();

    /**
     * Lazily creates the shared frame on the first call; every later call keeps the same frame but
     * reloads the theme icon, so theme changes made since the last call are picked up.
     */
    public static NewToolsInterface getInstance() {
        if (instanceToolsInterface == null) {
            instanceToolsInterface = new NewToolsInterface(true);
        } else {
        	instanceToolsInterface.verifyIcon();
        }
        return instanceToolsInterface;
    }

	/**
	 * Uses the image file named by the "<defaultTheme>.tools.image" theme key when a default theme
	 * is set and that key exists, and the bundled logoMenuOpcoes.png otherwise. The theme value is
	 * cast to String and opened as a file path, and the stream is closed by try-with-resources.
	 * Any failure, such as a missing file or a file ImageIO cannot decode, is logged and leaves
	 * the label's previous icon in place.
	 */
	private void verifyIcon() {
		String defaultTheme = SerproSignerConfigurations.getInstance().getDefaultTheme();
		if (!defaultTheme.isEmpty()) { // Se o valor do default theme não estiver vazio
			try {
				if (SerproSignerConfigurations.getInstance().getTheme().containsKey(defaultTheme + ".tools.image")) { // Se existir uma imagem referente ao tema 
					try (FileInputStream themeImageStream = new FileInputStream((String) SerproSignerConfigurations.getInstance().getTheme().get(defaultTheme + ".tools.image"))) {
						lblMenuOpcoes.setIcon(new ImageIcon(ImageIO.read(themeImageStream)));
					}
				} else {
					lblMenuOpcoes.setIcon(new ImageIcon(getClass().getResource("/newImages/logoMenuOpcoes.png")));
				}
			}
			catch (Exception e) {
				logger.error("Erro carregando imagem de tema no NewToolsInterface");
				e.printStackTrace();
			}
		} else {
			lblMenuOpcoes.setIcon(new ImageIcon(getClass().getResource("/newImages/logoMenuOpcoes.png")));
		}
	}

    /**
     * Background shared by the content pane, every panel, the separator and the area painted
     * behind the logos, so the whole window reads as one surface.
     */
    static final Color COR_FUNDO = new Color(246, 245, 244);

     /**
      * Describes one menu button: texto uses "\n" for line breaks, which become HTML <br>;
      * iconePath is a classpath resource and may be null; acao runs on click. Blank texto marks an
      * empty grid cell.
      */
     static class BotaoDescricao {
        String texto;
        String iconePath;
        Runnable acao;

        BotaoDescricao(String texto, String iconePath, Runnable acao) {
            this.texto = texto;
            this.iconePath = iconePath;
            this.acao = acao;
        }
    }

    // Esse método faz o app aparecer na tray do sistema
	private void registrarTrayIcon() {
	    // Returns quietly on platforms without a system tray, and when the icon resource is
	    // missing, so the frame still opens.
	    if (!SystemTray.isSupported()) return;
	    try {
	        URL iconUrl = NewToolsInterface.class.getResource("/images/icon-signer-blue-32x32.png");
	        if (iconUrl == null) return;
	        Image img = new ImageIcon(iconUrl).getImage();
	        TrayIcon trayIcon = new TrayIcon(img, "Assinador Serpro");
	        trayIcon.setImageAutoSize(true);
	        // Captured so the anonymous listener can restore this frame; the restore is posted to
	        // the event dispatch thread because tray events may arrive on another thread.
	        final NewToolsInterface self = this;
	        trayIcon.addActionListener(new java.awt.event.ActionListener() {
	            @Override public void actionPerformed(java.awt.event.ActionEvent e) {
	                SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
	                    // Un-iconifies, shows and raises the frame. This is how the user gets the
	                    // window back after confirmAndExit minimized it.
	                    self.setState(Frame.NORMAL); self.setVisible(true); self.toFront();
	                }});
	            }
	        });
	        // Any failure here, such as an AWTException from the tray, is logged as a warning and
	        // does not abort construction.
	        SystemTray.getSystemTray().add(trayIcon);
	        logger.info("[TRAY] TrayIcon registrado com sucesso");
	    } catch (Exception e) {
	        logger.warn("Não foi possível registrar TrayIcon: {}", e.getMessage(), e);
	    }
	}

	/**
	 * Asks whether to quit or only minimize, with "Apenas minimizar" as the default choice. Index
	 * 0 ("Sair") ends the JVM with status 0. Any other result, including -1 when the dialog is
	 * closed without choosing, iconifies the parent if it is a JFrame and otherwise does nothing.
	 */
	public static void confirmAndExit(java.awt.Component parent) {
	    Object[] options = {"Sair", "Apenas minimizar"};
	    int choice = JOptionPane.showOptionDialog(parent,
	        "<html>Tem certeza que deseja sair?<br><br>Caso saia as integrações que usam o Assinador Serpro não funcionarão.</html>",
	        "Confirmar Saída",
	        JOptionPane.YES_NO_OPTION,
	        JOptionPane.QUESTION_MESSAGE,
	        null,
	        options,
	        options[1]);
	    if (choice == 0) System.exit(0);
	    else if (parent instanceof JFrame) ((JFrame) parent).setState(Frame.ICONIFIED);
	}
	
	/**
	 * Iconifies the frame; nothing in this class calls it, since the minimize path goes through
	 * confirmAndExit.
	 */
	private void minimize() { setState(Frame.ICONIFIED); }

	/**
	 * Right-column actions, laid out top to bottom in this order; criarPainelDireito reads exactly
	 * the first five entries.
	 */
	private final BotaoDescricao[] botoesPainelDireito = {
			new BotaoDescricao("Logs", "/images/tools/btnLog.png", new Runnable() {
				public void run() {
					// Each action clears always-on-top before opening another window, so this
					// frame cannot stay stacked above the window it opens.
					setAlwaysOnTop(false);
					ViewLog viewLog = new ViewLog();
					viewLog.setOldInterface(false);
					viewLog.setVisible(true);
				}
			}),
			new BotaoDescricao("Configurações", "/images/tools/btnConfig.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						// Passes this frame as the parent. Throwable is caught so that errors
						// raised while building the configuration window are also reported to the
						// user instead of being lost on the event thread.
						SignerConfigurations.getInstance(NewToolsInterface.this, false).setVisible(true);
					} catch (Throwable error) {
						logger.error("Erro na opção Configurações: "+error.getMessage(), error);
						error.printStackTrace();
						// getMessage may be null here, and it is passed through as is.
						functions.errorMessage("Erro", error.getMessage());
					}
				}
			}),
			new BotaoDescricao("Tutorial", "/images/tools/btnTutorial.png", new Runnable() {
				public void run() {
					logger.info("Botão Tutorial clicado");
					setAlwaysOnTop(false);
					NetUtil.openLink("https://help.signer-app.example/html/");
				}
			}), 
			new BotaoDescricao("Arquivos\nSeguros", "/images/tools/btnArqSeguro.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						// The false argument is passed to each singleton window opened from here,
						// matching ViewLog.setOldInterface(false) above.
						SelectAction.getInstance(false).setVisible(true);
					} catch (Throwable error) {
						logger.error("Erro na opção Arquivos Seguros: "+error.getMessage(), error);
						error.printStackTrace();
						functions.errorMessage("Erro", error.getMessage());
					}
				}
			}), 
			new BotaoDescricao("Sobre", "/images/tools/btnSobre.png", new Runnable() {
				public void run() {
					setAlwaysOnTop(false);
					About.getInstance(false).setVisible(true);
				}
			})
	};

	/**
	 * Left grid actions in row-major order for the 3×4 GridLayout: entries 0–3 fill row one, 4–7
	 * row two and 8–11 row three. The loop in criarPainelEsquerdo reads indices 0 to 11, so the
	 * array needs at least twelve entries.
	 */
	private final BotaoDescricao[] botoesPainelEsquerdo = {
			new BotaoDescricao("Assinar\nPDF", "/images/tools/btnSignPDF.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						// Catches Exception only, unlike most neighbouring actions that catch
						// Throwable, so an Error thrown here propagates to the event thread.
						functions.pdfSigner(NewToolsInterface.this);
					} catch (Exception error) {
						logger.error("Erro na opção Assinar PDF: "+error.getMessage(), error);
						error.printStackTrace();
						functions.errorMessage("Erro", error.getMessage());
					}
				}
			}),
			new BotaoDescricao("Assinar\nXML", "/images/tools/btnXml.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						functions.signXML();
					} catch (Throwable error) {
						logger.error("Erro ao tentar assinar um documento XML", error);
						error.printStackTrace();
						// Shows the exception text when there is some, and a generic restart
						// message when the text is null or empty, so the dialog never comes up
						// blank.
						if (error.getMessage() != null && !error.getMessage().equals(""))
							functions.errorMessage("Erro", error.getMessage());
						else
							functions.errorMessage("Erro","Um erro inesperado ocorreu, reinicie o aplicativo.");
					}
				}
			}),
			new BotaoDescricao("Assinar\nArquivo", "/images/tools/btnSign.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						functions.sign();
					} catch (Throwable error) {
						logger.error("Erro ao tentar assinar um arquivo", error);
						error.printStackTrace();
						if (error.getMessage() != null && !error.getMessage().equals(""))
							functions.errorMessage("Erro", error.getMessage());
						else
							functions.errorMessage("Erro","Um erro inesperado ocorreu, reinicie o aplicativo.");
					}
				}
			}),
			new BotaoDescricao("Assinar\nem Lote", "/images/tools/btnBatchSign.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						// The constructor alone opens the batch window; the instance is not kept.
						new BatchSignature("RB");
					} catch (Throwable error) {
						logger.error("Erro na opção Assinar em Lote: "+error.getMessage(), error);
						error.printStackTrace();
						functions.errorMessage("Erro", error.getMessage());
					}
				}
			}),
			new BotaoDescricao("Assinatura\nAtachada", "/images/tools/btnAtachedSign.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						// Same sign flow as "Assinar Arquivo" above, called with the "true"
						// argument.
						functions.sign("true");
					} catch (Throwable error) {
						logger.error("Erro ao tentar assinar com assinatura atachada", error);
						error.printStackTrace();
						if (error.getMessage() != null && !error.getMessage().equals(""))
							functions.errorMessage("Erro", error.getMessage());
						else
							functions.errorMessage("Erro","Um erro inesperado ocorreu, reinicie o aplicativo.");
					}
				}
			}),
			new BotaoDescricao("Co-Assinar", "/images/tools/btnCoSign.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						Commons.coSigner(new SignRequest());
					} catch (Throwable error) {
						logger.error("Erro ao tentar co-assinar um documento", error);
						error.printStackTrace();
						// Only a null message falls back to the generic text; an empty message
						// gives an empty dialog body.
						if (error.getMessage() == null)
							functions.errorMessage("Erro","Um erro inesperado ocorreu, reinicie o aplicativo.");
						else 
							functions.errorMessage("Erro", error.getMessage());
					}
				}
			}),
			new BotaoDescricao("Utilizar\nCarimbo\ndo Tempo", "/images/tools/btnTimestamp.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						// Catches Exception, not Throwable, like the PDF action.
						TimestampOptions.getInstance(false).setVisible(true);
					} catch (Exception error) {
						logger.error("Erro na opção Utilizar Carimbo do Tempo: "+error.getMessage(), error);
						error.printStackTrace();
						functions.errorMessage("Erro", error.getMessage());
					}
				}
			}),
			new BotaoDescricao("Assinatura\nde Longa\nDuração", "/images/tools/btnAssinarLongaDuracao.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						ValidationTypeOptions.getInstance(false).setVisible(true);
					} catch (Throwable error) {
						logger.error("Erro na opção Longa Duração: "+error.getMessage(), error);
						error.printStackTrace();
						functions.errorMessage("Erro", error.getMessage());
					}
				}
			}),
			new BotaoDescricao("Validar\nAssinatura", "/images/tools/btnValidate.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						functions.validate();
					} catch (Throwable error) {
						logger.error("Erro ao tentar validar assinatura", error);
						error.printStackTrace();
						if (error.getMessage() != null && !error.getMessage().equals(""))
							functions.errorMessage("Erro", error.getMessage());
						else
							functions.errorMessage("Erro","Um erro inesperado ocorreu, reinicie o aplicativo.");
					}
				}
			}),
			new BotaoDescricao("Validar\nCarimbo\ndo Tempo", "/images/tools/btnTimestamp.png", new Runnable() {
				public void run() {
					try {
						setAlwaysOnTop(false);
						functions.validateTimeStamp();
					} catch (Throwable error) {
						logger.error("Erro na opção Validar Carimbo do Tempo: "+error.getMessage(), error);
						error.printStackTrace();
						functions.errorMessage("Erro", error.getMessage());
					}
				}
			}),
			new BotaoDescricao("", null, new Runnable() {
				public void run() {}
			}), // Espaço vazio na grade
			new BotaoDescricao("Sair", "/images/tools/btnExit.png", new Runnable() {
				public void run() {
					// Same confirmation path as the window close button.
					confirmAndExit(NewToolsInterface.this);
				}
			})
	};



    /**
     * Fixed window size; the frame is not resizable, so the grid and column sizes below are chosen
     * to fit inside it.
     */
    static final int JANELA_LARGURA     = 700;
    static final int JANELA_ALTURA      = 500;
    /**
     * Fixed size applied to every left-grid button and placeholder; right-column buttons do not
     * use it.
     */
    static final Dimension TAMANHO_BOTAO_DIREITA = new Dimension(120, 90);

    public NewToolsInterface(boolean calledByApp) {
        super("Assinador Serpro");
        // Sets the X11 WM_CLASS name before any native window is created, so Linux window managers
        // group the window under the application title.
        System.setProperty("sun.awt.X11.XFrame.awt_wm_class", "Assinador Serpro");
        IconUtil.setIcon(this);
        this.calledByApp = calledByApp;
    
        // Add window listener to handle close event
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                confirmAndExit(NewToolsInterface.this);
            }
        });

        registrarTrayIcon();

        // Remove close button if present
        try {
            JRootPane rootPane = getRootPane();
            // Client property read by some look-and-feels, notably on macOS, to draw a smaller
            // title bar; others ignore it.
            rootPane.putClientProperty("Window.style", "small");
            
            // Get title pane and remove close button
            Component[] components = rootPane.getComponents();
            // Only finds a title pane when the look-and-feel draws its own window decorations.
            // With native decorations the root pane's first child is not a title pane holding a
            // "Close" button, so the loop removes nothing.
            if (components.length > 0 && components[0] instanceof JComponent) {
                JComponent titlePane = (JComponent) components[0];
                Component[] titlePaneComponents = titlePane.getComponents();
                for (Component c : titlePaneComponents) {
                    if (c instanceof javax.swing.JButton) {
                        javax.swing.JButton btn = (javax.swing.JButton) c;
                        // Matches the button whose Action name is "Close" and detaches it from its
                        // parent, leaving only the minimize control.
                        if (btn.getAction() != null && btn.getAction().getValue("Name").equals("Close")) {
                            btn.getParent().remove(btn);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures here are logged and the window is still built.
            logger.error("Error removing close button", e);
        }

        setSize(JANELA_LARGURA, JANELA_ALTURA);
        setResizable(false);
        // A null argument centres the frame on the screen.
        setLocationRelativeTo(null); // Centraliza na tela

        // Garante cor de fundo única em todos os painéis
        getContentPane().setBackground(COR_FUNDO);
        setCursor(Cursor.getDefaultCursor());

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(COR_FUNDO);

        // Shared margin: it is the padding around the central panel and also the width of the gap
        // between the two button areas.
        int borda = 14;
        JPanel centralPanel = new JPanel(new BorderLayout());
        centralPanel.setBorder(BorderFactory.createEmptyBorder(borda, borda, borda, borda));
        centralPanel.setBackground(COR_FUNDO);

        JPanel logoPanel = criarPainelLogo();
        centralPanel.add(logoPanel, BorderLayout.NORTH);

        JPanel rightPanel = criarPainelDireito();
        JPanel leftPanel = criarPainelEsquerdo();
        JPanel separatorPanel = criarPainelSeparador(borda);

        JPanel innerCenterPanel = new JPanel();
        // Horizontal BoxLayout places left grid, separator and right column side by side at their
        // preferred widths.
        innerCenterPanel.setLayout(new BoxLayout(innerCenterPanel, BoxLayout.X_AXIS));
        innerCenterPanel.setBackground(COR_FUNDO);

        innerCenterPanel.add(leftPanel);
        innerCenterPanel.add(separatorPanel);
        innerCenterPanel.add(rightPanel);

        centralPanel.add(innerCenterPanel, BorderLayout.CENTER);
        mainPanel.add(centralPanel, BorderLayout.CENTER);
        // Replaces the default content pane. The earlier background on the old pane only matters
        // until this call.
        setContentPane(mainPanel);
    }

    /**
     * Cria o painel com o logo da aplicação e informações de porta
     * @return JPanel configurado com logo e informações
     */
    private JPanel criarPainelLogo() {
        JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        logoPanel.setBackground(COR_FUNDO);
        
        // Adicionar o logo
        // Carrega PNG e aplica escala com a mesma lógica do badge Serpro
        double logoScale = 0.2857142857142857;
        JLabel logoLabel = criarLabelLogoNitido("/images/logo-signer-hor.png", logoScale, "Logo");
        logoLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 7, 10));
        logoPanel.add(logoLabel);
        
        // Verificar se existe porta customizada e exibir
        PortConfiguration portConfig = PortConfiguration.getInstance();
        // The WebSocket port label appears only when PortConfiguration reports a custom port, next
        // to the logo on the same centred row.
        if (portConfig.isCustomPort()) {
            JLabel portLabel = new JLabel("Porta WebSocket: " + portConfig.getWssNewPort());
            portLabel.setFont(new Font("Arial", Font.BOLD, 12));
            portLabel.setForeground(new Color(0, 102, 204));
            portLabel.setBorder(BorderFactory.createEmptyBorder(0, 15, 7, 0));
            logoPanel.add(portLabel);
        }
        
        return logoPanel;
    }

    /**
     * Cria o painel esquerdo com os 12 botões de funcionalidades principais
     * @return JPanel configurado com GridLayout e todos os botões
     */
    private JPanel criarPainelEsquerdo() {
        // Three rows by four columns with 4 px gaps; GridLayout fills cells row by row in the
        // order components are added.
        JPanel leftPanel = new JPanel(new GridLayout(3, 4, 4, 4));
        leftPanel.setBackground(COR_FUNDO);
        leftPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        List<JButton> btnList = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            BotaoDescricao desc = botoesPainelEsquerdo[i - 1];

            // A blank or null texto becomes an invisible, disabled button with the same fixed
            // size. It still fills its grid cell, so later buttons keep their positions.
            if (desc.texto != null && !desc.texto.trim().isEmpty()) {
                JButton btn = criarBotaoPainelEsquerdo(desc);
                btnList.add(btn);
                leftPanel.add(btn);
            } else {
                // Botão invisível (mas ocupa espaço)
                JButton invisibleBtn = new JButton();
                invisibleBtn.setVisible(false);
                invisibleBtn.setEnabled(false);
                invisibleBtn.setPreferredSize(TAMANHO_BOTAO_DIREITA);
                invisibleBtn.setMinimumSize(TAMANHO_BOTAO_DIREITA);
                invisibleBtn.setMaximumSize(TAMANHO_BOTAO_DIREITA);
                // Placeholders are added to btnList too, so list indices match grid positions; the
                // traversal policy skips them because they are disabled.
                btnList.add(invisibleBtn);
                leftPanel.add(invisibleBtn);
            }
        }
        // Cycles keyboard focus through btnList in grid order, skipping buttons that are not
        // focusable or not enabled. It wraps at both ends and falls back to the first or last list
        // entry when no candidate qualifies.
        leftPanel.setFocusTraversalPolicy(new java.awt.FocusTraversalPolicy() {
            @Override
            public java.awt.Component getComponentAfter(java.awt.Container aContainer, java.awt.Component aComponent) {
                int idx = btnList.indexOf(aComponent);
                for (int i = 1; i <= btnList.size(); i++) {
                    // Starts one past the current index and wraps. A component missing from the
                    // list gives idx -1, so the scan starts at index 0.
                    int next = (idx + i) % btnList.size();
                    if (btnList.get(next).isFocusable() && btnList.get(next).isEnabled()) {
                        return btnList.get(next);
                    }
                }
                return btnList.get(0);
            }
            @Override
            public java.awt.Component getComponentBefore(java.awt.Container aContainer, java.awt.Component aComponent) {
                int idx = btnList.indexOf(aComponent);
                for (int i = 1; i <= btnList.size(); i++) {
                    // Adds the list size before the modulo so the index never goes negative. For
                    // idx 0 with 12 buttons, the first candidate is (0 − 1 + 12) % 12 = 11.
                    int prev = (idx - i + btnList.size()) % btnList.size();
                    if (btnList.get(prev).isFocusable() && btnList.get(prev).isEnabled()) {
                        return btnList.get(prev);
                    }
                }
                return btnList.get(0);
            }
            @Override
            public java.awt.Component getFirstComponent(java.awt.Container aContainer) {
                for (JButton b : btnList) if (b.isFocusable() && b.isEnabled()) return b;
                return btnList.get(0);
            }
            @Override
            public java.awt.Component getLastComponent(java.awt.Container aContainer) {
                for (int i = btnList.size()-1; i >= 0; i--) if (btnList.get(i).isFocusable() && btnList.get(i).isEnabled()) return btnList.get(i);
                return btnList.get(btnList.size()-1);
            }
            @Override
            public java.awt.Component getDefaultComponent(java.awt.Container aContainer) {
                return getFirstComponent(aContainer);
            }
        });
        // Without this flag the panel would not act as a focus traversal policy provider, and Tab
        // order inside it would follow the window's own policy instead.
        leftPanel.setFocusTraversalPolicyProvider(true);

        return leftPanel;
    }

    /**
     * Adiciona cursor de mão (hand cursor) ao botão para indicar que é clicável
     * @param btn Botão ao qual o cursor de mão será adicionado
     */
    private void adicionarCursorDeMao(JButton btn) {
        // Remembers the cursor on entry and restores it on exit, falling back to the default
        // cursor when none was saved.
        final java.awt.event.MouseListener cursorListener = new java.awt.event.MouseAdapter() {
            private java.awt.Cursor cursorAnterior;
            
            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                cursorAnterior = btn.getCursor();
                btn.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            }
            
            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                if (cursorAnterior != null) {
                    btn.setCursor(cursorAnterior);
                } else {
                    btn.setCursor(java.awt.Cursor.getDefaultCursor());
                }
            }
        };
        
        btn.addMouseListener(cursorListener);
    }

    /**
     * Cria um botão estilizado do painel esquerdo com ícone, texto e listener
     * @param desc descrição do botão (texto, ícone, ação)
     * @return JButton configurado
     */
    private JButton criarBotaoPainelEsquerdo(BotaoDescricao desc) {
        JButton btn;
        if (desc.texto != null && !desc.texto.trim().isEmpty()) {
            // Wrapping the text in HTML lets "\n" become <br>, so a label such as "Assinar\nPDF"
            // shows on two lines inside the button.
            btn = new JButton("<html>" + desc.texto.replace("\n", "<br>") + "</html>");
            if (desc.iconePath != null) {
                java.net.URL iconUrl = NewToolsInterface.class.getResource(desc.iconePath);
                // A missing icon is logged and the button is still built, with text only.
                if (iconUrl != null) {
                    ImageIcon originalIcon = new ImageIcon(iconUrl);
                    btn.setIcon(originalIcon);
                } else {
                    logger.warn("Ícone não encontrado: " + desc.iconePath);
                }
                btn.setHorizontalTextPosition(SwingConstants.RIGHT);
                btn.setIconTextGap(8);
            }
            btn.setFont(new Font("Arial", Font.BOLD, 14));
            btn.setBackground(Color.WHITE);
            btn.setOpaque(true);
            btn.setContentAreaFilled(true);
            btn.setBorderPainted(true);
            // Replaces the look-and-feel UI with the basic one, so the white background, blue text
            // and rounded line border set here are painted as given on every platform.
            btn.setUI(new javax.swing.plaf.basic.BasicButtonUI());
            btn.setForeground(new Color(0, 90, 170));
            btn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true),
                BorderFactory.createEmptyBorder(0, 8, 0, 0)
            ));
            btn.setHorizontalAlignment(SwingConstants.LEFT);
            btn.setPreferredSize(TAMANHO_BOTAO_DIREITA);
            btn.setMinimumSize(TAMANHO_BOTAO_DIREITA);
            btn.setMaximumSize(TAMANHO_BOTAO_DIREITA);
            btn.setFocusPainted(true);
            btn.setFocusable(true);
            // Every array entry has a non-null acao, but the check keeps a null one from causing a
            // NullPointerException on click.
            if (desc.acao != null) {
                btn.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        desc.acao.run();
                    }
                });
            }
            // else: nenhum listener adicionado
            adicionarCursorDeMao(btn);
        } else {
            // Célula vazia: sem evento e sem borda
            btn = new JButton();
            // Disabled, unfocusable, borderless button of the same fixed size, so a blank entry
            // passed in leaves an empty cell of the right size.
            btn.setEnabled(false);
            btn.setBorder(BorderFactory.createEmptyBorder());
            btn.setPreferredSize(TAMANHO_BOTAO_DIREITA);
            btn.setMinimumSize(TAMANHO_BOTAO_DIREITA);
            btn.setMaximumSize(TAMANHO_BOTAO_DIREITA);
            btn.setFocusable(false);
            btn.setOpaque(false);
            btn.setContentAreaFilled(true);
            btn.setBackground(Color.WHITE);
        }

        return btn;
    }

    /**
     * Cria o painel direito com botões de configuração e informações da empresa
     * @return JPanel configurado
     */
    private JPanel criarPainelDireito() {
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.setBackground(COR_FUNDO);
        rightPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        // NORTH: 5 botões
        JPanel P1 = new JPanel(new GridLayout(5, 1, 4, 4));
        P1.setBackground(COR_FUNDO);
        for (int i = 1; i <= 5; i++) {
            BotaoDescricao desc = botoesPainelDireito[i - 1];
            JButton btn = criarBotaoPainelDireito(desc);
            P1.add(btn);
        }
        rightPanel.add(P1, BorderLayout.NORTH);

        // CENTER: painel Serpro
        JPanel P2 = criarPainelLogoEmpresa();
        rightPanel.add(P2, BorderLayout.CENTER);

        // SOUTH: Versão e ambiente de homologação
        JPanel infoPanel = new JPanel();
        infoPanel.setBackground(COR_FUNDO);
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        String version = SerproSignerConfigurations.version;
        String envName = SerproSignerConfigurations.envName;
        // Shows the version only when one is set. The leading non-breaking spaces push the text
        // right, since the HTML centring has no effect inside the label's own layout.
        if (version != null && !version.isEmpty()) {
            JLabel versionLabel = new JLabel("<html><div style='font-size:8px; color:#000000; text-align:center'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;v" + version + "</div></html>");
            infoPanel.add(versionLabel);
        }
        // The environment label appears only when envName equals "hom", ignoring case; a null
        // envName just skips it.
        if ("hom".equalsIgnoreCase(envName)) {
            JLabel envLabel = new JLabel("<html><div style='font-size:8px; color:#000000; text-align:center'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Homologação</div></html>");
            infoPanel.add(envLabel);
        }
        rightPanel.add(infoPanel, BorderLayout.SOUTH);

        return rightPanel;
    }

    /**
     * Cria um botão estilizado do painel direito
     * @param desc descrição do botão (texto, ícone, ação)
     * @return JButton configurado
     */
    private JButton criarBotaoPainelDireito(BotaoDescricao desc) {
        // Unlike the left-grid builder, this expects non-null texto and sets no fixed size, so the
        // GridLayout stretches these buttons to the column width.
        JButton btn = new JButton("<html>" + desc.texto.replace("\n", "<br>") + "</html>");
        if (desc.iconePath != null) {
            // Loads the icon without a null check on the resource URL.
            ImageIcon logoIcon = new ImageIcon(NewToolsInterface.class.getResource(desc.iconePath));
            btn.setIcon(logoIcon);
            btn.setHorizontalTextPosition(SwingConstants.RIGHT);
            btn.setIconTextGap(2);
        }
        // Plain 13 pt text, smaller than the bold 14 pt of the left grid, marks these as secondary
        // actions.
        btn.setFont(new Font("Arial", Font.PLAIN, 13));
        btn.setBackground(Color.WHITE);
        btn.setOpaque(true);
        btn.setContentAreaFilled(true);
        btn.setBorderPainted(true);
        btn.setUI(new javax.swing.plaf.basic.BasicButtonUI());
        btn.setForeground(new Color(0, 90, 170));
        btn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true),
            BorderFactory.createEmptyBorder(0, 4, 0, 0)
        ));
        btn.setHorizontalAlignment(SwingConstants.LEFT);
        btn.setIconTextGap(2);

        if (desc.acao != null) {
            btn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    desc.acao.run();
                }
            });
        }

        adicionarCursorDeMao(btn);

        return btn;
    }

    /**
     * Cria o painel inferior com o logo da empresa Serpro
     * @return JPanel configurado com o logo
     */
    private JPanel criarPainelLogoEmpresa() {
        JPanel leftBottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        leftBottomPanel.setBackground(COR_FUNDO);

        // Carrega PNG e aplica escala de 60%
        double logoScale = 0.6;
        // Same sharp-logo label as the top logo, here at 0.6 of the resource size; for example, a
        // 500 px wide image gives a 300 px wide label.
        JLabel logoEmpresa = criarLabelLogoNitido("/newImages/logoSerproMenu.png", logoScale, "Serpro");
        logoEmpresa.setOpaque(true);
        logoEmpresa.setBackground(COR_FUNDO);
        leftBottomPanel.add(logoEmpresa);

        // A 20 px top margin separates the logo from the button column above it.
        leftBottomPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));

        return leftBottomPanel;
    }

    /**
     * Cria um JLabel com imagem redimensionada usando interpolação bicúbica e efeito de nitidez.
     */
    private JLabel criarLabelLogoNitido(String resourcePath, double scale, String fallbackText) {
        // Returns a plain text label with fallbackText when the resource is missing, ImageIO
        // cannot decode it (read returns null), it has zero size, or any exception occurs, so the
        // menu still shows something.
        try {
            java.net.URL url = NewToolsInterface.class.getResource(resourcePath);
            if (url == null) {
                return new JLabel(fallbackText);
            }
            java.awt.image.BufferedImage original = javax.imageio.ImageIO.read(url);
            if (original == null || original.getWidth() <= 0 || original.getHeight() <= 0) {
                return new JLabel(fallbackText);
            }
            // Logical size is rounded and kept at least 1 px. For example, a 700×140 image at
            // scale 0.6 gives 420×84.
            final int targetWidth = Math.max(1, (int) Math.round(original.getWidth() * scale));
            final int targetHeight = Math.max(1, (int) Math.round(original.getHeight() * scale));

            JLabel label = new JLabel() {
                // Last image prepared for the current device size; it is rebuilt only when that
                // pixel size changes.
                private java.awt.image.BufferedImage cached = null;

                @Override
                protected void paintComponent(java.awt.Graphics g) {
                    // Works on a copy of the Graphics, disposed in finally, so the hints set here
                    // do not leak to the rest of the painting.
                    java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                    try {
                        // Alta qualidade bicúbica e antialias
                        g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                        g2.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
                        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

                        // Renderiza diretamente na escala de dispositivo atual para máxima nitidez (HiDPI)
                        double devScale = Math.max(Math.abs(g2.getTransform().getScaleX()), Math.abs(g2.getTransform().getScaleY()));
                        if (devScale <= 0) devScale = 1.0;
                        // Builds the cache at device resolution. For a 420×84 logical logo at
                        // scale 2.0, the cache is 840×168 and is then drawn into 420×84 logical
                        // units, so each cached pixel lands on one screen pixel.
                        int devWidth = Math.max(1, (int) Math.round(targetWidth * devScale));
                        int devHeight = Math.max(1, (int) Math.round(targetHeight * devScale));

                        if (cached == null || cached.getWidth() != devWidth || cached.getHeight() != devHeight) {
                            cached = redimensionarProgressivo(original, devWidth, devHeight);
                        }

                        // Paints the whole label area with the window background before drawing,
                        // because the label is non-opaque and the image may have transparent
                        // edges.
                        g2.setColor(COR_FUNDO);
                        g2.fillRect(0, 0, getWidth(), getHeight());

                        // Centres the logical-size image when the layout gives the label more room
                        // than its preferred size.
                        int x = (getWidth() - targetWidth) / 2;
                        int y = (getHeight() - targetHeight) / 2;
                        g2.drawImage(cached, x, y, targetWidth, targetHeight, this);
                    } finally {
                        g2.dispose();
                    }
                }
            };
            label.setOpaque(false);
            java.awt.Dimension size = new java.awt.Dimension(targetWidth, targetHeight);
            label.setPreferredSize(size);
            label.setMinimumSize(size);
            label.setMaximumSize(size);
            return label;
        } catch (Exception e) {
            logger.error("Erro ao carregar logo nítido do recurso {}: {}", resourcePath, e.getMessage(), e);
            return new JLabel(fallbackText);
        }
    }

    /**
     * Redimensiona por múltiplas etapas (downscale progressivo) para preservar nitidez
     * e finaliza com um sutil "unsharp mask" para manter bordas bem definidas.
     */
    private java.awt.image.BufferedImage redimensionarProgressivo(java.awt.image.BufferedImage src, int targetWidth, int targetHeight) {
        // Halves each dimension while it is more than twice the target, never going below the
        // target, then does one final resize to the exact size and sharpens. For example, 1000×400
        // to 150×60 takes steps 500×200 and 250×100, then 150×60.
        java.awt.image.BufferedImage current = src;
        int w = src.getWidth();
        int h = src.getHeight();

        // Downscale em passos até chegar próximo do alvo
        while (w > targetWidth * 2 || h > targetHeight * 2) {
            // Width and height are reduced separately, so a side already close to its target stays
            // unchanged while the other is still being halved.
            if (w > targetWidth * 2) {
                w = Math.max(targetWidth, w / 2);
            }
            if (h > targetHeight * 2) {
                h = Math.max(targetHeight, h / 2);
            }
            current = desenharEtapa(current, w, h);
        }

        // Passo final de redimensionamento para dimensão exata
        if (w != targetWidth || h != targetHeight) {
            current = desenharEtapa(current, targetWidth, targetHeight);
        }

        // Aplicar unsharp mask leve
        return nitidar(current);
    }

    /**
     * Aplicação leve de unsharp mask via convolução 5x5 Gaussiana + mistura original
     */
    private java.awt.image.BufferedImage nitidar(java.awt.image.BufferedImage src) {
        // Weight of the detail added back: each channel becomes original + 0.25 × (original −
        // blurred).
        float amount = 0.25f; // intensidade da nitidez (0.0 - 0.5 típico)
        // Kernel 5x5 Gaussian (normalizado)
        final float[] kernel = new float[] {
            1, 4, 6, 4, 1,
            4, 16, 24, 16, 4,
            6, 24, 36, 24, 6,
            4, 16, 24, 16, 4,
            1, 4, 6, 4, 1
        };
        // Kernel radius: offsets run from −2 to +2 for a 5×5 window. The kernel weights add up to
        // 256, which is why the sums are divided by 256 below.
        final int R = 2;

        int w = src.getWidth();
        int h = src.getHeight();
        java.awt.image.BufferedImage blurred = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);

        // Convolução simples
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sr = 0, sg = 0, sb = 0;
                int idx = 0;
                for (int ky = -R; ky <= R; ky++) {
                    // Edge pixels are clamped to the nearest valid row and column, so the blur
                    // near the borders repeats the edge colour instead of reading outside the
                    // image.
                    int yy = Math.max(0, Math.min(h - 1, y + ky));
                    for (int kx = -R; kx <= R; kx++) {
                        int xx = Math.max(0, Math.min(w - 1, x + kx));
                        int rgb = src.getRGB(xx, yy);
                        float wgt = kernel[idx++];
                        sr += ((rgb >> 16) & 0xFF) * wgt;
                        sg += ((rgb >> 8) & 0xFF) * wgt;
                        sb += (rgb & 0xFF) * wgt;
                    }
                }
                // Normalizes by the kernel total of 256. The truncated values stay within 0–255
                // because the result is a weighted average of 0–255 inputs.
                sr /= 256f; sg /= 256f; sb /= 256f;
                int or = (int) sr, og = (int) sg, ob = (int) sb;
                // The blurred copy gets full alpha; only its RGB is used below, and the output
                // keeps the source pixel's alpha.
                blurred.setRGB(x, y, (0xFF << 24) | (or << 16) | (og << 8) | ob);
            }
        }

        // Mistura: original + amount*(original - blurred)
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int s = src.getRGB(x, y);
                int b = blurred.getRGB(x, y);
                int a = (s >>> 24) & 0xFF;
                int sr = (s >>> 16) & 0xFF, sg = (s >>> 8) & 0xFF, sb2 = s & 0xFF;
                int br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
                // Example: source red 200 and blurred red 180 give 200 + 0.25 × 20 = 205. Results
                // are clamped to 0–255, so strong edges cannot overflow into the neighbouring
                // channel.
                int r = (int) Math.max(0, Math.min(255, sr + amount * (sr - br)));
                int g = (int) Math.max(0, Math.min(255, sg + amount * (sg - bg)));
                int bl = (int) Math.max(0, Math.min(255, sb2 + amount * (sb2 - bb)));
                out.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | bl);
            }
        }
        return out;
    }

    /**
     * One bicubic resample of src into a new ARGB image of exactly w×h; the transparency of the
     * source is kept.
     */
    private java.awt.image.BufferedImage desenharEtapa(java.awt.image.BufferedImage src, int w, int h) {
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g2 = out.createGraphics();
        try {
            g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            // A null observer is enough because src is a BufferedImage that is already fully
            // loaded.
            g2.drawImage(src, 0, 0, w, h, null);
        } finally {
            g2.dispose();
        }
        return out;
    }

    /**
     * Cria o painel separador central entre os botões principais
     * @param borda tamanho da borda para o espaçamento
     * @return JPanel configurado como separador
     */
    private JPanel criarPainelSeparador(int borda) {
        // Spacer that is borda pixels wide with zero preferred height, creating the horizontal gap
        // between the left grid and the right column in the BoxLayout.
        JPanel separatorPanel = new JPanel();
        separatorPanel.setOpaque(true);
        separatorPanel.setBackground(COR_FUNDO); // Cor consistente
        separatorPanel.setPreferredSize(new Dimension(borda, 0));
        
        return separatorPanel;
    }

}
