/*
 * Asks which kind of batch signature to run and, when the fixed-stamp setting is on, which stamp
 * position to use. showSelectDialog seeds stampPosition from the configuration and then calls
 * showDialog. showDialog builds a modal window and blocks in setVisible until a button or Esc
 * disposes it. Meanwhile the radio listeners and the cancel paths write selectedButton, and the
 * position combo writes into stampPosition. After the call returns, the caller reads the chosen
 * type from the return value and the position from getStampPosition.
 */
package org.galdanor.signer.serpro.desktop.ui.commons;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caixa de dialogo da assinatura em lote, que permite escolher o tipo de
 * arquivo/assinatura a processar e, quando configurado, a posicao do carimbo
 */
public class BatchSelection extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(BatchSelection.class);


	/** usuario clicou em cancelar */
	public static final int CANCEL = -1;
	/** usuario clicou em pdf */
	public static final int PDF = 1;
	/** usuario clicou em anexado */
	public static final int ATTACHED = 2;
	/** usuario clicou em desanexado */
	public static final int DETACHED = 3;
	/** usuario clicou em xml*/
	public static final int XML = 4;

	/**
	 * When false, the PDF and XML options are disabled and the starting choice becomes CANCEL.
	 */
	private boolean alowRV = true;
	/**
	 * Starts as PDF, so confirming without clicking any option returns PDF, or CANCEL when RV is not allowed.
	 */
	private int selectedButton = PDF;

	/**
	 * Raw "name|x|y" entries behind the combo. Combo index i always reads entry i.
	 */
	private String[] options = new String[0];
	
	/**
	 * {-1, -1} is the same pair the "Automático" combo entry holds.
	 */
	private int[] stampPosition = {-1,-1};

	public BatchSelection(boolean parmIsRV) {
		this.setAlowRV(parmIsRV);
		this.setAlowRV(parmIsRV);
	}

	
	/**
	 * Returns the field itself, and the combo listener writes into that same array.
	 */
	public int[] getStampPosition() {
		return stampPosition;
	}

	/**
	 * Exibe dialogo para selecao do tipo de assinatura em lote
	 * 
	 * @return opcao escolhida (PDF, ATTACHED, DETACHED, XML ou CANCEL)
	 */
	public int showSelectDialog() {
		// Seeds the position with the configured default. Confirming without touching the combo
		// therefore yields the numbers of its first entry, "Padrão".
		if (SerproSignerConfigurations.getInstance().isFixedStamp()) {
			this.stampPosition = SerproSignerConfigurations.getInstance().getStampPosition();
		}
		showDialog("Assinatura em Lote", "", 0, 0);
		return selectedButton;
	}

	public void showDialog(String title, String message, int buttons, int iconId) {

		final int width = 300, height = 270;
		setSize(width, height);
		
		try (InputStream pathSerpro = getClass().getClassLoader().getResourceAsStream("images/tools/btnSign.png")) {
			Image imgSignIcon = ImageIO.read(pathSerpro);
			this.setIconImage(imgSignIcon);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		
		// The window close button does nothing. The dialog closes only through the buttons or Esc.
		// Esc sets CANCEL, like the cancel button.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setTitle(title);
		setLocationRelativeTo(null);
		setLayout(null);
		setResizable(false);
		setAlwaysOnTop(true);
		setModal(true);
		JPanel pane = (JPanel) getContentPane();
		setBackground(Color.WHITE);
		pane.setBackground(Color.WHITE);
		
		// SERPRO LOGO - ICO
		try (InputStream path = getClass().getClassLoader().getResourceAsStream("images/logo_serpro_min.png")) {
			BufferedImage imgLogoSerpro = null;

			imgLogoSerpro = ImageIO.read(path);
			ImageIcon icon = new ImageIcon(imgLogoSerpro);

			JLabel lblImg = new JLabel(icon);
			lblImg.setHorizontalAlignment(SwingConstants.CENTER);
			// Placed from the current size 300x270, so the logo sits at x 205, y 200.
			lblImg.setBounds(getWidth() - 95, getHeight() - 70, 100, 35);

			pane.add(lblImg);
		} catch (IOException e1) {
			// sem logo se a imagem nao puder ser lida
		}

		ButtonGroup bgroup = new ButtonGroup();

		final JRadioButton pdfOnly = new JRadioButton("Arquivos PDF");
		final JRadioButton attached = new JRadioButton("Assinaturas com conteúdo anexado");
		final JRadioButton deattached = new JRadioButton("Assinaturas desanexadas");
		final JRadioButton rbXML = new JRadioButton("Assinaturas em XML");
		

		pdfOnly.setBounds(10, 20, 120, 30);
		attached.setBounds(10, 50, width - 20, 30);
		deattached.setBounds(10, 80, width - 20, 30);
		rbXML.setBounds(10,110,width - 20, 30);
		
		pdfOnly.setBackground(Color.white);
		attached.setBackground(Color.white);
		deattached.setBackground(Color.white);
		rbXML.setBackground(Color.white);
		
		// Without RV the PDF option is disabled and unselected, and the result starts as CANCEL.
		// Confirming without picking another option then returns CANCEL. The attached and detached
		// options stay enabled.
		pdfOnly.setEnabled(isAlowRV());
		pdfOnly.setSelected(isAlowRV());
		if (!isAlowRV()) {
			selectedButton = CANCEL;
		}

		rbXML.setEnabled(isAlowRV());
		

		// Each radio writes its own constant on click. The ButtonGroup only keeps a single option
		// shown as selected.
		pdfOnly.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedButton = PDF;
			}
		});

		attached.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedButton = ATTACHED;
			}
		});

		deattached.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedButton = DETACHED;
			}
		});

		rbXML.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedButton = XML;
			}
		});

		
		bgroup.add(pdfOnly);
		bgroup.add(attached);
		bgroup.add(deattached);
		bgroup.add(rbXML);
		
		JButton btConfirm = new JButton();
		btConfirm.setIcon(new ImageIcon(getClass().getResource("/images/btnConfirmar.png")));
		btConfirm.setToolTipText("Confirmar a operação Selecionada");
		// height - 110 puts both buttons at y 160, above the logo.
		btConfirm.setBounds(10, height - 110, 100, 35);
		btConfirm.setBorderPainted(false);
		btConfirm.setContentAreaFilled(false);
		btConfirm.setOpaque(false);

		btConfirm.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Confirm leaves selectedButton as it is, so the dialog returns the last radio clicked or
		// the starting value.
		btConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		JButton btCancel = new JButton();
		btCancel.setIcon(new ImageIcon(getClass().getResource("/images/btnCancelar.png")));
		btCancel.setToolTipText("Cancelar a operação");
		btCancel.setBounds(180, height - 110, 100, 35);
		btCancel.setBorderPainted(false);
		btCancel.setContentAreaFilled(false);
		btCancel.setOpaque(false);

		btCancel.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		btCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedButton = CANCEL;
				dispose();
			}
		});
		pane.add(pdfOnly);
		pane.add(attached);
		pane.add(deattached);
		pane.add(rbXML);
		
		// The combo exists only with the fixed-stamp setting. Otherwise stampPosition keeps its
		// starting {-1, -1}.
		if (SerproSignerConfigurations.getInstance().isFixedStamp()) {
			options = SerproSignerConfigurations.getInstance().getStampPositionOptions();
			// Prepends the default and automatic entries. For example, a default of {100, 200} and
			// the option "Topo|50|60" become ["Padrão|100|200", "Automático|-1|-1", "Topo|50|60"].
			String[] tmp = new String[options.length+2];
			int[] defaultPos = SerproSignerConfigurations.getInstance().getStampPosition();
			tmp[0] = "Padrão|"+defaultPos[0]+"|"+defaultPos[1];
			tmp[1] = "Automático|-1|-1";
			for (int i = 0; i < options.length; i++) {
				tmp[i+2] = options[i];				
			}
			options = tmp;
			// Builds labels such as "Topo (50, 60)". Every entry must split into at least three
			// parts here.
			String[] splitedOptions = new String[options.length];
			for (int i = 0; i < options.length; i++) {
				String[] values = options[i].split("\\|");
				splitedOptions[i] =  values[0]+" ("+values[1]+", "+values[2]+")";
			}
			final JComboBox<String> selectPosition = new JComboBox<String>(splitedOptions);
			selectPosition.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// An empty selection resets the position to {-1, -1}.
					if(selectPosition.getSelectedIndex() < 0){
						stampPosition[0] = -1;
						stampPosition[1] = -1;
						return;
					}
					String[] value = options[selectPosition.getSelectedIndex()].split("\\|");
					System.out.println(value[0]);
					// A parse failure is logged, and the position keeps whatever was already
					// written, including x if only y failed.
					try {
						stampPosition[0] = Integer.parseInt(value[1]);
						stampPosition[1] = Integer.parseInt(value[2]);
						System.out.println( stampPosition[0] + ":" + stampPosition[1]);						
					} catch (Exception ex) {
						logger.error(ex.getMessage());
					}
										
				}
			});
			
			selectPosition.setBounds(130, 40, 150, 30);
			
			
			pane.add(selectPosition);
		}
		pane.add(btConfirm);
		pane.add(btCancel);

		// fecha com o esc também
		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				selectedButton = CANCEL;
				dispose();
			}
		};

        // Bound on the root pane for WHEN_IN_FOCUSED_WINDOW, so Esc works whichever child has
        // focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                     .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                          "ESCAPE_KEY");
        getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);
		
		setVisible(true);

	}

	public boolean isAlowRV() {
		return alowRV;
	}

	public void setAlowRV(boolean alowRV) {
		this.alowRV = alowRV;
	}


}
