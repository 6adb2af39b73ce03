package br.jus.trf4.assinador.seguranca;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.galdanor.signer.core.extension.ICPBrasilExtension;
import org.galdanor.signer.core.extension.ICPBrasilExtensionType;

/**
 * Dados do certificado ICP-Brasil do usuário.
 * 
 */
public class CertICPBrasil {

  /**
   * Apart from nome, these annotated fields have no setters here; their values come from outside
   * this class.
   */
  @ICPBrasilExtension(type = ICPBrasilExtensionType.CPF)
  private String cpf;

  @ICPBrasilExtension(type = ICPBrasilExtensionType.ID_NUMBER)
  private String rg;

  @ICPBrasilExtension(type = ICPBrasilExtensionType.IDENTITY_DISPATCHER)
  private String orgaoEmissor;

  @ICPBrasilExtension(type = ICPBrasilExtensionType.UF_IDENTITY_DISPATCHER)
  private String ufOrgaoEmissor;

  @ICPBrasilExtension(type = ICPBrasilExtensionType.NAME)
  private String nome;

  @ICPBrasilExtension(type = ICPBrasilExtensionType.EMAIL)
  private String email;

  @ICPBrasilExtension(type = ICPBrasilExtensionType.BIRTH_DATE)
  private String dataNascimento;

  private String emissor;

  private String usoChaves;

  /**
   * Obtém o nome do Emissor do Certificado: OU da AC- Autoridade Certificadora.
   * 
   * @param certificate certificado do tipo X509 do usuário.
   * 
   * @return <code>String</code> - nome do Emissor do Certificado: OU da AC-
   *         Autoridade Certificadora.
   */

  public String getEmissor(X509Certificate certificate) {

    final String campo = "OU=";

    // Takes the text after the last "OU=" in the issuer DN. For "CN=X, OU=A, OU=B, O=Y" the result
    // is "B". With no "OU=", the result is empty.
    final String oDN = certificate.getIssuerDN().getName();

    final int inicio = oDN.lastIndexOf(campo);

    // The field keeps everything after "OU=", not the value cut at the comma that is returned.
    this.emissor = inicio == -1 ? "" : oDN.substring(inicio + campo.length());

    final int index = this.emissor.indexOf(",");

    if (index != -1) {

      return this.emissor.substring(0, index);

    }

    return this.emissor;

  }

  /**
   * Obtém a data de nascimento do usuário.
   * 
   * @return <code>Date</code> a data de nascimento, ou <code>null</code> se
   *         não informada.
   */
  public Date getDataNascimento() {

    Calendar cal = null;

    if ((this.dataNascimento != null) && (!this.dataNascimento.equals(""))) {

      cal = new GregorianCalendar();

      // Expects DDMMYYYY: "15031980" gives day 15, month index 2 (March) and year 1980. The time
      // of day stays at the current time. Fewer than four characters, or non-digits, throw an
      // exception.
      cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(this.dataNascimento.substring(0, 2)));

      cal.set(Calendar.MONTH, Integer.parseInt(this.dataNascimento.substring(2, 4)) - 1);

      cal.set(Calendar.YEAR, Integer.parseInt(this.dataNascimento.substring(4, this.dataNascimento.length())));

    }

    return cal != null ? cal.getTime() : null;

  }

  /**
   * Obtém o CPF do usuário.
   * 
   * @return <code>String</code> CPF do usuário.
   */
  public String getCpf() {

    return this.cpf;

  }

  /**
   * Obtém o nome do usuário.
   * 
   * @return <code>String</code> nome do usuário.
   */
  public String getNome() {

    return this.nome;

  }

  /**
   * Adiciona o nome do usuário.
   * 
   * @param nome nome do usuário
   */
  public void setNome(final String nome) {

    this.nome = nome;

  }

  /**
   * Obtém o E-mail informado pelo usuário.
   * 
   * @return <code>String</code> - E-mail informado pelo usuário.
   */
  public String getEmail() {

    return this.email;

  }

  /**
   * Obtém o RG do usuário concatenado à sua UF.
   * 
   * @return <code>String</code> - RG do usuário concatenado à sua UF.
   */
  public String getRg() {

    // Empty only when both issuer fields are null; if just one is null, the text "null" appears.
    // Example: "123 SSP/RS".
    return ((this.orgaoEmissor == null) && (this.ufOrgaoEmissor == null)) ? "" : this.rg + " " + this.orgaoEmissor + "/" + this.ufOrgaoEmissor;

  }

  /**
   * Obtém o uso de chaves do certificado digital do usuário.
   * 
   * @param certificate certificado do tipo X509 do usuário.
   * 
   * @return <code>String</code> concatenada, com as informações do uso de
   *         chaves.
   */
  public String getUsoChaves(final X509Certificate certificate) {

    // getKeyUsage returns null for a certificate without the KeyUsage extension, and usos[0] then
    // throws. Indices follow the KeyUsage bit order, 0 through 8.
    final boolean[] usos = certificate.getKeyUsage();

    final StringBuffer usosChave = new StringBuffer();

    if (usos[0]) {

      // A separator is added only after an earlier entry; bits 0 and 1 give "Assinatura Digital,
      // Não-repúdio".
      if (!usosChave.toString().equals("")) {

        usosChave.append(", ");

      }

      usosChave.append("Assinatura Digital");

    }

    if (usos[1]) {

      if (!usosChave.toString().equals("")) {

        usosChave.append(", ");

      }

      usosChave.append("Não-repúdio");

    }

    if (usos[2]) {

      if (!usosChave.toString().equals("")) {

        usosChave.append(", ");

      }

      usosChave.append("Codificação de chaves");

    }

    if (usos[3]) {

      if (!usosChave.toString().equals("")) {

        usosChave.append(", ");

      }

      usosChave.append("Codificação de dados");

    }

    if (usos[4]) {

      if (!usosChave.toString().equals("")) {

        usosChave.append(", ");

      }

      usosChave.append("Troca de chaves sem criptografia");

    }

    if (usos[5]) {

      if (!usosChave.toString().equals("")) {

        usosChave.append(", ");

      }

      usosChave.append("Assinatura de Certificado");

    }

    if (usos[6]) {

      if (!usosChave.toString().equals("")) {

        usosChave.append(", ");

      }

      usosChave.append("Assinatura de CRL");

    }

    if (usos[7]) {

      if (!usosChave.toString().equals("")) {

        usosChave.append(", ");

      }

      usosChave.append("Somente cifragem");

    }

    // Bit 8 is read only when the array is long enough to hold it.
    if (usos.length > 8 && usos[8]) {

      if (!usosChave.toString().equals("")) {

        usosChave.append(", ");

      }

      usosChave.append("Somente decifragem");

    }

    return usosChave.toString();

  }

}
