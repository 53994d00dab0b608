/*
 * Accepts either a URL string or a plain path; a string that fails to parse as a URL is treated as
 * a file path.
 */
package de.fenvolin.sbstutorial.store;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class StringStore extends AbstractStore {

    public StringStore(String path) {
        URL tutUrl = null;
        try {
            tutUrl = new URL(path);
        } catch (Throwable t) {
            // not a URL, treated as a file path below
        }
        // Null here means URL parsing failed; if the file conversion also fails, null is passed to
        // setURL.
        if (tutUrl == null) {
            try {
                tutUrl = new File(path).toURI().toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        super.setURL(tutUrl);
    }

}
