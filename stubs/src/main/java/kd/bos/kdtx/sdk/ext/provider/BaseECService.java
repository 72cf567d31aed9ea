// Stand-in for the Kingdee platform's BaseECService: an eventual-consistency service; the kdtx host calls execute
// with the registered CommonParam (and the last answer) after the registering transaction commits.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        return doExecute(param, lastReturn);
    }

    protected abstract DtxResponse doExecute(Object param, Object lastReturn) throws Exception;
}
