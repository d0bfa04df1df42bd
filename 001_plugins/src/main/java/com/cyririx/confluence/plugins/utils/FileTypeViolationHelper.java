/*
 * Turns one page of stored file-type violation records into AttachmentBean objects for the REST
 * layer. Each record's attachment id, version and creation date are used to look up the Confluence
 * attachment through AttachmentHelper. Records whose attachment no longer resolves are deleted
 * from the violation store as a side effect. The rest are filled in with size, download URL, trash
 * flag, file type, violation flags, space, parent page and creator. Because of that pruning, a
 * call can return fewer beans than maxResults even when more records exist.
 */
package com.cyririx.confluence.plugins.utils;

import com.cyririx.confluence.plugins.ao.entity.ViolatedAttachment;
import com.cyririx.confluence.plugins.ao.service.FileTypeViolationService;
import com.cyririx.confluence.plugins.rest.beans.AttachmentBean;
import com.cyririx.confluence.plugins.rest.beans.PageBean;
import com.cyririx.confluence.plugins.rest.beans.SpaceBean;
import com.cyririx.confluence.plugins.rest.beans.UserBean;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FileTypeViolationHelper {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.utils.FileTypeViolationHelper");

    private final AttachmentHelper attachmentHelper;
    private final DateHelper dateHelper;
    private final FileTypeViolationService fileTypeViolationService;
    private final I18nResolver i18nResolver;


    @Inject
    public FileTypeViolationHelper(AttachmentHelper attachmentHelper
            , DateHelper dateHelper
            , FileTypeViolationService fileTypeViolationService
            , I18nResolver i18nResolver) {
        this.attachmentHelper = attachmentHelper;
        this.dateHelper = dateHelper;
        this.fileTypeViolationService = fileTypeViolationService;
        this.i18nResolver = i18nResolver;
    }

    /**
     * startIndex and maxResults go straight to the violation service's paging. baseUrl is prefixed
     * to every relative space, page and user URL built below.
     */
    public List<AttachmentBean> getViolatedAttachments(int startIndex, int maxResults, String baseUrl) {
        logger.debug("Get violated AttachmentBean list");

        List<AttachmentBean> violatedAttachmentBeans = new ArrayList<>();
        List<ViolatedAttachment> violatedAttachments = fileTypeViolationService.getViolatedAttachments(startIndex, maxResults);

        for (ViolatedAttachment violatedAttachment : violatedAttachments) {
            logger.debug("Attachment id [" + violatedAttachment.getAttachmentId() + "]");

            // lookup AO attachment in the Confluence database
            long id = violatedAttachment.getAttachmentId();
            int version = violatedAttachment.getVersion();
            Date creationDate = violatedAttachment.getCreationDate();
            Attachment attachment = attachmentHelper.getAttachment(id, version, creationDate);
            if (attachment == null) {
                // cannot find the attachment, e.g., permanently deleted
                // remove the AO attachment from our violation table
                fileTypeViolationService.deleteViolatedAttachment(violatedAttachment);
            } else {
                // create an AttachmentBean and add it to the list
                String fileName = attachment.getFileName();
                // The file size is formatted to two decimal places by
                // AttachmentCheckerHelper.formatFileSize.
                String fileSize = AttachmentCheckerHelper.formatFileSize(attachment.getFileSize(), 2);
                ContentEntityObject parentPage = attachment.getContainer();
                // An attachment without a container gets 0 as its parent id when the download URL
                // is built.
                long parentId = (parentPage == null) ? 0L : parentPage.getId();
                String downloadUrl = attachmentHelper.getAttachmentUrl(attachment, id, version, parentId);

                // The bean id is the violation record's own ID, not the Confluence attachment id,
                // so the REST layer refers to the stored record. formatDateTime receives the
                // localized unknown text as its fallback.
                AttachmentBean attachmentBean = new AttachmentBean(violatedAttachment.getID()
                        , dateHelper.formatDateTime(creationDate, i18nResolver.getText("com.akeles.acc.unknown"))
                        , violatedAttachment.getVersion(), fileName, fileSize, downloadUrl);
                attachmentBean.setIsInTrash(attachment.isDeleted());
                attachmentBean.setFileType(violatedAttachment.getExtension(), violatedAttachment.getMimeType());
                // Both flags are read from the stored record, so they reflect the check made when
                // the record was saved, not a fresh check.
                attachmentBean.setFileTypeViolation(violatedAttachment.getIsExtensionValid()
                        , violatedAttachment.getIsMimeTypeValid());

                //  Space
                Space space = attachment.getSpace();
                // The space key always comes from the attachment, while name and URL are filled
                // only when the Space object resolves.
                SpaceBean spaceBean = new SpaceBean(attachment.getSpaceKey());
                if (space != null) {
                    spaceBean.setName(space.getName());
                    spaceBean.setUrl(baseUrl + space.getUrlPath());
                }
                attachmentBean.setSpace(spaceBean);

                //  Page
                PageBean pageBean = new PageBean();
                // An attachment without a parent still gets an empty PageBean, so the bean never
                // carries a null page.
                if (parentPage != null) {
                    pageBean.setTitle(parentPage.getTitle());
                    pageBean.setUrl(baseUrl + parentPage.getAttachmentsUrlPath());
                }
                attachmentBean.setPage(pageBean);

                //  Creator
                ConfluenceUser user = attachment.getCreator();
                // An attachment with no creator gets a UserBean with an empty key and no name or
                // URL. Otherwise the profile URL is built from the username under "/display/~".
                UserBean userBean = new UserBean("");
                if (user != null) {
                    userBean = new UserBean(user.getKey().getStringValue());
                    userBean.setUsername(user.getName());
                    userBean.setDisplayName(user.getFullName());
                    userBean.setUrl(baseUrl + "/display/~" + user.getName());
                }
                attachmentBean.setCreator(userBean);

                violatedAttachmentBeans.add(attachmentBean);
            }
        }   // for violatedAttachment

        return violatedAttachmentBeans;
    }
}
