package cn.xiaoneng.chatcore;

/**
 * @ClassName: XNSDKVersion
 * @Description: SDK接口版本
 */	
public class XNSDKVersion {
	/**
	 * xnsdk 版本信息
	 */
	public static final String XNSDK_VERSION = "2.5";

}
