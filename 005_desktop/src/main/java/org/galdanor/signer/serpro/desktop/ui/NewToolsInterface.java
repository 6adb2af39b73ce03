/*
 * Builds the signer's main tool window: a fixed-size, always-on-top utility frame whose clickable
 * labels start each signing, validation, configuration and help action. Most action labels share
 * one click pattern: the frame stops being always on top, disposes itself and runs the action.
 * Some then show the frame again when the call returns, while others open another window and leave
 * the menu closed. A lazily created shared instance is kept in a static field, and each later
 * fetch of it reloads the header icon from the active theme. The close label either hides the
 * frame or ends the JVM, depending on the flag given to the constructor. A static flag decides
 * whether the window-closed listener hides the shared instance.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.galdanor.signer.serpro.desktop.About;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.galdanor.signer.serpro.desktop.ViewLog;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.SignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.crypto.SelectAction;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends JFrame directly, so the click handlers can call setAlwaysOnTop, dispose and setVisible
 * on the frame itself. The anonymous listeners reach the frame through the qualified outer this.
 */
public class NewToolsInterface extends JFrame {

	private static final long serialVersionUID = 6358331822262773727L;

	/**
	 * Shared by all instances and read only in the window-closed listener, where false makes
	 * closing hide the frame cached by getInstance. It starts false and changes only through
	 * setOldInterface.
	 */
	private static boolean oldInterface = false;

	private static final Logger logger = LoggerFactory.getLogger(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class);
	
	/**
	 * Set once in the constructor and read only by onClose. True means the close label hides and
	 * disposes the frame, and false means it calls System.exit(0). Frames built by getInstance
	 * always hold true.
	 */
	private boolean calledByApp = false;// needs explicit SWING System.exit() call if false
	/**
	 * Filled lazily by getInstance and never cleared. A disposed frame therefore stays cached and
	 * is handed out again on the next request instead of being rebuilt.
	 */
	private static NewToolsInterface instanceToolsInterface = null;
	/**
	 * One per frame. All signing, validation and error-dialog calls made by the click handlers go
	 * through this object.
	 */
	private UiFunctions functions = new UiFunctions();
	/**
	 * Kept as a field, unlike the other labels, because verifyIcon replaces its icon after
	 * construction whenever the cached frame is fetched again.
	 */
	private JLabel lblMenuOpcoes = new JLabel();
	/**
	 * Static bundle, used here only to look up the close label's text by key.
	 */
	private static final MessagesBundle assinadorMessagesBundle = new MessagesBundle();
	
	/**
   * Retorna a instância persistente da interface gráfica em cache na memória RAM.
   *
   */
	public static NewToolsInterface getInstance() {
		// The first call builds the frame with calledByApp true, so its close label only hides it.
		// The constructor already loads the theme icon, so no refresh is needed on this branch.
		if (instanceToolsInterface == null) {
			instanceToolsInterface = new NewToolsInterface(true);
		} else {
			// Later calls reuse the existing frame and only re-read the theme icon, so a theme
			// chosen since the last call appears without a rebuild. Nothing else in the frame is
			// refreshed.
			instanceToolsInterface.verifyIcon();		
		}
		return instanceToolsInterface;
	}
	
	
	/**
	 * Picks the header image. With a non-empty default theme name, it builds the key from that
	 * name plus ".tools.image" and, if the theme map holds that key, decodes the image file at the
	 * mapped path. Otherwise it uses the bundled classpath image. For a theme named "azul" the key
	 * is "azul.tools.image". If opening or decoding throws, the error is logged and the label
	 * keeps the icon it already had, which at construction time is the bundled one.
	 */
	private void verifyIcon() {
		String dt = SerproSignerConfigurations.getInstance().getDefaultTheme();
		if(!dt.isEmpty()){
			try {
				if(SerproSignerConfigurations.getInstance().getTheme().containsKey(dt + ".tools.image")){
					// try-with-resources closes the file stream once ImageIO has read it, even if
					// decoding throws.
					try (FileInputStream fps = new FileInputStream(SerproSignerConfigurations.getInstance().getTheme().get(dt + ".tools.image"))) {
						lblMenuOpcoes.setIcon(new ImageIcon(ImageIO.read(fps)));
					}
				}else{
					lblMenuOpcoes.setIcon(new ImageIcon(getClass().getResource("/newImages/logoMenuOpcoes.png")));
				}
			} catch (Exception e) {
				// The logged message carries no exception detail. The stack trace goes to standard
				// error on the next line instead.
				logger.error("Erro carregando imagem de tema no NewToolsInterface");
				e.printStackTrace();
			}
		}
		else{
			// An empty theme name means no theme is active, so the bundled image is used directly.
			lblMenuOpcoes.setIcon(new ImageIcon(getClass().getResource("/newImages/logoMenuOpcoes.png")));
		}
	}

	/**
	 * Construtor da interface gráfica do Assinador.
	 * 
	 *            calledByApp: argumento deve ser "true" sempre e apenas se há outro aplicativo em execução. Importante para saber como executar o System.exit() (não deve ser chamado se for "true").
	 */
	public NewToolsInterface(boolean calledByApp) {
		// Window.setType throws if the frame is already displayable, so the type is set first,
		// before anything can realize the window.
		setType(Window.Type.UTILITY);
		this.calledByApp = calledByApp;
		setForeground(new Color(0, 51, 255));
		setTitle("Assinador SERPRO");
		// Keeps the menu above other windows. Each handler that hides the menu first turns this
		// off so the action's own dialogs are not covered. Nothing turns it back on, so a frame
		// shown again after an action is no longer on top.
		setAlwaysOnTop(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png")));
		// A window close disposes the frame without exiting, and the windowClosed listener below
		// then runs. The close label does not use this path; it goes through onClose.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setResizable(false);
		// These are provisional bounds. setSize(684, 568) and setLocationRelativeTo at the end of
		// the constructor replace both the size and the position.
		setBounds(15, 115, 900, 100);
		
		// These change global look-and-feel defaults. Every JOptionPane and JPanel created later
		// in the application gets a white background, not just this frame. The row panels below
		// set their green tint explicitly, while panel keeps the white.
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);
		
		// windowClosed is delivered after dispose, and most click handlers call dispose. This
		// listener therefore runs after those actions as well as after a window close.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e) {
				
				// It hides the frame returned by getInstance, which is this frame when the frame
				// was created through getInstance.
				if (!oldInterface) {
					getInstance().setVisible(false);
				}
			}
		});

		// The bundled image is set first so the label has an icon even if verifyIcon's theme load
		// fails. verifyIcon then replaces it when the theme supplies an image path.
		lblMenuOpcoes.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/newImages/logoMenuOpcoes.png")));
		verifyIcon();
		 // Light green background for the content pane. The row panels use the same color so they
		 // blend in with it.
		 getContentPane().setBackground(new Color(240, 255, 240));
		
		// Left column holding the five 150x45 side-menu labels (logs, configurations, tutorial,
		// secure files, about). It uses JPanel's default FlowLayout and the white UIManager
		// background.
		JPanel panel = new JPanel();
		
		// Fixed logo placed under the side menu in the vertical layout.
		JLabel lblMenuInferior = new JLabel();
		lblMenuInferior.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/newImages/logoSerproMenu.png")));
		
		// Top row of 100x100 action labels: PDF, XML, file and batch signing.
		final JPanel panel_1 = new JPanel();
		panel_1.setBackground(new Color(240, 255, 240));
		
		// Second row: attached signature, co-sign, timestamp and long-term signature.
		final JPanel panel_2 = new JPanel();
		panel_2.setBackground(new Color(240, 255, 240));
		
		// Left part of the third row: signature validation and timestamp validation. It is
		// left-aligned so the two labels start at the panel edge instead of being centred.
		JPanel panel_3 = new JPanel();
		// The cast holds because a freshly created JPanel always uses a FlowLayout as its default
		// layout manager.
		FlowLayout flowLayout = (FlowLayout) panel_3.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		panel_3.setBackground(new Color(240, 255, 240));
		
		// Right part of the third row. It holds only the close label.
		JPanel panel_4 = new JPanel();
		panel_4.setBackground(new Color(240, 255, 240));
		
		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// Horizontally, a trailing parallel group holds two alternatives. The first is the body:
		// the side column, at least 183 wide, next to the rows, about 458 wide, with the third row
		// indented 19 and split between panel_3 and panel_4. The second is the header label, fixed
		// at 367 wide, which the trailing alignment and a 52-pixel gap push toward the right edge.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblMenuInferior, GroupLayout.PREFERRED_SIZE, 183, Short.MAX_VALUE)
								.addComponent(panel, GroupLayout.PREFERRED_SIZE, 183, Short.MAX_VALUE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(panel_1, GroupLayout.PREFERRED_SIZE, 458, GroupLayout.PREFERRED_SIZE)
								.addComponent(panel_2, GroupLayout.DEFAULT_SIZE, 459, Short.MAX_VALUE)
								.addGroup(groupLayout.createSequentialGroup()
									.addGap(19)
									.addComponent(panel_3, GroupLayout.DEFAULT_SIZE, 305, Short.MAX_VALUE)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(panel_4, GroupLayout.PREFERRED_SIZE, 106, Short.MAX_VALUE)
									.addGap(23)))
							.addContainerGap())
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblMenuOpcoes, GroupLayout.PREFERRED_SIZE, 367, GroupLayout.PREFERRED_SIZE)
							.addGap(52)))));
		// Vertically, the layout runs a 24 gap, the header fixed at 116 high and a 26 gap. Below
		// that, the side column (panel fixed at 265) sits beside the stacked rows. Those rows are
		// panel_1 (at least its preferred height, default 109) and then panel_2 at its preferred
		// height. Last comes the third row, 18 below and 118 high by default, set beside the
		// 60-high logo, which is bottom-aligned with a 13 gap under it.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(24)
					.addComponent(lblMenuOpcoes, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)
					.addGap(26)
			
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(panel, GroupLayout.PREFERRED_SIZE, 265, GroupLayout.PREFERRED_SIZE)
							.addContainerGap())
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(panel_1, GroupLayout.PREFERRED_SIZE, 109, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(panel_2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
								.addGroup(groupLayout.createSequentialGroup()
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(lblMenuInferior, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
									.addGap(13))
								.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
									.addGap(18)
									.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(panel_4, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE)
										.addComponent(panel_3, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE))))
							.addGap(12)))));

		
		// The close label has the same 100x100 button styling as the action labels, but its click
		// calls onClose instead of the dispose-and-run pattern.
		JLabel lblFechar = new JLabel();
	
		lblFechar.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblFechar.setHorizontalAlignment(SwingConstants.CENTER);
		lblFechar.setToolTipText("Fechar essa Tela");
		lblFechar.setBackground(new Color(255,255,255));
		lblFechar.setOpaque(true);
		// The text comes from the message bundle and is wrapped in html so it can break across
		// lines inside the fixed 100-pixel width.
		lblFechar.setText("<html>" + assinadorMessagesBundle.getString("info.tryicon.close.windows") + "</html>");
		lblFechar.setForeground(new Color(0, 90, 170));
		lblFechar.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		// Equal minimum, preferred and maximum sizes pin every action label to 100x100, so the
		// FlowLayout rows form a uniform grid.
		lblFechar.setMinimumSize(new Dimension(100, 100));
		lblFechar.setPreferredSize(new Dimension(100, 100));
		lblFechar.setMaximumSize(new Dimension(100, 100));
		lblFechar.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnExit.png")));
		// The hand cursor is set on the whole frame, not on the label, and is restored on exit.
		// Every label repeats this same pair of handlers.
		lblFechar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				onClose();
			}
		});
		panel_4.add(lblFechar);

		JLabel lblValidarAssinatura = new JLabel();
		lblValidarAssinatura.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblValidarAssinatura.setHorizontalAlignment(SwingConstants.CENTER);
		lblValidarAssinatura.setToolTipText("Validar Assinaturas");
		lblValidarAssinatura.setBackground(new Color(255,255,255));
		lblValidarAssinatura.setOpaque(true);
		lblValidarAssinatura.setText("<html>Validar <br> Assinaturas</html>");
		lblValidarAssinatura.setForeground(new Color(0, 90, 170));
		lblValidarAssinatura.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblValidarAssinatura.setMinimumSize(new Dimension(100, 100));
		lblValidarAssinatura.setPreferredSize(new Dimension(100, 100));
		lblValidarAssinatura.setMaximumSize(new Dimension(100, 100));		
		lblValidarAssinatura.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnValidate.png")));
		lblValidarAssinatura.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Most handlers share this pattern. Always-on-top is turned off so the action's
				// dialogs are not hidden, dispose takes the menu off screen, and the action runs.
				// setVisible(true) then shows the disposed frame again once the call returns,
				// which Swing allows because a disposed window can be made displayable again.
				try {
					setAlwaysOnTop(false);
					dispose();
					functions.validate();
					setVisible(true);
				} catch (Throwable error) {
					logger.error("Erro ao tentar co-assinar um documento", error);
					logger.error("Erro visível: " + error.getMessage());
					// A null or empty message would produce a blank dialog, so a generic restart
					// hint is shown instead. For example, an exception created without a message
					// gets the hint.
					if ((error.getMessage() == null) || (error.getMessage().equals(""))) {
						functions.errorMessage("Erro",	"Um erro inesperado ocorreu, reinicie o aplicativo.");
					} else {
						functions.errorMessage("Erro", error.getMessage());
					}
					setVisible(true);
				}
			}
		});
		panel_3.add(lblValidarAssinatura);
		
		JLabel lblValidarCarimboTempo = new JLabel();
		lblValidarCarimboTempo.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblValidarCarimboTempo.setHorizontalAlignment(SwingConstants.CENTER);
		lblValidarCarimboTempo.setVerticalTextPosition(SwingConstants.CENTER);
		lblValidarCarimboTempo.setVerticalAlignment(SwingConstants.CENTER);
		lblValidarCarimboTempo.setToolTipText("Validar Carimbo do Tempo");
		lblValidarCarimboTempo.setBackground(new Color(255,255,255));
		lblValidarCarimboTempo.setOpaque(true);
		lblValidarCarimboTempo.setText("<html>Validar <br> Carimbo <br> do Tempo</html>");
		lblValidarCarimboTempo.setForeground(new Color(0, 90, 170));
		lblValidarCarimboTempo.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblValidarCarimboTempo.setMinimumSize(new Dimension(100, 100));
		lblValidarCarimboTempo.setPreferredSize(new Dimension(100, 100));
		lblValidarCarimboTempo.setMaximumSize(new Dimension(100, 100));		
		lblValidarCarimboTempo.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnValidateTimestamp.png")));
		lblValidarCarimboTempo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {

				// Same dispose-run-reshow pattern. Here the raw message goes to the dialog even
				// when it is null or empty, and only the message, without the stack trace, is
				// logged.
				try {
					setAlwaysOnTop(false);
					dispose();
					functions.validateTimeStamp();
					setVisible(true);
				} catch (Throwable error) {
					logger.error("Erro visível: " + error.getMessage());
					functions.errorMessage("Erro", error.getMessage());
					setVisible(true);
				}
			}
		});
		panel_3.add(lblValidarCarimboTempo);		
		
		JLabel lblAssinarAtachada = new JLabel();
		lblAssinarAtachada.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarAtachada.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarAtachada.setToolTipText("Gerar uma assinatura com conteúdo anexado");
		lblAssinarAtachada.setBackground(new Color(255,255,255));
		lblAssinarAtachada.setOpaque(true);
		lblAssinarAtachada.setText("<html>Assinatura <br> Atachada</html>");
		lblAssinarAtachada.setForeground(new Color(0, 90, 170));
		lblAssinarAtachada.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblAssinarAtachada.setMinimumSize(new Dimension(100, 100));
		lblAssinarAtachada.setPreferredSize(new Dimension(100, 100));
		lblAssinarAtachada.setMaximumSize(new Dimension(100, 100));		
		lblAssinarAtachada.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnAtachedSign.png")));
		lblAssinarAtachada.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Passes the string "true" to sign, whereas the file-signing label calls the
				// no-argument sign(). Both show the menu again after a normal return.
				try {
					setAlwaysOnTop(false);
					dispose();
					functions.sign("true");
					setVisible(true);
				} catch (Throwable error) {
					logger.error("Erro ao tentar assinar um documento", error);
					logger.error("Erro visível: " + error.getMessage());
					if ((error.getMessage() == null) || (error.getMessage().equals(""))) {
						functions.errorMessage("Erro",	"Um erro inesperado ocorreu, reinicie o aplicativo.");
					} else {
						functions.errorMessage("Erro", error.getMessage());
					}
					setVisible(true);
				}
			}
		});
		panel_2.add(lblAssinarAtachada);
	
		JLabel lblCoAssinar = new JLabel();
		lblCoAssinar.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblCoAssinar.setHorizontalAlignment(SwingConstants.CENTER);
		lblCoAssinar.setToolTipText("Co-Asssinar uma assinatura desanexada");
		lblCoAssinar.setBackground(new Color(255,255,255));
		lblCoAssinar.setOpaque(true);
		lblCoAssinar.setText("<html>Co-Assinar <br></html>");
		lblCoAssinar.setForeground(new Color(0, 90, 170));
		lblCoAssinar.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblCoAssinar.setMinimumSize(new Dimension(100, 100));
		lblCoAssinar.setPreferredSize(new Dimension(100, 100));
		lblCoAssinar.setMaximumSize(new Dimension(100, 100));		
		lblCoAssinar.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnCoSign.png")));
		lblCoAssinar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				try {
					setAlwaysOnTop(false);
					dispose();
					// A new, empty SignRequest is built on every click, so each co-sign run starts
					// from its own request object.
					Commons.coSigner(new SignRequest());				
							
					setVisible(true);
				} catch (Throwable error) {
					logger.error("Erro ao tentar co-assinar um documento", error);
					logger.error("Erro visível: " + error.getMessage());
					// Only a null message triggers the generic hint here. An empty message is
					// passed through to the dialog unchanged.
					if(error.getMessage() == null){
						functions.errorMessage("Erro",	"Um erro inesperado ocorreu, reinicie o aplicativo.");
					}else{
						functions.errorMessage("Erro", error.getMessage());
					}
					setVisible(true);
				}
			}
		});
		panel_2.add(lblCoAssinar);
		
		
		JLabel lblAssinarCarimboTempo = new JLabel();
		lblAssinarCarimboTempo.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarCarimboTempo.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarCarimboTempo.setVerticalAlignment(SwingConstants.CENTER);
		lblAssinarCarimboTempo.setToolTipText("Gerar Assinatura com Carimbo do Tempo");
		lblAssinarCarimboTempo.setBackground(new Color(255,255,255));
		lblAssinarCarimboTempo.setOpaque(true);
		lblAssinarCarimboTempo.setText("<html>Utilizar <br> Carimbo <br> do Tempo</html>");
		lblAssinarCarimboTempo.setForeground(new Color(0, 90, 170));
		lblAssinarCarimboTempo.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblAssinarCarimboTempo.setMinimumSize(new Dimension(100, 100));
		lblAssinarCarimboTempo.setPreferredSize(new Dimension(100, 100));
		lblAssinarCarimboTempo.setMaximumSize(new Dimension(100, 100));		
		lblAssinarCarimboTempo.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnTimestamp.png")));
		lblAssinarCarimboTempo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Opens the timestamp options window, and this handler shows the menu again only
				// if opening it throws. Unlike the other handlers, it also hides the frame
				// explicitly before disposing it.
				try {
					setAlwaysOnTop(false);
					setVisible(false);
					dispose();
					TimestampOptions.getInstance(false).setVisible(true);
				} catch (Throwable error) {
					functions.errorMessage("Erro", error.getMessage());
					setVisible(true);
				}
			}
		});
		
		panel_2.add(lblAssinarCarimboTempo);
		
		
		JLabel lblLongaDuracao = new JLabel();
		
		lblLongaDuracao.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblLongaDuracao.setHorizontalAlignment(SwingConstants.CENTER);
		lblLongaDuracao.setVerticalAlignment(SwingConstants.CENTER);
		lblLongaDuracao.setToolTipText("Assinar com Políticias de Longa Duração");
		lblLongaDuracao.setBackground(new Color(255,255,255));
		lblLongaDuracao.setOpaque(true);
		lblLongaDuracao.setText("<html>Assinatura <br>de Longa <br> Duração</html>");
		lblLongaDuracao.setForeground(new Color(0, 90, 170));
		lblLongaDuracao.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblLongaDuracao.setMinimumSize(new Dimension(100, 100));
		lblLongaDuracao.setPreferredSize(new Dimension(100, 100));
		lblLongaDuracao.setMaximumSize(new Dimension(100, 100));		
		lblLongaDuracao.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/Actions-document-open-recent-icon.png")));
		lblLongaDuracao.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Opens the long-term options window without showing the menu again. The menu
				// comes back only when an exception reaches the catch, and that error is logged
				// with its message.
				try {
					setAlwaysOnTop(false);
					dispose();
					ValidationTypeOptions.getInstance(false).setVisible(true);
				} catch (Throwable error) {
					logger.error("Erro na opção Longa Duração: " + error.getMessage());
					functions.errorMessage("Erro", error.getMessage());
					setVisible(true);
				}
			}
		});
		panel_2.add(lblLongaDuracao);

	
		JLabel lblAssinarPDF = new JLabel();
		lblAssinarPDF.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnSignPDF.png")));
		lblAssinarPDF.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarPDF.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarPDF.setVerticalAlignment(SwingConstants.CENTER);
		lblAssinarPDF.setVerticalTextPosition(SwingConstants.CENTER);
		lblAssinarPDF.setBackground(new Color(255,255,255));
		lblAssinarPDF.setOpaque(true);
		lblAssinarPDF.setToolTipText("Assinar um arquivo PDF");
		lblAssinarPDF.setText("<html> Assinar <br> PDF</html>");
		lblAssinarPDF.setForeground(new Color(0, 90, 170));
		lblAssinarPDF.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));		
		lblAssinarPDF.setMinimumSize(new Dimension(100, 100));
		lblAssinarPDF.setPreferredSize(new Dimension(100, 100));
		lblAssinarPDF.setMaximumSize(new Dimension(100, 100));
		lblAssinarPDF.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// After a normal return from pdfSigner the menu stays disposed. It is shown again
				// only on the error path.
				try {
					setAlwaysOnTop(false);
					dispose();
					functions.pdfSigner();
				} catch (Throwable error) {
					functions.errorMessage("Erro", error.getMessage());
					setVisible(true);
				}
			}
		});
		panel_1.add(lblAssinarPDF);
		
		
		
		JLabel lblAssinarXML = new JLabel();
		
		lblAssinarXML.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarXML.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarXML.setToolTipText("Assinar um arquivo XML");
		lblAssinarXML.setBackground(new Color(255,255,255));
		lblAssinarXML.setOpaque(true);
		lblAssinarXML.setText("<html>Assinar <br>XML</html>");
		lblAssinarXML.setForeground(new Color(0, 90, 170));
		lblAssinarXML.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblAssinarXML.setMinimumSize(new Dimension(100, 100));
		lblAssinarXML.setPreferredSize(new Dimension(100, 100));
		lblAssinarXML.setMaximumSize(new Dimension(100, 100));		
		lblAssinarXML.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnXml.png")));
		lblAssinarXML.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Same dispose-run-reshow pattern and null-or-empty message fallback as the
				// attached and file-signing handlers.
				try {
					setAlwaysOnTop(false);
					dispose();
					functions.signXML();
					setVisible(true);
				} catch (Throwable error) {
					logger.error("Erro ao tentar assinar um documento", error);
					logger.error("Erro visível: " + error.getMessage());
					if ((error.getMessage() == null) || (error.getMessage().equals(""))) {
						functions.errorMessage("Erro",	"Um erro inesperado ocorreu, reinicie o aplicativo.");
					} else {
						functions.errorMessage("Erro", error.getMessage());
					}
					setVisible(true);
				}
			}
		});
		panel_1.add(lblAssinarXML);

		JLabel lblAssinarArquivo = new JLabel();
		lblAssinarArquivo.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarArquivo.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarArquivo.setToolTipText("Gerar uma assinatura Desanexada");
		lblAssinarArquivo.setBackground(new Color(255,255,255));
		lblAssinarArquivo.setOpaque(true);
		lblAssinarArquivo.setText("<html>Assinar <br> Arquivo</html>");
		lblAssinarArquivo.setForeground(new Color(0, 90, 170));
		lblAssinarArquivo.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblAssinarArquivo.setMinimumSize(new Dimension(100, 100));
		lblAssinarArquivo.setPreferredSize(new Dimension(100, 100));
		lblAssinarArquivo.setMaximumSize(new Dimension(100, 100));		
		lblAssinarArquivo.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnSign.png")));
		lblAssinarArquivo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Calls sign() with no argument, then shows the menu again. Errors get the same
				// null-or-empty message fallback as the other signing handlers.
				try {
					setAlwaysOnTop(false);
					dispose();
					functions.sign();
					setVisible(true);
				} catch (Throwable error) {
					logger.error("Erro ao tentar assinar um documento", error);
					logger.error("Erro visível: " + error.getMessage());
					if ((error.getMessage() == null) || (error.getMessage().equals(""))) {
						functions.errorMessage("Erro",	"Um erro inesperado ocorreu, reinicie o aplicativo.");
					} else {
						functions.errorMessage("Erro", error.getMessage());
					}
					setVisible(true);
				}
			}
		});
		panel_1.add(lblAssinarArquivo);
		
		
		JLabel lblAssinarLote = new JLabel();
		
		lblAssinarLote.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarLote.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarLote.setToolTipText("Assinar arquivos em lote");
		lblAssinarLote.setBackground(new Color(255,255,255));
		lblAssinarLote.setOpaque(true);
		lblAssinarLote.setText("<html> Assinar <br> em Lote</html>");
		lblAssinarLote.setForeground(new Color(0, 90, 170));
		lblAssinarLote.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblAssinarLote.setMinimumSize(new Dimension(100, 100));
		lblAssinarLote.setPreferredSize(new Dimension(100, 100));
		lblAssinarLote.setMaximumSize(new Dimension(100, 100));		
		lblAssinarLote.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnBatchSign.png")));
		lblAssinarLote.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				try {
					setAlwaysOnTop(false);
					dispose();
					// Only the construction with the argument "RB" is performed. The new object is
					// not kept, and the menu is shown again once the constructor returns.
					new BatchSignature("RB");
					setVisible(true);
				} catch (Throwable error) {
					functions.errorMessage("Erro", error.getMessage());
					setVisible(true);
				}
			}
		});
		panel_1.add(lblAssinarLote);
		
		/*Gerenciador de Logs */
		JLabel jbLogs = new JLabel();
		// Side-menu labels are 150x45, left-aligned and use 11-point text. Each is added to panel
		// before it is styled, which works because layout and painting happen later.
		panel.add(jbLogs);
		jbLogs.setToolTipText("Ver as Logs do Assinador");
		jbLogs.setFont(new Font("Open Sans", Font.BOLD, 11));
		jbLogs.setHorizontalAlignment(SwingConstants.LEFT);
		jbLogs.setBackground(new Color(255,255,255));
		jbLogs.setOpaque(true);
		jbLogs.setText("<html>Logs do Assinador</html>");
		jbLogs.setForeground(new Color(0, 90, 170));
		jbLogs.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		jbLogs.setMinimumSize(new Dimension(150, 45));
		jbLogs.setPreferredSize(new Dimension(150, 45));
		jbLogs.setMaximumSize(new Dimension(150, 45));
		jbLogs.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnLog.png")));
		jbLogs.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Opens a new log viewer on each click, with setOldInterface(false) applied before
				// it is shown, and leaves the menu disposed.
				setAlwaysOnTop(false);
				dispose();
				ViewLog varViewLog = new ViewLog();
				varViewLog.setOldInterface(false);
				varViewLog.setVisible(true);
				
			}
		});
		
		/* Geracao gerenciador de configuracoes */
		JLabel lblConfig = new JLabel();
		panel.add(lblConfig);
		lblConfig.setToolTipText("Alterar configurações do Assinador");
		lblConfig.setFont(new Font("Open Sans", Font.BOLD, 11));
		lblConfig.setHorizontalAlignment(SwingConstants.LEFT);
		lblConfig.setBackground(new Color(255,255,255));
		lblConfig.setOpaque(true);
		lblConfig.setText("<html>Configurações</html>");
		lblConfig.setForeground(new Color(0, 90, 170));
		lblConfig.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblConfig.setMinimumSize(new Dimension(150, 45));
		lblConfig.setPreferredSize(new Dimension(150, 45));
		lblConfig.setMaximumSize(new Dimension(150, 45));
		lblConfig.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnConfig.png")));
		lblConfig.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Opens the configuration window. The menu is shown again only if opening that
				// window throws.
				try {
					setAlwaysOnTop(false);
					dispose();
					SignerConfigurations.getInstance(false).setVisible(true);
				} catch (Throwable error) {
					functions.errorMessage("Erro", error.getMessage());
					setVisible(true);
				}
			}
		});

		JLabel lblTutorial = new JLabel();
		lblTutorial.setHorizontalAlignment(SwingConstants.LEFT);
		panel.add(lblTutorial);
		lblTutorial.setToolTipText("Acessar tutorial do Assinador");
		lblTutorial.setFont(new Font("Open Sans", Font.BOLD, 11));
		lblTutorial.setBackground(new Color(255,255,255));
		lblTutorial.setOpaque(true);
		lblTutorial.setText("<html>Tutorial</html>");
		lblTutorial.setForeground(new Color(0, 90, 170));
		lblTutorial.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblTutorial.setMinimumSize(new Dimension(150, 45));
		lblTutorial.setPreferredSize(new Dimension(150, 45));
		lblTutorial.setMaximumSize(new Dimension(150, 45));
		lblTutorial.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnTutorial.png")));
		lblTutorial.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Unlike the other labels, this one neither disposes the menu nor turns off
				// always-on-top. The notice has a null parent and is shown before NetUtil opens
				// the tutorial page in the default browser.
				SignerDialog.showMessageDialog(null, "Sera aberta uma página no seu navegador padrão!", "Informação",
                       JOptionPane.INFORMATION_MESSAGE);
				NetUtil.openLink("https://tutorial.assinadorserpro.estaleiro.serpro.gov.br/html/");
				
			}
		});
		
		
		JLabel lblArquivoSeguro = new JLabel();
		lblArquivoSeguro.setHorizontalAlignment(SwingConstants.LEFT);
		panel.add(lblArquivoSeguro);
		lblArquivoSeguro.setToolTipText("Criptografar e Descriptografar Arquivos");
		lblArquivoSeguro.setFont(new Font("Open Sans", Font.BOLD, 11));
		lblArquivoSeguro.setBackground(new Color(255,255,255));
		lblArquivoSeguro.setOpaque(true);
		lblArquivoSeguro.setText("<html>Arquivos Seguros</html>");
		lblArquivoSeguro.setForeground(new Color(0, 90, 170));
		lblArquivoSeguro.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblArquivoSeguro.setMinimumSize(new Dimension(150, 45));
		lblArquivoSeguro.setPreferredSize(new Dimension(150, 45));
		lblArquivoSeguro.setMaximumSize(new Dimension(150, 45));
		lblArquivoSeguro.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnArqSeguro.png")));
		lblArquivoSeguro.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Opens the file encryption action window. On failure, the message is logged and
				// shown, and the menu is displayed again.
				try {
					setAlwaysOnTop(false);
					dispose();
					SelectAction.getInstance(false).setVisible(true);
				} catch (Throwable error) {
					logger.error("Erro na opção Arquivos Seguros: " + error.getMessage());
					functions.errorMessage("Erro", error.getMessage());
					setVisible(true);
				}			
			}
		});
		
		/* Geração de painel "Sobre" */
		JLabel lblSobre = new JLabel();
		lblSobre.setHorizontalAlignment(SwingConstants.LEFT);
		panel.add(lblSobre);
		lblSobre.setToolTipText("Ver as Informações do Assinador");
		lblSobre.setFont(new Font("Open Sans", Font.BOLD, 11));
		lblSobre.setBackground(new Color(255,255,255));
		lblSobre.setOpaque(true);
		lblSobre.setText("<html>Sobre</html>");
		lblSobre.setForeground(new Color(0, 90, 170));
		lblSobre.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		lblSobre.setMinimumSize(new Dimension(150, 45));
		lblSobre.setPreferredSize(new Dimension(150, 45));
		lblSobre.setMaximumSize(new Dimension(150, 45));
		lblSobre.setIcon(new ImageIcon(org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.class.getResource("/images/tools/btnSobre.png")));
		lblSobre.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent arg0) {
				org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Disposes the menu and opens the About window directly. No catch surrounds this
				// call.
				setAlwaysOnTop(false);
				dispose();
				About.getInstance(false).setVisible(true);
			}
		});
		
		// Turns on automatic container gaps before the layout is installed on the content pane.
		groupLayout.setAutoCreateContainerGaps(true);
		getContentPane().setLayout(groupLayout);
		// Final size and centring on screen. These override the setBounds call made at the start
		// of the constructor.
		setSize(684, 568);
		setLocationRelativeTo(null);
	}

	/**
	 * Called only by the close label. With calledByApp true, the frame is hidden and disposed, and
	 * the cached instance stays available to getInstance. With false, System.exit(0) ends the JVM
	 * and every other window with it.
	 */
	private void onClose() {
		if (this.calledByApp) {
			this.setVisible(false);
			this.dispose();
		} else {
			System.exit(0);
		}
	}

	public static boolean isOldInterface() {
		return oldInterface;
	}

	/**
	 * Writes the shared flag through the class name, because the parameter shadows the static
	 * field. Setting it true stops the window-closed listener from hiding the cached frame.
	 */
	public static void setOldInterface(boolean oldInterface) {
		org.galdanor.signer.serpro.desktop.ui.NewToolsInterface.oldInterface = oldInterface;
	}

}
