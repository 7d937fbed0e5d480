/*
 * Runs the webapp in src/main/webapp on an embedded Jetty server and checks its HTTP responses for
 * files in a temporary folder. Before the server starts, the folder is filled with a text file, a
 * subdirectory and a symbolic link to a file outside it, and the file.path system property is set
 * to it. Each test calls fetch and compares the returned body.
 */
package com.atlassian.qunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StaticServletTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Server server;
    /**
     * Keeps the most recent connection so a test can read response headers after fetch returns.
     */
    private static HttpURLConnection c;

    @BeforeClass
    public static void start() throws Exception
    {
        File base = folder.newFolder("base");
        Files.write(new File(base, "a.txt").toPath(), "hello".getBytes());
        new File(base, "dir").mkdir();
        // The link target sits outside base, and the test expects a not-found reply for it.
        Files.createSymbolicLink(new File(base, "link.txt").toPath(), folder.newFile("outside.txt").toPath());
        System.setProperty("file.path", base.getPath());
        // Port 0 lets the system choose a free port; fetch reads the real port from the first
        // connector.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    private static String fetch(String method, String path) throws Exception
    {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        c.setRequestMethod(method);
        // Statuses of 400 and above carry their body on the error stream. The \A delimiter makes
        // next() return the whole body, and an empty body yields "".
        try (Scanner s = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).useDelimiter("\\A"))
        {
            return s.hasNext() ? s.next() : "";
        }
    }

    @Test
    public void servesFileOnGetAndPost() throws Exception
    {
        assertEquals("hello", fetch("GET", "/a.txt"));
        assertEquals("hello", fetch("POST", "/a.txt"));
    }

    @Test
    public void refusesDirectory() throws Exception
    {
        assertEquals("Can not serve directories", fetch("GET", "/dir"));
    }

    @Test
    public void missingFileAndLinkOutsideAreNotFound() throws Exception
    {
        assertTrue(fetch("GET", "/none.txt").startsWith("File not found.. looked for: "));
        assertTrue(c.getContentType().startsWith("text/plain"));
        assertTrue(fetch("GET", "/link.txt").startsWith("File not found.. looked for: "));
    }
}
