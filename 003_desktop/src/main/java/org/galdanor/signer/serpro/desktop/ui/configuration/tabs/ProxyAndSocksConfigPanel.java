/*
 * Builds the Swing tab that edits proxy or SOCKS5 settings held in a caller-supplied Properties
 * object and writes them back on save. The constructor first lets initializeComponents create the
 * widgets, fill them from the properties, wire the listeners and lay them out; only then does it
 * pick the radio button from user.proxy.type and sync which fields are enabled. The Salvar handler
 * changes the same Properties instance in place, persists it through ConfigProperties.saveProps
 * and tells the user a restart is needed. The stored password is Base64 of its UTF-8 bytes,
 * decoded on load and encoded on save.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration.tabs;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyAndSocksConfigPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(ProxyAndSocksConfigPanel.class);

    private static final String FONT_UBUNTU = "Ubuntu";

    private static final Color BACKGROUND_COLOR = new Color(173, 216, 230);
    private static final Color LABEL_COLOR = new Color(0, 0, 51);

    /**
     * Shared with the caller by reference: it is read while building the panel and changed in
     * place when the user saves, so the caller sees the new values too.
     */
    private final Properties props;

    // Campos
    private JTextField txtHost;
    private JTextField txtPort;
    private JTextField txtUsuario;
    private JPasswordField pwdSenha;
    private JButton btnSalvarProxy;

    private JLabel lblHost;
    private JLabel lblPort;
    private JLabel lblUsuario;
    private JLabel lblSenha;

    private JRadioButton rdbtnDesabilitar;
    private JRadioButton rdbtnProxy;
    private JRadioButton rdbtnSocks;
    private ButtonGroup groupTipoProxy;

    public ProxyAndSocksConfigPanel(final Properties props) {
        this.props = props;
        initializeComponents();

        // A missing key defaults to "none", and any value other than "socks" or "http" also
        // selects the disabled option. This must run after initializeComponents, because the radio
        // buttons are created there.
        String tipoProxy = props.getProperty("user.proxy.type", "none");

        // Inicializa o estado visual conforme o primeiro carregamento
        if ("socks".equals(tipoProxy)) {
            rdbtnSocks.setSelected(true);
        } else if ("http".equals(tipoProxy)) {
            rdbtnProxy.setSelected(true);
        } else {
            rdbtnDesabilitar.setSelected(true);
        }
        // setSelected does not fire the radio buttons' action listeners, so the enabled state has
        // to be recomputed here by hand.
        updateFieldsEnabled();
    }

    private void initializeComponents() {
        lblHost = new JLabel("Host/IP:");
        lblHost.setForeground(LABEL_COLOR);
        lblHost.setToolTipText("Digite o endereço ou IP do proxy/SOCKS");
        txtHost = new JTextField();
        txtHost.setBackground(Color.WHITE);
        txtHost.setToolTipText("Preencha com o endereço do servidor proxy/SOCKS ou número do IP");
        txtHost.setColumns(10);

        lblPort = new JLabel("Porta:");
        lblPort.setForeground(LABEL_COLOR);
        txtPort = new JTextField();
        txtPort.setToolTipText("Digite o número da porta do proxy/SOCKS");
        txtPort.setColumns(10);

        lblUsuario = new JLabel("Usuário: ");
        lblUsuario.setForeground(LABEL_COLOR);
        txtUsuario = new JTextField();
        txtUsuario.setToolTipText("Digite o nome do usuário para o proxy/SOCKS");
        txtUsuario.setColumns(10);

        lblSenha = new JLabel("Senha: ");
        lblSenha.setForeground(LABEL_COLOR);
        pwdSenha = new JPasswordField();
        pwdSenha.setToolTipText("Digite a senha");

        btnSalvarProxy = new JButton("Salvar");
        btnSalvarProxy.setFont(new Font(FONT_UBUNTU, Font.BOLD, 15));
        btnSalvarProxy.setToolTipText("Clique para Salvar ou Atualizar os dados");

        rdbtnDesabilitar = new JRadioButton("Desabilitar Proxy/SOCKS5");
        rdbtnProxy = new JRadioButton("Proxy");
        rdbtnSocks = new JRadioButton("SOCKS5");

        rdbtnDesabilitar.setBackground(BACKGROUND_COLOR);
        rdbtnProxy.setBackground(BACKGROUND_COLOR);
        rdbtnSocks.setBackground(BACKGROUND_COLOR);
        rdbtnDesabilitar.setForeground(LABEL_COLOR);
        rdbtnProxy.setForeground(LABEL_COLOR);
        rdbtnSocks.setForeground(LABEL_COLOR);

        groupTipoProxy = new ButtonGroup();
        groupTipoProxy.add(rdbtnDesabilitar);
        groupTipoProxy.add(rdbtnProxy);
        groupTipoProxy.add(rdbtnSocks);

        // Preenche campos com dados já salvos (se houver)
        String tipoProxy = props.getProperty("user.proxy.type", "none");
        // Host and port are shown only when a proxy type is active. User and password are loaded
        // whatever the type is.
        if ("socks".equals(tipoProxy) || "http".equals(tipoProxy)) {
            txtHost.setText(props.getProperty("user.proxy.host", ""));
            txtPort.setText(props.getProperty("user.proxy.port", ""));
        } else {
            txtHost.setText("");
            txtPort.setText("");
        }
        txtUsuario.setText(props.getProperty("user.proxy.user", ""));
        // The password is stored as Base64 of its UTF-8 bytes, the reverse of the encoding done on
        // save. When the key is absent, senha stays null and is passed as is.
        String senha = props.getProperty("user.proxy.password");
        if (senha != null) {
            byte[] senhaBytes = Base64Utils.base64Decode(senha);
            senha = new String(senhaBytes, StandardCharsets.UTF_8);
        }
        pwdSenha.setText(senha);

        // Listener para cursor
        btnSalvarProxy.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            public void mouseExited(MouseEvent e) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });

        // Eventos dos radioButtons
        rdbtnDesabilitar.addActionListener(e -> updateFieldsEnabled());
        rdbtnProxy.addActionListener(e -> updateFieldsEnabled());
        rdbtnSocks.addActionListener(e -> updateFieldsEnabled());

        // Inside the lambda, this is the panel, so dialogs are centred on it. Any exception,
        // including one from saveProps, goes to the error dialog, and then the success message is
        // not shown.
        btnSalvarProxy.addActionListener(e -> {
            try {
                // Disabling clears all four connection keys and stores type "none", so a later
                // load shows empty host and port.
                if (rdbtnDesabilitar.isSelected()) {
                    props.setProperty("user.proxy.type", "none");
                    props.remove("user.proxy.host");
                    props.remove("user.proxy.port");
                    props.remove("user.proxy.user");
                    props.remove("user.proxy.password");
                } else {
                    String host = txtHost.getText().trim();
                    String port = txtPort.getText().trim();
                    // Validation happens before any property is touched. If host or port is blank
                    // after trimming, nothing changes and nothing is saved.
                    if (host.isEmpty() || port.isEmpty()) {
                        SignerDialog.showMessageDialog(this,
                                "Os campos Host e Porta são obrigatórios para Proxy ou SOCKS5.",
                                "Atenção",
                                JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // Salva conforme o tipo selecionado
                    if (rdbtnProxy.isSelected()) {
                        props.setProperty("user.proxy.type", "http");
                    } else if (rdbtnSocks.isSelected()) {
                        props.setProperty("user.proxy.type", "socks");
                    }
                    props.setProperty("user.proxy.host", host);
                    props.setProperty("user.proxy.port", port);
                    // The user name is stored untrimmed and kept even when empty. An empty
                    // password, by contrast, removes its key.
                    props.setProperty("user.proxy.user", txtUsuario.getText());
                    String senha1 = new String(pwdSenha.getPassword());
                    if (!senha1.isEmpty()) {
                        // Example: the password "abc" becomes its UTF-8 bytes, and their Base64
                        // form "YWJj" is what gets stored.
                        props.setProperty("user.proxy.password", Base64Utils.base64Encode(senha1.getBytes(StandardCharsets.UTF_8)));
                    } else {
                        props.remove("user.proxy.password");
                    }
                }
                // The whole Properties object is persisted, not just the proxy keys.
                ConfigProperties.saveProps(props);
                SignerDialog.showMessageDialog(this,
                        "Configurações salvas com sucesso!\nÉ necessário reiniciar o Assinador para aplicar as mudanças.",
                        "Sucesso",
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                showErrorDialogAndLog("Erro ao salvar configurações de proxy/socks:", ex);
            }
        });

        // Layout dos componentes
        setBackground(BACKGROUND_COLOR);
        // Layout errors are caught and reported in a dialog, so a broken layout does not stop the
        // panel from being constructed.
        try {
            GroupLayout layout = new GroupLayout(this);
            layout.setAutoCreateGaps(true);
            layout.setAutoCreateContainerGaps(true);

            // Columns: the radio row, then the labels right-aligned next to a column of fields,
            // then the button centred between two stretchable zero-width gaps.
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addComponent(rdbtnDesabilitar)
                                    .addComponent(rdbtnProxy)
                                    .addComponent(rdbtnSocks)
                            )
                            .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                            .addComponent(lblHost)
                                            .addComponent(lblPort)
                                            .addComponent(lblUsuario)
                                            .addComponent(lblSenha)
                                    )
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(txtHost)
                                            .addComponent(txtPort)
                                            .addComponent(txtUsuario)
                                            .addComponent(pwdSenha)
                                    )
                            )
                            .addGroup(layout.createSequentialGroup()
                                    .addGap(0, 0, Short.MAX_VALUE)
                                    .addComponent(btnSalvarProxy)
                                    .addGap(0, 0, Short.MAX_VALUE)
                            )
            );

            // Rows: radios, then one baseline-aligned row for each label and field pair, then a
            // 10-pixel gap before the button.
            layout.setVerticalGroup(
                    layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(rdbtnDesabilitar)
                                    .addComponent(rdbtnProxy)
                                    .addComponent(rdbtnSocks)
                            )
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(lblHost)
                                    .addComponent(txtHost)
                            )
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(lblPort)
                                    .addComponent(txtPort)
                            )
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(lblUsuario)
                                    .addComponent(txtUsuario)
                            )
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(lblSenha)
                                    .addComponent(pwdSenha)
                            )
                            .addGap(10)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(btnSalvarProxy)
                            )
            );

            setLayout(layout);
            // No radio button is selected yet at this point, so every field starts disabled. The
            // constructor calls this again after choosing the saved type.
            updateFieldsEnabled();
        } catch (Exception ex) {
            logger.error("Erro ao configurar layout do painel de proxy/socks", ex);
            SignerDialog.showMessageDialog(this,
                    "Erro ao configurar layout do painel de proxy/socks:\n" + ex.getMessage(),
                    "Erro",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Atualiza o estado dos campos conforme o radio selecionado.
     */
    private void updateFieldsEnabled() {
        // Fields are editable only when Proxy or SOCKS5 is chosen. The user and password fields
        // are disabled along with host and port.
        boolean enabled = rdbtnProxy.isSelected() || rdbtnSocks.isSelected();
        txtHost.setEnabled(enabled);
        txtPort.setEnabled(enabled);
        txtUsuario.setEnabled(enabled);
        pwdSenha.setEnabled(enabled);

        lblHost.setEnabled(enabled);
        lblPort.setEnabled(enabled);
        lblUsuario.setEnabled(enabled);
        lblSenha.setEnabled(enabled);

        // The button stays enabled so that choosing the disable option can still be saved.
        btnSalvarProxy.setEnabled(true); // Sempre habilitado para salvar estado desabilitado
    }

    /**
     * Exibe um diálogo de erro e registra no log.
     */
    private void showErrorDialogAndLog(String message, Exception e) {
        // The dialog text is the message, plus a newline and the exception's message when an
        // exception is given.
        logger.error(message, e);
        SignerDialog.showMessageDialog(this,
                message + (e != null ? "\n" + e.getMessage() : ""),
                "Erro",
                JOptionPane.ERROR_MESSAGE);
    }
}
