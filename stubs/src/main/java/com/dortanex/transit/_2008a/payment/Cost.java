// Stand-in for the TransIT 2008a travel vocabulary (outside schema types): an amount of money, with only the members this project uses.
package com.dortanex.transit._2008a.payment;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An amount of money in a currency (an ISO 4217 code such as "ZAR").
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Cost", namespace = "http://www.transit.example/2008a", propOrder = { "amount" })
public class Cost implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(namespace = "http://www.transit.example/2008a")
    protected BigDecimal amount;

    @XmlAttribute(name = "currency")
    protected String currency;

    public Cost() {
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String toString() {
        return currency + " " + amount;
    }
}
