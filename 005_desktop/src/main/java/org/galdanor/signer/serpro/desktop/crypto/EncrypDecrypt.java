/*
 * Encrypts and decrypts files with a mixed scheme. A fresh AES key encrypts the content,
 * CryptoCommand encrypts that key with a given public key, and the Sign command wraps the result
 * in an attached signature. The signature bytes and a 4-byte length are appended to the
 * ciphertext. Decryption reads this trailer from the end of the file, checks the signature, has
 * the user confirm the signer, recovers the AES key through CryptoCommand, cuts the trailer off
 * while it streams the ciphertext, and then appends the trailer again. The class also signs the
 * encoded public key of a keystore entry and saves it in a file named after the signer's CN.
 */
package org.galdanor.signer.serpro.desktop.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import org.bouncycastle.util.encoders.Base64;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.cert.CertitficateHelper;
import org.galdanor.signer.serpro.desktop.command.crypto.CryptoCommand;
import org.galdanor.signer.serpro.desktop.command.crypto.CryptoRequest;
import org.galdanor.signer.serpro.desktop.command.signer.Sign;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.command.signer.SignResponse;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncrypDecrypt {

	PublicKey pubKey = null;
	PrivateKey privateKey = null;
	final int keySize = 2048;
	/**
	 * A key size of 128 bits means makeKey returns 16-byte keys.
	 */
	public static final int AES_Key_Size = 128;

	private static final Logger logger = LoggerFactory.getLogger(EncrypDecrypt.class);

	public static void main(String[] args) throws IOException, GeneralSecurityException {
	}

	/**
	 * Expects the layout [AES ciphertext][signature of N bytes][N as a 4-byte big-endian int] that
	 * cryptFile writes. The input file is opened read-write because it is truncated for a time.
	 */
	public void decryptFile(File in, File out)
			throws Throwable {
		
		// o arquivo termina com a assinatura da chave AES seguida do seu tamanho
		RandomAccessFile f = new RandomAccessFile(in, "rw");
		long keySize;
		byte[] key;
		CAdESChecker checker;
		byte[] attachedRSA;
		try {
		// Example: a 1000-byte file whose last int holds N = 300 is read at 996, then seeks to
		// 1000 - 304 = 696. The signature spans bytes 696 to 995, and the ciphertext spans bytes 0
		// to 695.
		f.seek(f.length() - 4);
		
		keySize = f.readInt();
		f.seek(f.length() - (keySize + 4));

		if (keySize < 0) {

			JOptionPane.showMessageDialog(null, "Arquivo não contém informações protegidas", "Erro",
					JOptionPane.ERROR_MESSAGE);
			f.close();
			return;
		}

		key = new byte[(int) keySize];
		f.read(key);
		checker = new CAdESChecker();

		// The content taken from the attached signature is the encrypted AES key.
		attachedRSA = checker.getAttached(key, false).getExtractedContent();
		} catch (Throwable e) {
			// The file is closed on any failure while reading the trailer, and the error is passed
			// on unchanged.
			f.close();
			throw e;
		}

		List<SignatureInformations> allValues = null;
		
		try {

			// The signer shown for confirmation is the first certificate in the chain of the first
			// signature. Any failure here shows a dialog and returns with the file left as it was.
			allValues = checker.checkAttachedSignature(key);
			X509Certificate cert = allValues.get(0).getChain().getFirst();
			BasicCertificate bc = new BasicCertificate(cert);
			
			int confirm = JOptionPane.showConfirmDialog(null,
					"Este aquivo foi gerado por: " + bc.getName() + " a informação está correta?", "Confirmação",
					JOptionPane.YES_NO_OPTION);

			if (confirm != JOptionPane.YES_OPTION) {
				f.close();
				return;
			}

			Main.showLoadingScreen("");
		} catch (Exception e) {

			logger.error(e.getMessage());
			JOptionPane.showMessageDialog(null, "Erro ao validar o arquivo", "Erro",
					JOptionPane.ERROR_MESSAGE);
			f.close();
			return;
		}

		// The AES key is recovered through CryptoCommand using the default algorithm of a new
		// CryptoRequest.
		byte[] aesKey = new CryptoCommand().decriptByte(Base64.toBase64String(attachedRSA),
				new CryptoRequest().getAlgotithm());

		Cipher aesCipher = Cipher.getInstance("AES");
		SecretKeySpec aeskeySpec = new SecretKeySpec(aesKey, "AES");

		try {

			// An InvalidKeyException is reported as the file not having been made for the user's
			// key.
			aesCipher.init(Cipher.DECRYPT_MODE, aeskeySpec);

		} catch (InvalidKeyException e) {

			logger.error(e.getMessage());
			JOptionPane.showMessageDialog(null, "Este arquivo não foi gerado para sua chave", "Erro",
					JOptionPane.ERROR_MESSAGE);
			f.close();
			return;
		}

		// remove temporariamente a chave do fim do arquivo para decifrar só o conteúdo
		f.setLength(f.length() - (keySize + 4));
		f.close();

		try {
			CipherInputStream is = new CipherInputStream(new FileInputStream(in), aesCipher);
			try {
				java.io.FileOutputStream os = new FileOutputStream(out);
				try {
					copy(is, os);
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
		} finally {
			// Runs even when decryption fails, so the input file always gets back its key bytes
			// followed by their length.
			f = new RandomAccessFile(in, "rw");

			f.seek(f.length());
			f.write(key);
			f.writeInt(key.length);

			f.close();
		}

		JOptionPane.showMessageDialog(null, "Arquivo gerado em " + out.getAbsolutePath(), "Sucesso",
				JOptionPane.INFORMATION_MESSAGE);

	}

	/**
	 * The signature is made before anything is written. If signing fails or is cancelled, the
	 * error is only logged and the method returns without creating the output file.
	 */
	public void cryptFile(File in, File out, PublicKey pk) throws Throwable {

		byte[] aesKey = makeKey();

		SecretKeySpec aeskeySpec = new SecretKeySpec(aesKey, "AES");
		Cipher aesCipher = Cipher.getInstance("AES");
		aesCipher.init(Cipher.ENCRYPT_MODE, aeskeySpec);

		CryptoCommand crypto = new CryptoCommand();
		byte[] RSAKey = crypto.encript(Base64.toBase64String(aesKey), new CryptoRequest().getAlgotithm(), pk);
		SignRequest request = new SignRequest();
		request.setType("text");
		request.setOutputDataType("text");

		byte[] signadFile = null;

		try {
			signadFile = makeSignatureFile(RSAKey, "Arquivo seguro");
		} catch (Throwable e) {

			logger.info(e.getMessage());
		}

		if (signadFile == null || signadFile.length <= 0)
			return;

		FileInputStream is = new FileInputStream(in);
		CipherOutputStream os = new CipherOutputStream(new FileOutputStream(out), aesCipher);

		try {
			copy(is, os);
		} finally {
			is.close();
			os.close();
		}

		// The output file is reopened to append the signature and its length after the ciphertext,
		// which is the trailer decryptFile reads.
		RandomAccessFile f = new RandomAccessFile(out, "rw");
		byte[] data = new byte[(int) f.length()];
		f.read(data);

		f.seek(f.length());

		f.write(signadFile);
		f.writeInt(signadFile.length);

		f.close();

	}

	/**
	 * Copies in chunks of up to 1024 bytes until the end of the stream. The caller closes both
	 * streams, which for a CipherOutputStream also writes the final cipher block.
	 */
	private void copy(InputStream is, OutputStream os) throws IOException {

		byte[] b = new byte[1024];
		int i;

		while ((i = is.read(b)) != -1) {
			os.write(b, 0, i);
		}

	}

	public byte[] makeKey() throws NoSuchAlgorithmException {

		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(AES_Key_Size);

		SecretKey key = kgen.generateKey();
		byte[] aesKey = key.getEncoded();

		return aesKey;
	}

	/**
	 * Sends the Base64 form of the input to the Sign command as an attached "securefile" signature
	 * and returns the decoded signature bytes. A cancelled action throws, so callers never receive
	 * an empty result from a cancel.
	 */
	private byte[] makeSignatureFile(byte[] inputData, String pinHandlerInfo) throws Throwable {

		SignRequest request = new SignRequest();
		request.setType("securefile");
		request.setAttached("true");
		request.setInputData(Base64.toBase64String(inputData));
		Sign sign = new Sign();
		SignResponse resp = null;

		resp = sign.doCommand(request);

		if (resp.getActionCanceled()) {
			throw new Exception("Acão cancelada pelo usuário");
		}

		return Base64.decode(resp.getSignature());

	}

	/**
	 * Decodes Base64 to X.509 SubjectPublicKeyInfo bytes and builds an RSA public key from them.
	 */
	public PublicKey getPublicKeyFromBase64(String publicPem) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

		KeyFactory factory = KeyFactory.getInstance("RSA");
		System.out.println(publicPem);
		byte[] publicBytes = Base64.decode(publicPem.getBytes());

		KeySpec ks = new X509EncodedKeySpec(publicBytes);
		return factory.generatePublic(ks);
	}

	/**
	 * Returns null when no keystore is selected. Otherwise the encoded public key of the alias
	 * chosen by CryptoCommand is signed and written under CertitficateHelper.USER_HOME_DIR.
	 */
	public String exportPublicKey() throws Throwable {
		
		KeyStore keyStore = null;
		PinHandler pinToken = new PinHandler("","");
		KeystoreSelection ks = new KeystoreSelection(pinToken, keyStore);
		keyStore = ks.getKeyStore();

		if (keyStore == null)
			return null;

		CryptoCommand cc = new CryptoCommand();
		String aliasUsado = cc.getAlias("", keyStore);
		PublicKey publicKey = keyStore.getCertificate(aliasUsado).getPublicKey();
		String fileName = generateSignatureCertificateFile(publicKey.getEncoded(), 
				CertitficateHelper.USER_HOME_DIR +System.getProperty("file.separator") + "_public_key.puk");

		return fileName;
	}

	/**
	 * The signer's CN is cleaned and placed before "_public_" in the file name. For example,
	 * "CN=Test User" gives "Test_User", so ".../_public_key.puk" becomes
	 * ".../Test_User_public_key.puk". Only the first component that starts with "CN" is used.
	 */
	public  String generateSignatureCertificateFile(byte[] inputData, String outFile) throws Throwable {
		byte[] signatureBytes = generateSignatureFile(inputData, "Assinar Identificador");
		CAdESChecker check = new CAdESChecker();
		String asinante = ((X509Certificate) check.checkAttachedSignature(signatureBytes).get(0).getChain().get(0))
				.getSubjectDN().getName();
		String[] values = asinante.split(",");

		// usa o CN do assinante no nome do arquivo
		for (String val : values) {
			if (val.startsWith("CN") && val.split("=").length > 0) {
				String fn = val.split("=")[1].replace(" ", "_").replaceAll("[^a-zA-Z0-9_-]", "_");
				outFile = outFile.replace("_public_", (fn + "_public_"));
				break;
			}

		}

		// Only a non-empty signature is written to the file; an empty one throws.
		if (signatureBytes.length > 0) {
			FileOutputStream os = new FileOutputStream(outFile);
			os.write(signatureBytes);
			os.flush();
			os.close();
		} else {

			throw new Exception("Erro ao gerar assinatura");
		}

		return outFile;
	}

	public byte[] generateSignatureFile(byte[] inputData, String pinHeadlerInfo) throws Throwable {
		return makeSignatureFile(inputData, pinHeadlerInfo);
	}
}
