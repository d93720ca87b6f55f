/*
 * Constant strings giving the SDK version in two spellings, plus a modification marker.
 */
package cn.xiaoneng.version;

/**
 * 小能SDK版本信息
 */

public class XNSDKVersion {
    //SDK标识
    public static final String XNSDK_VERSION = "V3.1.2";

    public static final String XNSDK_VERSION_CLIENTID = "V_3_1_2";

    //修改时间
    public static final String XNSDK_DETE = "2018.10.10.26";
}
