package com.norvemex.ea.eps.musicedgepro.callbacks;

/**
 * Told when songs were deleted or changed, so the screen reloads its list.
 */
public interface AlbumActionListener {
    void onUpdateUi();
}
