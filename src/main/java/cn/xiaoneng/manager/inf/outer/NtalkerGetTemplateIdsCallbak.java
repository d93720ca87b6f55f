/*
 * Callback that receives a list of TemplateIdInfo objects in one call.
 */
package cn.xiaoneng.manager.inf.outer;

import cn.xiaoneng.conversation.restful.templateid.TemplateIdInfo;

import java.util.List;

public interface NtalkerGetTemplateIdsCallbak {
    void onGetTemplateIdInfos(List<TemplateIdInfo> templateIdInfos);
}
