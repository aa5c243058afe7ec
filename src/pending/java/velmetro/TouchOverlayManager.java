/*
 * Manages alpha-zero overlay views placed over an activity's content view, plus the record of the
 * last touch. attach registers a LifecycleCallback with the LifecycleRegistry, and detach removes
 * each tracked overlay from its parent, clears the map and unregisters. attachOverlay decides per
 * content view whether to add an overlay at once or post a deferred AttachOverlayTask, based on
 * the mode the AdConfigRegistry resolves for the hosting activity. Overlays are weak keys, so the
 * map alone does not keep them alive.
 */
package velmetro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.Iterator;
import java.util.WeakHashMap;

public final class TouchOverlayManager {
    public static TouchOverlayManager instance;
    public static final String logTag = StringFog.decrypt("", "");
    public LifecycleCallback lifecycleCallback;
    public final WeakHashMap overlayViews = new WeakHashMap<>();
    public TouchInfo lastTouch = new TouchInfo(-1, -1, -1L, -1L);

    /**
     * Lazily created singleton; the class lock makes concurrent first calls share one instance.
     */
    public static synchronized TouchOverlayManager getInstance() {
        if (instance == null) {
            instance = new TouchOverlayManager();
        }

        return instance;
    }

    public static void dispatchTouch(TouchOverlayManager manager, MotionEvent event) {
        manager.getClass();
        try {
            // The event is copied with MotionEvent.obtain so the main-thread task keeps its own
            // event, since Android may recycle the original after dispatch; any failure is logged
            // and swallowed.
            MotionEvent eventCopy = MotionEvent.obtain(event);
            DispatchTouchTask task = new DispatchTouchTask(manager, eventCopy);
            Tasks.runOnMain(task);
        } catch (Throwable e) {
            AdLogger.logException(logTag, StringFog.decrypt("", ""), e,
                    false);
        }

    }

    public static void attachOverlay(TouchOverlayManager manager, final ViewGroup contentView, TouchDetector touchDetector) {
        manager.getClass();
        // A null view is ignored; an empty view skips the child scan, and an error during the scan
        // is logged and the method carries on.
        if (contentView != null) {
            try {
                if (contentView.getChildCount() != 0) {
                    int index = 0;
                    while (true) {
                        // A view holding only text views gets no overlay
                        if (index >= contentView.getChildCount()) {
                            return;
                        }
                        if (!(contentView.getChildAt(index) instanceof TextView)) {
                            break;
                        }
                        index++;
                    }
                }
            } catch (Throwable e) {
                IronLog.logError(TouchOverlayManager.logTag, TouchOverlayManager.logTag,
                        StringFog.decrypt("",
                        ""), e, (String) null, false);
            }

            Activity owner = ActivityUtils.findActivity(contentView);
            AdConfigRegistry registry = AdConfigRegistry.getInstance();
            boolean isActive;
            synchronized (registry) {
                // Mode resolution runs under the registry's lock.
                isActive = ModeKeys.ACTIVE == registry.resolveMode(owner);
            }

            if (isActive) {
                // When active, an overlay is added only if no view in the hierarchy already has
                // the overlay id set in addOverlayView, so one hierarchy gets at most one such
                // overlay this way.
                if (contentView.findViewById(160766228) == null) {
                    manager.addOverlayView(contentView, touchDetector);
                }
            } else if (AdConfigRegistry.getInstance().shouldShow(owner)) {
                OverlayCallback handler = new OverlayCallback(manager);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                AttachOverlayTask task = new AttachOverlayTask(manager, contentView, handler, touchDetector);
                mainHandler.post(task);
            }
        }

    }

    /**
     * Does nothing unless attach registered a callback. Keys are removed only from ViewGroup
     * parents, then the map is cleared and the callback unregistered, so a later attach starts
     * fresh.
     */
    public final synchronized void detach() {
        if (this.lifecycleCallback != null) {
            Iterator ownerIterator = this.overlayViews.keySet().iterator();

            while (ownerIterator.hasNext()) {
                View overlayView = (ViewGroup) ownerIterator.next();
                ViewParent parent = overlayView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup) parent;
                    parentGroup.removeView(overlayView);
                }
            }

            this.overlayViews.clear();
            LifecycleRegistry.get().unregister(this.lifecycleCallback);
            this.lifecycleCallback = null;
        }

    }

    /**
     * Registers at most one callback; repeat calls do nothing until detach clears it.
     */
    public final synchronized void attach() {
        if (this.lifecycleCallback == null) {
            this.lifecycleCallback = new LifecycleCallback(this);
            LifecycleRegistry.get().register(this.lifecycleCallback);
        }

    }

    public final synchronized TouchInfo getLastTouch() {
        return this.lastTouch;
    }

    public final void addOverlayView(ViewGroup viewGroup, TouchDetector touchDetector) {
        OverlayView overlay = new OverlayView(this, viewGroup.getContext());
        // Alpha 0 keeps the overlay invisible; it is tracked under the lock and given its id
        // before being posted to the main thread for adding.
        overlay.setAlpha(0.0F);
        synchronized (this) {
            this.overlayViews.put(overlay, new Object());
        }

        overlay.setId(160766228);
        Handler handler = new Handler(Looper.getMainLooper());
        AddOverlayTask task = new AddOverlayTask(viewGroup, overlay, touchDetector);
        handler.post(task);
    }
}
