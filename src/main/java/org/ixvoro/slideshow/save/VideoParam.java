package org.ixvoro.slideshow.save;

public class VideoParam {
    /** Width in pixels that frames are scaled to. */
    public static final int VIDEO_WIDTH = 720;
}
