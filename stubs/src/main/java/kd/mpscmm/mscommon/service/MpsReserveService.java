// Stand-in for the reserve service of the other app (stubs/), reached through DispatchServiceHelper: the
// available quantities of the balance rows that match every condition (field = value), summed, as JSON.
package kd.mpscmm.mscommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MpsReserveService {

    private static final String[] QTY_FIELDS = {"avbqty", "avbbaseqty", "avbqty2nd"};

    /** An unknown entity or field throws. */
    public String getInventoryAvbQty(String balanceEntity, Map<String, Object> conditions) {
        List<QFilter> filters = new ArrayList<>();
        conditions.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (String field : QTY_FIELDS) {
            sums.put(field, BigDecimal.ZERO);
        }
        for (DynamicObject row : QueryServiceHelper.query(balanceEntity, String.join(",", QTY_FIELDS), filters.toArray(new QFilter[0]))) {
            sums.replaceAll((field, sum) -> sum.add(row.getBigDecimal(field)));
        }
        return SerializationUtils.toJsonString(sums);
    }
}
