/*
 * Checks the batch service that creates, submits and audits sale-out bills from a JSON request of
 * billid plus a datastr list. For each bill number it reports either "true" or an error text.
 * Bills that fail at any step are not left in the store, and the overall result is successful only
 * when every bill passed.
 */
package kd.scmc.im.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.host.ApiHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InvProductInBatchApiServiceTest {

    /**
     * Parses the request JSON into a LinkedHashMap and hands it to doCustomService as the
     * parameter map.
     */
    private static ApiResult call(String json) throws Exception {
        return new InvProductInBatchApiService().doCustomService(
                new ObjectMapper().readValue(json, new TypeReference<LinkedHashMap<String, Object>>() { }));
    }

    private static DynamicObject bill(String billno) {
        return BusinessDataServiceHelper.loadSingle("im_saloutbill", "id,billstatus", new QFilter("billno", "=", billno).toArray());
    }

    @Test
    void auditsGoodBillsAndRollsBackThoseThatFailSubmitOrAudit() throws Exception {
        // Base data that the request refers to by number; the operator is sent as "Op 601", which
        // matches the seeded operatorname rather than its number.
        ApiHost.loadSeed("""
            {"bos_org": [{"id": 601, "number": "ORG601"}], "bd_customer": [{"id": 601, "number": "C601"}],
             "bd_operator": [{"id": 601, "number": "OP601", "operatorname": "Op 601"}],
             "bd_material": [{"id": 601, "number": "M601"}],
             "bd_materialinventoryinfo": [{"id": 601, "number": "MI601", "masterid": 601}]}
            """);
        // Five bills, each with one thing wrong except the first: B602 has no operator, B603 no
        // customer, B604 an unknown customer and no org, B605 a non-numeric qty.
        ApiResult result = call("""
            {"billid": "im_saloutbill", "datastr": [
              {"billno": "B601", "org": {"number": "ORG601"}, "customer": {"number": "C601"},
               "operator": {"number": "Op 601"}, "billentry": [{"material": {"number": "M601"}, "qty": 3}]},
              {"billno": "B602", "org": {"number": "ORG601"}, "customer": {"number": "C601"}},
              {"billno": "B603", "org": {"number": "ORG601"}},
              {"billno": "B604", "customer": {"number": "NONE"}},
              {"billno": "B605", "org": {"number": "ORG601"}, "customer": {"number": "C601"},
               "operator": {"number": "Op 601"}, "billentry": [{"material": {"number": "M601"}, "qty": "x"}]}]}
            """);
        // One failed bill is enough to make the whole call unsuccessful.
        assertFalse(result.getSuccess());
        Map<?, ?> data = (Map<?, ?>) result.getData();
        assertEquals("true", data.get("B601"));
        assertEquals("“operator”不能为空。", data.get("B602"));
        assertEquals("“customer”不能为空。", data.get("B603"));
        assertTrue(data.get("B604").toString().contains("NONE"));
        // For the bad qty the test only requires the message to mention FQTY.
        assertTrue(data.get("B605").toString().contains("FQTY"), data.get("B605").toString());
        // B601 ends in billstatus C, and its entry material is bd_material id 601, looked up from
        // number M601.
        DynamicObject audited = bill("B601");
        assertEquals("C", audited.getString("billstatus"));
        assertEquals(601L, ((DynamicObjectCollection) audited.get("billentry")).get(0).getLong("material"));
        // The bills that failed are absent from im_saloutbill afterwards.
        assertNull(bill("B602"));
        assertNull(bill("B603"));
        assertNull(bill("B604"));
    }

    @Test
    void refusesMissingBillIdAndExistingNumbers() throws Exception {
        // Without billid the call is refused with code 030.
        assertEquals("030", call("{\"datastr\": []}").getErrorCode());
        // A stored bill B611 makes a new bill with the same number fail with 编码已存在 and errorCode
        // fail.
        ApiHost.loadSeed("{\"im_saloutbill\": [{\"id\": 611, \"billno\": \"B611\", \"billstatus\": \"C\"}]}");
        ApiResult result = call("{\"billid\": \"im_saloutbill\", \"datastr\": [{\"billno\": \"B611\"}]}");
        assertEquals("fail", result.getErrorCode());
        assertEquals("编码已存在", ((Map<?, ?>) result.getData()).get("B611"));
    }

    @Test
    void answersSuccessWhenEveryBillIsAudited() throws Exception {
        // This operator row has only an operatorname, so finding "Op 621" has to go through that
        // field.
        ApiHost.loadSeed("{\"bd_customer\": [{\"id\": 621, \"number\": \"C621\"}], \"bd_operator\": [{\"id\": 621, \"operatorname\": \"Op 621\"}]}");
        ApiResult result = call("""
            {"billid": "im_saloutbill", "datastr": [{"billno": "B621", "customer": {"number": "C621"},
              "operator": {"number": "Op 621"}}]}
            """);
        // When every bill passes, success is true, errorCode is success and the data holds "true"
        // for each bill number.
        assertTrue(result.getSuccess());
        assertEquals("success", result.getErrorCode());
        assertEquals(Map.of("B621", "true"), result.getData());
    }
}
