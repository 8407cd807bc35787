/*
 * Sends a request to a remote JSON service that adds a properties file to storage, then reports
 * the parsed reply to a callback listener. A caller gets a ParametersIn from
 * NewInstance.getInputData, sets extra, path and appname and optionally the async, schedule and
 * time zone options, then calls execute with an authentication object and a listener. Service runs
 * a ConnectionRunnable on its own single thread when the listener is an AsyncCallbackListener, and
 * on the caller's thread otherwise. The runnable posts the non-null parameters, decodes the reply
 * with Gson and calls onSuccess, onWarning or onError based on the reply's response field. On
 * error code 1006 with a token, it logs in again according to the user type and retries once.
 */
package soa.api.storage;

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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.common.services.ResourceId;

public interface Storage_AddPropertiesFileService {

    public static class NewInstance {

		public static ParametersIn getInputData() {
			// The cast assumes the factory returns an instance of the class whose name was set on
			// it in getParemetersInInstance.
			return (ParametersIn)getInstance().getParemetersInInstance();
		}
        
        public static IService getInstance(){
            // The factory is a shared instance, so its implementation class name must be set
            // immediately before create on every call.
            IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
            srvFact.setImplementationClassName(Service.class.getName());
            return srvFact.create();
        }
        
        public static class Service implements IService{
            
    		public Service(){
                super();
            }

            public void execute(final GeoQAuthenticate auth, final IServiceParametersIn p_mapIn,  final ICallbackListener listener) {        	
            	try{
            		ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
            		if (listener instanceof AsyncCallbackListener){
            			// Each call creates a new one-thread pool. Calling shutdown right after
            			// submit still lets the queued task run, and then lets the thread end.
            			ExecutorService executor = Executors.newFixedThreadPool(1);
            			executor.submit(runnable);
            			executor.shutdown();
            		} else {
            			// On this path the listener is called on the caller's thread before
            			// execute returns.
            			runnable.execute();
            		}
            	} catch (Exception e){
            		listener.onError(new com.pelmerex.Error("-1", "Connection error"));
            	}
            }
            
            public IServiceParametersIn getParemetersInInstance(){
                IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
                srvFact.setImplementationClassName(ParametersIn.class.getName());
                return srvFact.create();
            }
            
            public IServiceParametersOut getParemetersOutInstance(){
                IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                srvFact.setImplementationClassName(ParametersOut.class.getName());
                return srvFact.create();
            }
            
            public class ConnectionRunnable implements Runnable{
            	
            	private GeoQAuthenticate auth=null;
    			private IServiceParametersIn p_mapIn = null;
    			private ICallbackListener listener = null;
    			
    			public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn,  final ICallbackListener listener){
    				this.auth = auth;
    				this.p_mapIn = p_mapIn;
    				this.listener = listener;
    			}
    			
    			/**
    			 * Runnable.run cannot throw checked exceptions, so anything escaping execute is
    			 * dropped here; execute reports its own failures to the listener.
    			 */
    			public void run(){
    				try{
    					execute();
    				} catch (Exception e){
    				}
    			}
    			
    			public void execute() throws Exception {	
    				// A fresh result object is created for each run. The listener receives this
    				// same object on warning or success.
    				IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                    factOut.setImplementationClassName(ParametersOut.class.getName());
                    IServiceParametersOut res = factOut.create();
    					
    				InputStream source = null;
    				try {
    					// With base U and api A, the result is U + "json/exec/" + A +
    					// "/soa.api.storage.add-properties-file". No separator is inserted, so the
    					// base URL has to end with a slash.
    					String url = new StringBuilder().append(auth.getURL()).append("json/exec/").append(auth.getApi()).append("/soa.api.storage.add-properties-file").toString();
    					List<NameValuePair> params = new ArrayList<NameValuePair>();

    				// Parameters are gathered only when the input and its name list are non-null.
    				// The casts assume the input is this file's ParametersIn.
    				if(p_mapIn!=null){
    					String[] aParameterNames = p_mapIn.getParametersNames();
    					if(aParameterNames!=null){
    						// A field is sent only when it is non-null, so an unset field is left
    						// out of the request rather than sent as an empty value.
    						if(((ParametersIn)p_mapIn).getExtra()!=null &&
    							((ParametersIn)p_mapIn).getExtra().getClass().getName().equals("java.lang.String")){
    							params.add(new BasicNameValuePair("extra", ((ParametersIn)p_mapIn).getExtra().toString()));
    						}
    						if(((ParametersIn)p_mapIn).getPath()!=null &&
    							((ParametersIn)p_mapIn).getPath().getClass().getName().equals("java.lang.String")){
    							params.add(new BasicNameValuePair("path", ((ParametersIn)p_mapIn).getPath().toString()));
    						}
    						if(((ParametersIn)p_mapIn).getAppname()!=null &&
    							((ParametersIn)p_mapIn).getAppname().getClass().getName().equals("java.lang.String")){
    							params.add(new BasicNameValuePair("appname", ((ParametersIn)p_mapIn).getAppname().toString()));
    						}
    					}
    				}

    				// Request to service
    				Gson gson = new Gson();
    				
    				// p_mapIn is dereferenced here without a null check. If it is null, the
    				// exception reaches the outer catch and the listener gets the "-1" "Connection
    				// error".
    				source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
    				if (source != null){
    					try{
    						// The reply is stored on res before dispatch, so the listener can read
    						// it. An empty body makes Gson return null; the following null
    						// dereference then falls into the catch below and produces a synthetic
    						// ERROR.
    						ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
    						((ParametersOut)res).setMessage(response);
    						//Error code 1006 with a token: log in again according to the user type.
    						if ("ERROR".equals(response.getResponse())){
    							// Only code "1006" with a non-null token triggers a new login.
    							// Every other ERROR goes straight to onError with the server's
    							// code and message.
    							if ("1006".equals(response.getMessageCode()) && auth.getToken() != null){
    								// A user type that matches none of the cases skips the login
    								// but still goes on to the retry.
    								switch(auth.getUserType()){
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
    								
    								//Retry request to service with a new ticket.
    								try {
    									// The first stream is closed before source is reassigned.
    									// The finally blocks only close whatever source currently
    									// refers to, so the first stream would otherwise stay
    									// open.
    									source.close();
    								} catch (Exception e) {}
    								// The token is read again after the login. The retry uses
    								// retrieveGetStream rather than the POST call used first.
    								// There is only one retry: a second ERROR, including 1006,
    								// goes to onError.
    								source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
    								if (source != null){
    									try{
    										response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
    										((ParametersOut)res).setMessage(response);
    										if ("ERROR".equals(response.getResponse())){
    											listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
    										} else if ("WARNING".equals(response.getResponse())){
    											listener.onWarning(res);
    										} else if ("OK".equals(response.getResponse())){
    											listener.onSuccess(res);
    										}
    									}catch(Exception e){
    										e.printStackTrace();
    										// The synthetic failure carries the message text
    										// "ERROR" and whatever code a new SimplifiedMessage
    										// holds.
    										ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
    										sm.setMessage("ERROR");
    										((ParametersOut)res).setMessage(sm);
    										listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
    									} finally {
    										// Closing and nulling source here stops the outer
    										// finally blocks from closing the same stream again.
    										if (source != null){
    											try {
    												source.close();
    												source = null;
    											} catch (Exception e) {}
    										}
    									}
    								} else {
    									ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
    									sm.setMessage("ERROR");
    									((ParametersOut)res).setMessage(sm);
    									listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
    								}								
    							} else {
    								listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
    							}
    						} else if ("WARNING".equals(response.getResponse())){
    							listener.onWarning(res);
    						} else if ("OK".equals(response.getResponse())){
    							listener.onSuccess(res);
    						}
    					}catch(Exception e){
    						e.printStackTrace();
    						ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
    						sm.setMessage("ERROR");
    						((ParametersOut)res).setMessage(sm);
    						listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
    					} finally {
    						// Setting source to null after closing it keeps the outer finally from
    						// closing the stream a second time.
    						if (source != null){
    							try {
    								source.close();
    								source = null;
    							} catch (Exception e) {}
    						}
    					}
    				} else {
    					// A null stream from the POST call is reported as a synthetic ERROR,
    					// without any retry.
    					ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						sm.setMessage("ERROR");
						((ParametersOut)res).setMessage(sm);
						listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
    				}
    			 } catch (Exception e){
    					// This catches exceptions raised outside the inner handlers, such as
    					// failures while building the URL, a null input, or an exception thrown by
    					// retrievePostStream.
    					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
    			    } finally {
    			    	if (source != null){
    			    		try {
    							source.close();
    							source = null;
    						} catch (Exception e) {}
    			    	}
    			    }
    			}
            }
        }
    }

    public static class ParametersIn implements IServiceParametersIn {

        /**
         * This static map from parameter name to type name backs getParameterType. A name that is
         * not in the map yields null.
         */
        private static HashMap<String, String> m_hmTypes=null;
        static {
            m_hmTypes = new HashMap<String, String>();
            m_hmTypes.put("i_extra", "java.lang.String");
            m_hmTypes.put("i_path", "java.lang.String");
            m_hmTypes.put("i_appname", "java.lang.String");
        }
        
        public ParametersIn(){
            super();
        }

        private boolean isAsync = false;
        private String scheduled = null;
        private String timezone = null;
        private String i_extra;

		private String i_path;

		private String i_appname;
        
        /**
         * Each call builds a new Service through the factory and passes this object as its input,
         * so a caller can chain, for example getInputData().setPath(p).setAppname(a).execute(auth,
         * listener).
         */
        public void execute(final GeoQAuthenticate auth, final ICallbackListener listener) {
            NewInstance.getInstance().execute(auth, this, listener);
        }
        
        @Override
        public String getParameterType(String parameter){
            String strRes = null;
            if(m_hmTypes!=null)
                strRes = m_hmTypes.get(parameter);
            return strRes;
        }
        
        @Override
        public String[] getParametersNames(){
            // The names here line up index by index with the types returned by getParametersTypes.
            // Both arrays must change together.
            String[] aStrRes = {"i_extra", "i_path", "i_appname" };
            return aStrRes;
        }
        
        @Override
        public String[] getParametersTypes(){
            String[] aStrRes = {"java.lang.String", "java.lang.String", "java.lang.String" };
            return aStrRes;
        }
        
        /**
         * The async flag, cron pattern and time zone are passed unchanged to retrievePostStream,
         * and to retrieveGetStream on a retry.
         */
        public ParametersIn withAsynchronousExecution(){
        	this.isAsync = true;
        	return this;
        }
                
        public ParametersIn withScheduleCron(String cronPattern){
        	this.scheduled = cronPattern;
        	return this;
        }
        
        public ParametersIn withTimeZone(String timezone){
        	this.timezone = timezone;
        	return this;
        }
        
        /* (non-Javadoc)
		 * @see com.pelmerex.services.IServiceParametersIn#isAsync()
		 */
        public boolean isAsync(){
        	return this.isAsync;
        }
        
        /* (non-Javadoc)
		 * @see com.pelmerex.services.IServiceParametersIn#getScheduled()
		 */
        public String getScheduled(){
        	return this.scheduled;
        }
        
        /* (non-Javadoc)
		 * @see com.pelmerex.services.IServiceParametersIn#getTimeZone()
		 */
        public String getTimeZone(){
        	return this.timezone;
        }

        public  String getExtra(){
            return i_extra;
    	}

    	/**
    	 * Setters return this so calls can be chained. Leaving a field null keeps it out of the
    	 * request.
    	 */
    	public ParametersIn setExtra(String p_i_extra){
            i_extra = p_i_extra;
    		return this;
    	}
        public  String getPath(){
            return i_path;
    	}

    	public ParametersIn setPath(String p_i_path){
            i_path = p_i_path;
    		return this;
    	}
        public  String getAppname(){
            return i_appname;
    	}

    	public ParametersIn setAppname(String p_i_appname){
            i_appname = p_i_appname;
    		return this;
    	}

    }

    public static class ParametersOut implements IServiceParametersOut {


        public ParametersOut(){
            super();
        }

        /**
         * This stays null until the runnable stores the parsed reply, or a synthetic ERROR
         * message, on it.
         */
        private SimplifiedMessage message=null;
        
        public SimplifiedMessage getMessage() {
            return message;
        }

        public void setMessage(SimplifiedMessage message) {
            this.message = message;
        }
        
        /**
         * Gson fills this from the reply body, matching JSON keys to the field names below. The
         * runnable's getResponse, getMessageCode and getMessage calls are inherited from Bean.
         */
        public static class SimplifiedMessage extends Bean{

            private String type = null;
            private Authenticate authenticate = null;
            /**
             * Holds the resource ids listed in the reply's data element. It stays null when the
             * reply has no data.
             */
            private List<ResourceId> data = null;
            /**
             * Filled only when the reply carries a ticket. The runnable itself takes the token
             * from the authentication object, not from here.
             */
            private String ticket = null;
            private Paging paging = null;

            public SimplifiedMessage(){
                super();
            }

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

            public List<ResourceId> getData() {
                return data;
            }

            public void setData(List<ResourceId> data) {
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
}
