/*
 * Starts su or sh with -c and the command, reads standard output line by line into one string,
 * waits for the process and wraps the text in a CommandResult. Any exception is logged and turns
 * into null, and the process is destroyed in finally either way.
 */
package com.brarotra.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs a shell command and gathers what it prints.
 */
public class ShellAdbUtils {

    private static final String TAG = "ShellAdbUtils";

    /**
     * Runs the command through "su" when isRoot, else through "sh", and waits for it. Returns null
     * when the shell cannot be run; successMsg is null when the command printed nothing.
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        Process process = null;
        try {
            // The argument array keeps the whole command as the single argument after -c, so the
            // shell splits it and exec's tokenizer does not.
            process = Runtime.getRuntime().exec(new String[]{isRoot ? "su" : "sh", "-c", command});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // The newline goes before every line but the first, so there is no trailing
                // newline; standard error is never read.
                if (output.length() > 0) {
                    output.append('\n');
                }
                output.append(line);
            }
            reader.close();
            // Output is read to its end before waiting, so the child is not left blocked on a full
            // pipe.
            process.waitFor();
            return new CommandResult(output.length() > 0 ? output.toString() : null);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static class CommandResult {
        /** The lines the command printed, joined by "\n". */
        public String successMsg;

        public CommandResult(String successMsg) {
            this.successMsg = successMsg;
        }
    }
}
