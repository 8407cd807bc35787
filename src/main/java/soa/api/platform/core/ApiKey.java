/*
 * Holds one API key's credentials and limits as a JSON-serializable element: the key, its secret,
 * the authentication method as a string, an overall quota and optional per-service quotas.
 * Jackson's NON_NULL setting leaves null fields out of the output.
 */
package soa.api.platform.core;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiKey extends ApiElement {

	/**
	 * Each authentication method has an int code and a string form. Nothing here maps one to the
	 * other. authMethod is a free string that the setters never check against the _STR values.
	 */
	public static final int		AUTH_METHOD_SECRET_KEY		= 1;
	public static final String	AUTH_METHOD_SECRET_KEY_STR	= "secret-key";

	public static final int		AUTH_METHOD_SIGNED_TOKEN		= 2;
	public static final String	AUTH_METHOD_SIGNED_TOKEN_STR	= "signed-token";

	public static final int		AUTH_METHOD_USER_PASSWORD		= 3;
	public static final String	AUTH_METHOD_USER_PASSWORD_STR	= "user-password";

	private String			appName				= null;
	private String			authMethod			= null;
	private String			apiKey				= null;
	private String			secretKey			= null;
	/**
	 * Quotas are kept as strings and are not parsed here.
	 */
	private String			quota				= null;
	/**
	 * Stays null until the first addServiceQuota call creates it.
	 */
	private HashMap<String, String> hmServiceQuota		= null;

	public ApiKey() {
		super();
	}

	public ApiKey(String name) {
		super(name);
	}

	/**
	 * With this constructor, appName and secretKey stay null.
	 */
	public ApiKey(String name, String authMethod, String apiKey, String quota) {
		super(name);
		this.authMethod = authMethod;
		this.apiKey = apiKey;
		this.quota = quota;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getQuota() {
		return quota;
	}

	public void setQuota(String quota) {
		this.quota = quota;
	}
	
	/**
	 * Adding a quota for a service that is already present replaces its previous value.
	 */
	public void addServiceQuota(String service, String quota) {
		if (hmServiceQuota == null) {
			hmServiceQuota = new HashMap<String, String>();
		}
		hmServiceQuota.put(service, quota);
	}
	
	/**
	 * Returns null both when no quota map exists yet and when the service has no entry, so a
	 * caller cannot tell the two apart.
	 */
	public String getServiceQuota(String service) {
		String res = null;
		if (hmServiceQuota != null) {
			res = hmServiceQuota.get(service);
		}
		return res;
	}

}
