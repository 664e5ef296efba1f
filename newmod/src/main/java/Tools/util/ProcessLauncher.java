package Tools.util;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ui.dialogs.common.ApiCalls;

public final class ProcessLauncher {

    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /**
     * Starts the command line; a text in double quotes is one argument. directory null: the
     * working directory. showOutput: the program's output goes to ours, else it is dropped.
     * showErrors: a program that cannot be started is shown in a dialog, else written to the error
     * output. Returns the exit code when waiting, else 0; -1 when the program could not be started.
     */
    public static int run(String commandLine, File directory, boolean wait, boolean showOutput, boolean showErrors) {
        ArrayList<String> args = new ArrayList<>();
        Matcher m = ARG.matcher(commandLine);
        while (m.find()) {
            args.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        ProcessBuilder pb = new ProcessBuilder(args).directory(directory);
        if (showOutput) {
            pb.inheritIO();
        } else {
            pb.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD);
        }
        try {
            Process p = pb.start();
            return wait ? p.waitFor() : 0;
        } catch (Exception e) {
            String text = "Programm konnte nicht ausgeführt werden:\n" + commandLine + "\n" + e;
            if (showErrors) {
                ApiCalls.showError(null, text);
            } else {
                System.err.println(text);
            }
            return -1;
        }
    }
}
