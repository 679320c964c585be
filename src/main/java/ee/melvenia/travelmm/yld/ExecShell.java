/*
 * Runs a fixed command from SHELL_CMD as a child process and returns its standard output as a list
 * of lines. If the process cannot start, it returns null. If reading fails partway, it logs the
 * error and returns the lines read so far.
 */
package ee.melvenia.travelmm.yld;

import ee.melvenia.travelmm.lib.Eventlog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ExecShell {

    private static String TAG = "ee.melvenia.travelmm.yld.ExecShell";

    public enum SHELL_CMD {
        check_su_binary(new String[] {"/system/xbin/which", "su"});

        String[] command;

        SHELL_CMD (String[] cmd) {
            this.command = cmd;
        }
    }

    public ArrayList<String> executeCommand (SHELL_CMD shellCmd) {
        ArrayList<String> fullResponse = new ArrayList<> ();
        Process localProcess;

        try {
            // Passing an array runs the program directly, with no shell parsing of the arguments.
            localProcess = Runtime.getRuntime ().exec (shellCmd.command);
        } catch (Exception e) {
            return null;
        }

        BufferedReader in = new BufferedReader (new InputStreamReader (localProcess.getInputStream ()));
        String line;

        try {
            while ((line = in.readLine ()) != null) {
                fullResponse.add (line);
            }
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, e.getMessage());
        } finally {
            try {
                in.close ();
            } catch (Exception ignored) {
            }
            // The process is destroyed after its output is drained or reading fails.
            localProcess.destroy ();
        }

        return fullResponse;
    }
}
