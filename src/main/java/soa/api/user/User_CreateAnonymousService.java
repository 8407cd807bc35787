/*
 * Sends one request to the service path ending in soa.api.user.create-anonymous and reports the
 * parsed reply to a callback listener. ParametersIn collects seven optional string fields plus
 * execution options, and its execute obtains a Service from the factory and hands itself over.
 * Service.execute wraps the call in a ConnectionRunnable, which runs on its own single-thread
 * executor for an AsyncCallbackListener and in the caller's thread otherwise. The runnable posts
 * the non-null fields as form pairs, maps the JSON reply with Gson into
 * ParametersOut.SimplifiedMessage, stores it in a ParametersOut and calls onError, onWarning or
 * onSuccess according to the reply's response value. On an ERROR with code 1006 while a token is
 * held, it logs in again for the auth's user type and repeats the request one time.
 */
package soa.api.user;

import com.pelmerex.AsyncCallbackListener;
import com.pelmerex.GeoQAuthenticate;
import com.pelmerex.ICallbackListener;
import com.pelmerex.services.IService;
import com.pelmerex.services.IServiceFactory;
import com.pelmerex.services.IServiceParametersIn;
import com.pelmerex.services.IServiceParametersInFactory;
import com.pelmerex.services.IServiceParametersOut;
import com.pelmerex.services.IServiceParametersOutFactory;
import com.pelmerex.util.Utility;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;

public interface User_CreateAnonymousService {
	/***
	 * Define all the service parameters
	 */
	
	class ParametersIn implements IServiceParametersIn {
	
		/**
		 * Execution options that never become form pairs; they are passed as separate arguments to
		 * the stream retrieval call, and default to synchronous with no schedule and no time zone.
		 */
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
	
	    /**
	     * Built once by the static block and shared by every instance; its keys keep the "i_"
	     * prefix and match the names returned by getParametersNames.
	     */
	    private static HashMap<String, String> m_hmTypes = null;
	    static {
	        m_hmTypes = new HashMap<String, String>();
	        m_hmTypes.put("i_extra", "java.lang.String");
	        m_hmTypes.put("i_version", "java.lang.String");
	        m_hmTypes.put("i_key", "java.lang.String");
	        m_hmTypes.put("i_deviceId", "java.lang.String");
	        m_hmTypes.put("i_notificationsToken", "java.lang.String");
	        m_hmTypes.put("i_device", "java.lang.String");
	        m_hmTypes.put("i_platform", "java.lang.String");
	    }
	    
	    /**
	     * Each call builds a fresh Service through NewInstance.getInstance, so no connection state
	     * is kept between calls; the listener's type decides whether the work runs in this thread.
	     */
	    public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
	        NewInstance.getInstance().execute(auth, this, listener);
	    }
	    
	    /***
	     * 
	     * @param p_strParameter
	     * @return Type
	     */
	    public String getParameterType(String p_strParameter) {
	        // Returns null for any name not in the map, e.g. "i_key" gives "java.lang.String" but
	        // "key" gives null, because the lookup uses the prefixed names.
	        String strRes = null;
	        if (m_hmTypes != null) 
	        {
	            strRes = m_hmTypes.get(p_strParameter);
	        }
	        return strRes;
	    }
	    
	    /***
	     * 
	     * @return Array of string with parameters names
	     */
	    public String[] getParametersNames() {
	            // A new array is built on each call, so callers may change it freely; its order
	            // lines up index by index with getParametersTypes. The request code only checks
	            // that this array is not null and does not read its entries.
	            String[] aStrRes = {"i_extra","i_version","i_key","i_deviceId","i_notificationsToken","i_device","i_platform"};
	        return aStrRes;
	    }
	    
	    /***
	     * 
	     * @return Array of string with types
	     */
	    public String[] getParametersTypes() {
	        // Same length and order as getParametersNames, so the type of name i is at index i.
	        String[] aStrRes = {"java.lang.String","java.lang.String","java.lang.String","java.lang.String","java.lang.String","java.lang.String","java.lang.String"};
	        return aStrRes;
	    }

		/**
		 * Each with-method returns this so options and fields can be chained on one builder
		 * expression.
		 */
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}
		
		/**
		 * The pattern is stored as given and not checked here; it is forwarded unchanged with the
		 * request.
		 */
		public ParametersIn withScheduleCron(String cronPattern) {
			this.scheduled = cronPattern;
			return this;	
		}
		
		public ParametersIn withTimeZone(String timezone) {
			this.timezone = timezone;
			return this;	
		}

		public boolean isAsync() {
			return this.isAsync;
		}

		public String getScheduled() {
			return this.scheduled;
		}
		
		public String getTimeZone() {
			return this.timezone;
		}
	
	
	    /***
	     * Getters and Setters
	     */
	    private String i_extra = null;
	    	
	    public String getExtra(){
	        return this.i_extra;
	    }
	    
	    /**
	     * Every setter returns this for chaining; setting a field back to null drops it from the
	     * next request because only non-null fields are posted.
	     */
	    public ParametersIn setExtra(String p_i_extra){
	    	this.i_extra = p_i_extra;
	    	return this;
	    }
	    
	    private String i_version = null;
	    	
	    public String getVersion(){
	        return this.i_version;
	    }
	    
	    public ParametersIn setVersion(String p_i_version){
	    	this.i_version = p_i_version;
	    	return this;
	    }
	    
	    private String i_key = null;
	    	
	    public String getKey(){
	        return this.i_key;
	    }
	    
	    public ParametersIn setKey(String p_i_key){
	    	this.i_key = p_i_key;
	    	return this;
	    }
	    
	    private String i_deviceId = null;
	    	
	    public String getDeviceId(){
	        return this.i_deviceId;
	    }
	    
	    public ParametersIn setDeviceId(String p_i_deviceId){
	    	this.i_deviceId = p_i_deviceId;
	    	return this;
	    }
	    
	    private String i_notificationsToken = null;
	    	
	    public String getNotificationsToken(){
	        return this.i_notificationsToken;
	    }
	    
	    public ParametersIn setNotificationsToken(String p_i_notificationsToken){
	    	this.i_notificationsToken = p_i_notificationsToken;
	    	return this;
	    }
	    
	    private String i_device = null;
	    	
	    public String getDevice(){
	        return this.i_device;
	    }
	    
	    public ParametersIn setDevice(String p_i_device){
	    	this.i_device = p_i_device;
	    	return this;
	    }
	    
	    private String i_platform = null;
	    	
	    public String getPlatform(){
	        return this.i_platform;
	    }
	    
	    public ParametersIn setPlatform(String p_i_platform){
	    	this.i_platform = p_i_platform;
	    	return this;
	    }
	}
	
	/***
	 * Define all the service response
	 */
	class ParametersOut implements IServiceParametersOut {
	
		private SimplifiedMessage message = null;
	
	    public SimplifiedMessage getMessage() {
			return message;
		}
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
	
		/**
		 * Gson fills these fields from JSON keys of the same names; response status, message code
		 * and message text are read through methods this class gets from Bean.
		 */
		public static class SimplifiedMessage extends Bean {
	        private String type = null;
	        private Authenticate authenticate = null;
	        private Data data = null;
	        private String ticket = null;
	        private Paging paging = null;
			public String getType() {
				return type;
			}
			public void setType(String type) {
				this.type = type;
			}
			public Authenticate getAuthenticate() {
				return authenticate;
			}
			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}
			public Data getData() {
				return data;
			}
			public void setData(Data data) {
				this.data = data;
			}
			public String getTicket() {
				return ticket;
			}
			public void setTicket(String ticket) {
				this.ticket = ticket;
			}
			public Paging getPaging() {
				return paging;
			}
			public void setPaging(Paging paging) {
				this.paging = paging;
			}
		}
	
	}
	
	/***
	 * Define the service instance where in /out implementations are declared
	 */
	static class NewInstance {
	    
	    /***
	     * 
	     * @return ParametersIn
	     */
	    public static ParametersIn getInputData() {
	        // The cast holds because getParemetersInInstance sets the parameters-in factory to
	        // build this file's ParametersIn right before creating it.
	        return (User_CreateAnonymousService.ParametersIn) User_CreateAnonymousService.NewInstance.getInstance().getParemetersInInstance();
	    }
	    
	    /***
	     * 
	     * @return IService
	     */
	    public static IService getInstance() {
	        // The implementation class name is set right before create so that the factory builds
	        // this file's Service.
	        IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
	        srvFact.setImplementationClassName(User_CreateAnonymousService.NewInstance.Service.class.getName());
	        return (IService) srvFact.create();
	    }
	    
	    public static class Service implements IService { 
	    
	        /**
	         * Holds the three values captured at construction; the same object serves both paths,
	         * through run on a worker thread and through execute when called directly.
	         */
	        public class ConnectionRunnable implements Runnable {
	            /**
	             * The auth (i.e., the GeoQAuthenticate instance)
	             */
	            private GeoQAuthenticate auth = null;
	            /**
	             * The p_mapIn
	             */
	            private IServiceParametersIn p_mapIn = null;
	            /**
	             * The instance of the callback listener
	             */
	            private ICallbackListener listener = null;
	            /***
	             * 
	             * @param auth
	             * @param p_mapIn
	             * @param listener
	             */
	            public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
	                this.auth = auth;
	                this.p_mapIn = p_mapIn;
	                this.listener = listener;
	            }
	            /***
	             * The run function
	             */
	            public void run() {
	                // Any exception that escapes execute ends here without a callback; execute
	                // itself reports most failures to the listener before returning.
	                try {
	                    execute();
	                } 
	                catch (Exception e) {            
	                }
	            }
	            
	            /***
	             * Execution
	             * @throws Exception
	             */
	            public void execute() throws Exception 
	            {
	            	// The result holder is created before the request so that each branch below
	            	// can store a message in it before calling the listener.
	            	IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
	            	factOut.setImplementationClassName(User_CreateAnonymousService.ParametersOut.class.getName());
	            	ParametersOut res = (User_CreateAnonymousService.ParametersOut) factOut.create();
	                InputStream source = null;
	                /**
	                 * Establish connection
	                 */
	                try {
	                	// The endpoint is the auth's base URL, the fixed segment, the API name and
	                	// the service name; e.g. a base "B/" and API "A" give
	                	// "B/json/exec/A/soa.api.user.create-anonymous".
	                	String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.user.create-anonymous";
	                	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	                	// Form names are the field names without the "i_" prefix, e.g. i_deviceId
	                	// is posted as deviceId.
	                	if (p_mapIn != null)
	                	{
	                		String[] aParameterNames = p_mapIn.getParametersNames();
	                		/** Define the parameters based on Parameters in **/
	                		if (aParameterNames != null)
	                		{
	                    		
	                    		
	                    		// The class-name check passes for any non-null String, so each
	                    		// non-null field adds one pair in the fixed order extra, version,
	                    		// key, deviceId, notificationsToken, device, platform; e.g. with
	                    		// only setKey("k") and setPlatform("p") the list is key=k,
	                    		// platform=p.
	                    		if(((ParametersIn) p_mapIn).getExtra() != null && ((ParametersIn) p_mapIn).getExtra().getClass().getName().equals("java.lang.String"))
 								{
	                    			params.add(new BasicNameValuePair("extra",((ParametersIn) p_mapIn).getExtra().toString()));
 								}	
                    		
                    		
	                    		if(((ParametersIn) p_mapIn).getVersion() != null && ((ParametersIn) p_mapIn).getVersion().getClass().getName().equals("java.lang.String"))
 								{
	                    			params.add(new BasicNameValuePair("version",((ParametersIn) p_mapIn).getVersion().toString()));
 								}	
                    		
                    		
	                    		if(((ParametersIn) p_mapIn).getKey() != null && ((ParametersIn) p_mapIn).getKey().getClass().getName().equals("java.lang.String"))
 								{
	                    			params.add(new BasicNameValuePair("key",((ParametersIn) p_mapIn).getKey().toString()));
 								}	
                    		
                    		
	                    		if(((ParametersIn) p_mapIn).getDeviceId() != null && ((ParametersIn) p_mapIn).getDeviceId().getClass().getName().equals("java.lang.String"))
 								{
	                    			params.add(new BasicNameValuePair("deviceId",((ParametersIn) p_mapIn).getDeviceId().toString()));
 								}	
                    		
                    		
	                    		if(((ParametersIn) p_mapIn).getNotificationsToken() != null && ((ParametersIn) p_mapIn).getNotificationsToken().getClass().getName().equals("java.lang.String"))
 								{
	                    			params.add(new BasicNameValuePair("notificationsToken",((ParametersIn) p_mapIn).getNotificationsToken().toString()));
 								}	
                    		
                    		
	                    		if(((ParametersIn) p_mapIn).getDevice() != null && ((ParametersIn) p_mapIn).getDevice().getClass().getName().equals("java.lang.String"))
 								{
	                    			params.add(new BasicNameValuePair("device",((ParametersIn) p_mapIn).getDevice().toString()));
 								}	
                    		
                    		
	                    		if(((ParametersIn) p_mapIn).getPlatform() != null && ((ParametersIn) p_mapIn).getPlatform().getClass().getName().equals("java.lang.String"))
 								{
	                    			params.add(new BasicNameValuePair("platform",((ParametersIn) p_mapIn).getPlatform().toString()));
 								}	
                    		
                    	}
	                	}
	                	/** Create json **/
	                	Gson gson = new Gson();
	                	// The token and the three execution options travel beside the form pairs,
	                	// so they affect how the call is sent but are not part of params.
	                	source = Utility.getInstance().retrievePostStream(url, this.auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
	            
	                	if (source != null) {
	                        try 
	                        {
	                            /**
	                             * Map the JSON response
	                             */
	                            ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
	                            // The message is stored before dispatch so that the listener sees
	                            // it in res whichever callback runs.
	                            res.setMessage(response);
	        
	                            // Dispatch is by the response value: ERROR goes to onError,
	                            // WARNING to onWarning, OK to onSuccess; any other value calls no
	                            // listener method at all.
	                            if ("ERROR".equals(response.getResponse())) {
	                            	// 1006: the token has to be renewed by logging in again
	                            	if ("1006".equals(response.getMessageCode()) && this.auth.getToken() != null)
	                            	{
	                            		// A user type matching none of the four cases skips the
	                            		// login but still repeats the request with whatever token
	                            		// auth then holds.
	                            		switch (this.auth.getUserType())
	                            		{
	                            			case GeoQAuthenticate.APPLICATION_USER_AUTH:
	                            				this.auth.getLogin().loginAsApplication();
	                            				break;
	                            			case GeoQAuthenticate.REGISTERED_USER_AUTH:
	                            				this.auth.getLogin().loginAsUser();
	                            				break;
	                            			case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
	                            				this.auth.getLogin().loginAsDevice();
	                            				break;
	                            			case GeoQAuthenticate.ANONYMOUS_AUTH:
	                            				this.auth.getLogin().loginAsAnonymous();
	                            				break;	
	                            		}
	                            		
	                            		// The first stream is closed before the variable is
	                            		// reused, since the finally block below only closes the
	                            		// stream the variable holds at that time.
	                            		try { source.close(); } catch (Exception e) { }
	                            		// The repeat uses the same URL, form pairs and options
	                            		// with the renewed token, and its reply is not checked for
	                            		// code 1006 again, so at most one repeat happens per call.
	                            		source = Utility.getInstance().retrieveGetStream(url, this.auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
	                            		if (source != null) {
	                            			try 
		                            		{
	                            				response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
	                            				res.setMessage(response);
	                            				// Same three-way dispatch as for the first reply; an
	                            				// unlisted response value again reaches no callback.
	                            				if ("ERROR".equals(response.getResponse()))
			                                    {
			                                		this.listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
			                                    }
			                                    else if ("WARNING".equals(response.getResponse()))
			                                    {
			                                    	this.listener.onWarning(res);
			                                    	
			                                    }
			                                    else if ("OK".equals(response.getResponse()))
			                                    {
			                                    	this.listener.onSuccess(res);
			                                    }
	                            			}
	                            			catch (Exception e)
	                            			{
	                            				e.printStackTrace();
		                                    	ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
		                                    	sm.setMessage("ERROR");
		                                    	res.setMessage(sm);
		                                    	this.listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
	                            			}
		                            		finally
		                                    {
		                                        // Closes the second stream whether mapping succeeded
		                                        // or not.
		                                        if (source != null) {
		                                        	try {
		                                        		source.close();
		                                        	} catch (Exception e) {
		                                        	}
		                                        }
		                                    }
	                            		}
	                            		else {
	                            			ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
	                            			sm.setMessage("ERROR");
	                            			res.setMessage(sm);
	                            			this.listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
	                            		}
	                            	}
	                            	else this.listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
	                            }
	                            else if ("WARNING".equals(response.getResponse()))
	                            {
	                            	this.listener.onWarning(res);
	                            	
	                            }
	                            else if ("OK".equals(response.getResponse()))
	                            {
	                            	this.listener.onSuccess(res);
	                            }
	                        }
	                        catch (Exception e)
	                        {
	                        	// Any exception while reading, mapping or dispatching the first
	                        	// reply lands here, including one thrown by a listener callback,
	                        	// which is then followed by an onError call.
	                        	e.printStackTrace();
	                        	ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
	                        	sm.setMessage("ERROR");
	                        	res.setMessage(sm);
	                        	this.listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
	                        }
	                        finally
	                        {
	                            // After a repeat, source holds the second stream, so this closes
	                            // that one rather than the first.
	                            if (source != null) {
	                            	try {
	                            		source.close();
	                            	} catch (Exception e) {
	                            	}
	                            }
	                        }
	                	}
	                	else {
	                		ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
	                		sm.setMessage("ERROR");
	                		res.setMessage(sm);
	                		this.listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
	                	}
	                } catch (Exception e) {
	                	// Exceptions from building the request or from the retrieval call end here
	                	// and are reported with code "-1" and no message stored in res.
	                	this.listener.onError(new com.pelmerex.Error("-1","Connection error"));
	                }
	            }
	        }
	        /***
	         * Execute the service
	         */
	        public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
	            // Exceptions raised while starting the work, or thrown out of a direct execute
	            // call, are reported as a connection error with code "-1".
	            try {
	                ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
	                // Only an AsyncCallbackListener moves the work off the caller's thread; any
	                // other listener makes this method return only after the callbacks have run.
	                if (listener instanceof AsyncCallbackListener)
	                {
	                    /** Use asynchronous execution**/
	                    ExecutorService executor = Executors.newFixedThreadPool(1);
	                    // Each call gets its own one-thread pool; shutdown right after submit lets
	                    // the queued task finish and then releases the thread, while this method
	                    // returns at once.
	                    executor.submit(runnable);
	                    executor.shutdown();
	                }
	                else
	                {
	                    /** Execute in this thread **/
	                    runnable.execute();
	                }
	            } catch (Exception e) {
	            	listener.onError(new com.pelmerex.Error("-1","Connection error"));
	            }
	        }
	        /***
	         * 
	         * @return ParametersIn Instance
	         */
	        public IServiceParametersIn getParemetersInInstance() {
	            // Points the parameters-in factory at this file's ParametersIn before creating it,
	            // which is what makes the cast in getInputData hold.
	            IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
	            srvFact.setImplementationClassName(User_CreateAnonymousService.ParametersIn.class.getName());
	            return (IServiceParametersIn) srvFact.create();
	        }   
	        
	        /***
	         * 
	         * @return ParametersOut Instance
	         */
	        public IServiceParametersOut getParemetersOutInstance() {
	            // Builds a ParametersOut the same way the runnable does at the start of execute,
	            // by setting the class name on the parameters-out factory before create.
	            IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
	            srvFact.setImplementationClassName(User_CreateAnonymousService.ParametersOut.class.getName());
	            return (IServiceParametersOut) srvFact.create();
	        }
	    }
	}
}
