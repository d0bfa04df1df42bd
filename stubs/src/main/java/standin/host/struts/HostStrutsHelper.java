// Stand-in for Confluence's StrutsHelper implementation: the files of a multipart request that
// Struts' prepare filter has parsed.
package standin.host.struts;

import com.atlassian.confluence.struts.StrutsHelper;
import com.atlassian.struts.multipart.FileUploadException;
import com.atlassian.struts.multipart.UploadedFile;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletRequestWrapper;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.LocalizedMessage;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

/**
 * Finds Struts' MultiPartRequestWrapper in the request's wrapper chain (or, failing that, the
 * running action's request) and lists its files. Files Struts kept in memory are written to a
 * temporary file, deleted when the host stops.
 */
public class HostStrutsHelper implements StrutsHelper {

    @Override
    public List<UploadedFile> getUploadedFiles(HttpServletRequest request) throws FileUploadException {
        return getUploadedFiles(request, true);
    }

    @Override
    public List<UploadedFile> getUploadedFiles(HttpServletRequest request, boolean throwOnErrors) throws FileUploadException {
        MultiPartRequestWrapper multipart = multipartOf(request);
        if (multipart == null) {
            multipart = multipartOf(ServletActionContext.getRequest());
        }
        if (multipart == null) {
            return new ArrayList<>();
        }
        if (throwOnErrors && multipart.hasErrors()) {
            throw new FileUploadException(multipart.getErrors().stream()
                    .map(LocalizedMessage::getDefaultMessage).collect(Collectors.joining("; ")));
        }
        List<UploadedFile> files = new ArrayList<>();
        for (String name : Collections.list(multipart.getFileParameterNames())) {
            org.apache.struts2.dispatcher.multipart.UploadedFile[] parts = multipart.getFiles(name);
            if (parts == null) {
                continue;
            }
            for (org.apache.struts2.dispatcher.multipart.UploadedFile part : parts) {
                files.add(new UploadedFile(fileOf(part), part.getOriginalName(), part.getContentType()));
            }
        }
        return files;
    }

    /** The MultiPartRequestWrapper that request is or wraps, or null. */
    public static MultiPartRequestWrapper multipartOf(ServletRequest request) {
        while (request != null) {
            if (request instanceof MultiPartRequestWrapper multipart) {
                return multipart;
            }
            request = request instanceof ServletRequestWrapper wrapper ? wrapper.getRequest() : null;
        }
        return null;
    }

    private static File fileOf(org.apache.struts2.dispatcher.multipart.UploadedFile part) throws FileUploadException {
        if (part.getContent() instanceof File file) {
            return file;
        }
        try {
            Path copy = Files.createTempFile("upload_", ".tmp");
            copy.toFile().deleteOnExit();
            if (part.getContent() instanceof byte[] bytes) {
                Files.write(copy, bytes);
            } else {
                Files.copy(Path.of(part.getAbsolutePath()), copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            return copy.toFile();
        } catch (IOException e) {
            throw new FileUploadException("Could not read uploaded file " + part.getOriginalName() + ": " + e.getMessage());
        }
    }
}
