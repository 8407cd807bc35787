/*
 * Builds and sends the remote user-create call. Callers fill a ParametersIn through chained
 * setters, and its execute method hands itself to the service that NewInstance creates from a
 * factory. Service.execute wraps the call in a ConnectionRunnable, which runs on a one-thread
 * executor when the listener is an AsyncCallbackListener and on the calling thread otherwise. The
 * runnable turns each non-null input field into a form parameter, posts them to a URL built from
 * the authentication object, and parses the JSON reply into ParametersOut.SimplifiedMessage with
 * Gson. It then reports through the listener's onSuccess, onWarning or onError, and a reply with
 * message code 1006 while a token is held triggers one fresh login and one repeated post.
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

/**
 * Serves only as a namespace that groups the input, output and service classes of this one remote
 * operation, since it declares no methods of its own.
 */
public abstract interface User_CreateService {

//<InputParameters>

    public static class ParametersIn implements IServiceParametersIn {

    //<InputParametersMetadata>

        private static HashMap<String, String> m_hmTypes = null;

        static {
            // Filled once at class load. Each key is a field name with its i_ prefix, and each
            // value is the Java type name that getParameterType returns. Every entry must stay in
            // step with getParametersNames and getParametersTypes.
            m_hmTypes = new HashMap<String, String>();
            
            m_hmTypes.put("i_extra", "java.lang.String");
            
            m_hmTypes.put("i_version", "java.lang.String");
            
            m_hmTypes.put("i_password", "java.lang.String");
            
            m_hmTypes.put("i_key", "java.lang.String");
            
            m_hmTypes.put("i_email", "java.lang.String");
            
            m_hmTypes.put("i_deviceId", "java.lang.String");
            
            m_hmTypes.put("i_notificationsToken", "java.lang.String");
            
            m_hmTypes.put("i_device", "java.lang.String");
            
            m_hmTypes.put("i_username", "java.lang.String");
            
            m_hmTypes.put("i_platform", "java.lang.String");
            
        }

    //</InputParametersMetadata>

    //<InputParametersMembers>

        private boolean isAsync = false;
        /**
         * These execution options are not request fields. They are absent from the type map and
         * name arrays, and they reach retrievePostStream as separate arguments rather than as form
         * parameters.
         */
        private String scheduled = null;
        private String timezone = null;
    
        /**
         * There is one field per remote input. A null value leaves that parameter out of the
         * request entirely, so an unset field and an omitted one behave the same.
         */
        private String i_extra = null;
        private String i_version = null;
        private String i_password = null;
        private String i_key = null;
        private String i_email = null;
        private String i_deviceId = null;
        private String i_notificationsToken = null;
        private String i_device = null;
        private String i_username = null;
        private String i_platform = null;

    //</InputParametersMembers>

    	public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
            // Gets the service through NewInstance, which configures the factory before creating
            // it, and passes this object as the input. Whether the call runs on another thread
            // depends on the listener type, not on isAsync.
            NewInstance.getInstance().execute(auth, this, listener);
        } 
    //<InputParametersMethods>


        @Override
        public String getParameterType(String p_sParameterName) {
            // Returns null for any name not in the map. For example, "extra" without the prefix
            // yields null, while "i_extra" yields java.lang.String.
            String strRes = null;
            if (m_hmTypes != null) {
                strRes = m_hmTypes.get(p_sParameterName);
            }
            return strRes;
        }

        @Override
        public String[] getParametersNames() {
            // The order here matches getParametersTypes by position, so index 4 is i_email in this
            // array and also its type in the other. Reordering one array without the other breaks
            // that pairing.
            String[] aStrRes = {
            
                "i_extra",
            
                "i_version",
            
                "i_password",
            
                "i_key",
            
                "i_email",
            
                "i_deviceId",
            
                "i_notificationsToken",
            
                "i_device",
            
                "i_username",
            
                "i_platform"
                
            };

            return aStrRes;
        }

        @Override
        public String[] getParametersTypes() {
            // Holds ten entries, all java.lang.String, one for each name in getParametersNames and
            // in the same order.
            String[] aStrRes = {
            
                "java.lang.String",
                
                "java.lang.String",
                
                "java.lang.String",
                
                "java.lang.String",
                
                "java.lang.String",
                
                "java.lang.String",
                
                "java.lang.String",
                
                "java.lang.String",
                
                "java.lang.String",
                
                "java.lang.String"
                
            };
            return aStrRes;
        }
        /**
         * Sets a flag that is sent to retrievePostStream with the request. It does not decide
         * whether the client runs the call on another thread; Service.execute chooses that from
         * the listener type.
         */
        public ParametersIn withAsynchronousExecution() {
            this.isAsync = true;
            return this;
        }
        /**
         * Stores the pattern as given, without checking it. It is passed to retrievePostStream
         * together with the zone set by withTimeZone.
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
            return isAsync;
        }
        public String getScheduled() {
            return scheduled;
        }
        public String getTimeZone() {
            return timezone;
        }
        
        public String getExtra() {
            return this.i_extra;
        }
        /**
         * Each setter returns this so inputs can be chained, for example
         * getInputData().setEmail(e).setPassword(p).execute(auth, listener).
         */
        public ParametersIn setExtra(String p_i_extra) {
            this.i_extra = p_i_extra;
            return this;
        }
        
        public String getVersion() {
            return this.i_version;
        }
        public ParametersIn setVersion(String p_i_version) {
            this.i_version = p_i_version;
            return this;
        }
        
        public String getPassword() {
            return this.i_password;
        }
        public ParametersIn setPassword(String p_i_password) {
            this.i_password = p_i_password;
            return this;
        }
        
        public String getKey() {
            return this.i_key;
        }
        public ParametersIn setKey(String p_i_key) {
            this.i_key = p_i_key;
            return this;
        }
        
        public String getEmail() {
            return this.i_email;
        }
        public ParametersIn setEmail(String p_i_email) {
            this.i_email = p_i_email;
            return this;
        }
        
        public String getDeviceId() {
            return this.i_deviceId;
        }
        public ParametersIn setDeviceId(String p_i_deviceId) {
            this.i_deviceId = p_i_deviceId;
            return this;
        }
        
        public String getNotificationsToken() {
            return this.i_notificationsToken;
        }
        public ParametersIn setNotificationsToken(String p_i_notificationsToken) {
            this.i_notificationsToken = p_i_notificationsToken;
            return this;
        }
        
        public String getDevice() {
            return this.i_device;
        }
        public ParametersIn setDevice(String p_i_device) {
            this.i_device = p_i_device;
            return this;
        }
        
        public String getUsername() {
            return this.i_username;
        }
        public ParametersIn setUsername(String p_i_username) {
            this.i_username = p_i_username;
            return this;
        }
        
        public String getPlatform() {
            return this.i_platform;
        }
        public ParametersIn setPlatform(String p_i_platform) {
            this.i_platform = p_i_platform;
            return this;
        }
        


    //</InputParametersMethods>

    }

//</InputParameters>

//<OutputParameters>

    public static class ParametersOut implements IServiceParametersOut {

        /**
         * Stays null until a reply is parsed. On failures it is replaced by a locally built
         * message that was given "ERROR" through setMessage.
         */
        private SimplifiedMessage message = null;

    //<OutputParametersMethods>


        public SimplifiedMessage getMessage() {
            return message;
        }
        public void setMessage(SimplifiedMessage  message) {
            this.message =  message ;
        }


        /**
         * Gson fills this class by matching JSON keys to these field names, so renaming a field
         * changes which key it reads. The status and message code checked later come from
         * accessors inherited through Bean.
         */
        public static class SimplifiedMessage extends Bean {
            private String type = null;
            private Authenticate authenticate = null;
            private Data data = null;
            private String ticket;
            private Paging paging = null;

            public String getType() { return this.type; }
            public void setType(String type) { this.type = type; }

            public Authenticate getAuthenticate() { return this.authenticate; }
            public void setAuthenticate(Authenticate authenticate) { this.authenticate = authenticate; }

            public Data getData() { return this.data; }
            public void setData(Data data) { this.data = data; }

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

    //</OutputParametersMethods>

    }

//</OutputParameters>

public static class NewInstance {

    /**
     * Sets Service's class name on the factory immediately before create(), so the factory builds
     * Service no matter what it was set to before. These two steps must stay in this order.
     */
    public static IService getInstance() {
        IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
        srvFact.setImplementationClassName(Service.class.getName());
        return srvFact.create();
    }

    public static ParametersIn getInputData() {
        // Creates a service only to ask it for a ParametersIn. The cast holds because
        // getParemetersInInstance sets the factory class to ParametersIn.
        return (ParametersIn)getInstance().getParemetersInInstance();
    }


    /**
     * execute runs the request, and the two factory methods produce this operation's input and
     * output holders.
     */
    public static class Service implements IService {


        @Override
        public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
            // Exceptions that escape into this catch are reported as code -1 with "Connection
            // error". Failures inside the request itself are converted to onError calls by
            // ConnectionRunnable.execute.
            try {
                ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
                if (listener instanceof AsyncCallbackListener)
                {
                    // A new single-thread pool is made for each call. Calling shutdown right after
                    // submit lets the queued task finish and then ends the thread, so execute
                    // returns at once and listener callbacks arrive on that worker thread.
                    ExecutorService executor = Executors.newFixedThreadPool(1);
                    executor.submit( runnable );
                    executor.shutdown();
                }
                else
                {
                    // Runs on the caller's thread, so the listener callback has been delivered by
                    // the time execute returns.
                    runnable.execute();
                }
            } catch (Exception exception) {
                listener.onError(new com.pelmerex.Error("-1", "Connection error"));
            }
        }

        @Override
        public IServiceParametersIn getParemetersInInstance() {
            IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
            srvFact.setImplementationClassName(ParametersIn.class.getName());
            return srvFact.create();
        }

        @Override
        public IServiceParametersOut getParemetersOutInstance() {
            IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
            srvFact.setImplementationClassName(ParametersOut.class.getName());
            return srvFact.create();
        }

        /**
         * Carries the authentication, input and listener for one request. It is a Runnable so the
         * executor can run it, while execute() is also called directly in synchronous mode.
         */
        public class ConnectionRunnable implements Runnable {

            private GeoQAuthenticate auth = null;
            private IServiceParametersIn p_mapIn = null;
            private ICallbackListener listener = null;

            public ConnectionRunnable (GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
                this.auth = auth;
                this.p_mapIn = p_mapIn;
                this.listener = listener;
            }

            @Override
            public void run() {
                // Any exception escaping execute is discarded here, so in asynchronous mode the
                // listener hears nothing about it.
                try {
                    this.execute();
                } catch (Exception e) {
                }
            }

            public void execute() throws Exception {
                // The output holder is created before any network work, so every branch below,
                // including failures, can attach a message to it.
                IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                factOut.setImplementationClassName(ParametersOut.class.getName());
                ParametersOut res = (ParametersOut) factOut.create();

                InputStream source = null;
                try {
                    // The base URL is joined without adding a separator, so it must end with one.
                    // With base B and api A, the result is B + json/exec/ + A +
                    // /soa.api.user.create.
                    String url = new StringBuilder().append(auth.getURL())
                            .append("json/exec/")
                            .append(auth.getApi())
                            .append("/")
                            .append("soa.api.user.create")
                            .toString();


			        // Form parameter names drop the i_ prefix, so i_deviceId is sent as deviceId.
			        // Their order follows the checks below.
			        java.util.ArrayList<NameValuePair> params = new java.util.ArrayList<NameValuePair>();
        		    if (p_mapIn != null) {
			            String[] aParameterNames = p_mapIn.getParametersNames();
			            if (aParameterNames != null) {
			                
				                // Each getter returns a String, so the class-name test passes for
				                // any non-null value, and a field is sent exactly when it is
				                // non-null.
				                if (((ParametersIn)p_mapIn).getExtra() != null && ((ParametersIn)p_mapIn).getExtra().getClass().getName().equals("java.lang.String")) params.add(new BasicNameValuePair("extra",((ParametersIn)p_mapIn).getExtra().toString()));
				                if (((ParametersIn)p_mapIn).getVersion() != null && ((ParametersIn)p_mapIn).getVersion().getClass().getName().equals("java.lang.String")) params.add(new BasicNameValuePair("version",((ParametersIn)p_mapIn).getVersion().toString()));
				                if (((ParametersIn)p_mapIn).getPassword() != null && ((ParametersIn)p_mapIn).getPassword().getClass().getName().equals("java.lang.String")) params.add(new BasicNameValuePair("password",((ParametersIn)p_mapIn).getPassword().toString()));
				                if (((ParametersIn)p_mapIn).getKey() != null && ((ParametersIn)p_mapIn).getKey().getClass().getName().equals("java.lang.String")) params.add(new BasicNameValuePair("key",((ParametersIn)p_mapIn).getKey().toString()));
				                if (((ParametersIn)p_mapIn).getEmail() != null && ((ParametersIn)p_mapIn).getEmail().getClass().getName().equals("java.lang.String")) params.add(new BasicNameValuePair("email",((ParametersIn)p_mapIn).getEmail().toString()));
				                if (((ParametersIn)p_mapIn).getDeviceId() != null && ((ParametersIn)p_mapIn).getDeviceId().getClass().getName().equals("java.lang.String")) params.add(new BasicNameValuePair("deviceId",((ParametersIn)p_mapIn).getDeviceId().toString()));
				                if (((ParametersIn)p_mapIn).getNotificationsToken() != null && ((ParametersIn)p_mapIn).getNotificationsToken().getClass().getName().equals("java.lang.String")) params.add(new BasicNameValuePair("notificationsToken",((ParametersIn)p_mapIn).getNotificationsToken().toString()));
				                if (((ParametersIn)p_mapIn).getDevice() != null && ((ParametersIn)p_mapIn).getDevice().getClass().getName().equals("java.lang.String")) params.add(new BasicNameValuePair("device",((ParametersIn)p_mapIn).getDevice().toString()));
				                if (((ParametersIn)p_mapIn).getUsername() != null && ((ParametersIn)p_mapIn).getUsername().getClass().getName().equals("java.lang.String")) params.add(new BasicNameValuePair("username",((ParametersIn)p_mapIn).getUsername().toString()));
				                if (((ParametersIn)p_mapIn).getPlatform() != null && ((ParametersIn)p_mapIn).getPlatform().getClass().getName().equals("java.lang.String")) params.add(new BasicNameValuePair("platform",((ParametersIn)p_mapIn).getPlatform().toString()));
				        
			            }
			        } 
			        Gson gson = new Gson();

                    // The same params list is reused unchanged for the retry below. The token,
                    // async flag, cron pattern and time zone are passed as separate arguments.
                    source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                    if (source != null) {
                            try
                            {
                        	    // The whole stream is read into a string before parsing. A parse
                        	    // failure, or a null result that makes the status checks throw,
                        	    // lands in the catch below and is reported as a generic error.
                        	    ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                        	    res.setMessage( response );
                            
                                // Status values are compared exactly and null-safely. A reply
                                // whose status is none of ERROR, WARNING or OK gets no listener
                                // callback at all.
                                if ("ERROR".equals(response.getResponse())) {
                                    // Only code 1006 with a non-null token takes the retry path.
                                    // Any other error code, or 1006 without a token, goes straight
                                    // to onError with the server's code and message.
                                    if ("1006".equals(response.getMessageCode()) && auth.getToken()!=null) {
                                    	// log in again and retry the request
                                    	switch( auth.getUserType()) {
									        // A user type that matches none of these cases skips
									        // the login but still re-sends the request with the
									        // existing token.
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
                                    	// The first reply stream is closed before source is
                                    	// replaced, because the finally blocks below only see the
                                    	// newest value of source.
                                    	try { source.close(); } catch(Exception e) {};
                                    	// There is exactly one retry. An error in this second
                                    	// reply, including another 1006, goes to onError without a
                                    	// further login.
                                    	source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                                        if (source != null) {
                                                try {
                                            	    response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                                            	    res.setMessage( response );
                                                
					                                if ("ERROR".equals(response.getResponse())) {
					                                    listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
					                                } else if ("WARNING".equals(response.getResponse())) {
					                                    listener.onWarning(res);
					                                } else if ("OK".equals(response.getResponse())) {
					                                    listener.onSuccess(res);
					                                }
            
                                                } catch(Exception e){
                                                	// A parse or callback failure on the retry is
                                                	// reported with a locally built message rather than
                                                	// the server's reply.
                                                	e.printStackTrace();
                                                    ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                                    sm.setMessage("ERROR");
                                                    res.setMessage(sm);
                                                    listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                            	
                                                } finally{
                                                    if (source != null) {
                                                        try { source.close(); } catch(Exception e) {}; 
                                                    }
                                                }
                                        } else {
                                                // Getting no stream on the retry is treated like a
                                                // failed reply: a local ERROR message is attached
                                                // and onError fires.
                                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                                sm.setMessage("ERROR");
                                                res.setMessage(sm);
                                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                        }
                                    	
                                    } else {
                                        listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                    }
                                	
                                } else if ("WARNING".equals(response.getResponse())) {
                                    listener.onWarning(res);
                                } else if ("OK".equals(response.getResponse())) {
                                    listener.onSuccess(res);
                                }

                            } catch(Exception e){
                            	// This is the same fallback as on the retry path. The reply could
                            	// not be parsed or handled, so the listener gets a locally built
                            	// error instead.
                            	e.printStackTrace();
                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                sm.setMessage("ERROR");
                                res.setMessage(sm);
                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                        	
                            } finally{
                                if (source != null) {
                                    try { source.close(); } catch(Exception e) {}; 
                                }
                            }
                    } else {
                            // Getting no stream at all from the first post is reported the same
                            // way as an unreadable reply.
                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            sm.setMessage("ERROR");
                            res.setMessage(sm);
                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                    }

                } catch (Exception e) {
                    // Catches failures outside the inner handlers, such as building the URL from a
                    // null auth or a listener callback that throws. It reports them with the fixed
                    // code -1.
                    listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                }
 
                finally {
                    // Closing is repeated in several finally blocks. Each close is wrapped so that
                    // an exception from closing never replaces the result already reported.
                    if (source != null) {
                        try {  source.close(); } catch(Exception e) {};
                    }
                }
            }
        }
    }
}
}
