/*
 * Edit tool codes grouped by bit. Each family has one high bit (0x10 move, 0x20 lasso, 0x40
 * brush), and variants add 1 or 2, so 0x41 & 0x40 equals 0x40.
 */
package com.sydetro.handyphoto.enums;

public class EEditTool
{

    public static final int KLassoTool = 0x20;
    public static final int KAllowedLassoTool = 0x21;
    public static final int KMoveTool = 0x10;
    public static final int KObjectMoveTool = 0x11;
    public static final int KBrushTool = 0x40;
    public static final int KEraserTool = 0x41;
    public static final int KCloneStampTool = 0x42;
    public static final int KCropTool = 0x80;
    public static final int KBrightnessTool = 0x100;
}
