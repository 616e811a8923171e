package com.norvemex.ea.eps.musicedgepro.callbacks;

/**
 * The launcher screen, told when a list starts playback.
 */
public interface MainActivityCallback {
    void onPlaybackStarted();
}
