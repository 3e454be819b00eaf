/*
 * Turns an OData 4 request into a JPQL query of the form select … from <entity set> e [where …]
 * [order by …], with the entity always aliased as e. translate builds the clauses in that order: a
 * count or field list, the real entity-set name from ODataUtil, the $filter tree walked by
 * handleExpression, handleBinaryExpression and handleOperand, and then translateOrderBy. Operators
 * are looked up in operatorMapping, and literals are decoded by their primitive type and quoted
 * again. Parentheses follow the precedence table in grouped, which OData4ToOData3 also uses. The
 * protected steps are the points that ODataToSQL overrides to produce native SQL.
 */
package ru.alrevia.esb.extras.odata.common.translator;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriInfoResource;
import org.apache.olingo.server.api.uri.queryoption.FilterOption;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;
import org.apache.olingo.server.api.uri.queryoption.OrderByOption;
import org.apache.olingo.server.api.uri.queryoption.SelectItem;
import org.apache.olingo.server.api.uri.queryoption.SelectOption;
import org.apache.olingo.server.api.uri.queryoption.expression.Binary;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.Method;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;

import ru.alrevia.esb.extras.odata.common.util.ODataUtil;

public class ODataToJPQL implements ODataTranslator {
    private static final Log LOG = LogFactory.getLog(ODataToJPQL.class);

    private ODataUtil oDataUtil;
    /**
     * JPQL spelling of each OData binary operator, each with a trailing space so that tokens stay
     * separated. Eight kinds are mapped, filled once in the constructor.
     */
    private Map<BinaryOperatorKind, String> operatorMapping = new HashMap<>();

    public ODataToJPQL(ODataUtil oDataUtil) {
        this.oDataUtil = oDataUtil;
        operatorMapping.put(BinaryOperatorKind.AND, "and ");
        operatorMapping.put(BinaryOperatorKind.OR, "or ");
        operatorMapping.put(BinaryOperatorKind.EQ, "= ");
        operatorMapping.put(BinaryOperatorKind.NE, "<> ");
        operatorMapping.put(BinaryOperatorKind.GE, ">= ");
        operatorMapping.put(BinaryOperatorKind.GT, "> ");
        operatorMapping.put(BinaryOperatorKind.LE, "<= ");
        operatorMapping.put(BinaryOperatorKind.LT, "< ");
    }

    @Override
    public String translateCount(UriInfo uriInfo) throws ODataApplicationException {
        return translate(uriInfo, true);
    }

    @Override
    public String translateSelect(UriInfo uriInfo) throws ODataApplicationException {
        return translate(uriInfo, false);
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

    @Override
    public String translateFilter(UriInfo uriInfo) throws ODataApplicationException {
        // Gives the same full select query as translateSelect, not a where fragment alone.
        return translate(uriInfo, false);
    }

    /**
     * Example: Customers?$filter=Age gt 30&$orderby=Name, with the real names equal to the OData
     * ones, gives select e from Customers e where e.Age > '30' order by e.Name asc .
     */
    protected String translate(UriInfo uriInfo, boolean count) throws ODataApplicationException {
        String entityAlias = "e";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select ");
        if (count) {
            countPart(entityAlias, stringBuilder);
        } else {
            selectFieldPart(uriInfo, entityAlias, stringBuilder);
        }
        stringBuilder.append("from ");
        stringBuilder.append(oDataUtil.edmEntitySetToRealName(uriInfo)).append(" ");
        stringBuilder.append(entityAlias).append(" ");

        FilterOption filterOption = uriInfo.getFilterOption();
        if (filterOption != null) {
            stringBuilder.append("where ");
            Expression filterExpression = filterOption.getExpression();
            try {
                handleExpression(uriInfo, stringBuilder, entityAlias, filterExpression);
            } catch (EdmPrimitiveTypeException e) {
                LOG.error(e);
            }
        }

        // The order-by clause is written last, after where; its 400 error for a bad sort field
        // passes up to the caller.
        translateOrderBy(uriInfo, stringBuilder, entityAlias);
        if(LOG.isDebugEnabled()){
            LOG.debug("Result jpql query: " + stringBuilder);
        }
        return stringBuilder.toString();
    }

    /**
     * Each $orderby item becomes alias.column asc or desc. Items are separated by commas and a
     * space follows the last one, so $orderby=Name desc,Id gives order by e.Name desc, e.Id asc .
     */
    protected void translateOrderBy(UriInfo uriInfo, StringBuilder stringBuilder, String entityAlias) throws ODataApplicationException {
        OrderByOption orderByOption = uriInfo.getOrderByOption();
        if (orderByOption != null) {
            stringBuilder.append("order by ");
            List<OrderByItem> orderItemList = orderByOption.getOrders();

            for (int i = 0; i < orderItemList.size(); i++) {
                OrderByItem orderByItem = orderItemList.get(i);
                String fieldName = orderByFieldName(orderByItem);
                // An item that is not a plain property path is rejected with 400 Bad Request, and
                // the query built so far is dropped with the exception.
                if (fieldName == null) {
                    throw new ODataApplicationException("Wrong sorting field", HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
                } else {
                    stringBuilder.append(entityAlias).append(".").append(fieldName).append(" ")
                            .append(orderByItem.isDescending() ?  "desc" : "asc");
                }
                stringBuilder.append((i + 1) != orderItemList.size() ? ", " : " ");
            }

        }
    }

    /**
     * Without $select the whole entity is selected through its alias. With it, each selected path
     * becomes alias.realName, comma-joined, so $select=Name,City gives e.Name, e.City .
     */
    protected void selectFieldPart(UriInfo uriInfo, String entityAlias, StringBuilder stringBuilder) {
        SelectOption selectOption = uriInfo.getSelectOption();
        if (selectOption != null) {
            List<SelectItem> selectItems = selectOption.getSelectItems();
            String fields = selectItems.stream().map(prop -> entityAlias + "." + getoDataUtil().uriInfoResourceToRealName(prop.getResourcePath()))
                    .collect(Collectors.joining(", "));
            stringBuilder.append(fields).append(" ");
        } else {
            stringBuilder.append(entityAlias).append(" ");
        }
    }

    protected void countPart(String entityAlias, StringBuilder stringBuilder) {
        // JPQL counts the alias itself, as count(e) ; ODataToSQL replaces this step.
        stringBuilder.append("count(").append(entityAlias).append(") ");
    }

    /**
     * Recursive writer for one filter node. Binary nodes recurse through handleBinaryExpression,
     * and contains calls, property paths and primitive literals write their text directly; any
     * other node adds nothing.
     */
    protected void handleExpression(final UriInfo uriInfo, StringBuilder conditions, String entityAlias, final Expression filterExpression) throws EdmPrimitiveTypeException {
        if (filterExpression instanceof Binary) {
            handleBinaryExpression(uriInfo, conditions, entityAlias, filterExpression);
        } else if (filterExpression instanceof org.apache.olingo.server.api.uri.queryoption.expression.Method) {
            if (MethodKind.CONTAINS.equals(((Method) filterExpression).getMethod())) {
                // contains(Name,'ab') becomes e.Name like concat('%', 'ab' , '%') : parameter 0 is
                // the property, and parameter 1, the searched text, is wrapped in wildcards inside
                // JPQL's concat.
                List<Expression> parameters = ((Method) filterExpression).getParameters();
                handleExpression(uriInfo, conditions, entityAlias, parameters.get(0));
                conditions.append("like concat('%', ");
                handleExpression(uriInfo, conditions, entityAlias, parameters.get(1));
                conditions.append(", '%') ");
            }
        } else if (filterExpression instanceof Member) {
            UriInfoResource resourcePath = ((Member) filterExpression).getResourcePath();
            // Every property reference is qualified with the alias, which has to match the alias
            // that translate writes after the entity-set name.
            conditions.append(entityAlias).append(".").append(oDataUtil.uriInfoResourceToRealName(resourcePath)).append(" ");
        } else if (filterExpression instanceof Literal) {
            EdmType edmType = ((Literal) filterExpression).getType();
            if (EdmTypeKind.PRIMITIVE.equals(edmType.getKind())) {
                preparePrimitive(conditions, edmType, filterExpression);
            }
        }
    }

    protected void preparePrimitive(StringBuilder conditions, EdmType edmType, Expression filterExpression) throws EdmPrimitiveTypeException {
        // single quotes inside the literal are doubled so the value cannot leave the quoted string
        String value = String.valueOf(((EdmPrimitiveType) edmType).fromUriLiteral(((Literal) filterExpression).getText()));
        conditions.append("\'").append(value.replace("'", "''")).append("\'").append(" ");
    }

    protected void handleBinaryExpression(final UriInfo uriInfo, StringBuilder conditions, String entityAlias, final Expression filterExpression) throws EdmPrimitiveTypeException {
        Binary binary = (Binary) filterExpression;
        handleOperand(uriInfo, conditions, entityAlias, binary, binary.getLeftOperand(), false);
        // handleOperator yields the mapped JPQL token; for example, EQ becomes = and NE becomes <>
        // .
        conditions.append(handleOperator(binary.getOperator()));
        handleOperand(uriInfo, conditions, entityAlias, binary, binary.getRightOperand(), true);
    }

    // An operand that binds looser than its operator (an "or" under an "and"), or as loose on the
    // right, was grouped in the $filter and keeps its parentheses.
    private void handleOperand(final UriInfo uriInfo, StringBuilder conditions, String entityAlias, Binary parent, Expression operand, boolean right) throws EdmPrimitiveTypeException {
        // For A and (B or C), the right "or" ranks 1 against the parent's 2, so it is written
        // inside ( and ) .
        boolean group = grouped(parent, operand, right);
        if (group)
            conditions.append("( ");
        handleExpression(uriInfo, conditions, entityAlias, operand);
        if (group)
            conditions.append(") ");
    }

    // Only a property path names a column; any other $orderby expression gives null.
    protected String orderByFieldName(OrderByItem orderByItem) {
        return orderByItem.getExpression() instanceof Member
                ? oDataUtil.uriInfoResourceToRealName(((Member) orderByItem.getExpression()).getResourcePath())
                : null;
    }

    /**
     * Decides whether an operand needs parentheses to keep the tree's meaning. Only a binary
     * operand can need them: a left one when it binds strictly looser than its parent, a right one
     * when it binds looser or equally, because these operators group left to right. Example: A and
     * (B and C) keeps its parentheses, while (A and B) and C is written bare.
     */
    static boolean grouped(Binary parent, Expression operand, boolean right) {
        return operand instanceof Binary && (right
                ? precedence(((Binary) operand).getOperator()) <= precedence(parent.getOperator())
                : precedence(((Binary) operand).getOperator()) < precedence(parent.getOperator()));
    }

    private static int precedence(BinaryOperatorKind operator) {
        // A higher number binds tighter: or is 1, and is 2, additive operators are 4,
        // multiplicative ones are 5, and every comparison or other operator not listed is 3.
        switch (operator) {
            case OR: return 1;
            case AND: return 2;
            case ADD: case SUB: return 4;
            case MUL: case DIV: case MOD: return 5;
            default: return 3;
        }
    }

    protected String handleOperator(final BinaryOperatorKind operator) {
        return operatorMapping.get(operator);
    }

    public ODataUtil getoDataUtil() {
        return oDataUtil;
    }

    public void setoDataUtil(final ODataUtil oDataUtil) {
        this.oDataUtil = oDataUtil;
    }
}
