/*
 * Loads the settings file from the user's home folder into one shared Properties object, lets the
 * user edit it across a set of tabs in a modal dialog, and writes it back through
 * ConfigProperties.saveProps. Tab panels built elsewhere receive the same Properties instance,
 * while the NTP, certificate-file, driver and maintenance tabs are wired here by anonymous
 * listeners that change keys in memory and save on their buttons. The windowClosed handler runs
 * after every dispose: it saves props once more, calls ReadConfig.doConfig, and when the restart
 * flag is set shows a notice and ends the process. The certificate-file option, the
 * choose-at-signing option and the local driver exclude one another: turning one on clears the
 * others' keys and forces "user.mscapi.off" to "true". Several listeners also mirror their choices
 * into the process-wide configSigner settings object.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.ReadConfig;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.ProgressBar;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.AcessibilityConfigPanel;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.AdvancedConfigPanel;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.ProxyAndSocksConfigPanel;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.SitePermissionsPanel;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.StampConfigPanel;
import org.galdanor.signer.serpro.desktop.ui.configuration.tabs.TimeStampConfigPanel;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only getInstance creates this dialog, because the constructor is private. Disposing it does not
 * clear the static instance, so a later getInstance shows the same widgets and the same in-memory
 * props again.
 */
public class SignerConfigurations extends JDialog {

	private static final long serialVersionUID = -705065119423172863L;

	/**
	 * Home folder of the running user. The settings file lives under it, and the reset button
	 * rebuilds the same folder path from user.home and the same folder name.
	 */
	private static final String PATH_HOME_USER = System.getProperty("user.home");

	private static final String FOLDER_ASSINADOR = ".serpro";

	// Arquivo de configurações do assinador
	public static final Path FULL_PATH_FOLDER_ASSINADOR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR,
			"signer_config.properties");
	private static final Path FULL_PATH_FOLDER_ASSINADOR_LCR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR);
	private JTextField txtE = new JTextField();

	/**
	 * Shared settings read by every tab. It is created and filled only once, by loadPropertiesFile
	 * in the constructor. If that load fails, it stays an empty Properties. Listeners mutate it
	 * and ConfigProperties.saveProps persists it.
	 */
	private Properties props;

	private JCheckBox chckbxUsarCacheLCR = new JCheckBox("Usar Cache de LCR");
	private JCheckBox chckbxDesabilitarMscapi = new JCheckBox("Desabilitar MSCAPI");
	private JCheckBox chckbxDesabilitarEstatisticas = new JCheckBox("Desabilitar Estatísticas");
	private JCheckBox chkSalvarSenha;
	private JButton btnSelecionarArquivo;
	private JButton btFecharAbaCertificadoArquivo;
	private JCheckBox chckbxUsarCertificadoEmArquivo;
	private JPasswordField passCertField = new JPasswordField();
	private JTextField textLocalCertificado = new JTextField();

	/**
	 * Set to true by the "clear certificate configuration" branch and by the reset button.
	 * windowClosed checks it, shows a restart notice and calls System.exit(0).
	 */
	private boolean restart = false;
	/**
	 * Process-wide settings object. Listeners update it next to props, so some choices take effect
	 * in memory as well as in the file.
	 */
	private SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
	/**
	 * The single dialog, created lazily by getInstance. It is also passed as the parent of the
	 * message boxes shown from the listeners.
	 */
	private static SignerConfigurations instanceSignerConfigurations = null;
	/**
	 * Decides whether NewToolsInterface is made visible again when this dialog closes or a save
	 * button disposes it.
	 */
	private static boolean oldInterface = false;

	private JPanel carregarDriver;
	private ConfigureTheme carregarTema;
	private JTextField txtLocalDriver;
	private JButton btSalvarDriver;
	private JButton btSelecionarDriver;
	private JCheckBox chckbxCarregarDriverLocal;

	private JPanel manutencao;
	private JButton reset;
		
	private JCheckBox chckbxSelecionarAoAssinar = new JCheckBox("Selecionar ao Assinar");
	
	private JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);

	private ProxyAndSocksConfigPanel proxyPanel;

	private transient Statistics instaSta = new Statistics();

	private static final Logger logger = LoggerFactory.getLogger(SignerConfigurations.class);
	/**
	 * Starts at configSigner.getSizePDF() within the range 1 to 10000, step 1. This works only
	 * because configSigner is declared above this field, so it is already set when this
	 * initializer runs. SpinnerNumberModel throws IllegalArgumentException if the starting value
	 * falls outside the range.
	 */
	private final JSpinner spinnerTamArquivos = new JSpinner(
			new SpinnerNumberModel(configSigner.getSizePDF(), 1, 10000, 1));
	private final JLabel lblTamanhoDosArquivos = new JLabel("Tamanho Máximo");
	private final JPanel ntpTab = new JPanel();
	private final JLabel lblEnderecoNTP = new JLabel("Endereço ou IP:");
	private final JCheckBox chckbxDesabilitarNTP = new JCheckBox("Desabilitar configuração NTP");
	private final JButton btnSalvarNTP = new JButton("Salvar/Atualizar");
	private final JTextField textFieldNTP = new JTextField();

	/**
	 * Cria a instancia Unica da janela do SignerConfigurations
	 *
	 * @param frame janela pai
	 * @param parmOldInterfade indica se a interface antiga está em uso
	 * @return a instancia da janela de configurações
	 */
	public static SignerConfigurations getInstance(final Frame frame, final boolean parmOldInterfade) {
		// The progress bar runs on its own thread so that it can be shown while the constructor
		// blocks this thread reading the settings file and building every tab.
		final ProgressBar pbConfigurations = new ProgressBar("Aguarde...");
		final Thread trConfig = new Thread(pbConfigurations);

		trConfig.start();

		// Built only on the first call. Later calls return the same dialog without reloading
		// props.
		if (instanceSignerConfigurations == null) {
			instanceSignerConfigurations = new SignerConfigurations(frame);
		}

		// Set on every call, including when the instance is reused, so the most recent caller's
		// flag decides what happens after closing.
		SignerConfigurations.setOldInterface(parmOldInterfade);

		// Once the dialog exists, the bar is closed and its thread interrupted, whether the dialog
		// was just built or reused.
		pbConfigurations.dispose();

		trConfig.interrupt();

		return instanceSignerConfigurations;
	}

	@SuppressWarnings("unused")
	private SignerConfigurations(final Frame parent) {

		// The third argument makes the dialog modal, so making it visible blocks the caller until
		// it is disposed.
		super(parent, "Configurações do Assinador", true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				org.galdanor.signer.serpro.desktop.ui.configuration.SignerConfigurations.class.getClassLoader()
						.getResource("images/icon-signer-blue-16x16.png")));

		setBackground(new Color(173, 216, 230));
		setAlwaysOnTop(true);
		addWindowListener(new WindowAdapter() {

			// Fires after any dispose: from the window close button (DISPOSE_ON_CLOSE) and from
			// each sc.dispose() in the save handlers. So props is written again here even right
			// after a handler saved it.
			@Override
			public void windowClosed(final WindowEvent e) {
				try {
					ConfigProperties.saveProps(props);
				} catch (final IOException e1) {
					logger.error("Houve erro ao gravar no arquivo de propriedades: " + e1.getMessage());
					// If saving fails, the warning runs on a new thread so this handler can
					// return. System.exit(0) follows once showMessageDialog returns.
					final Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"ATENÇÃO! \nHouve erro ao gravar no arquivo de propriedades \nExecute novamente o Assinador ",
									"Aviso", JOptionPane.WARNING_MESSAGE);
							System.exit(0);
						}
					});
					th.start();
				}
				// Runs after the save attempt, whether the attempt succeeded or not.
				ReadConfig.doConfig();
				// The restart path also shows its notice on a separate thread and then ends the
				// process with System.exit(0).
				if (restart) {
					final Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"ATENÇÃO! \nSerá preciso reiniciar o aplicativo para que as mudanças seja efetivadas \nExecute novamente o Assinador ",
									"Aviso", JOptionPane.WARNING_MESSAGE);
							System.exit(0);
						}
					});
					th.start();
				}

				// With the newer interface in use, its window is shown again each time this dialog
				// closes.
				if (!SignerConfigurations.isOldInterface()) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});

		// Must run before any tab is built, because the tab panels below take props in their
		// constructors and the prefills read it.
		loadPropertiesFile();

		final SignerConfigurations sc = this;

		this.setTitle("Configurações do Assinador");
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// largura e altura padrão desta janela de configurações
		int larguraConfig = 743;
		int alturaConfig = 390;
		// Checks os.name, lower-cased, for "mac". On such a system the window grows from 743x390
		// to 820x470. The same pair is then set as the minimum size, so the user can enlarge the
		// window but not shrink it below that.
		final boolean ehMac = System.getProperty("os.name", "").toLowerCase().contains("mac");

		if (ehMac) { // é Mac OS
			larguraConfig = 820;
			alturaConfig = 470;
		}

		setResizable(true);
		setBounds(15, 115, larguraConfig, alturaConfig);
		this.setMinimumSize(new Dimension(larguraConfig, alturaConfig));
		setLocationRelativeTo(null);
		setLocationByPlatform(true);

		// UIManager defaults are global to the process, so every option pane and panel created
		// after this point also gets the light blue background.
		UIManager.put("OptionPane.background", new Color(173, 216, 230));
		UIManager.put("Panel.background", new Color(173, 216, 230));
		tabbedPane.setBackground(new Color(173, 216, 230));
		tabbedPane.setToolTipText("");

		getContentPane().add(tabbedPane);

		//
		// Configuração de Proxy e SOCKS
		//
		proxyPanel = new ProxyAndSocksConfigPanel(props);
		// The proxy panel keeps the shared props and edits its own keys there.
		tabbedPane.addTab("Proxy e SOCKS", null, proxyPanel, "Configuração de Proxy e SOCKS");

		this.textFieldNTP.setForeground(new Color(0, 0, 51));
		this.textFieldNTP.setToolTipText("Preencha com o endereço do servidor NTP ou número do IP");
		// Prefilled from "user.ntp.local". When the key is absent, getProperty returns null, and
		// setText(null) leaves the field empty.
		this.textFieldNTP.setText(props.getProperty("user.ntp.local"));
		this.textFieldNTP.setColumns(10);

		this.btnSalvarNTP.setFont(new Font("Ubuntu", Font.BOLD, 15));
		this.btnSalvarNTP.setToolTipText("Clique para Salvar ou Atualizar");

		this.chckbxDesabilitarNTP.setForeground(new Color(0, 0, 51));
		this.chckbxDesabilitarNTP.setBackground(new Color(173, 216, 230));
		this.lblEnderecoNTP.setForeground(new Color(0, 0, 51));
		this.lblEnderecoNTP.setToolTipText("Digite o endereço ou ip do servidor NTP");

		// setCursor here resolves to the dialog, because MouseAdapter is not a component. The
		// whole dialog shows the hand cursor while the pointer is over the button and returns to
		// the default cursor on exit. The same pair is repeated for other buttons below.
		btnSalvarNTP.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Saves the typed NTP address and closes the dialog.
		this.btnSalvarNTP.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					final String varEndereco = textFieldNTP.getText();

					// With an empty address the handler returns before any write, and the dialog
					// stays open with focus on the field.
					if (varEndereco == null || varEndereco.isEmpty()) {
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Forneça o endereço do servidor NTP ou desabilite o mesmo!", "Aviso",
								JOptionPane.WARNING_MESSAGE);
						textFieldNTP.requestFocus();
						return;
					}

					props.setProperty("user.ntp.local", varEndereco);

					ConfigProperties.saveProps(props);

				} catch (final Exception e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
				}
				// Reached both after a successful save and after the error message, so the dialog
				// closes either way. The dispose triggers windowClosed, which saves props again.
				sc.dispose();
				if (!SignerConfigurations.isOldInterface()) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});

		this.chckbxDesabilitarNTP.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Unlike the certificate checkboxes, this listener saves the file at once in both
		// branches. Checking it removes the address key and empties the field. Unchecking it only
		// re-enables the field, without restoring the old address.
		this.chckbxDesabilitarNTP.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				try {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						textFieldNTP.setEnabled(false);
						textFieldNTP.setText("");

						props.remove("user.ntp.local");

					} else {
						textFieldNTP.setEnabled(true);
						textFieldNTP.requestFocus();
					}

					ConfigProperties.saveProps(props);

				} catch (final Exception e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		ntpTab.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("NTP", null, ntpTab, "Configure um servidor NTP");

		// The label and the field share the first row. The field can stretch from 441 px up to
		// Short.MAX_VALUE and keeps a fixed 163 px gap on its right.
		GroupLayout glNtpTab = new GroupLayout(ntpTab);
		glNtpTab.setHorizontalGroup(
			glNtpTab.createParallelGroup(Alignment.LEADING)
				.addGroup(glNtpTab.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblEnderecoNTP)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(glNtpTab.createParallelGroup(Alignment.LEADING)
						.addGroup(glNtpTab.createSequentialGroup()
							.addComponent(btnSalvarNTP)
							.addContainerGap())
						.addGroup(glNtpTab.createParallelGroup(Alignment.LEADING)
							.addGroup(glNtpTab.createSequentialGroup()
								.addComponent(chckbxDesabilitarNTP)
								.addContainerGap())
							.addGroup(glNtpTab.createSequentialGroup()
								.addComponent(textFieldNTP, GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE)
								.addGap(163)))))
		);
		glNtpTab.setVerticalGroup(
			glNtpTab.createParallelGroup(Alignment.TRAILING)
				.addGroup(glNtpTab.createSequentialGroup()
					.addContainerGap()
					.addGroup(glNtpTab.createParallelGroup(Alignment.LEADING)
						.addComponent(textFieldNTP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblEnderecoNTP))
					.addGap(26)
					.addComponent(chckbxDesabilitarNTP)
					.addGap(38)
					.addComponent(btnSalvarNTP)
					.addGap(309))
		);
		ntpTab.setLayout(glNtpTab);

		//
		// CONFIGURAÇÕES AVANÇADAS
		//
		AdvancedConfigPanel advancedConfigPanel = new AdvancedConfigPanel(props);

		tabbedPane.addTab("Configurações Avançadas", null, advancedConfigPanel, "Outras configurações");

		//
		// ABA DE Certificado em Arquivo
		//
		final JPanel pnlCertificadoArquivo = new JPanel();
		pnlCertificadoArquivo.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("Certificado em Arquivo", null, pnlCertificadoArquivo, "Configurar certificado armazenado em arquivo");

		btFecharAbaCertificadoArquivo = new JButton("Salvar");
		btFecharAbaCertificadoArquivo.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btFecharAbaCertificadoArquivo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Starts disabled. It is enabled when a stored certificate status is loaded below, or when
		// the use-file checkbox is checked.
		chkSalvarSenha = new JCheckBox("Salvar Senha");
		chkSalvarSenha.setForeground(new Color(0, 0, 51));
		chkSalvarSenha.setEnabled(false);
		chkSalvarSenha.setToolTipText(
				"Marque essa opção para salvar a senha localmente. Não irá pedir para assinar.");
		chkSalvarSenha.setBackground(new Color(173, 216, 230));

		// Stays disabled until "Salvar Senha" is checked or a stored password is loaded.
		passCertField.setEnabled(false);

		btnSelecionarArquivo = new JButton("Selecionar arquivo...");
		btnSelecionarArquivo.setForeground(new Color(0, 0, 51));
		btnSelecionarArquivo.setEnabled(false);
		btnSelecionarArquivo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		textLocalCertificado = new JTextField();
		textLocalCertificado.setBackground(new Color(204, 204, 255));
		// Read-only. The user changes it only through the select button, and the stored path is
		// loaded into it below.
		textLocalCertificado.setEditable(false);
		textLocalCertificado.setColumns(10);

		chckbxUsarCertificadoEmArquivo = new JCheckBox("Definir um certificado em arquivo");
		chckbxUsarCertificadoEmArquivo.setForeground(new Color(0, 0, 51));
		chckbxUsarCertificadoEmArquivo.setBackground(new Color(173, 216, 230));

		// Any non-empty status value enables the select button and the save-password box. The
		// checkbox itself is checked only when Boolean.parseBoolean accepts the value. For
		// example, "false" leaves it unchecked but the buttons enabled.
		final String varUsarCertificado = props.getProperty("user.certificate.file.status");

		if (varUsarCertificado != null && !varUsarCertificado.isEmpty()) {
			chckbxUsarCertificadoEmArquivo.setSelected(Boolean.parseBoolean(varUsarCertificado));

			// A missing path key gives null, which leaves the field empty.
			final String varPath = props.getProperty("user.certificate.file.path");
			textLocalCertificado.setText(varPath);

			final String varWord = props.getProperty("user.certificate.file.word");

			btnSelecionarArquivo.setEnabled(true);
			chkSalvarSenha.setEnabled(true);

			// While a status value is stored, choose-at-signing cannot be turned on from the tab.
			chckbxSelecionarAoAssinar.setEnabled(false);

			// The stored value is the Base64 text of the password's UTF-8 bytes, as written by the
			// save button below. It is decoded back into the field.
			if (varWord != null && !varWord.isEmpty()) {

				final byte[] varBytes = Base64Utils.base64Decode(varWord);
				final String strCertPass = new String(varBytes, StandardCharsets.UTF_8);

				passCertField.setText(strCertPass);

				chkSalvarSenha.setEnabled(true);
				chkSalvarSenha.setSelected(true);
				passCertField.setEditable(true);
				passCertField.setEnabled(true);

				// With a stored password loaded, the select button is disabled. This keeps the
				// shown path paired with that password.
				btnSelecionarArquivo.setEnabled(false);

			}

		}
		
		chckbxSelecionarAoAssinar.setForeground(new Color(0, 0, 51));
		chckbxSelecionarAoAssinar.setBackground(new Color(173, 216, 230));

		// As with the status key, any non-empty value disables the use-file checkbox, even
		// "false". The checkbox is checked only when the value parses as true.
		final String varSelecionarAoAssinar = props.getProperty("user.certificate.file.choose");

		if (varSelecionarAoAssinar != null && !varSelecionarAoAssinar.isEmpty()) {
			
			// These prefills run before the listeners are attached further down, so loading stored
			// values triggers none of the listener side effects.
			chckbxSelecionarAoAssinar.setSelected(Boolean.parseBoolean(varSelecionarAoAssinar));
			chckbxUsarCertificadoEmArquivo.setEnabled(false);

		}
		
		// Choose-at-signing and the fixed certificate file exclude one another. Turning this on
		// drops every file key and forces MSCAPI off. The changes stay in memory until a save
		// button or the windowClosed handler writes props.
		chckbxSelecionarAoAssinar.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				try {

					if (chckbxSelecionarAoAssinar.isSelected()) {

						// setSelected(false) fires the use-file listener synchronously when the
						// box was checked. That listener asks for confirmation if a path is shown,
						// before the keys below are removed.
						chckbxUsarCertificadoEmArquivo.setSelected(false);
						chckbxUsarCertificadoEmArquivo.setEnabled(false);

						props.setProperty("user.certificate.file.choose", "true");

						props.remove("user.certificate.file.status");
						props.remove("user.certificate.file.path");
						props.remove("user.certificate.file.word");

						chckbxDesabilitarMscapi.setSelected(true);
						props.setProperty("user.mscapi.off", "true");

						configSigner.setChooseFileCertificate(true);

					} else {

						// Stored explicitly as "false" rather than removed. The prefill above
						// still disables the use-file checkbox when the dialog is built, because
						// the value is non-empty.
						props.setProperty("user.certificate.file.choose", "false");

						configSigner.setChooseFileCertificate(false);
						
						chckbxUsarCertificadoEmArquivo.setEnabled(true);

					}
				} catch (final Exception e1) {
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro", e1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}
			}

		});
		
		// The path field has a fixed width of 578 px. The password field is 174 px, followed by a
		// 111 px gap before the save button.
		final GroupLayout glCertificadoArquivo = new GroupLayout(pnlCertificadoArquivo);
		glCertificadoArquivo.setHorizontalGroup(glCertificadoArquivo.createParallelGroup(Alignment.TRAILING)
				.addGroup(glCertificadoArquivo.createSequentialGroup().addGap(12)
						.addGroup(glCertificadoArquivo.createParallelGroup(Alignment.LEADING)
								.addGroup(glCertificadoArquivo.createSequentialGroup().addComponent(chckbxUsarCertificadoEmArquivo).addGap(30).addComponent(chckbxSelecionarAoAssinar))
								.addComponent(textLocalCertificado, GroupLayout.PREFERRED_SIZE, 578,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(btnSelecionarArquivo)
								.addGroup(glCertificadoArquivo.createSequentialGroup().addComponent(chkSalvarSenha)
										.addGap(18)
										.addComponent(passCertField, GroupLayout.PREFERRED_SIZE, 174,
												GroupLayout.PREFERRED_SIZE)
										.addGap(111).addComponent(btFecharAbaCertificadoArquivo)))
						.addGap(224)));
		glCertificadoArquivo.setVerticalGroup(glCertificadoArquivo.createParallelGroup(Alignment.LEADING)
				.addGroup(glCertificadoArquivo.createSequentialGroup().addGap(24)
						.addGroup(glCertificadoArquivo.createParallelGroup(Alignment.BASELINE)
								.addComponent(chckbxUsarCertificadoEmArquivo)
								.addComponent(chckbxSelecionarAoAssinar))
						.addGap(18).addComponent(btnSelecionarArquivo)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(textLocalCertificado, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addGroup(glCertificadoArquivo.createParallelGroup(Alignment.LEADING)
								.addGroup(glCertificadoArquivo.createSequentialGroup().addGap(18)
										.addGroup(glCertificadoArquivo.createParallelGroup(Alignment.BASELINE)
												.addComponent(chkSalvarSenha)
												.addComponent(passCertField, GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
								.addGroup(glCertificadoArquivo.createSequentialGroup().addGap(27)
										.addComponent(btFecharAbaCertificadoArquivo)))
						.addGap(50)));

		pnlCertificadoArquivo.setLayout(glCertificadoArquivo);

		// Keeps the file option and choose-at-signing apart, and clears the stored file
		// configuration when the option is turned off.
		chckbxUsarCertificadoEmArquivo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				try {

					// Turning the option on removes the choose key, enables the file and password
					// controls, and forces MSCAPI off, in memory only.
					if (chckbxUsarCertificadoEmArquivo.isSelected()) {

						chckbxSelecionarAoAssinar.setEnabled(false);

						props.remove("user.certificate.file.choose");

						configSigner.setChooseFileCertificate(false);

						chkSalvarSenha.setEnabled(true);

						btnSelecionarArquivo.setEnabled(true);

						chckbxDesabilitarMscapi.setSelected(true);
						props.setProperty("user.mscapi.off", "true");

					} else {

						// When a path is shown, unchecking asks before wiping the path, the
						// password and their keys. When the field is empty, the branch below
						// clears without asking.
						if (!textLocalCertificado.getText().trim().isEmpty()) {

							int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
									"Ao desmarcar essa opção as configurações abaixo serão apagadas. \n Confirma?",
									"AVISO", JOptionPane.OK_CANCEL_OPTION);

							if (op == JOptionPane.OK_OPTION) {

								props.remove("user.certificate.file.status");

								chkSalvarSenha.setEnabled(false);

								chkSalvarSenha.setSelected(false);

								btnSelecionarArquivo.setEnabled(false);

								passCertField.setText("");

								textLocalCertificado.setText("");

								props.remove("user.certificate.file.path");

								props.remove("user.certificate.file.word");

								passCertField.setEditable(false);

								passCertField.setEnabled(false);

								// The box is already unchecked at this point, so this call fires
								// no new event.
								chckbxUsarCertificadoEmArquivo.setSelected(false);

								chckbxDesabilitarMscapi.setSelected(false);
								// The MSCAPI key is removed rather than set to "false".
								// Choose-at-signing is enabled again.
								props.remove("user.mscapi.off");

								chckbxSelecionarAoAssinar.setEnabled(true);

							} else {

								// On cancel, rechecking the box fires this listener again through
								// its selected branch. That branch forces MSCAPI off and removes
								// the choose key once more.
								chckbxUsarCertificadoEmArquivo.setSelected(true);

							}

						} else {

							// Nothing was chosen yet, so the keys are removed and the controls
							// reset without confirmation.
							props.remove("user.certificate.file.status");

							props.remove("user.certificate.file.path");

							props.remove("user.certificate.file.word");

							chckbxUsarCertificadoEmArquivo.setSelected(false);

							chkSalvarSenha.setEnabled(false);

							chkSalvarSenha.setSelected(false);

							btnSelecionarArquivo.setEnabled(false);

							chckbxSelecionarAoAssinar.setEnabled(true);

						}

					}

				} catch (final Exception e1) {
					logger.error("Erro ao setar A1: " + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro", "Erro ao setar A1 " + e1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}
			}

		});

		// The chosen path goes only into the field and the in-memory props. It reaches the file on
		// the next saveProps, whether from the save button or from windowClosed.
		btnSelecionarArquivo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				
				File selectedFile = FileUtil.selectA1Certificate(instanceSignerConfigurations);

				textLocalCertificado.setText(selectedFile.getAbsolutePath());

				props.setProperty("user.certificate.file.path", textLocalCertificado.getText());
				
			}
		});

		// Only enables or clears the password field. The encoded password key is written or
		// removed by the save button.
		chkSalvarSenha.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				try {
					if (chkSalvarSenha.isSelected()) {
						passCertField.setEditable(true);
						passCertField.setEnabled(true);
					} else {
						passCertField.setEditable(false);
						passCertField.setEnabled(false);
						// setText(null) empties the field, so a later save finds an empty password
						// and removes the stored one.
						passCertField.setText(null);
					}
				} catch (final Exception ex1) {
					logger.error("Erro ao salvar senha: " + ex1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro", ex1.getMessage(), JOptionPane.ERROR_MESSAGE);

				}
			}
		});

		// Three outcomes, checked in this order: choose-at-signing is checked; neither option is
		// checked, which clears the configuration; or the file option is checked, which validates
		// and stores it.
		btFecharAbaCertificadoArquivo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {

				// Choose-at-signing wins over the file option. Its settings are saved and the
				// dialog is closed.
				if (chckbxSelecionarAoAssinar.isSelected()) {

					try {
						
							chckbxDesabilitarMscapi.setSelected(true);

							props.setProperty("user.mscapi.off", "true");
							
							configSigner.setMsCAPIOff(true);
							
							// "user.neoid.on" is switched off in both props and configSigner,
							// because a certificate file cannot be used together with it.
							if (isNeoIdEnabled()) {
								SignerDialog.showMessageDialog(instanceSignerConfigurations,
										"Para usar um certificado em Arquivo, desabilitará o uso Exclusivo do SerproID",
										"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);

								props.setProperty("user.neoid.on", "false");
								configSigner.setUseNeoId(false);

							}

							// The local driver is turned off as well. Unchecking its box runs the
							// driver listener, which may ask for confirmation when a driver path
							// is shown.
							if (chckbxCarregarDriverLocal.isSelected()) {

								SignerDialog.showMessageDialog(instanceSignerConfigurations,
										"Para usar um certificado em Arquivo, desabilitará o driver local",
										"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);

								props.remove("user.driver.file.path");
								props.remove("user.driver.path.status");
								chckbxCarregarDriverLocal.setSelected(false);
								configSigner.setSelectedToken(false);

							}

							// A fixed file no longer applies once the certificate is chosen at
							// signing time, so all three file keys are dropped before the save.
							props.remove("user.certificate.file.word");

							props.remove("user.certificate.file.path");

							props.remove("user.certificate.file.status");

							props.setProperty("user.certificate.file.choose", "true");

							configSigner.setUseCertificateFile(false);

							// Saved here, then saved again by windowClosed after sc.dispose().
							ConfigProperties.saveProps(props);

							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Configurações realizadas com sucesso!", "Certificado em Arquivo",
									JOptionPane.INFORMATION_MESSAGE);

							sc.dispose();
						

					} catch (final IOException e1) {
						logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
						SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
								"Erro ao gravar arquivo de configuração local:", JOptionPane.ERROR_MESSAGE);
					}

				} else if (!chckbxUsarCertificadoEmArquivo.isSelected()) {

					// Neither option is checked. After confirmation, the file configuration is
					// cleared from props and configSigner.
					final int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
							"Nenhuma configuração de certificado em arquivo foi marcada, confirma ? ",
							"Certificado em Arquivo",
							JOptionPane.OK_CANCEL_OPTION);
					if (op == JOptionPane.OK_OPTION) {
						props.remove("user.certificate.file.word");

						props.remove("user.certificate.file.path");

						props.remove("user.certificate.file.status");

						configSigner.setUseCertificateFile(false);

						configSigner.setCertificateFilePath(null);

						configSigner.setSaveCertificateFilePass(false);

						configSigner.setCertificateFilePass(null);

						// Makes windowClosed show the restart notice and end the process after
						// this dispose.
						restart = true;

						try {
							ConfigProperties.saveProps(props);

							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Configurações apagadas!", "Certificado em Arquivo",
									JOptionPane.ERROR_MESSAGE);

							sc.dispose();

						} catch (final IOException e1) {
							logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
							SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
									"Erro ao gravar arquivo de configuração local:", JOptionPane.ERROR_MESSAGE);
						}

					}

				} else {

					// The file option is checked. A path is required before anything is validated
					// or written.
					if (!textLocalCertificado.getText().isEmpty()) {


						try {

							// getPassword returns the field's characters. An empty field gives "".
							final String varCharArrayString = String.valueOf(passCertField.getPassword());

							// Asking to save the password while leaving it blank stops here, with
							// nothing written.
							if (chkSalvarSenha.isSelected() && varCharArrayString.isEmpty()) {
								SignerDialog.showMessageDialog(instanceSignerConfigurations,
										"Para salvar as configurações, informe a senha do certificado.",
										"Certificado em Arquivo",
										JOptionPane.WARNING_MESSAGE);
								return;
							}

							// With no password typed, the stored password key is removed and only
							// the path and status are kept.
							if (varCharArrayString == null || varCharArrayString.isEmpty()) {
								props.remove("user.certificate.file.word");
							} else {
								try {
									// The file must exist and the loader from
									// KeyStoreLoaderFactory must open it with the typed password.
									// Any exception, including a wrong password, shows the message
									// and returns before the status and password keys are written.
									final File fileP12 = new File(textLocalCertificado.getText());

									if (!fileP12.exists()) {
										throw new Exception("Arquivo de certificado não encontrado no caminho informado.");
									}

									// valida a senha carregando o keystore do arquivo
									final KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(fileP12);
									loader.getKeyStore(varCharArrayString);

								} catch (final Exception e1) {
									logger.error("Erro ao validar senha do certificado: " + e1.getMessage());
									SignerDialog.showMessageDialog(instanceSignerConfigurations,
											"Falha ao validar o certificado: " + e1.getMessage(),
											"Erro de Validação",
											JOptionPane.ERROR_MESSAGE);
									return;
								}

								// Stored as Base64 of the UTF-8 bytes. For example, "abc" becomes
								// "YWJj". The dialog prefill reverses this.
								final String varEncodedBase64 = Base64Utils.base64Encode(varCharArrayString.getBytes(StandardCharsets.UTF_8));

								props.setProperty("user.certificate.file.word", varEncodedBase64);
							}

							chckbxDesabilitarMscapi.setSelected(true);

							props.setProperty("user.mscapi.off", "true");

							if (isNeoIdEnabled()) {
								SignerDialog.showMessageDialog(instanceSignerConfigurations,
										"Ao configurar um certificado em Arquivo, desabilitará o uso Exclusivo do SerproID",
										"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);

								props.setProperty("user.neoid.on", "false");
								configSigner.setUseNeoId(false);
								
							}

							// A certificate file and a local driver exclude one another, so the
							// driver keys are removed and its checkbox is unchecked.
							if (chckbxCarregarDriverLocal.isSelected()) {

								SignerDialog.showMessageDialog(instanceSignerConfigurations,
										"Ao configurar um certificado em Arquivo, desabilitará o driver local",
										"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);

								props.remove("user.driver.file.path");
								props.remove("user.driver.path.status");
								chckbxCarregarDriverLocal.setSelected(false);

							}

							// The status key is written last, after all checks have passed. Only
							// then is props saved and the dialog closed.
							props.setProperty("user.certificate.file.status", "true");

							ConfigProperties.saveProps(props);

							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Configurações realizadas com sucesso!", "Certificado em Arquivo",
									JOptionPane.INFORMATION_MESSAGE);

							sc.dispose();

						} catch (final Exception e1) {
							logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
							SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
									"Erro ao gravar arquivo de configuração local:", JOptionPane.ERROR_MESSAGE);
						}

					} else {
						// Shown when the file option is checked but no file was selected.
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Informe arquivo de Certificado",
								"Certificado em Arquivo",
								JOptionPane.WARNING_MESSAGE);
					}
				}

			}
		});

		//
		// ABA Carregar Driver
		//

		carregarDriver = new JPanel();
		carregarDriver.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("Carregar Driver", null, carregarDriver, "Definir um driver local ");

		txtLocalDriver = new JTextField();
		txtLocalDriver.setForeground(new Color(0, 0, 51));
		// Read-only. It is filled only by the select-driver button or by the stored path below.
		txtLocalDriver.setEditable(false);
		txtLocalDriver.setColumns(10);

		btSalvarDriver = new JButton("Salvar");
		btSalvarDriver.setFont(new Font("Ubuntu", Font.BOLD, 15));

		btSelecionarDriver = new JButton("Selecionar arquivo (.so ou .dll)...");
		btSelecionarDriver.setForeground(new Color(0, 0, 51));
		btSelecionarDriver.setEnabled(false);
		// The save button starts disabled even when a driver is stored. Only checking the box
		// after the dialog opens enables it.
		btSalvarDriver.setEnabled(false);
		btSalvarDriver.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		chckbxCarregarDriverLocal = new JCheckBox("Carregar driver local");
		chckbxCarregarDriverLocal.setForeground(new Color(0, 0, 51));
		chckbxCarregarDriverLocal.setBackground(new Color(173, 216, 230));

		// Runs before the driver listener is attached, so restoring the checkbox here triggers
		// none of the listener's effects.
		final String varDriverDefinido = props.getProperty("user.driver.path.status");

		if (varDriverDefinido != null && !varDriverDefinido.isEmpty()) {

			chckbxCarregarDriverLocal.setSelected(Boolean.parseBoolean(varDriverDefinido));

			// The select button and the stored path are restored only when the status parses as
			// true. A value such as "false" just leaves the box unchecked.
			if (Boolean.parseBoolean(varDriverDefinido)) {

				btSelecionarDriver.setEnabled(true);

				final String varDriverFilePah = props.getProperty("user.driver.file.path");

				if (varDriverFilePah != null && !varDriverFilePah.isEmpty()) {
					txtLocalDriver.setText(varDriverFilePah);
				}

			}
		}

		final GroupLayout glCarregarDriver = new GroupLayout(carregarDriver);
		glCarregarDriver.setHorizontalGroup(glCarregarDriver.createParallelGroup(Alignment.TRAILING)
				.addGroup(glCarregarDriver.createSequentialGroup()
						.addGroup(glCarregarDriver.createParallelGroup(Alignment.TRAILING)
								.addGroup(glCarregarDriver.createSequentialGroup().addContainerGap()
										.addComponent(btSalvarDriver))
								.addGroup(glCarregarDriver.createParallelGroup(Alignment.TRAILING)
										.addGroup(glCarregarDriver.createSequentialGroup().addContainerGap().addComponent(
												txtLocalDriver, GroupLayout.PREFERRED_SIZE, 578,
												GroupLayout.PREFERRED_SIZE))
										.addGroup(glCarregarDriver.createSequentialGroup().addGap(41)
												.addGroup(glCarregarDriver.createParallelGroup(Alignment.LEADING)
														.addComponent(chckbxCarregarDriverLocal)
														.addComponent(btSelecionarDriver, GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
						.addGap(117)));
		// The select button may grow vertically without limit between fixed gaps of 22, 18 and 27
		// px.
		glCarregarDriver.setVerticalGroup(glCarregarDriver.createParallelGroup(Alignment.TRAILING)
				.addGroup(glCarregarDriver.createSequentialGroup().addGap(22).addComponent(chckbxCarregarDriverLocal)
						.addGap(18).addComponent(btSelecionarDriver, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)
						.addGap(27)
						.addComponent(txtLocalDriver, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addComponent(btSalvarDriver).addGap(73)));

		carregarDriver.setLayout(glCarregarDriver);

		//
		// ABA dos Temas
		//

		carregarTema = new ConfigureTheme(this);

		// The tab title doubles as the key the change listener compares against, so the tab name
		// and the check stay in sync through this one constant.
		final String tableTitle = "Tema Padrão";
		// Each time the theme tab is selected, the saved theme is read again from its file. The
		// combo box therefore follows changes made to that file elsewhere.
		tabbedPane.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(final ChangeEvent e) {
				final JTabbedPane jp = (JTabbedPane) e.getSource();
				if (tableTitle.equals(jp.getTitleAt(jp.getSelectedIndex()))) {
					carregarTema.getTheme().setSelectedIndex(selectedTheme(carregarTema.getProfiles()));
				}
			}

		});

		// Sets the first selection before the tab is added, so the combo box is correct even
		// before the listener runs.
		carregarTema.getTheme().setSelectedIndex(selectedTheme(carregarTema.getProfiles()));

		// end themes

		tabbedPane.addTab(tableTitle, null, carregarTema, "Defina um tema para os selos em PDF");

		//
		// configuração do Selo
		//

		StampConfigPanel stampConfigPanel = new StampConfigPanel(props);
		// Shares props with the rest of the dialog.
		tabbedPane.addTab("Configurar Selo", null, stampConfigPanel, "Configurar exibição do selo em arquivos PDF");

		//
		// ABA do Carimbo de Tempo API
		//

		TimeStampConfigPanel carimboTempoApiTab = new TimeStampConfigPanel(this, props);

		// The time-stamp panel gets the dialog and props, and adds its own tab or tabs to the
		// pane.
		carimboTempoApiTab.addToTabbedPane(tabbedPane);

		//
		// ABA de Manutenção
		//
		manutencao = new JPanel();
		manutencao.setBackground(new Color(173, 216, 230));
		// Holds only the reset button.
		tabbedPane.addTab("Manutenção", null, manutencao, "Redefina as configurações do Assinador Serpro");

		reset = new JButton("Reiniciar o Assinador");
		reset.setFont(new Font("Ubuntu", Font.BOLD, 15));

		reset.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		reset.setToolTipText("Redefine todas as configurações e permissões");

		final GroupLayout glManutencao = new GroupLayout(manutencao);
		glManutencao.setHorizontalGroup(
			glManutencao.createParallelGroup(Alignment.TRAILING)
				.addGroup(Alignment.LEADING, glManutencao.createSequentialGroup()
					.addGap(259)
					.addComponent(reset)
					.addContainerGap(313, Short.MAX_VALUE))
		);
		glManutencao.setVerticalGroup(
			glManutencao.createParallelGroup(Alignment.LEADING)
				.addGroup(glManutencao.createSequentialGroup()
					.addGap(50)
					.addComponent(reset)
					.addContainerGap(156, Short.MAX_VALUE))
		);
		manutencao.setLayout(glManutencao);

		//
		// ABA Acessibilidade
		//
		final String varSO = System.getProperty("os.name");
		// os.name is matched against "indows", so any name containing it, such as "Windows 10",
		// skips the accessibility tab.
		if (!varSO.contains("indows")) { // não adiciona no windows

			final AcessibilityConfigPanel acessibilidadePanel = new AcessibilityConfigPanel(this);

			tabbedPane.addTab("Acessibilidade", null, acessibilidadePanel, null);
		}

		// --------------------------------------------------------------------------------------------------------------------------
		// Permissões de Sistemas para WebSocket
		// --------------------------------------------------------------------------------------------------------------------------
		SitePermissionsPanel sitePermissionsPanel = new SitePermissionsPanel();
		// Built without props, unlike the other panels.
		tabbedPane.addTab("Permissões de Sistemas", null, sitePermissionsPanel, 
				"Gerencie as autorizações de sistemas para integração WebSocket");

		txtE.requestFocus();

		// Wipes the whole settings folder after confirmation, then forces a restart.
		reset.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
							"Essa operação vai apagar todas configurações e autorizações do Assinador!! \nConfirma?",
							"AVISO", JOptionPane.OK_CANCEL_OPTION);

					if (op == JOptionPane.OK_OPTION) {

						// The same folder as FULL_PATH_FOLDER_ASSINADOR_LCR, rebuilt from
						// user.home.
						final String appConfDir = System.getProperty("user.home") + File.separator + ".serpro";
						final File signerDir = new File(appConfDir);

						// With no folder to delete, only an error is shown. The restart flag is
						// not set and the dialog stays open.
						if (!signerDir.exists()) {
							logger.error("O diretorio de configurações do Assinador Serpro não foi encontrado");
							SignerDialog.showMessageDialog(null,
									"O diretorio de configurações do Assinador Serpro não foi encontrado, reincie o seu computador",
									"ERRO", JOptionPane.ERROR_MESSAGE);
						} else {

							logger.info("Resetando todas as configurações do Assinador!!");

							// Nothing is removed now. commons-io registers the folder and its
							// contents for deletion when the JVM exits. The exit comes from the
							// restart path, after windowClosed has written props once more.
							FileUtils.forceDeleteOnExit(signerDir);

							restart = true;

							final String html = "<html><body width='%1s'>"
									+ "<p>Todas as configurações e permissões do Assinador foram apagadas <br>"
									+ "e o Assinador será reiniciado e será preciso refazer as permissões <br>"
									+ " nos Navegadores caso utilize algum sistema WEB com o Assinador";

							SignerDialog.showMessageDialog(instanceSignerConfigurations, html, "Aviso",
									JOptionPane.INFORMATION_MESSAGE);

							// Closing triggers windowClosed. Because restart is now true, it shows
							// the restart notice and calls System.exit(0), which lets the
							// registered deletion run.
							sc.dispose();
						}

					}

				} catch (final Exception e1) {
					logger.error(e1.getMessage());
					SignerDialog.showMessageDialog(null, "Erro", e1.getMessage(), JOptionPane.ERROR_MESSAGE);

				}
			}
		});

		// Unchecking with a driver path shown asks for confirmation, then removes the driver keys,
		// sets MSCAPI to "false" and saves at once. With no path, it only resets the controls in
		// memory.
		chckbxCarregarDriverLocal.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				try {
					// Checking the box only enables the two buttons. The status key is written by
					// the save button.
					if (chckbxCarregarDriverLocal.isSelected()) {
						btSelecionarDriver.setEnabled(true);
						btSalvarDriver.setEnabled(true);
					} else {
						if (!txtLocalDriver.getText().trim().isEmpty()) {

							int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
									"Ao desmarcar essa opção as configurações abaixo serão apagadas. Confirma?",
									"AVISO", JOptionPane.OK_CANCEL_OPTION);

							if (op == JOptionPane.OK_OPTION) {

								props.remove("user.driver.file.path");
								props.remove("user.driver.path.status");

								txtLocalDriver.setText("");
								btSelecionarDriver.setEnabled(false);
								chckbxCarregarDriverLocal.setSelected(false);
								btSalvarDriver.setEnabled(false);

								chckbxDesabilitarMscapi.setSelected(false);
								props.setProperty("user.mscapi.off", "false");

								ConfigProperties.saveProps(props);

							} else {
								// On cancel, rechecking the box fires this listener again through
								// its selected branch, which re-enables both buttons.
								chckbxCarregarDriverLocal.setSelected(true);
							}

						} else {
							btSelecionarDriver.setEnabled(false);
							chckbxCarregarDriverLocal.setSelected(false);
							btSalvarDriver.setEnabled(false);
							chckbxDesabilitarMscapi.setSelected(false);
							// Unlike the confirmed branch above, this change is not saved here. It
							// reaches the file through windowClosed.
							props.setProperty("user.mscapi.off", "false");
						}
					}
				} catch (final Exception e1) {
					logger.error("Erro definir Driver:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro definir Driver:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Lets the user pick a driver library and puts its path into the field and the in-memory
		// props.
		btSelecionarDriver.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					// The chooser filters for the extensions so, dll and dylib and opens at the
					// platform's home directory.
					final FileSelector fileSelector = new FileSelector("Escolha o arquivo do driver do token ou leitora", "so|dll|dylib");
		            fileSelector.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory());
		            
		            FileSelector.ButtonResult returnValue = null;
		            FileSelector.Result fileResult = fileSelector.selectFile();
		            returnValue = fileResult.getButtonResult();
		            
					// Only an OK button with a non-null file changes the path. Any other result
					// shows a cancel notice and keeps the previous path.
					if ((returnValue == FileSelector.ButtonResult.OK) && (null != fileResult.getSelectedFile())) {
			            File selectedFile = fileResult.getSelectedFile();

						txtLocalDriver.setText(selectedFile.getAbsolutePath());

						props.setProperty("user.driver.file.path", txtLocalDriver.getText());
						
					} else {
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Ação cancelada pelo usuário", "Cancelado", JOptionPane.INFORMATION_MESSAGE);
					}
					
				} catch (final Exception e1) {
					logger.error("Erro ao buscar arquivo do driver:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao buscar arquivo do driver:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Stores the chosen driver as active. This turns off "user.neoid.on" and any
		// certificate-file configuration, and forces MSCAPI off.
		btSalvarDriver.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {

				// No path is selected, so only a warning is shown and nothing is changed.
				if (txtLocalDriver.getText().isEmpty()) {

					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Informe o arquivo de driver", "Carregar Driver",
							JOptionPane.WARNING_MESSAGE);

				} else {

					try {

							chckbxDesabilitarMscapi.setSelected(true);

							props.setProperty("user.mscapi.off", "true");

							if (isNeoIdEnabled()) {
								SignerDialog.showMessageDialog(instanceSignerConfigurations,
										"Ao configurar Driver, desabilitará o uso Exclusivo do SerproID",
										"Carregar Driver", JOptionPane.WARNING_MESSAGE);

								props.setProperty("user.neoid.on", "false");
								configSigner.setUseNeoId(false);
							}

							// Both the process-wide flag and the checkbox are checked. Unchecking
							// the box afterwards runs its listener, which may ask for confirmation
							// when a certificate path is shown.
							if (configSigner.isUseCertificateFile() || chckbxUsarCertificadoEmArquivo.isSelected()) {

								SignerDialog.showMessageDialog(instanceSignerConfigurations,
										"Ao configurar Driver, desabilitará o uso de certificado em arquivo",
										"Carregar Driver", JOptionPane.WARNING_MESSAGE);

								props.remove("user.certificate.file.word");
								props.remove("user.certificate.file.path");
								props.remove("user.certificate.file.status");
								chckbxUsarCertificadoEmArquivo.setSelected(false);
							}

							// The status key is written after the conflicting keys are cleared.
							// The path key was already set by the select button.
							props.setProperty("user.driver.path.status", "true");

							ConfigProperties.saveProps(props);

							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Configurações realizadas com sucesso!", "Carregar Driver",
									JOptionPane.INFORMATION_MESSAGE);

							sc.dispose();
						
					} catch (final Exception e1) {
						logger.error("Erro ao carregar arquivo de Driver" + e1.getMessage());
						SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
								"Erro ao carregar arquivo de Driver", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

	}

	/**
	 * True only when "user.neoid.on" is present and Boolean.parseBoolean accepts it, meaning
	 * "true" in any letter case. A missing key counts as disabled.
	 */
	private boolean isNeoIdEnabled() {
		String varNeoIdOn = props.getProperty("user.neoid.on");
		return (varNeoIdOn != null && Boolean.parseBoolean(varNeoIdOn)); 
	}


	/**
	 * Arquivo de configuração do assinador.<br>
	 * Se o arquivo não existe ele será criado.
	 */
	private void loadPropertiesFile() {
		// Fills props from the settings file. An empty file is created first if none exists.
		try {
			// Carrega as propriedades atuais
			props = new Properties();

			final File arqConf = new File(FULL_PATH_FOLDER_ASSINADOR.toString()); // arq de configurações do assinador

			// createNewFile fails with IOException when the folder itself does not exist. The
			// catch below only logs it, leaving props as the empty Properties created above.
			if (!arqConf.exists()) {
				// cria arquivo de configurações do assinador pois ele não existe
				arqConf.createNewFile();
			}

			// Properties.load reads the stream as ISO 8859-1 with escape sequences.
			// Try-with-resources closes the stream even if loading throws.
			try (final FileInputStream is = new FileInputStream(arqConf)) {
				props.load(is);
			}

		} catch (final IOException e1) {
			logger.error("Erro ao criar ou carregar arquivo de properties" + e1.getMessage());
			logger.error(e1.getMessage());
		}
	}

	public static boolean isOldInterface() {
		return oldInterface;
	}

	/**
	 * getInstance sets this on every call. The close handlers read it to decide whether to show
	 * NewToolsInterface again.
	 */
	public static void setOldInterface(final boolean oldInterface) {
		SignerConfigurations.oldInterface = oldInterface;
	}

	/**
	 * Returns the index of the saved theme within profiles. It falls back to 0 when the theme file
	 * is missing, empty, unreadable, or names no profile in the list.
	 */
	public int selectedTheme(final List<String> profiles) {

		final String themeFileDir = SerproSignerConfigurations.DEFAULT_THEME_FILE;
		final File themeFile = new File(themeFileDir);
		if (themeFile.exists()) {
			try {
				// The whole file is read, but only its first line, trimmed, names the theme.
				final List<String> allLines = Files.readAllLines(themeFile.toPath(), StandardCharsets.UTF_8);

				if (allLines.isEmpty() || allLines.get(0).trim().isEmpty()) {
					logger.warn("Arquivo de tema padrão está vazio, usando o primeiro perfil disponível");
					return 0;
				}

				final String result = allLines.get(0).trim();
				// Exact, case-sensitive match. For example, profiles [A, B, C] with first line " B
				// " trims to "B" and returns 1.
				for (int i = 0; i < profiles.size(); i++) {
					if (profiles.get(i).equals(result)) {
						return i;
					}
				}

				logger.warn("Tema salvo não encontrado entre os perfis disponíveis, usando o primeiro: " + result);
				// A saved name such as "D" that matches no profile selects index 0.
				return 0;

			} catch (final IOException e1) {
				logger.error("Erro selecionar Tema:" + e1.getMessage());
				return 0;
			}
		} else {
			return 0;
		}

	}
}
