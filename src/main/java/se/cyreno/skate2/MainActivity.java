/*
 * Hosts the game. The native library loads with the class, and onCreate sets the orientation,
 * builds an OpenGL ES 2 surface whose renderer calls into the native engine, and creates the IAP
 * shop. The activity is also its own LifecycleOwner and forwards each lifecycle step to a
 * registry, so observers follow it. Activity results go to the shop first and to game services
 * only when the shop declines them. Back presses go to the registered listeners before the default
 * handling.
 */
package se.cyreno.skate2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import se.cyreno.Utils;
import se.cyreno.gameservices.GameServices;
import se.cyreno.iap.IAPShop;

/**
 * The game screen: a GLSurfaceView whose renderer hands each frame to the native engine.
 */
public class MainActivity extends Activity implements LifecycleOwner {

    /** Returns true when it took the back press. */
    public interface BackPressListener {
        boolean onBackPressed();
    }

    static {
        // A static block loads the library before any instance exists, so the native methods below
        // can be bound; if the library is missing, class loading fails.
        System.loadLibrary("game");
    }

    /**
     * Events reach observers after super on the way up, and before super on the way down.
     */
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private final List<BackPressListener> backPressListeners = new ArrayList<>();
    private GLSurfaceView glView;
    private IAPShop shop;
    private GameServices gameServices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(Utils.selectOrientation(this));

        glView = new GLSurfaceView(this);
        // This must come before setRenderer; the native code draws with GLES 2.
        glView.setEGLContextClientVersion(2);
        // These callbacks run on the GLSurfaceView's render thread, not the UI thread.
        glView.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                nativeSurfaceCreated();
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                nativeSurfaceChanged(width, height);
            }

            public void onDrawFrame(GL10 gl) {
                nativeDrawFrame();
            }
        });
        setContentView(glView);

        // Its initJNI hands the shop to the engine.
        shop = new IAPShop(this);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GLSurfaceView needs its onResume and onPause to follow the activity's, so its render
        // thread stops while the activity is paused.
        glView.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        glView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // The shop is released before super.onDestroy, while the activity is still alive.
        shop.onDestroy();
        super.onDestroy();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The shop returns false for results that are not its own; only then, and only if game
        // services are registered, do they get the result.
        if (!shop.handleActivityResult(requestCode, resultCode, data) && gameServices != null)
            gameServices.activityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A copy, as a listener may remove itself while it handles the press.
        for (BackPressListener listener : new ArrayList<>(backPressListeners))
            if (listener.onBackPressed())
                return;
        // The default handling runs only when no listener took the press.
        super.onBackPressed();
    }

    /**
     * Listeners are asked in the order they were added; one added twice is asked twice.
     */
    public void addBackPressListener(BackPressListener listener) {
        backPressListeners.add(listener);
    }

    public void removeBackPressListener(BackPressListener listener) {
        backPressListeners.remove(listener);
    }

    /** Null clears the registration. */
    public void setGameServices(GameServices services) {
        gameServices = services;
    }

    public void runOnGLThread(Runnable runnable) {
        // queueEvent runs the runnable on the render thread, where the renderer's native calls
        // also run.
        glView.queueEvent(runnable);
    }

    /** The current Configuration.ORIENTATION_* value. */
    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /** Takes a Configuration.ORIENTATION_* value; any other falls back to the device's default. */
    public void setOrientation(int orientation) {
        // Maps to the sensor variants, so the device can still flip between the two landscape or
        // the two portrait directions.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else
            setRequestedOrientation(Utils.selectOrientation(this));
    }

    /**
     * Implemented in the game library and called only from the renderer.
     */
    private static native void nativeSurfaceCreated();

    private static native void nativeSurfaceChanged(int width, int height);

    private static native void nativeDrawFrame();
}
