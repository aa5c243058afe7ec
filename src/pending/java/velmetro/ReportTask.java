/*
 * Task that sends one custom mediation revenue record through the owner's bridge as a single-item
 * list, then marks the owner as reported.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.ISAdQualityCustomMediationRevenue;
import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.Collections;

public final class ReportTask extends BaseTask {

    public final RevenueReporter owner;
    public final ISAdQualityCustomMediationRevenue revenue;

    public ReportTask(RevenueReporter owner, ISAdQualityCustomMediationRevenue revenue) {
        this.owner = owner;
        this.revenue = revenue;
    }

    @Override
    public final void execute() {
        this.owner.bridge.invokeMethod(StringFog.decrypt("", ""), Collections.singletonList(RevenueReporter.buildRevenueEntry(this.owner, revenue)));
        // The flag is set only after invokeMethod returns, so an exception leaves it unchanged.
        this.owner.reported = true;
    }
}
