package de.fenvolin.sbstutorial.store;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A place holding a tutorial: the folder of tutorial.xml and its language resources.
 */
public abstract class AbstractStore {

    /**
     * The base that resource names resolve against. It is null until a subclass sets it.
     */
    private URL url;

    protected void setURL(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Opens a file of the tutorial, resolved against the store's URL.
     * 
     * @return the opened stream, or null if it can't be opened.
     */
    public InputStream getResource(String name) {
        try {
            // Relative resolution: base file:/t/ with "texts.properties" gives
            // file:/t/texts.properties. Without the trailing slash, t is replaced.
            return new URL(url, name).openStream();
        } catch (IOException e) {
            return null;
        }
    }
}
