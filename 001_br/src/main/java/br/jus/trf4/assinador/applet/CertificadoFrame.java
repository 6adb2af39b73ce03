/*
 * Builds a borderless, always-on-top dialog that shows certificate details as rows of bold
 * right-aligned captions beside value labels. Every component sits at a fixed pixel position on a
 * panel with no layout manager. The constructor applies the system look and feel before initGUI
 * creates any component, so all components pick it up. Callers create the dialog, fill the value
 * labels through the public setters, then call setVisible(true); the Fechar button hides it again.
 * main only shows the placeholder texts.
 */
package br.jus.trf4.assinador.applet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

public class CertificadoFrame extends javax.swing.JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel mainPanel;
	/**
	 * Fields whose names end in Mostrar hold the values that the setters replace; the matching
	 * fields without that suffix are fixed captions.
	 */
	private JLabel lbUsoChaveMostrar;
	private JLabel lbDataNascMostrar;
	private JLabel lbValidade;
	private JLabel lbNome;
	private JLabel lbNomeMostrar;
	private JLabel lbEmail;
	private JLabel lbEmailMostrar;
	private JLabel lbCPF;
	private JLabel lbCPFMostrar;
	private JLabel lbDataNascimento;
	private JLabel lbValidadeMostrar;
	private JLabel lbEmitidoPor;
	private JLabel lbEmissorMostrar;
	private JLabel lbNumeroSerie;
	private JLabel lbNumeroSerieMostrar;
	private JLabel lbRG;
	private JLabel lbRGMostrar;
	private JLabel lbUsoChave;
	private JButton btFechar;


	public static void main(String[] args) {
		// The dialog is created inside invokeLater, so building and showing it happen on the Swing
		// event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				CertificadoFrame inst = new CertificadoFrame();
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}
	
	public CertificadoFrame() {
		super();
		
		// If the system look and feel cannot be set, the stack trace is printed and the dialog is
		// still built with the default look and feel.
		try {
			UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		initGUI();
	}
	
	private void initGUI() {
		try {
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// With no title bar, the Fechar button is the dialog's only on-screen way to close.
			setUndecorated(true);
			setAlwaysOnTop(true);
			this.setName("mainFrame");
			this.setResizable(false);
			// The dialog stays hidden after construction until a caller shows it.
			this.setVisible(false);
			{
				mainPanel = new JPanel();
				getContentPane().add(mainPanel, BorderLayout.CENTER);
				// With a null layout, each child must get explicit bounds or it will not appear.
				// The preferred size feeds pack(), but setSize later overrides it.
				mainPanel.setLayout(null);
				mainPanel.setPreferredSize(new java.awt.Dimension(483, 311));
				mainPanel.setBackground(new java.awt.Color(255,255,255));
				mainPanel.setBorder(new LineBorder(new java.awt.Color(0,0,0), 1, false));
				{
					btFechar = new JButton();
					mainPanel.add(btFechar);
					btFechar.setText("Fechar");
					// The button covers y 230 to 253, which still fits inside the final height of
					// 260.
					btFechar.setBounds(238, 230, 76, 23);
					btFechar.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							btFecharActionPerformed(evt);
						}
					});
				}
				{
					lbUsoChaveMostrar = new JLabel();
					mainPanel.add(lbUsoChaveMostrar);
					lbUsoChaveMostrar.setText("uso chave");
					lbUsoChaveMostrar.setVerticalAlignment(SwingConstants.TOP);
					// This value label is 30 pixels tall and top-aligned, unlike the 16-pixel
					// rows, so it has more vertical room. It starts at x 150 and is 378 wide, so
					// it ends at 528, inside the 550-pixel dialog.
					lbUsoChaveMostrar.setBounds(150, 200, 378, 30);
				}
				{
					lbUsoChave = new JLabel();
					mainPanel.add(lbUsoChave);
					lbUsoChave.setText("Uso da chave:");
					lbUsoChave.setHorizontalAlignment(SwingConstants.RIGHT);
					lbUsoChave.setFont(new java.awt.Font("Tahoma",java.awt.Font.BOLD,11));
					// Caption labels span x 11 to 138 and are right-aligned, which leaves a
					// 12-pixel gap before the value column at x 150. Rows step down about 23 to 24
					// pixels, from y 11 (Nome) to y 200 (Uso da chave).
					lbUsoChave.setBounds(11, 200, 127, 16);
				}
				{
					lbRGMostrar = new JLabel();
					mainPanel.add(lbRGMostrar);
					lbRGMostrar.setText("impressao");
					lbRGMostrar.setBounds(150, 81, 378, 16);
				}
				{
					lbRG = new JLabel();
					mainPanel.add(lbRG);
					lbRG.setText("RG:");
					lbRG.setHorizontalAlignment(SwingConstants.RIGHT);
					lbRG.setFont(new java.awt.Font("Tahoma",java.awt.Font.BOLD,11));
					lbRG.setBounds(11, 81, 127, 16);
				}
				{
					lbNumeroSerieMostrar = new JLabel();
					mainPanel.add(lbNumeroSerieMostrar);
					lbNumeroSerieMostrar.setText("numero serie");
					lbNumeroSerieMostrar.setBounds(150, 176, 378, 16);
				}
				{
					lbNumeroSerie = new JLabel();
					mainPanel.add(lbNumeroSerie);
					lbNumeroSerie.setText("N\u00FAmero de s\u00E9rie:");
					lbNumeroSerie.setHorizontalAlignment(SwingConstants.RIGHT);
					lbNumeroSerie.setFont(new java.awt.Font("Tahoma",java.awt.Font.BOLD,11));
					lbNumeroSerie.setBounds(11, 176, 127, 16);
				}
				{
					lbEmissorMostrar = new JLabel();
					mainPanel.add(lbEmissorMostrar);
					lbEmissorMostrar.setText("emissor");
					lbEmissorMostrar.setBounds(150, 152, 378, 16);
				}
				{
					lbEmitidoPor = new JLabel();
					mainPanel.add(lbEmitidoPor);
					lbEmitidoPor.setText("Emissor:");
					lbEmitidoPor.setHorizontalAlignment(SwingConstants.RIGHT);
					lbEmitidoPor.setFont(new java.awt.Font("Tahoma",java.awt.Font.BOLD,11));
					lbEmitidoPor.setBounds(11, 152, 127, 16);
				}
				{
					lbValidadeMostrar = new JLabel();
					mainPanel.add(lbValidadeMostrar);
					lbValidadeMostrar.setText("validade");
					lbValidadeMostrar.setBounds(150, 129, 378, 16);
				}
				{
					lbValidade = new JLabel();
					mainPanel.add(lbValidade);
					lbValidade.setText("Validade:");
					lbValidade.setHorizontalAlignment(SwingConstants.RIGHT);
					lbValidade.setFont(new java.awt.Font("Tahoma",java.awt.Font.BOLD,11));
					lbValidade.setBounds(11, 129, 127, 16);
				}
				{
					lbDataNascMostrar = new JLabel();
					mainPanel.add(lbDataNascMostrar);
					lbDataNascMostrar.setText("data nasc");
					lbDataNascMostrar.setBounds(150, 105, 378, 16);
				}
				{
					lbDataNascimento = new JLabel();
					mainPanel.add(lbDataNascimento);
					lbDataNascimento.setText("Data de nascimento:");
					lbDataNascimento.setHorizontalAlignment(SwingConstants.RIGHT);
					lbDataNascimento.setFont(new java.awt.Font("Tahoma",java.awt.Font.BOLD,11));
					lbDataNascimento.setBounds(11, 105, 127, 16);
				}
				{
					lbCPFMostrar = new JLabel();
					mainPanel.add(lbCPFMostrar);
					lbCPFMostrar.setText("cpf");
					lbCPFMostrar.setBounds(150, 58, 378, 16);
				}
				{
					lbCPF = new JLabel();
					mainPanel.add(lbCPF);
					lbCPF.setText("CPF:");
					lbCPF.setHorizontalAlignment(SwingConstants.RIGHT);
					lbCPF.setFont(new java.awt.Font("Tahoma",java.awt.Font.BOLD,11));
					lbCPF.setBounds(11, 58, 127, 16);
				}
				{
					lbEmailMostrar = new JLabel();
					mainPanel.add(lbEmailMostrar);
					lbEmailMostrar.setText("e-mail");
					lbEmailMostrar.setBounds(150, 34, 378, 16);
				}
				{
					lbEmail = new JLabel();
					mainPanel.add(lbEmail);
					lbEmail.setText("E-mail:");
					lbEmail.setHorizontalAlignment(SwingConstants.RIGHT);
					lbEmail.setHorizontalTextPosition(SwingConstants.LEADING);
					lbEmail.setFont(new java.awt.Font("Tahoma",java.awt.Font.BOLD,11));
					lbEmail.setBounds(11, 34, 127, 16);
				}
				{
					lbNomeMostrar = new JLabel();
					mainPanel.add(lbNomeMostrar);
					lbNomeMostrar.setText("nome");
					lbNomeMostrar.setBounds(150, 11, 378, 16);
				}
				{
					lbNome = new JLabel();
					mainPanel.add(lbNome);
					lbNome.setText("Nome:");
					lbNome.setHorizontalAlignment(SwingConstants.RIGHT);
					lbNome.setHorizontalTextPosition(SwingConstants.LEADING);
					lbNome.setFont(new java.awt.Font("Tahoma",java.awt.Font.BOLD,11));
					lbNome.setBounds(11, 11, 127, 16);
				}
			}
			pack();
			// pack() lays out from the preferred size of 483x311, and setSize then forces 550x260,
			// so the fixed size is the one that takes effect.
			this.setSize(550, 260);
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			int w = getSize().width;
			int h = getSize().height;
			// This centers the dialog on screen. For a 1920x1080 screen, x = (1920-550)/2 = 685
			// and y = (1080-260)/2 = 410.
			int x = (dim.width-w)/2;
			int y = (dim.height-h)/2;
			this.setLocation(x, y);
		} catch (Exception e) {
			// An exception while building is only printed, so the dialog may be left partly built.
			e.printStackTrace();
		}
	}
	
	private void btFecharActionPerformed(ActionEvent evt){
		// This only hides the dialog and does not dispose it. The same instance can be refilled
		// through the setters and shown again.
		this.setVisible(false);
	}
	
	public void setNome(String nome){
		// The setters only change label text and never resize anything, so text wider than 378
		// pixels is cut off at the label edge.
		this.lbNomeMostrar.setText(nome);
	}
	
	public void setEmail(String email){
		this.lbEmailMostrar.setText(email);
	}
	
	public void setCpf(String cpf){
		this.lbCPFMostrar.setText(cpf);
	}
	
	public void setDataNascimento(String dataNascimento){
		this.lbDataNascMostrar.setText(dataNascimento);
	}
	
	public void setValidade(String inicio, String fim){
		// The two parts are joined with " a ". For example, inicio "X" and fim "Y" give "X a Y",
		// and a null argument appears as the text "null".
		this.lbValidadeMostrar.setText(inicio+" a "+fim);
	}
	
	public void setEmissor(String emissor){
		this.lbEmissorMostrar.setText(emissor);
	}
	
	public void setNumeroSerie(String numeroSerie){
		this.lbNumeroSerieMostrar.setText(numeroSerie);
	}
	
	public void setRG(String rg){
		this.lbRGMostrar.setText(rg);
	}
	
	public void setUsoChaves(String usoChaves){
		// This text goes into the taller, top-aligned label.
		this.lbUsoChaveMostrar.setText(usoChaves);
	}

}
