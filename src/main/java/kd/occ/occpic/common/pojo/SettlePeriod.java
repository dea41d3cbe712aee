/*
 * Immutable settlement period with start and end dates, a name and a 1-based index.
 * getFormatString renders both dates as yyyyMMdd joined by "#".
 */
package kd.occ.occpic.common.pojo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 结算区间
 */
public class SettlePeriod {

    private final Date startDate;
    private final Date endDate;
    private final String name;
    private final int index;

    public SettlePeriod(Date startDate, Date endDate, String name, int index) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.name = name;
        this.index = index;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getName() {
        return name;
    }

    /** 序号，从1开始 */
    public int getIndex() {
        return index;
    }

    /** yyyyMMdd#yyyyMMdd */
    public String getFormatString() {
        // A new formatter is created on each call and formats in the default zone; a third quarter
        // gives, for example, "YYYY0701#YYYY0930".
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return format.format(startDate) + "#" + format.format(endDate);
    }
}
