/*
 * Builds a paged list response. The constructor fixes the number of items per page, and
 * setPagination derives the counters shown to the user from an offset and a total. The add methods
 * append attachments, space quotas or virus scan errors to a single item list, each wrapped in an
 * ItemBean. Appending and pagination are independent, so the list size is not checked against
 * startCount and endCount.
 */
package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@XmlRootElement
public class ResultBean implements Serializable {

    @XmlElement(name = "startCount")
    private int startCount;

    @XmlElement(name = "endCount")
    private int endCount;

    @XmlElement(name = "totalCount")
    private int totalCount;

    @XmlElement(name = "numOfPages")
    private int numOfPages;

    @XmlElement(name = "currPage")
    private int currPage;

    @XmlElement(name = "itemsPerPage")
    private final int itemsPerPage;

    /**
     * Final and created once, so items accumulate across calls to the add methods, in call order.
     */
    @XmlElement(name = "itemList")
    private final List<ItemBean<?>> itemList;

    @XmlElement(name = "isEvaluationLicense")
    private boolean isEvaluationLicense;

    public ResultBean(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
        this.itemList = new ArrayList<>();
    }

    /**
     * Example with 10 per page, offset 20 and total 45: startCount 21, endCount 30, numOfPages 5,
     * currPage 3. On the last page endCount is capped at the total, so offset 40 gives 41 to 45.
     */
    public void setPagination(int offset, int totalCount) {
        // startCount is one-based while offset is zero-based.
        this.startCount = offset + 1;
        this.endCount = offset + itemsPerPage;
        if (this.endCount > totalCount) {
            this.endCount = totalCount;
        }
        this.totalCount = totalCount;
        // Ceiling division: 45 items at 10 per page gives (45 + 9) / 10 = 5 pages, and a total of
        // 0 gives 0 pages. itemsPerPage must be positive, or this divides by zero.
        this.numOfPages = (totalCount + itemsPerPage - 1) / itemsPerPage;
        // Integer division drops a partial page, so offset 25 at 10 per page gives 25 / 10 + 1 =
        // 3.
        this.currPage = offset == 0 ? 1 : offset / itemsPerPage + 1;
    }

    public void addAttachment(AttachmentBean bean) {
        this.itemList.add(new ItemBean<>(bean));
    }

    public void addAttachments(@NotNull List<AttachmentBean> list) {
        this.itemList.addAll(list.stream().map(ItemBean::new).collect(Collectors.toList()));
    }

    public void addSpaceQuotaBeanList(@NotNull List<SpaceQuotaBean> list) {
        this.itemList.addAll(list.stream().map(ItemBean::new).collect(Collectors.toList()));
    }

    public void addVirusScanErrorBeanList(@NotNull List<VirusScanErrorBean> list) {
        this.itemList.addAll(list.stream().map(ItemBean::new).collect(Collectors.toList()));
    }

    public void setIsEvaluationLicense(boolean isEvaluationLicense) {
        this.isEvaluationLicense = isEvaluationLicense;
    }

    @Override
    public String toString() {
        return "ResultBean {"
            + "startCount=" + startCount
            + ", endCount=" + endCount
            + ", totalCount=" + totalCount
            + ", numOfPages=" + numOfPages
            + ", currPage=" + currPage
            + ", itemsPerPage=" + itemsPerPage
            + ", itemListSize=" + this.itemList.size()
            + ", isEvaluationLicense=" + this.isEvaluationLicense
            + '}';
    }

}
