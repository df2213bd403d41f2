/*
 * Checks the lookup queries a sale-out bill draws on: warehouses, locations, customers, materials,
 * track numbers, projects, WBS and the bills themselves. One seed mixes rows that should pass each
 * filter with rows that should not. Each test sets fields on a query DTO, calls the matching
 * service method and compares the total and the numbers on the returned page. The warehouse query
 * depends on the current user, so its helper sets RequestContext and an AfterEach hook clears it.
 */
package kd.scmc.im.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.host.ApiHost;
import kd.scmc.im.webapi.model.NamedItem;
import kd.scmc.im.webapi.model.PageResult;
import kd.scmc.im.webapi.model.SaleOutBillCustomerQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillLocationQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillMaterialQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillPageResult;
import kd.scmc.im.webapi.model.SaleOutBillProjectQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillTrackNumberPageResult;
import kd.scmc.im.webapi.model.SaleOutBillTrackNumberQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillWarehouseQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillWbsQueryDTO;

class SaleOutBillQueryApiServiceTest {

    private final SaleOutBillQueryApiService service = new SaleOutBillQueryApiService();

    @BeforeAll
    static void seed() throws Exception {
        // Rows are seeded so that each filter has something to drop: disabled warehouses, a
        // location, customer and project with status A, a material from org 499 and one of
        // materialtype 2, and a track number with trackstatus 1.
        ApiHost.loadSeed("""
            {"bos_org": [{"id": 401, "number": "ORG401"}],
             "bd_location": [{"id": 4011, "number": "L4011", "status": "C", "enable": "1"},
               {"id": 4012, "number": "L4012", "status": "A", "enable": "1"}],
             "bd_warehouse": [
               {"id": 4011, "number": "W4011", "enable": "1", "createorg": 401, "keeperentry": [{"keeper": 7001}],
                "entryentity": [{"location": 4011}, {"location": 4012}]},
               {"id": 4012, "number": "W4012", "enable": "1", "createorg": 401},
               {"id": 4013, "number": "W4013", "enable": "0", "createorg": 401, "keeperentry": [{"keeper": 7001}]},
               {"id": 4021, "number": "W4021", "enable": "1", "createorg": 402},
               {"id": 4022, "number": "W4022", "enable": "1", "createorg": 402},
               {"id": 4023, "number": "W4023", "enable": "0", "createorg": 402}],
             "bd_customer": [
               {"id": 4011, "number": "C4011", "bizfunction": "1,4", "consignment": true, "createorg": 401, "status": "C", "enable": "1"},
               {"id": 4012, "number": "C4012", "bizfunction": "4", "createorg": 401, "status": "C", "enable": "1"},
               {"id": 4013, "number": "C4013", "bizfunction": "1", "consignment": true, "createorg": 401, "status": "C", "enable": "1"},
               {"id": 4014, "number": "C4014", "bizfunction": "4", "consignment": true, "createorg": 401, "status": "A", "enable": "1"}],
             "bd_material": [
               {"id": 4011, "number": "M4011", "createorg": 401, "materialtype": "1", "status": "C", "enable": "1", "serviceattribute": [4011]},
               {"id": 4012, "number": "M4012", "createorg": 401, "materialtype": "1", "status": "C", "enable": "1", "serviceattribute": [4012]},
               {"id": 4013, "number": "M4013", "createorg": 499, "materialtype": "1", "status": "C", "enable": "1", "serviceattribute": [4011]},
               {"id": 4014, "number": "M4014", "createorg": 401, "materialtype": "2", "status": "C", "enable": "1", "serviceattribute": [4011]}],
             "bd_materialinventoryinfo": [{"id": 4011, "number": "MI4011", "masterid": 4011},
               {"id": 4012, "number": "MI4012", "masterid": 4012}, {"id": 4013, "number": "MI4013", "masterid": 4013},
               {"id": 4014, "number": "MI4014", "masterid": 4014}],
             "bd_biztype": [{"id": 4011, "number": "210", "domain": "SM"}],
             "bd_linetype": [{"id": 4011, "number": "LT4011", "serviceattribute": 4011}],
             "bd_tracknumber": [{"id": 4011, "number": "T4011", "status": "C", "enable": "1", "trackstatus": "0"},
               {"id": 4012, "number": "T4012", "status": "C", "enable": "1", "trackstatus": "1"}],
             "bd_project": [{"id": 4011, "number": "P4011", "createorg": 401, "status": "C", "enable": "1"},
               {"id": 4012, "number": "P4012", "createorg": 401, "status": "C", "enable": "1"},
               {"id": 4013, "number": "P4013", "createorg": 401, "status": "C", "enable": "1"},
               {"id": 4014, "number": "P4014", "createorg": 401, "status": "A", "enable": "1"}],
             "bd_wbs": [{"id": 4011, "number": "WB4011", "project": 4011, "createorg": 401, "status": "C", "enable": "1"},
               {"id": 4012, "number": "WB4012", "project": 4012, "createorg": 401, "status": "C", "enable": "1"}],
             "im_saloutbill": [
               {"id": 4011, "billno": "S4011", "org": 401, "customer": 4011, "billentry": [
                 {"warehouse": 4011, "material": 4011}, {"warehouse": 4012, "material": 4012}]},
               {"id": 4012, "billno": "S4012", "org": 401, "customer": 4012, "billentry": [{"warehouse": 4012}]}]}
            """);
    }

    @AfterEach
    void clearUser() {
        // Clears the user that the warehouse helper sets, so no other test runs under it.
        RequestContext.set(null);
    }

    /** The numbers of the page's items, after checking its total. */
    private static <T> List<String> numbers(CustomApiResult<? extends PageResult<T>> result, int total, Function<T, String> number) {
        // The total counts all matches, not only this page, as the project test shows.
        assertEquals(total, result.getData().getTotal(), result.getMessage());
        return result.getData().getList().stream().map(number).toList();
    }

    /**
     * Same as numbers, for item types that extend NamedItem and so have getNumber.
     */
    private static List<String> named(CustomApiResult<? extends PageResult<? extends NamedItem>> result, int total) {
        assertEquals(total, result.getData().getTotal(), result.getMessage());
        return result.getData().getList().stream().map(NamedItem::getNumber).toList();
    }

    private CustomApiResult<? extends PageResult<? extends NamedItem>> warehouses(String orgId, long userId, String keyword) {
        // The warehouse query reads the user id from RequestContext; the URL is left empty.
        RequestContext.set(new RequestContext("", userId));
        SaleOutBillWarehouseQueryDTO dto = new SaleOutBillWarehouseQueryDTO();
        dto.setOrgId(orgId);
        dto.setNameOrNumber(keyword);
        return service.querySaleOutBillWarehouse(dto);
    }

    @Test
    void warehousesFollowKeeperIsolation() {
        // In org 401 only W4011 lists user 7001 as keeper; W4012 has no keeper and W4013 is
        // disabled.
        assertEquals(List.of("W4011"), named(warehouses("401", 7001L, null), 1));
        // User 7002 keeps none of org 401's warehouses, so the list is empty.
        assertEquals(List.of(), named(warehouses("401", 7002L, null), 0));
        // No warehouse of org 402 has a keeper entry, and every enabled one is listed; W4023 is
        // disabled.
        assertEquals(List.of("W4021", "W4022"), named(warehouses("402", 7002L, null), 2));
        assertEquals(List.of("W4022"), named(warehouses("402", 7002L, "4022"), 1));
        // An org with no warehouses gives total 0, not an error; a non-numeric org id gives
        // PARAM_ERROR.
        assertEquals(0, warehouses("403", 7001L, null).getData().getTotal());
        assertEquals("PARAM_ERROR", warehouses("x", 7001L, null).getErrorCode());
    }

    @Test
    void locationsOfAWarehouseThatAreAuditedAndEnabled() {
        SaleOutBillLocationQueryDTO dto = new SaleOutBillLocationQueryDTO();
        dto.setWarehouseId("4011");
        // W4011 lists L4011 (status C) and L4012 (status A); only L4011 is returned.
        assertEquals(List.of("L4011"), named(service.querySaleOutBillLocation(dto), 1));
        dto.setWarehouseId("4012");
        // W4012 has no location entries.
        assertEquals(0, service.querySaleOutBillLocation(dto).getData().getTotal());
    }

    @Test
    void customersWithCustomerFunctionAndConsignmentForCommissionSales() {
        SaleOutBillCustomerQueryDTO dto = new SaleOutBillCustomerQueryDTO();
        dto.setOrgId("401");
        // Without a biz type, customers whose bizfunction includes 4 are listed; C4013 has only 1
        // and C4014 has status A.
        assertEquals(List.of("C4011", "C4012"), named(service.querySaleOutBillCustomer(dto), 2));
        dto.setBizTypeNumber("2301");
        // With biz type number 2301 the consignment flag is also required, which drops C4012.
        assertEquals(List.of("C4011"), named(service.querySaleOutBillCustomer(dto), 1));
    }

    @Test
    void materialsByTypeLineTypeAttributeAndOrgStrategy() {
        SaleOutBillMaterialQueryDTO dto = new SaleOutBillMaterialQueryDTO();
        dto.setOrgId("401");
        dto.setBizTypeId("4011");
        dto.setBillTypeId("1");
        // Without a line type the query is refused.
        assertEquals("PARAM_ERROR", service.querySaleOutBillMaterial(dto).getErrorCode());
        dto.setLineTypeId("4011");
        // Line type 4011 has serviceattribute 4011, which M4012 lacks; M4013 belongs to org 499
        // and M4014 has materialtype 2. The result gives the inventory-info number MI4011.
        assertEquals(List.of("MI4011"), named(service.querySaleOutBillMaterial(dto), 1));
    }

    @Test
    void availableTrackNumbers() {
        SaleOutBillTrackNumberQueryDTO dto = new SaleOutBillTrackNumberQueryDTO();
        dto.setNumber("T401");
        // T401 matches the start of both T4011 and T4012, but T4012 has trackstatus 1 and is left
        // out.
        assertEquals(List.of("T4011"), numbers(service.querySaleOutBillTrackNumber(dto), 1,
                SaleOutBillTrackNumberPageResult.Item::getNumber));
    }

    @Test
    void projectsPagedAndSearched() {
        SaleOutBillProjectQueryDTO dto = new SaleOutBillProjectQueryDTO();
        dto.setOrgId("401");
        dto.setPageNo(2);
        dto.setPageSize(2);
        // P4014 has status A, so three projects match; page 2 of size 2 holds only the third,
        // P4013.
        assertEquals(List.of("P4013"), named(service.querySaleOutBillProject(dto), 3));
        // The page is reset to 1 before searching, since a single match sits on page 1.
        dto.setPageNo(1);
        dto.setNameOrNumber("4012");
        assertEquals(List.of("P4012"), named(service.querySaleOutBillProject(dto), 1));
    }

    @Test
    void wbsOfOneProject() {
        SaleOutBillWbsQueryDTO dto = new SaleOutBillWbsQueryDTO();
        dto.setOrgId("401");
        assertEquals(2, service.querySaleOutBillWbs(dto).getData().getTotal());
        dto.setProjectNumber("P4011");
        // The project number narrows the list to the WBS whose project is 4011.
        assertEquals(List.of("WB4011"), named(service.querySaleOutBillWbs(dto), 1));
    }

    @Test
    void billsFilteredByHeaderAndEntryWithTheirEntries() {
        SaleOutBillQueryDTO dto = new SaleOutBillQueryDTO();
        dto.setOrgId("401");
        assertEquals(List.of("S4011", "S4012"), numbers(service.querySaleOutBill(dto), 2, SaleOutBillPageResult.Item::getBillno));
        dto.setWarehouseId("4011");
        CustomApiResult<SaleOutBillPageResult> byWarehouse = service.querySaleOutBill(dto);
        assertEquals(List.of("S4011"), numbers(byWarehouse, 1, SaleOutBillPageResult.Item::getBillno));
        // Filtering on an entry's warehouse selects the bill but returns all its entries,
        // including the one in warehouse 4012.
        assertEquals(2, byWarehouse.getData().getList().get(0).getEntries().size());
        // Each filter is cleared before the next so that the conditions do not combine.
        dto.setWarehouseId(null);
        dto.setMaterialId("4012");
        // Material 4012 appears only on the second entry of S4011.
        assertEquals(List.of("S4011"), numbers(service.querySaleOutBill(dto), 1, SaleOutBillPageResult.Item::getBillno));
        dto.setMaterialId(null);
        dto.setCustomerId("4012");
        assertEquals(List.of("S4012"), numbers(service.querySaleOutBill(dto), 1, SaleOutBillPageResult.Item::getBillno));
    }
}
