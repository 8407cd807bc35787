/*
 * Calls one remote JSON service over HTTP GET and passes its parsed reply to a callback listener.
 * A caller gets a ParametersIn from NewInstance.getInputData, sets the extra and appname values
 * and the run options, then calls execute with an authentication object and a listener. That call
 * reaches an IService made by the service factory, and the factory is given Service's class name.
 * Service wraps the arguments in a ConnectionRunnable, which runs either on the caller's thread or
 * on a one-thread pool. The runnable builds the request, parses the reply into a
 * ParametersOut.SimplifiedMessage, retries once after a fresh login if the session token has
 * expired, and reports through onSuccess, onWarning or onError.
 */
package soa.api.voilapp;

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
import soa.api.common.services.Parameter;

public interface Voilapp_InfoAppService {
		
	public class NewInstance {
		
		public NewInstance() {
			
		}
		
		public static ParametersIn getInputData(){
			// Creates a new Service only to ask it for a parameter object, and the cast depends on
			// the class name set in getParemetersInInstance.
			return (ParametersIn)getInstance().getParemetersInInstance();
		}
		
		public static IService getInstance(){
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// Sets the implementation class on the factory right before create, so that create is
			// asked to build this Service class.
			srvFact.setImplementationClassName(Service.class.getName());
				
			return srvFact.create();
		}
		
		public static class Service implements IService {
	
			
			public Service() {
			
			}
		
			/**
			 * Method to execute a WebService. It will create a different thread if it is a AsynCallbackListener. 
			 */
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				
				try {
					
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
				
					if (listener instanceof AsyncCallbackListener) {
						// An asynchronous listener gets a new single-thread pool on each call.
						// Calling shutdown right after submit still lets the queued task finish,
						// and execute returns at once.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else {
						// Otherwise the request runs on the caller's thread, so every listener
						// callback happens before execute returns.
						runnable.execute();
					}
					
				} catch (Exception ex) {
					// Exceptions thrown while building or submitting the runnable, or escaping a
					// synchronous run, are reported as error code -1.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
				
			}
			
			public IServiceParametersIn getParemetersInInstance() {
				
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
					
				return srvFact.create();
			}
	
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
					
				return srvFact.create();
			}
			
			public class ConnectionRunnable implements Runnable {
				
				private  GeoQAuthenticate auth = null;
				private  IServiceParametersIn p_mapIn = null;
				private  ICallbackListener listener = null;
				
				public ConnectionRunnable( GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener; 
				}
			
				public void run() {
				
					try {
						// On the pool thread, exceptions escaping execute are dropped here, so the
						// listener hears only what execute itself already sent.
						execute();
				    } catch (Exception e) {
					      
				    }
					
				}
				
				public void execute() throws Exception {
				
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut 	= IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();	
						factOut.setImplementationClassName(ParametersOut.class.getName());
					// A new ParametersOut is made for each request. It carries the parsed message
					// to onSuccess and onWarning.
					ParametersOut res = (ParametersOut)factOut.create();
					
					InputStream source = null;
	        		
					try {
						
						//Get the URL to call the service
						final String url = auth.getURL() + "json/exec/" + auth.getApi() + "/" + "soa.api.voilapp.info-app";
							
						//Create the list of parameters to be sent to the service
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						
						//For each parameters, add it to the list.
						String[] aParameterNames = p_mapIn.getParametersNames();
						// The parameter names serve only as a null check. The values come from the
						// ParametersIn getters, so p_mapIn must be a ParametersIn, or the cast
						// throws and the outer handler reports a connection error.
						if (aParameterNames != null){
							// A value is sent only when it is non-null and its runtime class is
							// exactly String. For example, extra set to "abc" is sent as
							// extra=abc, while a null appname is left out of the query.
							if (((ParametersIn)p_mapIn).getExtra() != null 	&&
								((ParametersIn)p_mapIn).getExtra().getClass().getName().equals("java.lang.String"))
							params.add(new BasicNameValuePair("extra",((ParametersIn)p_mapIn).getExtra().toString()));
							if (((ParametersIn)p_mapIn).getAppname() != null 	&&
								((ParametersIn)p_mapIn).getAppname().getClass().getName().equals("java.lang.String"))
							params.add(new BasicNameValuePair("appname",((ParametersIn)p_mapIn).getAppname().toString()));
							
						}
						
						//Create a GSON instance to parse the response.
						Gson gson = new Gson();
						
						//Get the stream
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						
						// A null stream is handled like a failed call: the else branch stores an
						// ERROR message in res and calls onError.
						if(source != null) {
							
							try {
							
								//Convert the stream to string so that we could know if the user token has been expired
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
	        				    // The message is stored before it is inspected, so res already
	        				    // holds it when onWarning or onSuccess runs.
	        				    res.setMessage(response);
	        		         
	        				    //If there was an error
	        		        	if ("ERROR".equals(response.getResponse())){
	        		        		
	        		        		//If the session token has been expired
	        		        		if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
	        		        			
	        		        			//Renew the token according to the provided profile
	        		        			switch (auth.getUserType()) {
										// Code 1006 with a token present means the session
										// expired. The login call that matches the user type
										// should renew the token that the retry reads again from
										// auth.getToken(). A user type that matches no case skips
										// renewal, and the retry reuses the old token.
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
	        		        			
										//Re try the request
										try {source.close();} catch (Exception e) {}
										// Exactly one retry is made, with the same URL and
										// parameters. A second 1006 goes to onError and is not
										// retried.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										
										if(source != null) {

											try {

												//Convert the stream to string so that we could know if the user token has been expired
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
			        				    		res.setMessage(response);
	        		         
			        				    		//If there was an error
	        		        				if ("ERROR".equals(response.getResponse())){
	        		        					// A response value other than ERROR, WARNING or OK
	        		        					// calls no listener method at all, here and in the
	        		        					// first pass below.
	        		        					listener.onError(new com.pelmerex.Error(response.getMessageCode(),response.getMessage()));		
	        		        				} else if ("WARNING".equals(response.getResponse())){
	        		        					listener.onWarning(res);
	        		        				} else if ("OK".equals(response.getResponse())){
	        		        					listener.onSuccess(res);
	        		        				}
	        		        			} catch (Exception ex) {
			        				    	ex.printStackTrace();
			        				    	// This fallback message sets only its text to ERROR,
			        				    	// so the Error it sends carries whatever message code
			        				    	// a new SimplifiedMessage holds.
			        				    	ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
			        				    	sm.setMessage("ERROR");
			        				    	res.setMessage(sm);
			        				    	listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
			        				    } finally {
			        				    	// The same stream may be closed again by the outer
			        				    	// finally blocks. Each close is wrapped in its own
			        				    	// try, so a repeated close cannot throw out.
			        				    	if (source != null) 
											try {source.close();} catch (Exception e) {}
	        		        			}
										} else {
											// A null stream on the retry is reported the same way
											// as a parse failure.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											res.setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
										} //End source re-try
	        		        			
	        		        		} else  {
	        		        			
	        			                //If it was other error different to session expired
	        		        			listener.onError(new com.pelmerex.Error(response.getMessageCode(),response.getMessage()));		
	        		        		}
	        		        		
	        		        	} else if ("WARNING".equals(response.getResponse())){
	        		        		listener.onWarning(res);
	        		        	} else if ("OK".equals(response.getResponse())){
	        		        		listener.onSuccess(res);
	        		        	}
	    
						    } catch (Exception ex) {
						    	// This catch also covers a null reply, which Gson returns for
						    	// empty input and which makes getResponse throw. It also covers
						    	// exceptions thrown by the listener callbacks above, which then
						    	// lead to an extra onError.
						    	ex.printStackTrace();
						    	ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						    	sm.setMessage("ERROR");
						    	res.setMessage(sm);
						    	listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
						    } finally {
						    	if (source != null) 
								try {source.close();} catch (Exception e) {}
	        				}
						} else {
						  	ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						  	sm.setMessage("ERROR");
						  	res.setMessage(sm);
						  	listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
				        }
						
					} catch (Exception ex) {
						// Exceptions raised outside the parsing block, such as while building the
						// URL or opening the stream, become error code -1.
						listener.onError(new com.pelmerex.Error("-1","Connection error"));
					} finally {
						if (source != null) 
						try {source.close();} catch (Exception e) {}
					}
				
				}			
			
			}
		}
	}
	
	public class ParametersIn implements IServiceParametersIn {

		/**
		 * Maps each parameter name to its Java type name. It is filled once when the class loads
		 * and is read by getParameterType.
		 */
		static private HashMap<String, String> m_hmTypes = null;
		
		//Creates the map with the type of each parameter
		static {
		 m_hmTypes = new HashMap<String, String>();
		 	m_hmTypes.put("i_extra", "java.lang.String");
		 	m_hmTypes.put("i_appname", "java.lang.String");
		}
		
		//Flag to know if the service will be executed asynchronously or synchronously
		private boolean isAsync = false;
		
		//Cron pattern if the service will be scheduled
		private String scheduled = null;
		
		//Time zone
		private String timezone = null;
				
		public ParametersIn () {
		
		}
		
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			// Runs this parameter set through a newly created Service with the given
			// authentication and listener.
			NewInstance.getInstance().execute(auth, this, listener);
		}
	
		public String getParameterType(String p_strName) {
			String strRes = null;
		    
			if(m_hmTypes != null){
		    	// Returns null for a name that is not in the map, such as "extra" without the i_
		    	// prefix.
		    	strRes = m_hmTypes.get(p_strName);
		    }
		    return strRes;
		}
	
		public String[] getParametersNames() {
			// Index i of this array matches index i of getParametersTypes. Both arrays are built
			// anew on each call.
			String[] aStrRes = new String [] {"i_extra", "i_appname"};	
			return aStrRes;
		}
	
		public String[] getParametersTypes() {
			String[] aStrRes = new String[] {"java.lang.String", "java.lang.String"};
			return aStrRes;
		}
		
		/**
		 * Method to set the service to be executed asynchronously
		 */
		public ParametersIn withAsynchronousExecution(){
			// The async, scheduled and time zone settings are passed unchanged to the HTTP call
			// for each request.
			this.isAsync = true;
			return this;
		}
		
		/**
		 * Method to set the service to be scheduled
		 */
		public ParametersIn withScheduleCron(String cronPattern){
			this.scheduled = cronPattern;
			return this;
		}
				
		/**
		 * Method to set the time zone
		 */
		public ParametersIn withTimeZone(String timezone){
			this.timezone = timezone;
			return this;
		}
				
		/**
		 * Method to know the value of asynch, this means, if the service will
		 * be executed asynchronously or synchronously
		 */
		public boolean isAsync(){
			return isAsync;
		}

		/**
		 * Method to know the scheduled format
		 */
		public String getScheduled(){
			return scheduled;
		}
		
		/**
		 * Method to know the value of time zone
		 */
		public String getTimeZone(){
			return timezone;
		}
				
		
		/**** extra *****/
		private String i_extra = null;
		public String getExtra() {
			return this.i_extra;	
		}
	
		public ParametersIn setExtra(String p_i_extra) {
			// Setters return this so calls can be chained, as in
			// getInputData().setExtra(x).setAppname(y).execute(auth, listener).
			this.i_extra = p_i_extra;
			return this;
		}
	
		
		/**** appname *****/
		private String i_appname = null;
		public String getAppname() {
			return this.i_appname;	
		}
	
		public ParametersIn setAppname(String p_i_appname) {
			this.i_appname = p_i_appname;
			return this;
		}
	
	}
	
	public class ParametersOut implements IServiceParametersOut {
	
		
		/**
		 * Null until ConnectionRunnable stores the parsed reply. After a failure it holds a
		 * message whose text is ERROR.
		 */
		private SimplifiedMessage message = null;
		
		public ParametersOut () {
		
		}
	
	    public SimplifiedMessage getMessage(){
			return message;
	    }
	    
	    public void setMessage(SimplifiedMessage message){
	    	this.message=message;
	    }
	   
	    /**
	     * Gson maps the JSON reply onto this type, filling its fields by name. The response,
	     * message code and message that ConnectionRunnable reads come from Bean.
	     */
	    public static class SimplifiedMessage extends Bean{
	
			private String type = null;
	    	private Authenticate authenticate = null;
	    	/**
	    	 * Holds the reply's data entries as Parameter objects. It stays null when the reply
	    	 * has no data field.
	    	 */
	    	private List<Parameter> data = null;
	    	private String ticket = null;
	    	private Paging paging = null;
	
	    	public SimplifiedMessage (){
	    		
	    	}
	    	
	    	public String getType(){
	    		return type;
	    	}
	
	    	public void setType(String type){
	    		this.type=type;
	    	}
	
	    	
	    	public Authenticate getAuthenticate(){
	    		return authenticate;
	    	}
	
	    	public void setAuthenticate(Authenticate authenticate){
	    		this.authenticate=authenticate;
	    	}
	
	
	    	public List<Parameter> getData(){
	    		return data;
	    	}
	
	    	public void setData(List<Parameter> data){
	    		this.data=data;
	    	}
	
	    	public String getTicket(){
	    		return ticket;
	    	}
	
	    	public void setTicket(String ticket){
	    		this.ticket=ticket;
	    	}
	
	    	public Paging getPaging(){
	    		return paging;
	    	}
	
	    	public void setPaging(Paging paging){
	    		this.paging=paging;
	    	}
	
	    }
	
		
	}
	
}
