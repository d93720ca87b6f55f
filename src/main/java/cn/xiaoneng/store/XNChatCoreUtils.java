/*
 * Loads a fixed set of ten SDK settings, such as server URLs, the preferences name and media
 * directories, from the "xnsdkconfig" preferences file into a map keyed by the same names.
 */
package cn.xiaoneng.store;

import android.content.Context;

import cn.xiaoneng.utils.XNSPHelper;

import java.util.HashMap;
import java.util.Map;

public class XNChatCoreUtils {

    /**
     * Each key is copied under its own name, whatever getValue returns for it. If an exception
     * occurs partway, the keys stored before it stay in the map, and the map is still returned
     * rather than null.
     */
    public static Map<String, String> getXNSDKconfigsFromSP(Context context) {
        Map<String, String> xnsdkConfigMap = new HashMap<String, String>();
        try {
            XNSPHelper sp = new XNSPHelper(context, "xnsdkconfig");

            xnsdkConfigMap.put("xn_flashserver_url_online", sp.getValue("xn_flashserver_url_online"));
            xnsdkConfigMap.put("xn_flashserver_url_rd", sp.getValue("xn_flashserver_url_rd"));
            xnsdkConfigMap.put("xn_flashserver_url_test", sp.getValue("xn_flashserver_url_test"));
            xnsdkConfigMap.put("xn_spname", sp.getValue("xn_spname"));
            xnsdkConfigMap.put("xn_trailsessionrefreshtime", sp.getValue("xn_trailsessionrefreshtime"));
            xnsdkConfigMap.put("xn_pic_dir", sp.getValue("xn_pic_dir"));
            xnsdkConfigMap.put("xn_pic_thumb_dir", sp.getValue("xn_pic_thumb_dir"));
            xnsdkConfigMap.put("xn_audio_dir", sp.getValue("xn_audio_dir"));
            xnsdkConfigMap.put("xn_file_dir", sp.getValue("xn_file_dir"));
            xnsdkConfigMap.put("xn_pic_user_manage_dir", sp.getValue("xn_pic_user_manage_dir"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return xnsdkConfigMap;

    }

}
