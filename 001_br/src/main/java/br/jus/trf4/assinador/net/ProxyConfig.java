package br.jus.trf4.assinador.net;

import br.jus.trf4.assinador.applet.AssinadorConfig;
import br.jus.trf4.assinador.excecao.InternetNaoAcessivel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Classe utilitária, que fornece as configurações de proxy.
 * 
 */
public class ProxyConfig {
	/** Nome do arquivo de configurações. */
	private static final String ARQUIVO_CONFIG = "assinador.cfg";
	
	/**
	 * Atributo utilizado em um modelo de projeto Singleton para que a mesma
	 * instância da classe possa ser referenciada por toda a aplicação e evitar
	 * a criação de instâncias desnecessárias, que consomem memória RAM.
	 */
	private static ProxyConfig instance;
	
	/** Classe que gerencia as propriedades do Proxy. */
	private Properties properties = null;
	
	/**
	 * Inicializa e captura a instância deste objeto. Se a instância ainda não
	 * existe, este método se encarrega de criá-la, o que só ocorre na primeira
	 * vez que o método é chamado.
	 */
	public static ProxyConfig getInstance() {
		if (instance == null) {
			instance = new ProxyConfig();
		}
		return instance;
	}
	
	/**
	 * Inicializa as propriedades do Proxy.
	 */
	private void inicializaProperties() {
		Properties properties = new Properties();
	
		// This path is built again in atualizaProperties and in the folder check below; all three
		// must stay the same.
		String arquivoProperties = AssinadorConfig.K_PASTA_HOME + "/" + "Assinador SEI" + "/" + ARQUIVO_CONFIG;
		
		try {
			// The user's file wins; if it is missing or unreadable, the bundled assinador.cfg from
			// the classpath is used.
			FileInputStream propertiesFIS = new FileInputStream(arquivoProperties);
			try {
				properties.load(propertiesFIS);
			} finally {
				propertiesFIS.close();
			}
		} catch (Exception e) {
			try {
				InputStream propertiesIS =  getClass().getClassLoader().getResourceAsStream(ARQUIVO_CONFIG);

				properties = new Properties();
				properties.load(propertiesIS);
				
				// mkdir creates only the last folder, so K_PASTA_HOME must already exist for the
				// write below to succeed.
				if(!(new File(AssinadorConfig.K_PASTA_HOME + "/" + "Assinador SEI" + "/").exists())){
					new File(AssinadorConfig.K_PASTA_HOME + "/" + "Assinador SEI" + "/").mkdir();
				}
				
				// Assigned before atualizaProperties because that calls getProperties, which would
				// otherwise call this method again while the field is still null or empty.
				this.properties = properties;
				
				atualizaProperties();
			} catch (Exception e1) {				
			}
		}
		
		// If both loads failed, this set is empty and the next getProperties call retries loading.
		this.properties = properties;

	}
	
	/**
	 * Grava as propriedades deste Proxy no arquivo de configurações.
	 * 
	 * @throws IOException 
	 */
	public void atualizaProperties() throws IOException, FileNotFoundException{
		String arquivoProperties = AssinadorConfig.K_PASTA_HOME + "/" + "Assinador SEI" + "/" + ARQUIVO_CONFIG;
		// The timestamp goes only into the file's header comment.
		String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
		Properties propriedades = getProperties();
		FileOutputStream propertiesFOS = new FileOutputStream(arquivoProperties);
		try {
			propriedades.store(propertiesFOS, "Alteração feita em " + timeStamp);
		} finally {
			propertiesFOS.close();
		}
	}

	/**
	 * Efetua a inicialização de todas as configurações relativas a Proxy.
	 * 
	 * @throws InternetNaoAcessivel 
	 * @throws IOException 
	 */
	public static void inicializaConfiguracaoProxy() throws IOException, InternetNaoAcessivel{
		ProxyConfig proxyConfig = ProxyConfig.getInstance();
		
		// The first probe uses the JVM's current proxy settings. On failure, the saved host and
		// port are pushed into system properties and the probe is tried once more.
		if(!proxyConfig.isInternetReachable()){
			// If the key is absent, getHttpProxyHost returns null and the internet counts as
			// unreachable.
			if(proxyConfig.getHttpProxyHost() == null){
				throw new InternetNaoAcessivel();
			}
			proxyConfig.setHttpProxyHost(proxyConfig.getHttpProxyHost());
			proxyConfig.setHttpProxyPort(proxyConfig.getHttpProxyPort());
			
			if(!proxyConfig.isInternetReachable()){
				throw new InternetNaoAcessivel();			
			}															
		}	
	}
	
	/**
	 * Captura o nome (endereço) do Proxy de rede, conforme o arquivo de
	 * configurações.
	 * 
	 * @return <code>String</code> - nome (endereço) do Proxy de rede.
	 * @throws IOException
	 */
	public String getHttpProxyHost() throws IOException {
		return getProperties().getProperty("http.proxyHost");
	}
	
	/**
	 * Ajusta o nome (endereço) do Proxy de rede.
	 * 
	 * @param host nome (endereço) do Proxy de rede.
	 * @throws IOException 
	 */
	public void setHttpProxyHost(String host) throws IOException {
		// Both http and https use the same host, but only the http.proxyHost key is saved to the
		// file.
		System.setProperty("http.proxyHost", host);
		System.setProperty("https.proxyHost", host);
		getProperties().setProperty("http.proxyHost", host);		
	}
	
	/**
	 * Cria e retorna o objeto que gerencia as propriedades deste proxy.
	 * 
	 * @return Propriedades deste proxy.
	 * @throws IOException
	 */
	private Properties getProperties() throws IOException {		
		// An empty set counts as not loaded, so loading is retried on each access until something
		// is read.
		if(properties == null || properties.size() == 0) {
			inicializaProperties();
		}
		return properties;
	}
	
	/**
	 * Ajusta a porta do Proxy de rede.
	 * 
	 * @param porta do Proxy de rede.
	 * @throws IOException 
	 */
	public void setHttpProxyPort(String porta) throws IOException {
		System.setProperty("http.proxyPort", porta);
		System.setProperty("https.proxyPort", porta);
		getProperties().setProperty("http.proxyPort", porta);
	}
	
	/**
	 * Captura a porta do Proxy de rede, conforme o arquivo de configurações.
	 * 
	 * @return <code>String</code> - porta do Proxy de rede.
	 * @throws IOException
	 */
	public String getHttpProxyPort() throws IOException {
		return getProperties().getProperty("http.proxyPort");
	}
	
	/**
	 * Captura o endereço de teste conforme o arquivo de configurações.
	 * 
	 * @return <code>String</code> - endereço de teste.
	 * @throws IOException
	 */
	public String getHttpTest() throws IOException {
		return getProperties().getProperty("http.test");
	}
	
	/**
	 * Captura o nome do usuário que está acessando o Proxy. Esta informação
	 * deve ser digitada pelo usuário, quando a conexão com o Proxy está
	 * configurada para uma autenticação do tipo <b>Básica</b> (<i>Basic</i>).
	 * 
	 * @return <code>String</code> - nome do usuário que está acessando o Proxy.
	 * @throws IOException
	 */
	public String getUsuario() throws IOException {
		return getProperties().getProperty("http.proxyUser");
	}
	
	/**
	 * Ajusta o nome do usuário que está acessando o Proxy. Esta informação
	 * deve ser digitada pelo usuário, quando a conexão com o Proxy está
	 * configurada para uma autenticação do tipo <b>Básica</b> (<i>Basic</i>).
	 * 
	 * @param usuario.
	 * @throws IOException 
	 */
	public void setUsuario(String usuario) throws IOException {
		System.setProperty("http.proxyUser", usuario);
		System.setProperty("https.proxyUser", usuario);
		getProperties().setProperty("http.proxyUser", usuario);
	}
	
	/**
	 * Ajusta a senha do usuário que está acessando o Proxy. Esta informação deve
	 * ser digitada pelo usuário, quando a conexão com o Proxy está configurada
	 * para uma autenticação do tipo <b>Básica</b> (<i>Basic</i>).
	 * 
	 * @param senha.
	 */
	public void setSenha(String senha) {
		// The password lives only in system properties and is never written to the configuration
		// file.
		System.setProperty("http.proxyPassword", senha);
		System.setProperty("https.proxyPassword", senha);
	}
	
	/**
	 * Captura a senha do usuário que está acessando o Proxy. Esta senha é
	 * digitada pelo usuário, quando a conexão com o Proxy está configurada para
	 * uma autenticação do tipo <b>Básica</b> (<i>Basic</i>).
	 * 
	 * @return <code>String</code> - senha do usuário que está acessando o
	 *         Proxy.
	 */
	public String getSenha(){
		return System.getProperty("http.proxyPassword");
	}
	
	
	/**
	 * Verifica se a conectividade com internet está ok
	 * @return boolean
	 */
	public boolean isInternetReachable() {
		HttpURLConnection urlConnect = null;
		try {
			// A missing or malformed http.test value throws an IOException here and counts as
			// unreachable.
			URL url = new URL(getHttpTest()); 
			urlConnect=(HttpURLConnection)url.openConnection(); 
			// Connecting and reading each give up after 4000 ms (4 s).
			urlConnect.setConnectTimeout(4000); 
			urlConnect.setReadTimeout(4000);
			// Fetching the content forces the request. Any IOException while fetching, including
			// an HTTP error status, yields false.
			Object conteudo = urlConnect.getContent();
			if (conteudo instanceof InputStream) {
				((InputStream) conteudo).close();
			}
			return true;
		} catch (UnknownHostException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			if (urlConnect != null) {
				urlConnect.disconnect();
			}
		}
	}
}
