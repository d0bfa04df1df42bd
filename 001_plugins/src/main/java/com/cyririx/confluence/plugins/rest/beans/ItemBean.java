/*
 * Wraps a single Serializable value so that ResultBean can keep different bean types in one list
 * of items.
 */
package com.cyririx.confluence.plugins.rest.beans;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
public class ItemBean<T extends Serializable> implements Serializable {

    @XmlElement
    private final T item;

    public ItemBean(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

}
