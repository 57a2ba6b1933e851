package unnamed;

import android.content.Context;

import java.io.OutputStream;

/** Kind 1 writes the logs export of the context (a Context); kind 2 writes the given bytes. */
public final class PayloadWriter implements ContentWriter {
    public final int kind;
    public final Object argument;

    public PayloadWriter(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void write(OutputStream output) {
        try {
            if (kind == 1) {
                DiagnosticLogger.instance.exportLogs((Context) argument, output);
            } else {
                output.write((byte[]) argument);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
