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
<html><head><title>Summary Overview Report</title></head><body>
<h1>Summary Overview Report: <xsl:value-of select="/review/guidelineset/title"/></h1>
<xsl:call-template name="meta"/>
<table border="1" cellpadding="3">
<tr><th>Guideline</th><th>Status</th></tr>
<xsl:for-each select="/review/guidelineset/annotations/annotation">
<tr><td><xsl:value-of select="key('guideline', @guideline)"/></td><td><xsl:value-of select="key('status', @status)"/></td></tr>
</xsl:for-each>
</table>
</body></html>
</xsl:template>
</xsl:stylesheet>
