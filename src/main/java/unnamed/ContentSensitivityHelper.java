/*
 * Reads and sets the content sensitivity of one view in the host activity, looking the view up by
 * id on every call. Below API 35, reads return a fixed 2 and writes fail. The constructor
 * registers this helper as the dispatcher's delegate.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public final class ContentSensitivityHelper {
    public Activity activity;
    public final int viewId;
    public final Dispatcher dispatcher;

    public ContentSensitivityHelper(int viewId, HostActivity hostActivity, Dispatcher dispatcher) {
        this.activity = hostActivity;
        this.viewId = viewId;
        this.dispatcher = dispatcher;
        dispatcher.delegate = this;
    }

    /**
     * Throws IllegalArgumentException when the id is not in the current layout, so callers fail at
     * once instead of receiving null.
     */
    private final View lookUpView() {
        Activity host = this.activity;
        int id = this.viewId;
        View findViewById = host.findViewById(id);
        if (findViewById != null) {
            return findViewById;
        }
        throw new IllegalArgumentException("FlutterView with ID " + id + "not found");
    }

    public final int getContentSensitivity() {
        if (Build.VERSION.SDK_INT >= 35) {
            return lookUpView().getContentSensitivity();
        }
        return 2;
    }

    public final void setContentSensitivity(int sensitivity) {
        if (Build.VERSION.SDK_INT >= 35) {
            View lookUpView = lookUpView();
            // The view is changed and invalidated only when the value differs, so repeating the
            // same value causes no redraw.
            if (lookUpView.getContentSensitivity() != sensitivity) {
                lookUpView.setContentSensitivity(sensitivity);
                lookUpView.invalidate();
                return;
            }
            return;
        }
        Errors.fail("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
    }
}
