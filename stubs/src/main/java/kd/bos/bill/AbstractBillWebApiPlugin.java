// Stand-in for the host platform (kd.bos): the base of web API services on bills; the host calls
// doCustomService with the request's parameters and returns its result to the caller.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin {
    public ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.success(null);
    }
}
