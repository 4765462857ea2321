package com.daldemex.ssgpush;

/**
 * The settings that a game hands to SSGPushBase.initialize, which stores them in SSGPushPref.
 */
public class SSGPushConfig
{
	/** The large icon, which also serves as the small icon when smallIconResId is 0 or -1. */
	public int largeIconResId = 0;
	public int smallIconResId = 0;
	/** The colour of the circle behind the small icon. */
	public int smallIconCircleColor = 0;
	/** The activity that a tap opens; empty or unloadable means the launcher activity. */
	public String targetIntentClassName = "";
	public boolean useLargeAndSmallIconBoth = false;
	public boolean badgeEnabled = false;
}
