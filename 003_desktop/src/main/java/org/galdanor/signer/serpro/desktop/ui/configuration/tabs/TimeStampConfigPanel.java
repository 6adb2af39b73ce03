/*
 * Builds a settings tab where the user enters a consumer key and secret for a timestamp API, and
 * checks them by requesting an access token before keeping them. The Salvar button trims both
 * fields, puts the key in the shared Properties and the secret in ConfiguracoesVolateis, then
 * calls testarObtencaoTokenAndClose, which calls obterToken. A non-empty token marks the API as in
 * use, saves and reloads the configuration, selects API_SERPRO and disposes the parent dialog. A
 * failed check clears the secret and key, saves, resets the selection and leaves the dialog open.
 * Closing the dialog with its window control also resets the selection.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration.tabs;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.galdanor.signer.serpro.desktop.ReadConfig;
import org.galdanor.signer.serpro.desktop.ui.MetodoCarimboAPI;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.galdanor.signer.serpro.desktop.utils.ConfiguracoesVolateis;
import org.galdanor.signer.serpro.desktop.utils.TimeStampRequestUtil;
import org.galdanor.signer.timestamp.utils.TimeStampConfigUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(TimeStampConfigPanel.class);

	private static final String FONT_UBUNTU = "Ubuntu";
	private static final Color BACKGROUND_COLOR = new Color(173, 216, 230);
	private static final Color LABEL_COLOR = new Color(0, 0, 51);

	private final JDialog parentDialog;
	/**
	 * True only after a non-empty token was obtained; empty fields, a failed token request and
	 * closing the window all set it back to false.
	 */
	private boolean validatedSuccessfully = false;

	/**
	 * Used only when ReadConfig.getProps() returns null.
	 */
	private final Properties fallbackProps;

	/**
	 * Both fields are filled once at construction from the stored values and read again on every
	 * save click.
	 */
	private JPasswordField txtConsumerKey;
	private JPasswordField txtConsumerSecret;

	public TimeStampConfigPanel(JDialog parentDialog, Properties props) {
		super();
		this.parentDialog = parentDialog;
		this.fallbackProps = props;
		// Components are built before the listener is added; the listener is skipped when
		// parentDialog is null.
		initializeComponents();
		setupParentDialogListener();
	}

	/**
	 * Sempre lê o Properties atual de ReadConfig.getProps(). Se este for nulo,
	 * usa o Properties recebido no construtor como fallback.
	 */
	private Properties props() {
		// Looking this up on every call means getters, setters and saves act on whatever
		// ReadConfig holds at that moment, not on what it held at construction.
		Properties current = ReadConfig.getProps();
		return current != null ? current : fallbackProps;
	}

	public boolean isValidatedSuccessfully() {
		return validatedSuccessfully;
	}

	private void setupParentDialogListener() {
		if (parentDialog != null) {
			parentDialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// Closing by the window control counts as cancelling, so any earlier API
					// selection is cleared.
					TimeStampConfigPanel.this.validatedSuccessfully = false;
					ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);
					logger.info("TimeStampConfigPanel dialog closed by user (X). API selection reset.");
				}
			});
		}
	}

	public void addToTabbedPane(JTabbedPane tabbedPane) {
		tabbedPane.addTab("Carimbo do Tempo", null, this, "Configurar credenciais da API de Carimbo do Tempo");
	}

	public String getConsumerKey() {
		String key = props().getProperty("user.timestamp.api.consumerKey");
		// A missing property becomes an empty string, so setText and the token request never
		// receive null.
		return key != null ? key : "";
	}

	public void setConsumerKey(String key) {
		props().setProperty("user.timestamp.api.consumerKey", key);
	}

	public void setConsumerSecret(String secret) {
		ConfiguracoesVolateis.setConsumerSecret(secret);
	}

	public String getConsumerSecret() {
		String secret = ConfiguracoesVolateis.getConsumerSecret();
		return secret != null ? secret : "";
	}

	public String obterToken() {
		// The endpoint comes from the api_auth_url system property or the built-in default. A
		// non-null, non-empty URL from TimeStampConfigUtil takes precedence. Any Throwable from
		// that lookup keeps the earlier value.
		String endpoint = System.getProperty("api_auth_url", "https://gateway.apiserpro.serpro.gov.br/token");
		try {
			String urlUtil = TimeStampConfigUtil.getInstance().getApiAuthUrl();
			if (urlUtil != null && !urlUtil.isEmpty()) {
				endpoint = urlUtil;
			}
		} catch (Throwable ignored) {
			// mantém default
		}
		TimeStampRequestUtil ts = new TimeStampRequestUtil();
		// Only element 0 of the returned array is used as the token. Exceptions from requestToken
		// reach the caller.
		String[] dados = ts.requestToken(endpoint, getConsumerKey(), getConsumerSecret(), false);
		return dados[0];
	}

	private void setPropertyUsageOfSerproAPI(boolean useSerproAPI) {
		// Stored as the text "true" or "false".
		props().setProperty("user.api.serpro", String.valueOf(useSerproAPI));
	}

	private void initializeComponents() {
		// Labels & fields
		JLabel lblConsumerKey = new JLabel("Consumer Key:");
		lblConsumerKey.setForeground(LABEL_COLOR);
		txtConsumerKey = new JPasswordField();
		txtConsumerKey.setColumns(30);

		JLabel lblConsumerSecret = new JLabel("Consumer Secret:");
		lblConsumerSecret.setForeground(LABEL_COLOR);
		txtConsumerSecret = new JPasswordField();
		txtConsumerSecret.setColumns(30);

		// Botão Salvar
		JButton btnSalvar = new JButton("Salvar");
		btnSalvar.setFont(new Font(FONT_UBUNTU, Font.BOLD, 15));

		String consumerKey = getConsumerKey();
		String consumerSecret = getConsumerSecret();

		txtConsumerKey.setText(consumerKey);
		txtConsumerSecret.setText(consumerSecret);

		btnSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Trimming makes a field holding only whitespace count as empty.
					String key = new String(txtConsumerKey.getPassword()).trim();
					String secret = new String(txtConsumerSecret.getPassword()).trim();

					// This branch marks the API as unused in memory only; nothing is saved to disk
					// here.
					if (key.isEmpty() || secret.isEmpty()) {
						setPropertyUsageOfSerproAPI(false);
						validatedSuccessfully = false;
						ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);
						SignerDialog.showMessageDialog(parentDialog, "Preencha ambos os campos.", "Aviso",
								JOptionPane.WARNING_MESSAGE);
						return;
					}

					// Both values are stored before the request, because obterToken reads them
					// back through getConsumerKey and getConsumerSecret.
					setConsumerSecret(secret);
					setConsumerKey(key);

					testarObtencaoTokenAndClose();

				} catch (Exception ex) {
					validatedSuccessfully = false;
					ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);
					logger.error("Erro ao salvar credenciais de carimbo de tempo: {}", ex.getMessage());
					SignerDialog.showMessageDialog(parentDialog,
							"Erro ao salvar credenciais: " + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		setBackground(BACKGROUND_COLOR);
		setBorder(new EmptyBorder(10, 10, 10, 10));
		// The vertical box stacks the form, then the button row, then glue that keeps both at the
		// top.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Form panel
		JPanel formPanel = new JPanel(new GridBagLayout());
		formPanel.setBackground(BACKGROUND_COLOR);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(10, 10, 10, 10);

		// Row 0 holds the key and row 1 the secret; column 0 has the labels and column 1 the
		// fields, all anchored west.
		gbc.gridy = 0;
		gbc.gridx = 0;
		formPanel.add(lblConsumerKey, gbc);
		gbc.gridx = 1;
		formPanel.add(txtConsumerKey, gbc);

		gbc.gridy = 1;
		gbc.gridx = 0;
		formPanel.add(lblConsumerSecret, gbc);
		gbc.gridx = 1;
		formPanel.add(txtConsumerSecret, gbc);

		add(formPanel);

		// Bottom button panel
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 4));
		btnPanel.setBackground(BACKGROUND_COLOR);
		btnPanel.add(btnSalvar);
		add(btnPanel);

		add(Box.createVerticalGlue());
	}

	private void testarObtencaoTokenAndClose() {
		String accessToken = null;
		try {
			// Any exception leaves accessToken null, so the failure branch below still runs. This
			// includes a null array from requestToken, which fails when indexed.
			accessToken = obterToken();
		} catch (Exception e) {
			ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);
			logger.error("Erro ao obter token de acesso: {}", e.getMessage());
			setConsumerSecret("");
			txtConsumerSecret.setText("");
			validatedSuccessfully = false;
			// Não retorna aqui, para que a mensagem de aviso seja exibida no else.
		}

		if (accessToken != null && !accessToken.isEmpty()) {
			setPropertyUsageOfSerproAPI(true);

			try {
				// Saves, then reloads the configuration. An IOException shows an error, but
				// execution still goes on to mark the credentials as validated.
				ConfigProperties.saveProps(props());
				ReadConfig.doConfig();
			} catch (IOException ex) {
				logger.error("Erro ao salvar propriedades após validação: {}", ex.getMessage());
				SignerDialog.showMessageDialog(parentDialog,
						"Erro ao salvar configurações: " + ex.getMessage(), "Erro de Gravação",
						JOptionPane.ERROR_MESSAGE);
			}

			validatedSuccessfully = true;
			// The API selection is set only on this path.
			ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.API_SERPRO);

			SignerDialog.showMessageDialog(parentDialog, "Credenciais validadas com sucesso!", "Login da API",
					JOptionPane.INFORMATION_MESSAGE);

			logger.debug("Token de acesso obtido com sucesso no teste.");
			if (parentDialog != null) {
				parentDialog.dispose(); // <-- fecha o diálogo depois do sucesso
			}
		} else {
			// On failure the secret is cleared both in memory and in the field. The key property
			// is removed and the result saved, so rejected credentials do not stay on disk.
			setConsumerSecret("");
			txtConsumerSecret.setText("");
			ConfiguracoesVolateis.setMetodoCarimboSelecionado(MetodoCarimboAPI.NENHUM_SELECIONADO);

			setPropertyUsageOfSerproAPI(false);
			props().remove("user.timestamp.api.consumerKey");

			try {
				ConfigProperties.saveProps(props());
			} catch (IOException ex) {
				logger.error("Erro ao salvar propriedades após falha na validação: {}", ex.getMessage());
				SignerDialog.showMessageDialog(parentDialog,
						"Erro ao salvar configurações (após falha na validação): " + ex.getMessage(),
						"Erro de Gravação", JOptionPane.ERROR_MESSAGE);
			}

			validatedSuccessfully = false;

			SignerDialog.showMessageDialog(parentDialog,
					"Não foi possível validar as credenciais.<BR>Verifique os dados informados e a conexão de rede.",
					"Falha no login da API", JOptionPane.WARNING_MESSAGE);

			logger.warn(
					"Não foi possível obter o token de acesso no teste. Resposta foi nula ou vazia, ou API retornou erro.");
			// NÃO fecha o diálogo quando não foi possível validar
		}
	}
}
