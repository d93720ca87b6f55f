package cn.xiaoneng.utils.base;

/**
 * 事页自定义外层配置项
 */

public class GlobalConfig {

    /**
     * 服务器地址
     */
    public String serverHeader = "https://init-std.ntalker.com";

    /**
     * 网站ID
     */
    public String siteId = "";

    /**
     * 客户端类型
     */
    public int clientType = 2;

}
