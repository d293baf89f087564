<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders each message the SMS evaluator proxy marshals (evaluate request, evaluation
     confirmation, evaluator-unassigned notification, outstanding-evaluations reminder) as the text
     of a short message. Elements are matched by local name, because the messages mix several
     namespaces. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="xs">

    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:template match="*:evaluateRequest">
        <xsl:if test="@isRetry = 'true'">Your reply could not be read. </xsl:if>
        <xsl:text>Please evaluate: </xsl:text>
        <xsl:apply-templates select="*:evaluationRequest"/>
        <xsl:text> Reply yes to approve or no to reject.</xsl:text>
    </xsl:template>

    <xsl:template match="*:evaluationConfirmation">
        <xsl:value-of select="'Thank you, your evaluation (' || *:provided/*:outcome || ') is recorded. '"/>
        <xsl:apply-templates select="*:evaluationRequest"/>
    </xsl:template>

    <xsl:template match="*:evaluatorUnassignedNotification">
        <xsl:text>You are no longer asked to evaluate: </xsl:text>
        <xsl:apply-templates select="*:evaluationRequest"/>
    </xsl:template>

    <xsl:template match="*:outstandingEvaluationsReminder">
        <xsl:text>Still waiting for your evaluation:</xsl:text>
        <xsl:for-each select="*:outstandingEvaluation">
            <xsl:text> </xsl:text>
            <xsl:apply-templates select="."/>
        </xsl:for-each>
    </xsl:template>

    <!-- What is asked, and by when: an EvaluationRequest. -->
    <xsl:template match="*">
        <xsl:variable name="approvalRequest" select="*:approvalRequest"/>
        <xsl:value-of select="string-join($approvalRequest/*:requestedBy/*:name/(*:title, *:firstName, *:lastName), ' ')
                || ': ' || normalize-space($approvalRequest/*:messageToEvaluator)
                || ' (' || (if (normalize-space($approvalRequest/*:businessRequest)) then normalize-space($approvalRequest/*:businessRequest) else string-join($approvalRequest/*:businessRequest//@uri, ', '))
                || '), answer by ' || format-dateTime(xs:dateTime(@responseRequiredBy), '[Y0001]-[M01]-[D01] [H01]:[m01] [z]') || '.'"/>
    </xsl:template>
</xsl:stylesheet>
