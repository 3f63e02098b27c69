package com.cj.opt;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class Suppress extends BodyTagSupport {

    PageContext pageContext;

    private boolean removeComments = false;

    public Suppress() {
    }

    /**  removeComments attribute **/
    public void setRemoveComments(boolean b) {
        removeComments = b;
    }
    public boolean getRemoveComments() {
        return removeComments;
    }

    /** doAfterBody - this is where the work is done **/
    public int doAfterBody() {
        BodyContent bc = getBodyContent();
        StringBuffer sb = new StringBuffer("");
        JspWriter bw = bc.getEnclosingWriter();
        String sBody = null;
        if(bc == null) {
            sBody = "";
        } else {
            sBody = bc.getString();
            if(sBody == null)
                sBody = "";
            bc.clearBody();
        }
        //now parse the string
        char prevChar = ' ';
        char curChar = 0;
        int i = 0;
        while(i < sBody.length()) {
            curChar = sBody.charAt(i);
            // '\r' is treated as '\n', so "\r\n" becomes a single newline because the second
            // newline is then skipped. For example, "a\r\n  b" becomes "a\nb".
            if(curChar == '\r')
                curChar = '\n';
            //check if we have to remove comments
            if((removeComments == true) && (curChar == '<')) {
                // A comment is recognised only when at least two characters follow '<'. A "<!"
                // near the very end stays as text.
                if(i + 2 < sBody.length()) {
                    // Everything from "<!" up to and including the next '>' is dropped. With no
                    // '>', the rest of the body is dropped.
                    if(sBody.charAt(i+1) == '!') {
                        //this is a comment - throw it away
                        i+=2;
                        //find ">"
                        while(i < sBody.length()) {
                            if(sBody.charAt(i) == '>') {
                                // Resetting to a space makes any spaces or tabs right after a
                                // removed comment vanish.
                                prevChar = ' ';
                                break;
                            }
                            i++;
                        }
                        //move past '>'
                        i++;
                        continue;
                    }
                }
            }
            //see if enter followed by ' ' and '\t'
            if(prevChar == '\n') { //just saw an ENTER
                if(curChar == '\n') { //two enters in a row
                    i++;
                    continue;
                }
                if(curChar == ' ') { //enter followed by an empty character
                    i++;
                    continue;
                }
                if(curChar == '\t') { //enter folowed by tab
                    i++;
                    continue;
                }
            }
            //if ' ' or '\t' followed by ' ' or '\t' skip current character
            if((prevChar == ' ') || (prevChar == '\t')) {
                if((curChar == ' ') || (curChar == '\t')) {
                    i++;
                    continue;
                }
            }
            //put the character in the prev-buffer
            prevChar = curChar;
            //append the character to the output-buffer
            sb.append(curChar);
            i++;
        }
        //do the write
        try {
            // Output goes to the enclosing writer. A failed write is ignored.
            bw.print(sb.toString());
        } catch(Exception e) {
        }
        return SKIP_BODY;
    }

    /** doEndTag - resets the attributes */
    public int doEndTag() {
        dropData();
        return EVAL_PAGE;
    }

    public void setPageContext(PageContext _pageContext) {
        pageContext = _pageContext;
    }

    public void release() {
        dropData();
    }

    private void dropData() {
        removeComments = false;
    }
}
