/*
 * Checks that the available-quantity service sums avbqty, avbbaseqty and avbqty2nd over every
 * balance that matches the filter map, and that an unknown field or entity comes back as error
 * code 999.
 */
package kd.scmc.im.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.host.ApiHost;

class InventoryAvbQtyServiceTest {

    @Test
    void sumsTheMatchingBalancesAndReportsServiceErrors() throws Exception {
        ApiHost.loadSeed("""
            {"im_inv_realbalance": [
              {"id": 201, "org": 201, "material": 201, "avbqty": 7, "avbbaseqty": 7, "avbqty2nd": 1.5},
              {"id": 202, "org": 201, "material": 201, "avbqty": 3, "avbbaseqty": 6},
              {"id": 203, "org": 201, "material": 202, "avbqty": 100}]}
            """);
        CustomApiResult<String> result = new InventoryAvbQtyService().getInventoryAvbQty("im_inv_realbalance",
                Map.of("org", 201, "material", 201));
        // Balances 201 and 202 match: 7 + 3 = 10, 7 + 6 = 13, and 1.5 from 201 alone; 203 has
        // another material.
        assertEquals("{\"avbqty\":10,\"avbbaseqty\":13,\"avbqty2nd\":1.5}", result.getData());

        CustomApiResult<String> unknownField = new InventoryAvbQtyService().getInventoryAvbQty("im_inv_realbalance",
                Map.of("nosuchfield", 1));
        assertEquals("999", unknownField.getErrorCode());
        assertEquals("999", new InventoryAvbQtyService().getInventoryAvbQty("no_entity", Map.of()).getErrorCode());
    }
}
