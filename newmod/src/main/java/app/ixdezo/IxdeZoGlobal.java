package app.ixdezo;

import Control.Main;

import java.nio.file.Path;

import system.global.Global;

/**
 * Folders under the user home sit in Scoutsystems/IxdeZo. Templates are resolved against the
 * working directory instead.
 */
public final class IxdeZoGlobal extends Global {

    @Override
    public final String getVersion() {
        return Main.getAppInfo().getVersion();
    }

    @Override
    public final boolean isDebug() {
        // Debug is on for every build that is not a release build.
        return !Main.isRelease();
    }

    @Override
    protected final String getWindowIconString() {
        return Main.getAppInfo().windowIcon;
    }

    @Override
    public final Path getLogFilePath() {
        return this.getUserHomePath().resolve("Scoutsystems").resolve("IxdeZo").resolve("log.txt");
    }
    
    @Override
    public final Class getPropertyDbConf() {
        return null;
    }
    
    /**
    * 
    * @param tempFilename Ist an dieser Stelle optional
    */
    public final Path getPrintTempPath(String tempFilename) {
        // Print temp files go into temp/print, e.g. "a.pdf" gives .../IxdeZo/temp/print/a.pdf.
        // With null the folder itself is returned.
        Path result = getTempPath("print");
        if (tempFilename != null) {
            result = result.resolve(tempFilename);
        }
        return result;
    }
    
    public final Path getPrintDocPath(String stdFilename) {
        Path result = this.getUserHomePath().resolve("Scoutsystems").resolve("IxdeZo").resolve("print");
        if (stdFilename != null) {
            result = result.resolve(stdFilename);
        }    
        return result;
    }
    
    public final Path getTempPath(String tempFilename) {
        Path p = this.getUserHomePath().resolve("Scoutsystems").resolve("IxdeZo").resolve("temp");
        if (tempFilename != null) {
            p = p.resolve(tempFilename);
        }    
        return p;
    }

    /**
     * With null the templates folder itself is returned.
     */
    public final Path getTemplatePath(String filename) {
        Path p = this.getWorkingDir().resolve("templates");
        if (filename != null) {
            p = p.resolve(filename);
        }    
        return p;
    }
    
}
