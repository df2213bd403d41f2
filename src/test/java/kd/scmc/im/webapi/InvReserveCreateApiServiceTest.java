/*
 * Checks the reservation service, which takes a demand line and a supply balance, stores a
 * msmod_reserve_record and adds the reserved quantity to the balance's locked quantity. One seed
 * serves all tests, and the concurrency test uses balance 502 so that its totals stay apart from
 * the reservation on 501. Input faults are reported through distinct error codes.
 */
package kd.scmc.im.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.host.ApiHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InvReserveCreateApiServiceTest {

    /**
     * Reservation against balance 501 for 10 units, 20 in base units, with org, material, unit,
     * customer and operator given by number.
     */
    private static final String REQUEST = """
        {"demandformid": "sm_salorder", "demandnumber": "SO501", "demandid": 11, "demandentryid": 12, "demandseq": 1,
         "demanddate": "2026-12-16", "demandorg": {"number": "ORG501"}, "materiel": {"number": "M501"},
         "demandunit": {"number": "U501"}, "demandqty": 10, "reserveqty": 10, "reservebaseqty": 20,
         "reservetype": "1", "reveredept": {"number": "ORG501"}, "reservecust": {"number": "C501"},
         "reserveoperate": {"number": "OP501"}, "reserveenddate": "2026-12-31", "reserveprctype": "1",
         "supplyformid": "im_inv_realbalance", "supplybillid": 501, "supplyentryid": 0, "supplyorgid": 501,
         "supplystockid": 0}
        """;

    @BeforeAll
    static void seed() throws Exception {
        // The operator's number X differs from its operatornumber OP501, and the request's
        // reserveoperate matches the latter.
        ApiHost.loadSeed("""
            {"bos_org": [{"id": 501, "number": "ORG501"}], "bd_material": [{"id": 501, "number": "M501"}],
             "bd_measureunits": [{"id": 501, "number": "U501"}], "bd_customer": [{"id": 501, "number": "C501"}],
             "bd_operator": [{"id": 501, "number": "X", "operatornumber": "OP501"}],
             "im_inv_realbalance": [{"id": 501, "qty": 100, "baseqty": 200, "lockqty": 5, "lockbaseqty": 10},
               {"id": 502, "qty": 100, "baseqty": 100}]}
            """);
    }

    /**
     * The service expects the reservation fields under a data key.
     */
    private static ApiResult call(Map<String, Object> data) {
        return new InvReserveCreateApiService().doCustomService(Map.of("data", data));
    }

    /**
     * A new mutable copy of REQUEST for each use, so tests can change fields without touching the
     * others.
     */
    private static LinkedHashMap<String, Object> request() throws Exception {
        return new ObjectMapper().readValue(REQUEST, new TypeReference<LinkedHashMap<String, Object>>() { });
    }

    @Test
    void createsTheRecordAndLocksTheBalance() throws Exception {
        ApiResult result = call(request());
        assertTrue(result.getSuccess(), result.getMessage());
        // successPkIds is a Set of the created record ids; its first element is the new record.
        Object recordId = ((Set<?>) ((Map<?, ?>) result.getData()).get("successPkIds")).iterator().next();
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(recordId, "msmod_reserve_record");
        assertEquals("SO501", record.getString("bill_no"));
        assertEquals(501L, record.getLong("bal_id"));
        DynamicObject bal = BusinessDataServiceHelper.loadSingleFromCache(501L, "im_inv_realbalance");
        // Balance 501 started with lockqty 5 and lockbaseqty 10, so reserving 10 / 20 gives
        // lockqty 15, avbqty 100 - 15 = 85 and avbbaseqty 200 - 30 = 170.
        assertEquals(15, bal.getBigDecimal("lockqty").intValue());
        assertEquals(85, bal.getBigDecimal("avbqty").intValue());
        assertEquals(170, bal.getBigDecimal("avbbaseqty").intValue());
    }

    @Test
    void concurrentReservationsOfOneBalanceLockEveryQuantity() throws Exception {
        LinkedHashMap<String, Object> request = request();
        request.put("supplybillid", 502);
        request.put("reserveqty", 1);
        request.put("reservebaseqty", 1);
        List<Thread> threads = new ArrayList<>();
        // Four threads each make ten one-unit calls, and every call gets its own copy of the map.
        for (int i = 0; i < 4; i++) {
            threads.add(new Thread(() -> IntStream.range(0, 10).forEach(n -> call(new LinkedHashMap<>(request)))));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        DynamicObject bal = BusinessDataServiceHelper.loadSingleFromCache(502L, "im_inv_realbalance");
        // All 4 × 10 = 40 units must be locked, leaving 100 - 40 = 60 in base units; lost
        // concurrent updates would show as a smaller number.
        assertEquals(40, bal.getBigDecimal("lockqty").intValue());
        assertEquals(60, bal.getBigDecimal("avbbaseqty").intValue());
    }

    @Test
    void rejectsBadInput() throws Exception {
        LinkedHashMap<String, Object> unknown = request();
        unknown.put("nosuchfield", "1");
        // 020: a field the service does not know.
        assertEquals("020", call(unknown).getErrorCode());

        LinkedHashMap<String, Object> missing = request();
        missing.remove("demandqty");
        // 001: a required field left out.
        assertEquals("001", call(missing).getErrorCode());

        LinkedHashMap<String, Object> noNumber = request();
        noNumber.put("materiel", new LinkedHashMap<>(Map.of("id", 501)));
        // 099: a base data reference given by id instead of number.
        assertEquals("099", call(noNumber).getErrorCode());

        LinkedHashMap<String, Object> unknownNumber = request();
        unknownNumber.put("reserveoperate", new LinkedHashMap<>(Map.of("number", "NONE")));
        // 010: a number that matches no record.
        assertEquals("010", call(unknownNumber).getErrorCode());

        LinkedHashMap<String, Object> badDate = request();
        badDate.put("demanddate", "16.12.2026");
        // 098: a date in a different format from the one used in REQUEST.
        assertEquals("098", call(badDate).getErrorCode());
    }
}
