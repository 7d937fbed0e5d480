/*
 * Serves files from the directory named by the file.path system property. GET and POST both go to
 * one handler, which appends the request path info to that base and checks, through canonical
 * paths, that the result stays under the base. It then streams a regular file, replies with a text
 * message for a directory, or sends a 404 naming the resolved path.
 */
package com.atlassian.qunit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet does absolutely nothing except help serve up static content. This relies on you
 * setting the system property file.path on running container
 * 
 */
public class StaticServlet extends HttpServlet
{
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        serviceRequest(req, resp);
    }

    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        serviceRequest(req, resp);
    }

    private void serviceRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String path = req.getPathInfo();
        String basePath = System.getProperty("file.path");
        String filePath = basePath + path;

        File f = new File(filePath);
        // Canonical resolution in isInside means a request such as /../etc/x is judged by where it
        // really points, not by its text.
        boolean inside = isInside(new File(basePath + File.separator), f);
        if (inside && f.exists() && !f.isDirectory())
        {
            ServletOutputStream outputStream = resp.getOutputStream();

            byte[] data = new byte[1024];
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(f));

            try
            {
                int dataread = 0;
                // read returns -1 at end of stream, so the loop stops there, and only the dataread
                // bytes filled in each 1024-byte chunk are written.
                while ((dataread = fis.read(data)) > 0)
                {
                    outputStream.write(data, 0, dataread);
                }
            }
            finally
            {
                // The finally block closes the file even when writing to the client throws.
                fis.close();
            }
            outputStream.flush();
        }
        else if (inside && f.isDirectory())
        {
            resp.getWriter().write("Can not serve directories");
        }
        else
        {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.setContentType("text/plain");
            resp.getWriter().write("File not found.. looked for: " + f.getAbsolutePath() + " \nwith the given argument: " + path);
        }
    }

    private static boolean isInside(File baseDir, File file) throws IOException
    {
        String base = baseDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The prefix ends with a separator so that a sibling such as /base2/x does not match the
        // base /base.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // Equality admits the base directory itself, which then falls into the directory branch.
        return target.equals(base) || target.startsWith(prefix);
    }
}
