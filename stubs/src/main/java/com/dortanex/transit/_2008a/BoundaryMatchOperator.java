// Stand-in for the TransIT 2008a travel vocabulary (outside schema types): how a value is matched against a boundary; only the constant this project uses.
package com.dortanex.transit._2008a;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * How an actual value is matched against a boundary value.
 */
@XmlType(name = "BoundaryMatchOperator", namespace = "http://www.transit.example/2008a")
@XmlEnum
public enum BoundaryMatchOperator {
    /** The actual value must not exceed the boundary. */
    AT_MOST
}
