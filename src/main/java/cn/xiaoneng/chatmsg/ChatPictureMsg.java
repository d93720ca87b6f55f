/*
 * Represents a picture chat message that is built either from a network parameter map
 * (createFromNET) or from a stored row plus its JSON blob (creatFromDB), and is written back to
 * JSON by createJson. createFromNET rejects any "type" other than 2. It copies ids, unescapes the
 * thumbnail and source URLs, and derives local paths for the picture, its thumbnail and the sender
 * icon from directories in GlobalParam's SDK configs. Every JSON key that creatFromDB reads is
 * also written by createJson, so the two must change together. createFromNET returns null on any
 * exception, while creatFromDB returns whatever it parsed before a JSON error.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.NtLog;

import java.util.Map;

import org.json.JSONObject;

public class ChatPictureMsg extends BaseMessage {
    public String picturename = null;
    public String picturetype = null;
    public String picturethumb = null;  //缩略图地址
    public String picturethumblocal = null;//缩略图本地地址
    public String picturesource = null;  //大图地址
    public String picturelocal = null;  //大图本地地址
    public int isemotion=0;             //是否是表情 1是 ，
    public String basemessage;
    /**
     * Kept exactly as the string received in the "size" parameter; it is never parsed as a number.
     */
    public String filesize = null;  //图片大小

    public ChatPictureMsg() {
        // 2 is also the only type createFromNET accepts and the value creatFromDB assigns.
        msgtype = 2;
    }

    @Override
    public BaseMessage clone(BaseMessage msg) {
        try {
            if (msg == null)
                return null;
            ChatPictureMsg tempmsg = new ChatPictureMsg();
            tempmsg.uid = msg.uid;
            tempmsg.uname = msg.uname;
            tempmsg.usignature = msg.usignature;
            tempmsg.sessionid = msg.sessionid;
            tempmsg.picturename = ((ChatPictureMsg) msg).picturename;
            tempmsg.picturetype = ((ChatPictureMsg) msg).picturetype;
            tempmsg.picturethumb = ((ChatPictureMsg) msg).picturethumb;
            tempmsg.picturethumblocal = ((ChatPictureMsg) msg).picturethumblocal;
            tempmsg.picturesource = ((ChatPictureMsg) msg).picturesource;
            tempmsg.picturelocal = ((ChatPictureMsg) msg).picturelocal;
            tempmsg.filesize = ((ChatPictureMsg) msg).filesize;
            return tempmsg;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 通过网络返回的消息创建一个
     */
    public static ChatPictureMsg createFromNET(String uid, JSONObject userinfojson,
                                               long msgtime, Map<String, String> paramsmap) {
        try {
            ChatPictureMsg msg = new ChatPictureMsg();
            // A null or empty map yields null before any field is read.
            if (paramsmap == null || paramsmap.size() <= 0)
                return null;
            // A missing or non-numeric "type" makes Integer.valueOf throw, and the outer catch
            // then returns null.
            int tempmsgtype = Integer.valueOf(paramsmap.get("type"));
            if (tempmsgtype != 2)
                return null;

            //消息类型
            msg.uid = uid;
            msg.msgtime = msgtime;
            msg.msgtype = tempmsgtype;

            //其他信息
            msg.msgid = paramsmap.get("msgid");
            // settingid is only overwritten when the key exists, whereas settingname and sessionid
            // are assigned even when their values are null.
            if (paramsmap.containsKey("settingid"))
                msg.settingid = paramsmap.get("settingid");
            msg.settingname = paramsmap.get("settingname");
            msg.sessionid = paramsmap.get("sessionid");

            // textmsg is set only for a non-blank "msg", so whitespace-only text is ignored.
            if (paramsmap.get("msg") != null && paramsmap.get("msg").trim().length() != 0)
                msg.textmsg = paramsmap.get("msg");

            String strtemp0 = paramsmap.get("emotion");
            // A missing, blank or non-numeric "emotion" value all fall back to 0.
            if(strtemp0 == null || strtemp0.trim().length() == 0){
                msg.isemotion = 0;
            }else{
                try{
                    msg.isemotion = Integer.parseInt(strtemp0);
                }catch(Exception ex2){
                    msg.isemotion = 0;
                }
            }
            // The server sends these URLs with "&" escaped as "&amp;". A missing "url" or
            // "sourceurl" throws here, so the whole message comes back null.
            msg.picturethumb = paramsmap.get("url").replace("&amp;","&");
            msg.picturesource = paramsmap.get("sourceurl").replace("&amp;","&");
            msg.picturename = paramsmap.get("oldfile");
            // Prefixing with the current millisecond time keeps names distinct between messages.
            // For example, oldfile "pics/cat.png" at time T gives "T_kf_cat.png"; a null oldfile
            // gives "T_kf_null".
            String picturelocalname =  System.currentTimeMillis() + "_kf_" + localFileName(msg.picturename);
            // The directory value is concatenated with no separator inserted. The thumbnail path
            // reuses the same base name with a "thumb_" prefix under xn_pic_thumb_dir, so the two
            // files stay paired.
            msg.picturelocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") + picturelocalname; //图片本地地址
            msg.picturethumblocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_thumb_dir") + "thumb_" + picturelocalname;
            msg.picturetype = paramsmap.get("extension");
            //图片大小
            msg.filesize = paramsmap.get("size");

            // The display name falls back from externalname to nickname to username, and each
            // later key is consulted only while uname is still null or blank.
            if (userinfojson != null) {
                if (userinfojson.has("externalname"))
                    msg.uname = userinfojson.getString("externalname");
                if (msg.uname == null || msg.uname.trim().length() == 0) {
                    if (userinfojson.has("nickname"))
                        msg.uname = userinfojson.getString("nickname");
                }
                if (msg.uname == null || msg.uname.trim().length() == 0) {
                    if (userinfojson.has("username"))
                        msg.uname = userinfojson.getString("username");
                }
                if (userinfojson.has("signature"))
                    msg.usignature = userinfojson.getString("signature");
                if (userinfojson.has("usericon"))
                    msg.uicon = userinfojson.getString("usericon");
            }
            // With an icon URL such as ".../img/head.jpg" the local name is "head.jpg"; with no
            // icon it is time-based, e.g. "T_kf_icon". Both forms are stored under xn_pic_dir.
            String uiconlocalname = null;
            if (msg.uicon == null || msg.uicon.trim().length() == 0) {
                uiconlocalname = System.currentTimeMillis() + "_kf_icon";
            }else{
                uiconlocalname = msg.uicon.substring(msg.uicon.lastIndexOf("/") + 1);
            }
            msg.uiconlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") + uiconlocalname;

            return msg;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the text after the last '/' or '\\'. "C:\\pics\\a.png" gives "a.png". When neither
     * separator occurs, both lastIndexOf calls return -1, so substring(0) returns the whole name.
     */
    private static String localFileName(String name) {
        if (name == null)
            return null;
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    /**
     * Ids and time come from the arguments, and the message is flagged as history. Each JSON key
     * is optional via has(). A malformed blob, or a value that getInt/getString rejects, stops
     * parsing at that point, but the partly filled message is still returned.
     */
    public static ChatPictureMsg creatFromDB(String msgid, String uid, String settingid, String sessionid,String msgjson,long msgtime) {
        try {
            ChatPictureMsg tempmsg = new ChatPictureMsg();
            tempmsg.msgid = msgid;
            tempmsg.msgtype = 2;
            tempmsg.uid = uid;
            tempmsg.settingid = settingid;
            tempmsg.sessionid = sessionid;
            tempmsg.msgtime = msgtime;
            tempmsg.isHistoryMsg = true;

            try {
                JSONObject picturemsgjson = new JSONObject(msgjson);
                if (picturemsgjson.has("sendstatus"))
                    tempmsg.sendstatus = picturemsgjson.getInt("sendstatus");
                if (picturemsgjson.has("settingname"))
                    tempmsg.settingname = picturemsgjson.getString("settingname");
                if (picturemsgjson.has("settingicon"))
                    tempmsg.settingicon = picturemsgjson.getString("settingicon");
                if (picturemsgjson.has("textmsg"))
                    tempmsg.textmsg = picturemsgjson.getString("textmsg");
                if (picturemsgjson.has("picturename"))
                    tempmsg.picturename = picturemsgjson.getString("picturename");
                if (picturemsgjson.has("picturetype"))
                    tempmsg.picturetype = picturemsgjson.getString("picturetype");
                if (picturemsgjson.has("picturelocal"))
                    tempmsg.picturelocal = picturemsgjson.getString("picturelocal");
                if (picturemsgjson.has("uiconlocal"))
                    tempmsg.uiconlocal = picturemsgjson.getString("uiconlocal");
                if (picturemsgjson.has("picturethumblocal"))
                    tempmsg.picturethumblocal = picturemsgjson.getString("picturethumblocal");
                if (picturemsgjson.has("picturethumb"))
                    tempmsg.picturethumb = picturemsgjson.getString("picturethumb");
                if (picturemsgjson.has("picturesource"))
                    tempmsg.picturesource = picturemsgjson.getString("picturesource");
                if (picturemsgjson.has("filesize"))
                    tempmsg.filesize = picturemsgjson.getString("filesize");
                if (picturemsgjson.has("isemotion"))
                    tempmsg.isemotion = picturemsgjson.getInt("isemotion");
                if (picturemsgjson.has("uname"))
                    tempmsg.uname = picturemsgjson.getString("uname");
                if (picturemsgjson.has("uicon"))
                    tempmsg.uicon = picturemsgjson.getString("uicon");
                if (picturemsgjson.has("usignature"))
                    tempmsg.usignature = picturemsgjson.getString("usignature");

            }catch (Exception ex2){
                ex2.printStackTrace();
            }
            return tempmsg;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    @Override
    public String toJSONString(BaseMessage msg) {
        return null;
    }

    @Override
    public BaseMessage createByJSONString(String jsonstr) {
        return null;
    }

    /**
     * org.json's put drops a key whose value is null, so null fields are absent from the output
     * and creatFromDB's has() checks then leave them null. The JSON is logged before it is
     * returned.
     */
    public String createJson() {
        try {
            JSONObject picturemsgjson = new JSONObject();
            picturemsgjson.put("msgid", msgid);
            picturemsgjson.put("sendstatus", sendstatus);
            picturemsgjson.put("msgtype", msgtype);
            picturemsgjson.put("uid", uid);
            picturemsgjson.put("uname", uname);
            picturemsgjson.put("uicon", uicon);
            picturemsgjson.put("uiconlocal", uiconlocal);
            picturemsgjson.put("usignature", usignature);
            picturemsgjson.put("textmsg", textmsg);
            picturemsgjson.put("sessionid", sessionid);
            picturemsgjson.put("settingid", settingid);
            picturemsgjson.put("settingname", settingname);
            picturemsgjson.put("settingicon", settingicon);
            picturemsgjson.put("picturename", picturename);
            picturemsgjson.put("picturetype", picturetype);
            picturemsgjson.put("picturethumb", picturethumb);
            picturemsgjson.put("picturethumblocal", picturethumblocal);
            picturemsgjson.put("picturesource", picturesource);
            picturemsgjson.put("picturelocal", picturelocal);
            picturemsgjson.put("isemotion", isemotion);
            picturemsgjson.put("filesize",filesize);
            NtLog.i_logic("图片消息   msg = " + picturemsgjson.toString());
            return picturemsgjson.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
