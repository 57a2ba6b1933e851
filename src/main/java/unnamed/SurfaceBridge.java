/*
 * Platform view delegate that keeps the bridge passed to attachToView in a holder and clears it on
 * detach. It also owns empty collections for platform views, view containers, overlay and pending
 * layers, and attached views. The first instance created also creates the shared PlatformRegistry.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceControl;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.HashSet;

@SuppressLint({"NewApi"})
public final class SurfaceBridge implements PlatformViewDelegate {
    public PlatformViewListener listener;
    public FlutterJNI flutterJni = null;
    public HostActivity renderer;
    public Dispatcher dispatcher;
    public Surface surface = null;
    public SurfaceControl surfaceControl = null;
    public TextureHandler textureHandler;
    public final SparseArray platformViews;
    public final SparseArray viewContainers;
    public final ArrayList overlayLayers;
    public final ArrayList pendingLayers;
    public final HashSet attachedViews = new HashSet();
    public final Dispatcher viewHandle = new Dispatcher(5, this);
    public final BridgeHolder viewHolder = new BridgeHolder();

    public SurfaceBridge() {
        this.platformViews = new SparseArray();
        this.viewContainers = new SparseArray();
        this.overlayLayers = new ArrayList();
        this.pendingLayers = new ArrayList();
        // The registry is created lazily and only once: later bridges reuse the existing instance.
        if (PlatformRegistry.instance == null) {
            PlatformRegistry.instance = new PlatformRegistry(19);
        }
    }

    @Override
    public final void detachFromView() {
        this.viewHolder.bridge = null;
    }

    @Override
    public final void attachToView(io.flutter.view.b bridge) {
        this.viewHolder.bridge = bridge;
    }

    @Override
    public final boolean isSecureSurface(int viewId) {
        // Every view id is reported as not secure.
        return false;
    }

    @Override
    public final void onSurfaceReleased(int viewId) {
        // A trace is logged only when a platform view is registered under that id; other ids are
        // ignored.
        if (this.platformViews.get(viewId) != null) {
            Logger.trace();
        }
    }
}
