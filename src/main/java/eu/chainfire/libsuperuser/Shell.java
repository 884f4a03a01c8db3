package eu.chainfire.libsuperuser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs commands in a shell process: the commands are written to its input one per line, then
 * "exit", and the lines it prints are returned once it has ended.
 */
public class Shell {

    /**
     * Returns the shell's output lines, or null when the shell cannot be started.
     */
    public static List<String> run(String shell, String[] commands) {
        List<String> output = Collections.synchronizedList(new ArrayList<String>());
        try {
            Process process = Runtime.getRuntime().exec(shell);
            StreamGobbler stdout = new StreamGobbler(shell + "-", process.getInputStream(), output);
            StreamGobbler stderr = new StreamGobbler(shell + "*", process.getErrorStream(), null);
            stdout.start();
            stderr.start();
            DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
            try {
                for (String command : commands) {
                    Logger.logCommand(String.format("[%s+] %s", shell, command));
                    stdin.write((command + "\n").getBytes("UTF-8"));
                    stdin.flush();
                }
                stdin.write("exit\n".getBytes("UTF-8"));
                stdin.flush();
                stdin.close();
            } catch (IOException e) {
                // The shell ended before reading everything, e.g. when su was refused.
            }
            process.waitFor();
            stdout.join();
            stderr.join();
        } catch (IOException e) {
            Logger.logGeneral("Failed to start " + shell);
            return null;
        } catch (InterruptedException e) {
            return null;
        }
        return output;
    }

    public static class SU {

        public static List<String> run(String command) {
            return run(new String[]{command});
        }

        public static List<String> run(String[] commands) {
            return Shell.run("su", commands);
        }

        /**
         * True when su starts and its shell runs as uid 0.
         */
        public static boolean available() {
            List<String> output = run("id");
            if (output == null) return false;
            for (String line : output) {
                if (line.contains("uid=0")) return true;
            }
            return false;
        }
    }
}
