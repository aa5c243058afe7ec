/*
 * Base for binary comparisons. It resolves both operands and compares them as BigDecimal values
 * parsed from their text. If that fails, it falls back to string or object comparison, and
 * subclasses decide which outcome counts as a match.
 */
package velmetro;

import java.math.BigDecimal;

public abstract class ComparisonCondition extends BinaryExpression {

    @Override
    public final ResultValue evaluate(ExecutionContext call, Scope context) {
        Object leftValue = this.left.resolve(call, context).value;
        Object rightValue = this.right.resolve(call, context).value;
        try {
            // Scale is ignored, so "1.0" against "1" gives 0. A null operand throws in toString
            // and reaches the fallback.
            return new ResultValue(matchesCompareResult(new BigDecimal(leftValue.toString()).compareTo(new BigDecimal(rightValue.toString()))));
        } catch (Exception e) {
            // Non-numeric operands: compare as strings or by identity.
            if ((leftValue instanceof String) && (rightValue instanceof String)) {
                return new ResultValue(matchesStrings((String) leftValue, (String) rightValue));
            }
            // Mixed types, nulls, and other values that cannot be parsed as numbers end up here.
            return new ResultValue(matchesObjects(leftValue, rightValue));
        }
    }

    public abstract boolean matchesCompareResult(int compareTo);

    public abstract boolean matchesObjects(Object leftObj, Object rightObj);

    public abstract boolean matchesStrings(String leftStr, String rightStr);

    public ComparisonCondition(Expression leftCondition, Expression rightCondition) {
        super(leftCondition, rightCondition);
    }
}
