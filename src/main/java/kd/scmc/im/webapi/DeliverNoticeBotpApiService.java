/*
 * Exposes an Open API POST endpoint that pushes delivery notices down into sales outbound bills by
 * handing the request to the shared push service under a fixed scene key.
 */
package kd.scmc.im.webapi;

import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.mpscmm.msbd.mservice.exposeapi.SCMCBotpApiService;

@ApiController(value = "scmc", desc = "发货通知单下推接口")
public class DeliverNoticeBotpApiService {

    /**
     * Scene key passed to the push service on every call; changing it changes which push
     * configuration the service uses.
     */
    public static final String DELIVERNOTICE_SALOUTBILL_KWORK = "delivernotice_saloutbill_kwork";

    @ApiPostMapping(value = "deliverNoticePushSaleOut",desc = "发货通知单下推销售出库单接口")
    public CustomApiResult<String> deliverNoticePushSaleOut(@ApiParam(value = "幂等因子", required = true) String uniquekey,
                                            @ApiParam("子任务批处理标识,标识相同类型数据可以同时处理, 如：im_purinbill") String batchid,
                                            @ApiParam("代理接口报文配置") Map<String, Object> params){
        // A new service instance is created for each request, so no state is shared between calls.
        SCMCBotpApiService scmcBotpApiService = new SCMCBotpApiService();
        return scmcBotpApiService.doExposeWithScene(uniquekey, DELIVERNOTICE_SALOUTBILL_KWORK, batchid, params);
    }

}
