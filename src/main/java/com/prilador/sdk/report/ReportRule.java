/*
 * Builds a report from builder values and sends one or more tracking URLs. Before each request,
 * sendTrack fills the macros in order: play position, then click coordinates, then timestamp. The
 * filled URL is queued at the head of HttpUtil's queue with a ClickParser. The listener hears only
 * of successes whose requestCode matches sendTypeId. Errors only reach the log.
 */
package com.prilador.sdk.report;

import com.joomob.listener.OnSendReportListener;
import com.prilador.sdk.ClickParser;
import com.prilador.sdk.interf.MacroReplace;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

public class ReportRule implements MacroReplace {

	/**
	 * A value of 0 from the builder is stored as -999, the marker for an unset coordinate.
	 */
	private final float ux;
	private final float uy;
	private final float dx;
	private final float dy;
	private final ArrayList<String> arrayList;
	private final int currentPosition;
	/**
	 * True only for a non-empty list; then the list URLs are sent and url is not used.
	 */
	private boolean isArray;
	private final String url;
	final int sendTypeId;
	OnSendReportListener onSendReportListener;
	
	/**
	 * Example: ClickXY(0, 120.5f, 0, 0) gives dx -999, dy 120.5, ux -999 and uy -999. A sendTypeId
	 * still at its default of -1 is logged but kept.
	 */
	private ReportRule(Builder builder) {
        if(builder.dx == 0){
        	dx = -999;
        }else{
            dx      = builder.dx;
        }
        if(builder.dy == 0){
        	dy = -999;
        }else{
            dy      = builder.dy;
        }
        if(builder.ux == 0){
            ux = -999;
        }else{
            ux      = builder.ux;
        }
        if(builder.uy == 0){
            uy = -999;
        }else{
            uy      = builder.uy;
        }
        if(builder.mOnSendReportListener != null) 
        	onSendReportListener = builder.mOnSendReportListener;
        if(builder.sendTypeId == -1)
        	SDKLog.debug(getClass().getName() + "sendTypeId is err, value -1 ");
        sendTypeId 		= builder.sendTypeId;
        if(builder.arrayList != null && !builder.arrayList.isEmpty()){
        	isArray		= true;
        	arrayList	= builder.arrayList;
        }else{
        	arrayList	= new ArrayList<String>();
        }
        // Only a missing single URL becomes ""; in list mode url is copied as given.
        if(!isArray && Utils.stringIsEmpty(builder.url)){
        	SDKLog.debug(getClass().getName() + "url == null");
        	url	= "";
        }else{
        	url	= builder.url;
        }
        currentPosition 	= builder.currentPosition;
    }

	/**
	 * Returns url unchanged if durationStr is empty or the macro is absent. Otherwise every
	 * literal occurrence is replaced, e.g. "p={_PLAYMSEC_}" with "1500" gives "p=1500".
	 */
	@Override
	public String replacePlayMsec(String url, String durationStr) {
		String tempurl = null;
		try{
			if (Utils.stringIsEmpty(durationStr) || !url.contains("{_PLAYMSEC_}")) {
				SDKLog.i("no {_PLAYMSEC_}");
				return url;
			}
			
			tempurl = url.replace("{_PLAYMSEC_}", "" + durationStr);
			SDKLog.debug("replace {_PLAYMSEC_} success  -->url:" + tempurl);
			return tempurl;
			
		}catch(Throwable e){
			SDKLog.e("replacePlayMsec err");
		}
		return tempurl != null ? tempurl : url;
	}

	@Override
	public String replaceClickXY(String tempurl, float downX, float downY, float upX, float upY) {
		try{
			if (!tempurl.contains("__DWXY__") && !tempurl.contains("__UPXY__")) {
				SDKLog.i("no __DWXY__ ");
			}else{
				tempurl = tempurl.replaceAll("__DWXY__",downX+"x"+downY).replaceAll("__UPXY__",upX+"x"+upY);
				SDKLog.debug("replace __DWXY__ success  -->url:" + tempurl);
			}
			
		}catch(Throwable e){
			SDKLog.debug("replace __DWXY__ err");
		}
		
		//替换另外样式
		try{
			if (!tempurl.contains("IT_CLK_PNT_DOWN_X") && !tempurl.contains("IT_CLK_PNT_DOWN_Y")&& 
					!tempurl.contains("IT_CLK_PNT_UP_X")&& !tempurl.contains("IT_CLK_PNT_UP_Y")) {
				SDKLog.i("no IT_CLK_PNT_***:");
				return tempurl;
			}
				
			tempurl = tempurl.replaceAll("IT_CLK_PNT_DOWN_X","" + downX)
					.replaceAll("IT_CLK_PNT_DOWN_Y","" + downY)
					.replaceAll("IT_CLK_PNT_UP_X","" + upX)
					.replaceAll("IT_CLK_PNT_UP_Y","" + upY);
			SDKLog.debug("replace IT_CLK_PNT_*** success  -->url:" + tempurl);
			
		}catch(Throwable e){
			SDKLog.e("replace IT_CLK_PNT_*** err");
		}
		return tempurl;
	}

	@Override
	public String replaceTMS(String tempurl) {
		try{
			// A single clock read, so both macros come from the same instant: __TMS__ gets
			// milliseconds and __TMMS__ gets whole seconds, e.g. 12345678 ms gives 12345.
			long currTimeMil = System.currentTimeMillis();
			if (tempurl.contains("__TMS__")) {
				tempurl = tempurl.replace("__TMS__", "" + currTimeMil);
			} else {
				SDKLog.i("no __TMS__  -->url:" + tempurl);
			}
			
			if (tempurl.contains("__TMMS__")) {
				tempurl = tempurl.replace("__TMMS__", "" + currTimeMil/1000);
			} else {
				SDKLog.i("no __TMMS__");
			}
		}catch(Throwable e){
			SDKLog.e("replace __TMS__ err  -->url:" + tempurl);
		}
		return tempurl;
	}
	
	/**
	 * Sends every list URL in list order, each with the same play position and coordinates.
	 */
	public void sendReportTrack(){
		if(isArray){
			for (String url : arrayList) {
				sendTrack(url);
			}
		}else{
			sendTrack(url);
		}
	}
	
	private void sendTrack(final String url){
		try{
			String report = url;
			SDKLog.debug("sendType:"+ getSendTyepString(sendTypeId) + "  url:" + report);
			// Each replace step returns its input unchanged when its macro is absent.
			// currentPosition is passed as text, so 0 becomes "0" rather than empty and is still
			// substituted.
			HttpUtil.AddTaskToQueueHead(
					replaceTMS(
					replaceClickXY(
					replacePlayMsec(report, "" + currentPosition), 
					dx, 
					dy, 
					ux, 
					uy)),
					sendTypeId,
					new ClickParser(),
					new TaskEntity.OnResultListener() {
						@Override
						public void onResult(Object result) {
							try {
								TaskEntity imprTask = (TaskEntity) result;
								if (imprTask.requestCode == sendTypeId) {
									SDKLog.debug("Send Track Success " + getSendTyepString(sendTypeId) + ":" + imprTask.baseUrl);
									// The listener receives the URL before macro substitution, the
									// one captured by sendTrack.
									if(onSendReportListener != null){
										onSendReportListener.onSuccess(url);
									}
								}
							} catch (Throwable w) {
								SDKLog.debug("Send Track Success But onResult Parser Err :" + w.getMessage());
							}
						}

						@Override
						public void onError(Object result) {
							try {
								TaskEntity imprTask = (TaskEntity) result;
								if (imprTask.requestCode == sendTypeId) {
									SDKLog.debug("Send Track onError :" + getSendTyepString(sendTypeId) + " erromsg--> " + imprTask.error);
								}
							} catch (Throwable w) {
								SDKLog.debug("Send Track onError But onError Parser Err :" + w.getMessage());
							}
						}
					});
		}catch(Throwable e){
			SDKLog.debug("Send Track Err :" + e.getMessage());
		}
	}
	
	/**
	 * Maps ids 523 to 528 and 530 to 533 to labels for log lines; any other id, including 529,
	 * gives "send type err".
	 */
	public String getSendTyepString(int result){
		if(result == 523){
			return "SEND_TYPE_IMP";
		}else if(result == 524){
			return "SEND_TYPE_CLICK";
		}else if(result == 525){
			return "SEND_TYPE_VS";
		}else if(result == 526){
			return "SEND_TYPE_VI";
		}else if(result == 527){
			return "SEND_TYPE_VC";
		}else if(result == 528){
			return "SEND_TYPE_ENDCARD_VC";
		}else if(result == 530){
			return "SEND_TYPE_DF";
		}else if(result == 531){
			return "SEND_TYPE_DA";
		}else if(result == 532){
			return "SEND_TYPE_DI";
		}else if(result == 533){
			return "SEND_TYPE_UNKNOWN";
		}
		return "send type err";
	}

	/**
	 * All fields are optional; sendTypeId defaults to -1 and coordinates left at 0 become -999 in
	 * build.
	 */
	public static final class Builder {
        private ArrayList<String> arrayList;
        private String url;
        private float ux;
        private float uy;
        private float dx;
        private float dy;
        private int currentPosition;
        private OnSendReportListener mOnSendReportListener;
        private int sendTypeId = -1 ;
        
        /**
         * 设置汇报类型
         * @param sendTypeId 
         * 		SEND_TYPE_IMP
       	 * 		SEND_TYPE_CLICK
       	 * 		SEND_TYPE_VC
       	 * 		SEND_TYPE_VI
       	 * 		SEND_TYPE_DA
       	 * 		SEND_TYPE_DF
       	 * 		SEND_TYPE_DI
       	 * 		SEND_TYPE_ENDCARD_VC
       	 * 		SEND_TYPE_VS
         * @return
         */
        public Builder sendTypeId(int sendTypeId){
        	this.sendTypeId = sendTypeId;
        	return this;
        }
        
        public Builder arrayList(ArrayList<String> val){
        	arrayList = val;
        	return this;
        }
        
        public Builder currentPosition(int val){
        	currentPosition = val;
        	return this;
        }
        
        /**
         * Argument order is down x, down y, up x, up y.
         */
        public Builder ClickXY(float dx, float dy, float ux,  float uy){
        	this.dx = dx;
        	this.dy = dy;
        	this.ux = ux;
        	this.uy = uy;
        	return this;
        }

        public Builder url(String val){
            url = val;
            return this;
        }

        public ReportRule build(){
            return new ReportRule(this);
        }
        
		public Builder setRequestListener(OnSendReportListener listener) {
			mOnSendReportListener = listener;
			return this;
		}
    }

}
