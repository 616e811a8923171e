package com.norvemex.ea.eps.musicedgepro.activities;

import com.norvemex.ea.eps.musicedgepro.fragments.DismissableFragment;

/**
 * The pushed song list as the now-playing and search screens open it for an album or a genre:
 * the same list, arguments and close() as DismissableFragment.
 */
public class ActivityFragment extends DismissableFragment {
}
