/*
 * Groups a total count with a list of SpaceQuotaBean entries for a search response. The total is
 * passed in separately, so it can differ from the list size, which toString prints alongside it.
 */
package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

@XmlRootElement
public class SpaceQuotaSearchBean implements Serializable {

    @XmlElement
    private final int total;

    @XmlElement
    private final List<SpaceQuotaBean> spaceQuotaList;

    public SpaceQuotaSearchBean(int total, List<SpaceQuotaBean> spaceQuotaList) {
        this.total = total;
        this.spaceQuotaList = spaceQuotaList;
    }

    @Override
    public String toString() {
        return "SpaceQuotaSearchBean {" +
                "total=" + total +
                ", spaceQuotaCount=" + spaceQuotaList.size() +
            '}';
    }

}
