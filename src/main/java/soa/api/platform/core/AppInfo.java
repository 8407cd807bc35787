/*
 * Describes an application as a JSON-serializable element: its real app name, customer, API keys,
 * tracking site id, parameters, injections, an enabled flag held as a string and a free-form
 * extras map. Jackson's NON_NULL setting leaves out null fields. trackingSiteId is a primitive
 * int, so it is never null and is written even at its default of 0.
 */
package soa.api.platform.core;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Vector;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppInfo extends ApiElement {

	private String							realappname			= null;
	private String							customer			= null;
	/**
	 * The setters store the caller's collections as they are and the getters return those same
	 * objects, so a change made through either side is seen by both.
	 */
	private Vector<ApiKey>					apiKeys				= null;
	private int								trackingSiteId		= 0;
	private Vector<Parameter>				parameters			= null;
	private Vector<Injection>				injections			= null;
	/**
	 * Held as a string, not a boolean, and no value is checked here.
	 */
	private String							enabled				= null;

	/**
	 * Not created on demand, so getExtras returns null until setExtras is called.
	 */
	private HashMap<String, String>			extras				= null;

	public AppInfo() {
		super();
	}

	public AppInfo(String name) {
		super(name);
	}

	public Vector<ApiKey> getApiKeys() {
		return apiKeys;
	}

	public void setApiKeys(Vector<ApiKey> apiKeys) {
		this.apiKeys = apiKeys;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getRealappname() {
		return realappname;
	}

	public void setRealappname(String realappname) {
		this.realappname = realappname;
	}

	public int getTrackingSiteId() {
		return trackingSiteId;
	}

	public void setTrackingSiteId(int trackingSiteId) {
		this.trackingSiteId = trackingSiteId;
	}

	public Vector<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(Vector<Parameter> parameters) {
		this.parameters = parameters;
	}

	public Vector<Injection> getInjections() {
		return injections;
	}

	public void setInjections(Vector<Injection> injections) {
		this.injections = injections;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public HashMap<String, String> getExtras() {
		return extras;
	}

	public void setExtras(HashMap<String, String> extras) {
		this.extras = extras;
	}

}
