// Stand-in for the platform's bill web API plug-in (stubs/): a custom service that the host calls with the body.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
