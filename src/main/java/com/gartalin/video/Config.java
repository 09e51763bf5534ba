package com.gartalin.video;

import android.graphics.Typeface;

/**
 * Pixel sizes of the reference cells and icons that the adapters and textures scale from.
 */
public final class Config {
    // Reference folder cell: a 160x120 thumbnail over a 72 px title strip (overlapping by 15 px),
    // with the 24 px selection box 40 px in from the right and bottom edges.
    public static final int VIDEO_WIDTH = 200;
    public static final int VIDEO_HEIGHT = 200;
    public static final int VIDEO_THUM_IN_WIDTH = 160;
    public static final int VIDEO_THUM_IN_HEIGHT = 120;
    public static final int VIDEO_INFO_HEIGHT = 72;

    // Folder tile bitmap: the inner thumbnail centred with 20 px and 15 px margins under the frame.
    public static final int VIDEO_THUM_OUT_WIDTH = 200;
    public static final int VIDEO_THUM_OUT_HEIGHT = 150;

    // Micro thumbnail of an 80 px list row.
    public static final int THUMBNAIL_WIDTH = 96;
    public static final int THUMBNAIL_HEIGHT = 72;

    // Right-hand play column of a list row and the square play icon.
    public static final int PLAY_ICON_WIDTH = 80;
    public static final int PLAY_ICON_WH = 24;

    public static final int SEL_ICON_WH = 24;

    // Film tape strip beside the grid thumbnails.
    public static final int TAPE_ICON_WIDTH = 10;
    public static final int TAPE_ICON_LAND_HEIGHT = 120;
    public static final int TAPE_ICON_PORT_HEIGHT = 160;

    public static final float TITLE_SIZE = 20f;

    public static Typeface sSolidType = Typeface.DEFAULT_BOLD;
}
