package Control;

import javax.swing.SwingUtilities;

import app.ixdezo.IxdeZoGlobal;
import newmod.ebay.ui.MainFrame;

/**
 * Start of the program: creates its Global and opens the main window.
 */
public final class Main {

    private static final boolean RELEASE = false;
    private static final AppInfo APP_INFO = new AppInfo("1.0", null);
    private static MainFrame mainFrame;

    public static final class AppInfo {
        private final String version;
        /** Path of the window icon; null for none. */
        public final String windowIcon;

        AppInfo(String version, String windowIcon) {
            this.version = version;
            this.windowIcon = windowIcon;
        }

        public String getVersion() {
            return version;
        }
    }

    public static void main(String[] args) {
        new IxdeZoGlobal();
        SwingUtilities.invokeLater(() -> mainFrame = new MainFrame());
    }

    public static AppInfo getAppInfo() {
        return APP_INFO;
    }

    public static boolean isRelease() {
        return RELEASE;
    }

    /**
     * Redraws the content of the open main window; nothing when none is open.
     */
    public static void refresh() {
        if (mainFrame != null) {
            mainFrame.refresh();
        }
    }
}
