package mate.steel.com.t620.http.bean;

/**
 * The logged-in user. An empty bean is a logged-out user (ResponseHandler, error codes 9001/9002).
 */
public class UserInfoBean {
}
