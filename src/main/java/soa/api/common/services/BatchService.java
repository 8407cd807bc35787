/*
 * Holds the state of one batched call as a serializable bean: the auth type, API name and key,
 * device and account ids, token, ticket, user agent, time zone, a process name and object, a
 * message, and three timestamps. Fields are set through the full constructor or one setter at a
 * time, and nothing checks or links their values.
 */
package soa.api.common.services;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Jackson leaves null properties out of its JSON, so unset strings, proc and message are dropped,
 * while the int and long fields are primitives and are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BatchService implements Serializable {

    /**
     * Stays -1 unless the full constructor or setAuthType gives it another value; it is written to
     * JSON even at -1.
     */
    private int authType = -1;

    private String apiname = null;
    private String apikey = null;
    private String mobileDeviceId = null;

    private String accountId = null;
    private String token = null;
    private String ticket = null;

    private String userAgent = null;
    private String timezone = null;

    /**
     * The process name and the proc object are set independently, and no code here keeps the two
     * in step.
     */
    private String process = null;
    private Process proc = null;
    private Message message = null;

    /**
     * These three default to 0, and only pendingTimestamp is filled by the full constructor; the
     * other two change only through their setters.
     */
    private long pendingTimestamp;
    private long processingTimestamp;
    private long endedTimestamp;

    /**
     * Leaves every field at its default so Jackson can build an instance before filling it through
     * the setters.
     */
    public BatchService() {
    }

    /**
     * Sets every field except accountId, message, processingTimestamp and endedTimestamp, which
     * stay null or 0 until their setters are called.
     */
    public BatchService(long pendingTimestamp, int _authType, String _apiname, String _apikey, String _mobileDeviceId, String _token, String _ticket, String _userAgent, String _timezone, String _process, Process _proc) {

        this.pendingTimestamp = pendingTimestamp;
        authType = _authType;
        apiname = _apiname;
        apikey = _apikey;
        mobileDeviceId = _mobileDeviceId;
        token = _token;
        ticket = _ticket;
        userAgent = _userAgent;
        timezone = _timezone;
        process = _process;
        proc = _proc;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public String getApiname() {
        return apiname;
    }

    public void setApiname(String apiname) {
        this.apiname = apiname;
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getMobileDeviceId() {
        return mobileDeviceId;
    }

    public void setMobileDeviceId(String mobileDeviceId) {
        this.mobileDeviceId = mobileDeviceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getPendingTimestamp() {
        return pendingTimestamp;
    }

    public void setPendingTimestamp(long pendingTimestamp) {
        this.pendingTimestamp = pendingTimestamp;
    }

    public long getProcessingTimestamp() {
        return processingTimestamp;
    }

    public void setProcessingTimestamp(long processingTimestamp) {
        this.processingTimestamp = processingTimestamp;
    }

    public long getEndedTimestamp() {
        return endedTimestamp;
    }

    public void setEndedTimestamp(long endedTimestamp) {
        this.endedTimestamp = endedTimestamp;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public Process getProc() {
        return proc;
    }

    public void setProc(Process proc) {
        this.proc = proc;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

}
