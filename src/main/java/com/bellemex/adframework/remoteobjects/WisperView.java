/*
 * Keeps an Android ViewGroup in step with property writes that arrive from the remote side through
 * the Wisper controller. registerRpcClass maps each remote property name to the setter the
 * controller invokes. Each setter stores its value at once and queues the matching view change for
 * the main thread. Subview references are resolved to other WisperView instances through the
 * shared controller and re-added as children in the order received. setRemoteObjectController must
 * run before any setter, because it supplies the context that every posted task and the default
 * view depend on.
 */
package com.bellemex.adframework.remoteobjects;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.classrepresentation.WisperClassInstance;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Remote-object wrapper around an Android ViewGroup, registered as "wisp.ui.View". Frame,
 * superview, subviews, opacity and user interaction set remotely are mirrored onto the view, and
 * every view change is posted to the main looper.
 */
public class WisperView implements Wisper {

    protected Object[] subViewReferences;
    private WisperView superView;
    protected RemoteObjectController remoteObjectController;
    private Rect viewFrame;
    protected ViewGroup view;
    protected ArrayList<WisperView> subViews;
    protected Context context;

    /**
     * Each entry names the remote property, its access mode, the setter called on write and the
     * expected argument type: frame arrives as a map, superview as an instance and subviews as an
     * array of references.
     */
    public static RPCClass registerRpcClass() {
        RPCClass rpcClass = new RPCClass(WisperView.class, "wisp.ui.View");
        // Add class-properties
        rpcClass.addProperty(new RPCClassProperty("frame", RPCClassPropertyMode.READ_WRITE, "setFrame", RPCMethodParameterType.HASHMAP));
        rpcClass.addProperty(new RPCClassProperty("superview", RPCClassPropertyMode.READ_WRITE, "setSuperView", RPCMethodParameterType.INSTANCE));
        rpcClass.addProperty(new RPCClassProperty("subviews", RPCClassPropertyMode.READ_WRITE, "setSubViewReferences", RPCMethodParameterType.ARRAY));
        rpcClass.addProperty(new RPCClassProperty("opacity", RPCClassPropertyMode.READ_WRITE, "setOpacity", RPCMethodParameterType.NUMBER));
        rpcClass.addProperty(new RPCClassProperty("userInteractionEnabled", RPCClassPropertyMode.READ_WRITE, "setUserInteractionEnabled", RPCMethodParameterType.BOOLEAN));
        rpcClass.addProperty(new RPCClassProperty("allowsSubviews", RPCClassPropertyMode.READ_ONLY, "setAllowsSubviews", RPCMethodParameterType.BOOLEAN));
        return rpcClass;
    }

    /**
     * The map needs integer x, y, width and height keys. The unboxing casts run inside the posted
     * task, so a missing key fails on the main thread rather than in the caller.
     */
    public void setFrame(final HashMap frame) {
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {

                WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = mgr.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int w = size.x;
                int h = size.y;

                System.out.println("Display : " + w + " , " + h);

                int width = (Integer) frame.get("width");
                int height = (Integer) frame.get("height");
                int x = (Integer) frame.get("x");
                int y = (Integer) frame.get("y");

                // Stored as edges: x=10, y=20, width=100, height=50 gives Rect(10, 20, 110, 70),
                // which getFrame turns back into the same four values.
                viewFrame = new Rect(x, y, x + width, y + height);

                synchronized (this) {
                    // Size goes into new layout params and position into translation. With no
                    // parent, or a parent of another layout type, only viewFrame is updated.
                    if (view.getParent() != null) {
                        if (view.getParent() instanceof FrameLayout) {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                            view.setLayoutParams(params);
                            view.setTranslationX(x);
                            view.setTranslationY(y);
                        } else if (view.getParent() instanceof RelativeLayout) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                            view.setLayoutParams(params);
                            view.setTranslationX(x);
                            view.setTranslationY(y);
                        }
                    }
                }
            }
        });
    }

    public HashMap getFrame() {
        HashMap<String, Integer> output;

        // Stays null until a posted setFrame task has run on the main thread.
        if (viewFrame == null) output = null;
        else {
            output = new HashMap<String, Integer>();
            output.put("x", viewFrame.left);
            output.put("y", viewFrame.top);
            output.put("width", viewFrame.width());
            output.put("height", viewFrame.height());
        }

        return output;
    }

    /**
     * The field is set immediately, but the child is attached later on the main thread.
     * ViewGroup.addView rejects a view that already has a parent.
     */
    public void setSuperView(final WisperView superView) {
        this.superView = superView;
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                superView.getView().addView(view);
            }
        });
    }

    public WisperView getSuperView() {
        return superView;
    }

    public void setOpacity(final Number opacity) {
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(opacity.floatValue());
            }
        });
    }

    public void setUserInteractionEnabled(final Boolean enabled) {
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(enabled);
            }
        });
    }

    /**
     * Keeps the raw references for getSubViewReferences and hands the resolved views to
     * setSubViews, which replaces the whole child list.
     */
    public void setSubViewReferences(Object[] value) {
        subViewReferences = value;

        ArrayList<WisperView> wisperViews = fetchSubViewInstances(value);

        setSubViews(wisperViews);
    }

    public Object[] getSubViewReferences() {
        return subViewReferences;
    }

    protected void setSubViews(ArrayList<WisperView> wisperViews) {
        subViews = wisperViews;
        refreshViewSubViews(wisperViews);
    }

    private void refreshViewSubViews(final ArrayList<WisperView> finalWisperViews) {

        runOnMainLooper(new Runnable() {
            @Override
            public void run() {

                // Removing all children first makes the posted list the complete child set, in
                // array order. A child still attached to another parent would make addView throw.
                view.removeAllViews();
                for (WisperView wView : finalWisperViews) {
                    ViewGroup childView = wView.getView();
                    view.addView(childView);
                }
            }
        });
    }

    /**
     * Each reference must be a String id known to the controller whose instance is a WisperView.
     * An empty array yields an empty list, which clears the view's children.
     */
    private ArrayList<WisperView> fetchSubViewInstances(Object[] value) {
        ArrayList<WisperView> subViews = new ArrayList<WisperView>();

        for (Object objectReference : value) {
            WisperClassInstance rpcClassInstance = remoteObjectController
                    .getWisperClassInstance((String) objectReference);
            subViews.add((WisperView) rpcClassInstance.getInstance());
        }
        return subViews;
    }

    public ViewGroup getView() {
        return view;
    }

    public void setView(ViewGroup view) {
        this.view = view;
    }

    @Override
    public void setRemoteObjectController(
            RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
        // Retrieve any needed external dependencies from the Controller
        this.context = (Context) remoteObjectController.getExtra("context");
        // A view supplied earlier through setView is kept; otherwise a plain FrameLayout is
        // created with the controller's context.
        if (view == null) view = new FrameLayout(this.context);
    }

    @Override
    public void destruct() {
    }

    /**
     * Creates a new Handler on the main looper for each call. Posts queue behind earlier ones, so
     * changes apply in call order and never run inline, even when called from the main thread.
     */
    protected void runOnMainLooper(Runnable runnable) {
        Looper mainLooper = context.getMainLooper();
        Handler handler = new Handler(mainLooper);
        handler.post(runnable);
    }
}
