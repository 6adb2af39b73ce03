/*
 * End-to-end test of the signing window. abrir builds a SoftHSM2 token with a shell script, starts
 * the local document and timestamp/CRL stubs, points the client at them through system properties
 * and opens the window through SEIClient.main. The helpers drive Swing from outside: esperar polls
 * until a condition yields a value, achar searches the component tree, and responder finds a
 * dialog by title and answers it on the event thread. All tests share the single window opened in
 * abrir.
 */
package br.jus.trf4.assinador.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import br.jus.trf4.assinador.applet.CertificadoFrame;
import br.jus.trf4.assinador.excecao.InternetNaoAcessivel;
import br.jus.trf4.assinador.net.ProxyConfig;
import br.jus.trf4.assinador.sei.SEIClient;
import br.jus.trf4.assinador.signature.GaldanorProviderImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.services.DocumentService;
import stubs.services.TimeStampAndCrlService;

/** Abre o Assinador como SEIClient.main, contra o serviço de documentos local e o token SoftHSM2. */
class AssinadorTest {

	/**
	 * Folder holding the original document files that the uploaded signatures are checked against.
	 */
	private static final Path DOCUMENTOS = Path.of(System.getProperty("documents.folder"), "1");
	private static Assinador janela;

	@BeforeAll
	static void abrir() throws Exception {
		// The script's output is captured so that a nonzero exit shows its log in the failure
		// message.
		Process token = new ProcessBuilder("bash", "../stubs/softhsm/make-token.sh", "target/softhsm")
				.redirectErrorStream(true).start();
		String saida = new String(token.getInputStream().readAllBytes());
		assertEquals(0, token.waitFor(), saida);
		DocumentService.start();
		TimeStampAndCrlService.start();
		// Created up front; the proxy test later reads the saved settings file from under this
		// folder.
		Files.createDirectories(Path.of(System.getProperty("user.home")));
		System.setProperty("assinatura.servico", DocumentService.ADDRESS + "?wsdl");
		System.setProperty("assinatura.ids", "101:5001|102:5002|103:5003");
		System.setProperty("assinatura.agrupador", "1");

		// The PIN prompt is answered with the token's PIN, then the test waits for the frame and
		// treats it as ready once the certificate list has items.
		SEIClient.main(new String[0]);
		responder("Assinador - Senha", dialogo -> {
			achar(dialogo, JPasswordField.class, c -> true).setText("123456");
			return JOptionPane.OK_OPTION;
		});
		janela = esperar(() -> (Assinador) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof Assinador)
				.findFirst().orElse(null));
		// A non-empty combo box means carregar has finished listing the documents and aliases.
		esperar(() -> achar(janela, JComboBox.class, c -> c.getItemCount() > 0));
	}

	@Test
	void listaOsDocumentosDoAgrupador() throws Exception {
		JTable tabela = achar(janela, JTable.class, c -> true);
		assertEquals(3, tabela.getRowCount());
		assertEquals("00001.000123/2024-11", tabela.getValueAt(1, 0));
		assertEquals("0000102", tabela.getValueAt(1, 1));
		assertEquals("Ofício", tabela.getValueAt(1, 2));
		assertEquals("05/11/2024", tabela.getValueAt(1, 3));
	}

	@Test
	void assinaEEnviaAsAssinaturasQueVerificam() throws Exception {
		clicar("Assinar");
		// responder returns the dialog's message, which is the service's reply; all three
		// documents are expected to be received.
		assertEquals("3 assinatura(s) recebida(s)", responder(janela.getTitle(), dialogo -> JOptionPane.OK_OPTION));
		for (String id : new String[] { "101.html", "102.html", "103.txt" }) {
			// Each uploaded signature is stored as its id with a .p7s suffix and must verify
			// against the original file bytes.
			byte[] assinatura = Files.readAllBytes(DocumentService.uploads().resolve(id.split("[.]")[0] + ".p7s"));
			assertTrue(new GaldanorProviderImpl().validar(Files.readAllBytes(DOCUMENTOS.resolve(id)), assinatura), id);
		}
		// Waits until the worker re-enables the button, so the window is idle again afterwards.
		esperar(() -> achar(janela, JButton.class, b -> b.getText().equals("Assinar") && b.isEnabled()));
	}

	@Test
	void mostraOsDadosIcpBrasilDoCertificado() throws Exception {
		clicar("Ver certificado");
		CertificadoFrame dados = esperar(() -> (CertificadoFrame) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof CertificadoFrame && w.isShowing()).findFirst().orElse(null));
		for (String valor : new String[] { "FULANO DE TAL DA SILVA", "teste@example.com", "12345678909", "1234567 SSP/DF",
				"01/01/1980", "01/01/2025 a 31/12/2050", "Assinatura Digital, Não-repúdio, Codificação de chaves" }) {
			assertNotNull(achar(dados, JLabel.class, l -> valor.equals(l.getText())), valor);
		}
		// Clicks the first button found in the certificate window.
		SwingUtilities.invokeAndWait(() -> achar(dados, JButton.class, b -> true).doClick());
	}

	@Test
	void usaOProxyGravadoComSeuLoginESemInternetLancaInternetNaoAcessivel() throws Exception {
		// The stub proxy forwards a request only when Proxy-Authorization carries exactly this
		// Basic login; otherwise it answers 407 with a challenge, which exercises the
		// Authenticator installed by Assinador.init.
		String login = "Basic " + Base64.getEncoder().encodeToString("usuario:segredo".getBytes());
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", troca -> {
			if (login.equals(troca.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				// The request is forwarded with NO_PROXY so it does not pass through the stub
				// again.
				URLConnection destino = troca.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
				byte[] corpo = destino.getInputStream().readAllBytes();
				troca.getResponseHeaders().add("Content-Type", destino.getContentType());
				troca.sendResponseHeaders(200, corpo.length);
				troca.getResponseBody().write(corpo);
			} else {
				troca.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				troca.sendResponseHeaders(407, -1);
			}
			troca.close();
		});
		proxy.start();
		String porta = String.valueOf(proxy.getAddress().getPort());
		try {
			// Starts with a host and port where the test runs no proxy: the settings must be saved
			// to assinador.cfg and the connectivity check must fail.
			configurarProxy("127.0.0.1", "9");
			Properties gravadas = new Properties();
			try (InputStream arquivo = Files.newInputStream(
					Path.of(System.getProperty("user.home"), "Assinador SEI", "assinador.cfg"))) {
				gravadas.load(arquivo);
			}
			assertEquals("127.0.0.1", gravadas.getProperty("http.proxyHost"));
			assertEquals("9", gravadas.getProperty("http.proxyPort"));
			assertThrows(InternetNaoAcessivel.class, ProxyConfig::inicializaConfiguracaoProxy);

			// Without a login the 407 challenge goes unanswered and the check fails; with the
			// right login it passes.
			configurarProxy("127.0.0.1", porta, "", "");
			assertThrows(InternetNaoAcessivel.class, ProxyConfig::inicializaConfiguracaoProxy);
			configurarProxy("127.0.0.1", porta, "usuario", "segredo");
			ProxyConfig.inicializaConfiguracaoProxy();

			// A socket that accepts connections but never replies checks that the connectivity
			// test gives up with InternetNaoAcessivel within 30 seconds instead of hanging.
			try (ServerSocket mudo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) { // aceita e não responde
				configurarProxy("127.0.0.1", String.valueOf(mudo.getLocalPort()));
				assertTimeoutPreemptively(Duration.ofSeconds(30),
						() -> assertThrows(InternetNaoAcessivel.class, ProxyConfig::inicializaConfiguracaoProxy));
			}
		} finally {
			// Clears every field so that later tests run without a proxy.
			configurarProxy("", "", "", "");
			proxy.stop(0);
		}
	}

	@Test
	void documentoAusenteDoServicoNaoELocalizado() {
		// Replaces the id mapping with one the stub service lacks, and restores the original
		// afterwards so the other tests are unaffected.
		System.setProperty("assinatura.ids", "104:5004");
		try {
			assertEquals("Documento não foi localizado",
					assertThrows(Exception.class, () -> new SEIClient().downloadDocumento("104")).getMessage());
		} finally {
			System.setProperty("assinatura.ids", "101:5001|102:5002|103:5003");
		}
	}

	/** Preenche, na ordem, endereço, porta, usuário e senha no dialog de proxy e o confirma. */
	private static void configurarProxy(String... campos) throws Exception {
		// Uses invokeLater, not invokeAndWait, because the modal dialog would otherwise block this
		// thread until someone answered it.
		SwingUtilities.invokeLater(() -> Assinador.configurarProxy(janela, null));
		responder("Configurações de proxy", dialogo -> {
			Container painel = achar(dialogo, JTextField.class, c -> true).getParent();
			// The grid alternates label and field, so field i is child 2i+1: host 1, port 3, user
			// 5 and password 7. Passing fewer values leaves the later fields unchanged.
			for (int i = 0; i < campos.length; i++) {
				((JTextField) painel.getComponent(2 * i + 1)).setText(campos[i]);
			}
			return JOptionPane.OK_OPTION;
		});
		SwingUtilities.invokeAndWait(() -> { }); // configurarProxy grava depois que o dialog fecha
	}

	private static void clicar(String texto) throws Exception {
		// Waits for an enabled button, since the controls are off while a task runs.
		JButton botao = esperar(() -> achar(janela, JButton.class, b -> b.getText().equals(texto) && b.isEnabled()));
		SwingUtilities.invokeAndWait(botao::doClick);
	}

	/** Espera o dialog de mensagem com o título, responde com o valor da ação e devolve a mensagem. */
	private static Object responder(String titulo, Function<JDialog, Object> acao) throws Exception {
		JDialog dialogo = esperar(() -> (JDialog) Arrays.stream(Window.getWindows()).filter(
				w -> w instanceof JDialog && w.isShowing() && titulo.equals(((JDialog) w).getTitle())).findFirst()
				.orElse(null));
		JOptionPane painel = achar(dialogo, JOptionPane.class, p -> true);
		// setValue on the option pane closes its dialog with that answer, as if the user had
		// clicked it.
		SwingUtilities.invokeAndWait(() -> painel.setValue(acao.apply(dialogo)));
		return painel.getMessage();
	}

	private static <T> T esperar(Supplier<T> condicao) throws InterruptedException {
		// Polls up to 600 times at 100 ms intervals, about one minute, before failing.
		for (int i = 0; i < 600; i++) {
			T valor = condicao.get();
			if (valor != null) {
				return valor;
			}
			Thread.sleep(100);
		}
		fail("Tempo esgotado");
		return null;
	}

	/** O primeiro componente do tipo que atende ao filtro, ou null. */
	private static <T extends Component> T achar(Container raiz, Class<T> tipo, Predicate<T> filtro) {
		// Depth-first: each child is tested before its descendants, and the first match in
		// component order wins.
		for (Component filho : raiz.getComponents()) {
			if (tipo.isInstance(filho) && filtro.test(tipo.cast(filho))) {
				return tipo.cast(filho);
			}
			T achado = filho instanceof Container ? achar((Container) filho, tipo, filtro) : null;
			if (achado != null) {
				return achado;
			}
		}
		return null;
	}
}
