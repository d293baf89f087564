<?xml version="1.0" encoding="UTF-8"?>
<!-- The evaluation page: an EvaluateRequest as one HTML page showing what is asked, with a form that
     posts the evaluator's answer (evaluation, messageToRequestor, constraints) to respondPostUrl. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
        xmlns:evaluator="http://www.company.example/approval/evaluation/evaluator"
        xmlns:evaluation="http://www.dortanex.com/approval/evaluation"
        xmlns:approval="http://www.dortanex.com/approval" xmlns:contact="http://www.dortanex.com/approval/contact"
        exclude-result-prefixes="xs xsi evaluator evaluation approval contact">

    <xsl:output method="html" version="5.0" encoding="UTF-8" indent="yes"/>

    <!-- Where the form posts to: the page's own address. -->
    <xsl:param name="respondPostUrl"/>

    <xsl:template match="/evaluator:evaluateRequest">
        <xsl:variable name="request" select="evaluator:evaluationRequest"/>
        <xsl:variable name="approval" select="$request/evaluation:approvalRequest"/>
        <html>
            <head>
                <title>Approval request</title>
                <link rel="stylesheet" type="text/css" href="css/evaluation.css"/>
            </head>
            <body>
                <h1>Approval request</h1>
                <dl>
                    <dt>Requested by</dt>
                    <dd>
                        <xsl:value-of select="$approval/approval:requestedBy/contact:name/(contact:title, contact:firstName, contact:lastName)"/>
                        <xsl:for-each select="$approval/approval:requestedBy/contact:contact/contact:url">
                            <xsl:value-of select="concat(' (', ., ')')"/>
                        </xsl:for-each>
                    </dd>
                    <dt>Message</dt>
                    <dd><xsl:value-of select="$approval/approval:messageToEvaluator"/></dd>
                    <dt>Business request</dt>
                    <dd>
                        <xsl:for-each select="$approval/approval:businessRequest">
                            <xsl:choose>
                                <xsl:when test="*"><ul><xsl:apply-templates select="*" mode="business"/></ul></xsl:when>
                                <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
                            </xsl:choose>
                        </xsl:for-each>
                    </dd>
                    <dt>Please answer by</dt>
                    <dd><xsl:value-of select="format-dateTime(xs:dateTime($request/@responseRequiredBy), '[D] [MNn] [Y], [H01]:[m01] [Z]')"/></dd>
                </dl>
                <form method="post" action="{$respondPostUrl}">
                    <p>
                        <label><input type="radio" name="evaluation" value="Approved" required="required"/> Approve</label>
                        <label><input type="radio" name="evaluation" value="Rejected"/> Reject</label>
                    </p>
                    <p>
                        <label for="messageToRequestor">Message to the requester</label>
                        <textarea id="messageToRequestor" name="messageToRequestor" rows="3"></textarea>
                    </p>
                    <p>
                        <label for="constraints">Constraints (optional), for example
                            <code>[{"target": "service uri", "type": "MaxCost", "value": 1500.00, "enforce": true}]</code></label>
                        <textarea id="constraints" name="constraints" rows="3"></textarea>
                    </p>
                    <p><input type="submit" value="Submit evaluation"/></p>
                </form>
            </body>
        </html>
    </xsl:template>

    <!-- Any business request: each element by name, with its attributes and text, nested. -->
    <xsl:template match="*" mode="business">
        <li>
            <xsl:value-of select="local-name()"/>
            <xsl:for-each select="@* except @xsi:*">
                <xsl:value-of select="concat(' ', local-name(), '=', .)"/>
            </xsl:for-each>
            <xsl:if test="text()[normalize-space()]">
                <xsl:value-of select="concat(': ', normalize-space(string-join(text(), ' ')))"/>
            </xsl:if>
            <xsl:if test="*"><ul><xsl:apply-templates select="*" mode="business"/></ul></xsl:if>
        </li>
    </xsl:template>
</xsl:stylesheet>
