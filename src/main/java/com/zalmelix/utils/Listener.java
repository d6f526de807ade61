/*
 * Holds a callback interface for receiving committed text.
 */
package com.zalmelix.utils;

public interface Listener
{
	interface OnCommitTextListener
	{
		void onCommitText(CharSequence txt);
	}
}
