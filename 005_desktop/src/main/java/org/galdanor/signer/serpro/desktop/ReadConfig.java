/*
 * Reads the user's properties file at startup and copies each recognised key into the shared
 * SerproSignerConfigurations, Configuration and ConfigurationRepo singletons, also setting
 * JVM-wide state such as Swing colours, proxy system properties and the default Authenticator.
 * doConfig is the entry point; it calls loadDriver, setProxy and createProps as the file's
 * contents require, and keeps the loaded Properties in a static field that getProps exposes. The
 * order matters: the file is read first, each key is applied in turn, two date keys may rewrite
 * the file, and ConfigProperties.saveProps receives the result only if no exception stopped the
 * run.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.UIManager;

import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadConfig {

    private static final Logger logger = LoggerFactory.getLogger(ReadConfig.class);
    /**
     * Both singletons are fetched when the class loads, so every static method here writes into
     * the same shared configuration objects.
     */
    private static SerproSignerConfigurations configAssinador = SerproSignerConfigurations.getInstance();
    private static Configuration configSigner = Configuration.getInstance();

    private static ReadConfig instance = new ReadConfig();

    /**
     * All methods are static, so the singleton instance carries no state of its own.
     */
    public static ReadConfig getInstance() {
        return instance;
    }

    private ReadConfig() {
    }

    /**
     * Stays null until doConfig runs. After a missing or unreadable file it is replaced by an
     * empty Properties through createProps.
     */
    private static Properties props;

    /** As configurações do usuário lidas por doConfig. */
    public static Properties getProps() {
        return props;
    }

    /**
     * Most boolean keys follow the same rule: a value is applied only when it is non-null and at
     * least two characters long, and Boolean.parseBoolean turns anything except a case-insensitive
     * "true" into false. So a one-character value such as "1" or "t" leaves the default untouched,
     * while "yes" sets the option to false.
     */
    public static void doConfig() {
        try {

            ConfigurationRepo repoConfig = ConfigurationRepo.getInstance();
            //Habilita o papel de parede Branco no JdialogMessage
            UIManager.put("OptionPane.background", Color.WHITE);
            // These global UIManager keys affect every JOptionPane and JPanel created afterwards,
            // so they must be set before any dialog is shown.
            UIManager.put("Panel.background", Color.WHITE);

            // Informa diretório de cache de fontes da PDFBox
            if (!configSigner.getSO().contains("indows")) {
                // Outside Windows the PDFBox font cache goes into the application folder in the
                // user's home. getSO() is matched case-sensitively against the substring "indows".
                System.setProperty("pdfbox.fontcache", Paths.get(SerproSignerConfigurations.getPathHomeUser(), SerproSignerConfigurations.getFolderAssinador()).toString());
            }

            props = new Properties();
            // The same File is used for reading here and for the rewrites done by the date-expiry
            // checks further down.
            File arqConf = new File(SerproSignerConfigurations.getFullPathFolderAssinador().toString());

            FileInputStream is = null;

            is = new FileInputStream(arqConf);

            try {
                // A missing file throws FileNotFoundException at the stream constructor, before
                // load. That skips every setting below and jumps to the handler that creates an
                // empty file.
                props.load(is);
            } finally {
                is.close();
            }

            /*
		 * Lê arquivo de configurações e as define 
             */
            String varMsCAPIOff = props.getProperty("user.mscapi.off");
            if (varMsCAPIOff != null && !varMsCAPIOff.isEmpty() && varMsCAPIOff.length() > 1) {
                // On Windows a true value turns MSCAPI off and reruns doConfiguration. On other
                // systems the key's value is ignored and MSCAPI is forced off, without calling
                // doConfiguration.
                if (configSigner.getSO().contains("indows")) {
                    configAssinador.setMsCAPIOff(Boolean.parseBoolean(varMsCAPIOff));
                    if (configAssinador.isMsCAPIOff()) {
                        Configuration configSigner = Configuration.getInstance();
                        configSigner.setMSCAPI_ON(false);
                        configSigner.doConfiguration();
                    }
                } else {
                    Configuration configSigner = Configuration.getInstance();
                    configAssinador.setMsCAPIOff(true);
                    configSigner.setMSCAPI_ON(false);
                }
            }

            // This check runs whether or not user.mscapi.off exists. It uses the lower-cased
            // os.name, so on any non-Windows system the assinador flag ends up true.
            if (!System.getProperty("os.name").toLowerCase().contains("indows")) {
                configAssinador.setMsCAPIOff(true);
            }

            String varDriverPath = props.getProperty("user.driver.file.path");
            if (varDriverPath != null && !varDriverPath.isEmpty() && varDriverPath.length() > 1) {

                // A driver path of two or more characters replaces the whole driver list with that
                // single entry.
                loadDriver(varDriverPath);
            }

            configAssinador.setProxyEndereco(props.getProperty("proxy.endereco"));
            configAssinador.setProxyPorta(props.getProperty("proxy.porta"));
            String varSenha = props.getProperty("proxy.senha");
            // The proxy password is stored Base64-encoded and decoded as UTF-8. The proxy user is
            // read only when a password is present, so a user without a password is never applied.
            if (varSenha != null && !varSenha.isEmpty() && varSenha.length() > 1) {
                byte[] varBytes = Base64Utils.base64Decode(varSenha);
                String strproxySenha = new String(varBytes, StandardCharsets.UTF_8);
                configAssinador.setProxySenha(strproxySenha.toCharArray());
                configAssinador.setProxyUsuario(props.getProperty("proxy.usuario"));
                logger.info("Configurando usário de proxy");
            }

            String varProxyEndereco = configAssinador.getProxyEndereco();
            String varProxyPorta = configAssinador.getProxyPorta();
            // The proxy is applied only when both address and port have at least two characters.
            // For example, a port of "8" is ignored, while "8080" passes.
            if (varProxyEndereco != null && !varProxyEndereco.isEmpty() && varProxyEndereco.length() > 1
                    && varProxyPorta != null && !varProxyPorta.isEmpty() && varProxyPorta.length() > 1) {
                logger.info("Configurando proxy: " + configAssinador.getProxyEndereco());
                setProxy();
            }

            logger.info("Assinador com  MSCAPI OFF: " + configAssinador.isMsCAPIOff() + "  Signer com MSCAPI: " + configSigner.isMSCAPI_ON());

            String varLcrCache = props.getProperty("user.lcr.cache");
            if (varLcrCache != null && !varLcrCache.isEmpty() && varLcrCache.length() > 1) {
                configAssinador.setLcrCache(Boolean.parseBoolean(varLcrCache));
            }

            // This block is also reached when the flag was already true before this run, not only
            // when the key set it.
            if (configAssinador.isLcrCache()) {

                String varCacheLocal = props.getProperty("user.lcr.cache.local");

                if (varCacheLocal == null || varCacheLocal.isEmpty()) {
                    // An empty or missing location falls back to the application folder in the
                    // user's home.
                    varCacheLocal = Paths.get(SerproSignerConfigurations.getPathHomeUser(), SerproSignerConfigurations.getFolderAssinador()).toString();
                }

                repoConfig.setCrlPath(varCacheLocal);
                // A local CRL cache puts the repository offline.
                repoConfig.setOnline(false);
                props.setProperty("user.lcr.cache", String.valueOf(configAssinador.isLcrCache()));
                // The resolved flag and path are written back into props, so a defaulted location
                // becomes explicit when saveProps persists the set at the end.
                props.setProperty("user.lcr.cache.local", repoConfig.getCrlPath());
                logger.info("Cache Local: " + repoConfig.getCrlPath());
                logger.info("Cache Index: " + repoConfig.getCrlIndex());
                logger.info("LCR Online?: " + repoConfig.isOnline());
            }
            logger.info("LCR cache: " + configAssinador.isLcrCache());

            // Estatísticas
            String desabilitarEstatisticas = props.getProperty("user.statistics.off");

            // Collection is switched off only by a value that parses to true. Any other value
            // leaves whatever isCollecting reports by default.
            Statistics instaSta = new Statistics();

            if (desabilitarEstatisticas != null && !desabilitarEstatisticas.isEmpty() && desabilitarEstatisticas.length() > 1) {
                boolean desabilitar = Boolean.parseBoolean(desabilitarEstatisticas);
                if (desabilitar) {
                    instaSta.setCollecting(false);
                }
            }
            logger.info("Estatísticas: " + instaSta.isCollecting());

            //LPA
            repoConfig.setLpaPath(Paths.get(SerproSignerConfigurations.getPathHomeUser(), SerproSignerConfigurations.getFolderAssinador(), "LPAs").toString());

            //Certificado em Arquivo
            String usarCertificadoArquivo = props.getProperty("user.certificate.file.status");

            if (usarCertificadoArquivo != null && !usarCertificadoArquivo.isEmpty() && usarCertificadoArquivo.length() > 1) {
                boolean statusCertificadoArquivo = Boolean.parseBoolean(usarCertificadoArquivo);

                // When the status parses to false, the path and password keys are not read.
                if (statusCertificadoArquivo) {
                    configAssinador.setCertificateFilePath(props.getProperty("user.certificate.file.path"));
                    configAssinador.setUseCertificateFile(statusCertificadoArquivo);
                    String varWord = props.getProperty("user.certificate.file.word");
                    logger.info("Configurado o certificado: " + configAssinador.getCertificateFilePath());
                    // Unlike the other keys, the certificate password is accepted from a single
                    // character up. Its presence also marks the password as saved.
                    if (varWord != null && !varWord.isEmpty()) {
                        byte[] varBytes = Base64Utils.base64Decode(varWord);
                        String strCertPass = new String(varBytes, StandardCharsets.UTF_8);
                        configAssinador.setCertificateFilePass(strCertPass.toCharArray());
                        configAssinador.setSaveCertificateFilePass(true);
                        logger.info("Configurado certificado");
                    }
                }

                logger.info("Certificado em arquivo:" + configAssinador.isUseCertificateFile());

            }
            
            String selecionarCertificadoArquivo = props.getProperty("user.certificate.file.choose");
            if (selecionarCertificadoArquivo != null && !selecionarCertificadoArquivo.isEmpty() && selecionarCertificadoArquivo.length() > 1) {
                boolean statusSelecionarCertificadoArquivo = Boolean.parseBoolean(selecionarCertificadoArquivo);
                configAssinador.setChooseFileCertificate(statusSelecionarCertificadoArquivo);
                logger.info("Opção de selecionar certificado em arquivo ao assinar:"+ configAssinador.isChooseFileCertificate());
            }

            // Se habilitado o botão de LogOff - Faz Logoff do Token Usado
            String varLogOffToken = props.getProperty("user.logoff.token");
            if (varLogOffToken != null && !varLogOffToken.isEmpty() && varLogOffToken.length() > 1) {
                configAssinador.setLogOffToken(Boolean.parseBoolean(varLogOffToken));
                logger.info("LogOff Token: " + configAssinador.isLogOffToken());
            }
            
            // Somente NEO ID
            String varNeoIDon = props.getProperty("user.neoid.on");
            if (varNeoIDon != null && !varNeoIDon.isEmpty() && varNeoIDon.length() > 1) {
                configAssinador.setUseNeoId(Boolean.parseBoolean(varNeoIDon));
                logger.info("Somente NEOID: " + configAssinador.isUseNeoId());
            }
            
            // Usar Primeiro PBAD
            String varPBADon = props.getProperty("user.pbad.on");
            if (varPBADon != null && !varPBADon.isEmpty() && varPBADon.length() > 1) {
                configAssinador.setUsePBAD(Boolean.parseBoolean(varPBADon));
                logger.info("Priorizar PBAD: " + configAssinador.isUsePBAD());
            }
            
            // Seleção de Token para uso
            String tokenSelecionado = props.getProperty("user.selected.token.status");

            if (tokenSelecionado != null && !tokenSelecionado.isEmpty() && tokenSelecionado.length() > 1) {
                boolean statusTokenSelecionado = Boolean.parseBoolean(tokenSelecionado);

                // The token is marked as selected only when the status is true and the name has at
                // least two characters. The log line still runs when nothing was applied.
                if (statusTokenSelecionado) {
                    String varTokenName = props.getProperty("user.selected.token.name");
                    if (varTokenName != null && !varTokenName.isEmpty() && varTokenName.length() > 1) {
                        configAssinador.setTokenNameSelected(varTokenName);
                        configAssinador.setSelectedToken(statusTokenSelecionado);
                    }
                }
                logger.info("Token Selecionado:" + configAssinador.getTokenNameSelected());
            }
            
            // Somente Multi-usuário no Assianador Servidor
            String varServerMultiUser = props.getProperty("server.multi.user.on");
            if (varServerMultiUser != null && !varServerMultiUser.isEmpty() && varServerMultiUser.length() > 1) {
                configAssinador.setServerMultiUser(Boolean.parseBoolean(varServerMultiUser));
                logger.info("Multi Usuário: " + configAssinador.isServerMultiUser());
            }

            //Validade certificado
            String varDateExpCertificate = props.getProperty("user.certificate.exp.show");
            if (varDateExpCertificate != null && !varDateExpCertificate.isEmpty() && varDateExpCertificate.length() > 1) {
                // The key holds the date from which the expiry warning was suppressed, in
                // dd-MM-yyyy format. A value that does not match throws ParseException. That skips
                // all the remaining keys and the final saveProps.
                Date dateFormated = new SimpleDateFormat("dd-MM-yyyy").parse(varDateExpCertificate);
                long millisDateDisableToNow = 0;
                millisDateDisableToNow = (new Date()).getTime() - dateFormated.getTime();
                // Whole days since that date, truncated. For example, 2,592,000,000 ms divided by
                // 86,400,000 gives 30, which expires the suppression. A gap of 29.9 days gives 29,
                // which keeps it. A future date gives a negative number and also keeps it.
                long daysDisabelToNow = millisDateDisableToNow / (24 * 60 * 60 * 1000);
                if (daysDisabelToNow >= 30) {
                    props.remove("user.certificate.exp.show");
                    // Once 30 days have passed, the key is removed and the file is rewritten at
                    // once, so the warning comes back on later starts as well.
                    FileOutputStream fos = new FileOutputStream(arqConf);
                    props.store(fos, "Configurações do usuário");
                    fos.close();
                    configAssinador.setCertificateDateExpNoShow(null);
                } else {
                    configAssinador.setCertificateDateExpNoShow(dateFormated);
                }
                logger.info("Aviso Data expiração:" + dateFormated);
            }

            //Usa posição fixa do Stamp para assinatura em Lote de PDF
            //Se a posição fixa do selo não for configurada deve continuar posicionando abaixo da última assinatura
            if ((props.getProperty("user.pdf.fixstamp") != null)) {

                // Only the exact lowercase "true" enables the fixed stamp here, unlike the
                // case-insensitive parseBoolean used for other keys.
                if (props.getProperty("user.pdf.fixstamp").equals("true")) {
                    try {
                        // Integer.parseInt also throws NumberFormatException for a missing key.
                        // Because both coordinates are parsed before any setter runs, a bad or
                        // missing X or Y leaves the fixed stamp off.
                        int stampX = Integer.parseInt(props.getProperty("user.pdf.x"));
                        int stampY = Integer.parseInt(props.getProperty("user.pdf.y"));
                        configAssinador.setFixedStamp(true);
                        configAssinador.setStampPosition(new int[]{stampX, stampY});

                        if (props.getProperty("user.pdf.positions") != null) {
                            configAssinador.setStampPositionOptions(props.getProperty("user.pdf.positions"));
                        }

                        logger.info("Posição do selo definido em X = " + stampX + " Y = " + stampY);

                    } catch (NumberFormatException e) {
                        logger.info("Posição inválida do selo em aquivos em lote");
                    }

                }

            }

            //Se usamos informação com configuração fixa
            if (props.getProperty("user.pdf.stamp.config") != null) {

                try {
                    // The value must fit a short, so for example "70000" is rejected and only
                    // logged.
                    configAssinador.setStampInfo(Short.valueOf(props.getProperty("user.pdf.stamp.config")));
                } catch (NumberFormatException e) {
                    logger.warn("Valor inválido em user.pdf.stamp.config: " + e.getMessage());
                }
            }

            //Controla a exibição da nova versão.
            String varDateNewVersionNoShow = props.getProperty("user.new.version.noshow");
            if (varDateNewVersionNoShow != null && !varDateNewVersionNoShow.isEmpty() && varDateNewVersionNoShow.length() > 1) {
                // Uses the same 30-day rule and file rewrite as the certificate-expiry key, here
                // for the new-version notice.
                Date dateFormated = new SimpleDateFormat("dd-MM-yyyy").parse(varDateNewVersionNoShow);
                long millisDateDisableToNow = 0;
                millisDateDisableToNow = (new Date()).getTime() - dateFormated.getTime();
                long daysDisabelToNow = millisDateDisableToNow / (24 * 60 * 60 * 1000);
                if (daysDisabelToNow >= 30) {
                    props.remove("user.new.version.noshow");
                    FileOutputStream fos = new FileOutputStream(arqConf);
                    props.store(fos, "Configurações do usuário");
                    fos.close();
                    configAssinador.setVersionOldNoShow(null);
                } else {
                    configAssinador.setVersionOldNoShow(dateFormated);
                }
                logger.info("Aviso Nova Versão:" + dateFormated);

            }

            // LPA Online. 
            String varLpaOnline = props.getProperty("user.lpa.online");

            if (varLpaOnline != null && !varLpaOnline.isEmpty() && varLpaOnline.length() > 1) {
                configAssinador.setLpaOnline(Boolean.parseBoolean(varLpaOnline));
            }

            // Definindo como online devemos passar a variável para o Configuration Repository.
            if (configAssinador.isLpaOnline()) {
                repoConfig.setOnlineLPA(true);
            }
            logger.info("LPA_Online: " + configAssinador.isLpaOnline());

            // Modo Debug 
            String varDebugON = props.getProperty("user.debug.on");
            if (varDebugON != null && !varDebugON.isEmpty() && varDebugON.length() > 1) {
                configAssinador.setDebugOn(Boolean.parseBoolean(varDebugON));
                logger.info("Modo Debug: " + configAssinador.isDebugOn());
            }

            // Define tamanho de PDF
            String varTamanhoPDF = props.getProperty("user.pdf.size");
            // There is no two-character minimum here, so a size such as "5" is accepted. A
            // non-numeric value is logged and ignored.
            if (varTamanhoPDF != null && !varTamanhoPDF.isEmpty()) {
                try {
                    configAssinador.setSizePDF(Integer.valueOf(varTamanhoPDF));
                    logger.info("Tamanho máximo de PDF definido em: " + configAssinador.getSizePDF());
                } catch (NumberFormatException e) {
                    logger.warn("Valor inválido em user.pdf.size: " + e.getMessage());
                }
            }

            // Define se a validação de LCR está desligada
            String varLCROff = props.getProperty("user.lcr.off");
            if (varLCROff != null && !varLCROff.isEmpty() && varLCROff.length() > 1) {
                configAssinador.setLcrOff(Boolean.parseBoolean(varLCROff));
                logger.info("A validação de LCR está desligada?: " + configAssinador.isLcrOff());
            }
            
            // NTP Server Local
            String varNTPLocal = props.getProperty("user.ntp.local");
            if (varNTPLocal != null && !varNTPLocal.isEmpty() && varNTPLocal.length() > 1) {
                //Configurando NTP
                configAssinador.setNtpServerLocal(varNTPLocal);
                logger.info("NTP Server Local configurado: "+ configAssinador.getNtpServerLocal());
            }
            
            // Reached only when no exception occurred. It receives props, including the LCR keys
            // added above.
            ConfigProperties.saveProps(props);

        } catch (FileNotFoundException e) {
            logger.info("Arquivo não encontrado: \n" + e.getMessage());
            createProps();
        } catch (IOException e) {
            logger.info("Erro de leitura do arquivo de propriedades: \n" + e.getMessage());
            // For other read errors the file is recreated only if it does not exist, so an
            // existing but unreadable file is never overwritten.
            if (!new File(SerproSignerConfigurations.getFullPathFolderAssinador().toString()).exists())
                createProps();
        } catch (ParseException e) {
            logger.info("Erro de parser da data de expiração do certificado \n" + e.getMessage());
        }

    }

    /**
     * Called only when both address and port passed their length checks. The system properties set
     * here affect every HTTP and HTTPS connection in the JVM.
     */
    private static void setProxy() {
        //Força o uso de proxy com usuário e senha
        try {

            if (configAssinador.getProxyUsuario() != null && configAssinador.getProxySenha() != null) {

                // Credentials are installed only when both user and password exist. The
                // Authenticator reads them from configAssinador on each request, so later changes
                // to them take effect without installing it again.
                Authenticator.setDefault(
                        new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(configAssinador.getProxyUsuario(), configAssinador.getProxySenha());
                    }

                }
                );

                System.setProperty("http.proxyUser", configAssinador.getProxyUsuario());
                // The password goes in as a plain String, copied from the char array.
                System.setProperty("http.proxyPassword", String.copyValueOf(configAssinador.getProxySenha()));
                System.setProperty("https.proxyUser", configAssinador.getProxyUsuario());
                System.setProperty("https.proxyPassword", String.copyValueOf(configAssinador.getProxySenha()));
            }

            if (configAssinador.getProxyEndereco() != null) {
                System.setProperty("http.proxyHost", configAssinador.getProxyEndereco());
                System.setProperty("https.proxyHost", configAssinador.getProxyEndereco());
                logger.info("Configurado Proxy na URL:" + configAssinador.getProxyEndereco());

            }

            if (configAssinador.getProxyPorta() != null) {
                System.setProperty("http.proxyPort", configAssinador.getProxyPorta());
                System.setProperty("https.proxyPort", configAssinador.getProxyPorta());
                logger.info("Configurado Proxy na Porta:" + configAssinador.getProxyPorta());

            }

        } catch (Exception e) {
            logger.error("Erro ao setar configurações de proxy: " + e.getMessage());
            logger.error("URL:" + configAssinador.getProxyEndereco() + "Porta:" + configAssinador.getProxyPorta() + "User:" + configAssinador.getProxyUsuario());
            String msg = "Erro ao setar configurações de proxy! \n Verifique isso na opção: Configurações \n Ou entre em contato com a área técnica ! \n Se essa configuração é necessáriA,  o aplicativo não poderá gerar assinaturas!";
            SignerDialog.showMessageDialog(null, msg);
        }
    }

    /**
     * Removes each entry through the map's iterator, which avoids ConcurrentModificationException,
     * then adds "DriverLocal" as the only driver.
     */
    private static void loadDriver(String parmDriverPath) {

        Configuration driversConfig = Configuration.getInstance();
        for (Iterator<Map.Entry<String, String>> it = driversConfig.getDrivers().entrySet().iterator(); it.hasNext();) {
            it.next();
            it.remove();
        }

        driversConfig.addDriver("DriverLocal", parmDriverPath);
        logger.info("Drivers Carregados" + driversConfig.getDrivers());

    }

    /**
     * Writes an empty properties file and replaces props with the new empty set, so getProps
     * returns a non-null value afterwards. A failure is only logged, leaving props as it was.
     */
    private static void createProps() {
        try {
            try (OutputStream output = new FileOutputStream(SerproSignerConfigurations.getFullPathFolderAssinador().toString())) {
                props = new Properties();
                props.store(output, "Configurações do usuário");
            }
            logger.info("Criado Arquivo de configurações");
        } catch (Exception e) {
            logger.warn("Erro ao criar arquivo de configurações: "+e.getMessage());
        }

    }

}
