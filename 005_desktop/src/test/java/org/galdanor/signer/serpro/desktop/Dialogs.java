/*
 * Test helper that answers modal Swing dialogs on its own. A daemon thread polls the open windows
 * every 100 ms. Each modal dialog it finds showing for the first time is answered once on the
 * event thread, after a 300 ms pause. Tests queue files, PINs, "no" answers and button texts
 * through the constructor and the chainable pin, no and option methods before the dialogs appear,
 * and each dialog takes the next queued item. close stops the polling.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Answers the modal dialogs the program opens, as a user would: a queued option is clicked where it appears, a
 * file chooser gets the next queued file (a multiple choice all of them; cancelled when none is queued), a PIN
 * dialog the next queued PIN (or cancel), a yes / no question the next queued answer (yes when none is queued),
 * and every other dialog its OK button. The text of each dialog is kept in {@link #seen}.
 */
public final class Dialogs implements AutoCloseable {

    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    private final ConcurrentLinkedQueue<File> files = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<String> pins = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Boolean> answers = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<String> options = new ConcurrentLinkedQueue<>();
    /**
     * Identity map of the dialogs already handled, so a dialog that stays open or is shown again
     * is not answered a second time; entries are never removed.
     */
    private final Map<Window, Boolean> answered = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * volatile so that close, called from the test thread, is seen by the polling loop.
     */
    private volatile boolean running = true;
    private final Thread thread = new Thread(this::watch, "dialogs");

    public Dialogs(File... chosenFiles) {
        Collections.addAll(files, chosenFiles);
        thread.setDaemon(true);
        thread.start();
    }

    public Dialogs pin(String pin) {
        pins.add(pin);
        return this;
    }

    /** The next yes / no question gets no. */
    public Dialogs no() {
        answers.add(Boolean.FALSE);
        return this;
    }

    /** The next dialog with a button or option of this text gets it clicked before it is answered. */
    public Dialogs option(String text) {
        options.add(text);
        return this;
    }

    public String all() {
        synchronized (seen) {
            return String.join(" | ", seen);
        }
    }

    private void watch() {
        while (running) {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && ((Dialog) window).isModal() && window.isShowing()
                        && answered.put(window, Boolean.TRUE) == null) {
                    try {
                        Thread.sleep(300); // let it finish painting
                        // invokeAndWait blocks polling until the answer is done, so dialogs are
                        // answered one at a time; a failure is recorded in seen and the loop goes
                        // on.
                        SwingUtilities.invokeAndWait(() -> answer((Dialog) window));
                    } catch (Exception e) {
                        seen.add("falha ao responder: " + e);
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt from close during this sleep ends the thread.
                return;
            }
        }
    }

    private void answer(Dialog dialog) {
        // The recorded text is the title, then each label's text with HTML tags turned into spaces
        // and whitespace runs collapsed, then any plain String message of an option pane;
        // zero-width spaces are removed before trimming.
        StringBuilder text = new StringBuilder(String.valueOf(dialog.getTitle()));
        List<Component> all = new ArrayList<>();
        collect(dialog, all);
        for (Component c : all) {
            if (c instanceof JLabel && ((JLabel) c).getText() != null) {
                text.append(" ").append(((JLabel) c).getText().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " "));
            } else if (c instanceof JOptionPane && ((JOptionPane) c).getMessage() instanceof String) {
                text.append(" ").append(((JOptionPane) c).getMessage());
            }
        }
        seen.add(text.toString().replace("\u200B", "").trim());
        // Only the head of the options queue is compared, so options are clicked in queue order;
        // after a click, the next queued option may still match a later button in the same dialog.
        for (Component c : all) {
            if (c instanceof AbstractButton && ((AbstractButton) c).getText() != null
                    && ((AbstractButton) c).getText().equals(options.peek())) {
                ((AbstractButton) c).doClick();
                options.poll();
            }
        }
        // A file chooser ends the answer. A multi-select chooser takes all queued files at once.
        // Otherwise the chooser, including a multi-select one with an empty queue, takes the next
        // file or is cancelled.
        for (Component c : all) {
            if (c instanceof JFileChooser && ((JFileChooser) c).isMultiSelectionEnabled() && !files.isEmpty()) {
                ((JFileChooser) c).setSelectedFiles(files.toArray(new File[0])); // a multiple choice takes them all
                files.clear();
                ((JFileChooser) c).approveSelection();
                return;
            }
            if (c instanceof JFileChooser) {
                File file = files.poll();
                if (file == null) {
                    ((JFileChooser) c).cancelSelection();
                } else {
                    ((JFileChooser) c).setSelectedFile(file);
                    ((JFileChooser) c).approveSelection();
                }
                return;
            }
        }
        boolean password = all.stream().anyMatch(c -> c instanceof JPasswordField);
        // Counts as a question when an option pane offers more than the default option, or when
        // any button matches the cancel/no pattern.
        boolean question = all.stream().anyMatch(c -> c instanceof JOptionPane
                && ((JOptionPane) c).getOptionType() != JOptionPane.DEFAULT_OPTION)
                || all.stream().anyMatch(c -> c instanceof AbstractButton && matches((AbstractButton) c, true));
        boolean no = false;
        if (password) {
            // A missing PIN sets the fields to null text and makes the dialog cancelled.
            String pin = pins.poll();
            no = pin == null;
            all.stream().filter(c -> c instanceof JPasswordField).forEach(c -> ((JPasswordField) c).setText(pin));
        } else if (question) {
            // An empty queue gives null, which is not FALSE, so the question gets yes.
            no = Boolean.FALSE.equals(answers.poll());
        }
        for (Component c : all) {
            if (c instanceof JOptionPane) {
                JOptionPane pane = (JOptionPane) c;
                // Setting the value closes a pane-built dialog. Yes/OK goes to OK_OPTION (the same
                // value as YES_OPTION); a refusal goes to NO_OPTION for a yes/no pane and to
                // CANCEL_OPTION otherwise.
                pane.setValue(!no ? JOptionPane.OK_OPTION
                        : pane.getOptionType() == JOptionPane.YES_NO_OPTION ? JOptionPane.NO_OPTION : JOptionPane.CANCEL_OPTION);
                return;
            }
        }
        // Without an option pane, the first button matching the chosen pattern is clicked; a
        // dialog with neither is simply disposed.
        for (Component c : all) {
            if (c instanceof AbstractButton && matches((AbstractButton) c, no)) {
                ((AbstractButton) c).doClick();
                return;
            }
        }
        dialog.dispose();
    }

    /** Buttons by their text, or by the image of the program's own dialog buttons. */
    private static boolean matches(AbstractButton button, boolean no) {
        Icon icon = button.getIcon();
        // Text and icon description are joined in lower case. For example, a button "OK" without
        // an icon gives "ok ", which matches ^ok; a null text becomes "null".
        String name = String.valueOf(button.getText()).toLowerCase() + " "
                + (icon instanceof ImageIcon ? String.valueOf(((ImageIcon) icon).getDescription()) : "");
        return no ? name.matches(".*(cancel|botao_nao|não|fechar).*")
                : name.matches(".*(botao_sim|botao_ok|^ok|sim|selecionar|confirm).*");
    }

    private static void collect(Container container, List<Component> into) {
        for (Component c : container.getComponents()) {
            into.add(c);
            if (c instanceof Container) {
                collect((Container) c, into);
            }
        }
    }

    @Override
    public void close() {
        // Clearing running ends the loop, and the interrupt cuts short the current sleep.
        running = false;
        thread.interrupt();
    }
}
