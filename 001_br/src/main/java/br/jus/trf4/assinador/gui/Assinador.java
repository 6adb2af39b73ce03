/*
 * Runs the signing window. init loads the client class by name, installs a proxy authenticator and
 * opens the frame. The frame's first background task checks internet access, fills the document
 * table from the service's XML and loads the token's key aliases. Signing downloads each selected
 * document, hashes it with SHA-256, signs the hash with the chosen alias and uploads every
 * signature in one concatenated package, with parallel arrays of ids and sizes. Slow work runs on
 * a separate thread through executar, while status, naTela and invokeLater pass screen changes
 * back to the event thread. The static pedirSenha and configurarProxy helpers are also reached
 * from outside the frame.
 */
package br.jus.trf4.assinador.gui;

import br.jus.trf4.assinador.applet.CertificadoFrame;
import br.jus.trf4.assinador.cliente.ServiceClient;
import br.jus.trf4.assinador.dto.Documento;
import br.jus.trf4.assinador.excecao.AssinadorRuntimeException;
import br.jus.trf4.assinador.excecao.InternetNaoAcessivel;
import br.jus.trf4.assinador.net.ProxyConfig;
import br.jus.trf4.assinador.seguranca.CertICPBrasil;
import br.jus.trf4.assinador.seguranca.ProviderFactory;
import br.jus.trf4.assinador.signature.SignatureProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.galdanor.signer.core.extension.ICPBrasilExtension;
import org.galdanor.signer.core.extension.ICPBrasilExtensionType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Janela principal do Assinador: lista os documentos do agrupador (propriedade de sistema
 * <code>assinatura.agrupador</code>), permite escolher o certificado do token e ver seus dados, assina os
 * documentos e envia as assinaturas ao serviço do cliente.
 */
public class Assinador extends JFrame {

	private static final long serialVersionUID = 1L;

	/** Provider de assinatura utilizado pelo Assinador. */
	private static final String PROVIDER = "br.jus.trf4.assinador.signature.GaldanorProviderImpl";

	/** Dados de pessoa física ICP-Brasil: nascimento, CPF, NIS, RG, órgão expedidor e UF. */
	private static final String OID_PESSOA_FISICA = "2.16.76.1.3.1";

	/** Cor de fundo do cliente, usada também no dialog de senha. */
	private static Color corPainel = Color.WHITE;

	/**
	 * Client created by init; it supplies the window's title, icon, logo and colour and performs
	 * the document service calls.
	 */
	private final ServiceClient cliente;
	/**
	 * Created when the frame is built from the class named in PROVIDER; its init() is only called
	 * later, in carregar.
	 */
	private final SignatureProvider provider = ProviderFactory.getSignatureProviderInstance(PROVIDER);
	/**
	 * Starts with a placeholder model that carregar replaces with the listed documents; assinar
	 * reads the selection from whichever model is set.
	 */
	private final JTable tabela = new JTable(new DocumentoTableModel(null));
	/**
	 * Holds the sorted key aliases; its item count decides whether executar turns the controls
	 * back on.
	 */
	private final JComboBox<String> certificados = new JComboBox<String>();
	private final JButton btCertificado = new JButton("Ver certificado");
	private final JButton btAssinar = new JButton("Assinar");
	private final JLabel lbStatus = new JLabel(" ");
	/**
	 * Created on the first certificate view and reused afterwards, so later views overwrite the
	 * same window's fields.
	 */
	private CertificadoFrame certificadoFrame;

	/** Tarefa executada fora da thread da interface. */
	private interface Tarefa {
		/**
		 * Declared to throw any Exception so task bodies can call the service and provider
		 * directly; executar catches and reports whatever escapes.
		 */
		void executar() throws Exception;
	}

	/**
	 * Abre o Assinador.
	 * 
	 * @param serviceClientClassName classe que implementa {@link ServiceClient} para o cliente.
	 */
	public static void init(String serviceClientClassName) {
		final ServiceClient cliente;
		try {
			// The named class needs a public no-argument constructor; a missing class or
			// constructor surfaces as AssinadorRuntimeException.
			cliente = (ServiceClient) Class.forName(serviceClientClassName).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new AssinadorRuntimeException(e);
		}
		// Stored statically because pedirSenha is static and paints its proxy icon with this
		// colour.
		corPainel = cliente.getCor();
		// O login do proxy (ProxyConfig.setUsuario/setSenha) fica nas propriedades de sistema; o proxy o pede aqui.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				String usuario = System.getProperty("http.proxyUser"), senha = System.getProperty("http.proxyPassword");
				// Answers only proxy challenges, and only when a user name is set; returning null
				// tells the JDK there are no credentials. A missing password becomes an empty
				// array.
				return getRequestorType() != RequestorType.PROXY || usuario == null || usuario.isEmpty() ? null
						: new PasswordAuthentication(usuario, senha == null ? new char[0] : senha.toCharArray());
			}
		});
		// The frame is built and shown on the event thread, and carregar then runs on the worker
		// thread that executar starts.
		SwingUtilities.invokeLater(() -> {
			Assinador assinador = new Assinador(cliente);
			assinador.setVisible(true);
			assinador.executar(assinador::carregar);
		});
	}

	private Assinador(ServiceClient cliente) {
		super("Assinador " + cliente.getVersao());
		this.cliente = cliente;
		// Closing the window ends the whole JVM.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setIconImage(cliente.getIcone().getImage());

		LogoImagePanel logo = cliente.getLogo();
		logo.setBackground(cliente.getCor());
		JPanel botoes = new JPanel();
		botoes.add(new JLabel("Certificado:"));
		botoes.add(certificados);
		botoes.add(btCertificado);
		botoes.add(btAssinar);
		JPanel rodape = new JPanel(new BorderLayout());
		rodape.add(botoes, BorderLayout.CENTER);
		rodape.add(lbStatus, BorderLayout.SOUTH);
		add(logo, BorderLayout.NORTH);
		add(new JScrollPane(tabela), BorderLayout.CENTER);
		add(rodape, BorderLayout.SOUTH);

		btCertificado.addActionListener(e -> mostrarCertificado());
		btAssinar.addActionListener(e -> executar(this::assinar));
		// The controls stay off until the first task ends; executar then enables them only if
		// aliases were loaded.
		habilitar(false);
		setSize(700, 400);
		setLocationRelativeTo(null);
	}

	/** Verifica o acesso à internet, lista os documentos e carrega os certificados do token. */
	private void carregar() throws Exception {
		status("Verificando acesso à internet...");
		// Repeats the connectivity check after each saved proxy change; if the user cancels the
		// proxy dialog, or the settings cannot be saved, the original InternetNaoAcessivel
		// propagates to executar and is reported.
		while (true) {
			try {
				ProxyConfig.inicializaConfiguracaoProxy();
				break;
			} catch (InternetNaoAcessivel e) {
				// naTela blocks this worker thread until the modal dialog closes, so the retry
				// starts only after the user answers.
				if (!naTela(() -> configurarProxy(this,
						"Não foi possível acessar a internet. Verifique as configurações de proxy."))) {
					throw e;
				}
			}
		}
		status("Carregando documentos...");
		// The agrupador system property selects the list to fetch, and lerDocumentos parses the
		// returned string as XML.
		final List<Documento> documentos = lerDocumentos(
				cliente.obterDocumentos(System.getProperty("assinatura.agrupador")));
		// The model is replaced on the event thread because this code runs on the worker.
		SwingUtilities.invokeLater(() -> tabela.setModel(new DocumentoTableModel(documentos)));

		status("Carregando certificados...");
		provider.init();
		// The aliases are copied into a list and sorted, so the combo box shows them in
		// alphabetical order.
		final List<String> aliases = Collections.list(provider.getKeyAliases(null));
		Collections.sort(aliases);
		// This is queued before the re-enable step in executar's finally block, so the event
		// thread adds the items first and the item count checked there is already final.
		SwingUtilities.invokeLater(() -> aliases.forEach(certificados::addItem));
		status(documentos.size() + " documento(s) para assinar.");
	}

	/** Assina o hash de cada documento com o certificado escolhido e envia as assinaturas num só pacote. */
	private void assinar() throws Exception {
		// Read once on the worker thread, so the same alias signs every document in the batch.
		String certificado = (String) certificados.getSelectedItem();
		List<Documento> documentos = ((DocumentoTableModel) tabela.getModel()).getDocumentosSelecionados();
		// ids and tamanhos follow the package order: entry i gives the document and the byte
		// length of the i-th signature, which lets the receiver split the concatenation. For
		// example, sizes 1200 and 1180 give a 2380-byte package whose second signature starts at
		// offset 1200.
		String[] ids = new String[documentos.size()];
		Integer[] tamanhos = new Integer[documentos.size()];
		ByteArrayOutputStream pacote = new ByteArrayOutputStream();
		for (int i = 0; i < documentos.size(); i++) {
			Documento documento = documentos.get(i);
			status("Assinando o documento " + documento.getProtocolo() + "...");
			byte[] conteudo = cliente.downloadDocumento(documento.getId());
			// A new MessageDigest is created for each document, so no state carries over between
			// documents; the hash is also stored on the Documento.
			documento.setHash(MessageDigest.getInstance("SHA-256").digest(conteudo));
			// The provider receives the precomputed hash, not the document bytes.
			documento.setAssinatura(provider.assinarArquivo(certificado, null, documento.getHash(), true));
			pacote.write(documento.getAssinatura());
			ids[i] = documento.getId();
			tamanhos[i] = documento.getAssinatura().length;
		}
		status("Enviando as assinaturas...");
		// All signatures go out in one call after the loop, so an exception on any document ends
		// the batch before anything is uploaded.
		String resposta = cliente.uploadAssinaturasDocumento(ids, tamanhos, pacote.toByteArray());
		status(resposta);
		// Shown through naTela, so the worker waits until the user closes the dialog and the
		// buttons stay disabled until then.
		naTela(() -> {
			JOptionPane.showMessageDialog(this, resposta, getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return null;
		});
	}

	/** Mostra os dados do certificado escolhido. */
	private void mostrarCertificado() {
		// Runs directly on the event thread from the button listener; any exception is shown
		// through erro rather than propagated.
		try {
			X509Certificate certificado = provider.getCertificate((String) certificados.getSelectedItem(), null);
			CertICPBrasil dados = lerCertICPBrasil(certificado);
			SimpleDateFormat data = new SimpleDateFormat("dd/MM/yyyy");
			if (certificadoFrame == null) {
				certificadoFrame = new CertificadoFrame();
			}
			certificadoFrame.setNome(dados.getNome());
			certificadoFrame.setEmail(dados.getEmail());
			certificadoFrame.setCpf(dados.getCpf());
			certificadoFrame.setRG(dados.getRg());
			certificadoFrame.setDataNascimento(
					dados.getDataNascimento() == null ? "" : data.format(dados.getDataNascimento()));
			certificadoFrame.setValidade(data.format(certificado.getNotBefore()),
					data.format(certificado.getNotAfter()));
			certificadoFrame.setEmissor(dados.getEmissor(certificado));
			// The serial number is shown in hexadecimal, so 4095 becomes fff.
			certificadoFrame.setNumeroSerie(certificado.getSerialNumber().toString(16));
			certificadoFrame.setUsoChaves(dados.getUsoChaves(certificado));
			certificadoFrame.setVisible(true);
		} catch (Exception e) {
			erro(e);
		}
	}

	/**
	 * Lê os dados ICP-Brasil do certificado (nome, e-mail e os dados de pessoa física do subjectAltName) nos campos
	 * anotados com {@link ICPBrasilExtension}.
	 */
	static CertICPBrasil lerCertICPBrasil(X509Certificate certificado) throws Exception {
		JcaX509CertificateHolder holder = new JcaX509CertificateHolder(certificado);
		Map<ICPBrasilExtensionType, String> valores = new EnumMap<>(ICPBrasilExtensionType.class);
		// Takes the subject's first CN and keeps only the text before its first colon, so 'FULANO
		// DE TAL:12345678909' yields 'FULANO DE TAL'. The subject needs at least one CN.
		valores.put(ICPBrasilExtensionType.NAME,
				IETFUtils.valueToString(holder.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()).split(":")[0]);
		// null when the extension is absent, and the loop then treats it as having no alternative
		// names.
		GeneralNames nomes = GeneralNames.fromExtensions(holder.getExtensions(), Extension.subjectAlternativeName);
		for (GeneralName nome : nomes == null ? new GeneralName[0] : nomes.getNames()) {
			if (nome.getTagNo() == GeneralName.rfc822Name) {
				// With several e-mail entries, the last one wins.
				valores.put(ICPBrasilExtensionType.EMAIL, DERIA5String.getInstance(nome.getName()).getString());
			} else if (nome.getTagNo() == GeneralName.otherName
					&& OtherName.getInstance(nome.getName()).getTypeID().getId().equals(OID_PESSOA_FISICA)) {
				ASN1Primitive valor = OtherName.getInstance(nome.getName()).getValue().toASN1Primitive();
				// The value may be any ASN.1 string or an octet string decoded as ISO-8859-1.
				// Padding it with spaces to 51 characters keeps the fixed-offset substrings below
				// in range even for shorter values.
				String pf = String.format("%-51s", valor instanceof ASN1String ? ((ASN1String) valor).getString()
						: new String(ASN1OctetString.getInstance(valor).getOctets(), StandardCharsets.ISO_8859_1));
				// Fixed positions: 0-8 birth date, 8-19 CPF, 30-45 ID number, 45-49 issuing body
				// and 49-51 its state; characters 19-30 are not read.
				valores.put(ICPBrasilExtensionType.BIRTH_DATE, pf.substring(0, 8).trim());
				valores.put(ICPBrasilExtensionType.CPF, pf.substring(8, 19).trim());
				// After trimming, leading zeros are removed, so '000001234567' gives '1234567'.
				valores.put(ICPBrasilExtensionType.ID_NUMBER, pf.substring(30, 45).trim().replaceFirst("^0+", ""));
				valores.put(ICPBrasilExtensionType.IDENTITY_DISPATCHER, pf.substring(45, 49).trim());
				valores.put(ICPBrasilExtensionType.UF_IDENTITY_DISPATCHER, pf.substring(49, 51).trim());
			}
		}
		CertICPBrasil dados = new CertICPBrasil();
		// Copies values by annotation rather than through setters: each annotated field gets the
		// map value for its type, or null when the certificate lacked it, and unannotated fields
		// keep their defaults.
		for (Field campo : CertICPBrasil.class.getDeclaredFields()) {
			ICPBrasilExtension extensao = campo.getAnnotation(ICPBrasilExtension.class);
			if (extensao != null) {
				campo.setAccessible(true);
				campo.set(dados, valores.get(extensao.type()));
			}
		}
		return dados;
	}

	/** Converte a lista XML do serviço (elementos <code>documento</code> com os campos de {@link Documento}). */
	static List<Documento> lerDocumentos(String xml) throws Exception {
		List<Documento> documentos = new ArrayList<Documento>();
		// Every element named documento anywhere in the tree becomes one Documento, in document
		// order.
		NodeList nos = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName("documento");
		for (int i = 0; i < nos.getLength(); i++) {
			Documento documento = new Documento();
			// Text and other non-element children are skipped. Each element's name must be a
			// Documento property whose setter accepts a String; otherwise introspection or the
			// invoke throws and the whole list fails.
			for (Node campo = nos.item(i).getFirstChild(); campo != null; campo = campo.getNextSibling()) {
				if (campo instanceof Element) {
					new PropertyDescriptor(campo.getNodeName(), Documento.class).getWriteMethod().invoke(documento,
							campo.getTextContent().trim());
				}
			}
			documentos.add(documento);
		}
		return documentos;
	}

	/**
	 * Pede o PIN do token; o dialog tem o botão de configurações de proxy.
	 * 
	 * @return o PIN, ou <code>null</code> se o usuário cancelar.
	 */
	public static char[] pedirSenha() {
		// Can be called from any thread, because naTela blocks the caller until the dialog closes.
		return naTela(() -> {
			JPasswordField senha = new JPasswordField(15);
			ConfigImagePanel proxy = new ConfigImagePanel(corPainel);
			proxy.setPreferredSize(new Dimension(24, 24));
			// A click opens the proxy dialog over the PIN dialog without closing the PIN dialog.
			proxy.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					configurarProxy(proxy, null);
				}
			});
			JPanel painel = new JPanel();
			painel.add(new JLabel("PIN do token:"));
			painel.add(senha);
			painel.add(proxy);
			int opcao = JOptionPane.showConfirmDialog(null, painel, "Assinador - Senha", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);
			// Cancelling or closing the dialog both give null.
			return opcao == JOptionPane.OK_OPTION ? senha.getPassword() : null;
		});
	}

	/**
	 * Edita e grava as configurações de proxy.
	 * 
	 * @return <code>true</code> se as configurações foram gravadas.
	 */
	static boolean configurarProxy(Component pai, String aviso) {
		// The fields start from the current ProxyConfig values, so confirming without edits
		// rewrites the same settings.
		try {
			ProxyConfig config = ProxyConfig.getInstance();
			JTextField host = new JTextField(config.getHttpProxyHost(), 20);
			JTextField porta = new JTextField(config.getHttpProxyPort(), 6);
			JTextField usuario = new JTextField(config.getUsuario(), 20);
			JPasswordField senha = new JPasswordField(config.getSenha(), 20);
			JPanel painel = new JPanel(new GridLayout(0, 2, 4, 4));
			painel.add(new JLabel("Endereço do proxy:"));
			painel.add(host);
			painel.add(new JLabel("Porta:"));
			painel.add(porta);
			painel.add(new JLabel("Usuário:"));
			painel.add(usuario);
			painel.add(new JLabel("Senha:"));
			painel.add(senha);
			// When aviso is given, it appears as a message above the fields.
			if (JOptionPane.showConfirmDialog(pai, aviso == null ? painel : new Object[] { aviso, painel },
					"Configurações de proxy", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
				return false;
			}
			// Host, port and user are trimmed, while the password is kept as typed.
			config.setHttpProxyHost(host.getText().trim());
			config.setHttpProxyPort(porta.getText().trim());
			config.setUsuario(usuario.getText().trim());
			config.setSenha(new String(senha.getPassword()));
			// Persists the settings; an IOException is shown to the user and counts as not saved.
			config.atualizaProperties();
			return true;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(pai, "Não foi possível gravar as configurações de proxy: " + e.getMessage(),
					"Configurações de proxy", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/** Executa a tarefa fora da thread da interface, com os botões desabilitados, e mostra o erro que ocorrer. */
	private void executar(Tarefa tarefa) {
		// Disabling the controls first stops a second click from starting another task while this
		// one runs.
		habilitar(false);
		new Thread(() -> {
			try {
				tarefa.executar();
			} catch (Exception e) {
				erro(e);
			} finally {
				// The controls come back only if at least one alias exists, so a failed load
				// leaves them disabled.
				SwingUtilities.invokeLater(() -> habilitar(certificados.getItemCount() > 0));
			}
		}).start();
	}

	private void habilitar(boolean habilitado) {
		certificados.setEnabled(habilitado);
		btCertificado.setEnabled(habilitado);
		btAssinar.setEnabled(habilitado);
	}

	/**
	 * Callable from any thread, because the label update is queued on the event thread.
	 */
	private void status(String texto) {
		SwingUtilities.invokeLater(() -> lbStatus.setText(texto));
	}

	private void erro(Exception e) {
		e.printStackTrace();
		// InternetNaoAcessivel gets a fixed text; other exceptions show their message, or their
		// toString when the message is null.
		String mensagem = e instanceof InternetNaoAcessivel ? "Não foi possível acessar a internet."
				: e.getMessage() != null ? e.getMessage() : e.toString();
		status(mensagem);
		naTela(() -> {
			JOptionPane.showMessageDialog(this, mensagem, getTitle(), JOptionPane.ERROR_MESSAGE);
			return null;
		});
	}

	/** Executa na thread da interface e devolve o resultado. */
	private static <T> T naTela(Supplier<T> tarefa) {
		// The task must run directly here, because queuing it and then waiting on the event thread
		// would block the thread that has to run it.
		if (SwingUtilities.isEventDispatchThread()) {
			return tarefa.get();
		}
		FutureTask<T> futuro = new FutureTask<T>(tarefa::get);
		SwingUtilities.invokeLater(futuro);
		try {
			// Waits for the result; an exception from the task, or an interrupt, comes back
			// wrapped in AssinadorRuntimeException.
			return futuro.get();
		} catch (Exception e) {
			throw new AssinadorRuntimeException(e);
		}
	}
}
