package org.libsdl.app;

/**
 * The game's BSContext: it fills in the two hooks the base leaves to the game. The store,
 * game-service, sign-in and ad hooks keep the base's behaviour.
 */
public class GameContext extends BSContext {

    private final SDLActivity activity;

    public GameContext(SDLActivity activity) {
        super(activity);
        this.activity = activity;
    }

    // The engine asks for this from its own thread, so the dialog goes up on the UI thread; its
    // OK tells the engine to die.
    @Override
    public void fatalErrorMessage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new FatalErrorDialog().show(activity.getFragmentManager(), "fatalError");
            }
        });
    }

    // Pausing and resuming the GL view makes its GL thread let go of the surface and take it up
    // again.
    @Override
    public void pauseResumeHack() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputGLView view = activity.glView;
                if (view != null) {
                    view.onPause();
                    view.onResume();
                }
            }
        });
    }
}
