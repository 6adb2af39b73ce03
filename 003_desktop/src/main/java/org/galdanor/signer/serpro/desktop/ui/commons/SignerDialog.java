/*
 * Builds and shows modal, always-on-top Swing message and confirm dialogs. Each one has a wrapped
 * HTML message, a type icon, a logo and image buttons placed at absolute coordinates. The static
 * helpers turn any message object into text and construct a SignerDialog, and every constructor
 * runs showDialog. showDialog measures the text, sizes the window from that measurement, places
 * the buttons relative to the final size and then blocks in setVisible until the dialog is
 * disposed. Each button listener stores its result code in selectedButton before disposing, so the
 * value read after construction is the user's choice, or CLOSED_OPTION when Escape ended the
 * dialog.
 */
package org.galdanor.signer.serpro.desktop.ui.commons;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * The dialog is modal and made visible inside its constructor, so the constructor returns only
 * after the dialog has been closed, and selectedButton() is meaningful only then.
 */
public class SignerDialog extends JDialog {

	/**
	 * Button-set codes are bit values (CANCEL 1, YES 2, NO 4, OK 8), and the combined sets are
	 * their sums, e.g. YESNO = 2 + 4 = 6. setButtons matches exact values rather than testing
	 * bits, so any other sum, such as 12, falls to its default and shows OK alone.
	 */
	public final static int BTOK = 8;
	public final static int BTCANCEL = 1;
	public final static int BTYES = 2;
	public final static int BTNO = 4;
	public final static int BTYESNO = 6;
	public final static int BTYESNOCANCEL = 7;
	public final static int BTOKCANCEL = 9;
	/**
	 * Result and message-type codes use the same numbers as JOptionPane's constants, with
	 * SUCCESS_MESSAGE as an extra type; several share a value, e.g. YES_OPTION and OK_OPTION are
	 * both 0.
	 */
	public final static int YES_OPTION = 0;
	public final static int NO_OPTION = 1;
	public final static int CANCEL_OPTION = 2;
	public final static int OK_OPTION = 0;
	public final static int CLOSED_OPTION = -1;
	public static final int DEFAULT_OPTION = -1;
	public final static int YES_NO_OPTION = 0;
	public final static int YES_NO_CANCEL_OPTION = 1;
	public final static int OK_CANCEL_OPTION = 2;
	public final static int ERROR_MESSAGE = 0;
	public final static int INFORMATION_MESSAGE = 1;
	public final static int WARNING_MESSAGE = 2;
	public final static int QUESTION_MESSAGE = 3;
	public final static int SUCCESS_MESSAGE = 4;
	public final static int PLAIN_MESSAGE  = -1;
	
	private static final long serialVersionUID = 1L;
    /**
     * Stays CLOSED_OPTION (-1) unless a button's listener overwrites it, which is what
     * distinguishes an Escape close from a real choice.
     */
    private int selectedButton = CLOSED_OPTION;
    private int lblWidth=0;
    private int lblHeight=0;
    private int lblTextHeight = 0;
    private String messageHtml = null;
    /**
     * Invisible character that the HTML renderer may break a line at, used to wrap long unbroken
     * tokens such as file paths.
     */
    private static final char ZWSP = '\u200B'; // zero-width space

    /**
     * Shows a sample Yes/No/Cancel confirm and prints the returned code: 0 for Yes, 1 for No, 2
     * for Cancel, -1 for Escape.
     */
    public static void main(String[] args) {
    	JLabel label = new JLabel("<html>Para co assinar um arquivo é necessário seguir os seguintes passos: <br/>1 - Se necessário informe seu PIN e escolha o certificado do token<br/>2 - Informe o arquivo do conteúdo <br/>3 - Informe o arquivo P7S original");
		label.setFont(new Font("Arial",Font.PLAIN,12));
    	System.out.println(SignerDialog.showConfirmDialog(null, "Teste", null, YES_NO_CANCEL_OPTION));
    }

    public int selectedButton() { return selectedButton; }
    
    /**
     * PLAIN_MESSAGE and any unknown id fall to the default case, which gives the same information
     * icon as INFORMATION_MESSAGE.
     */
    private Icon getIcon(int icon) {
    	switch (icon) {
    		case ERROR_MESSAGE : return new ImageIcon(getClass().getResource("/newImages/icone_erro.png")); 
    		case INFORMATION_MESSAGE: return new ImageIcon(getClass().getResource("/newImages/icone_info.png"));
    		case WARNING_MESSAGE: return new ImageIcon(getClass().getResource("/newImages/icone_alerta.png"));
    		case QUESTION_MESSAGE: return new ImageIcon(getClass().getResource("/newImages/icone_pergunta.png"));
    		case SUCCESS_MESSAGE: return new ImageIcon(getClass().getResource("/newImages/icone_sucesso.png"));
    		default:return new ImageIcon(getClass().getResource("/newImages/icone_info.png"));            		
    	}    	
    }
    
    /**
     * Maps the option-type code to a button set, then blocks in the constructor until the dialog
     * closes and returns the stored result; the icon is always QUESTION_MESSAGE.
     */
    public static int showConfirmDialog(Object obj,Object message, String title,int option) {
    	switch (option) {
    	case YES_NO_OPTION:	option = BTYESNO; break;
    	case YES_NO_CANCEL_OPTION:option = BTYESNOCANCEL;break; 
    	case OK_CANCEL_OPTION:option = BTOKCANCEL;;break; 
    	// Any other value is passed through unchanged as a button-set code, e.g. BTOK (8) shows a
    	// single OK button.
    	default:
    		break;
    	}
    	String messageText = "";    	
    	// A JLabel contributes its text, which may already be HTML; any other object uses
    	// toString, so a null message throws here with no catch in this method.
    	if (message instanceof String) 
			messageText = (String)message;    		
    	else
    	if (message instanceof JLabel)
    		messageText = ((JLabel)message).getText(); 
    	else
    		messageText = message.toString();
    	SignerDialog sd = new SignerDialog(title,messageText,option,QUESTION_MESSAGE);
    	return sd.selectedButton;
    }
    /**
     * Empty title, OK button only, and PLAIN_MESSAGE, which getIcon shows as the information icon.
     */
    public static void showMessageDialog(Object obj,Object message) {
    	showMessageDialog(obj, message, "", PLAIN_MESSAGE);
    }
    
    /**
     * Always shows a single OK button; the option argument selects only the icon.
     */
    public static void showMessageDialog(Object obj,Object message, String title,int option) {
    	try {
	    	String messageText = "";    	
	    	if (message instanceof String) {
				messageText = (String)message;    		
	    	}else
	    	if (message instanceof JLabel)
	    		messageText = ((JLabel)message).getText(); 
	    	else
	    		messageText = message.toString();
	    	// A null title is replaced by an empty string before the dialog is built.
	    	if (title==null)
	    		new SignerDialog("",messageText,BTOK,option);
	    	else
	    		new SignerDialog(title,messageText,BTOK,option);
    	} catch (Exception e) {
    		// Any exception while building the text or the dialog, such as a null message failing
    		// in toString, is shown instead in a fallback dialog using the exception's message.
    		new SignerDialog("",e.getMessage(),BTOK,option);
    	}
    }
        
    /**
     * Must run after setSize, because every bound is computed from getWidth() and getHeight(). All
     * four buttons are always built, but only those named by the options code are added to the
     * null-layout panel.
     */
    private void setButtons(int options,JPanel panel) {
        JButton cancel = new JButton();
        cancel.setIcon(new ImageIcon(getClass().getResource("/newImages/botao_cancelar.png")));        
        cancel.setBorderPainted(false);
        cancel.setContentAreaFilled(false);
        cancel.setFocusPainted(false);        
        cancel.setSize(90, 50);                
        cancel.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                // Stores the result before dispose(), because dispose() lets the blocked
                // setVisible call return and the caller then reads this field.
                selectedButton = CANCEL_OPTION;
                dispose();
            }
        });
        cancel.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseEntered(MouseEvent e) {        		
			    // setCursor here belongs to the dialog, not to the button, so the hand cursor
			    // applies to the whole window until the mouse leaves the button.
			    setCursor(new Cursor(Cursor.HAND_CURSOR));
	        }	        	   
			@Override
	        public void mouseExited(MouseEvent e) {	        	
	            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	        }   			
	    });
              
        JButton yes = new JButton();        
        yes.setIcon(new ImageIcon(getClass().getResource("/newImages/botao_sim.png")));        
        yes.setBorderPainted(false);
        yes.setContentAreaFilled(false);
        yes.setFocusPainted(false);                        
        yes.setSize(90, 50);        
        yes.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                selectedButton = YES_OPTION;
                dispose();
            }
        });            
        yes.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseEntered(MouseEvent e) {        		
			    setCursor(new Cursor(Cursor.HAND_CURSOR));
	        }	        	   
			@Override
	        public void mouseExited(MouseEvent e) {	        	
	            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	        }   			
	    });
        
        JButton no = new JButton();        
        no.setIcon(new ImageIcon(getClass().getResource("/newImages/botao_nao.png")));
        no.setBorderPainted(false);
        no.setContentAreaFilled(false);
        no.setFocusPainted(false);
        no.setSize(90, 50);        
        no.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                selectedButton = NO_OPTION;
                dispose();
            }
        });                       
        no.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseEntered(MouseEvent e) {        		
			    setCursor(new Cursor(Cursor.HAND_CURSOR));
	        }	        	   
			@Override
	        public void mouseExited(MouseEvent e) {	        	
	            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	        }   			
	    });
              
        JButton ok = new JButton();
        ok.setIcon(new ImageIcon(getClass().getResource("/newImages/botao_ok.png")));
        ok.setBorderPainted(false);
        ok.setContentAreaFilled(false);
        ok.setFocusPainted(false);        
        ok.setSize(90, 50);
        ok.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                selectedButton = OK_OPTION;
                dispose();
            }
        });                      
        ok.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseEntered(MouseEvent e) {        		
			    setCursor(new Cursor(Cursor.HAND_CURSOR));
	        }	        	   
			@Override
	        public void mouseExited(MouseEvent e) {	        	
	            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	        }   			
	    });
        
        // Each button sits 80 px above the bottom edge and is 35 px tall, leaving a 45 px bottom
        // strip; single buttons are centred, e.g. at width 685 the left edge is 342 - 50 = 292.
        switch (options) {
	        case BTOK:
	        	ok.setBounds(getWidth()/2-50, getHeight()-80, 100,35);
	        	panel.add(ok);
	        	break;
	        case BTCANCEL:
	        	cancel.setBounds(getWidth()/2-50, getHeight()-80, 100,35);
	        	panel.add(cancel);
	        	break;
	        case BTYES:	        	
	        	yes.setBounds(getWidth()/2-50, getHeight()-80, 100,35);	        	
	        	panel.add(yes);	        	
	        	break;
	        case BTNO:
	        	no.setBounds(getWidth()/2-50, getHeight()-80, 100,35);
	        	panel.add(no);	        	
	        	break;
	        // The No button is placed left of Yes: at width 685, No spans 242 to 342 and Yes spans
	        // 344 to 444.
	        case BTYESNO:
	        	no.setBounds(getWidth()/2-100, getHeight()-80, 100,35);
	        	yes.setBounds(getWidth()/2+2, getHeight()-80, 100,35);
	        	panel.add(yes);
	        	panel.add(no);
	        	break;        	
	        // Three 90 px buttons spread from width/2 - 140 to width/2 + 140, which is why
	        // showDialog widens this case to at least 500 px.
	        case BTYESNOCANCEL:
	        	no.setBounds(getWidth()/2-140, getHeight()-80, 90,35);
	        	yes.setBounds(getWidth()/2-45, getHeight()-80, 90,35);
	        	cancel.setBounds(getWidth()/2+50, getHeight()-80, 90,35);
	        	panel.add(yes);
	        	panel.add(no);
	        	panel.add(cancel);
	        	break;
	        case BTOKCANCEL:
	        	ok.setBounds(getWidth()/2-100, getHeight()-80, 100,35);
	        	cancel.setBounds(getWidth()/2+2, getHeight()-80, 100,35);
	        	panel.add(ok);
	        	panel.add(cancel);
	        	break;        	
        	// Unknown codes, including DEFAULT_OPTION, get a single centred OK button.
        	default:
	        	ok.setBounds(getWidth()/2-50, getHeight()-80, 100,35);
	        	panel.add(ok);
	    }
    }
    
    /**
     * Uses a fixed title and a Cancel-only button set.
     */
    public SignerDialog(String message) {    	
        // PLAIN_MESSAGE falls to the default case in getIcon, which gives the information icon.
        showDialog("Assinador Serpro",message,BTCANCEL,PLAIN_MESSAGE);
    }

    public SignerDialog(String title,String message) {            
        showDialog(title,message,BTCANCEL,PLAIN_MESSAGE);
    }

    public SignerDialog(String message,int buttons) {            
        showDialog("Assinador Serpro",message,buttons,PLAIN_MESSAGE);        
    }
    
    /**
     * Only this constructor disables the window close box, leaving the buttons and Escape as the
     * ways to end the dialog; the other constructors keep JDialog's default close operation.
     */
    public SignerDialog(String title,String message,int buttons,int icon) {
    	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);        
        showDialog(title,message,buttons,icon);
    }

    /**
     * Insere zero-width space em pontos onde o texto pode quebrar:
     * após separadores comuns e após sequências de 30 caracteres "alfanuméricos".
     */
    static String inserirPontosDeQuebra(String msg) {
        // A null or empty message is returned unchanged.
        if (msg == null || msg.isEmpty()) return msg;

        StringBuilder sb = new StringBuilder(msg.length() + 16);
        // Counts consecutive non-whitespace characters outside tags since the last break point.
        int corridaSemEspaco = 0;
        boolean dentroDeTag  = false;

        for (int i = 0; i < msg.length(); i++) {
            char c = msg.charAt(i);

            // Nunca insira dentro da sintaxe de tag HTML:
            if (c == '<') { dentroDeTag = true; corridaSemEspaco = 0; sb.append(c); continue; }
            // Characters between '<' and '>' never get break points. A bare '<' in plain text
            // therefore suppresses insertion until the next '>'.
            if (c == '>') { dentroDeTag = false; sb.append(c); continue; }

            sb.append(c);

            if (!dentroDeTag) {
                // Real whitespace or an existing ZWSP already allows a break, so the run restarts
                // from zero.
                if (Character.isWhitespace(c) || c == ZWSP) {
                    corridaSemEspaco = 0;
                } else {
                    corridaSemEspaco++;

                    // Ponte após separadores “naturais”
                    if (c == '\\' || c == '/' || c == '_' || c == '-' || c == '.') {
                        sb.append(ZWSP);
                        corridaSemEspaco = 0;
                        // The counter was just reset, so the 30-character check below is skipped
                        // for separators.
                        continue;
                    }

                    // Ponte após 30 caracteres “sem quebra”
                    if (corridaSemEspaco >= 30) {
                        // Example: a 65-character token without separators gets a ZWSP after its
                        // 30th and its 60th character.
                        sb.append(ZWSP);
                        corridaSemEspaco = 0;
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Fills messageHtml, lblWidth and lblTextHeight, which showDialog uses for the window size and
     * the message label, so it must run first.
     */
    public void getLabelSize(String message) {
    	
    	setResizable(false);
    	
    	// largura útil do “cartão” da mensagem (responsiva)
        int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
        // Content width is clamped to 260–600 px: a 1366 px screen gives min(600, 1246) = 600, and
        // a 320 px screen gives max(260, 200) = 260.
        int contentWidth  = Math.min(600, Math.max(260, screenWidth - 120));
        
        // The break points are added before HTML wrapping, so the table tags added next are not
        // altered.
        message = inserirPontosDeQuebra(message);
        
    	// HTML com tabela para forçar word-wrap
        messageHtml = "<html><table width='"+contentWidth+"'><tr><td style='font-size:10px;'>"   // corpo menor
                    + message
                    + "</td></tr></table></html>";

        // 1) Label de medição
        JLabel lblMessage = new JLabel(messageHtml);

        // 2) Largura preferida = até a quebra definida
        Dimension pref = lblMessage.getPreferredSize();
        // The label width is fixed to the table width rather than taken from the measured
        // preferred width.
        lblWidth = contentWidth;

        // 3) Estimativa de altura
        int measuredHeight = lblMessage.getPreferredSize().height;      // 1 linha crua
        // Fixing the width before asking for the preferred size yields the height of the text as
        // wrapped at contentWidth.
        lblMessage.setSize(contentWidth, Integer.MAX_VALUE);            // força quebra
        int heightForWidth = lblMessage.getPreferredSize().height;  // altura real com wrap

        // The largest of the height readings is kept, so the label is never given less height than
        // any of them.
        lblTextHeight = Math.max(Math.max(pref.height, measuredHeight), heightForWidth);

        lblHeight = lblTextHeight;
        
    }
      
    public void showDialog(String title,String message,int buttons,int iconId) {        
    	// Measurement comes first because the window size below is derived from it.
    	getLabelSize(message);    	    	             
    	try {
    		try (InputStream pathSerpro = getClass().getClassLoader().getResourceAsStream("images/tools/btnSign.png")) {
				setIconImage(ImageIO.read(pathSerpro));
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}        
        
        // Window size leaves 50 px left of the text for the icon plus a right margin, and 110 px
        // of height for the top margin and the button strip. Example: text 600 × 40 gives a window
        // of 685 × 150.
        int windowWidth = Math.max(300, lblWidth+85);
        int windowHeight = (lblTextHeight+110);
        
        if (buttons == BTYESNOCANCEL)
        	windowWidth = Math.max(windowWidth, 500);
        		        
    	// Sizing happens before centring and before any child is placed, because both use the
    	// final width and height.
    	setSize(windowWidth, windowHeight);         
        setTitle(title);
        setLocationRelativeTo(null);
        // With a null layout every child must get explicit bounds, as the logo, buttons, message
        // and icon do below.
        setLayout(null);
        setResizable(false);
        setAlwaysOnTop(true);
        // Modality makes the setVisible call at the end block until dispose(), which is what the
        // static helpers and constructors rely on.
        setModal(true);
        
        final JPanel pane = (JPanel) getContentPane();
        setBackground(new Color(173, 216, 230));
        pane.setBackground(new Color(173, 216, 230));
                
        // Logo Serpro
        try { 
            BufferedImage imgLogoSerpro = null;
            try (InputStream path = getClass().getClassLoader().getResourceAsStream("images/logo_serpro_min.png")) {
				imgLogoSerpro = ImageIO.read(path);
            }
			ImageIcon icon1 = new ImageIcon(imgLogoSerpro);
			JLabel lblImg = new JLabel(icon1);
			lblImg.setHorizontalAlignment(SwingConstants.CENTER);
			
			// The logo sits at the bottom right, level with the buttons; if reading it fails with
			// an IOException, the dialog is shown without it.
			lblImg.setBounds(getWidth()-110, getHeight()-75, 100, 35);
			pane.add(lblImg);											
		} catch (IOException e1) { }
        
        setButtons(buttons,pane);                
        
        // ===== Mensagem (HTML) =====
        int topMargin = 10;
        
        JLabel lblMessage = new JLabel(messageHtml);
        lblMessage.setVerticalAlignment(SwingConstants.TOP);
        lblMessage.setForeground(new Color(0, 0, 51));
        lblMessage.setBackground(new Color(173, 216, 230));
        // The message starts at x = 50, to the right of the 35 px icon placed at x = 10.
        lblMessage.setBounds(50, topMargin, lblWidth, lblTextHeight);  
        pane.add(lblMessage);
 
        JLabel lblIcon = new JLabel(getIcon(iconId));
        lblIcon.setBackground(new Color(173, 216, 230));
        lblIcon.setHorizontalAlignment(SwingConstants.CENTER);
        lblIcon.setBounds(10, 20, 35, 35);             
        pane.add(lblIcon);
        
        // tecla ESC fecha
        AbstractAction escapeAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) { dispose(); }
        };
        // Escape disposes without touching selectedButton, so the caller gets CLOSED_OPTION.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
        getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);

        // Must stay last: anything after it runs only once the modal dialog has been closed.
        setVisible(true);
    }
}
