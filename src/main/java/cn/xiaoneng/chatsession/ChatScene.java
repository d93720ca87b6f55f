package cn.xiaoneng.chatsession;

import org.json.JSONObject;

/**
 * Scene settings of one chat session, refreshed from a JSON string by update.
 */
public class ChatScene {

	public String clientid = null;
	public String sessionid = null;
	public int scenemode;
	public JSONObject productinfo = null;
	public int enableevaluation;
	public int score;
	public int evaluable;
	public String source = "input";
	public int devicetype = 0;
	public ChatScene(){
		scenemode = 0;
		enableevaluation = 0;
		score = 0;
		evaluable = 0;
	}
	
	/**
	 * Returns true only when at least one field changed. Null, empty or whitespace-only input
	 * changes nothing and returns false. A number missing from the JSON counts as 0, so leaving
	 * it out resets that field; a string that is missing, empty or unchanged leaves its field as
	 * it is. Any exception returns false, but fields assigned before it keep their new values.
	 */
	public boolean update(String scenejsonstr){
		try{
			if(scenejsonstr != null&&scenejsonstr.trim().length()!=0){
				JSONObject scene = new JSONObject(scenejsonstr);
				boolean bupdate = false;
				int newscenemode = 0;
				if(scene.has("scenemode"))
					newscenemode = scene.getInt("scenemode"); 
				if(newscenemode != scenemode){
					scenemode = newscenemode;
					bupdate = true;
				}
				
				int newenableevaluation = 0;
				if(scene.has("enableevaluation"))
					newenableevaluation = scene.getInt("enableevaluation");
				if(newenableevaluation != enableevaluation){
					enableevaluation = newenableevaluation;
					bupdate = true;
				}
				
				int newscore = 0;
				if(scene.has("score"))
					newscore = scene.getInt("score");
				if(newscore != score){
					score = newscore;
					bupdate = true;
				}
				
				int newevaluable = 0;
				if(scene.has("evaluable"))
					newevaluable = scene.getInt("evaluable");
				if(newevaluable != evaluable){
					evaluable = newevaluable;
					bupdate = true;
				}
				
				String newsource = "";
				if(scene.has("source"))
					newsource = scene.getString("source");
				if((newsource!=null&&newsource.trim().length()!=0)&&!newsource.equals(source)){
					source = newsource;
					bupdate = true;
				}
				
				int newdevicetype = 0;
				if(scene.has("devicetype"))
					newdevicetype = scene.getInt("devicetype");
				if(newdevicetype != devicetype){
					devicetype = newdevicetype;
					bupdate = true;
				}
				
				String newsessionid = "";
				if(scene.has("sessionid"))
					newsessionid = scene.getString("sessionid");
				if((newsessionid!=null&&newsessionid.trim().length()!=0)&&!newsessionid.equals(sessionid)){
					sessionid = newsessionid;
					bupdate = true;
				}
				
				String newproductinfo = "";
				if(scene.has("productinfo"))
					newproductinfo = scene.getString("productinfo");
				if((newproductinfo!=null&&newproductinfo.trim().length()!=0)&&!newproductinfo.equals(String.valueOf(productinfo))){
					productinfo = new JSONObject(newproductinfo);
					bupdate = true;
				}
				return bupdate;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return false;
	}

}
