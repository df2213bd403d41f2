// Stand-in for the other app's push service (stubs/): for the scene delivernotice_saloutbill_kwork, each
// delivery notice named in params ("billnos") becomes a new sale-out bill (org, customer and entry rows carried
// over) saved through the save operation; the answer is JSON of source billno -> new billno. The same uniquekey
// again answers its first result and pushes nothing.
package kd.mpscmm.msbd.mservice.exposeapi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SCMCBotpApiService {

    private static final Map<String, CustomApiResult<String>> RESULTS = new ConcurrentHashMap<>();

    public CustomApiResult<String> doExposeWithScene(String uniquekey, String scene, String batchid, Map<String, Object> params) {
        return RESULTS.computeIfAbsent(uniquekey, key -> push(scene, params));
    }

    private CustomApiResult<String> push(String scene, Map<String, Object> params) {
        if (!"delivernotice_saloutbill_kwork".equals(scene)) {
            return CustomApiResult.fail("scene", "不支持的下推场景：" + scene);
        }
        Object billnos = params == null ? null : params.get("billnos");
        if (!(billnos instanceof Collection) || ((Collection<?>) billnos).isEmpty()) {
            return CustomApiResult.fail("billnos", "请输入要下推的发货通知单编号 billnos。");
        }
        DynamicObject[] notices = BusinessDataServiceHelper.load("sm_delivernotice", "id,billno",
                new QFilter("billno", "in", billnos).toArray());
        if (notices.length != ((Collection<?>) billnos).size()) {
            return CustomApiResult.fail("billnos", "发货通知单不存在：" + billnos);
        }
        Map<String, String> pushed = new LinkedHashMap<>();
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject notice : notices) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
            long id = DB.nextId();
            bill.set("id", id);
            bill.set("billno", "XSCK-" + id);
            bill.set("org", notice.get("org"));
            bill.set("customer", notice.get("customer"));
            DynamicObjectCollection rows = (DynamicObjectCollection) bill.get("billentry");
            for (DynamicObject source : (DynamicObjectCollection) notice.get("billentry")) {
                DynamicObject row = rows.addNew();
                row.set("material", source.get("material"));
                row.set("materialmasterid", source.get("material.masterid"));
                row.set("qty", source.get("qty"));
            }
            bills.add(bill);
            pushed.put(notice.getString("billno"), bill.getString("billno"));
        }
        try (TXHandle tx = TX.requiresNew("deliverNoticePushSaleOut")) {
            OperationResult result = OperationServiceHelper.executeOperate("save", "im_saloutbill",
                    bills.toArray(new DynamicObject[0]), OperateOption.create());
            if (!result.isSuccess()) {
                tx.markRollback();
                List<String> messages = new ArrayList<>();
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    messages.add(info.getMessage());
                }
                return CustomApiResult.fail("save", String.join(";", messages));
            }
        }
        return CustomApiResult.success(SerializationUtils.toJsonString(pushed));
    }
}
