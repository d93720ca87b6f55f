/*
 * Holds the SDK's integer result codes, grouped by area in the comments. The values are not unique
 * across groups: INIT_ALL_OK and PERMISSIONS_ERROR are both 0, so a code can only be read
 * correctly when the caller knows which operation produced it. The login-related codes also mix
 * two ranges, with 11001 to 11004 for argument and repeat checks beside 404 and 501 for login and
 * logout failures.
 */
package cn.xiaoneng.utils;

/**
 * 全局错误码，如果NT-APP发生错误则会产生该类形对应的错误码，最终用户接收到后，可以根据错误码来解决相关问题。
 */
public class NErrorCode {
    /**
     * ERROR_CONTEXT is the only negative code.
     */
    public static final int ERROR_CONTEXT = -1;
    public static final int ERROR_SITEID = 1000;

    ///success
    public static final int INIT_ALL_OK = 0;

    /**
     * 10001 to 10004 cover, in order, failures to get servers, agent dispatch, a chat session and
     * a file upload.
     */
    public static final int ERROR_GET_SERVERS = 10001;
    public static final int ERROR_GET_KEFU_DISPATCH = 10002;
    public static final int ERROR_GET_CHAT_SESSION = 10003;
    public static final int ERROR_POST_FILE = 10004;
    public static final int ERROR_SET_DEBUG_MODEL_FAILED = 101;

    //initapp
    public static final int ERROR_INIT_SDK = 203;///初始化失败

    //login
    public static final int ERROR_USERID = 11001;///用户ID为空
    public static final int ERROR_USERNAME = 11002; ///用户名为空
    public static final int ERROR_USERLEVEL = 11003; ///用户级别为空
    public static final int ERROR_REPEATE_LOGIN = 11004; ///用户重复登录
    public static final int ERROR_LOGIN_FAILD = 404; ///login error

    public static final int ERROR_LOGOUT_FAILD = 501; ///logout error

    //works for chatwindow
    public static final int ERROR_SELLERID = 601; ///sellerID为空
    public static final int ERROR_SETTINGID = 602; ///SettingId为空
    public static final int ERROR_CHATPARAMS = 603; ///chatparams为空
    public static final int ERROR_STARTWINDOW = 604; ///startWindow为空

    //mpost message for trail
    public static final int ERROR_TRAIL_PARAM = 701; ///信息参数错误

    public static final int ERROR_POST_TRAIL = 13002; ///上传用户轨迹错误

    //getNTid
    public static final int ERROR_NTID = 12001;
    public static final int ERROR_TOKEN = 12002;

    /**
     * PERMISSIONS_ERROR, PERMISSIONS_DENIED and PERMISSIONS_GRANTED run 0 to 2, overlapping the
     * success code 0 above.
     */
    public static final int PERMISSIONS_ERROR = 0;
    public static final int PERMISSIONS_DENIED = 1;
    public static final int PERMISSIONS_GRANTED = 2;

    public static final int ERROR_PLUS_NAMENULL = 30;
}
