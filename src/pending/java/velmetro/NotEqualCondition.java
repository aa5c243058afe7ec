/*
 * Not-equal comparison. Numbers match when compareTo is nonzero, strings when equals is false, and
 * other values when they are different references.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.StringFog;

public final class NotEqualCondition extends ComparisonCondition {

    @Override
    public final boolean matchesObjects(Object leftObj, Object rightObj) {
        // Compares identity, so two distinct but equal non-string objects count as not equal.
        return leftObj != rightObj;
    }

    @Override
    public final boolean matchesStrings(String leftStr, String rightStr) {
        return !leftStr.equals(rightStr);
    }

    @Override
    public final boolean matchesCompareResult(int result) {
        return result != 0;
    }

    @Override
    public final String getOperatorName() {
        return StringFog.decrypt("", "");
    }

    public NotEqualCondition(Expression left, Expression right) {
        super(left, right);
    }
}
