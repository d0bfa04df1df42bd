/*
 * Wraps one page of attachment results, with its paging figures, for a REST response as an XML
 * root element. The six counters are fixed at construction and the list starts empty, so a caller
 * builds the bean first and then appends each LargeAttachmentBean in the order it should appear.
 */
package com.cyririx.confluence.plugins.rest.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LargeAttachmentTrackerResultBean implements Serializable {

	@XmlElement(name = "start")
	private final int start;

	@XmlElement(name = "end")
	private final int end;

	@XmlElement(name = "total")
	private final int total;

	@XmlElement(name = "numOfPage")
	private final int numOfPage;

	@XmlElement(name = "currPage")
	private final int currPage;

	@XmlElement(name = "itemsPerPage")
	private final int itemsPerPage;

	@XmlElement(name = "largeAttachments")
	private final List<LargeAttachmentBean> largeAttachments;

	/**
	 * Values are stored as given, with no check that start is at most end or that currPage is at
	 * most numOfPage.
	 */
	public LargeAttachmentTrackerResultBean(int aStart, int anEnd, int aTotal, int aNumOfPage, int aCurrPage,
			int anItemsPerPage) {
		start = aStart;
		end = anEnd;
		total = aTotal;
		numOfPage = aNumOfPage;
		currPage = aCurrPage;
		itemsPerPage = anItemsPerPage;
		// Created here and final, so the list is never null and each append lands in the
		// serialized largeAttachments element.
		largeAttachments = new ArrayList<LargeAttachmentBean>();
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getTotal() {
		return total;
	}

	public int getNumOfPage() {
		return numOfPage;
	}

	public int getCurrPage() {
		return currPage;
	}

	/**
	 * Counts only the entries appended so far, which need not match total or end minus start.
	 */
	public int getLargeAttachmentsCount() {
		return largeAttachments.size();
	}

	public void addLargeAttachment(LargeAttachmentBean aLargeAttachmentBean) {
		largeAttachments.add(aLargeAttachmentBean);
	}
}
