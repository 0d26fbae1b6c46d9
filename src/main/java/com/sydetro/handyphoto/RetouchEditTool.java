/*
 * Integer codes for the retouch tools; the values are not contiguous, and 4, 6 to 9 and 11 match
 * no constant here.
 */
package com.sydetro.handyphoto;

public class RetouchEditTool {
	public final static int KLassoTool  = 0;
	public final static int KBrushTool  = 1;
	public final static int KEraserTool = 2;
	public final static int KMoveTool   = 3;
	public final static int KCloneStampTool = 5;
	public final static int KAllowedLassoTool = 10;
	public final static int KCropTool = 12;
	public final static int KBrightnessTool = 13;
}
