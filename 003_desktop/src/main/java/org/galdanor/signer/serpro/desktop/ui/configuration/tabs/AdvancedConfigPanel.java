/*
 * Builds the advanced settings tab: a grid of checkboxes plus a file-size spinner. Each control is
 * initialised from the Properties object passed to the constructor and writes its own key back
 * into that same object when it changes. Some listeners save to disk at once through
 * ConfigProperties.saveProps. Others only change props in memory until the Salvar button or
 * another listener saves. Conflicting options (MSCAPI off, token logoff, SerproID only,
 * certificate file, local driver) check each other's checkbox states and keys, and several
 * confirmation dialogs run on background threads. Effects beyond props reach the log4j root level,
 * the Statistics collecting flag and fields of the SerproSignerConfigurations singleton.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration.tabs;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the caller's Properties by reference, so every setProperty here changes the object other
 * holders see and the object saveProps writes out.
 */
public class AdvancedConfigPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(AdvancedConfigPanel.class);

    private static final Color BACKGROUND_COLOR = new Color(173, 216, 230);
    private static final Color LABEL_COLOR = new Color(0, 0, 51);

    private static final String PATH_HOME_USER = System.getProperty("user.home");
    private static final String FOLDER_ASSINADOR = ".serpro";
    /**
     * Resolves to the user's home folder plus ".serpro", for example /home/user/.serpro. It is
     * stored as the LCR cache folder when the cache option is checked.
     */
    private static final Path FULL_PATH_FOLDER_ASSINADOR_LCR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR);

    private final Properties props;

    /**
     * The singleton supplies the default PDF size and the certificate-file flags, and it is
     * written to when SerproID only is toggled.
     */
    private final SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
    private final Statistics instaSta = new Statistics();

    private JCheckBox chckbxUsarCacheLCR;
    private JCheckBox chckbxDesabilitarMscapi;
    private JCheckBox chckbxDesabilitarEstatisticas;
    private JCheckBox chckbxLogoffDoToken;
    private JCheckBox chckbxSomenteNeoid;
    private JCheckBox chckbxUsarPBAD;
    private JCheckBox chckbxLpaOnline;
    private JCheckBox chckbxDebugON;
    private JCheckBox chckbxLcrOff;
    private JCheckBox chckbxVerificarAposAssinar;

    private JSpinner spinnerTamArquivos;
    private JLabel lblTamanhoDosArquivos;

    /**
     * initComponents must run first: layoutComponents adds the fields created there, and they
     * would still be null otherwise.
     */
    public AdvancedConfigPanel(Properties properties) {
        this.props = properties;
        setBackground(BACKGROUND_COLOR);
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setBorder(new EmptyBorder(20, 10, 10, 10));

        initComponents();
        layoutComponents();
    }

    /**
     * Each control follows the same order: read its key, set its initial state, then attach
     * listeners. Because of that order, loading the stored values fires no listener and triggers
     * no save. chckbxSomenteNeoid is used by listeners created above it, but it is assigned before
     * any of them can receive an event.
     */
    private void initComponents() {

        chckbxUsarCacheLCR = new JCheckBox("Usar Cache de LCR");
        chckbxUsarCacheLCR.setForeground(LABEL_COLOR);
        chckbxUsarCacheLCR.setBackground(BACKGROUND_COLOR);
        chckbxUsarCacheLCR.setToolTipText("Marque essa opção para usar cache local de LCR");
        // An absent or empty value leaves the box unchecked. parseBoolean yields true only for
        // "true" in any letter case, so "yes" reads as false.
        String varLCR = props.getProperty("user.lcr.cache");
        if (null != varLCR && !varLCR.isEmpty()) {
            chckbxUsarCacheLCR.setSelected(Boolean.parseBoolean(varLCR));
        }
        
        chckbxUsarCacheLCR.addMouseListener(new HandCursorAdapter());
        chckbxUsarCacheLCR.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                try {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        props.setProperty("user.lcr.cache", "true");
                        // The cache folder key is written only on checking. Unchecking leaves
                        // user.lcr.cache.local in place and only flips the flag.
                        props.setProperty("user.lcr.cache.local", FULL_PATH_FOLDER_ASSINADOR_LCR.toString());

                    } else {
                        props.setProperty("user.lcr.cache", "false");

                    }
                    // Saved immediately. If the save fails, the error is logged and shown, but the
                    // checkbox keeps its new state and props keeps the new value.
                    ConfigProperties.saveProps(props);
                } catch (Exception e1) {
                    logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
                    SignerDialog.showMessageDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Erro", "Erro ao gravar arquivo de configuração local:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);

                }

            }
        });

        chckbxDesabilitarMscapi = new JCheckBox("Desabilitar MSCAPI");
        chckbxDesabilitarMscapi.setForeground(LABEL_COLOR);
        chckbxDesabilitarMscapi.setBackground(BACKGROUND_COLOR);
        chckbxDesabilitarMscapi.setToolTipText("Clique nesta opção para desabilitar o uso do MSCAPI");
        final String varSO = System.getProperty("os.name");
        chckbxDesabilitarMscapi.setEnabled(false);
        // A substring test, so any os.name containing "indows", such as "Windows 10", enables the
        // box. Elsewhere it stays disabled but still shows the stored value.
        if (varSO.contains("indows")) {
            chckbxDesabilitarMscapi.setEnabled(true);
            chckbxDesabilitarMscapi.addMouseListener(new HandCursorAdapter());

        }
        final String varMSCAPI = props.getProperty("user.mscapi.off");
        if (null != varMSCAPI && !varMSCAPI.isEmpty()) {
            chckbxDesabilitarMscapi.setSelected(Boolean.parseBoolean(varMSCAPI));
        }
        chckbxDesabilitarMscapi.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                try {
                    // Reads isSelected rather than the event state because this listener re-enters
                    // itself when it resets the box below.
                    if (chckbxDesabilitarMscapi.isSelected()) {
                        props.setProperty("user.mscapi.off", "true");

                    } else {
                        // Re-enabling is refused while a certificate file, SerproID only or a
                        // local driver is active. For example, with
                        // user.certificate.file.status=true, unchecking shows the error, and
                        // setSelected(true) re-fires this listener. That nested call takes the
                        // selected branch, writes user.mscapi.off=true and saves, and then the
                        // outer call saves again.
                        String certFileStatus = props.getProperty("user.certificate.file.status");
                        if ("true".equalsIgnoreCase(certFileStatus)) {
                            SignerDialog.showMessageDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Você configurou um certificado armazenado em arquivo!\n não é possível reabilitar o MSCAPI enquanto houver essa configuração!", "Desabilitar/Habilitar MSCAPI", JOptionPane.ERROR_MESSAGE);
                            chckbxDesabilitarMscapi.setSelected(true);

                        } else if (chckbxSomenteNeoid.isSelected()) {
                            SignerDialog.showMessageDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "A opção Somente SerproID está marcada!\n não é possível reabilitar o MSCAPI enquanto houver essa configuração!", "Desabilitar/Habilitar MSCAPI", JOptionPane.ERROR_MESSAGE);
                            chckbxDesabilitarMscapi.setSelected(true);

                        } else {
                            String driverStatus = props.getProperty("user.driver.path.status");
                            if ("true".equalsIgnoreCase(driverStatus)) {
                                SignerDialog.showMessageDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "A opção Carregar Driver Local está marcada!\n não é possível reabilitar o MSCAPI enquanto houver essa configuração!", "Desabilitar/Habilitar MSCAPI", JOptionPane.ERROR_MESSAGE);
                                chckbxDesabilitarMscapi.setSelected(true);

                            } else {
                                props.setProperty("user.mscapi.off", "false");

                            }

                        }
                    }
                    ConfigProperties.saveProps(props);

                } catch (Exception e1) {
                    logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
                    SignerDialog.showMessageDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Erro", "Erro ao gravar arquivo de configuração local:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);

                }
            }
        });

        chckbxUsarPBAD = new JCheckBox("Usar PDF PBAD (Sempre que possível)");
        chckbxUsarPBAD.setForeground(LABEL_COLOR);
        chckbxUsarPBAD.setToolTipText("Clique nesta opção para que documentos produzidos em versões iguais ou superiores a 1.5 utilize o padrão PBAD");
        chckbxUsarPBAD.setBackground(BACKGROUND_COLOR);
        final String varPBAD = props.getProperty("user.pbad.on");
        // Besides being non-empty, the value must be longer than one character, so a one-character
        // value leaves the box unchecked.
        if (null != varPBAD && !varPBAD.isEmpty() && varPBAD.length() > 1) {
            chckbxUsarPBAD.setSelected(Boolean.parseBoolean(varPBAD));
        }
        chckbxUsarPBAD.addMouseListener(new HandCursorAdapter());
        // No saveProps here. The change lives only in props until Salvar or another listener's
        // save writes the shared object.
        chckbxUsarPBAD.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    props.setProperty("user.pbad.on", "true");

                } else {
                    props.setProperty("user.pbad.on", "false");

                }
            }
        });

        lblTamanhoDosArquivos = new JLabel("Tamanho máximo do arquivo (MB)");
        lblTamanhoDosArquivos.setForeground(LABEL_COLOR);
        lblTamanhoDosArquivos.setBackground(BACKGROUND_COLOR);
        lblTamanhoDosArquivos.setToolTipText("Definir o tamanho máximo do arquivo a ser assinado");
        // The range is 1 to 10000 MB in steps of 1, starting from the singleton's size.
        // SpinnerNumberModel throws IllegalArgumentException if that starting value lies outside
        // the range.
        spinnerTamArquivos = new JSpinner(new SpinnerNumberModel(configSigner.getSizePDF(), 1, 10000, 1));
        spinnerTamArquivos.setForeground(LABEL_COLOR);
        // A stored value overrides the singleton default; for example, "50" shows 50. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException, and a number
        // outside 1..10000 is refused by the model. The spinner value is written back only by
        // Salvar.
        final String varPDFSize = props.getProperty("user.pdf.size");
        if (null != varPDFSize && !varPDFSize.isEmpty()) {
            spinnerTamArquivos.setValue(Integer.valueOf(varPDFSize));
        }

        chckbxLogoffDoToken = new JCheckBox("LogOff do Token");
        chckbxLogoffDoToken.setForeground(LABEL_COLOR);
        chckbxLogoffDoToken.setToolTipText("Clique nesta opção para setar LogOff do Token para cada assinatura");
        chckbxLogoffDoToken.setBackground(BACKGROUND_COLOR);
        final String varLogoffDoToken = props.getProperty("user.logoff.token");
        if (null != varLogoffDoToken && !varLogoffDoToken.isEmpty()) {
            chckbxLogoffDoToken.setSelected(Boolean.parseBoolean(varLogoffDoToken));
        }
        chckbxLogoffDoToken.addMouseListener(new HandCursorAdapter());
        chckbxLogoffDoToken.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                try {
                    // The checks and the confirmation run on a new thread, so this listener
                    // returns at once. The saveProps below runs right after start(), normally
                    // before the user answers, so user.logoff.token=true reaches disk on a later
                    // save.
                    if (chckbxLogoffDoToken.isSelected()) {
                        Thread th = new Thread(new Runnable() {
                            public void run() {
                                String certFileStatus = props.getProperty("user.certificate.file.status");

                                // Unchecking here re-fires this listener, whose unchecked branch
                                // writes user.logoff.token=false and saves.
                                if (("true".equalsIgnoreCase(certFileStatus))) {
                                    SignerDialog.showMessageDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Você configurou um certificado armazenado em arquivo!\nA opção LogOff não é válida enquanto houver essa configuração!", "LogOff Token", JOptionPane.ERROR_MESSAGE);
                                    chckbxLogoffDoToken.setSelected(false);
                                } else if (chckbxSomenteNeoid.isSelected()) {
                                    SignerDialog.showMessageDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Você configurou a opção de usar somente SerproID!\nA opção LogOff não é válida enquanto houver essa configuração!", "LogOff Token", JOptionPane.ERROR_MESSAGE);
                                    chckbxLogoffDoToken.setSelected(false);
                                } else {
                                    int op = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Ao marcar essa opção será pedida a senha do Token a cada assinatura, não é aconselhável caso venha a utilizar a função de Assinatura de arquivos em Lote!", "AVISO", JOptionPane.OK_CANCEL_OPTION);
                                    // 0 is OK. Cancel (2) or closing the dialog (-1) unchecks the
                                    // box, which re-fires the listener and writes false.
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
                    ConfigProperties.saveProps(props);

                } catch (Exception e1) {
                    logger.error("Erro ao setar LogOFF do token: " + e1.getMessage());
                    SignerDialog.showMessageDialog(null, "Erro", e1.getMessage(), JOptionPane.ERROR_MESSAGE);

                }
            }
        });

        chckbxSomenteNeoid = new JCheckBox("Somente SerproID");
        chckbxSomenteNeoid.setForeground(LABEL_COLOR);
        chckbxSomenteNeoid.setToolTipText("Clique nesta opção para usar somente o SerproID");
        chckbxSomenteNeoid.setBackground(BACKGROUND_COLOR);
        final String varSomenteNeoid = props.getProperty("user.neoid.on");
        if (null != varSomenteNeoid && !varSomenteNeoid.isEmpty()) {
            chckbxSomenteNeoid.setSelected(Boolean.parseBoolean(varSomenteNeoid));
        }
        chckbxSomenteNeoid.addMouseListener(new HandCursorAdapter());
        chckbxSomenteNeoid.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                try {
                    // As with LogOff, the checks and confirmations run on a new thread, and the
                    // saveProps further down runs before the user answers.
                    if (chckbxSomenteNeoid.isSelected()) {
                        Thread th = new Thread(new Runnable() {
                            public void run() {
                                String certFileStatus = props.getProperty("user.certificate.file.status");
                                String certFileChoose = props.getProperty("user.certificate.file.choose");
                                // The driver branch is taken only when no certificate file is
                                // configured in any of four places: the singleton's two flags and
                                // the two property keys. Any one of them sends control to the
                                // certificate-file confirmation instead.
                                if (!configSigner.isUseCertificateFile() && !"true".equalsIgnoreCase(certFileStatus) && !configSigner.isChooseFileCertificate() && !"true".equalsIgnoreCase(certFileChoose)) {
                                    String driverStatus = props.getProperty("user.driver.path.status");

                                    // A local driver is active. On confirmation the driver keys
                                    // and the singleton's token selection are dropped before
                                    // SerproID only is applied.
                                    if ("true".equalsIgnoreCase(driverStatus)) {
                                        int op = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Você havia configurado para carregar um driver local, que será desabilitado, confirma ? ", "Somente SerproID", JOptionPane.OK_CANCEL_OPTION);
                                        if (op == 0) {
                                            props.remove("user.driver.file.path");
                                            props.remove("user.driver.path.status");
                                            configSigner.setSelectedToken(false);
                                            props.setProperty("user.mscapi.off", "true");
                                            props.setProperty("user.neoid.on", "true");
                                            // Both setSelected calls fire listeners only if the
                                            // state actually changes. Checking MSCAPI runs its
                                            // listener, which writes user.mscapi.off=true and
                                            // saves. Unchecking LogOff runs its listener, which
                                            // writes false and saves, and the remove then deletes
                                            // the key from props.
                                            chckbxDesabilitarMscapi.setSelected(true);
                                            chckbxLogoffDoToken.setSelected(false);
                                            props.remove("user.logoff.token");
                                        } else {
                                            // Declining unchecks the box, which re-fires this
                                            // listener on its unchecked branch.
                                            chckbxSomenteNeoid.setSelected(false);
                                        }
                                    } else {
                                        props.setProperty("user.mscapi.off", "true");
                                        chckbxDesabilitarMscapi.setSelected(true);
                                        props.setProperty("user.neoid.on", "true");
                                        chckbxLogoffDoToken.setSelected(false);
                                        props.remove("user.logoff.token");
                                    }

                                } else {
                                    // A certificate file is configured. On confirmation its path,
                                    // word and status keys and both singleton flags are cleared,
                                    // then the same SerproID settings as the other branches are
                                    // applied.
                                    int op = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Você havia configurado um certificado em arquivo que será desabilitado, confirma ? ", "Somente SerproID", JOptionPane.OK_CANCEL_OPTION);
                                    if (op == 0) {
                                        props.remove("user.certificate.file.word");
                                        props.remove("user.certificate.file.path");
                                        props.remove("user.certificate.file.status");
                                        configSigner.setUseCertificateFile(false);
                                        props.remove("user.certificate.file.choose");
                                        configSigner.setChooseFileCertificate(false);
                                        props.setProperty("user.mscapi.off", "true");
                                        props.setProperty("user.neoid.on", "true");
                                        chckbxDesabilitarMscapi.setSelected(true);
                                        chckbxLogoffDoToken.setSelected(false);
                                        props.remove("user.logoff.token");
                                    } else {
                                        chckbxSomenteNeoid.setSelected(false);
                                    }
                                }

                            }
                        });
                        th.start();

                    }
                    else {
                    	// Unchecked branch, which runs synchronously on the event thread.
                    	String driverStatus = props.getProperty("user.driver.path.status");
                        String certFileStatus = props.getProperty("user.certificate.file.status");
                        String certFileChoose = props.getProperty("user.certificate.file.choose");
                        
						// If a driver or certificate file is still configured, only user.neoid.on
						// is removed and MSCAPI stays off. This matches the MSCAPI listener, which
						// refuses to re-enable MSCAPI under either setting.
						if (("true".equalsIgnoreCase(driverStatus)) || ("true".equalsIgnoreCase(certFileStatus))
								|| ("true".equalsIgnoreCase(certFileChoose))) {
							props.remove("user.neoid.on");

						} else {
							// Trace: the key is removed, then setSelected(false) fires the MSCAPI
							// listener. There SerproID only is already unchecked and no
							// certificate file or driver is set, so it writes
							// user.mscapi.off=false and saves. The key therefore ends as "false",
							// not absent.
							props.remove("user.mscapi.off");
							chckbxDesabilitarMscapi.setSelected(false);
							configSigner.setMsCAPIOff(false);
							props.remove("user.neoid.on");
							configSigner.setUseNeoId(false);
                        }
                    }
                    // On the checked branch this save runs before the thread's changes. Those
                    // changes reach disk through the saves made by the MSCAPI and LogOff
                    // listeners, or by a later save.
                    ConfigProperties.saveProps(props);

                } catch (Exception ex1) {
                    logger.error("Erro ao setar somente SerproID" + ex1.getMessage());
                    SignerDialog.showMessageDialog(null, "Erro", "Erro ao setar somente SerproID" + ex1.getMessage(), JOptionPane.ERROR_MESSAGE);

                }
            }
        });

        chckbxLpaOnline = new JCheckBox("LPA Online ");
        chckbxLpaOnline.setForeground(LABEL_COLOR);
        chckbxLpaOnline.setToolTipText("Marque essa opção para definir a busca de LPA como online apenas ");
        chckbxLpaOnline.setBackground(BACKGROUND_COLOR);
        final String varLpaOnline = props.getProperty("user.lpa.online");
        // Uses the same more-than-one-character rule as PBAD. There is no saveProps in the
        // listener, so the value waits in props for a later save.
        if (null != varLpaOnline && !varLpaOnline.isEmpty() && varLpaOnline.length() > 1) {
            chckbxLpaOnline.setSelected(Boolean.parseBoolean(varLpaOnline));
        }
        chckbxLpaOnline.addMouseListener(new HandCursorAdapter());
        chckbxLpaOnline.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    props.setProperty("user.lpa.online", "true");

                } else {
                    props.setProperty("user.lpa.online", "false");

                }
            }
        });
        chckbxDebugON = new JCheckBox("Modo Debug");
        chckbxDebugON.setForeground(LABEL_COLOR);
        chckbxDebugON.setVerticalAlignment(SwingConstants.TOP);
        chckbxDebugON.setToolTipText("Marque essa opção para gerar logs em modo Debug");
        chckbxDebugON.setBackground(BACKGROUND_COLOR);
        final String varDebugON = props.getProperty("user.debug.on");
        if (null != varDebugON && !varDebugON.isEmpty() && varDebugON.length() > 1) {
            chckbxDebugON.setSelected(Boolean.parseBoolean(varDebugON));
        }
        chckbxDebugON.addMouseListener(new HandCursorAdapter());
        // Takes effect immediately on the log4j root logger (DEBUG when checked, INFO when
        // unchecked), while the key itself waits in props for a later save.
        chckbxDebugON.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    props.setProperty("user.debug.on", "true");
                    LogManager.getRootLogger().setLevel(Level.DEBUG);

                } else {
                    props.setProperty("user.debug.on", "false");
                    LogManager.getRootLogger().setLevel(Level.INFO);

                }
            }
        });
        chckbxLcrOff = new JCheckBox("LCR Off");
        chckbxLcrOff.setForeground(LABEL_COLOR);
        chckbxLcrOff.setToolTipText("Marque essa opção para desativar a validação de LCR!! ");
        chckbxLcrOff.setBackground(BACKGROUND_COLOR);
        final String varLcrOff = props.getProperty("user.lcr.off");
        if (null != varLcrOff && !varLcrOff.isEmpty()) {
            chckbxLcrOff.setSelected(Boolean.parseBoolean(varLcrOff));
        }
        chckbxLcrOff.addMouseListener(new HandCursorAdapter());
        chckbxLcrOff.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // The confirmation runs on a new thread, and this listener saves nothing
                    // itself.
                    Thread th = new Thread(new Runnable() {
                        public void run() {
                            int result = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Ao desativar a validação de LCR para Assinaturas está assumindo que \n  seu certificado não está revogado.\nAssumindo a inteira responsabilidade sobre essa ação! \nDeseja realmente confirmar esta opção?", "Confirmar ação", JOptionPane.YES_NO_OPTION);
                            // With YES_NO_OPTION, Yes is 0, No is 1 and closing the dialog is -1.
                            // Only an explicit No reverts the box; closing the dialog keeps LCR
                            // off. The revert re-fires the listener, which writes false as well.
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
        chckbxDesabilitarEstatisticas = new JCheckBox("Desabilitar Estatísticas");
        chckbxDesabilitarEstatisticas.setForeground(LABEL_COLOR);
        chckbxDesabilitarEstatisticas.setBackground(BACKGROUND_COLOR);
        chckbxDesabilitarEstatisticas.setToolTipText("Clique nesta opção para desabilitar o envio de estatísticas de uso");
        
        // The statistics key is read the same way as the other flags.
        final String varEstatisticas = props.getProperty("user.statistics.off");
        if (null != varEstatisticas && !varEstatisticas.isEmpty()) {
            chckbxDesabilitarEstatisticas.setSelected(Boolean.parseBoolean(varEstatisticas));
        } else {
            // An absent or empty key shows the box checked. This runs before the listener is
            // attached, so no dialog appears and instaSta is not changed at load.
            chckbxDesabilitarEstatisticas.setSelected(true); // default
        }
        
        chckbxDesabilitarEstatisticas.addMouseListener(new HandCursorAdapter());
        chckbxDesabilitarEstatisticas.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                try {
                    // The confirmation runs on a new thread. The saveProps below runs right after
                    // start(), before the answer, so the value it saves is the one props held at
                    // that moment.
                    if (chckbxDesabilitarEstatisticas.isSelected()) {
                        Thread th = new Thread(new Runnable() {
                            public void run() {
                                int result = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "A não coleta de estatísticas, além de prejudicar futuras evoluções do produto, pode impedir o suporte do produto em caso de problemas.\nDeseja realmente confirmar esta opção", "Confirmar ação", JOptionPane.YES_NO_OPTION);
                                // No (1) reverts the box. That re-fires the listener's unchecked
                                // branch, which writes false, turns collecting on and saves; this
                                // thread then sets the same values again. Yes or closing keeps
                                // statistics off.
                                if (result == 1) {
                                	chckbxDesabilitarEstatisticas.setSelected(false);
                                    props.setProperty("user.statistics.off", "false");
                                    instaSta.setCollecting(true);
                                } else {
                                    props.setProperty("user.statistics.off", "true");
                                    instaSta.setCollecting(false);
                                }
                            }
                        });
                        th.start();
                    } else {
                        props.setProperty("user.statistics.off", "false");
                        // Re-enabling needs no confirmation and resumes collecting immediately.
                        instaSta.setCollecting(true);
                    }
                    ConfigProperties.saveProps(props);

                } catch (Exception e1) {
                    logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
                    SignerDialog.showMessageDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), 
                    		"Erro", "Erro ao gravar arquivo de configuração local:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        chckbxVerificarAposAssinar = new JCheckBox("Verificar assinatura após assinar");
        chckbxVerificarAposAssinar.setForeground(LABEL_COLOR);
        chckbxVerificarAposAssinar.setToolTipText("Quando ativado, o Assinador valida apenas a última assinatura efetuada no documento, evitando alertas de assinaturas prévias que possam estar com problemas.");
        chckbxVerificarAposAssinar.setBackground(BACKGROUND_COLOR);
        final String varVerificarAposAssinar = props.getProperty("user.verify.after.sign");
        // The box defaults to checked and is unchecked only by "false" in any letter case. For
        // example, absent is checked, "FALSE" is unchecked and "abc" is checked, unlike the
        // parseBoolean rule of the other flags.
        chckbxVerificarAposAssinar.setSelected((null == varVerificarAposAssinar) || !("false".equalsIgnoreCase(varVerificarAposAssinar)));
        chckbxVerificarAposAssinar.addMouseListener(new HandCursorAdapter());
        chckbxVerificarAposAssinar.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                try {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        props.setProperty("user.verify.after.sign", "true");
                    } else {
                        props.setProperty("user.verify.after.sign", "false");
                    }
                    ConfigProperties.saveProps(props);

                } catch (Exception e1) {
                    logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
                    SignerDialog.showMessageDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Erro", "Erro ao gravar arquivo de configuração local:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);
                }
            }
        });        
    }

    /**
     * Lays out a three-column grid of four option rows and a fifth row holding Salvar. A single
     * GridBagConstraints is reused, which works because GridBagLayout copies the constraints on
     * each add. That is why gridx and gridy are set before every add.
     */
    private void layoutComponents() {
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setBackground(BACKGROUND_COLOR);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        // A 24-pixel right inset spaces the columns apart; top and bottom insets of 6 separate the
        // rows.
        gbc.insets = new Insets(6, 10, 6, 24);

        int row = 0;

        gbc.gridy = row;
        gbc.gridx = 0;
        grid.add(chckbxUsarCacheLCR, gbc);
        gbc.gridx = 1;
        grid.add(chckbxDesabilitarMscapi, gbc);
        gbc.gridx = 2;
        grid.add(chckbxUsarPBAD, gbc);

        row++;
        gbc.gridy = row;
        gbc.gridx = 0;
        grid.add(chckbxLogoffDoToken, gbc);
        gbc.gridx = 1;
        grid.add(chckbxSomenteNeoid, gbc);

        // The label and spinner share one cell so they stay side by side in the third column.
        JPanel sizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        sizePanel.setBackground(BACKGROUND_COLOR);
        sizePanel.add(lblTamanhoDosArquivos);
        sizePanel.add(spinnerTamArquivos);
        gbc.gridx = 2;
        grid.add(sizePanel, gbc);

        row++;
        gbc.gridy = row;
        gbc.gridx = 0;
        grid.add(chckbxLpaOnline, gbc);
        gbc.gridx = 1;
        grid.add(chckbxDebugON, gbc);
        gbc.gridx = 2;
        grid.add(chckbxVerificarAposAssinar, gbc);

        row++;
        gbc.gridy = row;
        gbc.gridx = 0;
        grid.add(chckbxLcrOff, gbc);
        gbc.gridx = 1;
        grid.add(chckbxDesabilitarEstatisticas, gbc);

        final JButton btnSave = new JButton("Salvar");
        btnSave.setFont(new Font("Ubuntu", Font.BOLD, 15));
        btnSave.setToolTipText("Salvar as configurações avançadas");
        btnSave.addMouseListener(new HandCursorAdapter());
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The only place the spinner value is stored; for example, 25 becomes "25".
                    // This save also writes any in-memory changes from listeners that do not save
                    // on their own, such as PBAD, LPA, debug and LCR off.
                    props.setProperty("user.pdf.size", spinnerTamArquivos.getModel().getValue().toString());

                    ConfigProperties.saveProps(props);

                    SignerDialog.showMessageDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Configurações salvas com sucesso!", "Sucesso", JOptionPane.PLAIN_MESSAGE);

                } catch (IOException e1) {
                    logger.error("Erro ao gravar arquivo de configuração local:" + e1.getMessage());
                    SignerDialog.showMessageDialog(SwingUtilities.getWindowAncestor(AdvancedConfigPanel.this), "Erro", "Erro ao gravar arquivo de configuração local:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);

                }

            }
        });

        row++;
        gbc.gridy = row;
        gbc.gridx = 2;
        // Anchor and insets are changed only after all option rows are placed, so only the button
        // is right-aligned under the third column with extra space above.
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(14, 10, 6, 10);
        grid.add(btnSave, gbc);

        // The panel's left-aligned FlowLayout keeps the grid at its preferred size instead of
        // stretching it.
        add(grid);
    }

    /**
     * Used by every checkbox and the save button. Because MouseAdapter has no setCursor, the
     * unqualified calls resolve to the enclosing AdvancedConfigPanel, so the cursor is changed on
     * the panel rather than on the hovered component.
     */
    private class HandCursorAdapter extends MouseAdapter {
        @Override
        public void mouseEntered(MouseEvent e) {
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }
}
