/*
 * Holds two attachment counts for a space, one over all versions and one over current versions
 * only, as an immutable value that JAXB writes out as a root element.
 */
package com.cyririx.confluence.plugins.rest.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SpaceAttachmentCountBean implements Serializable
{
	/**
	 * The annotation on the private final fields lets JAXB read them directly, since the class has
	 * no getters.
	 */
	@XmlElement
	final private int allVersionsCount;
	@XmlElement
	final private int currentVersionsCount;
	
	/**
	 * Stores both counts exactly as given and checks neither their range nor how they relate.
	 */
	public SpaceAttachmentCountBean(final int allVersionsCount,final int currentVersionsCount)
	{
		this.allVersionsCount = allVersionsCount;
		this.currentVersionsCount = currentVersionsCount;
	}
	
	@Override
	public String toString() {
		return "SpaceAttachmentCountBean{" +
				"allVersionsCount=" + allVersionsCount +
				", currentVersionsCount=" + currentVersionsCount +
				'}';
	}
	
	
}
