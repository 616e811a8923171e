package com.norvemex.ea.eps.musicedgepro.playList;

import com.norvemex.ea.eps.musicedgepro.fragments.DismissableFragment;

/**
 * A playlist's songs pushed over the launcher screen, closed by its back press like the other
 * pushed song lists (FROM_WHERE PLAYLISTS).
 */
public class PlaylistFragment2 extends DismissableFragment {
}
