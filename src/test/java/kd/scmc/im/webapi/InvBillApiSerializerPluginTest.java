/*
 * Exercises the serializer plugin that post-processes batchSave responses for sale-out bills:
 * bills the response marks as failed are deleted, but only when the request URL resolves to a
 * registered API. The first test goes end to end over HTTP through ApiHost. The second calls
 * serialize directly with a hand-built result and switches RequestContext between URLs.
 */
package kd.scmc.im.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.host.ApiHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InvBillApiSerializerPluginTest {

    /**
     * Registers im_saloutbill as an entity and maps the /v2 batchSave URL to it through
     * openapi_apilist; the customer and operator rows are what let S701 pass.
     */
    private static final String SEED = """
        {"bos_entityobject": [{"id": 701, "number": "im_saloutbill"}],
         "openapi_apilist": [{"id": 701, "urlformat": "/v2/im/im_saloutbill/batchSave", "bizobject": 701}],
         "bd_customer": [{"id": 701, "number": "C701"}], "bd_operator": [{"id": 701, "number": "OP701"}]}
        """;

    private static DynamicObject bill(String billno) {
        return BusinessDataServiceHelper.loadSingle("im_saloutbill", "id,billstatus", new QFilter("billno", "=", billno).toArray());
    }

    @BeforeAll
    static void seed() throws Exception {
        ApiHost.loadSeed(SEED);
    }

    @Test
    void batchSaveRollsBackBillsThatFailedSubmitOrAudit() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below from getAddress.
        HttpServer server = ApiHost.start(0);
        try {
            String body = """
                {"data": [{"billno": "S701", "customer": 701, "operator": 701}, {"billno": "S702", "customer": 701},
                          {"billno": "S703"}]}
                """;
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/kapi/v2/im/im_saloutbill/batchSave"))
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            // S701 has a customer and an operator; S702 lacks the operator and S703 lacks both, so
            // two bills fail and are reported by bill number.
            assertTrue(response.body().contains("\"failCount\":2"), response.body());
            assertTrue(response.body().contains("S702:“operator”不能为空。"), response.body());
        } finally {
            server.stop(0);
        }
        // Checked after the server stops: billstatus C for S701, and no row at all for the two
        // bills that failed.
        assertEquals("C", bill("S701").getString("billstatus"));
        assertNull(bill("S702"));
        assertNull(bill("S703"));
    }

    @Test
    void leavesBillsAloneWhenTheUrlHasNoApi() throws Exception {
        // S711 is seeded in billstatus B, and the save result below lists it with a false flag.
        ApiHost.loadSeed("{\"im_saloutbill\": [{\"id\": 711, \"billno\": \"S711\", \"billstatus\": \"B\"}]}");
        List<ApiSaveItemData> items = new ArrayList<>(List.of(new ApiSaveItemData("711", "S711", false, new ArrayList<>())));
        OpenApiResult response = new OpenApiResult(true, "0", null, new ApiSaveResult(items));

        // This URL has no v2 segment, so it matches no openapi_apilist entry and the bill is left
        // as it was.
        RequestContext.set(new RequestContext("http://127.0.0.1/kapi/im/im_saloutbill/batchSave", 0L));
        assertNotNull(new InvBillApiSerializerPlugin().serialize(response, "json", "json").getContent());
        assertEquals("B", bill("S711").getString("billstatus"));

        // With the registered /v2 URL, the same response now removes S711.
        RequestContext.set(new RequestContext("http://127.0.0.1/kapi/v2/im/im_saloutbill/batchSave", 0L));
        new InvBillApiSerializerPlugin().serialize(response, "json", "json");
        // Cleared so that later tests do not run under this request URL.
        RequestContext.set(null);
        assertNull(bill("S711"));
    }
}
