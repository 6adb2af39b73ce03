/*
 * Holds the desktop signer's settings in one shared object: proxy, certificate file or token
 * choice, stamp layout, NTP servers, display flags and test-only overrides. Class loading runs the
 * static initializers in textual order, so the home-folder paths and the logger exist before the
 * static block picks a temporary directory and reads version and environment from a classpath
 * properties file. After that, callers reach the single INSTANCE and read or change its fields
 * through plain getters and setters. Array fields are stored and returned as the same reference,
 * so a caller that edits a returned array changes the shared configuration.
 */
package org.galdanor.signer.serpro.desktop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only instance fields are serialized; the static tempDir, version and envName are not part of the
 * serialized form.
 */
public class SerproSignerConfigurations implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Created before the static block below runs, which is fine because the private constructor
     * touches no static state.
     */
    public static final SerproSignerConfigurations INSTANCE = new SerproSignerConfigurations();

    public static final String CONFIGURATIONS_URL = "https://desktop-config.example/";
    public static final String STAMP_IMAGE_FILE = "images/stampInfo.png";
    public static final String STAMP_CLOCK_IMAGE_FILE = "images/stampClockN.png";
    public static final String STAMP_IMAGE_EXTRA_FILE = "images/stampExtraInfo.png";
    public static final String STAMP_IMAGE_EXTRA_FILE_TS = "images/stampExtraInfoTS.png";
    /**
     * Read once at class load; every path below is built from this value, so later changes to the
     * user.home property have no effect.
     */
    private static final String PATH_HOME_USER = System.getProperty("user.home");
    private static final String FOLDER_ASSINADOR = ".serpro";
    /**
     * Despite the folder-style name, this resolves to a file path, for example
     * /home/user/.serpro/signer_config.properties.
     */
    private static final Path FULL_PATH_FOLDER_ASSINADOR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR, "signer_config.properties");
    /**
     * Uses the static getters, which return PATH_HOME_USER and FOLDER_ASSINADOR; both are already
     * initialized here because they are declared above.
     */
    public static final Path FULL_PATH_FOLDER_THEME = Paths.get(getPathHomeUser(), getFolderAssinador(), "theme");
    public static final Path FULL_PATH_DEFAULT_THEME_FILE = Paths.get(getPathHomeUser(), getFolderAssinador(), "theme", ".default");
    /**
     * Points to the same location as FULL_PATH_DEFAULT_THEME_FILE, but as a String joined with the
     * platform File.separator.
     */
    public static final String DEFAULT_THEME_FILE = PATH_HOME_USER + File.separator + ".serpro" + File.separator + "theme" + File.separator + ".default";

    private String proxyEndereco = null;
    private String proxyPorta = null;
    private String proxyUsuario = null;
    private char[] proxySenha = null;
    private boolean msCAPIOff = false;
    private boolean lcrCache = true;
    private boolean useCertificateFile = false;
    private String certificateFilePath = null;
    private boolean saveCertificateFilePass = false;
    private char[] certificateFilePass = null;
    private boolean useNeoId = false;
    private boolean selectedToken = false;
    private String tokenNameSelected = null;
    private boolean logOffToken = false;
    private boolean usePBAD = false;
    private boolean serverMultiUser = false;
    private Map<String, String> theme = new HashMap<>();
    private String defaultTheme = "";
    private Date certificateDateExpNoShow = null;
    private boolean fixedStamp = false;
    /**
     * Two-element array, reset to {0, 0} by clearStampConfiguration.
     */
    private int[] stampPosition = {0,0};
    /**
     * Filled only through setStampPositionOptions(String), which turns a comma-separated text into
     * this array.
     */
    private String[] stampPositionOptions = new String[0];
    private Short stampInfo = 0;
    private boolean chooseFileCertificate = false;
    private Date versionOldNoShow = null;
    private boolean lpaOnline = false;
    private boolean debugOn = false;
    private int sizePDF = 100;
    private boolean lcrOff = false;
    private String ntpServerWeb = "pool.ntp.br";
    private String ntpServerLocal = "10.30.68.2";
    /**
     * Public, static and not final, so any code can overwrite it after the static block has set
     * it.
     */
    public static String version = "";
    public static String envName = "";
    private boolean maskCPF = false;
    private boolean verificarAssinaturaAposAssinar = true;
    private boolean backgroundMode = false;
    // Configuração de teste via JSON (CLI: -test-config=<path>)
    private String testConfigPath = null;
    /**
     * The three test fields are plain setters with no gate of their own; only testConfigPath
     * checks the control property.
     */
    private String testPreferredCertificateType = null;
    private char[] testTokenPin = null;
    /**
     * Stays at -1 until a setter assigns an index.
     */
    private int testTokenCertIndex = -1;

    /**
     * Set once by detectTempDir during class loading; getTempDir returns whatever that method
     * chose.
     */
    private static String tempDir;

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes; the system temp folder must have strictly more usable
     * space than this.
     */
    private static final long MIN_TEMP_SPACE = 100L * 1024 * 1024; // 100 MB
    private static final Logger logger = LoggerFactory.getLogger(SerproSignerConfigurations.class);

    static {
        // Runs before the properties are loaded, so tempDir is set even if the resource is missing
        // or fails to load.
        detectTempDir();
        Properties props = new Properties();
        // If the resource is absent, in is null and version and envName keep their empty defaults;
        // try-with-resources closes the stream after loading.
        try (InputStream in = SerproSignerConfigurations.class.getClassLoader()
                .getResourceAsStream("agent-desktop.properties")) {
            if (in != null) {
                props.load(in);
                version = props.getProperty("version", "");
                // An unreplaced build placeholder means the value was never filled in, so the
                // version is taken from AppVersion.VERSION, read through ResourceBundle.
                if(version.equals("${project.version}")) {
                    version = AppVersion.VERSION;
                }
                envName = props.getProperty("env.name", "");
                logger.info("Ambiente carregado: {}", envName);
            }
        } catch (IOException e) {
            // Only the message is logged; fields already read keep their values and class loading
            // continues.
            logger.error("Falha ao carregar propriedades: {}", e.getMessage());
        }
    }

    /**
     * Private so that INSTANCE remains the only object of this class.
     */
    private SerproSignerConfigurations() {
    }

    /**
     * Returns the same object as the public INSTANCE field.
     */
    public static SerproSignerConfigurations getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getTheme() {
        return theme;
    }

    public String getProxyEndereco() {
        return proxyEndereco;
    }

    public boolean isUseCertificateFile() {
        return useCertificateFile;
    }

    public void setUseCertificateFile(boolean useCertificateFile) {
        this.useCertificateFile = useCertificateFile;
    }

    public String getCertificateFilePath() {
        return certificateFilePath;
    }

    public void setCertificateFilePath(String certificateFilePath) {
        this.certificateFilePath = certificateFilePath;
    }

    public boolean isUseNeoId() {
        return useNeoId;
    }

    public void setUseNeoId(boolean useNeoId) {
        this.useNeoId = useNeoId;
    }

    public boolean isSelectedToken() {
        return selectedToken;
    }

    public void setSelectedToken(boolean selectedToken) {
        this.selectedToken = selectedToken;
    }

    public String getTokenNameSelected() {
        return tokenNameSelected;
    }

    public void setTokenNameSelected(String tokenNameSelected) {
        this.tokenNameSelected = tokenNameSelected;
    }

    public void setProxyEndereco(String proxyEndereco) {
        this.proxyEndereco = proxyEndereco;
    }

    public String getProxyPorta() {
        return proxyPorta;
    }

    public void setProxyPorta(String proxyPorta) {
        this.proxyPorta = proxyPorta;
    }

    public String getProxyUsuario() {
        return proxyUsuario;
    }

    public void setProxyUsuario(String proxyUsuario) {
        this.proxyUsuario = proxyUsuario;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public char[] getProxySenha() {
        return proxySenha;
    }

    public void setProxySenha(char[] proxySenha) {
        this.proxySenha = proxySenha;
    }

    public boolean isMsCAPIOff() {
        return msCAPIOff;
    }

    public void setMsCAPIOff(boolean msCAPIOff) {
        this.msCAPIOff = msCAPIOff;
    }

    public boolean isLcrCache() {
        return lcrCache;
    }

    public void setLcrCache(boolean lcrCache) {
        this.lcrCache = lcrCache;
    }

    public static String getTempDir() {
        return tempDir;
    }

    /**
     * Chooses the system temp directory when it passes every check, otherwise falls back to a
     * folder under the user's home; either way tempDir ends up set.
     */
    private static void detectTempDir() {
        // 1. Tentar diretório temporário do sistema
        String systemTemp = System.getProperty("java.io.tmpdir");
        File systemTempFile = new File(systemTemp);

        boolean ok = false;
        try {
            // The checks short-circuit, so a directory that does not exist fails at exists() and
            // never queries its free space.
            if (systemTempFile.exists() 
                    && systemTempFile.canRead() 
                    && systemTempFile.canWrite()
                    && systemTempFile.getUsableSpace() > MIN_TEMP_SPACE) {
                tempDir = systemTemp;
                ok = true;
                logger.info("Diretório temporário do sistema validado: {}", tempDir);
            } else {
                // A missing directory also reports false from canRead, so it logs the permission
                // warning rather than the space warning.
                if (!systemTempFile.canRead() || !systemTempFile.canWrite()) {
                    logger.warn("Sem permissão de leitura/escrita no diretório temporário do sistema: {}", systemTemp);
                } else {
                    logger.warn("Espaço insuficiente no diretório temporário do sistema ({} < 100MB)", systemTempFile.getUsableSpace());
                }
            }
        } catch (Exception e) {
            // Any exception here, such as a SecurityException from the file checks, leaves ok
            // false and leads to the fallback.
            logger.warn("Erro ao validar diretório temporário do sistema: {}", e.getMessage());
        }

        // 2. Se o sistema não serviu, usar ~/.serpro/temp como fallback
        if (!ok) {
            // For example, with home /home/user this is /home/user/.serpro/temp.
            Path fallbackPath = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR, "temp");
            File fallbackDir = fallbackPath.toFile();

            if (!fallbackDir.exists()) {
                fallbackDir.mkdirs();
            }

            // tempDir is set to this absolute path whether or not the folder already existed.
            tempDir = fallbackDir.getAbsolutePath();
            logger.info("Utilizando diretório temporário de fallback: {}", tempDir);
        }
    }

    public static String getPathHomeUser() {
        return PATH_HOME_USER;
    }

    public static String getFolderAssinador() {
        return FOLDER_ASSINADOR;
    }

    public static Path getFullPathFolderAssinador() {
        return FULL_PATH_FOLDER_ASSINADOR;
    }

    public boolean isSaveCertificateFilePass() {
        return saveCertificateFilePass;
    }

    public void setSaveCertificateFilePass(boolean saveCertificateFilePass) {
        this.saveCertificateFilePass = saveCertificateFilePass;
    }

    public char[] getCertificateFilePass() {
        return certificateFilePass;
    }

    public void setCertificateFilePass(char[] certificateFilePass) {
        this.certificateFilePass = certificateFilePass;
    }

    public boolean isLogOffToken() {
        return logOffToken;
    }

    public void setLogOffToken(boolean logOffToken) {
        this.logOffToken = logOffToken;
    }

    public boolean isUsePBAD() {
        return usePBAD;
    }

    public void setUsePBAD(boolean usePBAD) {
        this.usePBAD = usePBAD;
    }

    public boolean isServerMultiUser() {
        return serverMultiUser;
    }

    public void setServerMultiUser(boolean serverMultiUser) {
        this.serverMultiUser = serverMultiUser;
    }

    public String getDefaultTheme() {
        return defaultTheme;
    }

    public void setDefaultTheme(String defaultTheme) {
        this.defaultTheme = defaultTheme;
    }

    public Date getCertificateDateExpNoShow() {
        return certificateDateExpNoShow;
    }

    public void setCertificateDateExpNoShow(Date certificateDateExpNoShow) {
        this.certificateDateExpNoShow = certificateDateExpNoShow;
    }

    public boolean isFixedStamp() {
        return fixedStamp;
    }

    public void setFixedStamp(boolean fixedStamp) {
        this.fixedStamp = fixedStamp;
    }

    /**
     * Resets the fixed flag, the position and the options; stampInfo is left unchanged.
     */
    public void clearStampConfiguration() {
        this.fixedStamp = false;
        this.stampPosition = new int[]{0, 0};
        this.stampPositionOptions = new String[0];
    }

    public int[] getStampPosition() {
        return stampPosition;
    }

    /**
     * Stores the given array as is, with no length check, so callers must supply the two positions
     * themselves.
     */
    public void setStampPosition(int[] stampPosition) {
        this.stampPosition = stampPosition;
    }

    public String[] getStampPositionOptions() {
        return this.stampPositionOptions;
    }

    /**
     * A null or whitespace-only input gives an empty array rather than an array holding one blank
     * entry.
     */
    public void setStampPositionOptions(String stampPositionOptions) {
        if (stampPositionOptions == null || stampPositionOptions.trim().isEmpty()) {
            this.stampPositionOptions = new String[0];
            return;
        }
        // The parts are not trimmed: "a, b" gives ["a", " b"], and the trailing empty parts of
        // "a,b," are dropped by split, giving ["a", "b"].
        this.stampPositionOptions = stampPositionOptions.split(",");
    }

    public Short getStampInfo() {
        return stampInfo;
    }

    public void setStampInfo(Short stampInfo) {
        this.stampInfo = stampInfo;
    }

    public boolean isChooseFileCertificate() {
        return chooseFileCertificate;
    }

    public void setChooseFileCertificate(boolean chooseFileCertificate) {
        this.chooseFileCertificate = chooseFileCertificate;
    }

    public Date getVersionOldNoShow() {
        return versionOldNoShow;
    }

    public void setVersionOldNoShow(Date versionOldNoShow) {
        this.versionOldNoShow = versionOldNoShow;
    }

    public boolean isLpaOnline() {
        return lpaOnline;
    }

    public void setLpaOnline(boolean lpaOnline) {
        this.lpaOnline = lpaOnline;
    }

    public boolean isDebugOn() {
        return debugOn;
    }

    public void setDebugOn(boolean debugOn) {
        this.debugOn = debugOn;
    }

    public int getSizePDF() {
        return sizePDF;
    }

    public void setSizePDF(int sizePDF) {
        this.sizePDF = sizePDF;
    }

    public boolean isLcrOff() {
        return lcrOff;
    }

    public void setLcrOff(boolean lcrOff) {
        this.lcrOff = lcrOff;
    }

    public String getNtpServerWeb() {
        return ntpServerWeb;
    }

    public void setNtpServerWeb(String ntpServerWeb) {
        this.ntpServerWeb = ntpServerWeb;
    }

    public String getNtpServerLocal() {
        return ntpServerLocal;
    }

    public void setNtpServerLocal(String ntpServerLocal) {
        this.ntpServerLocal = ntpServerLocal;
    }

    public boolean isMaskCPF() {
        return maskCPF;
    }

    public void setMaskCPF(boolean maskCPF) {
        this.maskCPF = maskCPF;
    }


    public boolean isVerificarAssinaturaAposAssinar() {
        return verificarAssinaturaAposAssinar;
    }

    public void setVerificarAssinaturaAposAssinar(boolean verificarAssinaturaAposAssinar) {
        this.verificarAssinaturaAposAssinar = verificarAssinaturaAposAssinar;
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public String getTestConfigPath() {
        return testConfigPath;
    }

    // Property de controle: só quando true o test-config.json é aceito.
    public static final String TEST_CONFIG_ENABLED_PROPERTY = "assinador.testconfig.enabled";

    /**
     * Boolean.parseBoolean accepts only "true", ignoring case, so "TRUE" enables test config,
     * while "yes" or an absent property gives false.
     */
    public static boolean isTestConfigAllowed() {
        return Boolean.parseBoolean(System.getProperty(TEST_CONFIG_ENABLED_PROPERTY, "false"));
    }

    /**
     * The permission is checked on every call, so the property must already be set when the path
     * is assigned.
     */
    public void setTestConfigPath(String testConfigPath) {
        // Sem a property de controle ativa, o caminho do test-config.json é descartado.
        if (!isTestConfigAllowed()) {
            logger.warn("[SEGURANÇA] -test-config ignorado: o test-config.json só é "
                    + "permitido quando a system property {}=true está presente (execução "
                    + "de testes). O build instalado nunca ativa essa flag.", TEST_CONFIG_ENABLED_PROPERTY);
            // Clears any previously stored path as well, so getTestConfigPath returns null after a
            // rejected call.
            this.testConfigPath = null;
            return;
        }
        this.testConfigPath = testConfigPath;
    }

    public String getTestPreferredCertificateType() {
        return testPreferredCertificateType;
    }

    public void setTestPreferredCertificateType(String testPreferredCertificateType) {
        this.testPreferredCertificateType = testPreferredCertificateType;
    }

    public char[] getTestTokenPin() {
        return testTokenPin;
    }

    /**
     * Keeps the caller's array reference, like the other char[] setters.
     */
    public void setTestTokenPin(char[] testTokenPin) {
        this.testTokenPin = testTokenPin;
    }

    public int getTestTokenCertIndex() {
        return testTokenCertIndex;
    }

    public void setTestTokenCertIndex(int testTokenCertIndex) {
        this.testTokenCertIndex = testTokenCertIndex;
    }

}
