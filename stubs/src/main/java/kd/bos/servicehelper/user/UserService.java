// Stand-in for the Kingdee platform's UserService: the current user, as filters that name "current user" read it.
package kd.bos.servicehelper.user;

public class UserService {
}
