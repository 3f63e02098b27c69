package com.cj.opt;

import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class Compress extends BodyTagSupport {

    PageContext pageContext;

    private String sBody;
    private String contentType = "text/html";
    private String encoding = "UTF-8";

    public Compress() {
    }

    /**  contentType attribute **/
    public void setContentType(String ct) {
        contentType = ct;
    }
    public String getContentType() {
        return contentType;
    }
    /**  encoding attribute **/
    public void setEncoding(String en) {
        encoding = en;
    }
    public String getEncoding() {
        return encoding;
    }
    /** doAfterBody - this is where the work is done **/
    public int doAfterBody() throws JspException {
        BodyContent bc = getBodyContent();
        if(bc == null) {
            sBody = "";
        } else {
            sBody = bc.getString();
            // The body is captured once and cleared, so the container never echoes it. doEndTag
            // writes it out.
            bc.clearBody();
        }
        return SKIP_BODY;
    }
    /** doEndTag - this is where the content is printed out */
    public int doEndTag() throws JspException {
        HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
        HttpServletResponse resp = (HttpServletResponse)pageContext.getResponse();
        //check if gzip is supported
        boolean gzip = true;
        String acceptEnc = req.getHeader("Accept-Encoding");
        // Gzip is used only when the Accept-Encoding header contains "gzip" somewhere in it. A
        // missing header means the body is written uncompressed.
        if(acceptEnc == null || acceptEnc.indexOf("gzip") < 0) gzip = false;
        if(gzip) {
            //set headers
            resp.setHeader("Content-Encoding","gzip");
            resp.setContentType(contentType + ";charset=" + encoding);

            //clear out the buffer
            try {
                // Anything the page has buffered so far is discarded, so only the compressed bytes
                // reach the response.
                pageContext.getOut().clearBuffer();
                // The body is encoded before any stream is opened, so an unknown encoding fails with
                // nothing to close and the response left for the container's error page.
                byte[] data = sBody.getBytes(encoding);
                // Closing the gzip stream writes its trailer. The response stream is closed right
                // after, so nothing else can follow. Both are closed even when the write fails.
                //get output stream from response
                try (OutputStream out = resp.getOutputStream();
                     //create a gzip output stream
                     GZIPOutputStream gstr = new GZIPOutputStream(out)) {
                    //write out the data to the gz stream
                    gstr.write(data);
                }
            } catch(Exception e) {
                throw new JspException(e.toString());
            }
        } else { //dont gzip the data
            //just print the data to the output stream
            try {
                pageContext.getOut().write(sBody);
            } catch(Exception e) {
                throw new JspException("Could not write body " +  e.toString());
            }
        }
        dropData();
        // SKIP_PAGE stops the rest of the page on both paths.
        return SKIP_PAGE;
    }

    /**
     * The pageContext is needed to get access to both the request and the response
     */
    public void setPageContext(PageContext _pageContext) {
        pageContext = _pageContext;
    }

    public void release() {
        dropData();
    }

    /**
     * Restores the attribute defaults so a reused handler does not carry over the previous page's
     * values.
     */
    private void dropData() {
        contentType = "text/html";
        encoding = "UTF-8";
    }
}
