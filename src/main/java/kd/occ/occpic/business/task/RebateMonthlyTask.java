/*
 * A scheduled task whose each run creates a new RebateMonthlyHelper and calls saveRebateMonthly,
 * ignoring the request context and parameters.
 */
package kd.occ.occpic.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.occ.occpic.business.helper.RebateMonthlyHelper;

public class RebateMonthlyTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        new RebateMonthlyHelper().saveRebateMonthly();
    }
}
