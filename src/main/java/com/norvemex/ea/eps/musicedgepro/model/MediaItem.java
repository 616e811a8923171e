package com.norvemex.ea.eps.musicedgepro.model;

/**
 * An entry of a media grid's cache.
 */
public class MediaItem {
}
