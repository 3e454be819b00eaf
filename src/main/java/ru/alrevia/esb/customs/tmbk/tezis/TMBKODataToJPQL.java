/*
 * Specializes the generic OData-to-JPQL translator so that a filter comparison on the custom_id
 * property is rewritten from a template instead of being translated directly. Each binary filter
 * node first goes to changeCustomId. If that reports the node as handled, the parent's translation
 * is skipped; otherwise the parent handles it as usual. The template is the property mapping's
 * internal name, filled with the entity alias and the compared value, then appended to the shared
 * conditions builder.
 */
package ru.alrevia.esb.customs.tmbk.tezis;

import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.expression.Binary;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;

import ru.alrevia.esb.extras.odata.common.translator.ODataToJPQL;
import ru.alrevia.esb.extras.odata.common.util.ODataUtil;

public class TMBKODataToJPQL extends ODataToJPQL {

	private static final Log LOG = LogFactory.getLog(TMBKODataToJPQL.class); 
	
	private static final String AND_OPERATOR = "and ";
	private static final String OR_OPERATOR = "or ";

    public TMBKODataToJPQL(ODataUtil oDataUtil) {
        super(oDataUtil);
    }

	@Override
	protected void handleBinaryExpression(UriInfo uriInfo, StringBuilder conditions, 
			String entityAlias, Expression filterExpression) throws EdmPrimitiveTypeException {
		// A true result means the node was consumed here, so the parent must not translate it a
		// second time.
		if (!changeCustomId(uriInfo, conditions, entityAlias, filterExpression)) 
			super.handleBinaryExpression(uriInfo, conditions, entityAlias, filterExpression);
	}
	
	
    /**
     * Returns true only for a binary node whose left side is a member whose first path segment is
     * the primitive property custom_id; any other node returns false and leaves conditions
     * untouched.
     */
    protected boolean changeCustomId(UriInfo uriInfo, StringBuilder conditions, String entityAlias, 
    		Expression filterExpression) {
    	if (filterExpression instanceof Binary && 
    			((Binary)filterExpression).getLeftOperand() instanceof Member) {
    		Binary binaryExpression = (Binary)filterExpression;
    		Member member = (Member) binaryExpression.getLeftOperand();
    		UriInfoResource resourcePath = member.getResourcePath();
            UriResource uriResource = resourcePath.getUriResourceParts().get(0);
            if (uriResource instanceof UriResourcePrimitiveProperty) {
                EdmProperty edmProperty = 
                		((UriResourcePrimitiveProperty) uriResource).getProperty();
                if ("custom_id".equals(edmProperty.getName())) {
                	if (edmProperty.getMapping()==null) {
                		return true;
                	} else {
                		String internalName = edmProperty.getMapping().getInternalName();
                		// The right operand is cast to Literal, so custom_id must be compared with
                		// a literal value.
                		setCustomId(uriInfo, conditions, (Literal) binaryExpression.getRightOperand(), internalName, entityAlias);
                		return true;
                	}
                }
            }
    	}
    	return false;
    }
    
    protected void setCustomId(UriInfo uriInfo, StringBuilder conditions, 
    		Literal literal, String internalName, String entityAlias) {
    	// Every single quote is removed, so the OData string literal 'A17' becomes A17.
    	String customId = literal.getText().replace("'", "");
        String customIdCondition = null;
        // the mapping's internal name is a condition template with [entityAlias] and [contractor_id] placeholders
        customIdCondition = internalName.replaceAll("\\[entityAlias\\]", Matcher.quoteReplacement(entityAlias));
        // quoteReplacement makes any $ or backslash in the value be inserted literally rather than
        // read as a group reference.
        customIdCondition = customIdCondition.replaceAll("\\[contractor_id\\]", Matcher.quoteReplacement(customId));
        // The trailing space keeps the next appended fragment from running into this one.
        conditions.append(customIdCondition).append(" ");
        
        if (LOG.isDebugEnabled()) LOG.debug("Conditions with customID query " +conditions.toString());
    }

	
}
