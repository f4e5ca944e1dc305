// Stand-in for the host platform's API (kd.bos): exchange rates read from the stand-in rate entity bd_exrate.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /**
     * The rate of one source-currency unit in the target currency, from the row of the rate table
     * with the latest effective date not after the given date; null when there is none.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId,
        Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("sourcecurrency", "=", sourceCurrencyId)
            .and("targetcurrency", "=", targetCurrencyId);
        BigDecimal rate = null;
        Date latest = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate", "rate,effectdate", filter.toArray())) {
            Date effect = row.getDate("effectdate");
            if (!effect.after(date) && (latest == null || effect.after(latest))) {
                latest = effect;
                rate = row.getBigDecimal("rate");
            }
        }
        return rate;
    }
}
