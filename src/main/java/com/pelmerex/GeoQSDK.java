/*
 * Holds SDK connection settings and drives login for one default connection and for any number of
 * named connections. Most operations come in two forms: one acts on the default Configuration, the
 * other on a per-name Configuration that getConfig(String) creates on first use, with a null name
 * falling back to the default. Set the environment before calling initialize, because initialize
 * builds the base URL from it and, for any api other than soa.api.platform, starts an anonymous
 * login. Login methods put credentials on the Configuration and then run a LoginRunnable either on
 * a short-lived background thread or inline. initDevice chains initialize, a device or
 * anonymous-registration login, a notification-token update and an active-profile fetch, and
 * records the outcome in info.
 */
package com.pelmerex;

import com.pelmerex.commands.LoginRunnable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import soa.api.common.Extra;
import soa.api.user.Data;
import soa.api.user.User_CreateAnonymousService;
import soa.api.user.User_UpdateService;
import soa.api.user.location.UserLocation_ActiveProfileService;

public class GeoQSDK implements ControllerListener {

	/**
     * The key value the localDatabase refresh token.
     */
	protected static final String REFRESH_TOKEN = "_refreshToken";
	
	/**
     * The key value the localDatabase account id.
     */
	protected static final String ACCOUNT_ID = "_accountId";
	
	/**
     * The key value the localDatabase notification token.
     */
	protected static final String NOTIFICATION_TOKEN = "_notificationToken";
	
	/**
     * The key value the localDatabase allow Tracking.
     */
	public static final String ALLOW_TRACKING = "_allowTracking";
	
	
	/**
     * Identify the API version to use.
     */
	public static final String VERSION_1_0 = "1.0";
	
	/**
	 * Eagerly created singleton, so every caller of getInstance shares the same default and named
	 * configurations.
	 */
	private static final GeoQSDK instance = new GeoQSDK();

	/**
	 * Configuration for the default connection, used by the overloads that take no connection
	 * name.
	 */
	private Configuration config = null;
	
	/**
	 * Named connections, filled lazily by getConfig(String); the default connection is never
	 * stored here.
	 */
	private Map<String, Configuration> hmConfig = null;
	
	private Info info = null;
	
	/* Initial state */
    private int timeout = -1;
    
    private GeoQSDK() {
        config = new Configuration();
        hmConfig = new HashMap<String, Configuration>();
    }
    
    public static GeoQSDK getInstance() {
        return instance;
    }
    
    public int getTimeout() {
		return timeout;
	}
    
    public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
    
    /**
     * Returns the map's live key view, so names added later by getConfig(String) show up in a set
     * already returned; the default connection is not included.
     */
    public Set<String> getConnectionNames() {
    	Set<String> sRes = null;
    	if (hmConfig != null) {
    		sRes = hmConfig.keySet();
    	}
		return sRes;
	}
    
    @Override
    public GeoQSDK setSynchronousMode() {
        config.setAsynchronousMode(false);
        return this;
    }
    
    @Override
    public GeoQSDK setSynchronousMode(String connectionName) {
        getConfig(connectionName).setAsynchronousMode(false);
        return this;
    }
    
    @Override
    public GeoQSDK setAsynchronousMode() {
        config.setAsynchronousMode(true);
        return this;
    }

    @Override
    public GeoQSDK setAsynchronousMode(String connectionName) {
        getConfig(connectionName).setAsynchronousMode(true);
        return this;
    }
    
    @Override
    public GeoQSDK setDevelopmentEnvironment() {
        // Only the stored environment changes; an already-initialized connection keeps its base
        // URL until initialize runs again.
        config.setEnvironment("http://dev-services.example");
        return this;
    }

    @Override
    public GeoQSDK setDevelopmentEnvironment(String connectionName) {
        getConfig(connectionName).setEnvironment("http://dev-services.example");
        return this;
    }
    
    public GeoQSDK setDevelopmentLocalEnvironment() {
        config.setEnvironment("http://localhost:8080");
        return this;
    }

    public GeoQSDK setDevelopmentLocalEnvironment(String connectionName) {
        getConfig(connectionName).setEnvironment("http://localhost:8080");
        return this;
    }

    @Override
    public GeoQSDK setProductionEnvironment() {
        config.setEnvironment("https://services.example");
        return this;
    }

    @Override
    public GeoQSDK setProductionEnvironment(String connectionName) {
        getConfig(connectionName).setEnvironment("https://services.example");
        return this;
    }

    /**
     * Sets the same URL as setProductionEnvironment.
     */
    public GeoQSDK setProductionSSLEnvironment() {
        config.setEnvironment("https://services.example");
        return this;
    }

    public GeoQSDK setProductionSSLEnvironment(String connectionName) {
        getConfig(connectionName).setEnvironment("https://services.example");
        return this;
    }
    
    public String getEnvironment() {
		return config.getEnvironment();
	}
    
    public String getEnvironment(String connectionName) {
		return getConfig(connectionName).getEnvironment();
	}
    
    public GeoQSDK setEnvironment(String environment) {
    	config.setEnvironment(environment);
        return this;
    }
    
    public GeoQSDK setEnvironment(String environment, String connectionName) {
    	getConfig(connectionName).setEnvironment(environment);
        return this;
    }
    
    public Configuration getConfig() {
		return config;
	}

	/**
	 * Synchronized so that two threads asking for a new name cannot both insert a Configuration
	 * and end up holding different instances. For example, getConfig("a") on an empty map puts a
	 * new Configuration under "a" and returns it, and later calls return that same object.
	 */
	public synchronized Configuration getConfig(String connectionName) {
		
		// This local hides the config field; the default is reached only through getConfig().
		Configuration config = null;
		
		if (connectionName == null) {
			config = getConfig();
		} else {
			if (hmConfig.get(connectionName) == null) {
				hmConfig.put(connectionName, new Configuration());
			}
			config = hmConfig.get(connectionName);
		}
		
		return config;
	}

    @Override
    public GeoQSDK initialize(String api, String apikey, final ICallbackListener listener) throws Exception {

        config.setApi(api);
        config.setApikey(apikey);
        String baseURL = getConfig().getEnvironment();
        baseURL += "/" + VERSION_1_0 + "/";
        config.setBaseURL(baseURL);
        if (!getConfig().getApi().equals("soa.api.platform")) {
            loginAsAnonymous(new AsyncCallbackListener() {
                @Override
                public void onSuccess(Object res) {
                	listener.onSuccess(null);
                }

				@Override
				public void onError(Error error) {
					listener.onError(error);
				}
            });
        }
        
        return this;
    }
    
    @Override
    public GeoQSDK initialize(String connectionName, String api, String apikey, final ICallbackListener listener) throws Exception {
    	
        getConfig(connectionName).setApi(api);
        getConfig(connectionName).setApikey(apikey);
        String baseURL = getConfig(connectionName).getEnvironment();
        baseURL += "/" + VERSION_1_0 + "/";
        getConfig(connectionName).setBaseURL(baseURL);
        if (!getConfig(connectionName).getApi().equals("soa.api.platform")) {
            loginAsAnonymous(connectionName, new AsyncCallbackListener() {
                @Override
                public void onSuccess(Object res) {
                	listener.onSuccess(null);
                }

				@Override
				public void onError(Error error) {
					listener.onError(error);
				}
            });
        }
        
        return this;
        
	}

    /**
     * Uses mode 4 with no connection name, the same value the named overload uses. Its only caller
     * wraps the listener as an AsyncCallbackListener, so in practice this takes the executor
     * branch.
     */
    private void loginAsAnonymous(ICallbackListener listener) throws Exception {

		try {

        	LoginRunnable runnable = new LoginRunnable(4, listener);
        	
		    if (listener instanceof AsyncCallbackListener) {
		    	// A new one-thread pool for each call; shutdown right after submit still lets the
		    	// queued login finish, then the thread ends. Exceptions thrown inside the
		    	// submitted task reach the Future and not this catch block.
		    	ExecutorService executor = Executors.newFixedThreadPool(1);
		    	executor.submit(runnable);
		    	// This will make the executor accept no new threads
		    	// and finish all existing threads in the queue
		    	executor.shutdown();
		    } else {
		    	runnable.execute();
		    }
		} catch (Exception e) {
		    // Failures while building or running the login inline are reported to the listener
		    // with code "-1" and the exception message.
		    listener.onError(new Error("-1", e.getMessage()));
		}

    }
    
    /**
     * Named-connection form; the runnable receives the connection name so it works on that
     * connection's Configuration.
     */
    private void loginAsAnonymous(String connectionName, ICallbackListener listener) throws Exception {
        
        try {

        	LoginRunnable runnable = new LoginRunnable(connectionName, 4, listener);
        	
		    if (listener instanceof AsyncCallbackListener) {
		    	ExecutorService executor = Executors.newFixedThreadPool(1);
		    	executor.submit(runnable);
		    	// This will make the executor accept no new threads
		    	// and finish all existing threads in the queue
		    	executor.shutdown();
		    } else {
		    	runnable.execute();
		    }
		} catch (Exception e) {
		    listener.onError(new Error("-1", e.getMessage()));
		}

    }

    @Override
    public void loginAsDevice(String refreshToken, ICallbackListener listener) {

        try {

        	getConfig().setRefreshToken(refreshToken);
        	LoginRunnable runnable = new LoginRunnable(1, listener);
        	
		    if (listener instanceof AsyncCallbackListener) {
		    	ExecutorService executor = Executors.newFixedThreadPool(1);
		    	executor.submit(runnable);
		    	// This will make the executor accept no new threads
		    	// and finish all existing threads in the queue
		    	executor.shutdown();
		    } else {
		    	runnable.execute();
		    }

        } catch (Exception e) {
            listener.onError(new Error("-1", e.getMessage()));
        }

    }

    @Override
    public void loginAsDevice(String connectionName, String refreshToken, ICallbackListener listener) {

        try {

        	getConfig(connectionName).setRefreshToken(refreshToken);
        	LoginRunnable runnable = new LoginRunnable(connectionName, 1, listener);
        	
		    if (listener instanceof AsyncCallbackListener) {
		    	ExecutorService executor = Executors.newFixedThreadPool(1);
		    	executor.submit(runnable);
		    	// This will make the executor accept no new threads
		    	// and finish all existing threads in the queue
		    	executor.shutdown();
		    } else {
		    	runnable.execute();
		    }

        } catch (Exception e) {
            listener.onError(new Error("-1", e.getMessage()));
        }

    }

    @Override
    public void loginAsUser(String user, String password, ICallbackListener listener) {

        try {
        	getConfig().setUser(user);
        	getConfig().setPassword(password);
        	LoginRunnable runnable = new LoginRunnable(2, listener);
        	
		    if (listener instanceof AsyncCallbackListener) {
		    	ExecutorService executor = Executors.newFixedThreadPool(1);
		    	executor.submit(runnable);
		    	// This will make the executor accept no new threads
		    	// and finish all existing threads in the queue
		    	executor.shutdown();
		    } else {
		    	runnable.execute();
		    }
        } catch (Exception e) {
            listener.onError(new Error("-1", e.getMessage()));
        }

    }
    
    @Override
    public void loginAsUser(String connectionName, String user, String password, ICallbackListener listener) {

        try {
        	getConfig(connectionName).setUser(user);
        	getConfig(connectionName).setPassword(password);
        	LoginRunnable runnable = new LoginRunnable(connectionName, 2, listener);
        	
		    if (listener instanceof AsyncCallbackListener) {
		    	ExecutorService executor = Executors.newFixedThreadPool(1);
		    	executor.submit(runnable);
		    	// This will make the executor accept no new threads
		    	// and finish all existing threads in the queue
		    	executor.shutdown();
		    } else {
		    	runnable.execute();
		    }
        } catch (Exception e) {
            listener.onError(new Error("-1", e.getMessage()));
        }

    }

    /**
     * Same dispatch pattern as the other logins, using mode 3 with the secret key set on the
     * default Configuration first.
     */
    @Override
    public void loginAsApplication(String secretkey, ICallbackListener listener) {

        try {
        	getConfig().setSecretkey(secretkey);
        	LoginRunnable runnable = new LoginRunnable(3, listener);
        	
		    if (listener instanceof AsyncCallbackListener) {
		    	ExecutorService executor = Executors.newFixedThreadPool(1);
		    	executor.submit(runnable);
		    	// This will make the executor accept no new threads
		    	// and finish all existing threads in the queue
		    	executor.shutdown();
		    } else {
		    	runnable.execute();
		    }
        } catch (Exception e) {
            listener.onError(new Error("-1", e.getMessage()));
        }

    }
    
    @Override
    public void loginAsApplication(String connectionName, String secretkey, ICallbackListener listener) {

        try {
        	getConfig(connectionName).setSecretkey(secretkey);
        	LoginRunnable runnable = new LoginRunnable(connectionName, 3, listener);
        	
		    if (listener instanceof AsyncCallbackListener) {
		    	ExecutorService executor = Executors.newFixedThreadPool(1);
		    	executor.submit(runnable);
		    	// This will make the executor accept no new threads
		    	// and finish all existing threads in the queue
		    	executor.shutdown();
		    } else {
		    	runnable.execute();
		    }
        } catch (Exception e) {
            listener.onError(new Error("-1", e.getMessage()));
        }

    }
    
    private void saveData(String connectionName, String name, String value) {
    	
    	// The key is the name followed by the connection name, so "_accountId" on connection "k1"
    	// is stored as "_accountIdk1". This keeps each connection's values apart even in a shared
    	// local database. The connection must already have a local database set, as initDevice
    	// does.
    	getConfig(connectionName).getLocalDatabase().saveData(name + connectionName, value);
    	
    }
    
    private String readData(String connectionName, String name) {
    	
    	return getConfig(connectionName).getLocalDatabase().readData(name + connectionName);
    	
    }
    
    private void deleteData(String connectionName, String name) {
    	
    	getConfig(connectionName).getLocalDatabase().deleteData(name + connectionName);
    	
    }
    
    /**
     * Does nothing unless an account id is stored for the connection, which means it is
     * registered. In that case the token is first put on the Configuration, because the private
     * overload sends whatever token the Configuration holds.
     */
    public void updateNotificationToken(String connectionName, String notificationToken) throws Exception {
    	if (readData(connectionName, ACCOUNT_ID) != null) {
    		getConfig(connectionName).setNotificationToken(notificationToken);
    		updateNotificationToken(connectionName);
    	}
	}
    
    /**
     * Sends the connection's device id and current token. The token is saved locally only on
     * success; errors are ignored, so NOTIFICATION_TOKEN stays absent and initDevice resends the
     * token after the next successful device login.
     */
    private void updateNotificationToken(final String connectionName) {
    	User_UpdateService.NewInstance.getInputData()
	        .setResourceId(getConfig(connectionName).getDeviceId())
	        .setNotificationsToken(getConfig(connectionName).getNotificationToken())
			.execute(getConfig(connectionName).getAuth(), new AsyncCallbackListener() {
			    @Override
                public void onSuccess(Object obj) {
			    	saveData(connectionName, NOTIFICATION_TOKEN, getConfig(connectionName).getNotificationToken());
			    }

                @Override
                public void onError(Error error) {}
            });
    }
    
    /**
     * The apikey doubles as the connection name, so all state for this device lives under
     * getConfig(apikey) and under local keys suffixed with the apikey. Device id, database and
     * token must be set before initialize, because the callbacks read them back. The method
     * returns as soon as the background login starts; the result appears later in info, never
     * through an exception or listener.
     */
    public void initDevice(String api, final String apikey, ILocalDatabase localDatabase, 
    		String uniqueDeviceId, String androidDeviceManufacturerAndModel, 
    		String androidDeviceVersion, String notificationToken) throws Exception {

    	getConfig(apikey).setUniqueDeviceId(uniqueDeviceId);
    	getConfig(apikey).setLocalDatabase(localDatabase);
    	getConfig(apikey).setNotificationToken(notificationToken);
    	
		// A plain CallbackListener is enough here, since initialize wraps it in its own
		// AsyncCallbackListener.
		initialize(apikey, api, apikey, new CallbackListener() {
    		
    		@Override
    	    public void onSuccess(Object obj) {

    			try {
	    			// Both a stored account id and a stored refresh token are needed to log in as
	    			// the known device. If either is missing, the device is registered anonymously
	    			// instead.
	    			if (readData(apikey, ACCOUNT_ID) != null && readData(apikey, REFRESH_TOKEN) != null) {
		
	    				loginAsDevice(apikey, readData(apikey, REFRESH_TOKEN), new AsyncCallbackListener() {
	    					
	    					@Override
	                        public void onSuccess(Object obj) {
	    						
	    						// The token is sent only when none was stored before and the app
	    						// supplied one. This covers a token that was never saved or whose
	    						// earlier update failed.
	    						if (readData(apikey, NOTIFICATION_TOKEN) == null && getConfig(apikey).getNotificationToken() != null) {
	    							updateNotificationToken(apikey);
	    						}
	    						
	    						activeProfile(apikey);
	    						
	    						info = new Info();
	    						info.setOK();
	                        }
	                        @Override
	                        public void onError(Error error) {
	                        	
	                        	// For an error whose message contains "1004", all three stored
	                        	// values are removed. The next initDevice then finds no account id
	                        	// and takes the anonymous-registration branch. Any other error
	                        	// leaves them, so the same refresh token is tried again next time.
	                        	if (error.getMessage().contains("1004")) {
	                        		deleteData(apikey, ACCOUNT_ID);
	                        		deleteData(apikey, REFRESH_TOKEN);
	                        		deleteData(apikey, NOTIFICATION_TOKEN);
	                        	}
	                        	
	                        	info = new Info();
	    						info.setError();
	                        	info.setError(new Error(error.getCode(), error.getMessage()));
	                        
	                        }
	                    });
	    				
	    			} else {
	    				
		    			// Registers the device with the unique id, device description, fixed
		    			// platform "android", version and current notification token,
		    			// authenticating with the connection's current auth object.
		    			User_CreateAnonymousService.NewInstance.getInputData()
    					.setDeviceId(getConfig(apikey).getUniqueDeviceId())
    					.setDevice(androidDeviceManufacturerAndModel)
    					.setPlatform("android")
    					.setVersion(androidDeviceVersion)
    					.setNotificationsToken(getConfig(apikey).getNotificationToken())
    					.execute(GeoQSDK.getInstance().getConfig(apikey).getAuth(), new AsyncCallbackListener() {
    	                    @Override
    	                    public void onSuccess(Object res) {
    	                    	
    	                    	// The response supplies the server-side device id and both tokens.
    	                    	// These replace the Configuration values, and the auth token and
    	                    	// user type are updated for the requests that follow, such as
    	                    	// activeProfile.
    	                    	Data oData = ((User_CreateAnonymousService.ParametersOut) res).getMessage().getData();
    	                    	String deviceId = oData.getResourceId();
    	                    	getInstance().getConfig(apikey).setDeviceId(deviceId);
    	                    	String refreshToken = oData.getRefreshToken();
    	                    	getInstance().getConfig(apikey).setToken(oData.getToken());
    	                    	// From here the connection acts as the device, so a 1006 logs in again as it.
    	                    	getInstance().getConfig(apikey).setRefreshToken(refreshToken);
    	                    	getInstance().getConfig(apikey).getAuth().setToken(oData.getToken());
    	                    	getInstance().getConfig(apikey).getAuth().setUserType(GeoQAuthenticate.REGISTERED_MOBILE_AUTH);

    	                    	// ACCOUNT_ID and REFRESH_TOKEN are saved together, which is the
    	                    	// pair the first branch checks on the next initDevice.
    	                    	saveData(apikey, ACCOUNT_ID, deviceId);
    	                    	saveData(apikey, REFRESH_TOKEN, refreshToken);
    	                    	
    	                    	// If the app has notificationToken, save to make no calls later
    	                    	if (getConfig(apikey).getNotificationToken() != null) {
        	                    	saveData(apikey, NOTIFICATION_TOKEN, getConfig(apikey).getNotificationToken());
    	                    	}
    	                    	
    	                    	activeProfile(apikey);
    	                    	
    	                    	info = new Info();
    							info.setOK();
    							
    	                    }
    	                    
    	                    @Override
                            public void onWarning(Object res) {

    	                    	// On a warning the returned ticket is saved as the refresh token
    	                    	// and used for a device login. ACCOUNT_ID is saved only after that
    	                    	// login succeeds, so if it fails the next initDevice registers
    	                    	// anonymously again.
    	                    	// info shows a warning while the device login below is in progress.
    	                    	info = new Info();
    							info.setWarning();
    	                    	// The ticket is read from the message itself, not from its data as
    	                    	// in onSuccess.
    	                    	String ticket = ((User_CreateAnonymousService.ParametersOut) res).getMessage().getTicket();
    	                    	saveData(apikey, REFRESH_TOKEN, ticket);
    	                    	
    	                    	loginAsDevice(apikey, ticket, new AsyncCallbackListener() {
    	    	 					
    	                            @Override
    	                            public void onError(Error error) {
    	                            	info = new Info();
    	                            	info.setError();
    	                            	info.setError(new Error(error.getCode(), error.getMessage()));
    	                            }

    	                            @Override
    	                            public void onSuccess(Object obj) {
    	                            	// Stores the device id currently on the Configuration,
    	                            	// which this path does not set itself, as the account id.
    	                            	saveData(apikey, ACCOUNT_ID, getConfig(apikey).getDeviceId());
    	                            	// If the app has notificationToken, save to make no calls later
    	        	                    if ((readData(apikey, NOTIFICATION_TOKEN) == null) && (getConfig(apikey).getNotificationToken() != null)) {
    	        	                    	updateNotificationToken(apikey);
    	        	                    }
    	        	                    activeProfile(apikey);
    	        	                    info = new Info();
    	        	                    info.setOK();
    	        	                }
    	                        });
    	                        
    	                    }
    	                    
    	                    @Override
                            public void onError(Error error) {

    	                    	// A failed registration saves nothing, so the next initDevice
    	                    	// tries to register again.
    	                    	info = new Info();
    							info.setError();
    	                    	info.setError(new Error(error.getCode(), error.getMessage()));
    	                    
    	                    }
    	                });

	    			}
    			} catch (Exception e) {}
            }
            
    		@Override
            public void onError(Error error) {
               
    			// Reached when the anonymous login started by initialize fails; no registration or
    			// device login is attempted.
    			info = new Info();
				info.setError();
            	info.setError(new Error(error.getCode(), error.getMessage()));

            }
    		
    		// Called after each successful login path to load the tracking settings for the
    		// connection named by apikey.
    		private void activeProfile(String apikey) {
    			
    			UserLocation_ActiveProfileService.NewInstance.getInputData().execute(getInstance().getConfig(apikey).getAuth(), new AsyncCallbackListener() {
                    @Override
                    public void onSuccess(Object res) {
                    	
                    	try {
                    	
	                    	// Only extras with the three names below are applied, and unknown
	                    	// names are skipped. For example, profileMinUpdateTime "60000" gives
	                    	// 60000L and profileMinDistance "25.5" gives 25.5f.
	                    	soa.api.user.location.Location oLocation = ((UserLocation_ActiveProfileService.ParametersOut) res).getMessage().getData();
	                    	if (oLocation != null && oLocation.getExtra() != null) {
	                    	
	                    		List<Extra> lExtra = oLocation.getExtra();

	                    		for (Extra extra : lExtra) {
	                    		
	                    			if (extra.getName().equals("profileMinUpdateTime")) {
	                    				getInstance().getConfig(apikey).getTrackingProfile().setMinUpdateTime(Long.parseLong(extra.getValue()));
	                    				continue;
	                    			}
	                    			if (extra.getName().equals("profileMinDistance")) {
	                    				getInstance().getConfig(apikey).getTrackingProfile().setMinDistance(Float.parseFloat(extra.getValue()));
	                    				continue;
	                    			}
	                    			if (extra.getName().equals("profilePeriodicTaskTime")) {
	                    				// Value comes in seconds, stored in milliseconds
	                    				int nCheckingTime = Integer.parseInt(extra.getValue());
	                    				// For example, profilePeriodicTaskTime "30" becomes 30000
	                    				// before it is stored as the checking time.
	                    				nCheckingTime*=1000;
	                    				getInstance().getConfig(apikey).setCheckingTime(nCheckingTime);
	                    				continue;
	                    			}
	                    		}
	                    	}
                    	
                    	} catch (Exception e) {}
                    	
                    }
                    
                    // Errors leave the connection's existing tracking profile and checking time
                    // unchanged.
                    @Override
                    public void onError(Error error) {
                    	
                    }
                });
    		}

    	});
    }

}
