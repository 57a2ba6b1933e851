/*
 * Base for a task that, when run, resumes its delegate continuation with the task's state. An
 * exception found in the state is passed on as an ErrorResult. A cancellable resume mode whose
 * context job fails its check resumes with the job's CancellationException instead. Otherwise the
 * successful result is passed on. Failures in that process, and a missing task context, go to
 * handleFatalException.
 */
package unnamed;

import java.util.Objects;
import java.util.concurrent.CancellationException;

public abstract class DispatchedTask extends TaskBase {

    public int resumeMode;

    public DispatchedTask(int resumeMode) {
        super(0L, zw.g);
        this.resumeMode = resumeMode;
    }

    /**
     * Returns null for any state that is not a CompletedExceptionally.
     */
    public Throwable getExceptionFromState(Object state) {
        CompletedExceptionally error = (CompletedExceptionally)((state instanceof CompletedExceptionally) ? state : null);
        return error != null ? error.a : null;
    }

    public Object getSuccessfulResult(Object state) {
        return state;
    }

    /**
     * Does nothing when both are null. When both are given, original is the cause of the wrapped
     * exception, and the wrapper is passed along with the delegate's context.
     */
    public final void handleFatalException(Throwable original, Throwable handled) {
        if (original == null && handled == null) {
            return;
        }
        if (original != null && handled != null) {
            AppUtils.b(original, handled);
        }
        Throwable ex = original == null ? handled : original;
        Objects.requireNonNull(ex);
        CoroutinesException coInternalEx = new CoroutinesException("Fatal exception in coroutines machinery for " + this + ". " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers", ex);
        AppUtils.n(getDelegate().getContext(), coInternalEx);
    }

    public abstract Object getState();

    public abstract CoroutineState getDelegate();

    public abstract void cancelWithResult(Object result, CancellationException cause);

    @Override
    public final void run() {
        Object result = SuspendMarker.a;
        Lifecycle taskContext = this.f;
        try {
            DispatchedContinuation dispatchedContinuation = (DispatchedContinuation)getDelegate();
            m9 delegate = dispatchedContinuation.i;
            Object countOrElement = dispatchedContinuation.k;

            CleanupAction context = delegate.f;
            // The value taken from the context and countOrElement is handed back in the finally
            // block, whatever path the resume takes.
            Object oldValue = NullSafeEquals.L(context, countOrElement);
            if (oldValue != NullSafeEquals.g) {
                ProxyUtils.W(delegate, context);
            }

            try {
                Job job;
                CleanupAction currentContext = delegate.f;
                Object stateValue = getState();
                Throwable exception = this.getExceptionFromState(stateValue);

                if (exception == null) {
                    int i = this.resumeMode;
                    // Only resume modes 1 and 2 look up a job, so other modes never resume with a
                    // cancellation.
                    boolean cancellable = i == 1 || i == 2;
                    job = null;
                    if (cancellable) {
                        job = (Job)currentContext.a(ShellExecutor.n);
                    }
                } else {
                    // With a stored exception no job is looked up, so that exception is always
                    // what the delegate receives.
                    job = null;
                }
                if (job != null && !job.z()) {
                    CancellationException cause = job.r();
                    // cancelWithResult gets the state before the delegate is resumed with the
                    // cancellation cause.
                    this.cancelWithResult(stateValue, cause);
                    delegate.resumeWith(new ErrorResult(cause));
                } else if (exception != null) {
                    delegate.resumeWith(new ErrorResult(exception));
                } else {
                    delegate.resumeWith(this.getSuccessfulResult(stateValue));
                }
            } finally {
                NullSafeEquals.B(context, oldValue);
            }
        } catch (Throwable original) {
            try {
                Objects.requireNonNull(taskContext);
            } catch (Throwable handled) {
                result = new ErrorResult(handled);
            }
            this.handleFatalException(original, ResultUnwrapper.a(result));
            return;
        }
        try {
            Objects.requireNonNull(taskContext);
        } catch (Throwable handled) {
            result = new ErrorResult(handled);
        }
        // On the normal path original is null, so handleFatalException acts only when the context
        // check produced a failure.
        this.handleFatalException(null, ResultUnwrapper.a(result));
    }
}
