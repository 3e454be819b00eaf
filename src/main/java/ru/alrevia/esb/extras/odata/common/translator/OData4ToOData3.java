/*
 * Turns the $filter of an OData 4 request into OData 3 filter text alone, with no select, from or
 * where around it, and gives an empty string when the request has no $filter. translateFilter
 * walks the expression tree through handleExpression. That method sends binary nodes to
 * handleBinaryExpression and handleOperand, which recurse back into it for each operand, and every
 * step appends to one shared StringBuilder. Property paths are written by the real names that the
 * ODataUtil from the constructor or setter gives. Parentheses are placed by ODataToJPQL.grouped,
 * so this translator and the JPQL one group a filter the same way.
 */
package ru.alrevia.esb.extras.odata.common.translator;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.api.uri.queryoption.FilterOption;
import org.apache.olingo.server.api.uri.queryoption.expression.Binary;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.Method;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;

import ru.alrevia.esb.extras.odata.common.util.ODataUtil;

public class OData4ToOData3 implements ODataTranslator {
    private static final Log LOG = LogFactory.getLog(OData4ToOData3.class);

    /**
     * Resolves property paths to their real names and is called for every Member node, so it has
     * to be set before translateFilter runs.
     */
    private ODataUtil oDataUtil;

    public OData4ToOData3(ODataUtil oDataUtil) {
        this.oDataUtil = oDataUtil;
    }


    @Override
    public String translateCount(UriInfo uriInfo) throws ODataApplicationException {
        return null;
    }

    @Override
    public String translateSelect(UriInfo uriInfo) throws ODataApplicationException {
        return null;
    }

    @Override
    public String translateFilter(UriInfo uriInfo) throws ODataApplicationException {
        StringBuilder stringBuilder = new StringBuilder();

        FilterOption filterOption = uriInfo.getFilterOption();
        if (filterOption != null) {
            Expression filterExpression = filterOption.getExpression();
            // A literal that its primitive type rejects is logged and reported to the client as
            // 400 Bad Request carrying the exception's message, so no partial filter text is
            // returned.
            try {
                handleExpression(uriInfo, stringBuilder, filterExpression);
            } catch (EdmPrimitiveTypeException e) {
                LOG.error(e);
                throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
            }
        }
        // Every token is written with a trailing space, so a non-empty result ends in a space.
        return stringBuilder.toString();
    }

    @Override
    public String translateUpdate(UriInfo uriInfo) throws ODataApplicationException {
        return null;
    }

    @Override
    public String translateCreate(UriInfo uriInfo, CsdlEntityType csdlEntityType, Entity entityToCreate) throws ODataApplicationException {
        return null;
    }

    @Override
    public String translateDelete(UriInfo uriInfo) throws ODataApplicationException {
        return null;
    }

    /**
     * Appends one node and, by recursion, its whole subtree. Only binary nodes, contains calls,
     * property paths and primitive literals write text; any other node adds nothing.
     */
    private void handleExpression(final UriInfo uriInfo, StringBuilder conditions, final Expression filterExpression) throws EdmPrimitiveTypeException {
        if (filterExpression instanceof Binary) {
            handleBinaryExpression(uriInfo, conditions, filterExpression);
        } else if (filterExpression instanceof org.apache.olingo.server.api.uri.queryoption.expression.Method) {
            if (MethodKind.CONTAINS.equals(((Method) filterExpression).getMethod())) {
                // OData 3 writes contains(Name,'x') as substringof('x', Name)
                conditions.append("substringof(");
                // Parameter 1 is the searched-for text and parameter 0 is the property, so they
                // are written in reverse order: contains(Name,'ab') comes out as substringof('ab'
                // , Name ) .
                handleExpression(uriInfo, conditions, ((Method) filterExpression).getParameters().get(1));
                conditions.append(", ");
                handleExpression(uriInfo, conditions, ((Method) filterExpression).getParameters().get(0));
                conditions.append(") ");
            }
        } else if (filterExpression instanceof Member) {
            UriInfoResource resourcePath = ((Member) filterExpression).getResourcePath();
            // Unlike ODataToJPQL, this prefixes no alias, because an OData 3 filter names
            // properties directly.
            conditions.append(oDataUtil.uriInfoResourceToRealName(resourcePath)).append(" ");
        } else if (filterExpression instanceof Literal) {
            EdmType edmType = ((Literal) filterExpression).getType();
            if (EdmTypeKind.PRIMITIVE.equals(edmType.getKind())) {
                // The literal's URI text is copied as it stands, so OData quoting such as
                // 'O''Brien' passes through unchanged; a non-primitive literal writes nothing.
                conditions.append(((Literal) filterExpression).getText()).append(" ");
            }
        }
    }

    /**
     * Writes the left operand, then the operator, then the right operand; each operand decides its
     * own parentheses by comparing itself with this node's operator.
     */
    protected void handleBinaryExpression(final UriInfo uriInfo, StringBuilder conditions, final Expression filterExpression) throws EdmPrimitiveTypeException {
        Binary binary = (Binary) filterExpression;
        handleOperand(uriInfo, conditions, binary, binary.getLeftOperand(), false);
        conditions.append(handleOperator(binary.getOperator()));
        handleOperand(uriInfo, conditions, binary, binary.getRightOperand(), true);
    }

    // An operand that binds looser than its operator (an "or" under an "and"), or as loose on the
    // right, was grouped in the $filter and keeps its parentheses.
    private void handleOperand(final UriInfo uriInfo, StringBuilder conditions, Binary parent, Expression operand, boolean right) throws EdmPrimitiveTypeException {
        // Example: in (A or B) and C the left "or" ranks below "and", so it is written as (A or B)
        // ; in (A and B) and C the left "and" ranks equal, so it stays bare.
        boolean group = ODataToJPQL.grouped(parent, operand, right);
        if (group)
            conditions.append("(");
        handleExpression(uriInfo, conditions, operand);
        if (group)
            conditions.append(") ");
    }

    private String handleOperator(final BinaryOperatorKind operator) {
        // Writes the operator by its enum toString form plus a space, with no mapping table like
        // the one ODataToJPQL uses.
        return operator.toString() + " ";
    }

    public ODataUtil getoDataUtil() {
        return oDataUtil;
    }

    public void setoDataUtil(final ODataUtil oDataUtil) {
        this.oDataUtil = oDataUtil;
    }
}
