/*
 * Sets up an OpenGL ES 2 surface whose color and depth precision follow a stored preference, with
 * a renderer that forwards surface and frame callbacks to native code. On the first callback, a
 * renderer built without the preference checks the GPU's version and renderer strings. If they
 * qualify, it stores the preference, asks the activity on the UI thread to recreate the GL view,
 * and from then on forwards nothing, so a view constructed afterwards reads the preference and
 * requests the richer config.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameSurfaceView extends GLSurfaceView {

    /**
     * Use our preference to see if we should prefer hi-quality or not.
     */
    private static boolean readHighQualityPref() {
        final SharedPreferences prefs = SDLActivity.getContext().getSharedPreferences(
                "BSPrefs", Context.MODE_PRIVATE);
        // With no preferences object, the lower 5/6/5 config is used.
        if (prefs != null) {
            return prefs.getBoolean("HighQualityGLContext", false);
        }
        return false;
    }

    private static class GpuQualityRenderer implements Renderer {
        private boolean preferHighQuality;
        private boolean checked = false;
        private boolean highQuality;

        GpuQualityRenderer(boolean preferHighQuality) {
            this.preferHighQuality = preferHighQuality;
        }

        /**
         * Runs its test only once per renderer; every later call returns the cached answer. When
         * the preference was already set, the test is skipped and the answer is false, so
         * callbacks always reach native code.
         */
        private boolean checkGpu(GL10 gl) {
            if (!checked) {
                checked = true;
                highQuality = false;
                if (!preferHighQuality) {
                    // Qualifies only when the version string names ES 3 and the renderer string
                    // equals one exact name.
                    final String version = gl.glGetString(GL10.GL_VERSION);
                    final String renderer = gl.glGetString(GL10.GL_RENDERER);
                    // An ES 3 capable Tegra gets bumped up to a high quality context.
                    if (version.contains("OpenGL ES 3.")) {
                        if (renderer.equals("NVIDIA Tegra")) {
                            highQuality = true;
                        }
                    }
                }
                if (highQuality) {
                    SharedPreferences.Editor editor = SDLActivity.getContext().getSharedPreferences(
                            "BSPrefs", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("HighQualityGLContext", true);
                    // commit writes synchronously, so the preference is stored before the view
                    // recreation is posted.
                    editor.commit();
                    SDLActivity.getContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("BS", "Recreating GL view with higher quality (looks like we have a speedy gpu)");
                            SDLActivity.getContext().createGLView();
                        }
                    });
                }
            }
            return highQuality;
        }

        public void onDrawFrame(GL10 gl) {
            // If we're not switching to the higher quality context,
            // go ahead and proceed on to draw a frame.
            if (!checkGpu(gl)) {
                SDLActivity.nativeOnDrawFrame();
            }
        }

        public void onSurfaceChanged(GL10 gl, int width,
                                     int height) {
            if (!checkGpu(gl)) {
                SDLActivity.nativeOnSurfaceChanged(width, height);
            }
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig arg0) {
            if (!checkGpu(gl)) {
                SDLActivity.nativeOnSurfaceCreated();
            }
        }

    }

    public GameSurfaceView(Context context) {
        super(context);

        // Keeps the EGL context across pause where the device allows it, so GL resources need not
        // be rebuilt on resume.
        setPreserveEGLContextOnPause(true);

        setEGLContextClientVersion(2);
        boolean highQuality = readHighQualityPref();
        if (highQuality) {
            Log.v("BS", "Requesting 8/8/8/24 GL config");
            // Arguments are red, green, blue, alpha, depth and stencil bits: 24-bit depth and no
            // alpha or stencil.
            setEGLConfigChooser(8, 8, 8, 0, 24, 0);
        } else {
            Log.v("BS", "Requesting 5/6/5/16 GL config");
            setEGLConfigChooser(5, 6, 5, 0, 16, 0);
        }
        setRenderer(new GpuQualityRenderer(highQuality));

    }

}
