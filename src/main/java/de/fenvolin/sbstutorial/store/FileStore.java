/*
 * Turns a local file into a file-scheme URL and gives it to the parent store.
 */
package de.fenvolin.sbstutorial.store;

import java.io.File;
import java.io.IOException;

public class FileStore extends AbstractStore {

    public FileStore(File file) throws IOException {
        super.setURL(file.toURI().toURL());
    }
}
