// Stand-in for Confluence's FileUploadUtils (xwork): only the members the plugins call.
package com.atlassian.xwork;

import com.atlassian.confluence.struts.StrutsHelper;

import java.io.File;
import java.util.List;

import org.apache.struts2.ServletActionContext;

import standin.host.struts.HostStrutsHelper;

/**
 * The uploaded files of the running action's multipart request.
 */
public final class FileUploadUtils {

    private FileUploadUtils() {
    }

    /** The one file of the running request; null when none was sent, an error when several were. */
    public static UploadedFile getSingleUploadedFile() throws FileUploadException {
        StrutsHelper helper = new HostStrutsHelper();
        List<com.atlassian.struts.multipart.UploadedFile> files;
        try {
            files = helper.getUploadedFiles(ServletActionContext.getRequest(), true);
        } catch (com.atlassian.struts.multipart.FileUploadException e) {
            throw new FileUploadException(e.getMessage());
        }
        if (files.isEmpty()) {
            return null;
        }
        if (files.size() > 1) {
            throw new FileUploadException("Only one file may be uploaded, got " + files.size());
        }
        return new UploadedFile(files.getFirst().getFile(), files.getFirst().getFileName());
    }

    public static class UploadedFile {

        private final File file;
        private final String fileName;

        public UploadedFile(File file, String fileName) {
            this.file = file;
            this.fileName = fileName;
        }

        public File getFile() {
            return file;
        }

        public String getFileName() {
            return fileName;
        }
    }

    public static class FileUploadException extends Exception {

        public FileUploadException(String message) {
            super(message);
        }
    }
}
