// Stand-in for Confluence's FileUploadException: only the members the plugins call.
package com.atlassian.struts.multipart;

public class FileUploadException extends Exception {

    public FileUploadException(String message) {
        super(message);
    }
}
