/* Stand-in for the maker's process runner (com.obmevan.share is not available here). */
package com.obmevan.share.utils.io;

import com.google.common.io.ByteStreams;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** Runs a command and answers its output (stdout and stderr), trimmed. */
public class ProcessHelper implements Callable<String> {

    private final String[] _command;

    /** The command is split on white space. */
    public ProcessHelper(String command) {
        _command = command.trim().split("\\s+");
    }

    @Override
    public String call() throws Exception {
        Process process = new ProcessBuilder(_command).redirectErrorStream(true).start();
        String output = new String(ByteStreams.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);
        int status = process.waitFor();
        if (status != 0)
            throw new IllegalStateException(String.join(" ", _command) + " exited with " + status + ": " + output.trim());
        return output.trim();
    }
}
