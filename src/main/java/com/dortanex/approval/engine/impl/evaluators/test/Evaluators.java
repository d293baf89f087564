package com.dortanex.approval.engine.impl.evaluators.test;

import com.dortanex.approval.contact.ContactChannel;
import com.dortanex.approval.contact.ContactRole;
import com.dortanex.approval.contact.EmploymentInfo;
import com.dortanex.approval.contact.PersonName;
import com.dortanex.approval.contact.PersonalInfo;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorRequest;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorResponse;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorResult;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.util.creation.contextual.Contextually;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Evaluators {

    /**
     * Never throws for a build problem: any exception becomes a failed response that carries the
     * approval request id, so the caller always receives an Entry back.
     */
    public Entry determineNextEvaluator(
            @Take(template = "determineNextEvaluatorTemplate") DetermineNextEvaluatorRequest request)
    {

        logger.debug("Got a new request to determine a next evaluator into the TEST Evaluators implementation");

        // The response is created from the request before the try, so the same object can be
        // returned on either the success or the failure path.
        DetermineNextEvaluatorResponse response = Contextually.create(DetermineNextEvaluatorResponse.class, request);

        try {

            DetermineNextEvaluatorResult result = new DetermineNextEvaluatorResult();
            // Build up the evaluator info here
            EvaluatorInfo nextEvaluator = createEvaluatorInfo();
            result.setNextEvaluator(nextEvaluator);

            response.succeededWith(result);
            return response;

        } catch (Exception e) {
            // Reads request.approvalRequest.id, so this message needs the request's
            // approvalRequest field to be set.
            response.failedWith(
                    "A failure occurred on the test implementation to determine the next evaluator for " + request.approvalRequest.id);
            return response;
        }

    }

    /**
     * Only organisation is filled in. Under JavaSpaces template matching, null fields act as
     * wildcards, so a template like this constrains requests by organisation alone.
     */
    public DetermineNextEvaluatorRequest getDetermineNextEvaluatorTemplate() {
        DetermineNextEvaluatorRequest template = new DetermineNextEvaluatorRequest();
        template.organisation = organisation;
        return template;
    }


    /**
     * The URI is built from the fixed prefix plus staffCode, and the employment info carries
     * organisation and staffCode. The surname comes from generateString, not from the lastName
     * field.
     */
    private EvaluatorInfo createEvaluatorInfo(){

        EvaluatorInfo evaluatorInfo = new EvaluatorInfo();

        PersonalInfo personalInfo = new PersonalInfo();

        personalInfo.setUri("http://www.dummy.com/person/" + staffCode);

        PersonName personName = new PersonName();
        personName.setFirstName(firstName);
        // A new unseeded Random on each call means each evaluator gets a different seven-letter
        // uppercase surname.
        Random random = new Random();

        personName.setLastName(generateString(random, "ABCDEFGHIJKLMNOPQRSTUVWXYZ", 7));
        personName.setTitle(title);

        personalInfo.setName(personName);

        EmploymentInfo employmentInfo = new EmploymentInfo();

        employmentInfo.setEmployerUri(organisation);
        employmentInfo.setStaffCode(staffCode);

        personalInfo.setEmployment(employmentInfo);

        evaluatorInfo.setPersonalInfo(personalInfo);

        List<ContactChannel> contactChannels = createContactChannelsFromContactInfo();

        evaluatorInfo.getPersonalInfo().getContact().addAll(contactChannels);

        return evaluatorInfo;

    }

    /**
     * Picks each character independently and uniformly from characters. A length of 0 returns an
     * empty string. An empty characters string with a positive length makes nextInt throw
     * IllegalArgumentException.
     */
    public static String generateString(Random rng, String characters, int length) {
        char[] text = new char[length];
        for (int i = 0; i < length; i++) {
            text[i] = characters.charAt(rng.nextInt(characters.length()));
        }
        return new String(text);
    }

    /**
     * Builds the channels email first, then SMS, both with the Work role. A null or empty value is
     * skipped, so the list holds zero, one or two channels.
     */
    private List<ContactChannel> createContactChannelsFromContactInfo() {

        List<ContactChannel> contactChannels = new ArrayList<ContactChannel>();

        if(emailAddress!=null && !emailAddress.equals("")) {

            ContactChannel emailChannel = new ContactChannel();

            emailChannel.setUrl("mailto:" + emailAddress);
            emailChannel.setRole(ContactRole.Work);

            contactChannels.add(emailChannel);
        }

        if(mobilePhone != null && !mobilePhone.equals("")) {

            ContactChannel smsChannel = new ContactChannel();

            smsChannel.setUrl("sms:" + mobilePhone);
            smsChannel.setRole(ContactRole.Work);

            contactChannels.add(smsChannel);

        }

        return contactChannels;

    }

    public String getFirstName() {
        return firstName;
    }

    @Parameter(required = true)
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Parameter(required = true)
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getTitle() {
        return title;
    }

    @Parameter(required = true)
    public void setTitle(String title) {
        this.title = title;
    }

    public String getStaffCode() {
        return staffCode;
    }

    @Parameter(required = true)
    public void setStaffCode(String staffCode) {
        this.staffCode = staffCode;
    }

    public String getOrganisation() {
        return organisation;
    }

    @Parameter(required = true)
    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    @Parameter(required = true)
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    @Parameter(required = true)
    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }


    private static final Logger logger = LoggerFactory.getLogger(Evaluators.class);

    /**
     * These fields are set through the annotated setters. lastName is stored and returned by its
     * getter but is not used to build the evaluator.
     */
    private String firstName;
    private String lastName;
    private String title;
    private String staffCode;
    private String organisation;
    private String emailAddress;
    private String mobilePhone;

}
