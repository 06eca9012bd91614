package example;

import java.util.Arrays;

import org.jkiss.dbeaver.DBException;

/**
 * Does the host's part for each job of the plug-in, from the command line. The first argument
 * names the command; README lists them.
 */
public final class DataTransferExample {
    private DataTransferExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: DataTransferExample COMMAND [ARGS...] (see README)");
            System.exit(2);
        }
        try {
            run(args[0], Arrays.copyOfRange(args, 1, args.length));
        } catch (DBException e) {
            Throwable cause = e.getCause();
            System.err.println("Error: " + e.getMessage() + (cause == null ? "" : " (caused by: " + cause + ")"));
            System.exit(1);
        }
    }

    private static void run(String command, String[] args) throws Exception {
        switch (command) {
            default -> {
                System.err.println("Unknown command: " + command);
                System.exit(2);
            }
        }
    }
}
