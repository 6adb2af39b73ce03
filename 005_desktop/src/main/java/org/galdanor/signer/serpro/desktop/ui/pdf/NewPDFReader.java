/*
 * Shows a PDF one page at a time in an undecorated Swing frame, lets the user click where a
 * signature stamp should go, and then signs the file through SignerPDF or SignerPDF_ITI. PDFReader
 * builds the widgets, loads the document with PDFBox and wires every listener. The listeners share
 * the open PDDocument, the current page index, the last rendered page image and the stamp
 * position. A click on the page turns mouse coordinates into page coordinates (posX, posY) and
 * records stampPage. The Assinar button passes these to the signer, then moves the signed copy
 * over the original or to a path the user picks.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.exception.SerproSignerExcetion;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.CertNotAfterWarn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewPDFReader extends JFrame {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NewPDFReader.class);
	private String fileName;

	/**
	 * Page tree of doc, read by the click handler to get each page's media box for scaling.
	 */
	PDPageTree pages;
	/**
	 * Page count from loadFile; navigation keeps actualPage within 0 to maxPage - 1.
	 */
	private int maxPage = 0;
	/**
	 * Zero-based index of the page on screen. zoom() renders it and the signers receive it.
	 */
	private int actualPage = 0;
	private PDFRenderer renderer;

	/**
	 * Last page rendered by zoom() at scale 1. Its size is the divisor when a click is converted
	 * to page coordinates.
	 */
	BufferedImage imagePage = null;
	/**
	 * Stamp image, loaded on the first click on the page and reused for every later click.
	 */
	BufferedImage imgStamp = null;

	// variaveis do carimbo - coordenadas
	int posX = 0;
	int posY = 0;
	/**
	 * Page that holds the stamp. -1 matches no page index, so the stamp label stays hidden on
	 * every page until the first click.
	 */
	private int stampPage = -1;
	PDDocument doc;
	boolean isLandscape = false;

	/**
	 * Passed unchanged to the signer. The two-argument constructor keeps this default.
	 */
	String typeSignature = "RB";
	boolean isUsePBAD = false;
	/**
	 * When false, Cancelar shows NewToolsInterface again before closing this frame.
	 */
	boolean oldIterface = false;

	/**
	 * Construtor
	 * 
	 * @param strFile
	 * @param typeSignature
	 * @param isITIPatern
	 * @param oldInterface
	 * @throws InvalidPasswordException
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws InterruptedException
	 */
	public NewPDFReader(String strFile, String typeSignature, boolean isITIPatern, boolean oldInterface)
			throws InvalidPasswordException, IOException, NumberFormatException, InterruptedException {

		this.typeSignature = typeSignature;
		isUsePBAD = isITIPatern;
		oldIterface = oldInterface;
		// All construction work happens in PDFReader, which ends by showing the frame. Each
		// constructor stores its flags first so they are set before any listener can read them.
		PDFReader(strFile);
	}

	/**
	 * Construtor
	 * 
	 * @param strFile
	 * @param typeSignature
	 * @param oldInterface
	 * @throws InvalidPasswordException
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws InterruptedException
	 */
	public NewPDFReader(String strFile, String typeSignature, boolean oldInterface) throws InvalidPasswordException,
			IOException, NumberFormatException, InterruptedException {

		this.typeSignature = typeSignature;

		oldIterface = oldInterface;

		PDFReader(strFile);

	}

	/**
	 * Construtor
	 * 
	 * @param strFile
	 * @param oldInterface
	 * @throws InvalidPasswordException
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws InterruptedException
	 */
	public NewPDFReader(String strFile, boolean oldInterface) throws InvalidPasswordException, IOException,
			NumberFormatException, InterruptedException {

		oldIterface = oldInterface;

		PDFReader(strFile);
	}

	@SuppressWarnings("serial")
	public void PDFReader(String strFile) {
		
		Main.showLoadingScreen("");
		
		// Must run before initComponents, because its pack() makes the frame displayable, and
		// Swing rejects setUndecorated on a displayable frame.
		this.setUndecorated(true);

		// Widgets must exist before loadFile, since the render started there calls zoom(), which
		// resizes lblImg and pnlInternalContent and writes lblStatus.
		initComponents();
		
		lblImg.setText(null);
		lblStamp.setText(null);

		this.fileName = strFile;

		// carregando o arquivo
		try {
			// Any failure to open or render, including a wrong password, hides the loading screen
			// and is rethrown as SerproSignerExcetion with the original message.
			loadFile();
			
		} catch (Exception e) {
			Main.hideLoadingScreen();
			throw new SerproSignerExcetion("Arquivo com problemas:" + e.getMessage());
		}

		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);

		// The Assinar handler picks its signer from this configuration value, whatever the
		// constructor stored in isUsePBAD.
		isUsePBAD = SerproSignerConfigurations.getInstance().isUsePBAD();

		
		// Clicking the stamp removes it by shrinking the label to zero size and clearing its icon.
		// Assinar then refuses to sign until the page is clicked again.
		lblStamp.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				lblStamp.setBounds(0, 0, 0, 0);
				lblStamp.setIcon(null);
			}
		});

		lblImg.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (imgStamp == null) {
					try {
						// With a default theme set, the stamp path comes from the theme map under
						// "<theme>.image.stamp". The ".extra" key wins when getStampInfo() is
						// positive and that key exists. Without a theme, one of two bundled images
						// is used, chosen the same way.
						HashMap<String, String> config = SerproSignerConfigurations.getInstance().getTheme();
						if (!SerproSignerConfigurations.getInstance().getDefaultTheme().isEmpty()) {

							String configDefaultImage = config
									.get(SerproSignerConfigurations.getInstance().getDefaultTheme() + ".image.stamp");
							// se tiver extras e também a opção default com mais informações,
							// prioriza mostrar mais informações no carimbo
							if (SerproSignerConfigurations.getInstance().getStampInfo() > 0
									&& config.get(SerproSignerConfigurations.getInstance().getDefaultTheme()
											+ ".image.stamp.extra") != null) {
								configDefaultImage = config.get(SerproSignerConfigurations.getInstance()
										.getDefaultTheme() + ".image.stamp.extra");
							}

							if (configDefaultImage != null) {
								imgStamp = ImageIO.read(new File(configDefaultImage));
							}
						} else {
							if(SerproSignerConfigurations.getInstance().getStampInfo() > 0) {
								imgStamp = ImageIO.read(getClass().getClassLoader().getResource("images/stampExtraInfo.png"));
							}
							else {
								imgStamp = ImageIO.read(getClass().getClassLoader().getResource("images/stampInfo.png"));
							}
						}
						
					} catch (IOException e1) {
						logger.error(e1.getMessage());
					}

				}

				// If no image could be loaded (missing theme key or read error), the click is
				// ignored and nothing is placed.
				if (imgStamp == null) {
					return;
				}

				// The media box gives the page size in PDF units. isLandscape is set here even
				// though both branches below compute the position the same way.
				PDRectangle mediaBox = doc.getPage(actualPage).getMediaBox();
				isLandscape = (mediaBox.getWidth() > mediaBox.getHeight());

				if (isLandscape) {

					float xco = 1;
					float yco = 1;
					xco = pages.get(actualPage).getMediaBox().getWidth() / imagePage.getWidth();
					yco = pages.get(actualPage).getMediaBox().getHeight() / imagePage.getHeight();

					// centralizando a posição do carimbo no clique do usuário
					posX = Math.round(xco * (e.getX() - ((lblImg.getWidth() - imagePage.getWidth()) / 2)));
					// Scale factors turn label pixels into page units, after removing any centring
					// gap between lblImg and the image. zoom() sizes lblImg to the image, so the
					// gap is normally 0. Example: media box 612×792 rendered as 612×792 gives xco
					// = yco = 1, and a click at (100, 200) yields posX = 100, posY = 200. posY
					// counts downward from the top edge, as on screen.
					posY = Math.round(yco * (e.getY() - ((lblImg.getHeight() - imagePage.getHeight()) / 2)));
				} else {

					float xco = 1;
					float yco = 1;
					xco = pages.get(actualPage).getMediaBox().getWidth() / imagePage.getWidth();
					yco = pages.get(actualPage).getMediaBox().getHeight() / imagePage.getHeight();

					// centralizando a posição do carimbo no clique do usuário
					posX = Math.round(xco * (e.getX() - ((lblImg.getWidth() - imagePage.getWidth()) / 2)));
					posY = Math.round(yco * (e.getY() - ((lblImg.getHeight() - imagePage.getHeight()) / 2)));
				}

				// Shrinks the stamp to 19.7% of its pixel size for the on-screen preview. It does
				// not change the stamp position sent to the signer.
				lblStamp.setIcon(new ImageIcon(NewPDFReader.this.zoom(imgStamp, actualPage, 0.197f)));

				// centralizando a posição do carimbo com relaçao ao mouse
				lblStamp.setBounds(e.getX() + 10, e.getY() + 8, 170, 55);
				lblStamp.setVisible(true);

				// Remembers the page of this placement, so the navigation handlers show the stamp
				// only on that page. A new click on another page moves it there.
				stampPage = actualPage;

				btnValidate.setEnabled(true);
			}
		});

		btnNext.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Moves forward only while another page exists. With 3 pages, index 2 is the last
				// page and 3 > 3 fails.
				if (maxPage > actualPage + 1) {
					actualPage++;
					lblImg.setIcon(new ImageIcon(zoom()));
					if (stampPage == actualPage)
						lblStamp.setVisible(true);
					else
						lblStamp.setVisible(false);
				}
			}
		});

		btnPrev.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (actualPage > 0) {
					actualPage--;
					lblImg.setIcon(new ImageIcon(zoom()));

					if (stampPage == actualPage)
						lblStamp.setVisible(true);
					else
						lblStamp.setVisible(false);

				}
			}
		});

		btnFirst.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				actualPage = 0;
				lblImg.setIcon(new ImageIcon(zoom()));
				if (stampPage == actualPage)
					lblStamp.setVisible(true);
				else
					lblStamp.setVisible(false);
			}
		});

		btnLast.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Jumps to the last page. The stamp label's visibility follows whether this is
				// stampPage.
				actualPage = maxPage - 1;
				lblImg.setIcon(new ImageIcon(zoom()));
				if (stampPage == actualPage)
					lblStamp.setVisible(true);
				else
					lblStamp.setVisible(false);
			}
		});

		// Bound to Escape anywhere in the window. It releases the PDF and closes the frame.
		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				closeDocument();
				NewPDFReader.this.dispose();
			}
		};

		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (!oldIterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}
				closeDocument();
				NewPDFReader.this.dispose();
			}
		});

		// WHEN_IN_FOCUSED_WINDOW lets Escape fire whichever child component has focus.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
		getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

		btnValidate.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				boolean canceled = false;
				boolean hasError = false;

				String signedFile = "none";
				
				// The stamp label's icon, not btnValidate's state, decides whether a stamp is
				// placed. Clicking the stamp clears the icon but leaves the button enabled.
				if (lblStamp.getIcon() == null) {
					SignerDialog.showMessageDialog(null,
							"Clique sobre o local na página onde será inserido o carimbo de assinatura", "Falha",
							SignerDialog.ERROR_MESSAGE);
					return;
				}

				try {

					// The signed copy is written next to the source. The regex is case-insensitive
					// and anchored at the end, so "contrato.PDF" becomes "contrato-assinado.pdf".
					signedFile = fileName.replaceAll("(?i).pdf$", "-assinado.pdf");
					
					// janela de espera
					Main.showLoadingScreen("");

					Date certExpDate = null;
					
					// Both signers take the same arguments: source, target, stamp page, page
					// coordinates and signature type. The certificate expiry date is read only
					// when the user did not cancel.
					if (isUsePBAD) {
						logger.debug("Assinando PDF PBAD");
						SignerPDF_ITI signerPDFITI = new SignerPDF_ITI(fileName, signedFile, actualPage, posX, posY, typeSignature);
						canceled = signerPDFITI.getResult().getActionCanceled();
						if(!canceled) {
							certExpDate = signerPDFITI.getCertExpDate();
						}
						
					} else {
						logger.debug("Assinando PDF");
						SignerPDF signerPDF = new SignerPDF(fileName, signedFile, actualPage, posX, posY, typeSignature);
						canceled = signerPDF.getResult().getActionCanceled();
						if(!canceled) {
							certExpDate = signerPDF.getCertExpDate();
						}
					}
					
					Main.hideLoadingScreen();

					if (!canceled) {
						// The document must be closed before the original file can be deleted and
						// replaced below. Setting doc to null makes a later closeDocument do
						// nothing.
						doc.close();
						doc = null;

						try {
							int result = SignerDialog.showConfirmDialog(null,
									"O Arquivo original será substituído pelo arquivo assinado, "
									+ "mas é possível criar um novo, com outro nome, deseja criar?",
									"Criar Novo Arquivo", SignerDialog.YES_NO_OPTION);

							// Option 0 is "yes": the user picks a new target path. Any other
							// answer keeps fileName, so the original is replaced by the signed
							// copy.
							if (result == 0) {

								JFileChooser fileChooser = new JFileChooser();
								fileChooser.setAcceptAllFileFilterUsed(false);
								FileNameExtensionFilter filter = new FileNameExtensionFilter("Pdf", "pdf", "PDF");
								fileChooser.addChoosableFileFilter(filter);
								fileChooser.setApproveButtonText("Salvar");
								fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
								fileChooser.setCurrentDirectory(new File(fileName));

								int returnValue = fileChooser.showSaveDialog(fileChooser);

								if (returnValue == JFileChooser.APPROVE_OPTION) {
									fileName = fileChooser.getSelectedFile().getAbsolutePath();

									// Adds the extension when the chosen name lacks it in any
									// letter case.
									if (!fileName.toLowerCase().endsWith(".pdf")) {
										fileName += ".pdf";
									}
								} else {
									// Leaving the chooser stops here. The finally block still
									// disposes the frame, and the signed copy stays at signedFile.
									return;
								}
							}

							// The destination is deleted first because Commons IO moveFile throws
							// when the destination already exists.
							FileUtils.deleteQuietly(new File(fileName));

							FileUtils.moveFile(new File(signedFile), new File(fileName));

							SignerDialog.showMessageDialog(null, "Arquivo gerado com sucesso: " + fileName,
									"Sucesso", SignerDialog.INFORMATION_MESSAGE);
														
							// Runs only after a successful move, with the expiry date read from
							// the signer.
							CertNotAfterWarn.showWarn(certExpDate);

						} catch (Throwable error) {
							logger.error(
									"Ocorreu algum erro ao tentar mover o arquivo de assinatura" + error.getMessage());
							SignerDialog.showMessageDialog(null,
									"Ocorreu algum erro ao tentar mover o arquivo de assinatura,"
											+ " verifique se o arquivo PDF não está aberto em outro programa e tente novamente",
									"Falha", SignerDialog.ERROR_MESSAGE);
							// The move failed after doc was closed, so the frame is disposed here
							// rather than left open without a document.
							hasError = true;
							NewPDFReader.this.dispose();
						}
					}

				} catch (IOException e2) {
					SignerDialog.showMessageDialog(null,
							"Ocorreu algum erro ao tentar assinar, verifique "
							+ "se o arquivo PDF não está aberto em outro programa e tente novamente",
							"Falha", SignerDialog.ERROR_MESSAGE);
					hasError = true;
					// Signing I/O failures close the document and the frame, since the file may be
					// locked by another program.
					closeDocument();
					NewPDFReader.this.dispose();
				} catch (Throwable e1) {
					Main.hideLoadingScreen();
					hasError = true;
					// Any partial signed output is deleted so a retry starts clean. The frame
					// stays open with the document still loaded.
					File tempFile = new File(signedFile);
					
					if(tempFile != null && tempFile.exists()) {
						tempFile.delete();
					}
					
					// The message is matched case-insensitively, so any message containing
					// "cancel" is treated as a user cancel rather than an error.
					if (e1.getMessage() != null && e1.getMessage().toLowerCase().contains("cancel")) {
						logger.info(e1.getMessage());
						SignerDialog.showMessageDialog(null,
								"Ação cancelada, se necessário tente novamente!",
								"Cancelado", SignerDialog.WARNING_MESSAGE);

					} else if (e1.getCause() != null && e1.getCause() instanceof CertificateValidatorCRLException) {
						logger.error(e1.getMessage());
						SignerDialog.showMessageDialog(null,
								e1.getMessage()
										+ "<br> Se necessário urgência na assinatura, verifique as configurações para desabilitar essa validação!",
								"Erro ao Assinar", SignerDialog.ERROR_MESSAGE);
					} else if (e1.getMessage() != null) {
						logger.error(e1.getMessage());
						SignerDialog.showMessageDialog(null,
								"Ocorreu algum erro ao tentar assinar \n" + e1.getMessage(), "Falha",
								SignerDialog.ERROR_MESSAGE);
					} else {
						logger.error("Erro não identificado" + e1.getCause());
						SignerDialog.showMessageDialog(null, "Ocorreu algum erro ao tentar assinar", "Falha",
								SignerDialog.ERROR_MESSAGE);
					}
	
				} finally {
					Main.hideLoadingScreen();
					// Disposal on success only. After a caught Throwable or a signer cancel, the
					// frame stays open for another attempt.
					if (!hasError && !canceled) {
						NewPDFReader.this.dispose();
					}
				}

			}
		});

		try {

			// First display of the page. Failures here show a dialog but leave the frame hidden.
			lblImg.setIcon(new ImageIcon(zoom()));

			this.setVisible(true);

		} catch (Exception e) {
			logger.error("Erro não identificado" + e.getCause());
			SignerDialog.showMessageDialog(null, "Ocorreu algum erro ao tentar abrir " + "o arquivo, tente novamente",
					"Falha", SignerDialog.ERROR_MESSAGE);
		}

	}

	private void loadFile() throws InvalidPasswordException, IOException, NumberFormatException, InterruptedException {

		File file = new File(fileName);

		Main.showLoadingScreen("");

		doc = PDDocument.load(file);
		// Only the first page's rotation is checked. A 90° or 270° page raises the document
		// version to 1.5 when it is lower.
		int degree = doc.getPage(0).getRotation();
		if ((degree == 90 || degree == 270) && doc.getVersion() < 1.5f) {
			doc.setVersion(1.5f);
		}

		pages = doc.getPages();

		// The custom renderer draws annotations semi-transparent. It is kept in the field so
		// zoom() can render any page on demand.
		MyPDFRenderer renderer = new MyPDFRenderer(doc);
		this.renderer = renderer;

		maxPage = doc.getNumberOfPages();

		// start a thread
		Thread th = new Thread(new Runnable() {
			public void run() {
				NewPDFReader.this.zoom();
			}
		});
		// The caller blocks here: a one-second pause, then the thread runs zoom() and join waits
		// for it. imagePage, lblImg's size and the status text are set before loadFile returns,
		// and interrupt reaches an already finished thread.
		Thread.sleep(1000);
		th.start();
		th.join();

		Main.hideLoadingScreen();
		th.interrupt();

	}

	/**
	 * Safe to call more than once: after the first close, doc is null and the call does nothing.
	 * Close errors are only logged.
	 */
	private void closeDocument() {
		try {
			if (doc != null) {
				doc.close();
				doc = null;
			}
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}

	private JButton btnCancel;
	private JButton btnFirst;
	private JButton btnLast;
	private JButton btnNext;
	private JButton btnPrev;
	private JButton btnValidate;
	private JLabel lblImg;
	private JLabel lblStamp;
	private JLabel lblStatus;
	private JPanel pnlButtons;
	private JPanel pnlInternalContent;
	private JScrollPane pnlScrollImage;
	private JLabel txtCli;

	private void initComponents() {

		Main.showLoadingScreen("");

		pnlScrollImage = new JScrollPane();

		pnlInternalContent = new JPanel();
		lblStamp = new JLabel();
		lblImg = new JLabel();
		pnlButtons = new JPanel();
		btnFirst = new JButton();
		btnPrev = new JButton();
		btnNext = new JButton();
		btnLast = new JButton();
		btnCancel = new JButton();
		btnValidate = new JButton();
		lblStatus = new JLabel();

		// The frame closes only through Cancelar, Escape or the signing flow, each of which runs
		// its own cleanup.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setMaximumSize(new Dimension(500, 600));
		setMinimumSize(new Dimension(500, 600));
		setName("frmPrincipal");
		setResizable(false);

		pnlInternalContent.setPreferredSize(new Dimension(500, 600));
		// Null layout: lblImg and lblStamp are placed by setBounds. zoom() updates this panel's
		// preferred size so the scroll pane can scroll to the whole page.
		pnlInternalContent.setLayout(null);

		pnlInternalContent.setBackground(java.awt.Color.DARK_GRAY);

		lblStamp.setText("lblStamp");
		// Added before lblImg, so Swing paints the stamp label above the page image.
		pnlInternalContent.add(lblStamp);
		lblStamp.setBounds(20, 110, 100, 70);

		lblImg.setHorizontalAlignment(SwingConstants.CENTER);
		lblImg.setText("lblImg");
		lblImg.setBorder(null);
		pnlInternalContent.add(lblImg);
		lblImg.setBounds(10, 10, 100, 70);

		pnlScrollImage.setViewportView(pnlInternalContent);

		btnFirst.setText("<html>&laquo; &nbsp; Primeira </html>");
		btnFirst.setMinimumSize(new Dimension(115, 30));
		btnFirst.setPreferredSize(new Dimension(115, 30));
		btnFirst.setMaximumSize(new Dimension(115, 30));
		btnFirst.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// setCursor here is called on the frame, not the button, so the hand cursor
				// applies to the whole window while the pointer is over the button.
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}
		});

		btnPrev.setText("<html>&lt; &nbsp; Anterior </html>");
		btnPrev.setMinimumSize(new Dimension(115, 30));
		btnPrev.setPreferredSize(new Dimension(115, 30));
		btnPrev.setMaximumSize(new Dimension(115, 30));
		btnPrev.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}
		});

		btnNext.setText("<html>  Próxima &nbsp; &gt;</html>");
		btnNext.setMinimumSize(new Dimension(115, 30));
		btnNext.setPreferredSize(new Dimension(115, 30));
		btnNext.setMaximumSize(new Dimension(115, 30));
		btnNext.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}
		});

		btnLast.setText("<html>  Última &nbsp;&raquo;</html>");
		btnLast.setMinimumSize(new Dimension(115, 30));
		btnLast.setPreferredSize(new Dimension(115, 30));
		btnLast.setMaximumSize(new Dimension(115, 30));
		btnLast.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}
		});

		btnCancel.setText("Cancelar");
		btnCancel.setBackground(java.awt.Color.RED);
		btnCancel.setMinimumSize(new Dimension(10, 25));
		btnCancel.setPreferredSize(new Dimension(100, 25));
		btnCancel.setMaximumSize(new Dimension(100, 25));
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}
		});

		btnValidate.setText("Assinar");
		btnValidate.setBackground(java.awt.Color.GREEN);
		btnValidate.setMinimumSize(new Dimension(100, 25));
		btnValidate.setPreferredSize(new Dimension(100, 25));
		btnValidate.setMaximumSize(new Dimension(100, 25));
		btnValidate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// A wait cursor marks the button as unusable until a stamp has been placed.
				if (btnValidate.isEnabled()) {
					setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
				} else {
					setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}
		});
		// Enabled by the first successful stamp placement in the page click handler.
		btnValidate.setEnabled(false);

		// Placeholder. zoom() overwrites it with the real page count on the first render.
		lblStatus.setText("Página 1/1");

		// TEXTOS DE AJUDA
		txtCli = new javax.swing.JLabel();
		txtCli.setFont(new Font("Dialog", Font.BOLD | Font.ITALIC, 13));
		txtCli.setForeground(java.awt.Color.blue);

		txtCli.setText("Use o mouse e clique no local do arquivo onde deseja mostrar o selo de referência.");

		GroupLayout pnlButtonsLayout = new GroupLayout(pnlButtons);
		pnlButtonsLayout.setHorizontalGroup(pnlButtonsLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(pnlButtonsLayout.createSequentialGroup().addContainerGap()
						.addGroup(pnlButtonsLayout.createParallelGroup(Alignment.TRAILING)
								.addComponent(txtCli, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 641, Short.MAX_VALUE)
								.addGroup(pnlButtonsLayout.createSequentialGroup()
										.addGroup(pnlButtonsLayout.createParallelGroup(Alignment.TRAILING)
												.addGroup(pnlButtonsLayout.createSequentialGroup()
														.addComponent(btnFirst, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addPreferredGap(ComponentPlacement.RELATED).addComponent(btnPrev, GroupLayout.DEFAULT_SIZE, 115,
																Short.MAX_VALUE)
														.addPreferredGap(ComponentPlacement.RELATED).addComponent(btnNext, GroupLayout.DEFAULT_SIZE, 115,
																Short.MAX_VALUE)
														.addPreferredGap(ComponentPlacement.RELATED).addComponent(btnLast, GroupLayout.DEFAULT_SIZE, 115,
																Short.MAX_VALUE)
														.addPreferredGap(ComponentPlacement.RELATED, 63, Short.MAX_VALUE))
												.addGroup(pnlButtonsLayout.createSequentialGroup()
														.addComponent(btnValidate, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(ComponentPlacement.RELATED)))
								.addGroup(pnlButtonsLayout.createParallelGroup(Alignment.LEADING).addComponent(lblStatus)
										.addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		)
						.addGap(203)));
		pnlButtonsLayout.setVerticalGroup(pnlButtonsLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(pnlButtonsLayout.createSequentialGroup().addContainerGap().addComponent(txtCli, GroupLayout.DEFAULT_SIZE, 17, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(pnlButtonsLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(btnFirst, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnPrev, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnNext, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnLast, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblStatus))
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(pnlButtonsLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnValidate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap()));
		pnlButtons.setLayout(pnlButtonsLayout);

		GroupLayout layout = new GroupLayout(getContentPane());
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.CENTER)
				.addComponent(pnlScrollImage, GroupLayout.PREFERRED_SIZE, 716, GroupLayout.PREFERRED_SIZE)
				.addComponent(pnlButtons, GroupLayout.PREFERRED_SIZE, 720, GroupLayout.PREFERRED_SIZE));
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.CENTER)
				.addGroup(layout.createSequentialGroup().addComponent(pnlScrollImage, GroupLayout.DEFAULT_SIZE, 589, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.RELATED).addComponent(pnlButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		getContentPane().setLayout(layout);

		pack();
		setLocationRelativeTo(null);

		Main.hideLoadingScreen();

	}

	/**
	 * Renderer that swaps in MyPageDrawer for every page it draws.
	 */
	private static class MyPDFRenderer extends PDFRenderer {

		public MyPDFRenderer(PDDocument document) {
			super(document);
		}

		@Override
		protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
			return new MyPageDrawer(parameters);
		}
	}

	/**
	 * Page drawer that draws annotations at reduced opacity. Glyph drawing simply delegates to
	 * PDFBox.
	 */
	private static class MyPageDrawer extends PageDrawer {

		public MyPageDrawer(PageDrawerParameters parameters) throws IOException {
			super(parameters);
		}

		@Override
		protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, String unicode, Vector displacement)
				throws IOException {
			super.showGlyph(textRenderingMatrix, font, code, unicode, displacement);
		}

		// desenha as anotações com transparência
		@Override
		public void showAnnotation(PDAnnotation annotation) throws IOException {
			// Saving and restoring the graphics state keeps the 35% fill alpha limited to this
			// annotation, so page content drawn later is unaffected.
			saveGraphicsState();
			
			getGraphicsState().setNonStrokeAlphaConstant(0.35);
			
			super.showAnnotation(annotation);

			restoreGraphicsState();
		}
	}

	private BufferedImage zoom() {

		try {

			// Scale 1 renders at PDFBox's 72 DPI, one pixel per PDF unit, which keeps the click
			// scale factors near 1. If rendering fails, the error is logged and the previous
			// imagePage is reused below.
			imagePage = this.renderer.renderImage(actualPage, 1f);

			lblImg.setSize(imagePage.getWidth(), imagePage.getHeight());

			pnlInternalContent.setPreferredSize(lblImg.getSize());

			// The page number shown is one-based, so actualPage 0 of 5 pages reads "Página 1/5".
			lblStatus.setText("Página " + (actualPage + 1) + "/" + maxPage);

		} catch (Throwable error) {
			logger.error(error.getMessage());
		}

		// At scale 1 this returns a same-sized copy of the rendered page for the label icon.
		return zoom(imagePage, actualPage, 1f);
	}

	private BufferedImage zoom(BufferedImage originalImage, int actualPage, float scale) {

		// Calls with no rotation. Rotation is applied only for angles above 0.
		return zoom(originalImage, actualPage, scale, 0);
	}

	private BufferedImage zoom(BufferedImage originalImage, int actualPage, float scale, double rotate) {
		try {

			// Target size is the scaled size rounded to the nearest pixel. Example: an 860×280
			// stamp at 0.197 becomes 169×55.
			int w = Math.round((float) originalImage.getWidth() * scale);
			int h = Math.round((float) originalImage.getHeight() * scale);

			// Type 0 (TYPE_CUSTOM) cannot be passed to the BufferedImage constructor, so such
			// sources are copied as TYPE_INT_ARGB, keeping colours and transparency.
			int type = originalImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : originalImage.getType();

			BufferedImage resizedImage = new BufferedImage(w, h, type);

			Graphics2D g = resizedImage.createGraphics();
			// Src copies source pixels, alpha included, instead of blending them over the empty
			// target, so transparent stamp areas stay transparent.
			g.setComposite(AlphaComposite.Src);

			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.drawImage(originalImage, 0, 0, w, h, null);
			g.dispose();

			// Zero or negative angles return the scaled image unrotated.
			if (rotate > 0) {
				resizedImage = rotateImage(rotate, resizedImage);
			}

			return resizedImage;

		} catch (Throwable error) {
			logger.error(error.getMessage());
			// Any failure, including a null source image, is logged and yields null instead of an
			// exception.
			return null;
		}
	}

	public static BufferedImage rotateImage(double angle, BufferedImage img) {

		BufferedImage rotate = null;
		try {
			double radians = Math.toRadians(angle);
			double sin = Math.abs(Math.sin(radians));
			double cos = Math.abs(Math.cos(radians));

			// The rotated image's bounding box. Example: 200×100 turned 90° gives 100×200.
			int newWidth = (int) Math.round((img.getWidth() * cos) + (img.getHeight() * sin));
			int newHeight = (int) Math.round((img.getWidth() * sin) + (img.getHeight() * cos));

			// The result is 1-bit black and white, so colour and alpha from the source are lost.
			rotate = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_BYTE_BINARY);
			Graphics2D g2d = rotate.createGraphics();

			int x = (newWidth - img.getWidth()) / 2;
			int y = (newHeight - img.getHeight()) / 2;

			AffineTransform at = new AffineTransform();
			// Rotates about the centre of the new canvas, after shifting the source so it is
			// centred. For 200×100 at 90°: x = -50, y = 50, pivot (50, 100).
			at.setToRotation(Math.toRadians(angle), x + (img.getWidth() / 2), y + (img.getHeight() / 2));
			at.translate(x, y);
			g2d.setTransform(at);

			g2d.drawImage(img, 0, 0, null);
			g2d.dispose();
		} catch (Throwable error) {
			logger.error(error.getMessage());
		}
		// Returns null if any step above failed.
		return rotate;
	}

}
