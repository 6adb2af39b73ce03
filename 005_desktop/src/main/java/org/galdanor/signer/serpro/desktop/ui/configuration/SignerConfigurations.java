/*
 * Builds the tabbed settings dialog of the signer desktop app and keeps one shared Properties
 * object in step with what the user picks. The constructor loads the properties file under
 * user.home once. It fills each tab's widgets from that file's keys before it attaches their
 * listeners, so loading runs no handler. The handlers then edit props, mirror some choices into
 * the SerproSignerConfigurations singleton, and write the file through ConfigProperties.saveProps.
 * The file certificate, choose-at-signing, local driver and user.neoid.on modes push one another
 * out, and entering any of them sets user.mscapi.off to true. Disposing the dialog fires
 * windowClosed, which saves again, reapplies the settings through ReadConfig.doConfig, exits when
 * a change needs a restart, and otherwise shows NewToolsInterface again unless oldInterface is
 * set.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.ReadConfig;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.FocusTraversalOnArray;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.ProgressBar;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.utils.FontAdjustement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One dialog per process, reached only through getInstance. The private constructor builds every
 * tab and listener in one pass. Handlers added early read fields such as
 * chckbxUsarCertificadoEmArquivo, chckbxSomenteNeoid and chckbxCarregarDriverLocal, which are
 * assigned further down. This works because those handlers first run on user events, after
 * construction has finished.
 */
public class SignerConfigurations extends JDialog {

	private static final long serialVersionUID = -705065119423172863L;

	private static final String PATH_HOME_USER = System.getProperty("user.home");
	private static final String FOLDER_ASSINADOR = ".serpro";

	/**
	 * Despite its name this is the path of the properties file itself: user.home, then
	 * FOLDER_ASSINADOR, then signer_config.properties. loadPropertiesFile reads it, and it is
	 * public static so the same location can be named from other code.
	 */
	public static final Path FULL_PATH_FOLDER_ASSINADOR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR,
			"signer_config.properties");
	/**
	 * Holds only the folder, without the file name. It is written into user.lcr.cache.local when
	 * the LCR cache box is checked.
	 */
	private static final Path FULL_PATH_FOLDER_ASSINADOR_LCR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR);

	private JTextField txtE = new JTextField();
	private JTextField txtP = new JTextField();
	private JTextField txtUsuario = new JTextField();
	private JLabel lblUsuario = new JLabel("Usuário: ");
	private JLabel lblSenha = new JLabel("Senha: ");
	private JPasswordField pwdSenha = new JPasswordField();
	/**
	 * Shared mutable settings. The constructor fills it once, every handler edits it,
	 * ConfigureStamp receives the same object, and ConfigProperties.saveProps writes it to disk.
	 * Edits that skip a save stay in memory until the next save, which at the latest is the one in
	 * windowClosed.
	 */
	private Properties props;

	private JCheckBox chckbxUsarCacheLCR = new JCheckBox("Usar Cache de LCR");
	private JCheckBox chckbxDesabilitarMscapi = new JCheckBox("Desabilitar MSCAPI");
	private JCheckBox chckbxDesabilitarEstatisticas = new JCheckBox("Desabilitar Estatísticas");

	private JButton btnSalvarProxy = new JButton("Salvar/Atualizar");
	private JLabel lblE = new JLabel("Endereço (IP):");
	private JLabel lblP = new JLabel("Porta:");
	private JButton btnFecharProxy = new JButton("Testar e Gravar");
	private JCheckBox chkSalvarSenha;
	private JButton btnSelecionarArquivo;
	private JButton btFecharAbaCertificadoArquivo;
	private JCheckBox chckbxUsarCertificadoEmArquivo;
	private JPasswordField passCertField = new JPasswordField();
	private JTextField textLocalCertificado = new JTextField();

	private JCheckBox chckbxLogoffDoToken;
	private JCheckBox chckbxSomenteNeoid;
	private JCheckBox chckbxUsarPBAD;
	/**
	 * Set by the MSCAPI and token-logoff handlers and by the reset button, and read in
	 * windowClosed to show a restart notice and exit. No shown code sets it back to false.
	 */
	private boolean restart = false;

	/**
	 * Holds the runtime flags that several handlers update next to props: certificate file,
	 * choose-at-signing, selected token, neoid and mscapi. props only reaches the disk, while
	 * these flags change the running state at once.
	 */
	private SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

	/**
	 * Lazily created by getInstance and then reused, so the props loaded by the first construction
	 * stay in memory for the rest of the process.
	 */
	private static SignerConfigurations instanceSignerConfigurations = null;
	/**
	 * When false, closing or finishing the dialog makes NewToolsInterface visible again.
	 * getInstance overwrites it on every call.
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
	private JTabbedPane tabbedPane = new JTabbedPane(javax.swing.JTabbedPane.TOP);
	private JPanel proxyTab = new JPanel();
	private JPanel Acessibilidade = new JPanel();
	/**
	 * Its collecting flag is switched on and off by the statistics checkbox, in step with
	 * user.statistics.off.
	 */
	private Statistics instaSta = new Statistics();
	private static final Logger logger = LoggerFactory.getLogger(SignerConfigurations.class);

	/**
	 * Starts at 50 and accepts whole numbers from 1 to 10000 in steps of 1. The constructor
	 * overwrites the value from user.pdf.size when that key is present.
	 */
	private final JSpinner spinnerTamArquivos = new JSpinner(new SpinnerNumberModel(50, 1, 10000, 1));
	private final JLabel lblTamanhoDosArquivos = new JLabel("Tamanho Máximo");
	private final JPanel ntpTab = new JPanel();
	private final JLabel lblE_NTP = new JLabel("Endereço ou IP:");
	private final JCheckBox chckbxDesabilitarNTP = new JCheckBox("Desabilitar configuração NTP");
	private final JButton btnSalvarNTP = new JButton("Salvar/Atualizar");
	private final JTextField textField_NTP = new JTextField();

	/**
	 * Shows a "please wait" progress bar on its own thread while the dialog is built, then closes
	 * it. The dialog is built only on the first call, and the interface flag is refreshed on every
	 * call. The caller receives the same instance each time and must make it visible.
	 */
	public static SignerConfigurations getInstance(boolean parmOldInterfade) {
		ProgressBar pbConfigurations = new ProgressBar("Aguarde...");
		Thread trConfig = new Thread(pbConfigurations);
		trConfig.start();
		// Building the dialog happens only once, so later calls do not reload the properties file.
		// Changes made to that file by other code stay unseen until the process restarts.
		if (instanceSignerConfigurations == null) {
			instanceSignerConfigurations = new SignerConfigurations();
		}
		SignerConfigurations.setOldInterface(parmOldInterfade);
		// Disposes the bar and interrupts its thread once construction has returned, so the bar
		// lasts exactly as long as the build.
		pbConfigurations.dispose();
		trConfig.interrupt();
		return instanceSignerConfigurations;
	}

	/**
	 * Wires up the whole dialog. It loads props, sets the shared look, then builds the Proxy,
	 * advanced, certificate file, driver, theme, stamp, NTP, maintenance and (off Windows)
	 * accessibility tabs. Each control is set from its property before its listener is attached,
	 * and the listeners added last cover reset, proxy save and the driver tab.
	 */
	private SignerConfigurations() {
		setIconImage(Toolkit.getDefaultToolkit()
				.getImage(SignerConfigurations.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png")));

		setBackground(new Color(173, 216, 230));

		// Runs once the window is disposed, either by the close control (DISPOSE_ON_CLOSE) or by
		// the handlers that call sc.dispose(). That makes it the final save point for every edit
		// to props that was not yet written.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				try {
					// Writes pending edits, including the PBAD, LPA, debug and LCR-off choices,
					// which their own handlers never save.
					ConfigProperties.saveProps(props);
				} catch (IOException e1) {
					logger.error("Houve erro ao gravar no arquivo de propriedades: " + e1.getMessage());
					// On a failed write, a separate thread shows the warning and then ends the
					// process with System.exit(0). Meanwhile this handler goes on to doConfig and
					// the later steps.
					Thread th = new Thread(new Runnable() {

						@Override
						public void run() {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"ATENÇÃO! \nHouve erro ao gravar no arquivo de propriedades \n"
											+ "Execute novamente o Assinador ",
									"Aviso", JOptionPane.WARNING_MESSAGE);

							System.exit(0);

						}
					});
					th.start();

				}
				// Reapplies the settings after the save, so the running app picks up what was just
				// written.
				ReadConfig.doConfig();
				// A pending restart shows its notice on a new thread and then exits. The
				// NewToolsInterface step below still runs first on this thread.
				if (restart) {
					Thread th = new Thread(new Runnable() {

						@Override
						public void run() {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"ATENÇÃO! \nSerá preciso reiniciar o aplicativo para que as mudanças seja efetivadas \n"
											+ "Execute novamente o Assinador ",
									"Aviso", JOptionPane.WARNING_MESSAGE);
							System.exit(0);
						}
					});
					th.start();
				}
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});
		// Must run before any widget setup below, because every getProperty call reads the props
		// that this loads.
		loadPropertiesFile();
		final SignerConfigurations sc = this;
		setTitle("Configurações do Assinador");
		// Dispose rather than hide, so the window listener's windowClosed fires each time the
		// dialog closes.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		setBounds(15, 115, 743, 315);
		setLocationRelativeTo(null);
		setLocationByPlatform(true);
		// These UIManager defaults are process-wide. Option panes and panels created anywhere
		// after this point get the same background.
		UIManager.put("OptionPane.background", new Color(173, 216, 230));
		UIManager.put("Panel.background", new Color(173, 216, 230));

		tabbedPane.setBackground(new Color(173, 216, 230));
		tabbedPane.setToolTipText("");
		getContentPane().add(tabbedPane);

		proxyTab.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("Proxy", null, proxyTab, "Configurar Proxy");

		lblE.setForeground(new Color(0, 0, 51));
		lblE.setToolTipText("Digite o endereço ou ip do proxy");
		txtE.setBackground(Color.WHITE);
		txtE.setToolTipText("Preencha com o endereço do servidor proxy ou número do IP");
		txtE.setColumns(10);
		txtP.setToolTipText("Digite o número da porta do proxy");
		txtP.setColumns(10);
		txtUsuario.setToolTipText("Digite o nome do usuário para o proxy");
		txtUsuario.setColumns(10);
		pwdSenha.setToolTipText("Digite a senha ");
		btnSalvarProxy.setFont(new Font("Ubuntu", Font.BOLD, 15));

		btnSalvarProxy.setToolTipText("Clique para Salvar ou Atualizar os dados");
		btnSalvarProxy.setBackground(new Color(51, 153, 255));
		btnSalvarProxy.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		// getProperty returns null for a missing key, and setText(null) then leaves the field
		// empty.
		txtE.setText(props.getProperty("proxy.endereco"));
		txtP.setText(props.getProperty("proxy.porta"));
		txtUsuario.setText(props.getProperty("proxy.usuario"));
		String proxySenha = props.getProperty("proxy.senha");
		// The proxy password is stored as Base64 of its UTF-8 bytes, the same encoding
		// btnSalvarProxy uses when saving. It is decoded back to plain text for the field.
		if (proxySenha != null) {
			byte[] varBytes = Base64Utils.base64Decode(proxySenha);
			String strproxySenha = new String(varBytes, StandardCharsets.UTF_8);

			proxySenha = strproxySenha;
		}

		pwdSenha.setText(proxySenha);

		btnFecharProxy.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btnFecharProxy.setToolTipText("Clique para testar a configuração e Gravar");
		btnFecharProxy.setBackground(new Color(51, 153, 255));
		btnFecharProxy.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		// Saves only the address and port, then closes the dialog. Unlike btnSalvarProxy, it
		// leaves proxy.usuario and proxy.senha untouched.
		btnFecharProxy.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				try {

					String varEndereco = txtE.getText();
					String varPorta = txtP.getText();

					// Both the address and the port must be non-empty. If either is blank, the
					// warning returns early and keeps the dialog open.
					if ((varEndereco == null || varEndereco.isEmpty()) || (varPorta == null || varPorta.isEmpty())) {
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Forneça ao menos as informações de proxy (endereço e porta) ou desabilite o mesmo!",
								"Aviso",
								JOptionPane.WARNING_MESSAGE);
						txtE.requestFocus();
						return;
					} else {

						props.setProperty("proxy.endereco", varEndereco);
						props.setProperty("proxy.porta", varPorta);

						ConfigProperties.saveProps(props);

					}
				} catch (Throwable e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());

					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(), "Erro",
							JOptionPane.ERROR_MESSAGE);
				}
				// Reached after a successful save and after a caught error alike. A failed write
				// therefore still closes the dialog, and windowClosed tries the save again.
				sc.dispose();
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}

			}
		});

		// Every MouseAdapter pair in this constructor calls the dialog's own setCursor, not the
		// control's. The hand cursor shows over the whole window while the pointer is on the
		// control and is reset when it leaves.
		btnFecharProxy.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Only a non-empty value is parsed. Boolean.parseBoolean treats anything other than "true"
		// (any case) as false.
		String varProxyOff = props.getProperty("user.proxy.off");
		final JCheckBox chckbxDesabilitarProxy = new JCheckBox("Desabilitar Proxy");
		chckbxDesabilitarProxy.setForeground(new Color(0, 0, 51));
		chckbxDesabilitarProxy.setBackground(new Color(173, 216, 230));
		if (varProxyOff != null && !varProxyOff.isEmpty()) {
			boolean noProxy = Boolean.parseBoolean(varProxyOff);
			chckbxDesabilitarProxy.setSelected(noProxy);
			// Runs before the item listener is attached, so it clears the fields and the in-memory
			// keys without saving and without running the listener.
			if (noProxy) {
				disableProxy();
			}
		}

		chckbxDesabilitarProxy.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Checking calls disableProxy, which drops the four proxy keys and sets user.proxy.off to
		// true. Unchecking enables the fields again but leaves them empty, because the values were
		// already removed. Both branches save right away.
		chckbxDesabilitarProxy.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				try {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						disableProxy();
					} else {
						txtE.setEnabled(true);
						txtP.setEnabled(true);
						txtUsuario.setEnabled(true);
						pwdSenha.setEnabled(true);
						btnSalvarProxy.setEnabled(true);
						txtE.requestFocus();
						// Only the flag is reset here. The address and port come back only through
						// a later save from one of the proxy buttons.
						props.setProperty("user.proxy.off", "false");

					}

					ConfigProperties.saveProps(props);
				} catch (Throwable e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(), "Erro",
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		// Horizontal layout: labels sit in a right-aligned column, with address and port on one
		// row, user and password on the next, then the checkbox and the two buttons. The fixed
		// gaps are in pixels.
		javax.swing.GroupLayout gl_proxyTab = new javax.swing.GroupLayout(proxyTab);
		gl_proxyTab.setHorizontalGroup(gl_proxyTab.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(gl_proxyTab.createSequentialGroup().addContainerGap().addGroup(
						gl_proxyTab.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
								.addComponent(lblUsuario).addComponent(lblE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(gl_proxyTab
								.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(gl_proxyTab
										.createSequentialGroup().addComponent(chckbxDesabilitarProxy).addContainerGap())
								.addGroup(gl_proxyTab.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
										.addGroup(gl_proxyTab.createSequentialGroup()
												.addComponent(txtUsuario, javax.swing.GroupLayout.DEFAULT_SIZE, 197,
														Short.MAX_VALUE)
												.addGap(44).addComponent(lblSenha)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(pwdSenha, javax.swing.GroupLayout.PREFERRED_SIZE, 143,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addGap(164))
										.addGroup(gl_proxyTab.createSequentialGroup()
												.addGroup(gl_proxyTab.createParallelGroup(
														javax.swing.GroupLayout.Alignment.TRAILING)
														.addGroup(gl_proxyTab.createSequentialGroup()
																.addComponent(btnSalvarProxy,
																		javax.swing.GroupLayout.DEFAULT_SIZE, 178,
																		Short.MAX_VALUE)
																.addGap(137).addComponent(btnFecharProxy,
																		javax.swing.GroupLayout.PREFERRED_SIZE, 136,
																		javax.swing.GroupLayout.PREFERRED_SIZE))
														.addComponent(txtE, javax.swing.GroupLayout.DEFAULT_SIZE, 451,
																Short.MAX_VALUE))
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(lblP).addPreferredGap(
														javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(txtP, javax.swing.GroupLayout.PREFERRED_SIZE, 76,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addGap(13))))));

		lblSenha.setForeground(new Color(0, 0, 51));
		lblP.setForeground(new Color(0, 0, 51));
		lblUsuario.setForeground(new Color(0, 0, 51));
		gl_proxyTab.setVerticalGroup(gl_proxyTab
				.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING).addGroup(gl_proxyTab
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(gl_proxyTab.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(gl_proxyTab.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(txtP, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(txtE, javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(lblP))
								.addComponent(lblE))
						.addGap(15)
						.addGroup(gl_proxyTab.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(lblUsuario).addComponent(lblSenha)
								.addComponent(pwdSenha, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(txtUsuario, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE))
						.addGap(12).addComponent(chckbxDesabilitarProxy)
						.addGap(18)
						.addGroup(gl_proxyTab
								.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
								.addComponent(btnSalvarProxy, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(btnFecharProxy, javax.swing.GroupLayout.DEFAULT_SIZE, 25,
										Short.MAX_VALUE))
						.addGap(106)));
		proxyTab.setLayout(gl_proxyTab);
		// The Tab key moves through the fields in the order listed here, ending on the two
		// buttons.
		proxyTab.setFocusTraversalPolicy(new FocusTraversalOnArray(
				new Component[] { txtE, txtP, txtUsuario, pwdSenha, btnSalvarProxy, btnFecharProxy }));

		JPanel ConfigAvancadas = new JPanel();
		ConfigAvancadas.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("Configurações Avançadas", null, ConfigAvancadas, "Outras configurações");

		// A missing or empty user.lcr.cache leaves the box unchecked.
		String varLCR = props.getProperty("user.lcr.cache");
		chckbxUsarCacheLCR.setForeground(new Color(0, 0, 51));
		chckbxUsarCacheLCR.setBackground(new Color(173, 216, 230));
		chckbxUsarCacheLCR.setToolTipText("Marque essa opção para usar cache local de LCR");
		if (varLCR != null && !varLCR.isEmpty()) {
			chckbxUsarCacheLCR.setSelected(Boolean.parseBoolean(varLCR));
		}

		// Checking stores true together with the LCR folder path. Unchecking stores only false and
		// keeps the old path key. Both save at once.
		chckbxUsarCacheLCR.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				try {

					if (e.getStateChange() == ItemEvent.SELECTED) {
						props.setProperty("user.lcr.cache", "true");
						props.setProperty("user.lcr.cache.local", FULL_PATH_FOLDER_ASSINADOR_LCR.toString());
					} else {
						props.setProperty("user.lcr.cache", "false");
					}

					ConfigProperties.saveProps(props);
				} catch (Throwable e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(), "Erro",
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		chckbxUsarCacheLCR.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		// Integer.valueOf throws NumberFormatException for a stored value that is not a whole
		// number, and that exception escapes the constructor.
		String varPDFSize = props.getProperty("user.pdf.size");
		if (varPDFSize != null && !varPDFSize.isEmpty()) {
			spinnerTamArquivos.setValue(Integer.valueOf(varPDFSize));

		}

		JButton btnFecharAvancadas = new JButton("Salvar e Fechar");
		btnFecharAvancadas.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btnFecharAvancadas.setBackground(new Color(51, 153, 255));
		btnFecharAvancadas.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));

		// Copies the spinner value into user.pdf.size and saves. Only IOException is caught, and
		// the dialog closes in both cases.
		btnFecharAvancadas.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				try {

					props.setProperty("user.pdf.size",
							spinnerTamArquivos.getModel().getValue().toString());

					ConfigProperties.saveProps(props);
				}

				catch (IOException e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(), "Erro",
							JOptionPane.ERROR_MESSAGE);
				}
				sc.dispose();

			}
		});

		btnFecharAvancadas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		String varMSCAPI = props.getProperty("user.mscapi.off");
		chckbxDesabilitarMscapi.setForeground(new Color(0, 0, 51));
		chckbxDesabilitarMscapi.setBackground(new Color(173, 216, 230));
		
		chckbxDesabilitarMscapi.setToolTipText("Clique nesta opção para desabilitar o uso do MSCAPI");
		// The match on "indows" works whether or not the first letter of os.name is capitalised.
		// Elsewhere the box stays disabled, so only code can change it.
		String varSO = System.getProperty("os.name");
		chckbxDesabilitarMscapi.setEnabled(false);
		if (varSO.contains("indows")) {
			chckbxDesabilitarMscapi.setEnabled(true);
			chckbxDesabilitarMscapi.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			});
		}
		// The stored state is applied after the OS check, so a disabled box can still show as
		// checked.
		if (varMSCAPI != null && !varMSCAPI.isEmpty()) {
			chckbxDesabilitarMscapi.setSelected(Boolean.parseBoolean(varMSCAPI));
		}

		// This listener also runs when other handlers call setSelected on this box and the state
		// changes. Each such change sets restart and saves, even on a system where the box is
		// disabled.
		chckbxDesabilitarMscapi.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				try {

					// Checking always stores true. Unchecking is refused while a certificate file,
					// the neoid-only box or a local driver is selected.
					if (chckbxDesabilitarMscapi.isSelected()) {
						props.setProperty("user.mscapi.off", "true");
						
					} else {
						if (chckbxUsarCertificadoEmArquivo.isSelected()) {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Você configurou um certificado armazenado em arquivo!\n"
											+ " não é possível reabilitar o MSCAPI enquanto houver essa configuração!",
									"Desabilitar/Habilitar MSCAPI", JOptionPane.ERROR_MESSAGE);
							// Checking the box again from inside its own listener runs the
							// listener once more, on the selected branch. That writes "true", sets
							// restart and saves before the outer call finishes.
							chckbxDesabilitarMscapi.setSelected(true);
						} else if (chckbxSomenteNeoid.isSelected()) {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"A opção Somente NeoID está marcada!\n"
											+ " não é possível reabilitar o MSCAPI enquanto houver essa configuração!",
									"Desabilitar/Habilitar MSCAPI", JOptionPane.ERROR_MESSAGE);
							chckbxDesabilitarMscapi.setSelected(true);
						} else if (chckbxCarregarDriverLocal.isSelected()) {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"A opção Carregar Driver Local está marcada!\n"
											+ " não é possível reabilitar o MSCAPI enquanto houver essa configuração!",
									"Desabilitar/Habilitar MSCAPI", JOptionPane.ERROR_MESSAGE);
							chckbxDesabilitarMscapi.setSelected(true);
						}	else {
							props.setProperty("user.mscapi.off", "false");
						}
					}
					// Set on every path, including a refused uncheck, so any change here ends in a
					// restart when the dialog closes.
					restart = true;
					ConfigProperties.saveProps(props);
				} catch (Throwable e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(), "Erro",
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		String varEstatisticas = props.getProperty("user.statistics.off");
		chckbxDesabilitarEstatisticas.setForeground(new Color(0, 0, 51));
		chckbxDesabilitarEstatisticas.setBackground(new Color(173, 216, 230));
		chckbxDesabilitarEstatisticas.setToolTipText("Clique nesta opção para desabilitar o envio de estatísticas de uso");
		if (varEstatisticas != null && !varEstatisticas.isEmpty()) {
			chckbxDesabilitarEstatisticas.setSelected(Boolean.parseBoolean(varEstatisticas));
		}

		chckbxDesabilitarEstatisticas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Checking asks for confirmation. Unchecking stores false and turns collection back on
		// without asking. Both paths end in the save below.
		chckbxDesabilitarEstatisticas.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				try {

					if (chckbxDesabilitarEstatisticas.isSelected()) {
						Runnable th = new Runnable() {

							@Override
							public void run() {

								int result = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
										"A não coleta de estatísticas, além de prejudicar futuras evoluções do produto, pode impedir o suporte do produto em caso de problemas.\nDeseja realmente confirmar esta opção",
										"Confirmar ação", JOptionPane.YES_NO_OPTION);

								// With YES_NO_OPTION, 1 is the No answer: it unchecks the box,
								// which runs the listener again and re-enables collection. Yes (0)
								// or closing the dialog (-1) takes the else branch and turns
								// collection off.
								if (result == 1) {
									chckbxDesabilitarEstatisticas.setSelected(false);
									props.setProperty("user.statistics.off", "false");
									instaSta.setCollecting(true);
								} else {
									props.setProperty("user.statistics.off", "true");
									instaSta.setCollecting(false);
								}
							}
						};
						// run() is called directly, not on a thread, so the confirm dialog blocks
						// here. Its answer is in props before the save below.
						th.run();
					} else {
						props.setProperty("user.statistics.off", "false");
						instaSta.setCollecting(true);
					}

					ConfigProperties.saveProps(props);
				} catch (Throwable e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(), "Erro",
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		// Loaded before the listener is attached, so the initial state asks nothing.
		final String varLogoffDoToken = props.getProperty("user.logoff.token");
		chckbxLogoffDoToken = new JCheckBox("LogOff do Token");
		chckbxLogoffDoToken.setForeground(new Color(0, 0, 51));
		chckbxLogoffDoToken.setToolTipText("Clique nesta opção para setar LogOff do Token para cada assinatura");
		chckbxLogoffDoToken.setBackground(new Color(173, 216, 230));
		if (varLogoffDoToken != null && !varLogoffDoToken.isEmpty()) {
			chckbxLogoffDoToken.setSelected(Boolean.parseBoolean(varLogoffDoToken));
		}

		chckbxLogoffDoToken.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		chckbxLogoffDoToken.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				try {

					if (chckbxLogoffDoToken.isSelected()) {
						// The checks and the confirm run on a new thread. The code after
						// th.start() sets restart and saves before the user answers, so the
						// user.logoff.token=true written on that thread reaches disk at a later
						// save, such as windowClosed's.
						Thread th = new Thread(new Runnable() {

							@Override
							public void run() {
								// Token logoff is refused while a certificate file or the
								// neoid-only mode is selected. The box is unchecked again, which
								// runs this listener's else branch and stores false.
								if (chckbxUsarCertificadoEmArquivo.isSelected()) {
									SignerDialog.showMessageDialog(instanceSignerConfigurations,
											"Você configurou um certificado armazenado em arquivo!\n"
													+ "A opção LogOff não é válida enquanto houver essa configuração!",
											"LogOff Token", JOptionPane.ERROR_MESSAGE);
									chckbxLogoffDoToken.setSelected(false);
								} else if (chckbxSomenteNeoid.isSelected()) {
									SignerDialog.showMessageDialog(instanceSignerConfigurations,
											"Você configurou a opção de usar somente NeoID!\n"
													+ "A opção LogOff não é válida enquanto houver essa configuração!",
											"LogOff Token", JOptionPane.ERROR_MESSAGE);
									chckbxLogoffDoToken.setSelected(false);
								} else {
									int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
											"Ao marcar essa opção será pedida a senha do Token a cada assinatura, não é aconselhável caso venha a utilizar a função de Assinatura de arquivos em Lote!",
											"AVISO", JOptionPane.OK_CANCEL_OPTION);
									// With OK_CANCEL_OPTION only OK (0) stores true. Cancel (2)
									// and closing the dialog (-1) uncheck the box.
									if (op == 0) {
										props.setProperty("user.logoff.token", "true");
									} else {
										chckbxLogoffDoToken.setSelected(false);
									}
								}
							}
						});
						th.start();

					} else {
						props.setProperty("user.logoff.token", "false");

					}
					// Set even when the box is being unchecked, or when the thread above later
					// refuses the change.
					restart = true;
					ConfigProperties.saveProps(props);
				} catch (Throwable ex1) {
					logger.error("Erro ao setar LogOFF do token: " + ex1.getMessage());
					SignerDialog.showMessageDialog(null, "Erro", ex1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// A present, non-empty user.neoid.on restores the checkbox without running the listener
		// below.
		String varSomenteNeoid = props.getProperty("user.neoid.on");
		chckbxSomenteNeoid = new JCheckBox("Somente NeoID");
		chckbxSomenteNeoid.setForeground(new Color(0, 0, 51));
		chckbxSomenteNeoid.setToolTipText("Clique nesta opção para usar somente o NeoID");
		

		chckbxSomenteNeoid.setBackground(new Color(173, 216, 230));
		if (varSomenteNeoid != null && !varSomenteNeoid.isEmpty()) {
			chckbxSomenteNeoid.setSelected(Boolean.parseBoolean(varSomenteNeoid));
		}

		chckbxSomenteNeoid.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Checking moves the decision to a thread that may remove the file certificate or driver
		// settings. Unchecking runs here at once. Either way the save below runs straight away, so
		// changes made on the thread reach disk through the saves that their own setSelected calls
		// cause, or at close.
		chckbxSomenteNeoid.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				try {

					if (chckbxSomenteNeoid.isSelected()) {
						Thread th = new Thread(new Runnable() {

							@Override
							public void run() {
								// The file-certificate case is detected both from the runtime
								// flags in configSigner and from the two certificate checkboxes,
								// so a flag set elsewhere also triggers the confirm.
								if (configSigner.isUseCertificateFile() || chckbxUsarCertificadoEmArquivo.isSelected()
										|| configSigner.isChooseFileCertificate()
										|| chckbxSelecionarAoAssinar.isSelected()) {
									int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
											"Você havia configurado um certificado em arquivo que será desabilitado, confirma ? ",
											"Somente NeoID", JOptionPane.OK_CANCEL_OPTION);
									// On OK the certificate-file and choose-at-signing settings
									// are removed in props, in the checkboxes and in configSigner.
									// MSCAPI is marked off, neoid is switched on and token logoff
									// is dropped, because logoff is refused in neoid mode.
									if (op == 0) {
										props.remove("user.certificate.file.word");
										props.remove("user.certificate.file.path");
										props.remove("user.certificate.file.status");
										chckbxUsarCertificadoEmArquivo.setSelected(false);
										configSigner.setUseCertificateFile(false);
										props.remove("user.certificate.file.choose");
										configSigner.setChooseFileCertificate(false);
										chckbxSelecionarAoAssinar.setSelected(false);
										props.setProperty("user.mscapi.off", "true");
										props.setProperty("user.neoid.on", "true");
										chckbxLogoffDoToken.setSelected(false);
										props.remove("user.logoff.token");

									} else {
										chckbxSomenteNeoid.setSelected(false);
									}
								} else if(chckbxCarregarDriverLocal.isSelected()) {
									int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
											"Você havia configurado para carregar um driver local, que será desabilitado, confirma ? ",
											"Somente NeoID", JOptionPane.OK_CANCEL_OPTION);
									if (op == 0) {
										props.remove("user.driver.file.path");
										props.remove("user.driver.path.status");
										chckbxCarregarDriverLocal.setSelected(false);
										configSigner.setSelectedToken(false);
										props.setProperty("user.mscapi.off", "true");
										props.setProperty("user.neoid.on", "true");
										chckbxDesabilitarMscapi.setSelected(true);
										chckbxLogoffDoToken.setSelected(false);
										props.remove("user.logoff.token");

									} else {
										chckbxSomenteNeoid.setSelected(false);
									}	
								} else {
									props.setProperty("user.mscapi.off", "true");
									chckbxDesabilitarMscapi.setSelected(true);
									props.setProperty("user.neoid.on", "true");
									chckbxLogoffDoToken.setSelected(false);
									props.remove("user.logoff.token");
								}
							}
						});
						th.start();

					} else {

						// When another mode that needs MSCAPI off is still selected, only the
						// neoid key is removed and MSCAPI stays off.
						if (chckbxCarregarDriverLocal.isSelected() || chckbxUsarCertificadoEmArquivo.isSelected()
								|| chckbxSelecionarAoAssinar.isSelected()) {
							props.remove("user.neoid.on");
						} else {
							// When the MSCAPI box was checked, unchecking it runs its listener,
							// which writes user.mscapi.off=false and saves. The key then ends as
							// false rather than missing.
							props.remove("user.mscapi.off");
							chckbxDesabilitarMscapi.setSelected(false);
							configSigner.setMsCAPIOff(false);
							props.remove("user.neoid.on");
							configSigner.setUseNeoId(false);
						}

					}
					ConfigProperties.saveProps(props);
				} catch (Throwable ex1) {
					logger.error("Erro ao setar somente NeoId" + ex1.getMessage());
					SignerDialog.showMessageDialog(null, "Erro", "Erro ao setar somente NeoId" + ex1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		final String varPBAD = props.getProperty("user.pbad.on");
		chckbxUsarPBAD = new JCheckBox("Usar PDF PBAD (Sempre que possível)");
		chckbxUsarPBAD.setForeground(new Color(0, 0, 51));
		chckbxUsarPBAD.setToolTipText(
				"Clique nesta opção para que documentos produzidos em versões iguais ou superiores a 1.5 utilize o padrão PBAD");
		chckbxUsarPBAD.setBackground(new Color(173, 216, 230));
		// The length > 1 test skips one-character values, which Boolean.parseBoolean would read as
		// false anyway.
		if (varPBAD != null && !varPBAD.isEmpty() && varPBAD.length() > 1) {
			chckbxUsarPBAD.setSelected(Boolean.parseBoolean(varPBAD));
		}
		chckbxUsarPBAD.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Updates props only and does not save. The value reaches disk at the next save, at the
		// latest in windowClosed.
		chckbxUsarPBAD.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				if (e.getStateChange() == ItemEvent.SELECTED) {
					props.setProperty("user.pbad.on", "true");
				} else {
					props.setProperty("user.pbad.on", "false");
				}

			}
		});
		final String varLpaOnline = props.getProperty("user.lpa.online");
		final JCheckBox chckbxLpaOnline = new JCheckBox("LPA Online ");
		chckbxLpaOnline.setForeground(new Color(0, 0, 51));
		chckbxLpaOnline.setToolTipText("Marque essa opção para definir a busca de LPA como online apenas ");
		chckbxLpaOnline.setBackground(new Color(173, 216, 230));
		if (varLpaOnline != null && !varLpaOnline.isEmpty() && varLpaOnline.length() > 1) {
			chckbxLpaOnline.setSelected(Boolean.parseBoolean(varLpaOnline));
		}

		// Like PBAD, this changes only the in-memory key and leaves the write to a later save.
		chckbxLpaOnline.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				if (e.getStateChange() == ItemEvent.SELECTED) {
					props.setProperty("user.lpa.online", "true");
				} else {
					props.setProperty("user.lpa.online", "false");
				}

			}
		});

		chckbxLpaOnline.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		final JCheckBox chckbxDebugON = new JCheckBox("Modo Debug");
		chckbxDebugON.setForeground(new Color(0, 0, 51));
		chckbxDebugON.setVerticalAlignment(SwingConstants.TOP);
		final String varDebugON = props.getProperty("user.debug.on");
		chckbxDebugON.setToolTipText("Marque essa opção para gerar logs em modo Debug");
		chckbxDebugON.setBackground(new Color(173, 216, 230));
		if (varDebugON != null && !varDebugON.isEmpty() && varDebugON.length() > 1) {
			chckbxDebugON.setSelected(Boolean.parseBoolean(varDebugON));
		}

		chckbxDebugON.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		chckbxDebugON.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				// Changes the log4j root level at once for the running process. The key keeps that
				// choice for later runs once props is saved.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					props.setProperty("user.debug.on", "true");
					LogManager.getRootLogger().setLevel(Level.DEBUG);
				} else {
					props.setProperty("user.debug.on", "false");
					LogManager.getRootLogger().setLevel(Level.INFO);
				}

			}
		});

		final JCheckBox chckbxLcrOff = new JCheckBox("LCR Off");
		chckbxLcrOff.setForeground(new Color(0, 0, 51));
		chckbxLcrOff.setToolTipText("Marque essa opção para desativar a validação de LCR!! ");
		chckbxLcrOff.setBackground(new Color(173, 216, 230));
		final String varLcrOff = props.getProperty("user.lcr.off");
		if (varLcrOff != null && !varLcrOff.isEmpty() && varLcrOff.length() > 1) {
			chckbxLcrOff.setSelected(Boolean.parseBoolean(varLcrOff));
		}

		chckbxLcrOff.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		// Checking asks for confirmation on a new thread, and unchecking stores false. Neither
		// branch saves, so the result is written at the next save.
		chckbxLcrOff.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				if (e.getStateChange() == ItemEvent.SELECTED) {
					Thread th = new Thread(new Runnable() {

						@Override
						public void run() {
							int result = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
									"Ao desativar a validação de LCR para Assinaturas está assumindo que \n  seu certificado não está revogado.\nassumindo a inteira responsabilidade sobre isso! \nDeseja realmente confirmar esta opção ?",
									"Confirmar ação", JOptionPane.YES_NO_OPTION);

							// With YES_NO_OPTION, No (1) unchecks the box, which runs this
							// listener again and stores false. Yes (0) and closing the dialog (-1)
							// both store true.
							if (result == 1) {
								chckbxLcrOff.setSelected(false);
								props.setProperty("user.lcr.off", "false");
							} else {
								props.setProperty("user.lcr.off", "true");
							}
						}
					});
					th.start();
				} else {
					props.setProperty("user.lcr.off", "false");
				}
			}
		});

		// Three columns of checkboxes, with the size label, spinner and close button on the right.
		// LCR off sits alone on the left column's bottom row. The fixed numbers are pixel gaps and
		// widths.
		javax.swing.GroupLayout gl_ConfigAvancadas = new javax.swing.GroupLayout(ConfigAvancadas);
		gl_ConfigAvancadas
				.setHorizontalGroup(gl_ConfigAvancadas.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(gl_ConfigAvancadas.createSequentialGroup().addContainerGap().addGroup(
								gl_ConfigAvancadas.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addGroup(gl_ConfigAvancadas.createSequentialGroup().addGroup(gl_ConfigAvancadas
												.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(chckbxUsarCacheLCR).addComponent(chckbxLogoffDoToken)
												.addComponent(chckbxLpaOnline))
												.addGroup(gl_ConfigAvancadas
														.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(gl_ConfigAvancadas.createSequentialGroup()
																.addGap(18).addGroup(gl_ConfigAvancadas
																		.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																		.addComponent(chckbxDesabilitarEstatisticas)
																		.addComponent(chckbxDebugON,
																				GroupLayout.PREFERRED_SIZE, 129,
																				GroupLayout.PREFERRED_SIZE)))
														.addGroup(gl_ConfigAvancadas.createSequentialGroup().addGap(20)
																.addGroup(gl_ConfigAvancadas
																		.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																		.addGroup(gl_ConfigAvancadas
																				.createSequentialGroup()
																				.addComponent(chckbxDesabilitarMscapi)
																				.addGap(26).addComponent(chckbxUsarPBAD,
																						GroupLayout.PREFERRED_SIZE, 294,
																						GroupLayout.PREFERRED_SIZE))
																		.addGroup(gl_ConfigAvancadas
																				.createSequentialGroup()
																				.addComponent(chckbxSomenteNeoid)
																				.addGap(65)
																				.addComponent(lblTamanhoDosArquivos)
																				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																				.addGroup(gl_ConfigAvancadas
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.LEADING)
																						.addComponent(
																								btnFecharAvancadas,
																								GroupLayout.PREFERRED_SIZE,
																								132,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								spinnerTamArquivos,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)))))))
										.addComponent(chckbxLcrOff, GroupLayout.PREFERRED_SIZE, 91,
												GroupLayout.PREFERRED_SIZE))
								.addContainerGap(72, Short.MAX_VALUE)));

		lblTamanhoDosArquivos.setForeground(new Color(0, 0, 51));
		spinnerTamArquivos.setForeground(new Color(0, 0, 51));
		gl_ConfigAvancadas.setVerticalGroup(gl_ConfigAvancadas
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(gl_ConfigAvancadas.createSequentialGroup()
						.addGap(21)
						.addGroup(gl_ConfigAvancadas.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(chckbxUsarCacheLCR).addComponent(chckbxDesabilitarMscapi)
								.addComponent(chckbxUsarPBAD))
						.addGap(18)
						.addGroup(gl_ConfigAvancadas.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(gl_ConfigAvancadas.createSequentialGroup()
								.addGroup(gl_ConfigAvancadas
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(chckbxLogoffDoToken).addComponent(chckbxSomenteNeoid))
								.addGap(18)
								.addGroup(gl_ConfigAvancadas
										.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(chckbxLpaOnline).addComponent(chckbxDebugON))
								.addGap(18)
								.addGroup(gl_ConfigAvancadas
										.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE, false).addComponent(chckbxLcrOff).addComponent(chckbxDesabilitarEstatisticas))
								.addGap(4))
								.addGroup(gl_ConfigAvancadas.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(lblTamanhoDosArquivos).addComponent(spinnerTamArquivos, GroupLayout.DEFAULT_SIZE, 36, Short.MAX_VALUE)))						
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnFecharAvancadas, javax.swing.GroupLayout.PREFERRED_SIZE, 36,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(40)));
		lblTamanhoDosArquivos.setBackground(new Color(173, 216, 230));
		lblTamanhoDosArquivos.setToolTipText("Definir o tamanho máximo do arquivo a ser assinado");
		ConfigAvancadas.setLayout(gl_ConfigAvancadas);
		// Tab order on this tab covers only the LCR cache box, the MSCAPI box and the close
		// button. The other controls are left out of the cycle.
		ConfigAvancadas.setFocusTraversalPolicy(new FocusTraversalOnArray(
				new Component[] { chckbxUsarCacheLCR, chckbxDesabilitarMscapi, btnFecharAvancadas }));
		JPanel CertificadoArquivo = new JPanel();
		CertificadoArquivo.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("Certificado em Arquivo", null, CertificadoArquivo, "Configurar certificado armazenado em arquivo");

		btFecharAbaCertificadoArquivo = new JButton("Salvar");
		btFecharAbaCertificadoArquivo.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btFecharAbaCertificadoArquivo.setBackground(new Color(51, 153, 255));
		btFecharAbaCertificadoArquivo.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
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

		// Enabled only when the file certificate option is active, either from the stored status
		// below or from the file checkbox's listener.
		chkSalvarSenha = new JCheckBox("Salvar Senha");
		chkSalvarSenha.setForeground(new Color(0, 0, 51));
		chkSalvarSenha.setEnabled(false);
		chkSalvarSenha.setToolTipText("Marque essa opção para salvar a senha localmente. Não irá pedir para assinar.");
		chkSalvarSenha.setBackground(new Color(173, 216, 230));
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

		// Replaces the instance created in the field initialiser. Only this new field is placed in
		// the layout and used by the handlers.
		textLocalCertificado = new JTextField();
		textLocalCertificado.setBackground(new Color(204, 204, 255));
		textLocalCertificado.setEditable(false);
		textLocalCertificado.setColumns(10);

		chckbxUsarCertificadoEmArquivo = new JCheckBox("Definir um certificado em arquivo");
		chckbxUsarCertificadoEmArquivo.setForeground(new Color(0, 0, 51));
		chckbxUsarCertificadoEmArquivo.setBackground(new Color(173, 216, 230));
		// Runs for any non-empty status, including "false": it fills the path, enables the file
		// and save-password controls and blocks the choose-at-signing box.
		String varUsarCertificado = props.getProperty("user.certificate.file.status");
		if (varUsarCertificado != null && !varUsarCertificado.isEmpty()) {
			chckbxUsarCertificadoEmArquivo.setSelected(Boolean.parseBoolean(varUsarCertificado));

			String varPath = props.getProperty("user.certificate.file.path");
			textLocalCertificado.setText(varPath);
			String varWord = props.getProperty("user.certificate.file.word");
			btnSelecionarArquivo.setEnabled(true);
			chkSalvarSenha.setEnabled(true);
			chckbxSelecionarAoAssinar.setEnabled(false);
			// A stored password is decoded from Base64 (UTF-8) back into the field. The file
			// button is then disabled, so changing the file means unchecking and rechecking the
			// option.
			if (varWord != null && !varWord.isEmpty()) {
				byte[] varBytes = Base64Utils.base64Decode(varWord);
				String strCertPass = new String(varBytes, StandardCharsets.UTF_8);
				passCertField.setText(strCertPass);
				chkSalvarSenha.setEnabled(true);
				chkSalvarSenha.setSelected(true);
				passCertField.setEditable(true);
				passCertField.setEnabled(true);
				btnSelecionarArquivo.setEnabled(false);

			}

		}

		chckbxSelecionarAoAssinar.setForeground(new Color(0, 0, 51));
		chckbxSelecionarAoAssinar.setBackground(new Color(173, 216, 230));
		String varSelecionarAoAssinar = props.getProperty("user.certificate.file.choose");
		// A stored choose-at-signing value disables the file option, even when that value is
		// false.
		if (varSelecionarAoAssinar != null && !varSelecionarAoAssinar.isEmpty()) {
			chckbxSelecionarAoAssinar.setSelected(Boolean.parseBoolean(varSelecionarAoAssinar));
			chckbxUsarCertificadoEmArquivo.setEnabled(false);
		}

		// Checking switches the file option off and removes its keys, stores choose=true and turns
		// MSCAPI off. Unchecking stores choose=false and lets the file option be picked again. No
		// save happens here apart from the ones caused by setSelected calls.
		chckbxSelecionarAoAssinar.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				try {
					if (chckbxSelecionarAoAssinar.isSelected()) {
						// Unchecking the file box runs that box's own listener, which asks for
						// confirmation when a path is shown. The box is then disabled whatever was
						// answered.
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
						props.setProperty("user.certificate.file.choose", "false");
						configSigner.setChooseFileCertificate(false);
						chckbxUsarCertificadoEmArquivo.setEnabled(true);
					}
				} catch (Throwable e1) {
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro", e1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		// Stacks the two mode checkboxes, the file button, the read-only path field and the
		// password row with the save button, with fixed pixel widths.
		GroupLayout gl_CertificadoArquivo = new GroupLayout(CertificadoArquivo);
		gl_CertificadoArquivo.setHorizontalGroup(
			gl_CertificadoArquivo.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_CertificadoArquivo.createSequentialGroup()
					.addGap(12)
					.addGroup(gl_CertificadoArquivo.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_CertificadoArquivo.createSequentialGroup()
							.addComponent(chckbxUsarCertificadoEmArquivo)
							.addGap(30)
							.addComponent(chckbxSelecionarAoAssinar))
						.addComponent(textLocalCertificado, GroupLayout.PREFERRED_SIZE, 578, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnSelecionarArquivo)
						.addGroup(gl_CertificadoArquivo.createSequentialGroup()
							.addComponent(chkSalvarSenha)
							.addGap(18)
							.addComponent(passCertField, GroupLayout.PREFERRED_SIZE, 174, GroupLayout.PREFERRED_SIZE)
							.addGap(111)
							.addComponent(btFecharAbaCertificadoArquivo, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)))
					.addGap(224))
		);
		gl_CertificadoArquivo.setVerticalGroup(
			gl_CertificadoArquivo.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_CertificadoArquivo.createSequentialGroup()
					.addGap(24)
					.addGroup(gl_CertificadoArquivo.createParallelGroup(Alignment.BASELINE)
						.addComponent(chckbxUsarCertificadoEmArquivo)
						.addComponent(chckbxSelecionarAoAssinar))
					.addGap(18)
					.addComponent(btnSelecionarArquivo)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(textLocalCertificado, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGroup(gl_CertificadoArquivo.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_CertificadoArquivo.createSequentialGroup()
							.addGap(18)
							.addGroup(gl_CertificadoArquivo.createParallelGroup(Alignment.BASELINE)
								.addComponent(chkSalvarSenha)
								.addComponent(passCertField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
						.addGroup(gl_CertificadoArquivo.createSequentialGroup()
							.addGap(27)
							.addComponent(btFecharAbaCertificadoArquivo, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE)))
					.addGap(50))
		);
		CertificadoArquivo.setLayout(gl_CertificadoArquivo);

		// Picking the file option blocks choose-at-signing, enables the file and password controls
		// and turns MSCAPI off. Dropping it clears the stored file, after a confirm when a path is
		// shown.
		chckbxUsarCertificadoEmArquivo.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				try {

					if (chckbxUsarCertificadoEmArquivo.isSelected()) {

						chckbxSelecionarAoAssinar.setEnabled(false);
						props.remove("user.certificate.file.choose");
						configSigner.setChooseFileCertificate(false);
						chkSalvarSenha.setEnabled(true);
						btnSelecionarArquivo.setEnabled(true);
						chckbxDesabilitarMscapi.setSelected(true);
						// Nothing is saved here. The file becomes active only when the Salvar
						// button stores user.certificate.file.status=true.
						props.setProperty("user.mscapi.off", "true");
					} else {
						if (!textLocalCertificado.getText().trim().isEmpty()) {
							int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
									"Ao desmarcar essa opção as configurações abaixo serão apagadas. \n Confirma?",
									"AVISO", JOptionPane.OK_CANCEL_OPTION);
							// Only OK (0) clears the path, password, status and the MSCAPI key.
							// Any other answer checks the box again, which runs the selected
							// branch once more.
							if (op == 0) {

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
								chckbxUsarCertificadoEmArquivo.setSelected(false);
								// Unchecking MSCAPI runs its listener, which may refuse when the
								// neoid-only box or a local driver is selected. Otherwise it
								// stores false and saves before this branch removes the key.
								chckbxDesabilitarMscapi.setSelected(false);
								props.remove("user.mscapi.off");
								chckbxSelecionarAoAssinar.setEnabled(true);
							} else {
								chckbxUsarCertificadoEmArquivo.setSelected(true);
							}
						} else {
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
				} catch (Throwable e1) {
					logger.error("Erro ao setar A1: " + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao setar A1 " + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		btnSelecionarArquivo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Stores only the path. The certificate counts as configured only after the Salvar
				// button checks the password and writes the status key.
				File selectedFile = FileUtil.selectA1Certificate();
				textLocalCertificado.setText(selectedFile.getAbsolutePath());
				props.setProperty("user.certificate.file.path", textLocalCertificado.getText());
			}

		});

		chkSalvarSenha.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				try {
					// Unchecking also empties the password field, so a later save drops the stored
					// password.
					if (chkSalvarSenha.isSelected()) {
						passCertField.setEditable(true);
						passCertField.setEnabled(true);
					} else {
						passCertField.setEditable(false);
						passCertField.setEnabled(false);
						passCertField.setText(null);
					}
				} catch (Throwable ex1) {
					logger.error("Erro ao salvar senha: " + ex1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro", ex1.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Handles three cases in order. Choose-at-signing wins first. Next, no option selected
		// asks to clear everything. Otherwise a file must be set, and its password, when given, is
		// checked by opening the keystore before it is stored.
		btFecharAbaCertificadoArquivo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Choose-at-signing mode: MSCAPI is forced off, and neoid-only, the local driver
				// and any stored certificate file are dropped. The choice is saved and the dialog
				// closed.
				if (chckbxSelecionarAoAssinar.isSelected()) {
					try {
						chckbxDesabilitarMscapi.setSelected(true);
						props.setProperty("user.mscapi.off", "true");
						configSigner.setMsCAPIOff(true);
						if (chckbxSomenteNeoid.isSelected()) {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Para usar um certificado em Arquivo, desabilitará o uso Exclusivo do NeoID",
									"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);
							props.setProperty("user.neoid.on", "false");
							chckbxSomenteNeoid.setSelected(false);
							configSigner.setUseNeoId(false);
						}
						if (chckbxCarregarDriverLocal.isSelected()) {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Para usar um certificado em Arquivo, desabilitará o driver local",
									"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);
							props.remove("user.driver.file.path");
							props.remove("user.driver.path.status");
							chckbxCarregarDriverLocal.setSelected(false);
							configSigner.setSelectedToken(false);
						}
						props.remove("user.certificate.file.word");
						props.remove("user.certificate.file.path");
						props.remove("user.certificate.file.status");
						props.setProperty("user.certificate.file.choose", "true");
						configSigner.setUseCertificateFile(false);

						ConfigProperties.saveProps(props);
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Configurações realizadas com sucesso!", "Certificado em Arquivo",
								JOptionPane.INFORMATION_MESSAGE);
						sc.dispose();
					} catch (IOException e1) {
						logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
						SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
								"Erro ao gravar arquivo de configuração local:", JOptionPane.ERROR_MESSAGE);
					}

				} else if (!chckbxUsarCertificadoEmArquivo.isSelected()) {
					int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
							"Nenhuma configuração de certificado em arquivo foi marcada, confirma ? ",
							"Certificado em Arquivo", JOptionPane.OK_CANCEL_OPTION);
					if (op == 0) {

						props.remove("user.certificate.file.word");
						props.remove("user.certificate.file.path");
						props.remove("user.certificate.file.status");
						try {
							ConfigProperties.saveProps(props);
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Configurações apagadas!", "Certificado em Arquivo", JOptionPane.ERROR_MESSAGE);
							sc.dispose();
						} catch (IOException e1) {
							logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
							SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
									"Erro ao gravar arquivo de configuração local:", JOptionPane.ERROR_MESSAGE);
						}
					}
				} else {

					// A file is required, and the check uses the field text, not the stored key.
					if (!textLocalCertificado.getText().isEmpty()) {

						try {

							String varCharArrayString = String.valueOf(passCertField.getPassword());
							// An empty password field removes any stored password, so the
							// certificate is saved without one.
							if (varCharArrayString == null || varCharArrayString.isEmpty()) {
								props.remove("user.certificate.file.word");
							} else {
								KeyStoreLoader loader = null;
								try {

									// Validates the password by opening the keystore before storing it
									File filep12 = new File(textLocalCertificado.getText());
									loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(filep12);
									// Opening the keystore with the typed password proves that the
									// pair works. Any failure shows the error and returns before
									// anything is stored or saved.
									loader.getKeyStore(String.copyValueOf(passCertField.getPassword()));

								} catch (Throwable e1) {
									logger.error("Erro ao salvar senha do certificado" + e1.getMessage());
									SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
											"Erro ao salvar senha do certificado", JOptionPane.ERROR_MESSAGE);
									return;
								}

								// Stored as Base64 of the UTF-8 bytes, matching the decoding done
								// when the tab is loaded.
								String varEncodedBase64 = Base64Utils.base64Encode(varCharArrayString.getBytes(StandardCharsets.UTF_8));

								props.setProperty("user.certificate.file.word", varEncodedBase64);
							}

							chckbxDesabilitarMscapi.setSelected(true);
							props.setProperty("user.mscapi.off", "true");
							// A file certificate cannot live alongside neoid-only or a local
							// driver, so both are switched off with a warning before the status is
							// set to true and saved.
							if (chckbxSomenteNeoid.isSelected()) {
								SignerDialog.showMessageDialog(instanceSignerConfigurations,
										"Ao configurar um certificado em Arquivo, desabilitará o uso Exclusivo do NeoID",
										"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);
								props.setProperty("user.neoid.on", "false");
								chckbxSomenteNeoid.setSelected(false);
							}
							if (chckbxCarregarDriverLocal.isSelected()) {
								SignerDialog.showMessageDialog(instanceSignerConfigurations,
										"Ao configurar um certificado em Arquivo, desabilitará o driver local",
										"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);
								props.remove("user.driver.file.path");
								props.remove("user.driver.path.status");
								chckbxCarregarDriverLocal.setSelected(false);
							}
							// Set last, after every conflicting setting is cleared, so the saved
							// file never pairs an active certificate file with those modes from
							// this path.
							props.setProperty("user.certificate.file.status", "true");
							ConfigProperties.saveProps(props);
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Configurações realizadas com sucesso!", "Certificado em Arquivo",
									JOptionPane.INFORMATION_MESSAGE);
							sc.dispose();
						} catch (Throwable e1) {
							logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
							SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
									"Erro ao gravar arquivo de configuração local:", JOptionPane.ERROR_MESSAGE);
						}
					} else {
						SignerDialog.showMessageDialog(instanceSignerConfigurations, "Informe arquivo de Certificado",
								"Certificado em Arquivo", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});

		carregarDriver = new JPanel();
		carregarDriver.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("Carregar Driver", null, carregarDriver, null);

		txtLocalDriver = new JTextField();
		txtLocalDriver.setForeground(new Color(0, 0, 51));
		txtLocalDriver.setEditable(false);
		txtLocalDriver.setColumns(10);

		btSalvarDriver = new JButton("Salvar");
		btSalvarDriver.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btSalvarDriver.setBackground(new Color(51, 153, 255));
		btSalvarDriver.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));

		btSelecionarDriver = new JButton("Selecionar arquivo (.so ou .dll)...");
		btSelecionarDriver.setForeground(new Color(0, 0, 51));
		// Both driver buttons start disabled. Only the stored status below, or checking the box,
		// enables the file chooser. The save button is enabled only by checking the box.
		btSelecionarDriver.setEnabled(false);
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
		String varDriverDefinido = props.getProperty("user.driver.path.status");
		// A status of "true" restores the checkbox, enables the chooser and shows the stored
		// driver path when one exists.
		if (varDriverDefinido != null && !varDriverDefinido.isEmpty()) {
			chckbxCarregarDriverLocal.setSelected(Boolean.parseBoolean(varDriverDefinido));
			if (Boolean.parseBoolean(varDriverDefinido)) {
				btSelecionarDriver.setEnabled(true);
				String varDriverFilePah = props.getProperty("user.driver.file.path");
				if (varDriverFilePah != null && !varDriverFilePah.isEmpty()) {
					txtLocalDriver.setText(varDriverFilePah);
				}
				
			}

		}

		GroupLayout gl_carregarDriver = new GroupLayout(carregarDriver);
		gl_carregarDriver.setHorizontalGroup(
			gl_carregarDriver.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_carregarDriver.createSequentialGroup()
					.addGroup(gl_carregarDriver.createParallelGroup(Alignment.TRAILING)
						.addGroup(gl_carregarDriver.createSequentialGroup()
							.addContainerGap()
							.addComponent(btSalvarDriver, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE))
						.addGroup(gl_carregarDriver.createParallelGroup(Alignment.TRAILING)
							.addGroup(gl_carregarDriver.createSequentialGroup()
								.addContainerGap()
								.addComponent(txtLocalDriver, GroupLayout.PREFERRED_SIZE, 578, GroupLayout.PREFERRED_SIZE))
							.addGroup(gl_carregarDriver.createSequentialGroup()
								.addGap(41)
								.addGroup(gl_carregarDriver.createParallelGroup(Alignment.LEADING)
									.addComponent(chckbxCarregarDriverLocal)
									.addComponent(btSelecionarDriver, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
					.addGap(117))
		);
		gl_carregarDriver.setVerticalGroup(
			gl_carregarDriver.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_carregarDriver.createSequentialGroup()
					.addGap(22)
					.addComponent(chckbxCarregarDriverLocal)
					.addGap(18)
					.addComponent(btSelecionarDriver, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGap(27)
					.addComponent(txtLocalDriver, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(btSalvarDriver, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
					.addGap(73))
		);
		carregarDriver.setLayout(gl_carregarDriver);

		// The theme panel gets this dialog as its owner. Its combo box is driven by selectedTheme
		// below.
		carregarTema = new ConfigureTheme(this);

		String tableTitle = "Tema Padrão";
		// Re-selects the saved theme every time the theme tab is opened
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				JTabbedPane jp = ((JTabbedPane) e.getSource());
				if (tableTitle.equals(jp.getTitleAt(jp.getSelectedIndex()))) {
					carregarTema.getTheme().setSelectedIndex(selectedTheme(carregarTema.getProfiles()));
				}
			}
		});
		
		// Sets the starting selection before the tab is added, since the change listener only runs
		// when tabs are switched.
		carregarTema.getTheme().setSelectedIndex(selectedTheme(carregarTema.getProfiles()));
		tabbedPane.addTab(tableTitle, null, carregarTema, null);
		

		// Receives the same props object, so stamp edits are written by any save made from this
		// dialog.
		ConfigureStamp configureStamp = new ConfigureStamp(props);
		tabbedPane.addTab("Configurar Selo", null, configureStamp, "Configurar exibição do selo em arquivos PDF");
		
		textField_NTP.setForeground(new Color(0, 0, 51));
		textField_NTP.setToolTipText("Preencha com o endereço do servidor NTP ou número do IP");
		// Only a saved server address is restored. The disable checkbox always starts unchecked,
		// because its state is not stored under any key.
		textField_NTP.setText(props.getProperty("user.ntp.local"));
		textField_NTP.setColumns(10);
		
		btnSalvarNTP.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btnSalvarNTP.setToolTipText("Clique para Salvar ou Atualizar");
		btnSalvarNTP.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
		btnSalvarNTP.setBackground(new Color(51, 153, 255));
		chckbxDesabilitarNTP.setForeground(new Color(0, 0, 51));
		chckbxDesabilitarNTP.setBackground(new Color(173, 216, 230));

		lblE_NTP.setForeground(new Color(0, 0, 51));
		lblE_NTP.setToolTipText("Digite o endereço ou ip do servidor NTP");
		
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

		// Needs a non-empty address. Blank input warns and keeps the dialog open. Otherwise the
		// address is saved and the dialog closed, even when the write failed.
		btnSalvarNTP.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				try {

					String varEndereco = textField_NTP.getText();

					if (varEndereco == null || varEndereco.isEmpty()) {
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Forneça o endereço do servidor NTP ou desabilite o mesmo!", "Aviso",
								JOptionPane.WARNING_MESSAGE);
						textField_NTP.requestFocus();
						return;
					} else {

						props.setProperty("user.ntp.local", varEndereco);

						ConfigProperties.saveProps(props);
					}
				} catch (Throwable e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(), "Erro",
							JOptionPane.ERROR_MESSAGE);
				}
				sc.dispose();
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}

			}
		});
		chckbxDesabilitarNTP.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		// Checking clears the field and removes user.ntp.local. Unchecking only re-enables the
		// field. Both save right away.
		chckbxDesabilitarNTP.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				try {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						textField_NTP.setEnabled(false);
						textField_NTP.setText("");
						props.remove("user.ntp.local");

					} else {
						textField_NTP.setEnabled(true);
						textField_NTP.requestFocus();

					}

					ConfigProperties.saveProps(props);
				} catch (Throwable e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(), "Erro",
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		ntpTab.setBackground(new Color(173, 216, 230));
		tabbedPane.addTab("NTP", null, ntpTab, null);
		
		
		GroupLayout gl_ntpTab = new GroupLayout(ntpTab);
		gl_ntpTab.setHorizontalGroup(gl_ntpTab.createParallelGroup(Alignment.LEADING)
			.addGroup(gl_ntpTab.createSequentialGroup()
				.addContainerGap()
				.addComponent(lblE_NTP)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(gl_ntpTab.createParallelGroup(Alignment.LEADING)
					.addGroup(gl_ntpTab.createSequentialGroup()
						.addComponent(btnSalvarNTP, GroupLayout.PREFERRED_SIZE, 189, GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
					.addGroup(gl_ntpTab.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_ntpTab.createSequentialGroup()
							.addComponent(chckbxDesabilitarNTP)
							.addContainerGap())
						.addGroup(gl_ntpTab.createSequentialGroup()
							.addComponent(textField_NTP, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE)
							.addGap(163)))))
		);
		gl_ntpTab.setVerticalGroup(gl_ntpTab.createParallelGroup(Alignment.TRAILING)
			.addGroup(gl_ntpTab.createSequentialGroup()
				.addContainerGap()
				.addGroup(gl_ntpTab.createParallelGroup(Alignment.LEADING)
					.addComponent(textField_NTP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblE_NTP))
				.addGap(42)
				.addComponent(chckbxDesabilitarNTP)
				.addGap(18)
				.addComponent(btnSalvarNTP, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
				.addGap(97))
		);
		ntpTab.setLayout(gl_ntpTab);

		manutencao = new JPanel();
		manutencao.setBackground(new Color(173, 216, 230));
		// Holds a single reset button, whose listener is attached further down.
		tabbedPane.addTab("Manutenção", null, manutencao, null);

		reset = new JButton("Reiniciar o Assinador");
		reset.setFont(new Font("Ubuntu", Font.BOLD, 15));
		reset.setBackground(new Color(51, 153, 255));
		reset.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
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
		GroupLayout gl_manutencao = new GroupLayout(manutencao);
		gl_manutencao.setHorizontalGroup(gl_manutencao.createParallelGroup(Alignment.TRAILING).addGroup(Alignment.LEADING,
				gl_manutencao.createSequentialGroup().addGap(259).addComponent(reset, GroupLayout.PREFERRED_SIZE, 164, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(313, Short.MAX_VALUE)));
		gl_manutencao
				.setVerticalGroup(gl_manutencao.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_manutencao.createSequentialGroup().addGap(50)
								.addComponent(reset, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
								.addContainerGap(156, Short.MAX_VALUE)));
		manutencao.setLayout(gl_manutencao);

		Acessibilidade.setBackground(new Color(173, 216, 230));
		// The accessibility tab is added only when os.name lacks "indows". Its widgets are still
		// built and wired on every system.
		if (!varSO.contains("indows")) {
			tabbedPane.addTab("Acessibilidade", null, Acessibilidade, null);
		}

		JLabel lblAumentarAFonte = new JLabel("Aumentar tamanho da fonte");
		lblAumentarAFonte.setFont(new Font("Dialog", Font.BOLD, 14));
		lblAumentarAFonte.setForeground(new Color(0, 0, 51));
		// Starts at 1 and allows -1, 0 or 1, which is the step handed to FontAdjustement.
		final JSpinner spinner = new JSpinner(new SpinnerNumberModel(1, -1, 1, 1));
		spinner.setFont(new Font("Dialog", Font.BOLD, 14));
		spinner.setBounds(193, 75, 57, 20);
		spinner.setForeground(new Color(0, 0, 51));
		JButton btnDefinir = new JButton("Aplicar");
		btnDefinir.setFont(new Font("Ubuntu", Font.BOLD, 15));

		btnDefinir.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The instance is requested only for the effect of the call. The returned value is
				// never read.
				@SuppressWarnings("unused")
				NewToolsInterface newTi = NewToolsInterface.getInstance();
				// Reads the spinner as an int, for example 1, and hands it to FontAdjustement
				// together with the windows returned by NewToolsInterface.getWindows().
				int ajustarEm = Integer.valueOf(spinner.getModel().getValue().toString());
				FontAdjustement.adjustFontSize(ajustarEm, NewToolsInterface.getWindows());

			}
		});
		btnDefinir.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		JButton btnFechar_acessibilidade = new JButton("Fechar");
		btnFechar_acessibilidade.setFont(new Font("Ubuntu", Font.BOLD, 15));

		// Saves props, closes the dialog and shows NewToolsInterface again unless oldInterface is
		// set. windowClosed saves once more after dispose.
		btnFechar_acessibilidade.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					ConfigProperties.saveProps(props);
				} catch (Throwable e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Erro ao gravar arquivo de configuração local:" + e1.getMessage(), "Erro",
							JOptionPane.ERROR_MESSAGE);
				}
				sc.dispose();
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}

			}
		});
		btnFechar_acessibilidade.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		GroupLayout gl_Acessibilidade = new GroupLayout(Acessibilidade);
		gl_Acessibilidade
				.setHorizontalGroup(gl_Acessibilidade.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_Acessibilidade.createSequentialGroup().addContainerGap()
								.addComponent(lblAumentarAFonte, GroupLayout.PREFERRED_SIZE, 280,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(spinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addGap(45).addComponent(btnDefinir).addContainerGap(202, Short.MAX_VALUE))
						.addGroup(Alignment.TRAILING,
								gl_Acessibilidade.createSequentialGroup().addContainerGap(553, Short.MAX_VALUE)
										.addComponent(btnFechar_acessibilidade).addGap(29)));
		gl_Acessibilidade.setVerticalGroup(gl_Acessibilidade.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_Acessibilidade.createSequentialGroup().addGap(34)
						.addGroup(gl_Acessibilidade.createParallelGroup(Alignment.BASELINE)
								.addComponent(lblAumentarAFonte).addComponent(spinner, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnDefinir))
						.addGap(66).addComponent(btnFechar_acessibilidade).addContainerGap(23, Short.MAX_VALUE)));
		Acessibilidade.setLayout(gl_Acessibilidade);

		// Asks for focus on the proxy address field, the first tab's first input.
		txtE.requestFocus();
		// After OK, schedules the whole settings folder under user.home for deletion when the JVM
		// exits. It then sets restart, so closing the dialog shows the restart notice and calls
		// System.exit, which carries out the deletion.
		reset.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				try {
					int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
							"Essa operação vai apagar todas configurações e autorizações do Assinador!! \nConfirma?",
							"AVISO", JOptionPane.OK_CANCEL_OPTION);
					if (op == 0) {

						String APP_CONF_DIR = System.getProperty("user.home") + File.separator + ".serpro";

						File signerDir = new File(APP_CONF_DIR);

						// A missing folder is only reported. restart stays unchanged and the
						// dialog stays open.
						if (!signerDir.exists()) {
							logger.error("O diretorio de configurações do Assinador SERPRO não foi encontrado");
							SignerDialog.showMessageDialog(null,
									"O diretorio de configurações do Assinador SERPRO não foi encontrado, reincie o seu computador",
									"ERRO", JOptionPane.ERROR_MESSAGE);
						} else {
							logger.info("Resetando todas as configurações do Assinador!!");
							FileUtils.forceDeleteOnExit(signerDir);

							restart = true;

							String html = "<html><body width='%1s'><p>Todas as configurações e permissões do Assinador foram apagadas <br>"
									+ "e o Assinador será reiniciado e será preciso refazer as permissões <br> nos Navegadores caso utilize algum sistema WEB com o Assinador";
							SignerDialog.showMessageDialog(instanceSignerConfigurations, html, "Aviso",
									JOptionPane.INFORMATION_MESSAGE);
							sc.dispose();
						}
					}
				} catch (Throwable ex1) {
					logger.error(ex1.getMessage());
					SignerDialog.showMessageDialog(null, "Erro", ex1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		// Saves the address and port, plus the user and password only when both are filled. If
		// either is blank, both keys are removed. It shows a success message and keeps the dialog
		// open.
		btnSalvarProxy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				try {
					String varEndereco = txtE.getText();
					String varPorta = txtP.getText();
					if (varEndereco == null || varEndereco.isEmpty() || varPorta == null || varPorta.isEmpty()) {
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Forneça ao menos as informações de proxy (endereço e porta) ou desabilite o mesmo!",
								"Aviso", JOptionPane.WARNING_MESSAGE);
						txtE.requestFocus();
						return;
					} else {

						props.setProperty("proxy.endereco", varEndereco);
						props.setProperty("proxy.porta", varPorta);

					}
					String varUsuario = txtUsuario.getText();
					String varCharArrayString = String.valueOf(pwdSenha.getPassword());

					// For example, a filled user with an empty password drops both proxy.usuario
					// and proxy.senha, so a proxy without credentials is saved.
					if ((varCharArrayString == null || varCharArrayString.isEmpty())
							|| (varUsuario == null || varUsuario.isEmpty())) {
						props.remove("proxy.senha");
						props.remove("proxy.usuario");

					} else {

						String varEncodedBase64 = Base64Utils.base64Encode(varCharArrayString.getBytes(StandardCharsets.UTF_8));

						props.setProperty("proxy.senha", varEncodedBase64);
						props.setProperty("proxy.usuario", varUsuario);
					}

					ConfigProperties.saveProps(props);
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
							"Configurações de Proxy realizadas com sucesso!", "Informações de Proxy",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (Throwable e1) {
					logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
							"Erro ao gravar arquivo de configuração local:", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		btnSalvarProxy.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		
		// Checking only enables the chooser and save buttons. The driver becomes active when
		// btSalvarDriver writes the status key.
		chckbxCarregarDriverLocal.addItemListener((new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				try {

					if (chckbxCarregarDriverLocal.isSelected()) {
						btSelecionarDriver.setEnabled(true);
						btSalvarDriver.setEnabled(true);					
					} else {
						// When a path is shown, OK clears the driver keys and controls, switches
						// MSCAPI back on and saves. Cancel checks the box again.
						if (!txtLocalDriver.getText().trim().isEmpty()) {
							int op = JOptionPane.showConfirmDialog(instanceSignerConfigurations,
									"Ao desmarcar essa opção as configurações abaixo serão apagadas. Confirma?",
									"AVISO", JOptionPane.OK_CANCEL_OPTION);
							if (op == 0) {
								props.remove("user.driver.file.path");
								props.remove("user.driver.path.status");								
								txtLocalDriver.setText("");	
								btSelecionarDriver.setEnabled(false);
								chckbxCarregarDriverLocal.setSelected(false);
								btSalvarDriver.setEnabled(false);
								// Unchecking MSCAPI runs its listener, which refuses if a
								// certificate file or neoid-only is still selected. In that case
								// the box is checked again, so user.mscapi.off may end as true
								// even though the next line writes false.
								chckbxDesabilitarMscapi.setSelected(false);
								props.setProperty("user.mscapi.off", "false");
								ConfigProperties.saveProps(props);
							}else {
								chckbxCarregarDriverLocal.setSelected(true);
							}
						}else {
							// With no path shown, the controls are reset and the MSCAPI key set to
							// false without a save. The write waits for a later save.
							btSelecionarDriver.setEnabled(false);
							chckbxCarregarDriverLocal.setSelected(false);
							btSalvarDriver.setEnabled(false);
							chckbxDesabilitarMscapi.setSelected(false);
							props.setProperty("user.mscapi.off", "false");
						}
					}
				} catch (Throwable e1) {
					logger.error("Erro definir Driver:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro definir Driver:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}
			}
		}));
		
		btSelecionarDriver.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				
				try {
					
					// Opens in the user's home folder and shows only .so, .dll or .dylib files,
					// because the accept-all filter is switched off.
					JFileChooser fileChooserDriver = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
					fileChooserDriver.setDialogTitle("Selecione o driver do Token ou Leitora");
					fileChooserDriver.setAcceptAllFileFilterUsed(false);
					
					FileNameExtensionFilter filter = new FileNameExtensionFilter("Arquivo de Driver(.so,.dll ou .dylib )","so","dll","dylib");
					fileChooserDriver.addChoosableFileFilter(filter);

					int returnValue = fileChooserDriver.showOpenDialog(null);
					// Approving stores only the path. Cancelling shows a notice, using 1, the
					// INFORMATION_MESSAGE type. Other return values, such as an error, do nothing.
					if (returnValue == JFileChooser.APPROVE_OPTION) {
						File selectedFile = fileChooserDriver.getSelectedFile();
						txtLocalDriver.setText(selectedFile.getAbsolutePath());
						props.setProperty("user.driver.file.path", txtLocalDriver.getText());						
					}else if(returnValue == JFileChooser.CANCEL_OPTION){
						SignerDialog.showMessageDialog(instanceSignerConfigurations, "Ação cancelada pelo usuário", "Cancelado", 1);
					}
				}catch (Throwable e1) {
					logger.error("Erro ao buscar arquivo do driver:" + e1.getMessage());
					SignerDialog.showMessageDialog(instanceSignerConfigurations, "Erro",
							"Erro ao buscar arquivo do driver:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}
				
			}
		});
	
		// Needs a chosen driver path. Saving then turns MSCAPI off, drops neoid-only and any
		// certificate file with warnings, writes the status key, saves and closes.
		btSalvarDriver.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				if (txtLocalDriver.getText().isEmpty()) {
					SignerDialog.showMessageDialog(instanceSignerConfigurations,
													"Informe o arquivo de driver", 
													"Carregar Driver", JOptionPane.WARNING_MESSAGE);
				} else {

					try {

						chckbxDesabilitarMscapi.setSelected(true);
						props.setProperty("user.mscapi.off", "true");

						if (chckbxSomenteNeoid.isSelected()) {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Ao configurar Driver, desabilitará o uso Exclusivo do NeoID",
									"Carregar Driver", JOptionPane.WARNING_MESSAGE);
							props.setProperty("user.neoid.on", "false");
							chckbxSomenteNeoid.setSelected(false);
						}

						// Clears the certificate-file keys and checkbox but leaves configSigner's
						// certificate-file flag as it was.
						if (configSigner.isUseCertificateFile() || chckbxUsarCertificadoEmArquivo.isSelected()) {
							SignerDialog.showMessageDialog(instanceSignerConfigurations,
									"Ao configurar Driver, desabilitará o uso de certificado em arquivo", 
									"Carregar Driver",JOptionPane.WARNING_MESSAGE);
							props.remove("user.certificate.file.word");
							props.remove("user.certificate.file.path");
							props.remove("user.certificate.file.status");
							chckbxUsarCertificadoEmArquivo.setSelected(false);
						}

						props.setProperty("user.driver.path.status", "true");
						ConfigProperties.saveProps(props);
						SignerDialog.showMessageDialog(instanceSignerConfigurations,
								"Configurações realizadas com sucesso!", "Carregar Driver",
								JOptionPane.INFORMATION_MESSAGE);
						sc.dispose();
					} catch (Throwable e1) {
						logger.error("Erro ao carregar arquivo de Driver" + e1.getMessage());
						SignerDialog.showMessageDialog(instanceSignerConfigurations, e1.getMessage(),
								"Erro ao carregar arquivo de Driver", JOptionPane.ERROR_MESSAGE);
					}
				}

			}
		});
	}

	/**
	 * Always leaves props non-null. A missing file is created empty first. If the parent folder
	 * does not exist, createNewFile throws IOException, which is only logged, and the dialog
	 * starts from empty settings.
	 */
	private void loadPropertiesFile() {

		try {
			props = new Properties();
			
			File arqConf = new File(FULL_PATH_FOLDER_ASSINADOR.toString());
			
			if (!arqConf.exists()) {
				arqConf.createNewFile();
			}

			// try-with-resources closes the stream even when load fails.
			try (FileInputStream is = new FileInputStream(arqConf)) {
				props.load(is);
			}
		} catch (IOException e1) {
			logger.error("Erro ao criar ou carregar arquivo de properties" + e1.getMessage());
			logger.error(e1.getMessage());
		}
	}

	/**
	 * Empties and disables the four proxy inputs and removes their keys, marking the proxy off in
	 * memory only. Callers save afterwards, except at load time, when nothing is written.
	 */
	private void disableProxy() {
		txtE.setText(null);
		txtP.setText(null);
		txtUsuario.setText(null);
		pwdSenha.setText(null);
		txtE.setEnabled(false);
		txtP.setEnabled(false);
		txtUsuario.setEnabled(false);
		pwdSenha.setEnabled(false);
		props.remove("proxy.endereco");
		props.remove("proxy.porta");
		props.remove("proxy.senha");
		props.remove("proxy.usuario");
		props.setProperty("user.proxy.off", "true");
		btnSalvarProxy.setEnabled(false);

	}

	public static boolean isOldInterface() {
		return oldInterface;
	}

	/**
	 * Called by getInstance on every request. It decides whether closing the dialog shows
	 * NewToolsInterface again.
	 */
	public static void setOldInterface(boolean oldInterface) {
		SignerConfigurations.oldInterface = oldInterface;
	}
	
	/**
	 * Returns the index in profiles of the theme saved in the default theme file, or 0 when not found.
	 */
	public int selectedTheme(List<String> profiles) {
		// Makes a single read of up to 1024 characters from the theme file and looks for an exact,
		// case-sensitive match in profiles. Trailing whitespace or a newline in the file means no
		// match and index 0.
		String themeFileDir = SerproSignerConfigurations.DEFAULT_THEME_FILE;
		if (new File(themeFileDir).exists()) {
			try {
				FileReader fr = new FileReader(themeFileDir);
				char[] cbuf = new char[1024];
				int rSize = fr.read(cbuf);
				// read returns -1 for an empty file, which gives an empty string. Otherwise only
				// the characters actually read are kept, for example 4 characters out of the
				// 1024-character buffer.
				String result = rSize < 0 ? "" : new String(cbuf).substring(0, rSize);
				fr.close();
				// Returns the first match. For example, file text "B" with profiles ["A", "B"]
				// returns 1, and with no match the method returns 0, the first profile.
				for (int i = 0; i < profiles.size(); i++) {
					if (profiles.get(i).equals(result)) {
						return i;
					}
				}
				return 0;
			} catch (FileNotFoundException e1) {
				logger.error("Erro selecionar Tema:" + e1.getMessage());
				e1.printStackTrace();
				return 0;
			} catch (IOException e1) {
				logger.error("Erro selecionar Tema:" + e1.getMessage());
				e1.printStackTrace();
				return 0;
			}
		} else {
			return 0;
		}

	}
}
