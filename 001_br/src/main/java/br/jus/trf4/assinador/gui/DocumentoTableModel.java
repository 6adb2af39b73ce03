package br.jus.trf4.assinador.gui;

import br.jus.trf4.assinador.dto.Documento;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Model da tabela utilizada na applet, para exibir os documentos a serem
 * assinados pelo usuário.
 * 
 */
public class DocumentoTableModel extends AbstractTableModel {
	
	/** Lista de documentos a serem assinados. */
	private List<Documento> documentos;
	
	/** Títulos das colunas da tabela de documentos. */
	private String[] colunas;
	
	/**
	 * Cria uma nova instância.
	 * 
	 * @param documentos lista de documentos a serem exibidos.
	 */
	public DocumentoTableModel(List<Documento> documentos) {
		// A null list becomes an empty one so row counting and getValueAt need no null checks.
		if(documentos == null){
			this.documentos = new ArrayList<Documento>();
		}else{
			// The caller's list is kept, not copied, so later changes to it appear in the table.
			this.documentos = documentos;
		}

		// This order must match the cases in getValueAt and the index used by isCellEditable.
		colunas = new String[] { "Processo", "Documento",
				"Tipo", "Data de Geração" };
	}
	
	/**
	 * Captura a quantidade de colunas da tabela.
	 * 
	 * @return <code>int</code> - quantidade de colunas da tabela.
	 */
	public int getColumnCount() {
		return colunas.length;
	}
	
	/**
	 * Captura a quantidade de linhas (documentos a serem exibidos na tabela).
	 * 
	 * @return <code>int</code> quantidade de linhas (documentos a serem
	 *         exibidos na tabela).
	 */
	public int getRowsCount() {
		// Same value as getRowCount; JTable only calls getRowCount.
		return documentos.size();
	}
	
	/**
	 * Captura o valor da célula da tabela, que deve ser exibido tando na linha
	 * como na coluna passadas como parâmetro.
	 * 
	 * @param row linha cujo valor deve ser capturado.
	 * @param col coluna cujo valor deve ser capturado.
	 * 
	 * @return <code>Object</code> valor da célula da tabela, que deve ser
	 *         exibido tando na linha como na coluna passadas como
	 *         parâmetro.
	 */
	public Object getValueAt(int row, int col) {
		// A row outside 0..size-1 makes List.get throw IndexOutOfBoundsException.
		Documento documento = documentos.get(row);
		switch(col){
			case 0: return documento.getProcesso();
			case 1: return documento.getProtocolo();
			case 2: return documento.getTipo();
			case 3: return documento.getDataGeracao();
		}
		// Any column other than 0 to 3 yields an empty cell.
		return null;
	}
	
	/**
	 * Captura o título da coluna cujo número foi passado como parâmetro.
	 * 
	 * @param coluna de onde o nome será extraído. (onde 0 indica que é a
	 *            primeira coluna).
	 * 
	 * @return <code>String</code> - que é o título da coluna passada como
	 *         parâmetro.
	 */
	@Override
	public String getColumnName(int coluna) {
		return colunas[coluna];
	}
	
	/**
	 * Captura a quantidade total de linhas da tabela, ou seja a quantidade de
	 * documentos que serão exibidos na tabela.
	 * 
	 * @return <code>int</code> quantidade total de linhas da tabela, ou seja a
	 *         quantidade de documentos que serão exibidos na tabela.
	 */
	public int getRowCount() {
		return documentos != null ? documentos.size() : 0;
	}
	
	/**
	 * Retorna a classe da célula da tabela, na posição passada como parâmetro.
	 * 
	 * @param coluna número da coluna cuja célula terá o tipo extraído.
	 * 
	 * @return <code>Class</code> correspondente ao tipo da célula na posição
	 *         parâmetro.
	 */
	@Override
	public Class<?> getColumnClass(int coluna) {
		switch (coluna) {
		default:
			// Every column is reported as String, whatever the case labels.
			return String.class;
		}
	}
	
	/**
	 * Informa se a célula da tabela, na posição passada como parâmetro, é ou
	 * não editável.
	 * 
	 * @param rowIndex linha cuja célula será capturada.
	 * @param columnIndex coluna cuja célula será capturada.
	 * 
	 * @return <code>boolean</code> indicando se a célula é ou não editável.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the "Processo" column reports as editable; AbstractTableModel's setValueAt does
		// nothing, so edits are dropped.
		return columnIndex == 0;
	}
	
	/**
	 * Retorna os itens que foram marcados pelo usuário.
	 * 
	 * @return <code>List<Documento></code> - lista de documentos do processo
	 */
	public List<Documento> getDocumentosSelecionados() {
		// Returns every document in the model; no per-row selection is tracked here.
		return documentos;
	}
}
