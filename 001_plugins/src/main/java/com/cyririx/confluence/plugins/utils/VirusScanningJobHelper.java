/*
 * Supports a virus-scanning job in four ways. It copies an attachment's data into a temporary
 * file, and it builds localized texts for comments about scan outcomes: a missing creation date,
 * an infected file, or a scan error. Each text is a greeting in the creator's selected locale
 * followed by messages picked from flags, with the attachment name HTML-encoded. The finished text
 * is posted as a comment on content inside a transaction, attributed to the creator.
 */
package com.cyririx.confluence.plugins.utils;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirusScanningJobHelper {
  private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.utils.VirusScanningJobHelper");

  private final AttachmentManager attachmentManager;
  private final CommentManager commentManager;
  private final I18nResolver i18nResolver;
  private final LocaleManager localeManager;
  private final PageManager pageManager;
  private final TransactionTemplate transactionTemplate;

  @Autowired
  public VirusScanningJobHelper(
      @ComponentImport AttachmentManager attachmentManager,
      @ComponentImport CommentManager commentManager,
      @ComponentImport I18nResolver i18nResolver,
      @ComponentImport LocaleManager localeManager,
      @ComponentImport PageManager pageManager,
      @ComponentImport TransactionTemplate transactionTemplate
  ) {
    this.attachmentManager = attachmentManager;
    this.commentManager = commentManager;
    this.i18nResolver = i18nResolver;
    this.localeManager = localeManager;
    this.pageManager = pageManager;
    this.transactionTemplate = transactionTemplate;
  }

  /**
   * Returns null when the temp file cannot be created. If copying fails, the file is still
   * returned, possibly empty or partly written, and the error is only logged.
   */
  public File saveAttachmentToTempFile(Attachment attachment) {
    File tempFile = null;

    logger.debug("Creating temp file...");
    try {
      tempFile = File.createTempFile("AttachmentCheckerTempFile", ".tmp");
      // The file is removed automatically only when the JVM exits, not when the scan finishes.
      tempFile.deleteOnExit();
    } catch (IOException ex) {
      logger.error("Error creating temp file", ex);
    }

    if (tempFile != null) {
      // Try-with-resources closes both the attachment stream and the file stream, even when the
      // copy throws.
      try (OutputStream os = Files.newOutputStream(tempFile.toPath());
           InputStream is = attachmentManager.getAttachmentData(attachment)) {
        IOUtils.copy(is, os);
      } catch (IOException ex) {
        logger.error("Error copying content", ex);
      }
    }
    return tempFile;
  }

  /**
   * The version is passed as the second message argument after the encoded name, and the greeting
   * is prepended without a separator.
   */
  public String getNullCreationDateComment(String attachmentName, int version, ConfluenceUser creator) {
    logger.debug("Get comment for null creation date");
    Locale locale = localeManager.getLocaleInfo(creator).getSelectedLocale();
    logger.debug("Creator [" + creator + "] locale [" + locale + "]");
    return getUserGreeting(locale, creator) +
        i18nResolver.getText(locale, "com.akeles.acc.comment.nullCreationDate", HtmlUtil.htmlEncode(attachmentName), version);
  }

  /**
   * The viruses flag picks which other flags matter. With viruses set, only delete is consulted;
   * without it, deleted is checked first and then emailed. For example, viruses=false,
   * deleted=false, emailed=true gives greeting + errorScanning + errorScanning.emailed. The
   * deletion result text depends on replaceWithPlaceholder in both branches.
   */
  @NotNull
  public String getInfectedOrErrorComment(String attachmentName, ConfluenceUser creator, boolean viruses, boolean delete, boolean deleted, boolean emailed, boolean replaceWithPlaceholder) {
    logger.debug("Get comment for infected/error");
    Locale locale = localeManager.getLocaleInfo(creator).getSelectedLocale();
    logger.debug("Creator [" + creator + "] locale [" + locale + "]");
    final String greeting = getUserGreeting(locale, creator);
    final String commentStr;
    if (viruses) {
      final String commentBaseStr = greeting + i18nResolver.getText(locale, "com.akeles.acc.comment.infectedFile", HtmlUtil.htmlEncode(attachmentName));
      if (delete) {
        commentStr = commentBaseStr + getDeletionResultMessage(locale, replaceWithPlaceholder);
      } else {
        commentStr = commentBaseStr + i18nResolver.getText(locale, "com.akeles.acc.comment.infectedFile.notDeleted");
      }
    } else {
      final String commentBaseStr = greeting + i18nResolver.getText(locale, "com.akeles.acc.comment.errorScanning", HtmlUtil.htmlEncode(attachmentName));
      if (deleted) {
        commentStr = commentBaseStr + getDeletionResultMessage(locale, replaceWithPlaceholder);
      } else if (emailed) {
        commentStr = commentBaseStr + i18nResolver.getText(locale, "com.akeles.acc.comment.errorScanning.emailed");
      } else {
        commentStr = commentBaseStr + i18nResolver.getText(locale, "com.akeles.acc.comment.errorScanning.notDeleted");
      }
    }
    return commentStr;
  }

  /**
   * A null creator gets the anonymous greeting, filled with the localized "anonymous.name" text.
   * Any other creator's greeting is filled with the string value of the user key, not a display
   * name.
   */
  private String getUserGreeting(Locale locale, ConfluenceUser creator) {
    final String greetingKey;
    final String usernameKey;
    final String placeHolder;
    if (creator == null) {
      greetingKey = "com.akeles.acc.greeting.anonymous";
      usernameKey = "anonymous.name";
      placeHolder = i18nResolver.getText(locale, usernameKey);
    } else {
      greetingKey = "com.akeles.acc.greeting.user";
      usernameKey = creator.getKey().getStringValue();
      placeHolder = usernameKey;
    }
    return i18nResolver.getText(locale, greetingKey, placeHolder);
  }

  /**
   * Produces the text appended after a deletion. When replaced is false, it yields the
   * errorDeleting message; when true, it yields the replacedWithPlaceholder message.
   */
  @NotNull
  private String getDeletionResultMessage(Locale locale, boolean replaced) {
    final String resultStr;
    if (!replaced) {
      resultStr = i18nResolver.getText(locale, "com.akeles.acc.comment.errorDeleting");
    } else {
      resultStr = i18nResolver.getText(locale, "com.akeles.acc.comment.replacedWithPlaceholder");
    }
    return resultStr;
  }

  /**
   * The lookup and the comment are added within one transaction, whose callback returns null. An
   * unknown content id only produces a debug log, and no exception is raised.
   */
  public void addCommentToContent(String comment, long contentId, ConfluenceUser creator) {
    transactionTemplate.execute(() -> {
      ContentEntityObject contentObject = pageManager.getById(contentId);
      if (contentObject != null) {
        String type = contentObject.getType();
        String title = contentObject.getTitle();
        logger.debug("Adding comment to [" + type + "] with title [" + title + "]");
        // The thread's user is switched to the creator so the comment is attributed to them, then
        // the previous user is put back, also when adding the comment fails.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.set(creator);
        try {
          // The null parent adds the text as a top-level comment on the page or blog post rather
          // than as a reply.
          commentManager.addCommentToObject(contentObject, null, comment);
        } finally {
          AuthenticatedUserThreadLocal.set(currentUser);
        }
      } else {
        logger.debug("ContentEntityObject with id [" + contentId + "] is null");
      }
      return null;
    });
  }
}
