/*
 * Checks that pushing a delivery notice to a sale-out bill creates the bill once and copies the
 * customer, material master and quantity onto it. It also checks that a repeat call with the same
 * arguments returns the same result object instead of pushing again, and that an unknown notice
 * fails. Data is seeded through ApiHost.loadSeed and read back through BusinessDataServiceHelper.
 */
package kd.scmc.im.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.host.ApiHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DeliverNoticeBotpApiServiceTest {

    @Test
    void pushesEachNoticeOnceForAUniqueKey() throws Exception {
        ApiHost.loadSeed("""
            {"bd_material": [{"id": 301, "number": "M301"}],
             "bd_materialinventoryinfo": [{"id": 301, "number": "M301", "masterid": 301}],
             "sm_delivernotice": [{"id": 301, "billno": "DN301", "org": 301, "customer": 301,
               "billentry": [{"material": 301, "qty": 4}]}]}
            """);
        Map<String, Object> params = Map.of("billnos", List.of("DN301"));
        CustomApiResult<String> result = new DeliverNoticeBotpApiService().deliverNoticePushSaleOut("u301", "b", params);
        assertTrue(result.isStatus(), result.getMessage());
        // The data is a JSON map from each delivery notice number to the number of the sale-out
        // bill pushed from it.
        String billno = (String) new ObjectMapper().readValue(result.getData(), Map.class).get("DN301");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("im_saloutbill", "id",
                new QFilter("billno", "=", billno).toArray());
        // The new bill's values trace back to the notice: customer 301, entry material master 301
        // and qty 4.
        assertEquals(301L, bill.getLong("customer"));
        DynamicObject row = ((DynamicObjectCollection) bill.get("billentry")).get(0);
        assertEquals(301L, row.getLong("materialmasterid"));
        assertEquals(4, row.getBigDecimal("qty").intValue());

        // Same user, key and params give back the very same result object, and the count below
        // shows no second bill was made.
        assertSame(result, new DeliverNoticeBotpApiService().deliverNoticePushSaleOut("u301", "b", params));
        assertEquals(1, BusinessDataServiceHelper.load("im_saloutbill", "id", new QFilter("customer", "=", 301L).toArray()).length);
        // A different user with an unknown notice number gets a failed result rather than an empty
        // success.
        assertFalse(new DeliverNoticeBotpApiService().deliverNoticePushSaleOut("u302", "b",
                Map.of("billnos", List.of("NONE"))).isStatus());
    }
}
