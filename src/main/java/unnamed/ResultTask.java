package unnamed;

/** Posted to the UI thread: kind 1 hands the value to the callback as its success reply. */
public final class ResultTask implements Runnable {
    public final ResultCallback callback;
    public final Object value;
    public final int kind;

    public ResultTask(ResultCallback callback, Object value, int kind) {
        this.callback = callback;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        callback.success(value);
    }
}
