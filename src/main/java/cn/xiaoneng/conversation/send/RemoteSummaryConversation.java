/*
 * Builds a conversation summary message. createMsg4Send puts converid and an array of id/content
 * objects, one per NtSummary in the order given, into an NJSONObject. It then passes that to the
 * base ntEvaluation builder, which the rating message also uses.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NJSONObject;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

import org.json.JSONArray;

public class RemoteSummaryConversation extends BaseMsg {
	public String converid;
	public NtSummary[] summary;
	
	public RemoteSummaryConversation(String converid, NtSummary... summary) {
		super();
		this.converid = converid;
		this.summary = summary;
	}

	@Override
	public String createMsg4Send() {
		this.m = NMsgCode.remoteSummaryConversation;
		NJSONObject body=new NJSONObject();
		try {
			body.put("converid", converid);
			JSONArray jsa=new JSONArray();
			for(NtSummary sum:summary){
				NJSONObject jso=new NJSONObject();
				jso.put("id", sum.id);
				jso.put("content", sum.content);
				jsa.put(jso);
			}
			body.put("summary", jsa);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.ntEvaluation(body);
	}

	//----------------------------------------------------摘要
	public static class NtSummary{
		public String id;
		public String content;
	}
	//----------------------------------------------摘要!
}
