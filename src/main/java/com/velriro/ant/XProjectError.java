/*
 * Checked exception that carries only a message string.
 */
package com.velriro.ant;

public class XProjectError extends Exception
{
	public XProjectError(String msg)
	{
		super(msg);
	}
}
