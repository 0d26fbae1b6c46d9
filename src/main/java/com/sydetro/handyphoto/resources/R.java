package com.sydetro.handyphoto.resources;

public final class R {
	public static final com.sydetro.handyphoto.R.anim ANIM = null;
	public static final com.sydetro.handyphoto.R.attr ATTR = null;
	public static final com.sydetro.handyphoto.R.color COLOR = null;
	public static final com.sydetro.handyphoto.R.dimen DIMEN = null;
	public static final com.sydetro.handyphoto.R.drawable DRAWABLE = null;
	public static final com.sydetro.handyphoto.R.id ID = null;
	public static final com.sydetro.handyphoto.R.integer INTEGER = null;
	public static final com.sydetro.handyphoto.R.layout LAYOUT = null;
	public static final com.sydetro.handyphoto.R.mipmap MIPMAP = null;
	public static final com.sydetro.handyphoto.R.raw RAW = null;
	public static final com.sydetro.handyphoto.R.string STRING = null;
	public static final com.sydetro.handyphoto.R.style STYLE = null;
	public static final com.sydetro.handyphoto.R.styleable STYLEABLE = null;
}
