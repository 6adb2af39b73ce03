package br.jus.trf4.assinador.signature;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Interface utilizada na realização das assinaturas dos documentos.
 */
public interface SignatureProvider {

    /**
     * Realiza inicializações nos provedores de assinatura.
     */
    void init() throws SignatureProviderException;

    /**
     * Com base nos parâmetros informados, faz local assinatura do hash informado.
     *
     * @param chaveCertificado
     *            chave do certificado informado pelo usuário.
     *
     * @param senha
     *            senha do certificado para acessar o token.
     *
     * @param hashArquivo
     *            hash do arquivo para realizar a assinatura.
     *
     * @param detached
     *            define o tipo de assinatura (separado ou anexado).
     *
     * @return array de bytes do arquivo assinado.
     * 
     * @throws SignatureProviderException
     */
    byte[] assinarArquivo(String chaveCertificado, String senha, byte[] hashArquivo, boolean detached)
	    throws SignatureProviderException;

    /**
     * Assinar um arquivo usando a assinatura existente.
     * 
     * @param keyAlias
     * @param poKeyPass
     * @param poArquivo
     * @param assinaturaExistente
     * @return
     * @throws SignatureProviderException
     */
    byte[] coassinarArquivo(String keyAlias, String poKeyPass, File poArquivo, byte[] assinaturaExistente)
	    throws SignatureProviderException;

    /**
     * Retorna todos os aliases disponíveis para uso.
     * 
     * @param poPass
     *            Senha do keystore que armazena os alias
     * @return Enumeration com os aliases
     * @throws SignatureProviderException
     */
    Enumeration<String> getKeyAliases(String poPass) throws SignatureProviderException;

    /**
     * Retorna o certificado digital associado à chave fornecida.
     * 
     * @param aliasCertificado
     * @param senha
     * @return
     * @throws SignatureProviderException
     */
    X509Certificate getCertificate(String aliasCertificado, String senha) throws SignatureProviderException;

    /**
     * Retorna a chave privada associada à chave fornecida.
     * 
     * @param aliasCertificado
     * @param senha
     * @return
     * @throws SignatureProviderException
     */
    PrivateKey getKey(String aliasCertificado, String senha) throws SignatureProviderException;

    /**
     * Informa onde os dados de um profile do Firefox deverão ser carregados.
     *
     * @param profileFolderFirefox
     *            caminho onde estão as informações do profile.
     * 
     */
    public void setProfileFolder(String profileFolderFirefox);

    /**
     * Informa se o provider foi inicializado.
     *
     * @return TRUE caso já tenha sido inicializado ou FALSE caso tenha ocorrido algum error e não esteja disponível para uso.
     * 
     */
    boolean isInitialized();

    /**
     * Retorna toda a cadeia de certificados associada ao alias informado.
     * 
     * @param alias
     * @param senha
     * @return
     * @throws SignatureProviderException
     */
    public X509Certificate[] getCertificateChain(String alias, String senha) throws SignatureProviderException;
    
    /**
     * Retorna a cadeia de certificados convertida para CertStore e pronta para uso em assinaturas.
     * 
     * @param alias
     * @param senha
     * @param trazerSignatario informa se o retorno do CertStore deve incluir o certificado do signatário final, ou apenas os de sua hierarquia.
     * @return O CertStore com os certificados necessários para assinatria e possível validação da mesma.
     * @throws SignatureProviderException Em caso de erro.
     */
    public CertStore getChainAsCertStore(String alias, String senha, boolean trazerSignatario) throws SignatureProviderException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException;
    
    /**
     * Verifica a validade da assinatura informada.
     * 
     * @param conteudo
     * @param assinatura
     * @return
     */
    boolean validar(byte[] conteudo, byte[] assinatura);

    /**
     * This overload differs from the next one only in the type of the last parameter, so a bare
     * null in that position does not compile because it matches both.
     */
    byte[] assinarArquivo(X509Certificate certificado, PrivateKey chavePrivada, byte[] hashArquivo, Boolean detached);

	/**
	 * The implementation uses aliasCertificado to look up the certificate chain in the keystore,
	 * so it must be a real keystore alias rather than a display label.
	 */
	byte[] assinarArquivo(X509Certificate certificado, PrivateKey chavePrivada, byte[] hashArquivo, String aliasCertificado);
	
}
