package unnamed;

/** Posted to the UI thread: hands the value to the callback as its success reply. */
public final class ResultTask implements Runnable {
    public final ResultCallback callback;
    public final Object value;

    public ResultTask(ResultCallback callback, Object value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        callback.success(value);
    }
}
