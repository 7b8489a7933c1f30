/*
 * Plain holder for one host read from hosts.xml. It keeps separate LAN and WAN host and port
 * pairs, a scheme, a context path and an enabled flag. It offers both isEnabled and getEnabled for
 * that flag.
 */
package com.yy.web.config.struct;

/**
 * 主机信息(读取自hosts.xml)
 */
public class WebHostStruct {
	
	private String id;
	private String name;
	private boolean enabled;
	/**
	 * The two host and port pairs are stored independently; an unset port stays 0 and an unset
	 * enabled stays false.
	 */
	private String lanHost;
	private int lanPort;
	private String wanHost;
	private int wanPort;
	private String scheme;
	private String contextPath;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** WebHosts 按属性名反射调用 */
	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getLanHost() {
		return lanHost;
	}

	public void setLanHost(String lanHost) {
		this.lanHost = lanHost;
	}

	public int getLanPort() {
		return lanPort;
	}

	public void setLanPort(int lanPort) {
		this.lanPort = lanPort;
	}

	public String getWanHost() {
		return wanHost;
	}

	public void setWanHost(String wanHost) {
		this.wanHost = wanHost;
	}

	public int getWanPort() {
		return wanPort;
	}

	public void setWanPort(int wanPort) {
		this.wanPort = wanPort;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}
}
