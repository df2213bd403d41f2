/*
 * Exposes a POST endpoint that forwards a balance-table identifier and a field-to-value filter map
 * to the getInventoryAvbQty method of MpsReserveService in mpscmm/mscommon, then wraps the string
 * it returns in a CustomApiResult.
 */
package kd.scmc.im.webapi;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

@ApiController(value = "scmc", desc = "库存查询接口")
@SdkDeprecated
public class InventoryAvbQtyService implements Serializable {

	private static Log logger = LogFactory.getLog(InventoryAvbQtyService.class);

	private static final String ERR_CODE_SYS_EX = "999";

	@ApiPostMapping(value = "getInventoryAvbQty")
	public CustomApiResult<String> getInventoryAvbQty(
			@ApiParam(value="余额表的元数据标识，如：im_inv_realbalance") String barNumber,
			@ApiParam(value="要查询余额表的条件 字段为余额表里的字段 ,key:字段名称 ,value:字段值") Map<String, Object> params) {

		CustomApiResult<String> result = null;
		String inventoryRes = "";
		try {

			// The remote result is cast to String; a non-empty string is a success, while an empty
			// or null result fails with code 999.
			inventoryRes =
					(String) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "getInventoryAvbQty", new Object[] { barNumber, params});

			if (StringUtils.isNotEmpty(inventoryRes)) {
				result = CustomApiResult.success(inventoryRes);
				result.setData(inventoryRes);
			} else {
				result = CustomApiResult.fail(ERR_CODE_SYS_EX, ResManager.loadKDString("库存服务未返回可用量。",
						"InventoryAvbQtyService_0", "scmc-im-webapi", new Object[0]));
			}

		} catch (Throwable e) {
			// Any Throwable, including a failed cast, is logged and returned as 999 with its
			// message; the data stays empty unless the remote call had already returned a string.
			logger.error("getInventoryAvbQty exception", e);
			result = CustomApiResult.fail(ERR_CODE_SYS_EX, e.getMessage());
			result.setData(inventoryRes);
		}

		return result;
	}


}
