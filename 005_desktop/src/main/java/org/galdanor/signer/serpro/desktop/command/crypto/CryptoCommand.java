/*
 * encript encrypts Base64-decoded content for a given public key. decriptByte first runs ListCerts
 * with the last driver from the settings to open the user's keystore, then picks the alias through
 * CertUtils.getAlias and decrypts with that private key, using the keystore password ListCerts
 * kept. Both methods return raw bytes, and the algorithm is any transformation that
 * Cipher.getInstance accepts.
 */
package org.galdanor.signer.serpro.desktop.command.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Base64;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.command.cert.ListCerts;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsRequest;

/**
 * Encrypts for a public key, and decrypts with the private key of the user's certificate (token or A1 file).
 */
public class CryptoCommand {

    /**
     * Throws for an unknown algorithm or for a key that does not fit it.
     */
    public byte[] encript(String b64Content, String algorithm, PublicKey publicKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(Base64.decode(b64Content));
    }

    public byte[] decriptByte(String b64Content, String algorithm) throws Throwable {
        ListCertsRequest request = new ListCertsRequest();
        request.setUseCertFor("Operação criptográfica");
        ListCerts listCerts = new ListCerts();
        // A cancelled prompt or keystore choice becomes an exception here; a cancel in the alias
        // dialog throws later, from getAlias.
        if (listCerts.doCommand(request, SerproSignerConfigurations.getInstance().getLastDriverUsed())
                .getActionCanceled()) {
            throw new Exception("Ação cancelada pelo usuário");
        }
        KeyStore keyStore = listCerts.getKeyStore();
        // The empty alias makes getAlias skip the requested-alias check and choose among the key
        // entries; the password is null for a token, because ListCerts sets it only for files.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(getAlias("", keyStore), listCerts.getPass());
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(Base64.decode(b64Content));
    }

    public String getAlias(String alias, KeyStore keyStore) throws KeyStoreException {
        return CertUtils.getAlias(alias, "Operação criptográfica", keyStore);
    }
}
