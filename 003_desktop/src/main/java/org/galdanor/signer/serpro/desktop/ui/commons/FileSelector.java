package org.galdanor.signer.serpro.desktop.ui.commons;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.galdanor.signer.serpro.desktop.utils.LnkResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File selector for open and save dialogs.
 *
 * On Windows the native AWT FileDialog is used, unless the property
 * "user.jfilechooser.on" in the signer configuration file is true; on other
 * platforms the Swing JFileChooser is used.
 */
public class FileSelector {

    private Properties props;
    private boolean useJFileChooser = false;
    private static final String PATH_HOME_USER = System.getProperty("user.home");
    private static final String FOLDER_ASSINADOR = ".serpro";
    /**
     * Shared location of the signer configuration file, used to read "user.jfilechooser.on".
     */
    public static final Path FULL_PATH_FOLDER_ASSINADOR = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR, "signer_config.properties");

    private static final Logger logger = LoggerFactory.getLogger(FileSelector.class);

    /**
     * Represents the result of a file selection.
     */
    public static class Result {

        private final ButtonResult buttonResult;
        private final File selectedFile;

        public Result(ButtonResult buttonResult, File selectedFile) {
            this.buttonResult = buttonResult;
            this.selectedFile = selectedFile;
        }

        public ButtonResult getButtonResult() {
            return buttonResult;
        }

        public File getSelectedFile() {
            return selectedFile;
        }

        /**
         * Gets the absolute path of the selected file
         *
         * @return Absolute path or null if no file was selected
         */
        public String getFilePath() {
            // Null for CANCEL and EXIT results, which always carry no file.
            return selectedFile != null ? selectedFile.getAbsolutePath() : null;
        }
    }

    /**
     * Button results for the file selection dialog.
     */
    public enum ButtonResult {
        /**
         * EXIT comes only from the Swing dialogs; the AWT dialogs report OK or CANCEL.
         */
        OK, CANCEL, EXIT
    }

    private final String dialogTitle;
    private final String acceptedTypes;
    private final boolean isWindows;
    private String initialDirectory;
    private Window parentWindow;

    /**
     * Creates a new FileSelector with default settings
     *
     * @param acceptedTypes Restricted file types separated by pipe (e.g.:
     * "png|jpg|pdf")
     */
    public FileSelector(String acceptedTypes) {
        this("Selecione o arquivo", acceptedTypes);
    }

    /**
     * Creates a new FileSelector with custom title
     *
     * @param dialogTitle Dialog title
     * @param acceptedTypes Restricted file types
     */
    public FileSelector(String dialogTitle, String acceptedTypes) {
        // A null title falls back to the default title.
        this.dialogTitle = dialogTitle != null ? dialogTitle : "Selecione o arquivo";
        this.acceptedTypes = acceptedTypes;
        this.isWindows = detectWindows();
        this.initialDirectory = null;
        this.parentWindow = null;

        loadPropertiesFile();
        // props is never null here, because loadPropertiesFile creates it before any I/O. A
        // missing or unreadable file leaves the key unset and the platform default in force.
        String varUsarJFileChooser = this.props.getProperty("user.jfilechooser.on");

        if (varUsarJFileChooser != null && !varUsarJFileChooser.isEmpty()) {
            // parseBoolean yields true only for "true" in any case, so any other value turns
            // JFileChooser off.
            this.useJFileChooser = Boolean.parseBoolean(varUsarJFileChooser);
        }
        logger.debug("user.jfilechooser.on: {}", varUsarJFileChooser);

    }

    private void loadPropertiesFile() {
        try {
            this.props = new Properties();
            // The configuration file is optional. If it does not exist, props stays empty.
            File arqConf = new File(FULL_PATH_FOLDER_ASSINADOR.toString());
            if (arqConf.exists()) {
                try (FileInputStream is = new FileInputStream(arqConf)) {
                    this.props.load(is);
                }
            }
        } catch (IOException e) {
            // Read errors are only reported. The constructor continues with whatever had been
            // loaded before the failure.
            System.err.println("Erro ao carregar arquivo de properties: " + e.getMessage());
        }
    }

    /**
     * Sets the initial directory for the file dialog
     *
     * @param directory Initial directory path. Set to null or empty string to
     * use system default
     * @return This FileSelector instance for method chaining
     */
    public FileSelector setInitialDirectory(String directory) {
        // Null or blank values fall back to the dialog's default directory, since each dialog
        // trims the value before use.
        this.initialDirectory = directory;
        return this;
    }

    /**
     * Sets the initial directory for the file dialog using a File object
     *
     * @param directory Initial directory as a File object. Set to null to use
     * system default
     * @return This FileSelector instance for method chaining
     */
    public FileSelector setInitialDirectory(File directory) {
        this.initialDirectory = directory != null ? directory.getAbsolutePath() : null;
        return this;
    }

    /**
     * Gets the configured initial directory
     *
     * @return The initial directory path or null if not set
     */
    public String getInitialDirectory() {
        return initialDirectory;
    }

    /**
     * Sets the parent window over which the file selection dialog should be
     * displayed.
     *
     * <p>If the window is null, a temporary frame is used as the dialog
     * owner.</p>
     *
     * @param parent The parent window to use, or null for no parent
     * @return This FileSelector instance for method chaining
     */
    public FileSelector setParentWindow(Window parent) {
        this.parentWindow = parent;
        return this;
    }

    /**
     * Set parent window as JFrame (convenience method) @param parent The parent
     * JFrame @return This FileSelector instance for method chaining
     */
    public FileSelector setParentWindow(JFrame parent) {
        this.parentWindow = parent;
        return this;
    }

    /**
     * Set parent window as Frame (convenience method) @param parent The parent
     * Frame @return This FileSelector instance for method chaining
     */
    public FileSelector setParentWindow(Frame parent) {
        this.parentWindow = parent;
        return this;
    }

    /**
     * Set parent window as any Component (will attempt to get the root window)
     *
     * @param parent The parent component
     * @return This FileSelector instance for method chaining
     */
    public FileSelector setParentWindow(Component parent) {
        if (parent == null) {
            this.parentWindow = null;
        } else if (parent instanceof Window) {
            this.parentWindow = (Window) parent;
        } else {
            // This is null when the component is not yet inside a window, which then behaves like
            // having no parent.
            this.parentWindow = SwingUtilities.getWindowAncestor(parent);
        }
        return this;
    }

    /**
     * Gets the configured parent window.
     *
     * @return The parent window or null if not set
     */
    public Window getParentWindow() {
        return parentWindow;
    }

    /**
     * Detects if we are running on Windows
     *
     * @return true if Windows, false otherwise
     */
    private boolean detectWindows() {
        // A case-insensitive substring test on os.name, done once per instance.
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("win");
    }

    /**
     * Selects a file for opening.
     *
     * Uses the native AWT FileDialog on Windows (unless JFileChooser is forced
     * by configuration) and the Swing JFileChooser otherwise.
     *
     * @return Result containing the button pressed and the selected file
     */
    public Result selectFile() {
        // Hook that allows tests to bypass the OS dialog.
        String auto = System.getProperty("test.autoSelectFile");
        // This test hook applies only to selectFile. "CANCEL" is compared after trimming, but the
        // path is used untrimmed. A path that does not exist falls through to the real dialog. An
        // auto-selected file skips LnkResolver.
        if (auto != null && !auto.trim().isEmpty()) {
            if ("CANCEL".equals(auto.trim())) {
                logger.debug("test.autoSelectFile=CANCEL: simulating dialog cancel");
                return new Result(ButtonResult.CANCEL, null);
            }
            File f = new File(auto);
            if (f.exists()) {
                logger.debug("Auto-selecting file from test.autoSelectFile={}", auto);
                return new Result(ButtonResult.OK, f);
            }
            logger.warn("test.autoSelectFile set to '{}' but file does not exist", auto);
        }

        logger.debug("isWindows: {}, useJFileChooser: {}", isWindows, useJFileChooser);
        if (isWindows && !useJFileChooser) {
            // Windows: Use native FileDialog
            logger.debug("Using AWT FileDialog");
            return selectFileAWT();
        } else {
            // Linux/macOS or forced: Use JFileChooser
            logger.debug("Using JFileChooser (Swing)");
            return selectFileSwing();
        }
    }

    /**
     * Disables the alwaysOnTop flag of all ancestors of {@code parent} (including
     * itself) and returns the list of windows that had it enabled, so it can be
     * restored later.
     */
    private static List<Window> desligarAlwaysOnTop(Window parent) {
        List<Window> alteradas = new ArrayList<>();
        // Walks from the window up through its owners, so an owning frame that is always-on-top is
        // switched off too. A null parent gives an empty list and nothing to restore.
        for (Window w = parent; w != null; w = w.getOwner()) {
            if (w.isAlwaysOnTopSupported() && w.isAlwaysOnTop()) {
                w.setAlwaysOnTop(false);
                alteradas.add(w);
            }
        }
        return alteradas;
    }

    private static void restaurarAlwaysOnTop(List<Window> alteradas) {
        for (Window w : alteradas) {
            // Only the windows that were on top before are switched back, so windows that were
            // never on top stay as they were.
            w.setAlwaysOnTop(true);
        }
    }

    /**
     * Native AWT FileDialog for Windows
     */
    private Result selectFileAWT() {

        Frame ownerFrame = null;
        Dialog ownerDialog = null;
        Window createdOwner = null;

        // The AWT FileDialog takes only a Frame or Dialog as owner. A null parent, or any other
        // Window type, falls back to a temporary frame.
        if (parentWindow instanceof Frame) {
            ownerFrame = (Frame) parentWindow;
        } else if (parentWindow instanceof Dialog) {
            ownerDialog = (Dialog) parentWindow;
        } else {
            // Neither Frame nor Dialog: create a temporary owner frame
            Frame f = new Frame();
            f.setLocationByPlatform(true); // don't force center
            // The temporary owner stays always-on-top for the whole dialog because only
            // parentWindow's owner chain is switched off below, and a temporary frame is never
            // part of that chain.
            f.setAlwaysOnTop(true);               // ensure dialog in front
            ownerFrame = f;
            createdOwner = f; // remember to dispose later
        }

        // --- Create OPEN dialog (top-level, amarrada no parent) ---
        FileDialog fileDialog;
        if (ownerDialog != null) {
            fileDialog = new FileDialog(ownerDialog, dialogTitle, FileDialog.LOAD);
        } else {
            fileDialog = new FileDialog(ownerFrame, dialogTitle, FileDialog.LOAD);
        }

        fileDialog.setLocationByPlatform(true);
        // The dialog itself is always-on-top so that it is not hidden behind its owner.
        fileDialog.setAlwaysOnTop(true);

        // Set initial directory if specified
        if (initialDirectory != null && !initialDirectory.trim().isEmpty()) {
            fileDialog.setDirectory(initialDirectory);
        }

        if (acceptedTypes != null && !acceptedTypes.trim().isEmpty()) {
            // The pipe is escaped because split takes a regex. For "png|PDF" the field gets
            // "*.png;*.pdf", and both the field and the filter use lower-cased, trimmed
            // extensions.
            String[] extensions = acceptedTypes.split("\\|");
            StringBuilder pattern = new StringBuilder();
            for (int i = 0; i < extensions.length; i++) {
                if (i > 0) {
                    pattern.append(";");
                }
                pattern.append("*.").append(extensions[i].trim().toLowerCase());
            }
            fileDialog.setFile(pattern.toString());
            // The match is case-insensitive and needs the dot, so "report.PDF" passes for "pdf"
            // but "mypdf" does not.
            fileDialog.setFilenameFilter((dir, name) -> {
                String lowerName = name.toLowerCase();
                for (String ext : extensions) {
                    if (lowerName.endsWith("." + ext.trim().toLowerCase())) {
                        return true;
                    }
                }
                return false;
            });
        }

        // Desliga alwaysOnTop do pai para o FileDialog (que é alwaysOnTop=true) aparecer
        // na frente.
        List<Window> aotDesligadoAwt = desligarAlwaysOnTop(parentWindow);
        try {
            // The modal FileDialog blocks here until it closes. The finally block restores
            // always-on-top even if showing the dialog throws.
            fileDialog.setVisible(true);
        } finally {
            restaurarAlwaysOnTop(aotDesligadoAwt);
        }

        // Read the selection before disposing the temporary owner. A cancelled FileDialog leaves
        // the file name null.
        String fileName = fileDialog.getFile();
        String directory = fileDialog.getDirectory();

        // Only a frame created by this method is disposed, never the caller's window.
        if (createdOwner != null) {
            createdOwner.dispose();
        }

        if (fileName != null && directory != null) {
            File selectedFile = new File(directory, fileName);
            // Shortcut resolution happens only on the open paths; the save paths return the typed
            // file as is.
            selectedFile = LnkResolver.resolve(selectedFile);
            return new Result(ButtonResult.OK, selectedFile);
        } else {
            return new Result(ButtonResult.CANCEL, null);
        }
    }

    /**
     * Swing JFileChooser for Linux/macOS or when forced by configuration
     */
    private Result selectFileSwing() {
        JFileChooser fileChooser;

        // Create file chooser with initial directory if specified
        if (initialDirectory != null && !initialDirectory.trim().isEmpty()) {
            fileChooser = new JFileChooser(initialDirectory);
        } else {
            fileChooser = new JFileChooser();
        }

        fileChooser.setDialogTitle(dialogTitle);

        // Configure file type filtering
        if (acceptedTypes != null && !acceptedTypes.trim().isEmpty()) {
            String[] extensions = acceptedTypes.split("\\|");
            String[] normalizedExtensions = new String[extensions.length];
            for (int i = 0; i < extensions.length; i++) {
                normalizedExtensions[i] = extensions[i].trim().toLowerCase();
            }

            StringBuilder description = new StringBuilder("Accepted files (");
            for (int i = 0; i < normalizedExtensions.length; i++) {
                if (i > 0) {
                    description.append(", ");
                }
                description.append("*.").append(normalizedExtensions[i]);
            }
            description.append(")");

            // For "png|PDF" the description reads "Accepted files (*.png, *.pdf)". The filter gets
            // the normalized extensions.
            FileNameExtensionFilter filter = new FileNameExtensionFilter(description.toString(), normalizedExtensions);

            fileChooser.setFileFilter(filter);
            // Removes the all-files choice, so only the accepted types can be picked.
            fileChooser.setAcceptAllFileFilterUsed(false);
        }

        // --- Dialog uses the parent when available ---
        boolean disposeParent = false;
        Window dialogParent;
        // Unlike the AWT path, JFileChooser accepts any Window as parent, so a caller's non-Frame
        // window is used directly.
        if (parentWindow != null) {
            dialogParent = parentWindow;
        } else {
            // Create a temporary frame to own the dialog
            Frame parentFrame = new Frame();
            parentFrame.setLocationByPlatform(true);
            parentFrame.setAlwaysOnTop(true);
            dialogParent = parentFrame;
            disposeParent = true;
        }

        // Desliga alwaysOnTop do pai durante o dialog para o JFileChooser não aparecer
        // escondido atrás de janelas "always-on-top".
        List<Window> aotDesligado = desligarAlwaysOnTop(parentWindow);
        int result;
        try {
            // showOpenDialog blocks until the chooser closes. Always-on-top is restored in
            // finally, before the temporary frame is disposed.
            result = fileChooser.showOpenDialog(dialogParent);
        } finally {
            restaurarAlwaysOnTop(aotDesligado);
        }

        // Clean
        if (disposeParent && dialogParent instanceof Frame) {
            ((Frame) dialogParent).dispose();
        }

        // Any result other than APPROVE_OPTION or CANCEL_OPTION, such as ERROR_OPTION, is reported
        // as EXIT.
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            selectedFile = LnkResolver.resolve(selectedFile);
            return new Result(ButtonResult.OK, selectedFile);
        } else if (result == JFileChooser.CANCEL_OPTION) {
            return new Result(ButtonResult.CANCEL, null);
        } else {
            return new Result(ButtonResult.EXIT, null);
        }
    }

    /**
     * Selects a file for saving.
     *
     * Uses the native AWT FileDialog on Windows (unless JFileChooser is forced
     * by configuration) and the Swing JFileChooser otherwise.
     *
     * @param suggestedFileName suggested file name to save
     * @return Result containing the button pressed and the selected file
     */
    public Result selectSaveFile(String suggestedFileName) {
        logger.debug("isWindows: {}, useJFileChooser: {}", isWindows, useJFileChooser);
        if (isWindows && !useJFileChooser) {
            logger.debug("Using AWT FileDialog (SAVE)");
            return selectSaveFileAWT(suggestedFileName);
        } else {
            logger.debug("Using JFileChooser (SAVE)");
            return selectSaveFileSwing(suggestedFileName);
        }
    }

    /**
     * Native AWT FileDialog for Windows (Save Mode)
     */
    private Result selectSaveFileAWT(String suggestedFileName) {
        Frame ownerFrame = null;
        Dialog ownerDialog = null;
        Window createdOwner = null;

        if (parentWindow instanceof Frame) {
            ownerFrame = (Frame) parentWindow;
        } else if (parentWindow instanceof Dialog) {
            ownerDialog = (Dialog) parentWindow;
        } else {
            Frame f = new Frame();
            f.setLocationByPlatform(true);
            f.setAlwaysOnTop(true);
            ownerFrame = f;
            createdOwner = f;
        }

        FileDialog fileDialog;
        if (ownerDialog != null) {
            fileDialog = new FileDialog(ownerDialog, dialogTitle, FileDialog.SAVE);
        } else {
            fileDialog = new FileDialog(ownerFrame, dialogTitle, FileDialog.SAVE);
        }

        fileDialog.setLocationByPlatform(true);
        fileDialog.setAlwaysOnTop(true);

        // Set initial directory if specified
        if (initialDirectory != null && !initialDirectory.trim().isEmpty()) {
            fileDialog.setDirectory(initialDirectory);
        }

        // Set suggested filename
        if (suggestedFileName != null && !suggestedFileName.trim().isEmpty()) {
            // acceptedTypes is not applied in the AWT save dialog; only the suggested name is
            // placed in the name field.
            fileDialog.setFile(suggestedFileName);
        }

        fileDialog.setVisible(true);

        String fileName = fileDialog.getFile();
        String directory = fileDialog.getDirectory();

        if (createdOwner != null) {
            createdOwner.dispose();
        }

        if (fileName != null && directory != null) {
            // The name is kept as the user typed it; no extension is added.
            return new Result(ButtonResult.OK, new File(directory, fileName));
        } else {
            return new Result(ButtonResult.CANCEL, null);
        }
    }

    /**
     * Swing JFileChooser for Linux/macOS or when forced by configuration (Save
     * Mode)
     */
    private Result selectSaveFileSwing(String suggestedFileName) {
        JFileChooser fileChooser;

        // Create file chooser with initial directory if specified
        if (initialDirectory != null && !initialDirectory.trim().isEmpty()) {
            fileChooser = new JFileChooser(initialDirectory);
        } else {
            fileChooser = new JFileChooser();
        }

        fileChooser.setDialogTitle(dialogTitle);

        // Configure file type filtering
        if (acceptedTypes != null && !acceptedTypes.trim().isEmpty()) {
            String[] extensions = acceptedTypes.split("\\|");
            String[] normalizedExtensions = new String[extensions.length];
            for (int i = 0; i < extensions.length; i++) {
                normalizedExtensions[i] = extensions[i].trim().toLowerCase();
            }

            StringBuilder description = new StringBuilder("Accepted files (");
            for (int i = 0; i < normalizedExtensions.length; i++) {
                if (i > 0) {
                    description.append(", ");
                }
                description.append("*.").append(normalizedExtensions[i]);
            }
            description.append(")");

            FileNameExtensionFilter filter = new FileNameExtensionFilter(description.toString(), normalizedExtensions);

            fileChooser.setFileFilter(filter);
            fileChooser.setAcceptAllFileFilterUsed(false);
        }

        // Set suggested filename
        if (suggestedFileName != null && !suggestedFileName.trim().isEmpty()) {
            // The suggested name is placed in initialDirectory, or in the user's home when
            // initialDirectory is null or blank.
            fileChooser.setSelectedFile(new File(initialDirectory != null && !initialDirectory.trim().isEmpty() ? initialDirectory : System.getProperty("user.home"), suggestedFileName));
        }

        boolean disposeParent = false;
        Window dialogParent;
        if (parentWindow != null) {
            dialogParent = parentWindow;
        } else {
            Frame parentFrame = new Frame();
            parentFrame.setLocationByPlatform(true);
            parentFrame.setAlwaysOnTop(true);
            dialogParent = parentFrame;
            disposeParent = true;
        }

        int result = fileChooser.showSaveDialog(dialogParent);

        if (disposeParent && dialogParent instanceof Frame) {
            ((Frame) dialogParent).dispose();
        }

        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            // The chosen file is returned unchanged, with no extension added and no shortcut
            // resolution.
            return new Result(ButtonResult.OK, selectedFile);
        } else if (result == JFileChooser.CANCEL_OPTION) {
            return new Result(ButtonResult.CANCEL, null);
        } else {
            return new Result(ButtonResult.EXIT, null);
        }
    }

    /**
     * Convenience method to select a file and return the path directly
     *
     * @return Selected file path or null if cancelled
     */
    public String selectFilePath() {
        Result result = selectFile();
        // Returns null whenever the result is CANCEL or EXIT.
        return result.getFilePath();
    }

}
