/*
 * Loads the user's properties file into a shared static Properties object and copies its values
 * into the signer configuration singletons, the timestamp settings, the CRL repository and JVM
 * system properties. doConfig is the entry point: it reads or creates the file, applies each
 * setting in a fixed order, optionally overlays values from a JSON test file, hands the properties
 * on to be saved, and ends by calling configureProxy. The proxy helpers and the credential builder
 * read the same shared props, so doConfig or setProps must run before them. A static initializer
 * sets default offline flags and obtains the singletons when the class is first loaded.
 */
package org.galdanor.signer.serpro.desktop;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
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
import org.galdanor.signer.serpro.desktop.utils.ConfiguracoesVolateis;
import org.galdanor.signer.serpro.desktop.utils.StringUtil;
import org.galdanor.signer.timestamp.configuration.TimeStampConfig;
import org.galdanor.signer.timestamp.utils.TimeStampConfigUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static; the single private instance holds no fields of its own and exists only so
 * getInstance has something to return.
 */
public class ReadConfig {

    private static final Logger logger = LoggerFactory.getLogger(ReadConfig.class);

    /**
     * Keys of the fixed batch-stamp settings; fixstamp must be "true" in any letter case for the
     * other three to be read, and positions holds entries written as name|x|y separated by commas.
     */
    private static final String USER_PDF_FIXSTAMP = "user.pdf.fixstamp";
    private static final String USER_PDF_X = "user.pdf.x";
    private static final String USER_PDF_Y = "user.pdf.y";
    private static final String USER_PDF_POSITIONS = "user.pdf.positions";

    /**
     * Shared properties of the user file; null until doConfig or setProps runs, and the methods
     * here that read settings dereference it without a null check. doConfig and createProps
     * replace it with a new object, so a reference taken earlier from getProps keeps the older
     * values.
     */
    private static Properties props;
    /**
     * Application-level settings singleton into which most values read from the file are copied;
     * obtained once in the static initializer.
     */
    private static SerproSignerConfigurations configAssinador;
    /**
     * Core signer configuration singleton, used here for the OS name and the MSCAPI flag; some
     * code below calls Configuration.getInstance() again directly instead of using this field.
     */
    private static Configuration configSigner;
    private static ReadConfig instance;

    // getProps: Retorna propriedades de Config
    //===================================================================================================================

    public static Properties getProps() {
        // Returns the shared object itself, so a caller that modifies it changes what later proxy
        // and credential reads see.
        return props;
    }

    public static ReadConfig getInstance() {
        // Created in the static initializer, so it is never null once the class is loaded.
        return instance;
    }

    // #INICIO - Static de definição de variaveis
    //===================================================================================================================
    static {

        // Desliga Biblioteca de acesso online a CAs - LCR
        if (System.getProperty("org.galdanor.signer.core.ca.manager.aia.disabled") == null)
            System.setProperty("org.galdanor.signer.core.ca.manager.aia.disabled", "true");
        // Each default here is applied only when the property is absent, so a value given on the
        // command line with -D is kept.
        if (System.getProperty("org.galdanor.signer.core.ca.manager.online.disabled") == null)
            System.setProperty("org.galdanor.signer.core.ca.manager.online.disabled", "true");
        // doConfig reads this property back when the CRL cache is enabled, so this default keeps
        // the repository offline unless the property was set before the class loaded.
        if (System.getProperty("signer.repository.online") == null)
            System.setProperty("signer.repository.online", "false");

        configAssinador = SerproSignerConfigurations.getInstance();
        configSigner = Configuration.getInstance();

        // Created last, after both singletons are in place.
        instance = new ReadConfig();

    }
    // #FIM - Static de definição de variaveis

    // #INICIO - Construtor e métodos para ler o arquivo de configurações externo.
    //===================================================================================================================

    private ReadConfig() {
    }

    //Parâmetro 1: valor no formato nome|x|y,nome2|x2|y2
    private static void validateStampPositionOptions(String stampPositionOptions) {
        // Null, empty or whitespace-only input means no named positions and is accepted as is.
        if (stampPositionOptions == null || stampPositionOptions.trim().isEmpty()) {
            return;
        }

        // String.split drops trailing empty strings, so "a|1|2," passes as one entry, while an
        // empty entry in the middle, as in "a|1|2,,b|3|4" or " , ", reaches the empty check below
        // and is rejected.
        String[] configuredPositions = stampPositionOptions.split(",");
        for (String configuredPosition : configuredPositions) {
            String normalizedPosition = configuredPosition.trim();
            if (normalizedPosition.isEmpty()) {
                throw new IllegalArgumentException("A propriedade " + USER_PDF_POSITIONS + " possui uma entrada vazia.");
            }

            // The pipe is escaped because split takes a regex. Trailing empties are dropped here
            // too, so "a|1|" yields two parts and fails the count check just like "a|1";
            // "top|10|20" yields three parts and passes.
            String[] values = normalizedPosition.split("\\|");
            if (values.length != 3) {
                throw new IllegalArgumentException("A propriedade " + USER_PDF_POSITIONS + " deve seguir o formato nome|x|y. Valor inválido: " + normalizedPosition);
            }

            if (values[0].trim().isEmpty()) {
                throw new IllegalArgumentException("A propriedade " + USER_PDF_POSITIONS + " possui uma entrada sem nome. Valor inválido: " + normalizedPosition);
            }

            // The parsed numbers are discarded; these calls only make a non-integer coordinate
            // such as "a|1x|2" throw NumberFormatException, which the caller handles like the
            // format errors above. Blanks are trimmed first, so " 10 " is accepted.
            Integer.parseInt(values[1].trim());
            Integer.parseInt(values[2].trim());
        }
    }

    /**
     * Called only from the catch blocks of loadBatchStampConfiguration. The log records the four
     * raw values before they are removed, so the bad input can still be seen after the file is
     * rewritten.
     */
    private static void clearInvalidStampConfiguration(File arqConf, Exception cause) {
        logger.error("Configuração inválida de selo fixo detectada em " + arqConf.getAbsolutePath() + ". "
                + "Valores lidos: "
                + USER_PDF_FIXSTAMP + "=" + props.getProperty(USER_PDF_FIXSTAMP) + ", "
                + USER_PDF_X + "=" + props.getProperty(USER_PDF_X) + ", "
                + USER_PDF_Y + "=" + props.getProperty(USER_PDF_Y) + ", "
                + USER_PDF_POSITIONS + "=" + props.getProperty(USER_PDF_POSITIONS) + ". "
                + "Tratamento: a configuração do selo será removida automaticamente para evitar falha na assinatura em lote.",
                cause);

        // Removing the keys from both the properties and the in-memory settings means the next run
        // starts with no fixed stamp instead of failing again on the same values.
        props.remove(USER_PDF_FIXSTAMP);
        props.remove(USER_PDF_X);
        props.remove(USER_PDF_Y);
        props.remove(USER_PDF_POSITIONS);
        configAssinador.clearStampConfiguration();

        // Rewrites the whole file from props, so any other changes already made to props during
        // this doConfig call are written out too. A write failure is only logged; the in-memory
        // clearing above still holds.
        try (FileOutputStream fos = new FileOutputStream(arqConf)) {
            props.store(fos, "Configurações do usuário");
            logger.warn("Tratamento aplicado: configuração de selo fixo limpa automaticamente em " + arqConf.getAbsolutePath() + ".");
        } catch (IOException ioException) {
            logger.error("Falha ao persistir a limpeza automática da configuração de selo fixo em " + arqConf.getAbsolutePath() + ".", ioException);
        }
    }

    /**
     * Works in a fixed order: clear, check the flag, parse both coordinates, validate the named
     * positions, and only then store them all, so a failure part way leaves nothing half-applied.
     */
    private static void loadBatchStampConfiguration(File arqConf) {
        // Cleared first so a stamp set by an earlier doConfig call does not survive when the flag
        // is now off or missing.
        configAssinador.clearStampConfiguration();

        // Only "true" in any letter case enables the stamp; an absent or any other value returns
        // with the stamp left cleared.
        if (!"true".equalsIgnoreCase(props.getProperty(USER_PDF_FIXSTAMP))) {
            return;
        }

        try {
            // A missing key gives null here, and Integer.parseInt(null) throws
            // NumberFormatException, so fixstamp=true without x or y also ends in the cleanup
            // path.
            int stampX = Integer.parseInt(props.getProperty(USER_PDF_X));
            int stampY = Integer.parseInt(props.getProperty(USER_PDF_Y));
            String stampPositionOptions = props.getProperty(USER_PDF_POSITIONS);
            validateStampPositionOptions(stampPositionOptions);

            configAssinador.setFixedStamp(true);
            configAssinador.setStampPosition(new int[]{stampX, stampY});
            configAssinador.setStampPositionOptions(stampPositionOptions);

            logger.info("Posição do selo definido em X = " + stampX + " Y = " + stampY);
        } catch (NumberFormatException e) {
            // NumberFormatException is itself an IllegalArgumentException, so the second catch
            // alone would cover both; either way the whole stamp setup is cleared and the file
            // rewritten.
            clearInvalidStampConfiguration(arqConf, e);
        } catch (IllegalArgumentException e) {
            clearInvalidStampConfiguration(arqConf, e);
        }
    }

    /**
     * Steps run top to bottom against one freshly loaded props, and some depend on order: the
     * Windows MSCAPI decision reads certificate and driver flags before their own blocks apply
     * them, and the timestamp branch reads the test path before the test file is loaded. A file
     * I/O error or a date parse error skips every step after it, including the final save, but
     * configureProxy still runs.
     */
    public static void doConfig(){
        try {

            // Any OS name containing "indows" counts as Windows; elsewhere the PDFBox font cache
            // is pointed at the application folder in the user's home.
            if (!configSigner.getSO().contains("indows"))
                System.setProperty("pdfbox.fontcache", Paths.get(SerproSignerConfigurations.getPathHomeUser(), SerproSignerConfigurations.getFolderAssinador()).toString());

            // A new object each call, so keys from a previous call do not carry over.
            props = new Properties();
            // The path returned by getFullPathFolderAssinador is used as the properties file
            // itself.
            File arqConf = new File(SerproSignerConfigurations.getFullPathFolderAssinador().toString());

            FileInputStream is = null;

            // With no file present, createProps writes an empty one and replaces props with an
            // empty object, so every lookup below returns null and the default of each setting
            // applies.
            if (arqConf.exists()) {
                is = new FileInputStream(arqConf);
                try {
                    props.load(is);
                } finally {
                    // Closing in finally releases the file even when load throws; the IOException
                    // then reaches the outer catch.
                    is.close();
                }
            } else
                createProps();

            // Repository settings singleton; the CRL cache path, online flag, LPA path and online
            // LPA flag are set on it below.
            ConfigurationRepo repoConfig = ConfigurationRepo.getInstance();

            //Cores em Laf
            UIManager.put("OptionPane.background", Color.WHITE);
            // With the line above, makes Swing option panes and panels default to a white
            // background.
            UIManager.put("Panel.background", Color.WHITE);

            // Read before the Windows branch so the saved off flag can be compared with the new
            // decision there.
            String varMsCAPIOff = props.getProperty("user.mscapi.off");

            //Se o SO for windows
            if (configSigner.getSO().contains("indows")) {
                boolean certificadoArquivo = "true".equalsIgnoreCase(props.getProperty("user.certificate.file.status"));
                boolean somenteNeoId = "true".equalsIgnoreCase(props.getProperty("user.neoid.on"));
                boolean driverLocal = "true".equalsIgnoreCase(props.getProperty("user.driver.path.status"));
                // MSCAPI is turned off when any one of the three flags is "true" in any case; a
                // file certificate alone is enough, and only when all three are absent or not
                // "true" does it stay on.
                boolean deveDesligar = certificadoArquivo || somenteNeoId || driverLocal;

                configAssinador.setMsCAPIOff(deveDesligar);

                Configuration cfgMotor = Configuration.getInstance();
                cfgMotor.setMSCAPI_ON(!deveDesligar);
                // doConfiguration is called only in this branch, after the flag is set. Afterwards
                // a saved user.mscapi.off of true is reset to false in props when none of the
                // three flags holds, and that change reaches the file only through the save at the
                // end.
                cfgMotor.doConfiguration();

                // Reativa MSCAPI se não há razão para mante-lo desligado
                if (!deveDesligar && Boolean.parseBoolean(varMsCAPIOff))
                    props.setProperty("user.mscapi.off", "false");
            }else{
                //desliga MSCAPI em S.Os. que não são Windows
                configAssinador.setMsCAPIOff(true);
                // Outside Windows MSCAPI is always off, whatever the file says.
                Configuration.getInstance().setMSCAPI_ON(false);
            }

            //Conferir se há drivers
            String varDriverPath = props.getProperty("user.driver.file.path");
            // The length check skips one-character values, so a path needs at least two characters
            // before the driver list is replaced.
            if( varDriverPath != null && !varDriverPath.isEmpty() && varDriverPath.length() > 1 )
                loadDriver(varDriverPath);

            // Logs both flags because the application setting and the core setting are kept
            // separately and are set in separate places above.
            logger.info("Assinador com  MSCAPI OFF: " + configAssinador.isMsCAPIOff() + "  Signer com MSCAPI: " + Configuration.getInstance().isMSCAPI_ON());

            //LCRs
            String varLcrCache = props.getProperty("user.lcr.cache");
            // Like most flags below, a one-character value is ignored and the existing default
            // kept; "true" or "false" pass, and any other longer text parses as false.
            if( varLcrCache != null && !varLcrCache.isEmpty() && varLcrCache.length() > 1 )
                configAssinador.setLcrCache(Boolean.parseBoolean(varLcrCache));

            //Se foi habilitado o cache de LCR
            if( configAssinador.isLcrCache() ) {

                // An empty or missing local cache path falls back to the application folder under
                // the user's home.
                String varCacheLocal = props.getProperty("user.lcr.cache.local");
                if( varCacheLocal == null || varCacheLocal.isEmpty() )
                    varCacheLocal = Paths.get(SerproSignerConfigurations.getPathHomeUser(), SerproSignerConfigurations.getFolderAssinador()).toString();
                //Set caminho interno
                repoConfig.setCrlPath(varCacheLocal);

                // The static initializer defaults this property to "false", so the repository
                // stays offline unless the property was given before the class loaded.
                String onlineProp = System.getProperty("signer.repository.online");
                if (onlineProp != null)
                    repoConfig.setOnline(Boolean.parseBoolean(onlineProp));
                else
                    repoConfig.setOnline(false);

                // Both values are written back so the effective cache path, including the
                // fallback, is kept by the save at the end.
                props.setProperty("user.lcr.cache", String.valueOf(configAssinador.isLcrCache()));
                props.setProperty("user.lcr.cache.local", repoConfig.getCrlPath());

                logger.info("Cache Local: " + repoConfig.getCrlPath());
                logger.info("Cache Index: " + repoConfig.getCrlIndex());
                logger.info("LCR Online?: " + repoConfig.isOnline());

            }

            logger.info("LCR cache: " + configAssinador.isLcrCache());

            //Configuração de estatisticas
            String desabilitarEstatisticas = props.getProperty("user.statistics.off");

            // A new Statistics object is made on each call. Collecting is off when the key is
            // missing or empty, or its value is "true" in any case; any other text, such as
            // "false" or "no", parses as false and so turns collecting on.
            Statistics instaSta = new Statistics();

            if (desabilitarEstatisticas != null && !desabilitarEstatisticas.isEmpty()) {

                boolean desabilitar = Boolean.parseBoolean(desabilitarEstatisticas);

                instaSta.setCollecting(!desabilitar);

            }
            else {
                instaSta.setCollecting(false);
            }
            logger.info("Estatísticas: " + instaSta.isCollecting() );



            //Reservado para uso de LPAs offline
            repoConfig.setLpaPath(
                    Paths.get(
                            SerproSignerConfigurations.getPathHomeUser(),
                            SerproSignerConfigurations.getFolderAssinador(),
                            "LPAs")
                            .toString());


            String usarCertificadoArquivo = props.getProperty("user.certificate.file.status");
            // Runs only for a value of two or more characters. "false" clears the path, the usage
            // flag and the saved-password flag so nothing from an earlier call lingers; "true"
            // loads the path and any saved password.
            if( usarCertificadoArquivo != null && !usarCertificadoArquivo.isEmpty() && usarCertificadoArquivo.length() > 1  ){

                boolean statusCertificadoArquivo = Boolean.parseBoolean(usarCertificadoArquivo);

                // Se certificado em arquivo estiver desativado => garantir limpeza em memória de qualquer estado residual
                if (!statusCertificadoArquivo) {
                    configAssinador.setUseCertificateFile(false);
                    configAssinador.setCertificateFilePath(null);
                    configAssinador.setSaveCertificateFilePass(false);
                }



                // Se estiver ativo no arquivo de config, inicializa as propriedades em memória e texto claro.
                // Em Memória sempre é texto claro.
                if( statusCertificadoArquivo ){

                    // The path is stored even if the file is missing or unreadable; the file is
                    // only inspected for the log lines below and nothing here rejects it.
                    String certPath = props.getProperty("user.certificate.file.path");
                    configAssinador.setCertificateFilePath(certPath);
                    configAssinador.setUseCertificateFile(statusCertificadoArquivo);

                    String varWord = props.getProperty("user.certificate.file.word");

                    // Diagnóstico: caminho configurado e existência do arquivo
                    logger.info("[A1][ReadConfig] Caminho configurado: {}", certPath);
                    // A null path gives a null File; each logged check then falls back to false,
                    // and the size to -1.
                    File certFile = certPath != null ? new File(certPath) : null;
                    logger.info("[A1][ReadConfig] Arquivo existe: {} | Legível: {} | Tamanho: {} bytes",
                            certFile != null && certFile.exists(),
                            certFile != null && certFile.canRead(),
                            certFile != null && certFile.exists() ? certFile.length() : -1);

                    if( varWord != null && !varWord.isEmpty() ){
                        // The saved password is kept Base64-encoded in the file; it is decoded,
                        // read as UTF-8 text, held in memory as a char array and marked as saved.
                        // Only its length is logged; without it the log notes that the password
                        // will be asked for.
                        byte[] varBytes = Base64Utils.base64Decode(varWord);
                        String strCertPass = new String(varBytes, StandardCharsets.UTF_8);
                        configAssinador.setCertificateFilePass(strCertPass.toCharArray());
                        configAssinador.setSaveCertificateFilePass(true);
                        logger.info("[A1][ReadConfig] Senha salva encontrada: [PREENCHIDA, {} chars]", strCertPass.length());
                    } else {
                        logger.info("[A1][ReadConfig] Senha salva: [NÃO CONFIGURADA — será solicitada ao usuário]");
                    }
                }

                // Logged outside the true branch, so it also reports false after the clearing
                // above.
                logger.info("[A1][ReadConfig] Certificado em arquivo: {}", configAssinador.isUseCertificateFile());
            }

            String selecionarCertificadoArquivo = props.getProperty("user.certificate.file.choose");
            // Like the other flags, one-character values are ignored; any longer value other than
            // "true" sets the option to false.
            if( selecionarCertificadoArquivo != null && !selecionarCertificadoArquivo.isEmpty() && selecionarCertificadoArquivo.length() > 1  ){
                boolean statusSelecionarCertificadoArquivo = Boolean.parseBoolean(selecionarCertificadoArquivo);
                configAssinador.setChooseFileCertificate(statusSelecionarCertificadoArquivo);
                logger.info("Opção de selecionar certificado em arquivo ao assinar:" + configAssinador.isChooseFileCertificate() );
            }

            String varLogOffToken = props.getProperty("user.logoff.token");
            if( varLogOffToken != null && !varLogOffToken.isEmpty() && varLogOffToken.length() > 1 ){
                configAssinador.setLogOffToken(Boolean.parseBoolean(varLogOffToken));
                logger.info("LogOff Token: " + configAssinador.isLogOffToken());
            }

            String varNeoIDon = props.getProperty("user.neoid.on");
            if( varNeoIDon != null && !varNeoIDon.isEmpty() && varNeoIDon.length() > 1 ){
                configAssinador.setUseNeoId(Boolean.parseBoolean(varNeoIDon));
                logger.info("Somente SerproID: " + configAssinador.isUseNeoId());
            }

            String varPBADon = props.getProperty("user.pbad.on");
            if( varPBADon != null && !varPBADon.isEmpty() && varPBADon.length() > 1 ){
                configAssinador.setUsePBAD(Boolean.parseBoolean(varPBADon));
                logger.info("Priorizar PBAD: " + configAssinador.isUsePBAD());
            }

            String tokenSelecionado = props.getProperty("user.selected.token.status");
            // A selection is applied only when the status is true and the name has at least two
            // characters; name and status are set together, so a true status with no name leaves
            // the selection unchanged. The log below prints whatever name is current, which may
            // come from an earlier call.
            if( tokenSelecionado != null && !tokenSelecionado.isEmpty() && tokenSelecionado.length() > 1 ){
                boolean statusTokenSelecionado = Boolean.parseBoolean(tokenSelecionado);
                // Se o token foi configurado, define o nome do token selecionado
                if( statusTokenSelecionado ){

                    String varTokenName = props.getProperty("user.selected.token.name");
                    if( varTokenName != null && !varTokenName.isEmpty() && varTokenName.length() > 1 ){

                        configAssinador.setTokenNameSelected(varTokenName);
                        configAssinador.setSelectedToken(statusTokenSelecionado);

                    }
                }
                logger.info("Token Selecionado:" + configAssinador.getTokenNameSelected() );
            }

            //Multi-Usuários ?
            String varServerMultiUser = props.getProperty("server.multi.user.on");
            if( varServerMultiUser != null && !varServerMultiUser.isEmpty() && varServerMultiUser.length() > 1 ){
                configAssinador.setServerMultiUser(Boolean.parseBoolean(varServerMultiUser));
                logger.info("Multi Usuário: " + configAssinador.isServerMultiUser());
            }

            String varDateExpCertificate = props.getProperty("user.certificate.exp.show");
            if( varDateExpCertificate != null && !varDateExpCertificate.isEmpty() && varDateExpCertificate.length() > 1 ){
                // The date must match dd-MM-yyyy; an unparseable value throws ParseException,
                // which the outer catch logs, and every step after this one, including the stamp
                // setup and the final save, is skipped for this call.
                Date dateFormated = new SimpleDateFormat("dd-MM-yyyy").parse(varDateExpCertificate);
                long millisDateDisableToNow = 0;

                millisDateDisableToNow = (new Date()).getTime() - dateFormated.getTime();

                // Elapsed time is truncated to whole days by integer division by 86,400,000 ms.
                // For example 29.9 days gives 29 and the date is kept, while 30 or more removes
                // the key; a future date gives a negative count and is kept.
                long daysDisabelToNow = millisDateDisableToNow / (1000 * 60 * 60 * 24);

                if( daysDisabelToNow>= 30)
                {
                    // The key is removed and the file rewritten at once, before the general save
                    // at the end, so the removal is on disk even if a later step throws.
                    props.remove("user.certificate.exp.show");
                    FileOutputStream fos = new FileOutputStream(arqConf);
                    props.store(fos, "Configurações do usuário");
                    fos.close();
                    configAssinador.setCertificateDateExpNoShow(null);
                }else{
                    configAssinador.setCertificateDateExpNoShow(dateFormated);
                }

                logger.info("Aviso Data expiração:" + dateFormated);

            }

            // #INICIO - Configurar posição dos selos.
            // Se for para usar posição Fixa
            loadBatchStampConfiguration(arqConf);

            if( props.getProperty("user.pdf.stamp.config") != null ) {
                try {
                    // Short.valueOf also throws NumberFormatException for values outside -32768 to
                    // 32767, so those are logged and skipped like non-numeric text.
                    configAssinador.setStampInfo(Short.valueOf(props.getProperty("user.pdf.stamp.config")));
                } catch (NumberFormatException e) {
                    logger.warn("Valor inválido em user.pdf.stamp.config: " + e.getMessage());
                }
            }

            String varLpaOnline = props.getProperty("user.lpa.online");
            if( varLpaOnline != null && !varLpaOnline.isEmpty() && varLpaOnline.length() > 1 ) {
                configAssinador.setLpaOnline(Boolean.parseBoolean(varLpaOnline));
            }

            // Only turns the repository's online LPA on; a false value never turns it off, so it
            // keeps whatever state it already had.
            if(configAssinador.isLpaOnline()){
                repoConfig.setOnlineLPA(true);
            }

            logger.info("LPA_Online: " + configAssinador.isLpaOnline());

            String varDebugON = props.getProperty("user.debug.on");
            if( varDebugON != null && !varDebugON.isEmpty() && varDebugON.length() > 1 ){
                configAssinador.setDebugOn(Boolean.parseBoolean(varDebugON));
                logger.info("Modo Debug: " + configAssinador.isDebugOn());
            }

            String varTamanhoPDF = props.getProperty("user.pdf.size");
            // Unlike the boolean flags, any non-empty value is tried, so a one-digit size such as
            // "5" is accepted; non-integer text is logged and the previous size kept.
            if( varTamanhoPDF != null && !varTamanhoPDF.isEmpty() ){
                try {
                    configAssinador.setSizePDF( Integer.valueOf(varTamanhoPDF) );
                    logger.info("Tamanho máximo de PDF definido em: " + configAssinador.getSizePDF());
                } catch (NumberFormatException e) {
                    logger.warn("Valor inválido em user.pdf.size: " + e.getMessage());
                }
            }

            String varLCROff = props.getProperty("user.lcr.off");
            if( varLCROff != null && !varLCROff.isEmpty() && varLCROff.length() > 1 ){
                configAssinador.setLcrOff(Boolean.parseBoolean(varLCROff));
                logger.info("A validação de LCR está desligada?: " + configAssinador.isLcrOff());
            }

            String varNTPLocal = props.getProperty("user.ntp.local");
            if( varNTPLocal != null && !varNTPLocal.isEmpty() && varNTPLocal.length() > 1 ){
                configAssinador.setNtpServerLocal(varNTPLocal);
                logger.info("NTP Server Local configurado: " + configAssinador.getNtpServerLocal());
            }

            String varIsApiSERPRO = props.getProperty("user.api.serpro");

            // Verificar se há caminho de test-config configurado para ativar SERPRO API automaticamente
            boolean isTestConfigPresent = (configAssinador.getTestConfigPath() != null && !configAssinador.getTestConfigPath().isEmpty());

            // Runs when the key equals "true" in any case or a test path exists. If no usable
            // credential results, the key is rewritten to "false" and the API disabled, so a
            // missing consumer key or secret turns the option off in the saved file.
            if ((!StringUtil.isBlank(varIsApiSERPRO) && varIsApiSERPRO.equalsIgnoreCase("true"))  || isTestConfigPresent) {
                boolean isApiSERPRO = Boolean.parseBoolean(varIsApiSERPRO) || isTestConfigPresent;
                // The credential builder may itself read the JSON test file and set the timestamp
                // endpoints as a fallback when props or memory lack the key or secret.
                String SerproCredentials = getApiSerproCredentials();

                // Certifica que a propriedade sistêmica também seja configurada
                TimeStampConfig.getInstance().setApiSERPRO(isApiSERPRO);

                // The flag was first set from the combined condition; this test settles it to true
                // only with a credential of more than one character, otherwise to false.
                if (isApiSERPRO && !StringUtil.isBlank(SerproCredentials) && SerproCredentials.length() > 1) {
                    TimeStampConfig.getInstance().setApiSERPRO(true);
                    configureApiSERPRO(SerproCredentials);
                } else {
                    props.setProperty("user.api.serpro", "false");
                    TimeStampConfig.getInstance().setApiSERPRO(false);
                }
            }

            logger.info("Usando a API de Carimbo do Tempo do SERPRO?: " + TimeStampConfig.getInstance().isApiSERPRO());

            // Configuração de ocultação de CPF
            configAssinador.setMaskCPF(Boolean.parseBoolean(props.getProperty("user.mask.cpf.key", "false")));
            // The mask flag set above defaults to "false" when the key is missing, so masking is
            // off unless the file says "true" in some letter case.
            logger.info("Mascarar CPF no selo do PDF?: " + configAssinador.isMaskCPF());

            // Configuração de verificação após assinar (verificar assinatura imediatamente após gerar)
            String varVerificarAposAssinar = props.getProperty("user.verify.after.sign");
            // Any non-empty value is parsed, so "1" or "yes" count as false; a missing key leaves
            // the current setting.
            if( varVerificarAposAssinar != null && !varVerificarAposAssinar.isEmpty() ){
                configAssinador.setVerificarAssinaturaAposAssinar(Boolean.parseBoolean(varVerificarAposAssinar));
            }
            logger.info("Verificar assinatura após assinar?: " + configAssinador.isVerificarAssinaturaAposAssinar());

            // Carregamento de configurações de teste a partir do test-config.json, somente se permitido
            String testConfigPath = configAssinador.getTestConfigPath();
            // Test values are applied only when test mode is allowed, a path is set and the file
            // exists; they come after all props, so they override what the file set.
            boolean isTestConfig = SerproSignerConfigurations.isTestConfigAllowed()
                    && testConfigPath != null && !testConfigPath.isEmpty()
                    && new File(testConfigPath).exists();

            if (isTestConfig) {
                logger.info("Carregando configurações de teste a partir de: {}", new File(testConfigPath).getAbsolutePath());
                // Any exception inside, including a missing required JSON member, is logged and
                // stops the remaining sections; values already applied by earlier sections stay in
                // place.
                try (FileReader reader = new FileReader(testConfigPath)) {
                    JsonObject cfg = JsonParser.parseReader(reader).getAsJsonObject();

                    // 1. Certificado A1
                    if (cfg.has("certificadoA1")) {
                        JsonObject a1 = cfg.getAsJsonObject("certificadoA1");
                        // Both members must be present; the password is set in memory and marked
                        // as saved so no prompt is shown, and nothing here writes it to props.
                        if (a1.has("caminho") && a1.has("senha")) {
                            String path = a1.get("caminho").getAsString();
                            String pass = a1.get("senha").getAsString();
                            
                            configAssinador.setCertificateFilePath(path);
                            configAssinador.setCertificateFilePass(pass.toCharArray());
                            configAssinador.setUseCertificateFile(true);
                            configAssinador.setSaveCertificateFilePass(true); // Tratar como salva para evitar prompt
                            
                            logger.info("[TestConfig] Certificado A1 configurado: {}", path);
                        }
                    }

                    // 2. Carimbo de Tempo (TSA)
                    if (cfg.has("carimboDeTempo")) {
                        JsonObject ts = cfg.getAsJsonObject("carimboDeTempo");
                        if (ts.has("wso2")) {
                            JsonObject wso2 = ts.getAsJsonObject("wso2");
                            // clientId and clientSecret are required once wso2 exists: Gson's get
                            // returns null for an absent member, so getAsString then throws and
                            // the outer catch skips the remaining sections.
                            String clientId = wso2.get("clientId").getAsString();
                            String clientSecret = wso2.get("clientSecret").getAsString();

                            // Configurar propriedades globais de endpoints se presentes no JSON
                            if (wso2.has("tokenUrl")) {
                                String tokenUrl = wso2.get("tokenUrl").getAsString();
                                // Each URL is published under two system property names and in the
                                // timestamp utility settings, so code reading any of these sees
                                // the same endpoint.
                                System.setProperty("api_auth_url", tokenUrl);
                                System.setProperty("galdanor.signer.timestamp.token.url", tokenUrl);
                                TimeStampConfigUtil.getInstance().setApiAuthUrl(tokenUrl);
                            }
                            if (wso2.has("stampUrl")) {
                                String stampUrl = wso2.get("stampUrl").getAsString();
                                System.setProperty("api_endpoint_url", stampUrl);
                                System.setProperty("galdanor.signer.timestamp.stamp.url", stampUrl);
                                TimeStampConfigUtil.getInstance().setApiEndpointUrl(stampUrl);
                            }

                            // Codificar credenciais (Basic Auth / Base64)
                            String credentials = clientId + ":" + clientSecret;
                            // The credential becomes the Base64 of "clientId:clientSecret" in
                            // UTF-8, the same form the credential builder produces from props.
                            // UTF-8 is a charset every Java platform must support.
                            try {
                                credentials = Base64Utils.base64Encode(credentials.getBytes("UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                logger.error("Erro ao codificar credenciais do teste: {}", e.getMessage());
                            }
                            
                            configureApiSERPRO(credentials);
                            TimeStampConfig.getInstance().setApiSERPRO(true);
                            
                            logger.info("[TestConfig] TSA WSO2 Configurado: clientId={}, authUrl={}, stampUrl={}", 
                                    clientId, System.getProperty("api_auth_url"), System.getProperty("api_endpoint_url"));
                        }
                    }

                    // 3. Modo GUI Headless
                    if (cfg.has("guiHeadless") && cfg.get("guiHeadless").getAsBoolean()) {
                        // A true guiHeadless switches MSCAPI off in both configuration objects, as
                        // the non-Windows branch does.
                        Configuration.getInstance().setMSCAPI_ON(false);
                        configAssinador.setMsCAPIOff(true);
                        logger.info("[TestConfig] Modo GUI Headless ativado.");
                    }

                    // 4. Tipo de Certificado Preferencial
                    if (cfg.has("tipoCertificado")) {
                        // Upper-cased first, so "token" and "a1" match. TOKEN turns off the file
                        // certificate and the choose-file option, A1 turns the file certificate
                        // on, and any other value is stored but changes nothing else; since this
                        // follows the A1 section, TOKEN wins over a certificate given there.
                        String tipo = cfg.get("tipoCertificado").getAsString().toUpperCase();
                        configAssinador.setTestPreferredCertificateType(tipo);
                        logger.info("[TestConfig] Tipo de certificado preferencial: {}", tipo);
                        if ("TOKEN".equals(tipo)) {
                            configAssinador.setUseCertificateFile(false);
                            configAssinador.setChooseFileCertificate(false);
                        } else if ("A1".equals(tipo)) {
                            configAssinador.setUseCertificateFile(true);
                        }
                    }

                    // 5. Seleção automática de Token (Nome, PIN e índice)
                    if (cfg.has("token")) {
                        // Each member is optional and applied on its own; a name also marks a
                        // token as selected, overriding the selection read from props.
                        JsonObject token = cfg.getAsJsonObject("token");
                        if (token.has("nome")) {
                            String nomeToken = token.get("nome").getAsString();
                            configAssinador.setTokenNameSelected(nomeToken);
                            configAssinador.setSelectedToken(true);
                            logger.info("[TestConfig] Token selecionado automaticamente: {}", nomeToken);
                        }
                        if (token.has("pin")) {
                            configAssinador.setTestTokenPin(token.get("pin").getAsString().toCharArray());
                            logger.info("[TestConfig] PIN do token configurado.");
                        }
                        if (token.has("indice")) {
                            // getAsInt throws for a non-numeric value, which ends in the catch
                            // below.
                            configAssinador.setTestTokenCertIndex(token.get("indice").getAsInt());
                            logger.info("[TestConfig] Índice do certificado do token configurado: {}", configAssinador.getTestTokenCertIndex());
                        }
                    }

                } catch (Exception e) {
                    logger.error("Erro ao carregar test-config.json: {}", e.getMessage());
                }
            }

            // The shared props, with every write-back made above, is handed to
            // ConfigProperties.saveProps as the last step of the normal path.
            ConfigProperties.saveProps(props);

        } catch (FileNotFoundException e) {
            // Caught before its parent IOException; here createProps runs unconditionally, writing
            // an empty file and replacing props with an empty object.
            logger.info("Arquivo não encontrado: \n" + e.getMessage());
            createProps();
        } catch (IOException e) {
            logger.info("Erro de leitura do arquivo de propriedades: \n" + e.getMessage());
            // For other read errors the file is recreated only when it no longer exists, so an
            // existing file that failed to load is left as is.
            if (!new File(SerproSignerConfigurations.getFullPathFolderAssinador().toString()).exists())
                createProps();
        } catch (ParseException e) {
            logger.info("Erro de parser da data de expiração do certificado \n" + e.getMessage());
        }

        // Outside the try, so proxy setup runs even when loading stopped part way; props has
        // already been assigned in each case that reaches here.
        configureProxy();

    }


    /**
     * Chooses a mode from user.proxy.type: missing or "none" in any case uses the system proxy
     * settings and clears the stored proxy fields; blank clears them with system proxies off;
     * "http" or "socks" in exact lowercase stores host, port, user and password and applies them
     * when host and port are both non-empty. Any other value leaves system proxies off and the
     * stored fields unchanged.
     */
    public static void configureProxy(){

        String tipoProxy = props.getProperty("user.proxy.type");

        if (tipoProxy == null || "none".equalsIgnoreCase(tipoProxy)) {
            // Nenhum proxy: modo padrão (respeita PAC/WPAD)
            System.setProperty("java.net.useSystemProxies", "true");
            logger.info("Proxy do sistema habilitado (PAC/WPAD).");
            configAssinador.setProxyEndereco(null);
            configAssinador.setProxyPorta(null);
            configAssinador.setProxyUsuario(null);
            configAssinador.setProxySenha(null);
            return;
        }

        // Proxy explícito
        System.setProperty("java.net.useSystemProxies", "false");
        // Runs before the blank check, so a whitespace-only type also turns system proxies off.
        logger.info("Proxy do sistema desabilitado. Modo: " + tipoProxy);

        if (tipoProxy.trim().isEmpty()) {
            configAssinador.setProxyEndereco(null);
            configAssinador.setProxyPorta(null);
            configAssinador.setProxyUsuario(null);
            configAssinador.setProxySenha(null);
            return;
        }

        // Missing host, port or user become empty strings, not null, which the checks below treat
        // as unset; the password stays null when absent.
        String host = props.getProperty("user.proxy.host", "");
        String port = props.getProperty("user.proxy.port", "");
        String usuario = props.getProperty("user.proxy.user", "");
        String senhaCodificada = props.getProperty("user.proxy.password");

        char[] senha = null;
        if (senhaCodificada != null && !senhaCodificada.isEmpty()) {
            // Stored Base64-encoded like the certificate password and decoded as UTF-8 into a char
            // array.
            byte[] varBytes = Base64Utils.base64Decode(senhaCodificada);
            senha = new String(varBytes, StandardCharsets.UTF_8).toCharArray();
        }

        // Case-sensitive, unlike the "none" check above.
        if ("http".equals(tipoProxy)) {

            // Armazena na memória as configurações lidas
            configAssinador.setProxyEndereco(host);
            configAssinador.setProxyPorta(port);
            configAssinador.setProxyUsuario(usuario);
            configAssinador.setProxySenha(senha);

            // The fields are stored even when host or port is empty, but the JVM properties are
            // set only when both are present.
            if (host != null && !host.isEmpty() && port != null && !port.isEmpty()) {
                logger.info("Configurando proxy HTTP: " + host + ":" + port);
                setProxy();
            }
        } else if ("socks".equals(tipoProxy)) {
            configAssinador.setProxyEndereco(host);
            configAssinador.setProxyPorta(port);
            configAssinador.setProxyUsuario(usuario);
            configAssinador.setProxySenha(senha);
            if (host != null && !host.isEmpty() && port != null && !port.isEmpty()) {
                logger.info("Configuração SOCKS ativada: host=" + host + ", porta=" + port);
                setSocksProxy();
            }
        }
    }

    /**
     * Sets the JVM SOCKS host and port properties from the stored values and, with a user and
     * password, installs a default Authenticator. It re-reads the proxy type itself and does
     * nothing when the stored host is empty; any exception is only logged.
     */
    private static void setSocksProxy() {

        try {

            String tipoProxy = props.getProperty("user.proxy.type");

            if ("socks".equals(tipoProxy)) {
                //Valida SOCKS
                if (configAssinador.getProxyEndereco() == null || configAssinador.getProxyEndereco().isEmpty()) {
                    return;
                }
                System.setProperty("socksProxyHost", configAssinador.getProxyEndereco());

                if (configAssinador.getProxyPorta() != null && !configAssinador.getProxyPorta().isEmpty()) {
                    System.setProperty("socksProxyPort", configAssinador.getProxyPorta());
                }

                // Configura um Authenticator se houver usuario/senha
                if (configAssinador.getProxyUsuario() != null && !configAssinador.getProxyUsuario().isEmpty()
                        && configAssinador.getProxySenha() != null) {
                    // Unlike the HTTP authenticator, this one reads user and password from the
                    // settings each time a request asks, so later changes to those fields are
                    // picked up. Authenticator.setDefault replaces any default installed before.
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(
                                    configAssinador.getProxyUsuario(),
                                    configAssinador.getProxySenha()
                            );
                        }
                    });
                }

                logger.info("SOCKS Proxy configurado: "
                        + configAssinador.getProxyEndereco() + ":" + configAssinador.getProxyPorta());
            }
        } catch (Exception e) {
            logger.error("Erro ao setar configurações de SOCKS Proxy: " + e.getMessage());
        }
    }

    // Limpa todas as variáveis relacionadas a proxy HTTP/HTTPS do ambiente/JVM
    public static void clearProxyEnvVars() {
        // Clears the twelve HTTP, HTTPS and signer.proxy properties that setProxy sets; the SOCKS
        // properties, java.net.useSystemProxies and any default Authenticator are left as they
        // are.
        System.clearProperty("http.proxyUser");
        System.clearProperty("http.proxyPassword");
        System.clearProperty("https.proxyUser");
        System.clearProperty("https.proxyPassword");
        System.clearProperty("signer.proxy.user");
        System.clearProperty("signer.proxy.password");
        System.clearProperty("http.proxyHost");
        System.clearProperty("https.proxyHost");
        System.clearProperty("signer.proxy.host");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyPort");
        System.clearProperty("signer.proxy.port");
    }

    /**
     * Copies the stored HTTP proxy settings into the standard http.* and https.* JVM properties
     * and a parallel set of signer.proxy.* properties. Credentials are applied only when user and
     * password are both non-null; since configureProxy turns a missing user into an empty string,
     * a saved password alone still installs them with an empty user name.
     */
    private static void setProxy (){

        try{

            //Existe configuração de proxy ?
            //Com usuário e senha ?

            final String usuario = configAssinador.getProxyUsuario();
            final char[] senha = configAssinador.getProxySenha();

            logger.info("Proxy HTTP - Usuário: " + usuario + ", Senha: " + (senha != null ? "[PREENCHIDA]" : "[VAZIA]"));
            if(usuario != null && senha != null) {
                // User and password are captured when the Authenticator is created, so changes to
                // the stored values take effect only after another call here. It replaces any
                // default Authenticator set before.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        PasswordAuthentication p = new PasswordAuthentication(usuario, senha);
                        return p;
                    }
                });

                System.setProperty("http.proxyUser", usuario);
                // The password is also placed in system properties as text converted from the char
                // array.
                System.setProperty("http.proxyPassword", String.copyValueOf(senha));
                System.setProperty("https.proxyUser", usuario);
                System.setProperty("https.proxyPassword", String.copyValueOf(senha));
                // Custom fallback
                System.setProperty("signer.proxy.user", usuario);
                System.setProperty("signer.proxy.password", String.copyValueOf(senha));
            }

            // Reached from configureProxy only with a non-empty host and port, so these null
            // checks pass on that path.
            if( configAssinador.getProxyEndereco() != null ) {
                System.setProperty("http.proxyHost", configAssinador.getProxyEndereco());
                System.setProperty("https.proxyHost", configAssinador.getProxyEndereco());
                System.setProperty("signer.proxy.host", configAssinador.getProxyEndereco());
                logger.info("Configurado Proxy na URL:" + configAssinador.getProxyEndereco());
            }
            if( configAssinador.getProxyPorta() != null ) {
                System.setProperty("http.proxyPort", configAssinador.getProxyPorta());
                System.setProperty("https.proxyPort", configAssinador.getProxyPorta());
                System.setProperty("signer.proxy.port", configAssinador.getProxyPorta());
                logger.info("Configurado Proxy na Porta:" + configAssinador.getProxyPorta());
            }
        } catch (Exception e) {
            logger.error("Erro ao setar configurações de proxy: " + e.getMessage());
            logger.error("URL:" + configAssinador.getProxyEndereco() + "Porta:" + configAssinador.getProxyPorta() + "User:" + configAssinador.getProxyUsuario());

            // Tenta identificar o tipo de autenticação exigida pelo proxy
            try {
                // Makes a test HTTP request with 3-second connect and read timeouts to log the
                // Proxy-Authenticate header when the response is 407; any failure of this probe is
                // only logged.
                URL url = new URL("http://www.google.com");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                int code = conn.getResponseCode();
                if (code == 407) {
                    String proxyAuth = conn.getHeaderField("Proxy-Authenticate");
                    logger.error("Proxy-Authenticate header: " + proxyAuth);
                }
            } catch (Exception ex2) {
                logger.error("Erro extra ao tentar identificar tipo de autenticação do proxy: " + ex2.getMessage());
            }

            String msg="Erro ao setar configurações de proxy! \n Verifique isso na opção: Configurações \n Ou entre em contato com a área técnica ! \n Se essa configuração é necessária,  o aplicativo não poderá gerar assinaturas!";
            // The user is told that signing cannot proceed while the proxy setting is wrong; the
            // dialog has no parent window.
            SignerDialog.showMessageDialog(null, msg);
        }

    }

    // Método estático para carregar drivers da dll local
    private static void loadDriver(String parmDriverPath) {

            // Obtém a instância das configurações de drivers
            Configuration driversConfig = Configuration.getInstance();

            // Remove todos os drivers registrados
            Iterator<Map.Entry<String, String>> it = driversConfig.getDrivers().entrySet().iterator();
            // Every registered driver is removed through the map's entry iterator, so afterwards
            // the local entry added below is the only one listed; the driver path itself is not
            // checked here.
            while (it.hasNext()) {
                it.next();
                it.remove();
            }

            //Adiciona como driver de prioridade o driver local
            //openSC, psd ...
            driversConfig.addDriver("DriverLocal", parmDriverPath);

            // Exibe os drivers carregados
            logger.info("Drivers Carregados" + driversConfig.getDrivers());

    }

    /**
     * Builds the Basic Auth credential for the timestamp API as the Base64 of "key:secret" in
     * UTF-8. The key comes from props and the secret from ConfiguracoesVolateis; if either is
     * blank and test mode is allowed with an existing test file, both are taken from the JSON and
     * the endpoint URLs and API flag are set as a side effect. Returns null when either part is
     * blank or shorter than two characters.
     */
    public static String getApiSerproCredentials() {

        String varCredentials = null;

        String varConsumerKey = props.getProperty("user.timestamp.api.consumerKey");
        String secret = ConfiguracoesVolateis.getConsumerSecret();

        // Fallback: Se n\u00e3o houver credenciais nas props/mem\u00f3ria, tentar ler do test-config.json diretamente
        if (StringUtil.isBlank(varConsumerKey) || StringUtil.isBlank(secret)) {
            try {
                String testConfigPath = SerproSignerConfigurations.getInstance().getTestConfigPath();
                if (SerproSignerConfigurations.isTestConfigAllowed() && testConfigPath != null && !testConfigPath.isEmpty()) {
                    File f = new File(testConfigPath);
                    if (f.exists()) {
                        try (FileReader reader = new FileReader(f)) {
                        JsonObject cfg = JsonParser.parseReader(reader).getAsJsonObject();
                        // Any exception in this block is ignored, leaving whatever key and secret
                        // had been assigned before it threw; a missing carimboDeTempo or wso2
                        // member throws here before either is replaced.
                        JsonObject wso2 = cfg.getAsJsonObject("carimboDeTempo").getAsJsonObject("wso2");
                        varConsumerKey = wso2.get("clientId").getAsString();
                        secret = wso2.get("clientSecret").getAsString();

                        // Garantir que as URLs tamb\u00e9m sejam setadas como fallback
                        if (wso2.has("tokenUrl")) {
                            String tokenUrl = wso2.get("tokenUrl").getAsString();
                            System.setProperty("api_auth_url", tokenUrl);
                            System.setProperty("galdanor.signer.timestamp.token.url", tokenUrl);
                            TimeStampConfigUtil.getInstance().setApiAuthUrl(tokenUrl);
                        }
                        if (wso2.has("stampUrl")) {
                            String stampUrl = wso2.get("stampUrl").getAsString();
                            System.setProperty("api_endpoint_url", stampUrl);
                            System.setProperty("galdanor.signer.timestamp.stamp.url", stampUrl);
                            TimeStampConfigUtil.getInstance().setApiEndpointUrl(stampUrl);
                        }
                        // Reaching here enables the API flag even before the credentials below are
                        // checked.
                        TimeStampConfig.getInstance().setApiSERPRO(true);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // Both parts must be non-blank and longer than one character; a key of "k" fails, leaving
        // null, which doConfig treats as no credentials and so writes "false" for the API option.
        if( !StringUtil.isBlank(varConsumerKey) && varConsumerKey.length() > 1 && !StringUtil.isBlank(secret) && secret.length() > 1  ){

            // Create a string that has the data to be encoded
            varCredentials = varConsumerKey + ":" + secret;

            try {
                // Encode the data using Base64
                byte[] inputBytes = varCredentials.getBytes("UTF-8");
                String encodedString = Base64Utils.base64Encode(inputBytes);
                varCredentials = encodedString;
            } catch (UnsupportedEncodingException e) {
                logger.error("Erro ao codificar credenciais: " + e.getMessage());
            }
        }

        return varCredentials;
    }

    private static void configureApiSERPRO (String varCredentials){

        // Hands the encoded credential to the timestamp settings singleton; used both for
        // credentials from props and from the test file.
        TimeStampConfig.getInstance().setClientCredentials(varCredentials);
        logger.info("Configurada credencial da API Carimbo do Tempo SERPRO ");

    }

    /**
     * Writes an empty properties file at the configured path, overwriting any existing file, and
     * makes props that new empty object. props is replaced only after the file opens, so if
     * opening fails the old object stays and the error is only logged as a warning.
     */
    private static void createProps(){

        try {

            try (OutputStream output = new FileOutputStream(SerproSignerConfigurations.getFullPathFolderAssinador().toString())) {

                props = new Properties();

                props.store(output, "Configurações do usuário");

            }

            logger.info("Criado Arquivo de configurações");

        } catch (Exception e) {

            logger.warn("Erro ao criar arquivo de configurações: " + e.getMessage());

        }
    }

    /**
     * Replaces the shared properties so configureProxy and the credential builder run on
     * caller-supplied values instead of the file; a later doConfig overwrites it with a fresh
     * load.
     */
    public static void setProps(Properties p) {
        props = p;
    }
}
