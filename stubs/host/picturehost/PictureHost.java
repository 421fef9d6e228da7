/*
 * Stand-in for the picture host that the app's fixed https addresses name, which no machine here
 * reaches. Once installed, every https request of the JVM is answered from files: the address's
 * path under the folder that the system property "picturehost.dir" names (stubs/pictures when it
 * is unset), or HTTP 404 when no such file is there. A named pipe answers once it is written.
 */
package picturehost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PictureHost implements URLStreamHandlerFactory {
    public static final String DIR = "picturehost.dir";

    /**
     * The JVM takes one factory only. Robolectric loads a copy of this class for each sandbox, so
     * the install is remembered in a system property, not a static field.
     */
    public static synchronized void install() {
        if (System.getProperty("picturehost.installed") == null) {
            URL.setURLStreamHandlerFactory(new PictureHost());
            System.setProperty("picturehost.installed", "true");
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) { return null; }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new Connection(url);
            }
        };
    }

    static class Connection extends HttpURLConnection {
        private final File file;

        Connection(URL url) {
            super(url);
            file = new File(System.getProperty(DIR, "stubs/pictures"), url.getPath());
        }

        @Override
        public void connect() {
            connected = true;
            boolean found = found();
            responseCode = found ? HTTP_OK : HTTP_NOT_FOUND;
            responseMessage = found ? "OK" : "Not Found";
        }

        @Override
        public int getResponseCode() {
            connect();
            return responseCode;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return Collections.singletonMap("Content-Length", Collections.singletonList("" + getContentLength()));
        }

        @Override
        public int getContentLength() {
            return found() ? (int) file.length() : 0;
        }

        @Override
        public InputStream getInputStream() throws FileNotFoundException {
            connect();
            if (!found()) { throw new FileNotFoundException(url.toString()); }
            return new FileInputStream(file);
        }

        private boolean found() {
            return file.exists() && !file.isDirectory();
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
