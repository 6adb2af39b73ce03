/*
 * Shows one reused dialog with three buttons: export the user's public key, protect a file for a
 * recipient's key, and open a protected file. Every button goes through button, which hides the
 * dialog, runs the action, turns any Throwable into a logged error dialog, and in finally hides
 * the loading screen and shows the dialog again. protect checks a recipient's .puk as an attached
 * CAdES signature, confirms the owner's name, and encrypts the chosen file into a ".seguro" copy
 * through EncrypDecrypt. open decrypts such a file to its name without that suffix. The flag given
 * to getInstance decides whether closing the dialog brings back the options window.
 */
package org.galdanor.signer.serpro.desktop.ui.crypto;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.bouncycastle.util.encoders.Base64;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.crypto.EncrypDecrypt;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.commons.FileChooserSigner;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arquivos Seguros: exporta a chave pública do usuário (arquivo .puk assinado), protege um arquivo
 * para o dono de uma chave pública (cifra AES cuja chave só ele abre) e abre um arquivo protegido
 * com a chave do usuário. Uma única janela é reaproveitada (getInstance).
 */
public class SelectAction extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(SelectAction.class);
	/** Extensão dos arquivos protegidos. */
	static final String EXTENSION = ".seguro";

	/**
	 * Created lazily on the first getInstance call. DISPOSE_ON_CLOSE disposes it, and the same
	 * object is shown again the next time.
	 */
	private static SelectAction instance;
	/**
	 * Set on every getInstance call, so the latest caller decides what the close listener does.
	 * The tray menu item passes true.
	 */
	private static boolean oldInterface = false;

	/** Ao fechar, a janela de opções volta a aparecer, a menos que a chamada venha do menu da bandeja. */
	public static SelectAction getInstance(boolean parmOldInterface) {
		if (instance == null) {
			instance = new SelectAction();
		}
		oldInterface = parmOldInterface;
		return instance;
	}

	private SelectAction() {
		setTitle("Arquivos Seguros");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);
		IconUtil.setIcon(this);
		// Four rows: the heading and the three action buttons.
		JPanel pane = new JPanel(new GridLayout(4, 1, 0, 10));
		pane.setBackground(Color.WHITE);
		pane.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
		pane.add(new JLabel("<html><b>Proteja arquivos para que só o destinatário possa abri-los.</b></html>"));
		pane.add(button("Exportar minha chave pública", this::exportPublicKey));
		pane.add(button("Proteger um arquivo", this::protect));
		pane.add(button("Abrir um arquivo protegido", this::open));
		setContentPane(pane);
		setSize(400, 260);
		setLocationRelativeTo(null);
		// windowClosed fires on dispose, that is, when the user closes the dialog.
		// setVisible(false) in button does not trigger it, so running an action never reopens the
		// options window.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});
	}

	/**
	 * Like Runnable, but it may throw any Throwable, so the action methods can declare throws
	 * Throwable and button handles every failure.
	 */
	private interface Action {
		void run() throws Throwable;
	}

	private JButton button(String text, Action action) {
		JButton button = new JButton(text);
		button.addActionListener(e -> {
			// The dialog stays hidden while the action's choosers and messages are open, and it is
			// shown again in finally even after an error.
			setVisible(false);
			try {
				action.run();
			} catch (Throwable error) {
				logger.error(text + ": " + error.getMessage(), error);
				SignerDialog.showMessageDialog(null, error.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
			} finally {
				Main.hideLoadingScreen();
				setVisible(true);
			}
		});
		return button;
	}

	/** Gera, na pasta pessoal, o arquivo com a chave pública do certificado, assinado pelo usuário. */
	void exportPublicKey() throws Throwable {
		// A null return is taken to mean nothing was written, and no message is shown.
		String file = new EncrypDecrypt().exportPublicKey();
		if (file != null) {
			SignerDialog.showMessageDialog(null, "Chave pública gravada em: " + file
					+ "<br>Envie este arquivo a quem for lhe enviar arquivos protegidos.", "Sucesso",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/** Protege um arquivo para o dono da chave pública escolhida; grava "&lt;arquivo&gt;.seguro". */
	void protect() throws Throwable {
		// Every cancel in protect returns quietly without a message, because choose returns null
		// on cancel.
		File keyFile = choose("Escolha a chave pública (.puk) do destinatário", "puk");
		if (keyFile == null) {
			return;
		}
		byte[] signedKey = Files.readAllBytes(keyFile.toPath());
		CAdESChecker checker = new CAdESChecker();
		// The owner shown for confirmation is the first certificate in the chain of the first
		// entry returned by the attached-signature check.
		X509Certificate owner = checker.checkAttachedSignature(signedKey).get(0).getChain().getFirst();
		int confirm = SignerDialog.showConfirmDialog(null, "A chave pública é de " + new BasicCertificate(owner).getName()
				+ ". Deseja continuar?", "Confirmação", JOptionPane.YES_NO_OPTION);
		if (confirm != JOptionPane.YES_OPTION) {
			return;
		}
		File in = choose("Escolha o arquivo que será protegido", null);
		if (in == null) {
			return;
		}
		EncrypDecrypt crypto = new EncrypDecrypt();
		// The encapsulated content of the .puk is extracted, re-encoded as base64 and handed to
		// getPublicKeyFromBase64 to rebuild the recipient's key.
		PublicKey key = crypto.getPublicKeyFromBase64(
				Base64.toBase64String(checker.getAttached(signedKey, false).getExtractedContent()));
		// The output path is the input path plus ".seguro", so report.pdf becomes
		// report.pdf.seguro. The success message appears only if that file exists afterwards.
		File out = new File(in.getAbsolutePath() + EXTENSION);
		crypto.cryptFile(in, out, key);
		if (out.exists()) {
			SignerDialog.showMessageDialog(null, "Arquivo protegido gravado em: " + out.getAbsolutePath(), "Sucesso",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/** Abre um arquivo protegido para o usuário; grava o original ao lado, sem a extensão ".seguro". */
	void open() throws Throwable {
		// The filter receives "seguro" without the dot, which is the form FileNameExtensionFilter
		// expects.
		File in = choose("Escolha o arquivo protegido", EXTENSION.substring(1));
		if (in != null) {
			String name = in.getAbsolutePath();
			// A case-insensitive suffix check over the last seven characters, so "a.SEGURO"
			// passes. A name shorter than the suffix gives a negative offset, which regionMatches
			// reports as no match.
			if (!name.regionMatches(true, name.length() - EXTENSION.length(), EXTENSION, 0, EXTENSION.length())) {
				throw new IllegalArgumentException("O arquivo escolhido não termina com " + EXTENSION);
			}
			// Stripping the suffix gives the output path, so /tmp/report.pdf.seguro decrypts to
			// /tmp/report.pdf in the same folder. No success message is shown here.
			new EncrypDecrypt().decryptFile(in, new File(name.substring(0, name.length() - EXTENSION.length())));
		}
	}

	/**
	 * Returns null on cancel. When an extension is given, its filter is the only one offered.
	 */
	private static File choose(String title, String extension) {
		JFileChooser chooser = new FileChooserSigner();
		chooser.setDialogTitle(title);
		if (extension != null) {
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter(new FileNameExtensionFilter("(." + extension + ")", extension));
		}
		return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
