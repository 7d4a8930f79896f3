/*
 * Looks up exchange rates and loads currencies from base data.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 汇率、币种查询
 */
public class RateHelper {

    /**
     * 源币折目标币的汇率：取汇率表（为空时不限汇率表）中生效日期不晚于 date 的最新汇率；
     * 同币种为 1，未维护时返回 null
     */
    public static BigDecimal getMdTate(DynamicObject forexquote, DynamicObject srcCurrency, DynamicObject tgtCurrency,
                                       long orgId, Date date) {
        // Equal currency ids return 1 without a query.
        if (srcCurrency.getLong("id") == tgtCurrency.getLong("id")) {
            return BigDecimal.ONE;
        }
        // Only rates effective on or before date qualify; a given rate table narrows them further.
        QFilter filter = new QFilter("orgcur", "=", srcCurrency.getLong("id"))
                .and("cur", "=", tgtCurrency.getLong("id"))
                .and("effectdate", "<=", date);
        if (forexquote != null) {
            filter.and("exctable", "=", forexquote.getLong("id"));
        }
        // Sorting by effectdate descending with a limit of one picks the latest qualifying rate.
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval,effectdate",
                filter.toArray(), "effectdate desc", 1);
        // When no rate qualifies the result is null, so callers must handle a missing rate.
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }

    public static DynamicObject getCurrency(Long currencyId) {
        return TmcDataServiceHelper.loadSingle(currencyId, "bd_currency");
    }
}
