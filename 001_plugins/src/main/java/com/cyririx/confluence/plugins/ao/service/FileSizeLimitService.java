/*
 * Stores and looks up per-group attachment size limits in Active Objects tables. FileSizeGroup
 * rows name the groups. FileSizeLimit rows hold one limit per group, keyed by extension and an
 * optional MIME type, and an "Others" row acts as each group's catch-all. Reads go straight to
 * ActiveObjects, while every create, save and delete in this class runs inside
 * transactionTemplate.execute. addFileSizeLimit and updateFileSizeLimit both pass through
 * validateFileSizeLimit, and only a valid bean reaches the database. getFileSizeLimitBeans relies
 * on addFileSizeLimit to create a group's "Others" row the first time that group's limits are
 * listed.
 */
package com.cyririx.confluence.plugins.ao.service;

import com.cyririx.confluence.plugins.ao.entity.FileSizeGroup;
import com.cyririx.confluence.plugins.ao.entity.FileSizeLimit;
import com.cyririx.confluence.plugins.rest.FileSizeLimitBean;
import com.cyririx.confluence.plugins.rest.Result;
import com.cyririx.confluence.plugins.utils.AttachmentCheckerHelper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class FileSizeLimitService {
    private final static Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.service.FileSizeLimitService");

    /**
     * Result error key for extension problems, including duplicate MIME types and the
     * record-not-found error in updateFileSizeLimit.
     */
    private static final String extensionKey = "extension";
    private final ActiveObjects activeObjects;
    private final GlobalSettingsManager globalSettingsManager;
    private final I18nResolver i18nResolver;
    private final TransactionTemplate transactionTemplate;

    /**
     * Spring injects the four host components, and the GlobalSettingsManager is selected by the
     * bean name "globalSettingsManager".
     */
    @Autowired
    public FileSizeLimitService(@ComponentImport ActiveObjects activeObjects,
                                @ComponentImport @Qualifier(value = "globalSettingsManager") GlobalSettingsManager globalSettingsManager,
                                @ComponentImport I18nResolver i18nResolver,
                                @ComponentImport TransactionTemplate transactionTemplate) {
        this.activeObjects = activeObjects;
        this.globalSettingsManager = globalSettingsManager;
        this.i18nResolver = i18nResolver;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Returns all groups ordered by ID. When the table is empty it seeds two default groups, so
     * the first call on a fresh install writes rows. If rows exist, the list comes from
     * Arrays.asList and is fixed-size; after seeding, it is a growable ArrayList.
     */
    public List<FileSizeGroup> getFileSizeGroups() {
        logger.debug("Getting all FileSizeGroup entities...");
        List<FileSizeGroup> fileSizeGroupList = new ArrayList<>();
        FileSizeGroup[] array = activeObjects.find(FileSizeGroup.class, Query.select().order("ID ASC"));
        if (array.length > 0) {
            fileSizeGroupList = Arrays.asList(array);
        } else {
            FileSizeGroup fileSizeGroup;
            // Each default group has its own try block and transaction, so a failure creating one
            // group is logged and the other is still created and returned.
            try {
                // Code for default "confluence-administrators" group
                fileSizeGroup = transactionTemplate.execute(() -> activeObjects.create(FileSizeGroup.class, new DBParam("GROUP", "confluence-administrators")));
                fileSizeGroupList.add(fileSizeGroup);
            } catch (Exception e) {
                logger.error("Error creating FileSizeGroup for default group 1 (confluence-administrators)", e);
            }

            try {
                // Code for default "confluence-users" group
                fileSizeGroup = transactionTemplate.execute(() -> activeObjects.create(FileSizeGroup.class, new DBParam("GROUP", "confluence-users")));
                fileSizeGroupList.add(fileSizeGroup);
            } catch (Exception e) {
                logger.error("Error creating FileSizeGroup for default group 2 (confluence-users)", e);
            }
        }
        return fileSizeGroupList;
    }

    /**
     * Renames a group row unless a different row already carries that name, and returns true only
     * when the save ran without an exception. Example: rows id 1 "a" and id 2 "b". Updating id 2
     * to "a" finds id 1 and is refused with false. Updating id 1 to "a" finds itself and is saved.
     */
    public boolean updateFileSizeGroup(int fileSizeGroupId, String group) {
        logger.debug("Updating FileSizeGroup entity with id [" + fileSizeGroupId + "] group to [" + group + "]");

        boolean isGroupDuplicate = false;
        FileSizeGroup[] fileSizeGroupsWithSameGroup = activeObjects.find(FileSizeGroup.class,
                Query.select()
                        .where("GROUP = ?", group));

        if (fileSizeGroupsWithSameGroup.length > 0) {
            // Only the first matching row is compared with the id being updated.
            if (fileSizeGroupsWithSameGroup[0].getID() != fileSizeGroupId) {
                isGroupDuplicate = true;
            }
        }

        if (!isGroupDuplicate) {
            // ActiveObjects.get yields null for an unknown id, which is handled below by logging
            // and returning false.
            FileSizeGroup fileSizeGroup = activeObjects.get(FileSizeGroup.class, fileSizeGroupId);
            if (fileSizeGroup != null) {
                try {
                    return transactionTemplate.execute(() -> {
                        fileSizeGroup.setGroup(group);
                        fileSizeGroup.save();
                        return true;
                    });
                } catch (Exception e) {
                    logger.error("Error updating FileSizeGroup entity", e);
                }
            } else {
                logger.debug("Unable to find FileSizeGroup entity with id [" + fileSizeGroupId + "]");
            }
        } else {
            logger.debug("FileSizeGroup entity with id [" + fileSizeGroupsWithSameGroup[0].getID() + "] is already set to [" + group + "]");
        }
        return false;
    }

    /**
     * Get the FileSizeLimit entity for a group id and mime type. If there is no mime-type found, then return the
     * generic FileSizeLimit. If that is not found, then it will return null.
     */
    public FileSizeLimit getFileSizeLimit(int groupId, String mimeType) {
        logger.debug("Calling getFileSizeLimit() with groupId = [" + groupId + "] and mimeType = [" + mimeType + "]");
        // First looks for an exact match on both group and MIME type.
        Query query = Query.select().where("GROUP_ID = ? AND MIME_TYPE = ?", groupId, mimeType);
        FileSizeLimit[] arrayFileSizeLimits = activeObjects.find(FileSizeLimit.class, query);
        if (arrayFileSizeLimits.length > 0) {
            // Duplicate matches are logged with their ids, and the first row in database return
            // order wins.
            if (arrayFileSizeLimits.length != 1) {
                logger.error("This should not happen!!! Returning the first result");
                for (FileSizeLimit fileSizeLimit : arrayFileSizeLimits) {
                    logger.debug("ID = [" + fileSizeLimit.getID() + "] groupId = [" + fileSizeLimit.getGroupId() + "] mimetype = [" + fileSizeLimit.getMimeType() + "]");
                }
            }
            return arrayFileSizeLimits[0];
        }

        // The fallback matches the catch-all row by the literal extension 'Others', not by MIME
        // type, and this SQL comparison is exact. Example: group 3 asking for "application/pdf"
        // with no pdf row gets group 3's "Others" row, or null if that row does not exist either.
        query = Query.select().where("GROUP_ID = ? AND EXTENSION = 'Others'", groupId);
        arrayFileSizeLimits = activeObjects.find(FileSizeLimit.class, query);
        if (arrayFileSizeLimits.length > 0) {
            return arrayFileSizeLimits[0];
        }
        return null;
    }

    /**
     * Builds a group's editable limit list: all rows sorted by extension, with the "Others" row
     * moved to the end. Reading is not side-effect free, because a missing "Others" row is created
     * and persisted here.
     */
    public List<FileSizeLimitBean> getFileSizeLimitBeans(int groupId) {
        logger.debug("calling getFileSizeLimitBeans with groupId = [" + groupId + "]");

        List<FileSizeLimitBean> fileSizeLimitBeanList = new ArrayList<>();
        FileSizeLimitBean others = null;

        Query query = Query.select().where("GROUP_ID = ?", groupId)
                .order("EXTENSION ASC");

        FileSizeLimit[] fileSizeLimitArray = activeObjects.find(FileSizeLimit.class, query);

        for (FileSizeLimit fileSizeLimit : fileSizeLimitArray) {
            // The size limit becomes a String because the bean carries it as text, and validation
            // parses that text back with Long.parseLong.
            FileSizeLimitBean fileSizeLimitBean = new FileSizeLimitBean(fileSizeLimit.getID(), fileSizeLimit.getExtension(),
                    String.valueOf(fileSizeLimit.getSizeLimit()), fileSizeLimit.getSizeUnit());
            // The match ignores case, unlike the SQL fallback in getFileSizeLimit. If several rows
            // match, only the last one seen is kept and the earlier ones are left out of the list.
            if (fileSizeLimit.getExtension().equalsIgnoreCase("Others")) {
                // Reserve "Others" and add it to the list later as the last item.
                others = fileSizeLimitBean;
            } else {
                fileSizeLimitBeanList.add(fileSizeLimitBean);
            }
        }

        if (others == null) {
            // This FileSizeLimitBean is not the AO entity. It will be persistent later.
            others = new FileSizeLimitBean();
            others.setExtension("Others");
            // The default limit is the global attachment maximum, formatted by
            // AttachmentCheckerHelper in MB so that it agrees with the "MB" unit set next.
            others.setSizeLimit(AttachmentCheckerHelper.formatSizeInUnit(globalSettingsManager.getGlobalSettings().getAttachmentMaxSize(), "MB", 0));
            others.setSizeUnit("MB");

            // The MIME type is null, so validation skips the duplicate-MIME check. The bean in the
            // Result is added whether or not validation passed, and it carries a database id only
            // when the insert ran.
            Result<FileSizeLimitBean> result = addFileSizeLimit(groupId, others, null);
            fileSizeLimitBeanList.add(result.getResult());
        } else {
            fileSizeLimitBeanList.add(others);
        }
        return fileSizeLimitBeanList;
    }

    /**
     * Validates the bean and inserts a row only if the result is valid. The generated id is
     * written back into the same bean, so the caller sees it through the returned Result. On
     * failure nothing is written and the Result carries the field errors.
     */
    public Result<FileSizeLimitBean> addFileSizeLimit(int groupId, FileSizeLimitBean fileSizeLimitBean, String mimeType) {
        logger.debug("Calling addFileSizeLimit() with groupId = [" + groupId + "] mimetype = [" + mimeType + "]");

        String extension = fileSizeLimitBean.getExtension();
        String sizeLimit = fileSizeLimitBean.getSizeLimit();
        String sizeUnit = fileSizeLimitBean.getSizeUnit();

        Result<FileSizeLimitBean> result = validateFileSizeLimit(groupId, fileSizeLimitBean, mimeType);

        if (result.isValid()) {
            logger.debug("Add file size limit for group id [" + groupId + "]");
            FileSizeLimit fileSizeLimit = transactionTemplate.execute(() -> {
                // parseLong receives the same string that validation has already parsed
                // successfully, because the bean is not changed between the two steps.
                return activeObjects.create(FileSizeLimit.class,
                        new DBParam("GROUP_ID", groupId),
                        new DBParam("EXTENSION", extension),
                        new DBParam("MIME_TYPE", mimeType),
                        new DBParam("SIZE_LIMIT", Long.parseLong(sizeLimit)),
                        new DBParam("SIZE_UNIT", sizeUnit));
            });
            fileSizeLimitBean.setId(fileSizeLimit.getID());
            logger.debug("Id [" + fileSizeLimitBean.getId() + "]");
            logger.debug("Extension [" + extension + "] mime type [" + mimeType + "] size limit [" + sizeLimit + " " + sizeUnit + "]");
        }

        return result;
    }

    /**
     * Checks every field and collects all errors rather than stopping at the first. Each error is
     * keyed by field ("extension", "sizeLimit" or "sizeUnit") and carries a localized message. The
     * input bean is always set as the Result's value.
     */
    private Result<FileSizeLimitBean> validateFileSizeLimit(int groupId, FileSizeLimitBean fileSizeLimitBean, String mimeType) {
        logger.debug("Validate new file size limit for group id [" + groupId + "]");
        logger.debug("Bean = " + fileSizeLimitBean);

        Result.Builder<FileSizeLimitBean> resultFileSizeLimitBuilder = new Result.Builder<>();
        resultFileSizeLimitBuilder.setResult(fileSizeLimitBean);

        if ((fileSizeLimitBean.getExtension() == null) || (fileSizeLimitBean.getExtension().isEmpty())) {
            logger.debug("Extension is null");
            resultFileSizeLimitBuilder.addError(extensionKey, i18nResolver.getText("com.akeles.acc.config.error.isRequired", i18nResolver.getText("com.akeles.acc.fileSizeLimit.extension")));
        }

        // The duplicate check runs only when a MIME type is given, and it excludes the row whose
        // id equals the bean's own id. Example: for bean id 7, an existing row 7 with the same
        // MIME type passes, but row 9 adds a duplicate error under the extension key.
        if (mimeType != null) {
            //In case that file has no extension, mime type must not be duplicate
            Query query = Query.select().where("GROUP_ID = ? AND MIME_TYPE = ?", groupId, mimeType);
            FileSizeLimit[] arrayFileSizeLimits = activeObjects.find(FileSizeLimit.class, query);
            if (arrayFileSizeLimits.length > 0) {
                if (fileSizeLimitBean.getId() != arrayFileSizeLimits[0].getID()) {
                    logger.debug("Duplicate extension [" + fileSizeLimitBean.getExtension() + "]");
                    resultFileSizeLimitBuilder.addError(extensionKey, i18nResolver.getText("com.akeles.acc.fileSizeLimit.extension.error.duplicate"));
                }
            }
        }

        if ((fileSizeLimitBean.getSizeLimit() != null) && (!fileSizeLimitBean.getSizeLimit().isEmpty())) {
            try {
                // Only parseability is checked. "12" and "-5" pass, while "12.5" or "1 MB" throw
                // NumberFormatException and add an error.
                long transformedSizeLimit = Long.parseLong(fileSizeLimitBean.getSizeLimit());
                logger.debug("Size limit [" + transformedSizeLimit + "] valid");
            } catch (NumberFormatException nfe) {
                logger.debug("Invalid size limit [" + fileSizeLimitBean.getSizeLimit() + "]");
                resultFileSizeLimitBuilder.addError("sizeLimit", i18nResolver.getText("com.akeles.acc.config.error.invalidSize"));
            }

        } else {
            logger.debug("Size limit is null");
            resultFileSizeLimitBuilder.addError("sizeLimit", i18nResolver.getText("com.akeles.acc.config.error.isRequired", i18nResolver.getText("com.akeles.acc.fileSizeLimit.maximumSize")));
        }

        if ((fileSizeLimitBean.getSizeUnit() != null) && (!fileSizeLimitBean.getSizeUnit().isEmpty())) {
            // The unit must be exactly "KB" or "MB", and the match is case-sensitive, so "mb" is
            // rejected.
            if (!(fileSizeLimitBean.getSizeUnit().equals("KB")
                    || fileSizeLimitBean.getSizeUnit().equals("MB"))
            ) {
                logger.error("Size unit [" + fileSizeLimitBean.getSizeUnit() + "] is invalid");
                resultFileSizeLimitBuilder.addError("sizeUnit", i18nResolver.getText("com.akeles.acc.fileSizeLimit.sizeUnit.error.invalid"));
            }
        } else {
            logger.error("Size unit is null");
            resultFileSizeLimitBuilder.addError("sizeUnit", i18nResolver.getText("com.akeles.acc.config.error.isRequired", i18nResolver.getText("com.akeles.acc.fileSizeLimit.sizeUnit")));
        }

        return resultFileSizeLimitBuilder.build();
    }

    /**
     * Partial update: the row is loaded by the bean's id, and any null bean field is filled from
     * the stored row before validation. All four columns are then saved in one transaction. The
     * MIME type written is modifiedMimeType even when that is null, except when the extension is
     * null.
     */
    public Result<FileSizeLimitBean> updateFileSizeLimit(int groupId, FileSizeLimitBean fileSizeLimitBean, String modifiedMimeType) {
        logger.debug("Calling updateFileSizeLimit with groupId [" + groupId + "] and modifiedMimeType = [" + modifiedMimeType + "]");
        FileSizeLimit fileSizeLimitToUpdate = activeObjects.get(FileSizeLimit.class, fileSizeLimitBean.getId());

        logger.debug("Trying to modify FileSizeLimit ID = [" + fileSizeLimitBean.getId() + "]");
        Result<FileSizeLimitBean> result;
        if (fileSizeLimitToUpdate != null) {
            // A null extension means the extension is left unchanged, so the stored MIME type also
            // replaces the passed one. Example: bean {id 5, extension null, sizeLimit "20", unit
            // null} keeps row 5's extension, MIME type and unit and changes only the limit to 20.
            if (fileSizeLimitBean.getExtension() == null) {
                fileSizeLimitBean.setExtension(fileSizeLimitToUpdate.getExtension());
                modifiedMimeType = fileSizeLimitToUpdate.getMimeType();
            }

            if (fileSizeLimitBean.getSizeLimit() == null) {
                fileSizeLimitBean.setSizeLimit(Long.toString(fileSizeLimitToUpdate.getSizeLimit()));
            }

            if (fileSizeLimitBean.getSizeUnit() == null) {
                fileSizeLimitBean.setSizeUnit(fileSizeLimitToUpdate.getSizeUnit());
            }

            result = validateFileSizeLimit(groupId, fileSizeLimitBean, modifiedMimeType);

            if (result.isValid()) {
                // These values are copied into final locals because modifiedMimeType is reassigned
                // above, and a lambda can only capture effectively final variables.
                final String modifiedExtension = fileSizeLimitBean.getExtension();
                final String newMimeType = modifiedMimeType;
                final long modifiedSizeLimit = Long.parseLong(fileSizeLimitBean.getSizeLimit());
                final String modifiedSizeUnit = fileSizeLimitBean.getSizeUnit();

                logger.debug("Update file size limit for group id [" + groupId + "]");
                logger.debug("-- Current extension [" + fileSizeLimitToUpdate.getExtension() + "] new extension [" + fileSizeLimitBean.getExtension() + "]");
                logger.debug("-- Current mime type [" + fileSizeLimitToUpdate.getMimeType() + "] new mime type [" + modifiedMimeType + "]");
                logger.debug("-- Current size limit [" + fileSizeLimitToUpdate.getSizeLimit() + "] new size limit [" + fileSizeLimitBean.getSizeLimit() + "]");
                logger.debug("-- Current size unit [" + fileSizeLimitToUpdate.getSizeUnit() + "] new size unit [" + fileSizeLimitBean.getSizeUnit() + "]");

                transactionTemplate.execute(() -> {
                    fileSizeLimitToUpdate.setExtension(modifiedExtension);
                    fileSizeLimitToUpdate.setMimeType(newMimeType);
                    fileSizeLimitToUpdate.setSizeLimit(modifiedSizeLimit);
                    fileSizeLimitToUpdate.setSizeUnit(modifiedSizeUnit);
                    fileSizeLimitToUpdate.save();
                    return null;
                });
            }
        } else {
            logger.error("Cannot find FileSizeLimit record with id = " + fileSizeLimitBean.getId());
            // A missing row produces an error Result under the extension key, with a literal
            // message that is not localized.
            Result.Builder<FileSizeLimitBean> resultFileSizeLimitBuilder = new Result.Builder<>();
            resultFileSizeLimitBuilder.addError(extensionKey, "Cannot find FileSizeLimit record with id = " + fileSizeLimitBean.getId());
            result = resultFileSizeLimitBuilder.build();
        }
        // Both branches attach the bean, including any fields filled in from the stored row, so
        // the caller always gets it back.
        result.setResult(fileSizeLimitBean);
        return result;
    }

    /**
     * Deletes by limit id alone. groupId does not select the row; it is compared with the row's
     * actual group only after the delete, and a mismatch is just logged. The row's fields are read
     * before the delete so the log line afterwards does not need the deleted entity.
     */
    public void deleteFileSizeLimit(int groupId, final int limitId) {
        logger.debug("Delete file size limit id [" + limitId + "] for group id [" + groupId + "]");
        final FileSizeLimit fileSizeLimitToDelete = activeObjects.get(FileSizeLimit.class, limitId);
        if (fileSizeLimitToDelete != null) {
            final String extension = fileSizeLimitToDelete.getExtension();
            final int actualGroupId = fileSizeLimitToDelete.getGroupId();
            final long sizeLimit = fileSizeLimitToDelete.getSizeLimit();
            final String sizeUnit = fileSizeLimitToDelete.getSizeUnit();
            transactionTemplate.execute(() -> {
                activeObjects.delete(fileSizeLimitToDelete);
                return null;
            });
            logger.debug("Extension [" + extension + "] size limit [" + sizeLimit + " " + sizeUnit + "] deleted");

            if (groupId != actualGroupId) {
                logger.error("Groupid [" + groupId + "] does not match original group id [" + actualGroupId + "]");
            }

        } else {
            logger.error("Cannot find an existing FileSizeLimit record with id [" + limitId + "]");
        }
    }
}
