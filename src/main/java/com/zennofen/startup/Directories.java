package com.zennofen.startup;

import java.io.File;

/**
 * Directories the application keeps its data in.
 */
public class Directories {

	public static File getDefaultAppDataDir() {
		// A dot directory under the user's home; it is not created here.
		return new File(System.getProperty("user.home"), ".zennofen");
	}
}
