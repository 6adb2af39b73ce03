/*
 * Signs a batch of base64-encoded CMS signed-data packages, adding a detached envelope signature
 * to each with one certificate and key. The key store comes either from a token driver, chosen
 * through KeystoreSelection with a PIN prompt, or from a certificate file opened with a password.
 * Signatures, signer certificate details and the request id are written into one response object
 * held in a field. LCR validation may be switched off for signing and is set back to true on every
 * exit path, and statistics for the run are started on a separate thread in the finally block.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.security.auth.login.LoginException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.impl.cades.factory.PKCS7Factory;
import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.cert.LogoutPKCS11;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.galdanor.signer.serpro.desktop.ui.PinHandlerFile;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageSign extends AbstractCommand<PackageRequest, PackageResponse> {
  
  private static final Logger logger = LoggerFactory.getLogger(Sign.class);

  /**
   * Created once with the command object, so repeated calls on the same instance write into the
   * same response and signature list.
   */
  private PackageResponse response = new PackageResponse();
  /**
   * Passed into KeystoreSelection, so a key store left from an earlier call is handed to the next
   * token selection.
   */
  private KeyStore keyStore = null;
  SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

  /**
   * Holds the certificate's notAfter after a successful signing and stays null until then.
   */
  private Date certExpDate;

  @Override
  public PackageResponse doCommand(PackageRequest request) throws Throwable {
    // An empty lastDriver means that, in file-choice mode, the user is asked for a file and a
    // password.
    return doCommand(request, "");
  }

  /**
   * In token mode lastDriver goes to KeystoreSelection. In file-choice mode a value longer than
   * one character is used as the certificate file path, and the stored password is reused with it.
   */
  public PackageResponse doCommand(PackageRequest request, String lastDriver) throws Throwable {
    // Runs before any loading screen or prompt, so an empty request fails without showing UI.
    validateRequest(request);

    // True only for a non-null, non-empty host, and recorded in the statistics in finally.
    boolean fromWeb = (request.getHostConnected() != null && !request.getHostConnected().isEmpty()) ? true : false;

    String prefix = request.getHostConnectedPrefix();

    String action = "Envelopar";

    // Both prompts are built up front, and the unused one is set to null in its branch, so the
    // catch block tests cancellation only on the active one.
    PinHandlerFile pinFile = new PinHandlerFile(action + " Assinatura", request.getHostConnectedPrefix());
    PinHandler pinToken = new PinHandler(action + " Assinatura", request.getHostConnectedPrefix());

    char[] pass = null;

    Statistics instaSta = new Statistics();

    try {

      Main.showLoadingScreen(prefix);

      // The token path is taken only when neither file option is set.
      if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {

        pinFile = null;

        if (configSigner.isLogOffToken()) {
          new LogoutPKCS11().doCommand((Request) null);
        }

        if (configSigner.isUseNeoId()) {

          // Removes through the iterator every driver entry whose key lacks "neoid"
          // (case-sensitive).
          Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
          while (it.hasNext()) {
            Map.Entry<String, String> item = it.next();
            if (!item.getKey().contains("neoid")) {
              it.remove();
            }
          }

        }

        if (configSigner.isSelectedToken()) {

          // Keeps only the driver matching the selected token name, ignoring case. When NeoId is
          // also on, the selected name must also contain "neoid" to survive both filters.
          Iterator<Map.Entry<String, String>> it = Configuration.getInstance().getDrivers().entrySet().iterator();
          while (it.hasNext()) {
            Map.Entry<String, String> item = it.next();
            if (!item.getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())) {
              it.remove();
            }
          }

        }

        KeystoreSelection ks = new KeystoreSelection(pinToken, keyStore, lastDriver);
        keyStore = ks.getKeyStore();

        configSigner.setLastDriverUsed(ks.getLastUsedDriver());

        // A selection that yields no key store is reported as cancellation, not as an error.
        if (keyStore == null) {
          this.response.setActionCanceled(true);
          return this.response;
        }

      } else {

        pinToken = null;

        // Hidden so the file dialog and password prompt are not covered.
        Main.hideLoadingScreen();

        File filep12;

        if (configSigner.isChooseFileCertificate()) {

          // For example, "" or "x" makes the user pick a file, while "/a.p12" reuses that path
          // with the saved password.
          if (lastDriver == null || lastDriver.isEmpty() || lastDriver.length() <= 1) {
            filep12 = FileUtil.selectA1Certificate();

            pinFile.init();

            if (pinFile.getActionCanceled()) {
              logger.info("Assinatura cancelada pelo Usuário");
              // Caught by the outer handler, which sees pinFile cancelled and returns a
              // cancellation response instead of rethrowing.
              throw new RuntimeException("Assinatura cancelada pelo usuário");
            }
            pass = pinFile.getPwd();

            // Saved so a later call that passes the file path back as lastDriver can reuse it
            // without prompting.
            configSigner.setCertificateFilePass(pass);

          } else {
            filep12 = new File(lastDriver);
            pass = configSigner.getCertificateFilePass();
          }

        } else {

          filep12 = new File(configSigner.getCertificateFilePath());

          if (configSigner.isSaveCertificateFilePass()) {
            pass = configSigner.getCertificateFilePass();
          } else {
            pinFile.init();
            if (pinFile.getActionCanceled()) {
              logger.info("Assinatura cancelada pelo usuário");
              throw new RuntimeException("Assinatura cancelada pelo usuário");
            }
            pass = pinFile.getPwd();
          }
        }

        // Stores the absolute path as the last driver, which is the value a later call can pass
        // back as lastDriver.
        configSigner.setLastDriverUsed(filep12.getAbsolutePath());

        KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(filep12);
        keyStore = loader.getKeyStore(String.copyValueOf(pass));
      }

      String alias = CertUtils.getAlias(request.getAlias(), "Assinar um Arquivo", keyStore);

      if (this.response.getActionCanceled()) {
        return this.response;
      }

      X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
      PrivateKey privateKey = null;

      // Token keys are read with a null password, and file keys with the same password that opened
      // the file.
      if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {
        privateKey = (PrivateKey) keyStore.getKey(alias, null);
      } else {
        privateKey = (PrivateKey) keyStore.getKey(alias, pass);
      }

      PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();

      signer.setCertificates(keyStore.getCertificateChain(alias));
      signer.setPrivateKey(privateKey);

      if (configSigner.isLcrOff()) {
        ConfigurationRepo.getInstance().setValidateLCR(false);
        logger.warn("Assinando sem validação de LCR!");
      }

      // Shown again because the file branch hid it before prompting.
      Main.showLoadingScreen(prefix);

      // Each input is decoded, parsed as an ASN.1 ContentInfo and signed, so signatures come out
      // in input order. A failure on any element aborts the whole request, and signatures already
      // added remain in the response.
      for (String inputData : request.getListOfInputData()) {
        // Start and end are overwritten on each element, so the statistics keep only the last
        // element's timings.
        instaSta.setStart(System.currentTimeMillis());

        byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(inputData);

        ContentInfo ci = ContentInfo.getInstance(ASN1Sequence.fromByteArray(byteArrayOriginalInputData));

        CMSSignedData signedData = new CMSSignedData(ci);

        byte[] signature = signer.envelopDetachedSign(signedData);

        this.response.getListOfSignatures().add(Base64Utils.base64Encode(signature));

        instaSta.setEnd(System.currentTimeMillis());
      }

      this.response.setRequestId(request.getRequestId());

      this.response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));

      Certificate certificate = new Certificate();

      certificate.setAlias(alias);
      certificate.setProvider(keyStore.getProvider().getName());
      certificate.setSubject(cert.getSubjectDN().getName());

      // Formats validity dates in GMT as day, abbreviated month, year, time and zone. The month
      // abbreviation follows the default locale.
      SimpleDateFormat sdf = new SimpleDateFormat();
      sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
      sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
      certificate.setNotAfter(sdf.format(cert.getNotAfter()));
      certificate.setNotBefore(sdf.format(cert.getNotBefore()));

      setCertExpDate(cert.getNotAfter());

      this.response.setBy(certificate);

      this.response.setNotAfterDateCertificate(cert.getNotAfter());

      instaSta.setToken(keyStore.getProvider().getName());

      instaSta.setAlgorithm(signer.getAlgorithm());

      instaSta.setSuccess(true);

      BasicCertificate bc = new BasicCertificate(cert);

      try {
        // Takes the first authority-information-access entry as the CA URL. Any failure here,
        // including an empty list, is only logged and does not fail the signing.
        instaSta.setCaURL((String) bc.getAuthorityInfoAccess().iterator().next());
      } catch (Throwable error) {
        ConfigurationRepo.getInstance().setValidateLCR(true);
        logger.error(error.getMessage());
      }

      ConfigurationRepo.getInstance().setValidateLCR(true);
      logger.info("Assinado por: " + cert.getSubjectDN().getName());

      if (configSigner.isLogOffToken()) {

        // With token logoff configured, these references are dropped once signing is done.
        keyStore = null;
        pinFile = null;
        pinToken = null;
        cert = null;
        privateKey = null;
        signer = null;
      }

      Main.hideLoadingScreen();

      return this.response;
    } catch (Throwable error) {

      instaSta.setSuccess(false);
      ConfigurationRepo.getInstance().setValidateLCR(true);

      // Checks run in order: file cancel, token cancel, then an active token without cancel is
      // rethrown. So the LoginException test is reached only when pinToken is null, which is file
      // mode.
      if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {

        InvocationTargetException targetException = (InvocationTargetException) error.getCause();

        if (pinFile != null && pinFile.getActionCanceled()) {
          this.response.setActionCanceled(true);
          return this.response;
        }

        if (pinToken != null && pinToken.getActionCanceled()) {
          this.response.setActionCanceled(true);
          return this.response;
        }

        if (pinToken != null && !pinToken.getActionCanceled()) {
          this.response.setActionCanceled(false);
          throw new RuntimeException(error.getMessage(), error);
        }

        if (targetException.getTargetException() != null && targetException.getTargetException() instanceof javax.security.auth.login.LoginException) {
          this.response.setActionCanceled(true);
          return this.response;
        }

        logger.error(error.getMessage());
        throw new RuntimeException(error.getMessage(), error);

      } else {

        // Without an InvocationTargetException cause, a cancelled file or token prompt is reported as
        // cancellation. Every other error is rethrown.
        if (pinFile != null && pinFile.getActionCanceled()) {
          this.response.setActionCanceled(true);
          return this.response;
        }
        if (pinToken != null && pinToken.getActionCanceled()) {
          this.response.setActionCanceled(true);
          return this.response;
        }

      }

      // Reached only when the cause is not an InvocationTargetException and no prompt was
      // cancelled. Token-mode errors are rethrown here, and file-mode errors fall through to the
      // rethrow below.
      if (pinToken != null && !pinToken.getActionCanceled()) {
        this.response.setActionCanceled(false);
        throw new RuntimeException(error.getMessage(), error);
      }

      ConfigurationRepo.getInstance().setValidateLCR(true);

      logger.error(error.getMessage());
      Main.hideLoadingScreen();
      throw new RuntimeException(error.getMessage(), error);
    } finally {
      // Runs on every exit, including cancellation returns and rethrows, so statistics are sent
      // even on failure, with success false.
      ConfigurationRepo.getInstance().setValidateLCR(true);
      instaSta.setWeb(fromWeb);
      Thread trSign = new Thread(instaSta);
      trSign.start();
      Main.hideLoadingScreen();
    }
  }

  public Date getCertExpDate() {
    return certExpDate;
  }

  public void setCertExpDate(Date certExpDate) {
    this.certExpDate = certExpDate;
  }

  private void validateRequest(PackageRequest request) throws Exception {

    // Only an empty list is rejected here. A checked Exception is thrown with a message saying no
    // base64 signed data was given.
    if (request.getListOfInputData().isEmpty()) {
      logger.error("Não foi fornecido os dados assinados em base64!");
      throw new Exception("Não foi fornecido os dados assinados em base64!");
    }
  }
}
