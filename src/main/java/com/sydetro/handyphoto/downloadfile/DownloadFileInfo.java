/*
 * Progress snapshot of one download, plus static helpers formatting byte counts and percentages.
 */
package com.sydetro.handyphoto.downloadfile;

public class DownloadFileInfo {
	public String file_alias;
    public long current_size;
    public long file_size;
    public int state;
    public long last_block_size;
    public long time_for_loading_last_block;
    
    /**
     * The unit comes from max_progress alone: above 1048576 MB, above 1024 KB, otherwise bytes;
     * for example max 3145728 and current 1572864 give "1.50MB/3.00MB".
     */
    public static String getProgressText(long max_progress, long current_progress) {
    	
    	float coefficient = 1;
    	String prefix = "B";
    	if (max_progress > 1048576) {
    		coefficient = 1024 * 1024;
    		prefix = "MB";
    	} else if (max_progress > 1024) {
    		coefficient = 1024;
    		prefix = "KB";
    	}
    	
    	float current_part = (float)current_progress / coefficient;
    	String current_part_string = String.format("%4.2f%s", current_part, prefix);
    	
    	float max_part = (float)max_progress / coefficient;    	
    	
    	return current_part_string + "/"+ String.format("%4.2f%s", max_part, prefix);
    }
    
    public static String getPercentText(long max_progress, long current_progress) {
    	// A zero maximum returns "0%" without dividing; otherwise the percentage is truncated, so
    	// 2 of 3 gives 66%.
    	if (max_progress != 0) {
    		float percent = (float)current_progress /(float)max_progress * 100;
    		return String.format("%d%%", (int)percent);
    	}
    	return "0%";
    }
}
