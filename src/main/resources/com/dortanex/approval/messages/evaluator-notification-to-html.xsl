<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders each message the e-mail evaluator proxy marshals (evaluate request, evaluation
     confirmation, acknowledgement confirmation, evaluator-unassigned notification,
     outstanding-evaluations reminder) as the HTML body of a short mail. Elements are matched by
     local name, because the messages mix several namespaces. -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="xs">

    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/*">
        <html>
            <body>
                <xsl:apply-templates select="." mode="message"/>
            </body>
        </html>
    </xsl:template>

    <xsl:template match="*:evaluateRequest" mode="message">
        <p>
            <xsl:if test="@isRetry = 'true'">Your earlier reply could not be read. </xsl:if>
            You are asked to evaluate this request:
        </p>
        <xsl:apply-templates select="*:evaluationRequest"/>
        <p>
            To answer, reply to this mail with <b>Approved</b> or <b>Rejected</b> on the first line;
            the next line may carry a message to the requester. Reply <b>Acknowledged</b> to say that
            you have seen the request and will answer later.
        </p>
        <xsl:for-each select="*:otherUsedChannel/*:url[starts-with(., 'http')]">
            <p>You can also answer on the web: <a href="{.}"><xsl:value-of select="."/></a></p>
        </xsl:for-each>
    </xsl:template>

    <xsl:template match="*:evaluationConfirmation" mode="message">
        <p>
            Thank you, your evaluation (<xsl:value-of select="*:provided/*:outcome"/>) of this request
            has been recorded.
        </p>
        <xsl:if test="normalize-space(*:provided/*:messageToRequestor)">
            <p>Your message to the requester: <xsl:value-of select="*:provided/*:messageToRequestor"/></p>
        </xsl:if>
        <xsl:apply-templates select="*:evaluationRequest"/>
    </xsl:template>

    <xsl:template match="*:acknowledgementConfirmation" mode="message">
        <p>
            Thank you, we know that you have seen this request. Please reply to the request mail with
            <b>Approved</b> or <b>Rejected</b> when you have decided.
        </p>
        <xsl:apply-templates select="*:evaluationRequest"/>
    </xsl:template>

    <xsl:template match="*:evaluatorUnassignedNotification" mode="message">
        <p>
            You are no longer asked to evaluate this request<xsl:if test="normalize-space(*:unassignment/*:reason)">:
            <xsl:value-of select="*:unassignment/*:reason"/></xsl:if>.
        </p>
        <xsl:apply-templates select="*:evaluationRequest"/>
    </xsl:template>

    <xsl:template match="*:outstandingEvaluationsReminder" mode="message">
        <p>These requests still wait for your evaluation:</p>
        <xsl:apply-templates select="*:outstandingEvaluation"/>
    </xsl:template>

    <!-- What is asked: an EvaluationRequest. -->
    <xsl:template match="*">
        <xsl:variable name="approvalRequest" select="*:approvalRequest"/>
        <table>
            <tr><td>Requested by</td><td><xsl:value-of select="$approvalRequest/*:requestedBy/*:name/(*:title, *:firstName, *:lastName)"/></td></tr>
            <tr><td>Message</td><td><xsl:value-of select="$approvalRequest/*:messageToEvaluator"/></td></tr>
            <tr><td>Request</td><td><xsl:value-of select="if (normalize-space($approvalRequest/*:businessRequest)) then normalize-space($approvalRequest/*:businessRequest) else string-join($approvalRequest/*:businessRequest//@uri, ', ')"/></td></tr>
            <tr><td>Answer by</td><td><xsl:value-of select="format-dateTime(xs:dateTime(@responseRequiredBy), '[Y0001]-[M01]-[D01] [H01]:[m01] [z]')"/></td></tr>
        </table>
    </xsl:template>
</xsl:stylesheet>
