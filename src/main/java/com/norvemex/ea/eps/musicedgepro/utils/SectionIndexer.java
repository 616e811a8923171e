package com.norvemex.ea.eps.musicedgepro.utils;

/**
 * An adapter that names the section of a position, for the fast scroller's bubble.
 */
public interface SectionIndexer {
    String getSectionName(int position);
}
