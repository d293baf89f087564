/*
 * Shared base of the evaluator notifications. It extends a service request entry with the protocol
 * used, a main contact channel, other channels used, and organisation and routing strings.
 * Subclasses' XML elements follow contactChannel and otherUsedChannels, and each subclass's
 * toString ends with this class's text.
 */
package com.dortanex.approval.engine.evaluation.evaluator;

import com.dortanex.approval.contact.ContactChannel;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProtocolSpecificEvaluatorNotification", namespace = "http://www.company.example/approval/evaluation/evaluator", propOrder = { "contactChannel",
        "otherUsedChannels" })
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ProtocolSpecificEvaluatorNotification extends ServiceRequestEntry {
    private static final long serialVersionUID = 1L;

    // Required twice over: by the XML schema and by bean validation.
    @XmlAttribute(required = true)
    @NotNull
    public String protocol;

    @XmlElement(namespace = "http://www.company.example/approval/evaluation/evaluator")
    public ContactChannel contactChannel;

    // Marked with defaultProducer, while the reminder's list uses producer. Having no initializer,
    // it may be null until set.
    @XmlElement(name = "otherUsedChannel", namespace = "http://www.company.example/approval/evaluation/evaluator")
    @ContextuallySet(defaultProducer = CollectionInitialiser.class)
    public Set<ContactChannel> otherUsedChannels;

    // Organisation and routing are both required by validation and written as attributes, and
    // neither has a default here.
    @NotNull
    @ContextuallySet
    @XmlAttribute
    public String organisation;
    
    @NotNull
    @ContextuallySet
    @XmlAttribute
    public String routing;

    @Override
    public String toString() {
        // Starts with a space so subclasses can append it straight after their own text; the other
        // used channels are not printed.
        return " via=" + protocol + ", contactChannel=" + contactChannel + ", organisation=" + organisation + ", routing=" 
                + routing + super.toString();
    }
}
