/*
 * Immutable value object holding one space's key, its allocated and used quota, and two quota
 * flags, marked for JAXB XML binding and Java serialization.
 */
package com.cyririx.confluence.plugins.config.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SpaceInfoBean implements Serializable
{
    /**
     * The XML annotations sit on the private final fields themselves, so these fields are the
     * values written as XML elements.
     */
    @XmlElement
    private final String spaceKey;
    @XmlElement
    private final long quotaAllocated;
    @XmlElement
    private final long quotaUsed;
    @XmlElement
    private final boolean isQuotaDefault;
    @XmlElement
    private final boolean isQuotaUnlimited;
    
    /**
     * All five values are fixed here; with no setters, a changed quota needs a new instance.
     */
    public SpaceInfoBean(final String spaceKey, final long quotaAllocated, final long quotaUsed, final boolean isQuotaDefault, final boolean isQuotaUnlimited)
    {
        this.spaceKey = spaceKey;
        this.quotaAllocated = quotaAllocated;
        this.quotaUsed = quotaUsed;
        this.isQuotaDefault = isQuotaDefault;
        this.isQuotaUnlimited = isQuotaUnlimited;
    }
    
    public String getSpaceKey()
    {
        return spaceKey;
    }
    
    public long getQuotaAllocated()
    {
        return quotaAllocated;
    }
    
    public long getQuotaUsed()
    {
        return quotaUsed;
    }
    
    /**
     * These getter names keep the field's is prefix, so bean introspection reports the properties
     * as isQuotaDefault and isQuotaUnlimited.
     */
    public boolean getIsQuotaDefault()
    {
        return isQuotaDefault;
    }
    
    public boolean getIsQuotaUnlimited()
    {
        return isQuotaUnlimited;
    }
}
