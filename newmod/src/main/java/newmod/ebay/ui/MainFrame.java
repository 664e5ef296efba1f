/*
 * Opens a 900 by 600 Swing window that exits the program when closed, and fills its JavaFX panel
 * by scheduling MainPaneLauncher on the FX thread.
 */
package newmod.ebay.ui;

import java.awt.Toolkit;

import javax.swing.JFrame;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;


/**
 * Swing-Hauptfenster, das die JavaFX-Oberfläche (MainPane) im fxPanel zeigt.
 */
public final class MainFrame extends JFrame
{
    final JFXPanel fxPanel = new JFXPanel();

    public MainFrame()
    {
        super("ebay-Verkäufe");

        // Keeps the JavaFX runtime alive when its last FX window closes, so later refresh calls
        // can still run.
        Platform.setImplicitExit(false);
        String icon = Control.Main.getAppInfo().windowIcon;
        if (icon != null)
            this.setIconImage(Toolkit.getDefaultToolkit().getImage(icon));
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setSize(900, 600);
        this.refresh();
        this.setVisible(true);
    }

    /**
     * Baut den Inhalt des Fensters (neu) auf.
     */
    public final void refresh()
    {
        // Runs later on the FX thread, not at once; each call schedules a new launcher.
        Platform.runLater(new MainPaneLauncher(this));
    }
}
