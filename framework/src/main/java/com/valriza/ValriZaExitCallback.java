package com.valriza;

/** Told when the plugin has ended the game's Activity on exit. */
public interface ValriZaExitCallback {
    /**
     * Called after the game's Activity has been told to finish.
     */
    void onExit();
}
