package com.xk72.charles.export;

import com.xk72.util.Keep;
import com.xk72.util.KeepMembers;

@Keep
@KeepMembers
public class SessionSazImporter$FiddlerSessionTimers {
	private String serverGotRequest;
	private String clientConnected;
	private String clientBeginRequest;
	private String clientDoneRequest;
	private String serverConnected;
	private String fiddlerBeginRequest;
	private String serverBeginResponse;
	private String serverDoneResponse;
	private String clientBeginResponse;
	private String clientDoneResponse;
	/**
	 * Duration fields default to 0, which the importer treats as not measured and stores as null.
	 */
	private long gatewayTime;
	private long dnsTime;
	private long tcpConnectTime;
	private long httpsHandshakeTime;

	public SessionSazImporter$FiddlerSessionTimers() {
	}

	public String getClientConnected() {
		return this.clientConnected;
	}

	public void setClientConnected(String clientConnected) {
		this.clientConnected = clientConnected;
	}

	public String getClientBeginRequest() {
		return this.clientBeginRequest;
	}

	public void setClientBeginRequest(String clientBeginRequest) {
		this.clientBeginRequest = clientBeginRequest;
	}

	public String getClientDoneRequest() {
		return this.clientDoneRequest;
	}

	public void setClientDoneRequest(String clientDoneRequest) {
		this.clientDoneRequest = clientDoneRequest;
	}

	public String getServerConnected() {
		return this.serverConnected;
	}

	public void setServerConnected(String serverConnected) {
		this.serverConnected = serverConnected;
	}

	public String getFiddlerBeginRequest() {
		return this.fiddlerBeginRequest;
	}

	public void setFiddlerBeginRequest(String fiddlerBeginRequest) {
		this.fiddlerBeginRequest = fiddlerBeginRequest;
	}

	public String getServerGotRequest() {
		return this.serverGotRequest;
	}

	public void setServerGotRequest(String serverGotRequest) {
		this.serverGotRequest = serverGotRequest;
	}

	public String getServerBeginResponse() {
		return this.serverBeginResponse;
	}

	public void setServerBeginResponse(String serverBeginResponse) {
		this.serverBeginResponse = serverBeginResponse;
	}

	public String getServerDoneResponse() {
		return this.serverDoneResponse;
	}

	public void setServerDoneResponse(String serverDoneResponse) {
		this.serverDoneResponse = serverDoneResponse;
	}

	public String getClientBeginResponse() {
		return this.clientBeginResponse;
	}

	public void setClientBeginResponse(String clientBeginResponse) {
		this.clientBeginResponse = clientBeginResponse;
	}

	public String getClientDoneResponse() {
		return this.clientDoneResponse;
	}

	public void setClientDoneResponse(String clientDoneResponse) {
		this.clientDoneResponse = clientDoneResponse;
	}

	public long getGatewayTime() {
		return this.gatewayTime;
	}

	public void setGatewayTime(long gatewayTime) {
		this.gatewayTime = gatewayTime;
	}

	public long getDnsTime() {
		return this.dnsTime;
	}

	public void setDnsTime(long dnsTime) {
		this.dnsTime = dnsTime;
	}

	public long getTcpConnectTime() {
		return this.tcpConnectTime;
	}

	public void setTcpConnectTime(long tcpConnectTime) {
		this.tcpConnectTime = tcpConnectTime;
	}

	public long getHttpsHandshakeTime() {
		return this.httpsHandshakeTime;
	}

	public void setHttpsHandshakeTime(long httpsHandshakeTime) {
		this.httpsHandshakeTime = httpsHandshakeTime;
	}

	/**
	 * Shows only clientConnected; the other timers are left out of the text.
	 */
	public String toString() {
		return "clientConnected = " + this.clientConnected;
	}
}
