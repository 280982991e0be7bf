/*
 * Stand-in for the aacdecoder library's IcyURLStreamHandler (no registry serves the library):
 * opens an icy://host:port/path URL as http.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Plain HTTP in this stub; the library's connection also accepts an ICY 200 status line.
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}
