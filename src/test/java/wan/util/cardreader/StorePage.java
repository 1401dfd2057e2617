package wan.util.cardreader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * Serves the store page that the update check reads, in place of the store: https URLs answer with
 * the page that the test wrote, so no test reaches outside this machine. The page is kept in a
 * system property, because each Robolectric sandbox loads its own copy of this class while the
 * JVM has one URL handler factory.
 */
final class StorePage {

    private static final String PAGE = "test.store.page";

    static void serve(String page) {
        try {
            // The JVM accepts this factory only once; a second call throws an Error. Returning
            // null for every other protocol leaves it to the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new URLConnection(url) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() throws IOException {
                            // The property is read on each connection, so a page set after the
                            // factory was installed still takes effect.
                            String page = System.getProperty(PAGE, "");
                            if (page.isEmpty())
                                throw new IOException("No page at " + url);
                            return new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8));
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // An earlier test set the factory; it reads the same property.
        }
        System.setProperty(PAGE, page);
    }

    static String withVersion(int version) {
        // For example, withVersion(5) gives "0.1.5" in the span that follows "Current Version".
        return "<div>Current Version</div><span class=\"htlgb\">0.1." + version + "</span>";
    }
}
