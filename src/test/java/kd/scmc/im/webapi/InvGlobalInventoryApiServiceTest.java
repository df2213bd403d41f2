/*
 * Checks the global inventory query, which returns JSON rows for a material in an org: on-hand
 * balances split by inventory status, plus purchase quantity still to arrive and work-in-progress
 * quantity from production orders. The seed is built once with dates relative to today, and the
 * helpers below parse the result and pick rows by a key.
 */
package kd.scmc.im.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.host.ApiHost;

class InvGlobalInventoryApiServiceTest {

    /**
     * Ids given to the two seeded bd_invstatus rows; result rows carry them as strings under
     * invstatus, which is how the tests tell the rows apart.
     */
    private static final String AVB = "691928582720825344";
    private static final String FREEZE = "691930486079203328";

    @BeforeAll
    static void seed() throws Exception {
        // Dates are relative to today so the expectations hold whenever the test runs: rows dated
        // SOON are counted, and the row due 40 days out is not.
        String soon = LocalDate.now().plusDays(3).toString();
        String late = LocalDate.now().plusDays(40).toString();
        // formatted fills the five %s in order: avb and freeze for the two status rows, then avb,
        // freeze, freeze for balances 101, 102 and 103; after that the SOON and LATE placeholders
        // are replaced by the dates.
        ApiHost.loadSeed(("""
            {"bos_org": [{"id": 101, "number": "ORG101", "name": "Org 101"}],
             "bd_customer": [{"id": 101, "number": "CU101", "name": "Keeper customer"}],
             "bd_supplier": [{"id": 101, "number": "SU101", "name": "Owner supplier"}],
             "bd_material": [{"id": 101, "number": "M101", "name": "Bolt", "createorg": 101}],
             "bd_invstatus": [{"id": %s, "number": "110", "name": "avb"}, {"id": %s, "number": "111", "name": "freeze"}],
             "bd_auxptyvalue": [{"id": 101, "text": "red"}],
             "im_inv_realbalance": [
               {"id": 101, "org": 101, "material": 101, "invstatus": %s, "ownertype": "bos_org", "owner": 101,
                "keepertype": "bd_customer", "keeper": 101, "auxpty": 101, "qty": 100, "baseqty": 100, "lockqty": 30,
                "lockbaseqty": 30},
               {"id": 102, "org": 101, "material": 101, "invstatus": %s, "ownertype": "bd_supplier", "owner": 101,
                "qty": 5, "baseqty": 5},
               {"id": 103, "org": 101, "material": 101, "invstatus": %s, "qty": 0, "baseqty": 0}],
             "pm_purorderbill": [
               {"id": 101, "billno": "PO101", "billstatus": "C", "closestatus": "A", "billentry": [
                 {"entryrecorg": 101, "materialmasterid": 101, "rowclosestatus": "A", "rowterminatestatus": "A",
                  "deliverdate": "SOON", "qty": 20, "receiveqty": 5, "baseqty": 20, "receivebaseqty": 5},
                 {"entryrecorg": 101, "materialmasterid": 101, "rowclosestatus": "A", "rowterminatestatus": "A",
                  "deliverdate": "LATE", "qty": 50, "baseqty": 50},
                 {"entryrecorg": 101, "materialmasterid": 101, "auxpty": 101, "ownertype": "bos_org", "owner": 101,
                  "rowclosestatus": "A", "rowterminatestatus": "A", "deliverdate": "SOON", "qty": 8, "baseqty": 8}]}],
             "pom_mftorder": [{"id": 101, "billno": "MO101", "treeentryentity": [
               {"inwardept": 101, "materielmasterid": 101, "bizstatus": "B", "planendtime": "SOON", "qty": 10,
                "qualifiedqty": 2, "baseqty": 10, "quainwaqty": 2},
               {"inwardept": 101, "materielmasterid": 101, "planendtime": "SOON", "qty": 4, "baseqty": 4}]}]}
            """).formatted(AVB, FREEZE, AVB, FREEZE, FREEZE).replace("SOON", soon).replace("LATE", late));
    }

    /**
     * Fails with the service message unless the call succeeded, then reads the data string as a
     * list of maps.
     */
    private static List<Map<String, Object>> rows(CustomApiResult<String> result) throws Exception {
        assertTrue(result.isStatus(), result.getMessage());
        return new ObjectMapper().readValue(result.getData(), new TypeReference<List<Map<String, Object>>>() { });
    }

    /**
     * HashMap rather than Map.of, because Map.of rejects null values and the tests pass null for
     * parameters they leave out.
     */
    private static CustomApiResult<String> query(Object org, Object material, Boolean onlyAvailable) {
        Map<String, Object> dimMap = new HashMap<>();
        dimMap.put("org", org);
        dimMap.put("material", material);
        dimMap.put("onlyAvailable", onlyAvailable);
        return new InvGlobalInventoryApiService().getGlobalInventory(dimMap);
    }

    /**
     * Returns the first row whose value under key equals value; orElseThrow turns a missing row
     * into a test failure.
     */
    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value) {
        return rows.stream().filter(row -> value.equals(row.get(key))).findFirst().orElseThrow();
    }

    @Test
    void balancesByStatusWithTransitOwnerKeeperAndAuxText() throws Exception {
        List<Map<String, Object>> rows = rows(query(101, "M101", null));
        assertEquals(4, rows.size());
        Map<String, Object> avb = find(rows, "invstatus", AVB);
        // Balance 101 has qty 100 with 30 locked, and qty is reported as 100 - 30 = 70 next to
        // lockqty 30.
        assertEquals(70, avb.get("qty"));
        assertEquals(30, avb.get("lockqty"));
        assertEquals("ORG101", avb.get("owner.number"));
        assertEquals("Keeper customer", avb.get("keeper.name"));
        assertEquals("red", avb.get("auxpty.text"));
        // The 8 comes from the third purchase entry, which names the same auxpty and bos_org owner
        // as balance 101.
        assertEquals(8, avb.get("purqty"));
        assertEquals(5, find(rows, "invstatus", FREEZE).get("freezeqty"));
        assertEquals("Owner supplier", find(rows, "invstatus", FREEZE).get("owner.name"));
        // 20 ordered minus 5 received on the first purchase entry gives 15; the 50 due 40 days out
        // is left out.
        assertEquals(15, find(rows, "entryrecorg", "101").get("purqty"));
        // (10 - 2) on the first production row plus 4 on the second gives 12.
        assertEquals(12, find(rows, "inwardept", "101").get("wipqty"));
    }

    @Test
    void onlyAvailableLeavesOutOtherStatusesAndTransit() throws Exception {
        // The org given as the string "101" is accepted just as the number 101 is above.
        List<Map<String, Object>> rows = rows(query("101", "M101", true));
        assertEquals(1, rows.size());
        assertEquals(AVB, rows.get(0).get("invstatus"));
        assertNull(rows.get(0).get("purqty"));
    }

    @Test
    void parameterErrorsAndUnknownMaterial() throws Exception {
        // Expected codes: 001 for a missing material, 002 for org 0, 003 for a blank material, 004
        // for a non-numeric org.
        assertEquals("001", query(101, null, null).getErrorCode());
        assertEquals("002", query(0, "M101", null).getErrorCode());
        assertEquals("003", query(101, " ", null).getErrorCode());
        assertEquals("004", query("x", "M101", null).getErrorCode());
        // An unknown material is not an error: the call succeeds with an empty list.
        assertTrue(rows(query(101, "NONE", null)).isEmpty());
    }
}
