package com.norneVio;

import java.io.Serializable;

/**
 * One ad position from the ad config: name, id, type, agent and placement code. The agents report
 * through its status calls, which reach ADManager by the position id, so a copy handed on in an
 * Intent (the splash activity's) reports as the original does.
 */
public class ADParam implements Serializable {
	public static final int STATUS_LOAD_SUCCESS = 1;
	public static final int STATUS_LOAD_FAIL = 2;
	public static final int STATUS_OPENED = 3;
	public static final int STATUS_CLOSED = 4;
	public static final int STATUS_OPEN_SUCCESS = 5;
	public static final int STATUS_OPEN_FAIL = 6;
	public static final int STATUS_CLICKED = 7;

	private int id;
	private String name;
	private String type;
	private String agent;
	private String code;

	public ADParam(int id, String name, String type, String agent, String code) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.agent = agent;
		this.code = code;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getAgent() {
		return agent;
	}

	public String getCode() {
		return code;
	}

	public void setStatusLoadSuccess() {
		ADManager.getInstance().onStatus(id, STATUS_LOAD_SUCCESS);
	}

	public void setStatusLoadFail() {
		ADManager.getInstance().onStatus(id, STATUS_LOAD_FAIL);
	}

	public void setStatusOpened() {
		ADManager.getInstance().onStatus(id, STATUS_OPENED);
	}

	public void setStatusClosed() {
		ADManager.getInstance().onStatus(id, STATUS_CLOSED);
	}

	public void openSuccess() {
		ADManager.getInstance().onStatus(id, STATUS_OPEN_SUCCESS);
	}

	public void openFail() {
		ADManager.getInstance().onStatus(id, STATUS_OPEN_FAIL);
	}

	public void onClicked() {
		ADManager.getInstance().onStatus(id, STATUS_CLICKED);
	}
}
