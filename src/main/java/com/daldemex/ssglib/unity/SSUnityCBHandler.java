/*
 * Declares one callback taking a target, a method name and an argument as strings.
 */
package com.daldemex.ssglib.unity;

public interface SSUnityCBHandler 
{
	public void CallFunc(String target, String method, String arg);
}
