/*
 * Carries one sign-in reply built by SignInParser. Its code is -1 both by default and when the
 * parser fails, and the constructor keeps the caller's apps list object rather than copying it.
 */
package com.prilador.sdk.entity;

import java.util.ArrayList;

/**
 * 签到结果
 */
public class SignInEntity {
	public int code = -1;
	String aid = "";
	String url = "";
	String rid = "";
	String slf = "";
	ArrayList<String> apps = new ArrayList<String>();

	public SignInEntity(int code, String aid, String url, String rid, String slf, ArrayList<String> apps) {
		this.code = code;
		this.aid = aid;
		this.url = url;
		this.rid = rid;
		this.slf = slf;
		this.apps = apps;
	}

	public String getAid() { return aid; }
	public String getUrl() { return url; }
	public String getRid() { return rid; }
	public String getSlf() { return slf; }
	/**
	 * Returns the same list object the entity holds, so a caller that changes it also changes this
	 * entity.
	 */
	public ArrayList<String> getApps() { return apps; }

	@Override
	public String toString() {
		return "SignInEntity{code=" + code + ", aid=" + aid + ", url=" + url + ", rid=" + rid
				+ ", slf=" + slf + ", apps=" + apps + "}";
	}
}
