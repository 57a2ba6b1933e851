/*
 * Display listener that runs a stored action when rendering appears on screen. It then passes
 * itself to the owner's renderer through c, if a renderer is set.
 */
package unnamed;

public final class RunnableCallback implements DisplayListener {

    public final Runnable action;
    public final RendererHolder owner;

    public RunnableCallback(RendererHolder owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onNoLongerDisplayed() {
    }

    /** Runs the action once, then unregisters this listener from the renderer. */
    @Override
    public final void onDisplayed() {
        this.action.run();
        io.flutter.embedding.engine.renderer.e renderer = this.owner.renderer;
        if (renderer != null) {
            renderer.c(this);
        }
    }
}
