package uk.co.galnorio.thermalib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Runs asynchronous commands one at a time, in the order they were submitted. A command is
 * started by execute() and finished by onCommandComplete(); the next one starts only then. A
 * command that does not finish within the timeout completes with TIMEOUT, and one whose execute()
 * returns false completes with FAILURE. Completion may arrive while execute() is still running.
 * Use from the main thread.
 */
public class CommandQueue {

    public enum Status {
        SUCCESS,
        FAILURE,
        TIMEOUT
    }

    public static abstract class AsyncCommand {
        /**
         * @return false when the command could not be started.
         */
        public abstract boolean execute();

        public abstract void onComplete(Status status);
    }

    private static final long TIMEOUT_MILLIS = 10000;

    private final LinkedList<AsyncCommand> pending = new LinkedList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AsyncCommand current = null;
    private boolean dispatching = false;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onCommandComplete(Status.TIMEOUT);
        }
    };

    protected void submit(AsyncCommand command) {
        pending.add(command);
        runNext();
    }

    /**
     * Finishes the running command with the given status and starts the next one. Ignored when
     * no command is running.
     */
    public void onCommandComplete(Status status) {
        if (current != null) {
            finishCurrent(status);
            runNext();
        }
    }

    /**
     * Drops the waiting commands and forgets the running one, without completing them.
     */
    public void clear() {
        pending.clear();
        current = null;
        handler.removeCallbacks(timeoutTask);
    }

    public boolean isIdle() {
        return current == null && pending.isEmpty();
    }

    private void finishCurrent(Status status) {
        AsyncCommand command = current;
        current = null;
        handler.removeCallbacks(timeoutTask);
        command.onComplete(status);
    }

    private void runNext() {
        // A completion that arrives inside execute() lands here again; the loop below then starts
        // the next command instead of a nested call.
        if (dispatching) {
            return;
        }
        dispatching = true;
        try {
            while (current == null && !pending.isEmpty()) {
                AsyncCommand command = pending.removeFirst();
                current = command;
                handler.postDelayed(timeoutTask, TIMEOUT_MILLIS);
                if (!command.execute() && current == command) {
                    finishCurrent(Status.FAILURE);
                }
            }
        } finally {
            dispatching = false;
        }
    }
}
