// Stand-in for the Kingdee platform's UserService: the user context a filter builder reads (the current user).
package kd.bos.servicehelper.user;

public class UserService {
}
