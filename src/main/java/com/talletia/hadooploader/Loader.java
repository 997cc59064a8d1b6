/*
 * Declares the single load operation of the loaders that LoaderFactory builds.
 */
package com.talletia.hadooploader;

import java.io.IOException;
import java.util.zip.DataFormatException;

interface Loader {
	// No specific loader exception
	void load() throws DataFormatException, IOException, ClassNotFoundException;
}
