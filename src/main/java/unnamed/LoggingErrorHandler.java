/*
 * Task that passes each error to ExceptionDispatch with its context and always reports it handled.
 */
package unnamed;

public class LoggingErrorHandler extends AbstractTask {

    public LoggingErrorHandler(TaskContext parentContext, boolean active) {
        super(parentContext, active);
    }

    @Override
    public final boolean handleError(Throwable error) {
        ExceptionDispatch.handle(context, error);
        return true;
    }
}
