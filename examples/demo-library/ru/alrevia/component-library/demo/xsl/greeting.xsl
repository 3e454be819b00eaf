<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="greeting" select="'Hello'"/>
  <xsl:template match="/name"><greeting><xsl:value-of select="concat($greeting, ', ', upper-case(.))"/></greeting></xsl:template>
</xsl:stylesheet>
