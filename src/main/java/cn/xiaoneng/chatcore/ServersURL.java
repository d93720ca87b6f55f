/*
 * Holds the server addresses the SDK uses and converts them to and from one JSON string for
 * storage. saveServersToDB writes the address fields under fixed keys and getServersFromDB reads
 * the same keys back; _result, _sellerid and _updateTimeStamp are left out of that string.
 */
package cn.xiaoneng.chatcore;

import org.json.JSONException;
import org.json.JSONObject;

public class ServersURL {
	/**
	 * Starts at 1, the failure value, and is never changed inside this class.
	 */
	public int _result = 1; //请求到的结果  1 失败 0 成功
	
	public String _sellerid = null;
	public String _t2dstatus = null;
	
	public String _tchatgourl = null;
	
	public String _fileserver = null;
	public String _manageserver = null;
	public String _trailserver = null;
	

	public String _immqttsever = null;
	public String _t2dmqttsever = null;
	public String _tchatmqttsever = null;
	
	public String _imsever2 = null;
	public String _t2dsever2 = null;
	public String _tchatsever2 = null;
	
	public String _historyserver = null;
	public String _agentserver = null;
	public String _coopurl = null;
	public String _queryurl = null;
	public String _apiserver = null;//通过apiserver获取其他url
	
	/**
	 * Milliseconds since the epoch at the last updateTimeStamp call; 0 until then.
	 */
	public long _updateTimeStamp = 0;
	
	public boolean getServersFromDB(String encodedgourl){
		try {
			
			// Every key is read with getString, which throws when a key is absent, so one missing
			// key sends control to the catch and returns false, with the fields read before it
			// already overwritten.
			JSONObject serversobj = new JSONObject(encodedgourl);
			
			_t2dstatus = serversobj.getString("t2dstatus");
			_tchatgourl = serversobj.getString("tchatgourl");
			
			_fileserver = serversobj.getString("fileserver");
			_manageserver = serversobj.getString("manageserver");
			_trailserver = serversobj.getString("trailserver");
			
			_immqttsever = serversobj.getString("immqttsever");
			_t2dmqttsever = serversobj.getString("t2dmqttsever");
			_tchatmqttsever = serversobj.getString("tchatmqttsever");
			
			_imsever2 = serversobj.getString("imsever2");
			_t2dsever2 = serversobj.getString("t2dsever2");
			_tchatsever2 = serversobj.getString("tchatsever2");
			
			// The stored key is "history", not the field's name; saveServersToDB writes under the
			// same key.
			_historyserver = serversobj.getString("history");
			_agentserver = serversobj.getString("agentserver");
			_coopurl = serversobj.getString("coopurl");
			
			_queryurl = serversobj.getString("queryurl");
			
			_apiserver = serversobj.getString("apiserver");
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void updateTimeStamp(){
		_updateTimeStamp = System.currentTimeMillis();
	}
	
	public String saveServersToDB(){
		
		JSONObject serversobj = new JSONObject();

		try {
			// org.json drops a key whose value is null, so any null field is omitted here and a
			// later getServersFromDB on this string returns false.
			serversobj.put("t2dstatus", _t2dstatus);
			serversobj.put("tchatgourl", _tchatgourl);
			
			serversobj.put("fileserver", _fileserver);
			serversobj.put("manageserver", _manageserver);
			serversobj.put("trailserver", _trailserver);
			
			serversobj.put("immqttsever", _immqttsever);
			serversobj.put("t2dmqttsever", _t2dmqttsever);
			serversobj.put("tchatmqttsever", _tchatmqttsever);
			
			serversobj.put("imsever2", _imsever2);
			serversobj.put("t2dsever2", _t2dsever2);
			serversobj.put("tchatsever2", _tchatsever2);
			
			serversobj.put("history", _historyserver);
			serversobj.put("agentserver", _agentserver);
			serversobj.put("coopurl", _coopurl);
			
			serversobj.put("queryurl", _queryurl);
			
			serversobj.put("apiserver", _apiserver);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return serversobj.toString();
	}
	
}
