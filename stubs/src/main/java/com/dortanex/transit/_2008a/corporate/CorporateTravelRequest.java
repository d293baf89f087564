// Stand-in for the TransIT 2008a travel vocabulary (outside schema types): a corporate travel request, with only the members this project uses.
package com.dortanex.transit._2008a.corporate;

import com.dortanex.transit._2008a.Constraint;
import com.dortanex.transit._2008a.Service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A request for the travel services a traveller requires, used as an approval request's business
 * request. Constraint is listed in @XmlSeeAlso because evaluators' constraints on these services
 * are marshalled by JAXB contexts built from this class only.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorporateTravelRequest", namespace = "http://www.transit.example/2008a",
        propOrder = { "travel" })
@XmlRootElement(name = "corporateTravelRequest", namespace = "http://www.transit.example/2008a")
@XmlSeeAlso({ Constraint.class })
public class CorporateTravelRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(namespace = "http://www.transit.example/2008a")
    protected CorporateTravelRequest.Travel travel;

    public CorporateTravelRequest() {
    }

    // May be null.
    public CorporateTravelRequest.Travel getTravel() {
        return travel;
    }

    public void setTravel(CorporateTravelRequest.Travel travel) {
        this.travel = travel;
    }

    @Override
    public String toString() {
        return "CorporateTravelRequest travel=" + travel;
    }

    /**
     * The travel asked for.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "required" })
    public static class Travel implements Serializable {
        private static final long serialVersionUID = 1L;

        @XmlElement(namespace = "http://www.transit.example/2008a")
        protected CorporateTravelRequest.Travel.Required required;

        public Travel() {
        }

        // May be null.
        public CorporateTravelRequest.Travel.Required getRequired() {
            return required;
        }

        public void setRequired(CorporateTravelRequest.Travel.Required required) {
            this.required = required;
        }

        @Override
        public String toString() {
            return "required=" + required;
        }

        /**
         * The services the traveller requires.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "service" })
        public static class Required implements Serializable {
            private static final long serialVersionUID = 1L;

            @XmlElement(namespace = "http://www.transit.example/2008a")
            protected List<Service> service;

            public Required() {
            }

            /**
             * The live list, created on first use and never null: add services to it in place.
             */
            public List<Service> getService() {
                if (service == null) {
                    service = new ArrayList<Service>();
                }
                return this.service;
            }

            @Override
            public String toString() {
                return String.valueOf(service);
            }
        }
    }
}
