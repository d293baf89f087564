package com.dortanex.util.xml.bind;

/**
 * Produces JAXB contexts for object graphs whose classes are known only at run time. Nothing asks
 * it for one yet: ApprovalJAXBContextFactory does that work.
 */
public class PolymorphicJAXBContextProducer {
}
