/*
 * Plays a 360-degree video ad by routing the inherited MediaPlayer's output through a VR rendering
 * library drawn on the layout's GLSurfaceView. setupSurface must run first: it builds the library
 * and creates the player if none exists, and later calls use the vrLibrary field it assigns. When
 * the player is prepared, the library is notified, and size changes are forwarded so its texture
 * stays in step. Touches scroll the view, and each received ad event adds a clickable bitmap
 * hotspot whose click hands the action URL to the presenter. Fragment lifecycle callbacks are
 * relayed to the library.
 */
package com.tellalin.sdk.userinterface.view.video;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.tellalin.sdk.models.AdEventModel;
import com.tellalin.sdk.utils.ToastUtils;
import com.tellalin.sdk360ext.md360director.vrlib.MD360Director;
import com.tellalin.sdk360ext.md360director.vrlib.MD360DirectorFactory;
import com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspotBuilder;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDPosition;
import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.IMDHotspot;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.MDHotspotPlugin;
import com.tellalin.sdk360ext.md360director.vrlib.texture.MD360BitmapTexture;

import java.io.IOException;

/**
 * Fragment class for displaying the 360 video
 */
public class VrVideoFragment extends VideoAdFragment {

    private MDVRLibrary vrLibrary;

    /**
     * sets up a 360 video
     *
     */
    private MDVRLibrary buildVrLibrary() {
        // display mode 101, interactive mode 3
        return MDVRLibrary.with(getActivity())
                .displayMode(101)
                .interactiveMode(3)
                .asVideo(new MDVRLibrary.IOnSurfaceReadyCallback() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    public void onSurfaceReady(Surface surface) {
                        // The library supplies its own rendering surface, so the player decodes
                        // frames into the GL texture instead of an ordinary view.
                        mediaPlayer.setSurface(surface);
                    }
                })
                .ifNotSupport(new MDVRLibrary.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int mode) {
                        // mode 1 is the motion mode
                        String tip = mode == 1
                                ? "onNotSupport:MOTION" : "onNotSupport:" + String.valueOf(mode);
                        ToastUtils.showToast(getActivity(), tip);
                    }
                })
                .directorFactory(new MD360DirectorFactory() {
                    @Override
                    public MD360Director createDirector(int index) {
                        // Every director index gets a default-built director.
                        return MD360Director.builder().build();
                    }
                })
                .build((GLSurfaceView) videoLayout.getTellalinVideoView());
    }

    /**
     * callback on Media Prepared
     *
     * @param mp - Media player
     */
    @Override
    public void onMediaPrepared(MediaPlayer mp) {
        super.onMediaPrepared(mp);
        if (null != vrLibrary) {
            // Lets the library pick up the newly prepared player.
            vrLibrary.notifyPlayerChanged();
        }
    }

    /**
     * sets video source for the video
     *
     * @param uri - video uri
     */
    @Override
    public void setVideoSource(Uri uri) throws IOException {
        // The presenter is prepared before the parent class assigns the source.
        presenter.prepareForVideoSource();
        super.setVideoSource(uri);
    }

    /**
     * Forwards touches to the VR library to scroll the 360 video
     *
     * @param motionEvent - motion of touch
     */
    @Override
    protected void onVideoTouched(MotionEvent motionEvent) {
        // There is no null check here, so this relies on setupSurface having already assigned
        // vrLibrary.
        vrLibrary.forceTouchEvent(motionEvent);
    }

    /**
     * called when ad data is received; adds a clickable hotspot to the video
     *
     * @param model - hotspot position, image and action
     */
    @Override
    public void onDataReceived(final AdEventModel model) {
        double pixelX = model.getPixelX();
        double pixelY = model.getPixelY();
        double lookAtX = model.getLookAtX();
        double lookAtY = model.getLookAtY();
        final String actionUrl = model.getActionUrl();
        final Bitmap bitmap = model.getBitmap();

        MDPosition position = MDPosition.newInstance();
        // The position is set from the event's pixel coordinates, and its look-at is then derived
        // from the look-at pair.
        position.setPixelX(pixelX).setPixelY(pixelY).calculateLookAt(lookAtX, lookAtY);

        MDHotspotBuilder builder = MDHotspotBuilder.create()
                .size(4f, 4f)
                .provider(new MDVRLibrary.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(MD360BitmapTexture.Callback callback) {
                        // Supplies the bitmap captured when the event arrived, not one loaded
                        // later.
                        callback.texture(bitmap);
                    }
                })
                .position(position)
                .listenClick(new MDVRLibrary.ITouchPickListener() {
                    @Override
                    public void onHotspotHit(IMDHotspot hitHotspot, MDRay ray) {
                        // Surrounding whitespace is stripped before the URL reaches the presenter.
                        presenter.onHotspotClicked(actionUrl.trim());
                    }
                });

        MDHotspotPlugin plugin = new MDHotspotPlugin(builder);
        // Each call registers a new plugin, so repeated events add further hotspots rather than
        // replacing earlier ones.
        vrLibrary.addPlugin(plugin);
    }

    /**
     * sets up video surface
     */
    @Override
    public void setupSurface() {
        // A new library is built on every call, replacing any previous one.
        vrLibrary = buildVrLibrary();

        // The player, its listeners and the presenter notification are created only once, so a
        // later call reuses the existing player.
        if (null == mediaPlayer) {
            mediaPlayer = new MediaPlayer();
            setupListeners();
            presenter.onPlayerCreated();
        }

        if (null != vrLibrary) {
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Passes the decoded video dimensions, for example 3840 by 1920, so the
                    // library can resize its texture to match.
                    vrLibrary.onTextureResize(width, height);
                }
            });
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != vrLibrary) {
            // The library recomputes its view for the activity's new orientation.
            vrLibrary.onOrientationChanged(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        if (null != vrLibrary) {
            // The library is released before the parent class tears down the rest of the fragment.
            vrLibrary.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // When no activity is attached, the method returns before either the library or the parent
        // class is paused.
        if (getActivity() == null) {
            return;
        }
        if (null != vrLibrary) {
            vrLibrary.onPause(getActivity());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (getActivity() == null) {
            return;
        }
        // The 360 indicator icon is made visible again on every resume.
        videoLayout.getImgIcon360().setVisibility(View.VISIBLE);
        if (null != vrLibrary) {
            vrLibrary.onResume(getActivity());
        }
        super.onResume();
    }
}
