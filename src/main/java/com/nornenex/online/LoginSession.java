/*
 * Mutable holder for a login's state, cookie, user JSON and token, filled by the constructor and
 * changed through setters.
 */
package com.nornenex.online;

public class LoginSession {

    /**
     * Starts at 1, but the only constructor overwrites it with the passed state.
     */
    private int state = 1;

	private String cookie;
	private String userJson;
	private String token;

	public LoginSession(int state, String cookie, String userJson, String token) {
		this.state = state;
		this.cookie = cookie;
		this.userJson = userJson;
		this.token = token;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getUserJson() {
		return userJson;
	}

	public void setUserJson(String userJson) {
		this.userJson = userJson;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
