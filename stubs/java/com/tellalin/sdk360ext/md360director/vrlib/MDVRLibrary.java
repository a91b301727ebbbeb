// Stand-in for the 360-degree video renderer library that VrVideoFragment uses: not served here.
// It draws nothing. build() hands the caller a Surface to decode into, added hotspot plugins are
// kept, and a tap is mapped by a simple flat mapping instead of a ray cast: the view is taken to
// show the whole panorama, so a tap at (x, y) points at yaw x / viewWidth * 360 and pitch
// y / viewHeight * 180 degrees; a hotspot's pixel position is mapped the same way over the video
// frame (the view's size until onTextureResize gives the frame's), and the tap hits the first
// hotspot lying within half its size, taken as degrees, of that point.
package com.tellalin.sdk360ext.md360director.vrlib;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;

import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.IMDHotspot;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.MDHotspotPlugin;
import com.tellalin.sdk360ext.md360director.vrlib.texture.MD360BitmapTexture;

import java.util.ArrayList;
import java.util.List;

public class MDVRLibrary {

    private final GLSurfaceView view;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final List<MDHotspotPlugin> plugins = new ArrayList<>();
    private int textureWidth;
    private int textureHeight;

    private MDVRLibrary(GLSurfaceView view, final IOnSurfaceReadyCallback surfaceReadyCallback) {
        this.view = view;
        surfaceTexture = new SurfaceTexture(0);
        surface = new Surface(surfaceTexture);
        // Handed over on a later pass of the main loop, as the real renderer does once its GL
        // thread has made the texture, so the caller finishes setting up its player first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                surfaceReadyCallback.onSurfaceReady(surface);
            }
        });
    }

    public static Builder with(Activity activity) {
        return new Builder();
    }

    public void notifyPlayerChanged() {
        // The surface stays the same whatever player decodes into it.
    }

    /**
     * Picks a hotspot when a tap ends; the real renderer also turns the view on drags, this one
     * keeps it still.
     */
    public void forceTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return;
        }
        double yaw = event.getX() * 360.0 / view.getWidth();
        double pitch = event.getY() * 180.0 / view.getHeight();
        int frameWidth = textureWidth > 0 ? textureWidth : view.getWidth();
        int frameHeight = textureHeight > 0 ? textureHeight : view.getHeight();
        MDRay ray = new MDRay();
        for (MDHotspotPlugin plugin : plugins) {
            if (plugin.pick(yaw, pitch, frameWidth, frameHeight, ray)) {
                break;
            }
        }
    }

    public void addPlugin(MDHotspotPlugin plugin) {
        plugins.add(plugin);
    }

    /**
     * Takes the video frame's size, which hotspot pixel positions are measured in.
     */
    public void onTextureResize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void onOrientationChanged(Activity activity) {
        // The flat mapping has no camera to turn.
    }

    public void onPause(Activity activity) {
        // Nothing is rendered, so there is nothing to pause.
    }

    public void onResume(Activity activity) {
        // Nothing is rendered, so there is nothing to resume.
    }

    public void onDestroy() {
        plugins.clear();
        surface.release();
        surfaceTexture.release();
    }

    /**
     * Display mode, interactive mode, director factory and the not-supported callback are taken
     * and ignored: the stand-in has one flat view and supports every mode.
     */
    public static class Builder {
        private IOnSurfaceReadyCallback surfaceReadyCallback;

        public Builder displayMode(int displayMode) {
            return this;
        }

        public Builder interactiveMode(int interactiveMode) {
            return this;
        }

        public Builder asVideo(IOnSurfaceReadyCallback callback) {
            surfaceReadyCallback = callback;
            return this;
        }

        public Builder ifNotSupport(INotSupportCallback callback) {
            return this;
        }

        public Builder directorFactory(MD360DirectorFactory factory) {
            return this;
        }

        public MDVRLibrary build(GLSurfaceView view) {
            return new MDVRLibrary(view, surfaceReadyCallback);
        }
    }

    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    public interface INotSupportCallback {
        void onNotSupport(int mode);
    }

    public interface IBitmapProvider {
        void onProvideBitmap(MD360BitmapTexture.Callback callback);
    }

    public interface ITouchPickListener {
        void onHotspotHit(IMDHotspot hitHotspot, MDRay ray);
    }
}
