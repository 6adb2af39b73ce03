/*
 * Lets the user keep a list of named stamp positions in the given Properties and pick one of them
 * for batch signing. The constructor splits the stored property into configValue, and showDialog
 * builds a modal window with fixed pixel bounds. Its listeners keep configValue, the property text
 * and the JList rows in step after each save or delete. Picking a row copies its fields into the
 * text boxes, and confirming parses x and y into retPosition before closing. Because setVisible on
 * a modal dialog blocks, showSelectDialog reads retPosition only after the window is gone.
 */
package org.galdanor.signer.serpro.desktop.ui.commons;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Caixa de dialogo para cadastrar, excluir e escolher as posicoes do carimbo
 * usadas na assinatura em lote. As posicoes ficam na propriedade
 * "user.pdf.positions" no formato "nome|x|y", separadas por virgula.
 */
public class BatchConfig extends JDialog{

	private static final long serialVersionUID = 1L;
	/**
	 * Raw "name|x|y" entries. Row i of the list always comes from entry i here, and the listeners
	 * index this array directly with the list's selected index.
	 */
	private String[] configValue = new String[0];
	/**
	 * Stays {-1, -1} unless the confirm button parses a selected entry. Closing with Esc or the
	 * window button leaves it unchanged.
	 */
	private int[] retPosition = { -1, -1 };
	/**
	 * Save and delete modify this object in place, so the caller's Properties sees every change.
	 * Nothing in this class writes it to storage.
	 */
	private Properties props;

	/**
	 * Opens the dialog with no saved positions, so the user can try it by hand.
	 */
	public static void main(String[] args) {
		System.out.println(showSelectDialog(new Properties()));
	}

	public BatchConfig(Properties props) {
		this.props = props;
		String result = props.getProperty("user.pdf.positions");
		// A missing or empty property leaves the empty array, so the list starts empty. For
		// example, "A|10|20,B|30|40" splits into two entries.
		if (result != null && !result.isEmpty()){
			this.configValue = result.split(",");
		}
		
	}

	/**
	 * Needs at least three parts. For example, {"A","10","20"} becomes "A (10, 20)".
	 */
	private String formatedValue(String[] values) {
		return values[0] + " (" + values[1] + ", " + values[2] + ")";
	}

	/**
	 * Keeps the input length so list rows stay aligned with configValue. An entry with fewer than
	 * three parts leaves a null slot rather than being dropped.
	 */
	private String[] listValues(String[] configValue) {
		String[] strReg = new String[configValue.length];
		for (int i = 0; i < configValue.length; i++) {
			String[] values = configValue[i].split("\\|");
			if (values.length > 2) {
				strReg[i] = formatedValue(values);
			}
		}
		return strReg;
	}

	/**
	 * Exibe dialogo para configuracao e escolha da posicao do carimbo
	 * 
	 * @param props propriedades com as posicoes cadastradas
	 * @return posicao escolhida (x, y), ou {-1, -1} se nenhuma foi definida
	 */
	public static int[] showSelectDialog(Properties props) {
		BatchConfig bs = new BatchConfig(props);
		// Returns only after the modal dialog has been disposed, so retPosition holds its final
		// value here.
		bs.showDialog("Assinatura em Lote", "", 0, 0);
		return bs.retPosition;
	}

	public void showDialog(String title, String message, int buttons, int iconId) {

		final int width = 400, height = 350;
		setSize(width, height);

		// Turning grouping off makes a value like 1500 display and parse as "1500", with no
		// thousands separator that would later break the split on "|" or ",".
		NumberFormat longFormat = NumberFormat.getIntegerInstance();
		longFormat.setGroupingUsed(false);
		final JFormattedTextField txtStampX = new JFormattedTextField(longFormat);
		final JFormattedTextField txtStampY = new JFormattedTextField(longFormat);
		final JTextField txtTitle = new JTextField();
		JLabel fixBathStampX = new JLabel("X:");
		fixBathStampX.setForeground(new Color(00, 00, 51));
		JLabel fixBathStampY = new JLabel("Y:");
		fixBathStampY.setForeground(new Color(00, 00, 51));
		JLabel posicao = new JLabel("Posição");
		posicao.setForeground(new Color(00, 00, 51));
		JLabel titleConfig = new JLabel("Nome:");
		titleConfig.setForeground(new Color(00, 00, 51));
		final JButton btnAddStampPosition = new JButton("Salvar Posição");
		btnAddStampPosition.setFont(new Font("Ubuntu", Font.BOLD, 15));
		final JButton btnConfirmStampPosition = new JButton("Definir como Padrão");
		btnConfirmStampPosition.setFont(new Font("Ubuntu", Font.BOLD, 15));
		final JButton btnDeleteStampPosition = new JButton("Excluir");
		btnDeleteStampPosition.setFont(new Font("Ubuntu", Font.BOLD, 15));
		
		String[] strReg = listValues(this.configValue);
		final JList<String> lstReg = new JList<String>(strReg);
		JScrollPane scrReg = new JScrollPane(lstReg);
		lstReg.setVisibleRowCount(2);
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(title);
		setLocationRelativeTo(null);
		// With a null layout, each component appears only where its setBounds call puts it. All
		// positions below are fixed pixels worked out from width 400.
		setLayout(null);
		setResizable(false);
		setAlwaysOnTop(true);
		// Modal must be set before the setVisible call at the end, so that call blocks its caller.
		setModal(true);
		JPanel pane = (JPanel) getContentPane();
		setBackground(Color.WHITE);
		pane.setBackground(Color.WHITE);
		
		titleConfig.setBounds(10,10,45,25);
		txtTitle.setBounds(65,10,width-75,25);
		posicao.setBounds(10,40,55,25);
		fixBathStampX.setBounds(65,40,15,25);
		txtStampX.setBounds(90,40,45,25);
		fixBathStampY.setBounds(155,40,25,25);
		txtStampY.setBounds(180,40,45,25);
		
		
		btnAddStampPosition.setBounds(width-150,80,145,30);
		btnConfirmStampPosition.setBounds(width-180,210,185,30);
		btnDeleteStampPosition.setBounds(10,210,100,30);
		
		scrReg.setBounds(10,120,width-20,80);
		txtStampX.setBackground(Color.white);
		txtStampY.setBackground(Color.white);
		fixBathStampX.setBackground(Color.white);
		fixBathStampY.setBackground(Color.white);
		
		pane.add(posicao);
		pane.add(titleConfig);
		pane.add(txtTitle);
		pane.add(txtStampX);
		pane.add(fixBathStampX);
		pane.add(txtStampY);
		pane.add(fixBathStampY);
		pane.add(scrReg);
		pane.add(btnAddStampPosition);
		pane.add(btnConfirmStampPosition);
		pane.add(btnDeleteStampPosition);
		
		
		lstReg.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (lstReg.getSelectedIndex() < 0) {
					return;
				}
				// Entries with fewer than three parts are ignored, so the text boxes keep their
				// earlier contents.
				String[] values = configValue[lstReg.getSelectedIndex()].split("\\|");
				if (values.length < 3) {
					return;
				}
				txtTitle.setText(values[0]);
				txtStampX.setText(values[1]);
				txtStampY.setText(values[2]);
			}
		});
		
		btnDeleteStampPosition.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (lstReg.getSelectedIndex() < 0) {
					return;
				}
				// Copies every entry except the selected one and rebuilds the property text,
				// putting commas only between the entries kept. For example, deleting row 1 of [A,
				// B, C] gives saved [A, C] and the text "A…,C…".
				String[] values = configValue;
				int listSize = values.length;
				int pos = 0;
				String configText="";
				String[] saved=new String[listSize-1];
				
				for (int i = 0; i < listSize; i++) {
					if(i!= lstReg.getSelectedIndex()){
						if(pos > 0) {
							configText += ",";
						}
						saved[pos++] = values[i];
						configText += values[i];
					}
				}
				
				// The property, configValue and the list rows are replaced together, so indices
				// stay aligned for the next event.
				props.setProperty("user.pdf.positions", configText);
				configValue = saved;
				lstReg.setListData(listValues(saved));
				
			}
		
		});
		
		btnAddStampPosition.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String[] values = configValue;
				String configText ="";
				int listSize = values.length;
				int updatePos=-1;
				int insertNew = 1;
				
				// Each field is checked in turn, and the first empty one shows a message and stops
				// the save.
				if(txtTitle.getText().isEmpty()){
					SignerDialog.showMessageDialog(null, "Informe um nome para identificar a configuração");
					return;
				}
				if(txtStampX.getText().isEmpty()){
					SignerDialog.showMessageDialog(null, "Informe a posição X (horizontal)");
					return;
				}
				if(txtStampY.getText().isEmpty()){
					SignerDialog.showMessageDialog(null, "Informe a posição Y (vertical)");
					return;
				}
				
				// Compares the typed name with each entry's first part. On the first match the
				// user is asked to confirm. NO stops the save; any other answer turns the save
				// into an update of index i.
				for (int i = 0; i < listSize; i++) {
					if(txtTitle.getText().equals(configValue[i].split("\\|")[0])){
						int opt= SignerDialog.showConfirmDialog(null, "Já existe um identificador para estas posições, quer substituir os valores","",6);
						if( opt == JOptionPane.NO_OPTION ){
							return;
						}
						insertNew = 0;
						updatePos=i;
						System.out.println("Iguais: "+values[i]);
						break;
					}
				}
				// The array grows by one only for a new name. An update keeps the same size.
				String[] saved=new String[listSize+insertNew];
				for (int i = 0; i < listSize; i++) {
					saved[i] = values[i];
					
					String[] insertValues = values[i].split("\\|");
					if(updatePos > -1){
						if(i == updatePos){
							// In the property text the name has commas and pipes removed so the
							// entry splits back into three parts. The saved array keeps the title
							// exactly as typed.
							configText += insertValues[0].replace(",", "").replace("|","")+"|"+txtStampX.getText()+"|"+txtStampY.getText();
							saved[i] = txtTitle.getText()+"|"+txtStampX.getText()+"|"+txtStampY.getText();
						}
						else{
							configText += insertValues[0].replace(",", "").replace("|","")+"|"+insertValues[1]+"|"+insertValues[2];
						}
					}
					else{
						configText += insertValues[0].replace(",", "").replace("|","")+"|"+insertValues[1]+"|"+insertValues[2];
					}
					// Puts a comma after each existing entry, so a new entry can be appended
					// directly after it.
					if(listSize > 0){
						configText +=",";
					}
				}
				if(insertNew > 0){
					saved[listSize] = txtTitle.getText()+"|"+txtStampX.getText()+"|"+txtStampY.getText();
					configText+=  txtTitle.getText().replace(",", "").replace("|","")+"|"+txtStampX.getText()+"|"+txtStampY.getText();
					
				}
				// The form is cleared after saving, and the list is rebuilt from the new array so
				// indices match configValue.
				props.setProperty("user.pdf.positions", configText);
				configValue = saved;
				txtTitle.setText("");
				txtStampX.setText("");
				txtStampY.setText("");

				lstReg.setListData(listValues(saved));
			}
		
		});
		
		
		btnConfirmStampPosition.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (lstReg.getSelectedIndex() < 0) {
					SignerDialog.showMessageDialog(null, "Selecione algum item da lista");
					return;
				}
				String[] values = configValue[lstReg.getSelectedIndex()].split("\\|");
				if (values.length < 3) {
					return;
				}

				// The values are stored as text. A property edited elsewhere to hold non-numeric x
				// or y makes parseInt throw NumberFormatException here.
				retPosition[0] = Integer.parseInt(values[1]);
				retPosition[1] = Integer.parseInt(values[2]);

				dispose();
			}

		});
		
		// fecha com o esc também
		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};

        // Binding Esc on the root pane for WHEN_IN_FOCUSED_WINDOW lets it work whichever child has
        // focus. It closes the dialog without touching retPosition.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                     .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                          "ESCAPE_KEY");
        getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);
		
		setVisible(true);

	}

}
