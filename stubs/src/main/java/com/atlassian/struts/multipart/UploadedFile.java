// Stand-in for Confluence's UploadedFile: only the members the plugins call.
package com.atlassian.struts.multipart;

import java.io.File;

/**
 * One file of a multipart request, saved on disk.
 */
public class UploadedFile {

    private final File file;
    private final String fileName;
    private final String contentType;

    public UploadedFile(File file, String fileName, String contentType) {
        this.file = file;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public File getFile() {
        return file;
    }

    /** The name the client gave the file. */
    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }
}
