/*
 * Reads class names, one per line, from the exttab file in the java.home directory, loads each
 * class, and calls its public no-argument boot method in file order. The first failure of any kind
 * ends the loop, so the remaining entries are skipped. The failure is reported only by a console
 * message and is never rethrown.
 */
package com.obdeto.CoreExtension;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class Loader {
    static public void boot() {
	BufferedReader config = null;
	try {
	    System.out.println("Loading from config file: " +
		System.getProperty("java.home") + "/exttab");

	    System.out.println("library path = " +
		System.getProperty("java.library.path") + " java.home = " +
		System.getProperty("java.home"));

	    config = new BufferedReader(
		    new FileReader(
			System.getProperty("java.home") + "/exttab" 
		    )
		);

	    String s = config.readLine();
	    while (s != null) {
		Class extensionClass = Class.forName(s);

		Method bootMethod = extensionClass.getMethod("boot");
		// The null receiver works only for a static boot; any value it returns is discarded.
		bootMethod.invoke(null);

		s = config.readLine();
	    }

	} catch (Exception e) {
	    System.out.println("Exception " + e
		+ " trying to load core extension... jvm may be unstable");
	} finally {
	    // The file is closed whether every entry booted or one failed.
	    try { if (config != null) config.close(); } catch (IOException e) { }
	}
    }
}
