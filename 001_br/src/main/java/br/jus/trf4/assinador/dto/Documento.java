/*
 * Plain mutable holder for one document's data: identifiers, name, process, type, generation date,
 * and byte arrays for hash and signature. Setters store exactly what they receive, with no checks,
 * and getters return it unchanged, so any field may be null.
 */
package br.jus.trf4.assinador.dto;

/**
 * Classe de de controle das informacoes do Servico de Assinatura
 * "CERTIFICADO DIGITAL"
 *
 */
public class Documento {

	private byte[] assinatura;
	
	private String dataGeracao;
	
	private String protocolo;
	
	private byte[] hash;
	
	private String id;
	
	private String nome;
	
	private String processo;
	
	private String tipo;

	public byte[] getAssinatura() {
		return assinatura;
	}

	public String getDataGeracao() {
		return dataGeracao;
	}

	/**
	 * DocumentoTableModel shows this value, not the id or name, in its "Documento" column.
	 */
	public String getProtocolo() {
		return protocolo;
	}

	public byte[] getHash() {
		return hash;
	}

	public String getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public String getProcesso() {
		return processo;
	}

	public String getTipo() {
		return tipo;
	}

	public void setAssinatura(byte[] assinatura) {
		this.assinatura = assinatura;
	}

	public void setDataGeracao(String dataGeracao) {
		this.dataGeracao = dataGeracao;
	}

	public void setProtocolo(String protocolo) {
		this.protocolo = protocolo;
	}

	/**
	 * The array reference is kept as passed, so later changes by the caller show through getHash.
	 */
	public void setHash(byte[] hashDocumento) {
		this.hash = hashDocumento;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setProcesso(String processo) {
		this.processo = processo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
}
