/*
 * Swing panel that edits the PDF stamp settings held in a shared Properties object and persists
 * them through ConfigProperties.saveProps. The constructor builds two rows and seeds them from the
 * properties: the CPF and date checkboxes, and a batch-position group with X/Y fields. The
 * fixed-position checkbox listener enables the X/Y controls and edits the fixstamp keys as the
 * user clicks. The Save button encodes the checkboxes into one number, validates the coordinates,
 * pushes the results into SerproSignerConfigurations and writes the file. The position-select
 * button fills X/Y from BatchConfig.showSelectDialog and then saves.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.commons.BatchConfig;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe utilizada para exibir todas as opções de configuração de um selo.<br>
 */
public class ConfigureStamp extends JPanel {

    /**
     * The values add up: CPF (1) plus date (2) gives ALL (3), and Save builds the stored number
     * this way.
     */
    public final static short SHOWSTAMPNONE = 0;
    public final static short SHOWSTAMPCPF = 1;
    public final static short SHOWSTAMPDATE = 2;
    public final static short SHOWSTAMPALL = 3;

    /**
     * Property key for that number; Save removes it when the value is 0, so an absent key means
     * neither option.
     */
    public final static String STAMPPROPERTY = "user.pdf.stamp.config";

    private static final Logger logger = LoggerFactory.getLogger(ConfigureStamp.class);

    private static final long serialVersionUID = 1L;

    /**
     * @param props Properties com as configurações da aplicação.
     */
    public ConfigureStamp(Properties props) {

        JCheckBox showCPF = new JCheckBox("Mostrar CPF");
        JCheckBox showSignatureDate = new JCheckBox("Mostar data do Computador");

        JPanel pane = new JPanel();

        // These three keys are read only once, here; later changes come from the listeners below.
        String fixStamp = props.getProperty("user.pdf.fixstamp");
        String stampX = props.getProperty("user.pdf.x");
        String stampY = props.getProperty("user.pdf.y");

        // The integer format uses the default locale, so values can show grouping separators,
        // which Save strips.
        NumberFormat longFormat = NumberFormat.getIntegerInstance();

        JCheckBox fixBathStamp = new JCheckBox("Fixar posição do selo");
        fixBathStamp.setBackground(Color.WHITE);

        JButton btnSeledtStampPosition = new JButton("Selecionar ...");
        btnSeledtStampPosition.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // MouseAdapter has no setCursor, so this calls the enclosing panel's method. The
                // hand cursor is set on the whole panel while the pointer is over the button and
                // is reset on exit.
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });

        JFormattedTextField txtStampX = new JFormattedTextField(longFormat);
        JFormattedTextField txtStampY = new JFormattedTextField(longFormat);

        JLabel fixBathStampX = new JLabel("X");
        JLabel fixBathStampY = new JLabel("Y");
        JPanel panelPos = new JPanel();
        showSignatureDate.setBackground(Color.white);

        showCPF.setBackground(Color.white);

        pane.add(showCPF);

        pane.add(showSignatureDate);
        String result = props.getProperty(STAMPPROPERTY);
        if (result != null && !result.isEmpty()) {
            // The stored text is parsed as a short; 0, or any number other than 1, 2 or 3, falls
            // to default and leaves both boxes clear.
            Short configVal = new Short(result);
            switch (configVal) {
                case ConfigureStamp.SHOWSTAMPALL:
                    showCPF.setSelected(true);
                    showSignatureDate.setSelected(true);
                    break;
                case ConfigureStamp.SHOWSTAMPCPF:
                    showCPF.setSelected(true);
                    break;
                case ConfigureStamp.SHOWSTAMPDATE:
                    showSignatureDate.setSelected(true);
                    break;
                default:
                    break;
            }
        }

        // The X/Y controls start disabled and are enabled only when the fixed-position option is
        // on, either below or in the item listener.
        fixBathStampX.setEnabled(false);
        fixBathStampY.setEnabled(false);

        txtStampX.setEnabled(false);
        txtStampY.setEnabled(false);

        JButton btnSave = new JButton("Salvar");
        btnSave.setToolTipText("Salvar as configurações do Selo");
        btnSave.setBackground(new Color(51, 153, 255));
        btnSave.setBorder(BorderFactory.createLineBorder(new Color(0, 90, 170), 1, true));
        btnSave.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });

        JLabel mm = new JLabel("mm");
        mm.setBorder(new EmptyBorder(0, 0, 0, 40));
        panelPos.add(fixBathStamp);
        panelPos.add(fixBathStampX);
        panelPos.add(txtStampX);

        panelPos.add(new JLabel("mm"));

        panelPos.add(fixBathStampY);
        panelPos.add(txtStampY);
        panelPos.add(mm);

        panelPos.add(btnSeledtStampPosition);
        Border border = BorderFactory.createTitledBorder("Arquivos em lote");

        panelPos.setBorder(border);

        txtStampX.setColumns(3);
        txtStampY.setColumns(3);
        // setSelected runs before the item listener is attached, so this restore fires no event
        // and does not touch the properties.
        if (fixStamp != null && fixStamp.equals("true")) {
            fixBathStamp.setSelected(true);
            fixBathStamp.setSelected(true);
            fixBathStampX.setEnabled(true);
            fixBathStampY.setEnabled(true);
            txtStampX.setEnabled(true);
            txtStampY.setEnabled(true);
            txtStampX.setText(stampX);
            txtStampY.setText(stampY);
        }

        // Selecting writes fixstamp=true into props at once, and clearing removes fixstamp, x and
        // y. These are in-memory edits that reach disk only on a later save.
        fixBathStamp.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {

                if (e.getStateChange() == ItemEvent.SELECTED) {
                    fixBathStampX.setEnabled(true);
                    fixBathStampY.setEnabled(true);
                    txtStampX.setEnabled(true);
                    txtStampY.setEnabled(true);
                    txtStampX.requestFocus();
                    props.setProperty("user.pdf.fixstamp", "true");

                } else {
                    fixBathStampX.setEnabled(false);
                    fixBathStampY.setEnabled(false);
                    txtStampX.setEnabled(false);
                    txtStampY.setEnabled(false);

                    props.remove("user.pdf.fixstamp");
                    props.remove("user.pdf.x");
                    props.remove("user.pdf.y");

                }

            }
        });

        btnSave.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // With both boxes checked the value becomes 1 and then 1 + 2 = 3 (SHOWSTAMPALL);
                // with only the date box it is 0 + 2 = 2.
                Short value = (short) 0; // SHOWSTAMPNONE

                // Dots are removed so that a grouped value such as "1.234" becomes "1234" before
                // the digits-only check.
                String posX = txtStampX.getText().replace(".", "");
                String posY = txtStampY.getText().replace(".", "");
                Pattern pattern = Pattern.compile("\\d+");

                if (showCPF.isSelected()) {
                    value = ConfigureStamp.SHOWSTAMPCPF;
                }

                if (showSignatureDate.isSelected()) {
                    value = (short) (value + ConfigureStamp.SHOWSTAMPDATE);
                }

                if (value == 0) {
                    props.remove(STAMPPROPERTY);
                } else {
                    props.setProperty(STAMPPROPERTY, value.toString());
                }

                if (fixBathStamp.isSelected()) {

                    // A non-numeric X or Y returns before saveProps, so nothing is written to
                    // disk, though STAMPPROPERTY has already been changed in props.
                    if (!pattern.matcher(posX).matches()) {
                        SignerDialog.showMessageDialog(null, "Informe um valor inteiro para X", "Erro", JOptionPane.ERROR_MESSAGE);
                        return;

                    }
                    if (!pattern.matcher(posY).matches()) {
                        SignerDialog.showMessageDialog(null, "Informe um valor inteiro para Y", "Erro", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    props.setProperty("user.pdf.x", posX);
                    props.setProperty("user.pdf.y", posY);

                    // Fixed mode follows the fixstamp key rather than the checkbox. The key is
                    // present when the user checked the box or when it was restored from props.
                    if (props.getProperty("user.pdf.fixstamp") == null) {
                        SerproSignerConfigurations.getInstance().setFixedStamp(false);
                    } else {
                        SerproSignerConfigurations.getInstance().setFixedStamp(true);
                    }

                    // The coordinates, in mm per the labels, reach the shared configuration as an
                    // {x, y} array.
                    SerproSignerConfigurations.getInstance().setStampPosition(new int[]{Integer.parseInt(posX), Integer.parseInt(posY)});
                } else {
                    SerproSignerConfigurations.getInstance().setFixedStamp(false);
                }

                // The success message appears only after the save has succeeded; a save failure
                // shows an error dialog instead.
                try {
                    // setStampInfo runs only after saveProps succeeds, so on an IOException the
                    // shared configuration keeps its old stamp value while props already holds the
                    // new one.
                    ConfigProperties.saveProps(props);
                    SerproSignerConfigurations.getInstance().setStampInfo(value);
                    SignerDialog.showMessageDialog(null, "Dados cadastrados corretamente", "Sucesso", JOptionPane.PLAIN_MESSAGE);
                } catch (IOException e1) {
                    logger.error(e1.getMessage());
                    SignerDialog.showMessageDialog(null, "Erro ao cadastrar as configurações", "Erro", JOptionPane.ERROR_MESSAGE);
                }

            }
        });

        btnSeledtStampPosition.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                int result[] = BatchConfig.showSelectDialog(props);

                // A result with either coordinate below zero leaves the fields as they were.
                if (result[0] > -1 && result[1] > -1) {
                    txtStampX.setText(Integer.toString(result[0]));
                    txtStampY.setText(Integer.toString(result[1]));
                }
                try {
                    // Props are saved whether or not a position was chosen; the X/Y text itself
                    // goes into props only on Save.
                    ConfigProperties.saveProps(props);

                } catch (IOException e1) {
                    logger.error(e1.getMessage());
                }

            }
        });

        // The rows stack vertically: the checkboxes, the position group, a blank label as a
        // spacer, then Save.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(new EmptyBorder(20, 10, 10, 10));

        this.add(pane);
        this.add(panelPos);
        this.add(new JLabel(" "));
        this.add(btnSave);

    }
}
