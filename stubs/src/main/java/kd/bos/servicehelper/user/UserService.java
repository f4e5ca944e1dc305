// Stand-in for the host platform's API (kd.bos): the user service handed to FilterBuilder (the stand-in's conditions name no user variables).
package kd.bos.servicehelper.user;

public class UserService {
}
