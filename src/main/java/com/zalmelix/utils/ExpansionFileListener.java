/*
 * Receives the verified main and patch expansion files, then a completion signal.
 */
package com.zalmelix.utils;

import java.io.File;

public interface ExpansionFileListener
{
	void onExpansionFiles(File main, File patch);
	void onComplete();
}
