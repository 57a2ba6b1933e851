package unnamed;

/** Runs the DiagnosticTask of the same kind on the controller's executor; a failure is logged. */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final CaptureController controller;

    public BackgroundTask(int kind, CaptureController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        try {
            new DiagnosticTask(controller, kind).invoke();
        } catch (Throwable failure) {
            DiagnosticLogger.instance.logFailure(controller.activity, "background_task", failure);
        }
    }
}
