/*
 * Declares one callback that receives a Runnable to handle.
 */
package com.daldemex.ssglib;

public interface CommonGLQueueMessage
{
	void run(Runnable rep);
}
