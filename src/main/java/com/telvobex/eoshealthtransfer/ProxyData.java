package com.telvobex.eoshealthtransfer;

/**
 * The proxy settings read from proxy.ini. User and password start empty, because the
 * ConnectionManagers always build credentials from them.
 */
public class ProxyData {

	private boolean active;
	private String host;
	private int port;
	private String user = "";
	private String password = "";

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
