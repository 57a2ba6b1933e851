/*
 * Adds a window-layout listener, through reflection, to a component whose type is known only at
 * run time. It builds a dynamic Consumer proxy that sends calls to ListenerInvocationHandler,
 * registers that proxy on the component, and returns a ListenerRegistration. The registration
 * keeps the remove method, the component and that same proxy instance, so the listener can be
 * removed later.
 */
package unnamed;

import android.app.Activity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class WindowLayoutBridge {
    public final ClassLoader classLoader;

    public WindowLayoutBridge(final ClassLoader loader) {
        super();
        classLoader = loader;
    }

    public ListenerRegistration registerLayoutListener(final Object component, final LayoutCallback layoutCallback, final Activity activity, final LayoutListener layoutListener) {
        try {
            final ListenerInvocationHandler handler = new ListenerInvocationHandler(layoutCallback, layoutListener);
            final ClassLoader loader = this.classLoader;
            // Consumer is loaded through the supplied class loader so that the proxy's interface
            // matches the type the component's methods expect.
            final Object consumer = Proxy.newProxyInstance(loader, new Class[] { loader.loadClass("java.util.function.Consumer") }, handler);
            component.getClass().getMethod("addWindowLayoutInfoListener", Activity.class, loader.loadClass("java.util.function.Consumer")).invoke(component, activity, consumer);
            final Method removeMethod = component.getClass().getMethod("removeWindowLayoutInfoListener", loader.loadClass("java.util.function.Consumer"));
            return new ListenerRegistration(removeMethod, component, consumer);
        } catch (final ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
