/*
 * Holds the display state of a download notification: title, description, progress against a
 * maximum, remaining time, progress text and an icon resource id. Subclasses keep these through
 * the protected accessors and redraw the notification in update, which receives a DownloadFileInfo
 * snapshot.
 */
package com.sydetro.handyphoto.downloadfile;

public abstract class AbsDownloadFileNotification {
	
	protected String m_title_string;
	protected String m_description;
	protected long m_progress;
	protected long m_max_progress;
	protected String m_time_remaining;
	protected String m_progress_text;
	protected int m_icon;
	
	protected String getTitleString() {
		return m_title_string;
	}
	protected void setTitleString(String mTitleString) {
		this.m_title_string = mTitleString;
	}
	protected String getDescription() {
		return m_description;
	}
	protected void setDescription(String mDescription) {
		this.m_description = mDescription;
	}
	protected long getProgress() {
		return m_progress;
	}
	protected void setProgress(long mProgress) {
		this.m_progress = mProgress;
	}
	protected long getMaxProgress() {
		return m_max_progress;
	}
	protected void setMaxProgress(long mMaxProgress) {
		this.m_max_progress = mMaxProgress;
	}
	protected String getTimeRemaining() {
		return m_time_remaining;
	}
	protected void setTimeRemaining(String mTimeRemaining) {
		this.m_time_remaining = mTimeRemaining;
	}
	
	protected String getProgressText() {
		return m_progress_text;
	}
	
	protected void setProgressText(String mProgressText) {
		this.m_progress_text = mProgressText;
	}
	
	/**
	 * Each subclass defines how one download snapshot is reflected in the stored fields and the
	 * shown notification.
	 */
	public abstract void update(DownloadFileInfo fileInfo);
	
	public int getIcon() {
		return m_icon;
	}
	
	public void setIcon(int mIcon) {
		this.m_icon = mIcon;
	}
	
}
