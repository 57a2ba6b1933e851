/*
 * Builds the window-layout adapter that matches the extension level available at runtime. It
 * returns null when there is no class loader, when no layout component loads, or when anything
 * throws.
 */
package unnamed;

import androidx.window.extensions.layout.WindowLayoutComponent;

import java.util.Objects;

public final class WindowAdapterFactory
extends ServiceBase
implements TaskCallable {
  /**
   * Shared instance; 0 is passed through to ServiceBase.
   */
  public static final WindowAdapterFactory INSTANCE = new WindowAdapterFactory(0);

  @Override
  public final Object invoke() {
    try {
      ClassLoader classLoader = ExtensionHost.class.getClassLoader();
      WindowLayoutBridge windowLayoutBridge;
      if (classLoader != null) {
        windowLayoutBridge = new WindowLayoutBridge(classLoader, new ClassLoaderAdapter(classLoader));
      } else {
        windowLayoutBridge = null;
      }
      if (windowLayoutBridge != null) {
        WindowLayoutComponent layoutComponent = windowLayoutBridge.loadComponent();
        if (layoutComponent != null) {
          // This adapter is used only by the level-1 path below.
          ClassLoaderAdapter adapter = new ClassLoaderAdapter(Objects.requireNonNull(classLoader));
          int level = ApiLevelProbe.extensionLevel();
          // Level 2 or above gets V2, level 1 gets V1, and any lower level gets the no-op adapter.
          if (level >= 2) {
            return new LayoutAdapterV2(layoutComponent);
          }
          if (level == 1) {
            return new LayoutAdapterV1(layoutComponent, adapter);
          }
          return new LayoutAdapterNone();
        }
      }
      return null;
    }
    catch (Throwable throwable) {
      // Window extensions are optional; any load failure means none are available.
      return null;
    }
  }

  public WindowAdapterFactory(int n) {
    super(n);
  }
}
