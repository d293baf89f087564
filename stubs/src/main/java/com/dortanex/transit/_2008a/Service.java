// Stand-in for the TransIT 2008a travel vocabulary (outside schema types): a travel service, with only the members this project uses.
package com.dortanex.transit._2008a;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * A travel service, such as a flight or a hotel stay, named by uri. Its id is the XML ID that
 * constraints refer to (IDREF), so it must be set for a constraint on it to be marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Service", namespace = "http://www.transit.example/2008a")
public class Service implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlID
    @XmlAttribute(name = "id")
    protected String id;

    @XmlAttribute(name = "uri")
    protected String uri;

    public Service() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "Service id=" + id + ", uri=" + uri;
    }
}
