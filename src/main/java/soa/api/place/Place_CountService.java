/*
 * Wraps one remote call to the "soa.api.place.count" service behind the IService interface. A
 * caller fills a ParametersIn with a layer id and optional async, cron-schedule and time-zone
 * settings, then calls execute, which hands the input to a factory-built Service. Service sends a
 * GET request and parses the JSON reply with Gson into ParametersOut.SimplifiedMessage. It runs on
 * a single-thread executor when the listener is an AsyncCallbackListener and on the caller's
 * thread otherwise. The reply's response value selects onError, onWarning or onSuccess. Error code
 * 1006 with a token present triggers a re-login for the same user type and exactly one retry.
 */
package soa.api.place;

import com.pelmerex.AsyncCallbackListener;
import com.pelmerex.Error;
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
import soa.api.common.services.Count;
import soa.api.common.services.Paging;

/**
 * Place_CountService class
 */
public interface Place_CountService {
/**
 * ParametersIn class
 *
 */
public class ParametersIn implements IServiceParametersIn {

    /**
     * Maps each declared input parameter name to its Java type name; filled once in the static
     * block below and read only by getParameterType.
     */
    private static HashMap<String, String> m_hmTypes = null;
    // Input parameters
	
	private boolean isAsync = false;
	/**
	 * Cron pattern passed through to the request unchanged; null means the call is not scheduled.
	 */
	private String scheduled = null;
	private String timezone = null;
    private String i_layerId = null;
    static{
        m_hmTypes = new HashMap<String, String>();
        m_hmTypes.put("i_layerId", "java.lang.String");
    }
    /**
     * Results arrive only through listener callbacks; this object itself is the input read by the
     * service.
     */
    public void execute(GeoQAuthenticate auth, ICallbackListener listener){
        NewInstance.getInstance().execute(auth, this, listener);
    }
    /**
     * Gives null for any name not registered in the static block, e.g. "layerId" without the i_
     * prefix yields null.
     */
    public String getParameterType(String parameter){
        String strRes = null;
        if(null != m_hmTypes)
        strRes = m_hmTypes.get(parameter);
        return strRes;
    }
    /**
     * Kept in the same order as getParametersTypes so index i of each array describes the same
     * parameter.
     */
    public String[] getParametersNames(){
        String[] aStrRes = {"i_layerId"};
        return aStrRes;
    }
    public String[] getParametersTypes(){
        String[] aStrRes = {"java.lang.String"};
        return aStrRes;
    }
    
    /**
     * Each with/set method returns this so calls chain, e.g.
     * getInputData().setLayerId(id).withAsynchronousExecution().execute(auth, listener).
     */
    public ParametersIn withAsynchronousExecution() {
    	this.isAsync = true;
		return this;
	}
	
    
    public ParametersIn withScheduleCron(String cronPattern) {
		this.scheduled = cronPattern;
		return this;
	}
	
	public ParametersIn withTimeZone(String timezone) {
		this.timezone = timezone;
		return this;
	}
	
	public boolean isAsync() {
		return isAsync;
	}

	public String getScheduled() {
		return scheduled;
	}

	public String getTimeZone() {
		return timezone;
	}
    
	
    /**
     * Sent as the "layerId" query parameter, and only when non-null.
     */
    public String getLayerId(){
        return i_layerId;
    }
    public ParametersIn setLayerId(String p_i_layerId){
        i_layerId = p_i_layerId;
        return this;
    }

}

/**
 * ParametersOut class
 *
 */
public static class ParametersOut implements IServiceParametersOut {

    /**
     * Holds the most recent parsed reply; after a retry it is replaced by the second reply.
     */
    private SimplifiedMessage message = null;
    

    public SimplifiedMessage getMessage() { 
        return message;
    }

    public void setMessage(SimplifiedMessage message) { 
        this.message = message;
    }
    
    /**
     * Gson target for the JSON reply, so field names must match the reply's keys; the response,
     * message code and message accessors used by Service come from Bean.
     */
    public static class SimplifiedMessage extends Bean {
        private String type = null;
        private Authenticate authenticate = null;
        private Count data = null;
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
        public Count getData() {
            return data;
        }
        public void setData(Count data) {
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

public static class NewInstance{
    /**
     * The cast holds because getParemetersInInstance configures the factory with ParametersIn's
     * class name before creating.
     */
    public static ParametersIn getInputData(){
        return (ParametersIn)getInstance().getParemetersInInstance();
    }
    /**
     * The factory is a shared instance, so the class name is set right before create; create
     * builds whatever class name was set last.
     */
    public static IService getInstance(){
        IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
        srvFact.setImplementationClassName(Service.class.getName());
        IService tmpRes = srvFact.create();
        return tmpRes;
    }

public static class Service implements IService {
    /**
     * Exceptions thrown while building or submitting the runnable, or from the synchronous run,
     * are reported as error "-1" with "Connection error".
     */
    public  void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener){

        try {
        	ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener); 
			if (listener instanceof AsyncCallbackListener) {	        	
	        	// A new one-thread pool per call; shutdown right after submit lets the queued task
	        	// finish and then releases the thread.
	        	ExecutorService executor = Executors.newFixedThreadPool(1);	        
	            executor.submit(runnable);
	            executor.shutdown();		        	
	        }
        	else {
        		runnable.execute();
        	}
        } 
        catch (Exception e) {
        	listener.onError((new Error("-1", "Connection error")));		            
        }
    }
    
    /**
     * Captures auth, input and listener so the same request logic serves both the thread-pool path
     * and the inline path.
     */
    public class ConnectionRunnable implements Runnable {
    	
    	private GeoQAuthenticate auth = null;
    	private IServiceParametersIn p_mapIn = null;
    	private ICallbackListener listener = null;
    	
    	public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
    		this.auth = auth;
    		this.p_mapIn = p_mapIn;
    		this.listener = listener;
    	}

		/**
		 * Anything thrown by execute is caught and dropped here, so on the asynchronous path the
		 * caller hears only the listener calls made inside execute.
		 */
		public void run() {
			try {
				execute();
			} 
			catch (Exception e) { }			 
		}
		
		public void execute() throws Exception {
			
			IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
        	factOut.setImplementationClassName(ParametersOut.class.getName());
        	// One output object is created per call and reused for every reply, so each listener
        	// call receives this same instance.
        	IServiceParametersOut res = factOut.create();
        	
        	InputStream source = null;
        	
        	try {		            	
            	// Concatenates the base URL, "json/exec/", the API name, a slash and the service
            	// name; no separator is inserted between the base URL and "json/exec/".
            	String url = auth.getURL() + "json/exec/" + auth.getApi()+  "/" + "soa.api.place.count";
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                String[] aParameterNames = p_mapIn.getParametersNames();                 
                                        
                if(aParameterNames != null){
                	if(((ParametersIn)p_mapIn).getLayerId() != null && ((ParametersIn)p_mapIn).getLayerId().getClass().getName().equals("java.lang.String"))
                        params.add(new BasicNameValuePair("layerId", ((ParametersIn)p_mapIn).getLayerId().toString()));
                }
                
                Gson gson = new Gson();
                // A null stream skips parsing and is reported through the placeholder-error branch
                // at the end of this block.
                source = Utility.getInstance().retrieveGetStream(url, auth.getToken(),
						p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                if (source != null) {
		        	try {
		        		ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
		                
		        		((ParametersOut) res).setMessage(response);
		        		
		        		// A response value other than ERROR, WARNING or OK, including null,
		        		// results in no listener call at all.
		        		if ("ERROR".equals(response.getResponse())) {
		        			
		        			// Expired token: log in again with the same user type and retry once
		        			if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
		        				// The login call refreshes the token held by auth; a user type not
		        				// listed here skips re-login but still retries with the current
		        				// token.
		        				switch (auth.getUserType()) {
									case GeoQAuthenticate.APPLICATION_USER_AUTH:
										auth.getLogin().loginAsApplication();
										break;
										
									case GeoQAuthenticate.REGISTERED_USER_AUTH:
										auth.getLogin().loginAsUser();
										break;
										
									case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
										auth.getLogin().loginAsDevice();
										break;
										
									case GeoQAuthenticate.ANONYMOUS_AUTH:
										auth.getLogin().loginAsAnonymous();
										break;									
		        				}
		        								        				
		        				// The first stream is closed before source is reassigned, because
		        				// the finally blocks only see the latest stream.
		        				try {source.close();} catch (Exception e) {}
		        				// Exactly one retry: a second ERROR of any code, including 1006,
		        				// goes straight to onError.
		        				source = Utility.getInstance().retrieveGetStream(url, auth.getToken(),
		        						p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
				                if (source != null) {
						        	try {
						        		response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
						                
						        		((ParametersOut) res).setMessage(response);
						        		
						        		if ("ERROR".equals(response.getResponse())) {
						        			listener.onError((new Error(response.getMessageCode(), response.getMessage())));
						        		}
						        		else if ("WARNING".equals(response.getResponse())) {
						        			listener.onWarning(res);
						        		}
						        		else if ("OK".equals(response.getResponse())) {
						        			listener.onSuccess(res);
						        		}								        		
						        	} catch (Exception e) {
						        		// A reply that cannot be read or parsed is replaced by a
						        		// placeholder whose message is "ERROR", and that
						        		// placeholder is reported.
						        		e.printStackTrace();
						        		ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						        		sm.setMessage("ERROR");
						        		((ParametersOut) res).setMessage(sm);
						        		listener.onError((new Error(sm.getMessageCode(), sm.getMessage())));
						        	} finally {
						        		// The outer finally may close this stream again; every
						        		// close is wrapped so a repeated close cannot throw.
						        		if (source != null) {
						        			try {source.close();} catch (Exception e) {}
						        		}
						        	}
				                }
				                else {
				                	ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
				                	sm.setMessage("ERROR");
				                	((ParametersOut) res).setMessage(sm);
				                	listener.onError((new Error(sm.getMessageCode(), sm.getMessage())));
				                }
		        				
		        			}
		        			else {
		        				// Errors other than 1006, or 1006 without a token, are reported
		        				// with the server's own code and message.
		        				listener.onError((new Error(response.getMessageCode(), response.getMessage())));
		        			}
		        		}
		        		else if ("WARNING".equals(response.getResponse())) {
		        			listener.onWarning(res);
		        		}
		        		else if ("OK".equals(response.getResponse())) {
		        			listener.onSuccess(res);
		        		}								        		
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        		ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
		        		sm.setMessage("ERROR");
		        		((ParametersOut) res).setMessage(sm);
		        		listener.onError((new Error(sm.getMessageCode(), sm.getMessage())));
		        	} finally {
		        		if (source != null) {
		        			try {source.close();} catch (Exception e) {}
		        		}
		        	}
                }
                else {
            		// No stream at all is reported the same way as a parse failure, through a
            		// placeholder message set to "ERROR".
            		ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
            		sm.setMessage("ERROR");
            		((ParametersOut) res).setMessage(sm);
            		listener.onError((new Error(sm.getMessageCode(), sm.getMessage())));		            		
                }
                
            } 
            catch (Exception e) {
            	// Catches failures outside the parse blocks, e.g. from retrieveGetStream or a
            	// login call, and reports them as code "-1".
            	listener.onError((new Error("-1", "Connection error")));		            
            }
            finally {
        		if (source != null) {
        			try {source.close();} catch (Exception e) {}
        		}
        	}
		}
    	
    }
    /**
     * Same configure-then-create pattern as getInstance; getInputData uses it to hand callers a
     * ParametersIn.
     */
    public IServiceParametersIn getParemetersInInstance(){
        IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
        srvFact.setImplementationClassName(ParametersIn.class.getName());
        IServiceParametersIn tmpRes = srvFact.create();
        return tmpRes;
    }
    /**
     * Counterpart for the output type; execute builds its own output object directly rather than
     * calling this.
     */
    public IServiceParametersOut getParemetersOutInstance(){
        IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
        srvFact.setImplementationClassName(ParametersOut.class.getName());
        IServiceParametersOut tmpRes = srvFact.create();
        return tmpRes;
    }
}

}


}
