// Stand-in for the Kingdee platform's UserService: the current user, as filters that name "current user" read it.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {

    public long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
