/*
 * Builds a rating message for a conversation from a type, a remark and a list of rated items.
 * createMsg4Send assembles a JSON body holding converid, type, remark and an evaluation array,
 * then passes it to the base ntEvaluation builder. NtEvaluation describes one rated item and keeps
 * its chosen options as strings; NtOption is a separate holder for one option.
 */
package cn.xiaoneng.conversation.send;

import android.text.TextUtils;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteEvaluationConversion extends BaseMsg {
	String converid;
	NtEvaluation[] evaluation;
	int type;
	String remark;
	
	public RemoteEvaluationConversion() {
	}
	
	public RemoteEvaluationConversion(String converid,int type,String remark,NtEvaluation... evaluation) {
		super();
		this.converid=converid;
		this.type=type;
		this.evaluation=evaluation;
		this.remark=remark;
	}

	@Override
	public String createMsg4Send() {
		this.m=NMsgCode.remoteEvaluationConverstion;
		JSONObject body=null;
		try {
			body=new JSONObject();
			body.put("converid", converid);
			body.put("type", type);
			body.put("remark", remark);
			JSONArray evaArray=new JSONArray();
			// An item whose itemid is null or empty is skipped, so three items with one such id
			// produce a two-element array.
			for(NtEvaluation eva:evaluation){
				if(TextUtils.isEmpty(eva.itemid))continue;
				JSONObject jso=new JSONObject();
				JSONArray jsa=new JSONArray();
				jso.put("itemid",eva.itemid);
				jso.put("title",eva.title);
				jso.put("content",eva.content);
				jso.put("optiontype",eva.optiontype);
				jso.put("rank",eva.rank);
				jso.put("result",eva.result);
				// The option array holds the first chosen option only; with none chosen it holds
				// one empty string.
				if(eva.option == null || eva.option.isEmpty()){
					jsa.put("");
				}else {
					// JSON object text goes as an object, any other option text as it is.
					String option = eva.option.get(0);
					jsa.put(option.trim().startsWith("{") ? new JSONObject(option) : option);
				}
				jso.put("option",jsa);
				evaArray.put(jso);
			}
			body.put("evaluation", evaArray);
		} catch (Exception e) {
		}
		return super.ntEvaluation(body);
	}
	
	//----------------------------------------------------评价
	public static class NtOption{
		public String optionid="";
		public String content="";
		public int score=0;
	}
	
	public static class NtEvaluation{
		public String itemid="";
		public String title="";
		public String content="";
		public int rank=0;
		public int optiontype=0;
		public String result="";
		public ArrayList<String> option=new ArrayList<String>();
	}
	
	//----------------------------------------------评价!
}
