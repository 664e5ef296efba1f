/*
 * Runnable that adds MainFrame's fxPanel to its content pane, shows a new MainPane in a Scene on
 * that panel and registers the scene's window as the global main window.
 */
package newmod.ebay.ui;

import javafx.scene.Scene;

import system.global.Global;

final class MainPaneLauncher implements Runnable
{
    private MainFrame mainFrame;

    MainPaneLauncher(MainFrame mainFrame)
    {
        super();

        this.mainFrame = mainFrame;
    }

    @Override
    public final void run()
    {
        Global global = Global.get();

        // JavaFX-Umgebung auf MainFrame erstellen
        this.mainFrame.getContentPane().add(this.mainFrame.fxPanel);

        // Inhalts-Formular erstellen
        MainPane mainPane = new MainPane();
        Scene scene = new Scene(mainPane);
        this.mainFrame.fxPanel.setScene(scene);

        global.setMainWindow(scene.getWindow());
    }
}
