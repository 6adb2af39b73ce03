/*
 * Supplies signatures through the Galdanor signer, presenting keystore certificates under numbered
 * labels of the form "N - holder". The keystore is loaded lazily with a PIN callback, and the
 * label-to-real-alias table is built from it on first use; init forces both and marks the provider
 * ready. Signing by label resolves the certificate, the private key and the real alias, then
 * produces a PKCS7 hash signature carrying the certificate chain and the configured signature
 * policy. Validation checks a detached signature against its content.
 */
package br.jus.trf4.assinador.signature;

import br.jus.trf4.assinador.seguranca.PinCallbackHandler;
import br.jus.trf4.assinador.util.Constantes;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.policy.impl.cades.factory.PKCS7Factory;
import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;

/**
 * Signature provider backed by the Galdanor signer. The application addresses certificates by
 * display labels such as "1 - NAME", and mapeamentoAliases translates them to the keystore's real
 * aliases.
 */
public class GaldanorProviderImpl implements SignatureProvider {
	/**
	 * Loaded on the first call to getKeystore and kept for the provider's lifetime; methods that
	 * read this field directly depend on it having been loaded already.
	 */
	private KeyStore keystore;
	/**
	 * Maps each display label to the keystore alias it came from; built once and never refreshed.
	 */
	private Hashtable<String, String> mapeamentoAliases;
	private boolean initialized;

	/**
	 * Building the alias table also loads the keystore, so after init the keystore field is set. A
	 * KeyStoreException is rewrapped with its message.
	 */
	@Override
	public void init() throws SignatureProviderException {
		try {
			getMapeamentoAliases();
			initialized = true;
		} catch (KeyStoreException e) {
			throw new SignatureProviderException(e.getMessage(), e);
		}
	}

	public KeyStore getKeystore() {
		if (keystore == null) {
			KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader();
			loader.setCallbackHandler(new PinCallbackHandler());
			keystore = loader.getKeyStore();
		}
		return keystore;
	}

	public Hashtable<String, String> getMapeamentoAliases() throws KeyStoreException {
		if (mapeamentoAliases == null) {
			mapeamentoAliases = new Hashtable<String, String>();

			Enumeration<String> aliases = getKeystore().aliases();

			// Numbers only the certificates that enter the table, because i advances only after a
			// put, so labels run 1, 2, 3 without gaps.
			int i = 1;

			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				X509Certificate certificado = (X509Certificate) getKeystore().getCertificate(alias);

				Principal principal = certificado.getSubjectDN();

				// extraindo informações do certificado que utilizaremos para
				// exibir ao usuário
				String issuedTo = getIssuedTo(principal.getName());

				// Certificates whose subject yields an empty holder are skipped and consume no
				// number.
				if ((issuedTo != null) && (!issuedTo.trim().isEmpty())) {
					// "alias" eh uma informacao descritiva formada pelo numero
					// sequencial seguido do titular do certificado
					String aliasPersonalizado = i + " - " + issuedTo;

					// como o keystore pode ter certificados de criptografia,
					// verificamos se o campo keyusage e o bit de assinatura
					// estao setados; se sim, adicionamos ao mapeamento
					if ((certificado.getKeyUsage() != null) && (certificado.getKeyUsage()[0])) {
						// Certificates without a key usage extension never reach this point, so
						// they are not offered to the user.
						mapeamentoAliases.put(aliasPersonalizado, alias);
						i++;
					}
				}
			}
		}
		return mapeamentoAliases;
	}

	/**
	 * Takes the text between the first "=" and the first ","; for "CN=NAME:123, OU=X" that is
	 * "NAME:123". A DN without a comma, or with its comma before the "=", makes substring throw
	 * and yields the empty string.
	 */
	private String getIssuedTo(String dn) {
		try {
			return dn.substring(dn.indexOf("=") + 1, dn.indexOf(","));
		} catch (Exception ex) {
			return "";
		}
	}

	@Override
	public byte[] assinarArquivo(String chaveCertificado, String senha, byte[] hashArquivo, boolean detached)
			throws SignatureProviderException {
		// as chaves usadas pela aplicação são as personalizadas do mapeamento
		String aliasCertificado = mapeamentoAliases.get(chaveCertificado);
		// chaveCertificado is the display label: getCertificate does its own label lookup, while
		// the translated real alias is what the signing call uses to fetch the chain.
		X509Certificate certificado = getCertificate(chaveCertificado, senha);

		PrivateKey chavePrivada = getKey(aliasCertificado, senha);
		return assinarArquivo(certificado, chavePrivada, hashArquivo, aliasCertificado);

	}

	@Override
	public byte[] assinarArquivo(X509Certificate certificado, PrivateKey chavePrivada, byte[] hashArquivo,
			String aliasCertificado) {
		PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();

		try {
			// Reads the keystore field directly, so the keystore must already be loaded, as init
			// ensures. A KeyStoreException here is only printed, and signing still goes ahead.
			signer.setCertificates(keystore.getCertificateChain(aliasCertificado));
			signer.setPrivateKey(chavePrivada);
			signer.setSignaturePolicy(Constantes.POLITICA_ASSINATURA);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		return signer.doHashSign(hashArquivo);

	}

	@Override
	public byte[] coassinarArquivo(String keyAlias, String poKeyPass, File arquivo, byte[] assinaturaExistente)
			throws SignatureProviderException {
		throw new RuntimeException("Funcionalidade coassinarArquivo não implementada");
	}

	@Override
	public Enumeration<String> getKeyAliases(String poPass) throws SignatureProviderException {
		try {
			// Returns the display labels, not the real aliases. The password argument plays no
			// part, and Hashtable keys come back in no fixed order, so the labels may not appear
			// in number order.
			return getMapeamentoAliases().keys();
		} catch (KeyStoreException e) {
			throw new SignatureProviderException(e.getMessage(), e);
		}
	}

	@Override
	public X509Certificate getCertificate(String aliasCertificado, String senha) throws SignatureProviderException {
		try {
			String aliasReal = getMapeamentoAliases().get(aliasCertificado);
			// Translates the label to the real alias before the lookup, reading the keystore field
			// directly.
			return (X509Certificate) keystore.getCertificate(aliasReal);
		} catch (KeyStoreException e) {
			throw new SignatureProviderException(e);
		}
	}

	@Override
	public PrivateKey getKey(String aliasCertificado, String senha) throws SignatureProviderException {
		try {
			String aliasReal = getMapeamentoAliases().get(aliasCertificado);

			char[] senhaCaracteres = null;

			if (senha != null) {
				senhaCaracteres = senha.toCharArray();
			}

			return (PrivateKey) getKeystore().getKey(aliasCertificado, senhaCaracteres);
		} catch (KeyStoreException e) {
			throw new SignatureProviderException(e);
		} catch (UnrecoverableKeyException e) {
			throw new SignatureProviderException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new SignatureProviderException(e);
		}

	}

	/**
	 * Profile folders play no part in this provider, so the call does nothing.
	 */
	@Override
	public void setProfileFolder(String profileFolderFirefox) {
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias, String senha) throws SignatureProviderException {
		return null;
	}

	@Override
	public CertStore getChainAsCertStore(String alias, String senha, boolean trazerSignatario)
			throws SignatureProviderException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException {
		return null;
	}

	@Override
	public boolean validar(byte[] conteudo, byte[] assinatura) {
		PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();
		// Checks a detached signature, with the content supplied separately from the signature
		// bytes.
		return signer.checkDetattached(conteudo, assinatura);
	}

	@Override
	public byte[] assinarArquivo(X509Certificate certificado, PrivateKey chavePrivada, byte[] hashArquivo,
			Boolean detached) {
		return null;
	}

}
