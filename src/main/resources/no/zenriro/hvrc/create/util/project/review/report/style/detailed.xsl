<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8" indent="yes"/>
<xsl:key name="status" match="statuslabels/status" use="@id"/>
<xsl:key name="guideline" match="guidelines/guideline" use="@id"/>
<xsl:template name="meta">
<table>
<tr><th>Project:</th><td><xsl:value-of select="/review/head/meta[@name='project']/@content"/></td></tr>
<tr><th>Layout:</th><td><xsl:value-of select="/review/head/meta[@name='layout']/@content"/></td></tr>
<tr><th>Reviewer:</th><td><xsl:value-of select="/review/head/meta[@name='reviewer']/@content"/></td></tr>
<tr><th>Created:</th><td><xsl:value-of select="/review/head/meta[@name='datecreated']/@content"/></td></tr>
<tr><th>Last modified:</th><td><xsl:value-of select="/review/head/meta[@name='datemodified']/@content"/></td></tr>
</table>
</xsl:template>
<xsl:template match="/">
<html><head><title>Guideline Details Report</title></head><body>
<h1>Guideline Details Report: <xsl:value-of select="/review/guidelineset/title"/></h1>
<xsl:call-template name="meta"/>
<xsl:for-each select="/review/guidelineset/annotations/annotation">
<h3><xsl:value-of select="key('guideline', @guideline)"/></h3>
<p><b>Status: </b><xsl:value-of select="key('status', @status)"/></p>
<p><xsl:value-of select="notes"/></p>
</xsl:for-each>
</body></html>
</xsl:template>
</xsl:stylesheet>
