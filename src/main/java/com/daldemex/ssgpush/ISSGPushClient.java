package com.daldemex.ssgpush;

import android.content.Context;

/**
 * Package-private, so only classes in com.daldemex.ssgpush can implement or call it.
 */
interface ISSGPushClient 
{
	public void initialize_sspush(Context appCtx, SSGPushConfig cfg);
	public void registerToSSPushServer(Context appCtx);
	
	public void registerPushService(Context ctx);
	public void unregisterPushService(Context ctx);
}
