/*
 * Wraps a context so that it always hands out one chosen input method manager, and keeps that
 * choice on contexts derived for other displays.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

public final class InputMethodContextWrapper extends ContextWrapper {
    public final InputMethodManager inputMethodManager;

    public InputMethodContextWrapper(Context context, InputMethodManager manager) {
        super(context);
        // A null manager falls back to the one the wrapped context provides, so the field is
        // settled once, here.
        this.inputMethodManager = manager == null ? (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE) : manager;
    }

    @Override // android.content.ContextWrapper
    public final Context createDisplayContext(Display display) {
        // Wrapping the display context again keeps the same manager instance. Code using that
        // context for another display then gets this manager rather than one from the new context.
        return new InputMethodContextWrapper(super.createDisplayContext(display), this.inputMethodManager);
    }

    @Override // android.content.ContextWrapper, android.content.Context
    public final Object getSystemService(String name) {
        // Only the input method service is overridden; every other service comes from the base context.
        if (Context.INPUT_METHOD_SERVICE.equals(name)) {
            return this.inputMethodManager;
        }
        return super.getSystemService(name);
    }
}
