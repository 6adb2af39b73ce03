/*
 * Builds a Swing panel that edits PDF signature stamp settings kept in a Properties object passed
 * to the constructor. On construction the checkboxes and position fields are restored from the
 * properties. As the user edits, listeners change that same object. The Save button combines the
 * checkboxes into one stamp code, validates any fixed batch position, writes the properties
 * through ConfigProperties and pushes the results to the SerproSignerConfigurations singleton. The
 * position picker button fills the X and Y fields from BatchConfig and saves the properties at
 * once.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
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
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.commons.BatchConfig;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigureStamp extends JPanel {

	private static final Logger logger = LoggerFactory.getLogger(ConfigureStamp.class);
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stamp content codes add up: CPF counts 1 and date counts 2, so both together give 3, which
	 * is the value stored under user.pdf.stamp.config.
	 */
	public final static short SHOWSTAMPNONE = 0;
	public final static short SHOWSTAMPCPF = 1;
	public final static short SHOWSTAMPDATE = 2;
	public final static short SHOWSTAMPALL = 3;
	
	public final static String STAMPPROPERTY = "user.pdf.stamp.config";
	
	
	/**
	 * All controls are local variables, and the listeners capture props, so every edit changes the
	 * caller's Properties instance until Save or the position picker writes it to disk.
	 */
	public ConfigureStamp(Properties properties)  {
		
		JPanel pane;
		JCheckBox showCPF = new JCheckBox("Mostrar CPF");
		JCheckBox showSignatureDate = new JCheckBox("Mostar Data do Computador");
		
		final Properties props = properties;
		
		pane = new JPanel(); 	 								
		pane.setBackground(new Color(173, 216, 230)); 
		setBackground(new Color(173, 216, 230));
		showCPF.setForeground(new Color(0,0,51));
		showSignatureDate.setForeground(new Color(0,0,51));
		
		String fixStamp = props.getProperty("user.pdf.fixstamp");
		String stampX = props.getProperty("user.pdf.x");
		String stampY = props.getProperty("user.pdf.y");
				
		// The integer format groups digits by default, so 1234 can be displayed as "1.234" in
		// locales that group with a dot; Save strips those dots before parsing.
		NumberFormat longFormat = NumberFormat.getIntegerInstance();
		
		final JCheckBox fixBathStamp = new JCheckBox("Fixar posição do selo");
		fixBathStamp.setBackground(Color.WHITE);
		fixBathStamp.setForeground(new Color(0,0,51));
		
		final JButton btnSeledtStampPosition = new JButton("Selecionar ...");
		btnSeledtStampPosition.setForeground(new Color(0,0,51));
		
		btnSeledtStampPosition.addMouseListener(new MouseAdapter() {

			@Override 
			public void mouseEntered(MouseEvent e){      
				// Inside these adapters, setCursor resolves to the enclosing ConfigureStamp panel,
				// so the hand cursor applies to the whole panel while the pointer is over the
				// control.
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent e){
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
	

			
		final JFormattedTextField txtStampX = new JFormattedTextField(longFormat);		
		final JFormattedTextField txtStampY = new JFormattedTextField(longFormat);
		
		
		final JLabel fixBathStampX = new JLabel("X");
		final JLabel fixBathStampY = new JLabel("Y");
		
		fixBathStampX.setForeground(new Color(0,0,51));
		fixBathStampY.setForeground(new Color(0,0,51));
		
		
		JPanel panelPos = new JPanel();						
		
		showSignatureDate.setBackground(new Color(173,216,230));
		showCPF.setBackground(new Color(173,216,230));
		
		pane.add(showCPF);
	    pane.add(showSignatureDate);

	    String result = props.getProperty("user.pdf.stamp.config");
	    
	    // A missing or empty value leaves both boxes unchecked, and so does a stored 0, because no
	    // case handles it. For example, "3" checks both CPF and date.
	    if (result != null && !result.isEmpty()) {
	    	Short configVal = new Short(result);
	    	switch (configVal) {
				case SHOWSTAMPCPF:
					showCPF.setSelected(true);
					break;
				case SHOWSTAMPDATE:
					showSignatureDate.setSelected(true);
					break;
				case SHOWSTAMPALL:
					showCPF.setSelected(true);
					showSignatureDate.setSelected(true);
					break;
			}				
	    }
		
	    // The position labels and fields stay disabled unless user.pdf.fixstamp is exactly "true".
	    fixBathStampX.setEnabled(false);
	    fixBathStampY.setEnabled(false);		
	    txtStampX.setEnabled(false);
		txtStampY.setEnabled(false);
		
		
		 //BOTÃO SALVAR
	    final JButton btnSave = new JButton("Salvar"); 
	    btnSave.setFont(new Font("Ubuntu", Font.BOLD, 15));
	    btnSave.setToolTipText("Salvar as configurações do Selo");
	    btnSave.setBackground(new Color(51,153,255));
	    btnSave.setBorder(BorderFactory.createLineBorder(new Color(0,90,170), 1, true)); 
	     
	    btnSave.addMouseListener(new MouseAdapter() {

	    	 @Override 
	    	 public void mouseEntered(MouseEvent e){      
	    		 setCursor(new Cursor(Cursor.HAND_CURSOR));
	         }
	    	 @Override
	    	 public void mouseExited(MouseEvent e){
	    		 setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	         }
	    });
	    
	    
	    final JLabel mm = new JLabel("mm");
		mm.setBorder(new EmptyBorder(0, 0, 0, 40));
		mm.setForeground(new Color(0,0,51));   							
		
		panelPos.add(fixBathStamp);
		panelPos.add(fixBathStampX);
		panelPos.add(txtStampX);
		panelPos.add(mm);
		panelPos.add(fixBathStampY);
		panelPos.add(txtStampY);
		final JLabel mmY = new JLabel("mm");
		mmY.setBorder(new EmptyBorder(0, 0, 0, 40));
		mmY.setForeground(new Color(0,0,51));
		panelPos.add(mmY);
		panelPos.add(btnSeledtStampPosition);
		
		panelPos.setBackground(new Color(173,216,230));
		Border border = BorderFactory.createTitledBorder("Arquivos em lote");
		panelPos.setBorder(border);
		
		txtStampX.setColumns(3);		
		txtStampY.setColumns(3);
		
		// This restore runs before the item listener is attached, so checking the box here neither
		// sets nor removes any property.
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


		fixBathStamp.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {									
				// Checking the box records user.pdf.fixstamp=true. Unchecking removes that key
				// together with x and y, so the next write keeps no fixed position.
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
	    
		showSignatureDate.addMouseListener(new MouseAdapter() {
			@Override            
	    	 public void mouseEntered(MouseEvent e){      
	    		 setCursor(new Cursor(Cursor.HAND_CURSOR));
	         }
			@Override
	    	 public void mouseExited(MouseEvent e){
	    		 setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	         }
		});
		
		showSignatureDate.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				
				try {			
				
					if (showSignatureDate.isSelected()){
											
						// The dialog is deferred with invokeLater so it opens after the current
						// item event finishes. Unless OK is pressed, the box is unchecked; that
						// fires this listener again with isSelected false, so no second dialog
						// appears.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								int op = JOptionPane.showConfirmDialog(							    		
										null,
										"Saiba que ao marcar essa opção apenas, a data apresentada no selo não possuí validade júridica! \n Para os casos de exigência de validade júridica, deve utilizar as funções com Carimbo do Tempo ao Assinar!", "AVISO", JOptionPane.OK_CANCEL_OPTION);

								if (op != JOptionPane.OK_OPTION) {
									showSignatureDate.setSelected(false); 
								}
							}
						});
					}					
				} catch (Throwable ex1) {
					logger.error("Erro ao definir mostrar data no Selo: " + ex1.getMessage());
					SignerDialog.showMessageDialog(null, "Erro", "Erro ao definir mostrar data no Selo:" + ex1.getMessage(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});	

		
		showCPF.addMouseListener(new MouseAdapter() {
			@Override            
	    	 public void mouseEntered(MouseEvent e){      
	    		 setCursor(new Cursor(Cursor.HAND_CURSOR));
	         }
			@Override
	    	 public void mouseExited(MouseEvent e){
	    		 setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	         }
		});
		
		
		fixBathStamp.addMouseListener(new MouseAdapter() {
			@Override            
	    	 public void mouseEntered(MouseEvent e){      
	    		 setCursor(new Cursor(Cursor.HAND_CURSOR));
	         }
			@Override
	    	 public void mouseExited(MouseEvent e){
	    		 setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	         }
		});
		
		
		btnSave.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
												
				// value starts at 0 and gains 1 for CPF and 2 for date. For example, both checked
				// goes 0 → 1 → 3, and date alone gives 2.
				Short value = SHOWSTAMPNONE;
				// Dots added by the integer format are removed first, so a displayed "1.250"
				// becomes "1250" before validation.
				String posX = txtStampX.getText().replace(".","");
				String posY = txtStampY.getText().replace(".","");
				// With matches() the whole text must be digits, so empty text, "-5" and "12,5" all
				// fail.
				Pattern pattern = Pattern.compile("\\d+");
				
				
				if (showCPF.isSelected()){					
					value = SHOWSTAMPCPF;
				}									
				
				if (showSignatureDate.isSelected()){										
					value = new Short((short)(value + SHOWSTAMPDATE));
				}											


				// Code 0 removes the key instead of storing "0"; on reload, either form leaves
				// both boxes unchecked.
				if (value == SHOWSTAMPNONE) {
					props.remove("user.pdf.stamp.config");
				} else {
					props.setProperty("user.pdf.stamp.config", value.toString());
				}  
				
				// With the box unchecked, the fixed stamp is switched off at runtime, and no
				// position is validated or stored.
				if (!fixBathStamp.isSelected()) {
					SerproSignerConfigurations.getInstance().setFixedStamp(false);
				}
				
				if (fixBathStamp.isSelected()) {					

					// Each failed check returns before the properties are written to disk and
					// before any setter on SerproSignerConfigurations runs in this branch.
					if (!pattern.matcher(posX).matches()) {
						SignerDialog.showMessageDialog(null, "Informe um valor inteiro para X", "Erro", JOptionPane.ERROR_MESSAGE);
						return;
					}

					if (!pattern.matcher(posY).matches()) {
						SignerDialog.showMessageDialog(null, "Informe um valor inteiro para Y", "Erro", JOptionPane.ERROR_MESSAGE);
						return;
					}		
					
					// Digits alone can still exceed the int range, for example "99999999999".
					// parseInt rejects that here, so the later parse of the position cannot fail.
					try {
						Integer.parseInt(posX);
						Integer.parseInt(posY);
					} catch (NumberFormatException ex) {
						SignerDialog.showMessageDialog(null, "Informe um valor inteiro para X e Y", "Erro", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					props.setProperty("user.pdf.x", posX);
					props.setProperty("user.pdf.y", posY);		
					
					
					// The fixed flag follows user.pdf.fixstamp, which the checkbox listener sets
					// on check, or which was already "true" when loaded.
					if (props.getProperty("user.pdf.fixstamp") == null) {
						SerproSignerConfigurations.getInstance().setFixedStamp(false);					
					} else {
						SerproSignerConfigurations.getInstance().setFixedStamp(true);
					}
										
					SerproSignerConfigurations.getInstance().setStampPosition(new int[] {Integer.parseInt(posX), Integer.parseInt(posY)});				

				}
				
				// The success message appears only after the save has succeeded; a save failure
				// shows an error dialog instead.
				try {
					// setStampInfo also runs only after the write succeeds, so on an IOException
					// the runtime stamp code keeps its earlier value.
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
			public void actionPerformed(ActionEvent e) {
				int[] result = BatchConfig.showSelectDialog(props);
			
				// Both coordinates must be 0 or more for the fields to change. For example, {-1,
				// 40} leaves X and Y as they were.
				if (result[0] > -1 && result[1] > -1) {
					txtStampX.setText(Integer.toString(result[0]));
					txtStampY.setText(Integer.toString(result[1]));
				}
				
				// The properties are written whether or not a position was chosen. This handler
				// itself only fills the text fields; it puts nothing into user.pdf.x or
				// user.pdf.y, which Save does.
				try {
					ConfigProperties.saveProps(props);
				} catch (IOException e1) {
					logger.error(e1.getMessage());
					SignerDialog.showMessageDialog(null, "Erro ao cadastrar as configurações", "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}			
		});

		// The panel stacks vertically: the checkbox row, the batch position panel, a blank label
		// as a spacer, then Save.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(new EmptyBorder(20, 10, 10, 10));
		this.add(pane); 
		this.add(panelPos);		
		this.add(new JLabel(" "));
		this.add(btnSave);										

	}
		
}
