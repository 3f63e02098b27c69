/*
 * Starts one embedded Tomcat for the whole class on a free loopback port, serving the test webapp
 * directory, and checks the tags' output over real HTTP. The get helper opens a request, sets
 * Accept-Encoding when one is given, and asserts status 200. The read helper drains a stream and
 * decodes it with a named charset. The compress tests check gzip encoding and charset, and the
 * suppress tests send text as a query parameter.
 */
package com.cj.opt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Serves the JSP pages under src/test/webapp from an embedded Tomcat, which drives the tags. */
public class TagsTest {

    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir("target/tomcat");
        // Port 0 lets the operating system pick a free port, which get reads back through
        // getLocalPort once the server has started.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath());
        tomcat.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static HttpURLConnection get(String path, String acceptEncoding) throws Exception {
        URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        if(acceptEncoding != null) conn.setRequestProperty("Accept-Encoding", acceptEncoding);
        assertEquals(200, conn.getResponseCode());
        return conn;
    }

    private static String read(InputStream in, String charset) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The loop ends when read returns -1 at end of stream.
        for(int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        in.close();
        return bytes.toString(charset);
    }

    private static String suppress(String text, boolean removeComments) throws Exception {
        HttpURLConnection conn = get("/suppress.jsp?removeComments=" + removeComments
                + "&text=" + URLEncoder.encode(text, "UTF-8"), null);
        return read(conn.getInputStream(), "ISO-8859-1");
    }

    @Test
    public void compressGzipsOnlyTheBodyInItsEncoding() throws Exception {
        HttpURLConnection conn = get("/compress.jsp", "deflate, gzip");
        assertEquals("gzip", conn.getHeaderField("Content-Encoding"));
        assertEquals("text/html;charset=ISO-8859-1", conn.getContentType());
        // The body is gunzipped first, then decoded with the charset the content type declares.
        assertEquals("caf\u00e9", read(new GZIPInputStream(conn.getInputStream()), "ISO-8859-1"));
    }

    @Test
    public void compressWritesPlainWithoutAcceptEncoding() throws Exception {
        HttpURLConnection conn = get("/compress.jsp", null);
        assertNull(conn.getHeaderField("Content-Encoding"));
        // Without Accept-Encoding the plain body also carries "before" and is decoded as UTF-8.
        assertEquals("beforecaf\u00e9", read(conn.getInputStream(), "UTF-8"));
    }

    @Test
    public void suppressCollapsesWhitespace() throws Exception {
        assertEquals("a\nb", suppress("a\r\n  b", false));
        assertEquals("a\nb", suppress("a\n\n\n\tb", false));
        assertEquals("a b\tc", suppress("a \t b\t  c", false));
    }

    @Test
    public void suppressRemovesCommentsOnlyWhenAsked() throws Exception {
        assertEquals("a<!-- c -->b", suppress("a<!-- c -->b", false));
        assertEquals("ab", suppress("a<!-- c -->  \tb", true));
        // With no closing "-->", everything from "<!--" to the end is dropped.
        assertEquals("a", suppress("a<!-- c b", true));
    }
}
