/*
 * Holds the desktop signer's settings as one mutable object shared through a static instance,
 * along with static file locations built from the user's home directory. Each setting is a private
 * field with a declared default and a plain getter and setter, with no validation and no locking,
 * so values written through getInstance() are read back from that same object. Array and Date
 * values are stored and returned by reference, so callers share them with the holder. The static
 * path values are computed once when the class loads, before the shared instance is created.
 */
package org.galdanor.signer.serpro.desktop;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;

public class SerproSignerConfigurations {

    
    public static final String CONFIGURATIONS_URL = "https://signer-config.example/";

    /**
     * Nome do arquivo para imagem de carimbo
     */
    public static final String STAMP_IMAGE_FILE = "images/stampInfo.png";

    /**
     * Nome do arquivo para imagem de carimbo com relógio
     */
    public static final String STAMP_CLOCK_IMAGE_FILE = "images/stampClockN.png";

    
    /**
     * Nome do arquivo para imagem de carimbo extra
     */
    public static final String STAMP_IMAGE_EXTRA_FILE = "images/stampExtraInfo.png";

    /**
     * Nome do arquivo para imagem de carimbo extra (TS)
     */
    public static final String STAMP_IMAGE_EXTRA_FILE_TS = "images/stampExtraInfoTS.png";
    
    
    
    /**
     *  Variavel com o path do  usuario do SO
     */
    private static final String PATH_HOME_USER = System.getProperty("user.home");

     /**
     *  FOLDER de Conf do produto
     */
    private static final String FOLDER_ASSINADOR = ".serpro"; 

    /**
     *  FULL PATH do arquivo de Conf do produto
     */
    private static final Path FULL_PATH_FOLDER_ASSINADOR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR, "signer_config.properties"); 

    /**
     *  FULL PATH do arquivo de tema padrão
     */
    public static final String DEFAULT_THEME_FILE = PATH_HOME_USER  + File.separator + FOLDER_ASSINADOR  + File.separator +  "theme" + File.separator + ".default" ; 

     
    /**
     *  Endereço do proxy.
     */
    private String proxyEndereco = null;

    /**
     *  Porta do proxy.
     */

    private String proxyPorta = null;

    /**
     *  Usuário do proxy.
     */

    private String proxyUsuario = null;

    /**
     *  Senha do proxy.
     */

    private char[] proxySenha = null;

    /**
     * Config MS CAPI - Desabilita o MS CAPI.
     */
    private boolean msCAPIOff = false;

    /**
     *  LCR Cache - On/Off
     */

    private boolean lcrCache = true;

    /**
     * Config use Certificate File - usa certificado em arquivo.
     */
    private boolean useCertificateFile = false;
   
   /**
     *  Certificate File Path
     */

     private String certificateFilePath = null;

     /**
     * Save Certificate File Password.
     */
   
     private  boolean saveCertificateFilePass = false;

     /**
     * Certificado  File Password.
     */
    
     private  char[] certificateFilePass = null;

     /**
     * Config UseNeoID - Se usará o neoId.
     */
    private boolean useNeoId = false;

    /**
     * Select Token
     */
    private boolean selectedToken = false;

    /**
     * Name Token
     */
     private String tokenNameSelected = null;

     /**
     * Log OFF Token
     */
     private boolean logOffToken = false;

     /**
     * Use PBAD
     */
     private boolean usePBAD = false;

    /**
     * Server Multi-User
     */
     private boolean ServerMultiUser = false;

    /**
     * Theme myTheme
     */
     private HashMap<String,String> theme = null;

     /**
     * Theme default
     */
     private String  defaultTheme = "";

      /**
     * Config CertificateDateExpNoShow - Não exibir msg de expiração.
     */
     private Date certificateDateExpNoShow = null;

     /**
     * FixedStamp
     */
     private boolean fixedStamp = false;

     
     /**
     * StampPosition
     */
    private int[] stampPosition = {0,0};
     
     /**
     * StampPositionOptions
     */
      private String[] stampPositionOptions = new String[0] ;

        /**
     * StampInfo
     */
    private Short stampInfo = 0;

     /**
     * ChooseFileCertificate 
     */
    private boolean chooseFileCertificate = false;

    /**
     * LastDriverUsed 
     */
     private  String  lastDriverUsed = "";
   
     /**
     * VersionOldNoShow 
     */
     private Date versionOldNoShow = null;

     /**
     * LpaOnline 
     */
     private  boolean lpaOnline = false;

     /**
     * DebugOn 
     */
     private  boolean debugOn = false;

     /**
     * SizePDF 
     */
     private  int  sizePDF = 50;

    /**
     *  LCR Off - On/Off - default false
     */

    private boolean lcrOff = false;

    /**
     *  Batch - On/Off
     */
    private boolean batch = false;


    /**
     *  ntpServerWeb endereço do server NTP web
     */
    private   String ntpServerWeb = "pool.ntp.br";

    /**
     *  ntpServerLocal endereço do server NTP local
     */
    private   String ntpServerLocal = "10.30.68.2";
     
     


    /**
     * Leaves every field at its declared default: proxy, certificate and token fields null,
     * lcrCache true, sizePDF 50, stampPosition {0,0}, stampPositionOptions an empty array,
     * stampInfo 0, defaultTheme and lastDriverUsed empty, and both NTP server fields preset.
     * Because it is public, code can build instances that are separate from the shared one.
     */
    public SerproSignerConfigurations() {
    }

    /**
     * Returns null until setTheme is called, since the field starts null.
     */
    public HashMap<String, String> getTheme() {
        return theme;
    }

    /**
     * Whatever map is passed ends up as the field, so the holder and the caller share one map:
     * later puts by the caller show through getTheme, and passing null clears the theme.
     */
    public void setTheme(HashMap<String, String> theme) {
        this.theme =  new HashMap<String, String>();
        this.theme = theme;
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

    public char[] getProxySenha() {
        return proxySenha;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so zeroing that array afterwards also
     * wipes the stored password, and getProxySenha hands out that same array.
     */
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

    /**
     * Returns the user.home system property as it was when the class loaded; changing the property
     * later does not change this value.
     */
    public static String getPathHomeUser() {
        return PATH_HOME_USER;
    }

    public static String getFolderAssinador() {
        return FOLDER_ASSINADOR;
    }

    /**
     * Returns the settings file path, not a folder, built by Paths.get from the home directory,
     * the product folder and signer_config.properties; for example, home /home/u gives /home/u/,
     * then the folder name, then /signer_config.properties on Unix.
     */
    public static Path getFullPathFolderAssinador() {
        return FULL_PATH_FOLDER_ASSINADOR;
    }
    
    
    /**
     * The shared holder, created during class initialisation; because it is public and non-final,
     * any code that assigns it replaces the settings that every later getInstance() caller sees.
     */
    public static SerproSignerConfigurations instance = new SerproSignerConfigurations();
    
    /**
     * Has no lazy creation or synchronisation and simply returns the static field, which is
     * non-null unless some code assigns null to it.
     */
    public static SerproSignerConfigurations getInstance(){
        return instance;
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

    /**
     * Works like the proxy password: the stored reference is the caller's array, so clearing that
     * array clears the stored file password too.
     */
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
        return ServerMultiUser;
    }

    public void setServerMultiUser(boolean serverMultiUser) {
        this.ServerMultiUser = serverMultiUser;
    }

    public String getDefaultTheme() {
        return defaultTheme;
    }

    public void setDefaultTheme(String defaultTheme) {
        this.defaultTheme = defaultTheme;
    }

    /**
     * Starts null; the setter stores the caller's Date object, so changing that Date later changes
     * the stored value.
     */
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
     * Hands out the live array, which defaults to {0,0}; writing into it changes the stored
     * position without calling the setter.
     */
    public int[] getStampPosition() {
        return stampPosition;
    }

    /**
     * Stores the array as given, with no check on its length, so a caller can replace the
     * two-element default with any size or with null.
     */
    public void setStampPosition(int[] stampPosition) {
        this.stampPosition = stampPosition;
    }

    public String[] getStampPositionOptions() {
        return stampPositionOptions;
    }

    /**
     * Splits a comma-separated string into the options array and keeps spaces, so "a, b" gives "a"
     * and " b". Trailing empty parts are dropped, so "a,b," gives two entries. An empty string
     * gives one empty entry, and null throws NullPointerException.
     */
    public void setStampPositionOptions(String stampPositionOptions) {
        this.stampPositionOptions = stampPositionOptions.split(",");
    }

    public Short getStampInfo() {
        return stampInfo;
    }

    /**
     * Takes a boxed Short, so null can be stored, and getStampInfo then returns null instead of
     * the default 0.
     */
    public void setStampInfo(Short stampInfo) {
        this.stampInfo = stampInfo;
    }

    public boolean isChooseFileCertificate() {
        return chooseFileCertificate;
    }

    public void setChooseFileCertificate(boolean chooseFileCertificate) {
        this.chooseFileCertificate = chooseFileCertificate;
    }

    public String getLastDriverUsed() {
        return lastDriverUsed ;
    }

    public void setLastDriverUsed(String lastDriverUsed) {
        this.lastDriverUsed  = lastDriverUsed; 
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

    /**
     * Stores any int, including zero or negative values; the declared default is 50.
     */
    public void setSizePDF(int sizePDF) {
        this.sizePDF = sizePDF;
    }
    
    
    public boolean isLcrOff() {
        return lcrOff;
    }

    public void setLcrOff(boolean lcrOff) {
        this.lcrOff = lcrOff;
    }
  
    public boolean isBatch() {
        return batch;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    public String getNtpServerWeb() {
        return ntpServerWeb;
    }

    /**
     * Replaces the preset web NTP host with any string, including null, without checking it.
     */
    public void setNtpServerWeb(String ntpServerWeb) {
        this.ntpServerWeb = ntpServerWeb;
    }
    
    
    public String getNtpServerLocal() {
        return  ntpServerLocal;
    }

    /**
     * Does the same for the local NTP server field: there is no check, and null is accepted.
     */
    public void setNtpServerLocal(String  ntpServerLocal) {
        this.ntpServerLocal = ntpServerLocal;
    }

    /** Ambiente (pro, hom) escolhido na ferramenta de diagnóstico de OIDs. */
    public static String envName = "";

    /** Mascarar o CPF no selo do PDF (aba do selo). */
    private boolean maskCPF = false;

    public boolean isMaskCPF() {
        return maskCPF;
    }

    public void setMaskCPF(boolean maskCPF) {
        this.maskCPF = maskCPF;
    }
   
        

}
