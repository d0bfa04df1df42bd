/*
 * Carries one attachment's details for a REST response as an XML root element, with each field
 * bound by name through its field annotation. Creation date, file name and size are fixed as
 * strings at construction. The trash and deleted flags start false and can be changed later, while
 * the space, page and creator beans stay null until their setters are called.
 */
package com.cyririx.confluence.plugins.rest.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LargeAttachmentBean implements Serializable {
	@XmlElement(name = "creationDate")
	private final String creationDate;

	@XmlElement(name = "fileName")
	private final String fileName;

	@XmlElement(name = "fileSize")
	private final String fileSize;

	@XmlElement(name = "isInTrash")
	private boolean isInTrash;

	@XmlElement(name = "isDeleted")
	private boolean isDeleted;

	@XmlElement(name = "space")
	private SpaceBean space;

	@XmlElement(name = "page")
	private PageBean page;

	@XmlElement(name = "creator")
	private UserBean creator;

	public LargeAttachmentBean(String aCreationDate, String aFileName, String aFileSize) {
		creationDate = aCreationDate;
		fileName = aFileName;
		fileSize = aFileSize;
		// Both flags start false, so a newly built bean reads as neither trashed nor deleted until
		// a caller sets them.
		isInTrash = false;
		isDeleted = false;
	}

	public boolean isInTrash() {
		return isInTrash;
	}

	public void setIsInTrash(boolean anIsInTrash) {
		isInTrash = anIsInTrash;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(boolean anIsDeleted) {
		isDeleted = anIsDeleted;
	}

	public void setSpace(SpaceBean space) {
		this.space = space;
	}

	public void setPage(PageBean page) {
		this.page = page;
	}

	public void setCreator(UserBean creator) {
		this.creator = creator;
	}

}
