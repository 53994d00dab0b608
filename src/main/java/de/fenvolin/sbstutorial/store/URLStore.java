/*
 * Passes an already built URL directly to the parent store.
 */
package de.fenvolin.sbstutorial.store;

import java.net.URL;

public class URLStore extends AbstractStore {

    public URLStore(URL url) {
        super.setURL(url);
    }
}
