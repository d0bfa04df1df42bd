// Stand-in for Confluence's StrutsHelper: only the members the plugins call.
package com.atlassian.confluence.struts;

import com.atlassian.struts.multipart.FileUploadException;
import com.atlassian.struts.multipart.UploadedFile;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

public interface StrutsHelper {

    /** The files of a multipart request that Struts has parsed; the same as (request, true). */
    List<UploadedFile> getUploadedFiles(HttpServletRequest request) throws FileUploadException;

    /**
     * The files of a multipart request that Struts has parsed (request may wrap it), empty when
     * there are none. With throwOnErrors, errors of the parse (e.g. a file over the size limit)
     * are thrown.
     */
    List<UploadedFile> getUploadedFiles(HttpServletRequest request, boolean throwOnErrors) throws FileUploadException;
}
