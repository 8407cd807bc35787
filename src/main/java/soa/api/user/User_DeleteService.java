/*
 * Sends a delete request for one user resource to a remote JSON service and reports the outcome to
 * a callback listener. Callers get a ParametersIn from NewInstance.getInputData, set the resource
 * id and any async, cron or time-zone options, then call execute with an authentication object and
 * a listener. Service.execute wraps the call in a ConnectionRunnable. It runs that on a one-thread
 * executor when the listener is an AsyncCallbackListener, and inline otherwise. The runnable
 * builds the URL, posts it, parses the JSON reply into a SimplifiedMessage held by a
 * ParametersOut, and calls onError, onWarning or onSuccess according to the reply's response
 * field; on message code 1006 with a token present it logs in again and repeats the request once.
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.common.services.ResourceId;

/**********************************************************************************************
 **										          															**
 **								Service declaration             								**
 **																									**
 **********************************************************************************************/
public interface User_DeleteService {
	/**********************************************************************************************
	 **		     					        												            **
	 **							Factory access for the Service                  						**
	 **																									**
	 **********************************************************************************************/
	public static class NewInstance {
		/**
		 * Builds a fresh service and asks it for an input object; the cast holds because
		 * getParemetersInInstance sets the factory to ParametersIn before creating.
		 */
		public static ParametersIn getInputData() {
			return (ParametersIn)getInstance().getParemetersInInstance();
		}
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The class name is set on the shared factory right before create, so create builds
			// this file's Service.
			srvFact.setImplementationClassName(Service.class.getName());
			IService srvDef = srvFact.create();
			return srvDef;
		}
		public static class Service implements IService {
			/**
			 * Only failures while building or starting the runnable reach this catch, reported
			 * with code "-1"; failures during the request are reported by the runnable itself.
			 */
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					if(listener instanceof AsyncCallbackListener) {
						// A new single-thread pool is made per call; shutdown right after submit
						// does not cancel the submitted task, it lets the task finish and the
						// thread end.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					}
					else {
						// Synchronous path: the caller's thread performs the request, and the
						// listener callbacks run before execute returns.
						runnable.execute();
					}
				}
				catch(Exception ex) {
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}
			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				IServiceParametersIn srvDef = srvFact.create();
				return srvDef;
			}
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				IServiceParametersOut srvDef = srvFact.create();
				return srvDef;
			}
			/**
			 * Holds the three arguments so the same request can run either on an executor thread
			 * through run or directly through execute.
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
				 * Runnable.run cannot throw checked exceptions, so anything escaping execute is
				 * dropped here; execute already reports its own failures to the listener.
				 */
				public void run() {
					try {
						execute();
					}
					catch(Exception ex) {}
				}
				public void execute() throws Exception {
					// The output object is created first so every branch below can attach a
					// message to it before calling the listener.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					try {
						// For example, with a base URL "B/" and an api "A", this gives
						// "B/json/exec/A/soa.api.user.delete"; a resource id "42" later makes it
						// end in "/soa.api.user.delete/42".
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.user.delete";
						// This list is passed to both requests but nothing is added to it; the
						// only request data is the path segment and the options.
						ArrayList<NameValuePair> params = null;
						params = new ArrayList<NameValuePair>();
						String[] aParameterNames = null;
						if(p_mapIn != null) {
							aParameterNames = p_mapIn.getParametersNames();
							// The id is appended only when the input declares parameter names and
							// the id is set; a null id leaves the URL ending at the operation
							// name.
							if(aParameterNames != null && ((ParametersIn)p_mapIn).getResourceId() != null) {
								url += "/" + (((ParametersIn)p_mapIn).getResourceId()).toString();
							}
						}
						Gson gson = new Gson();
						// The current token plus the input's async flag, cron pattern and time
						// zone go with the request.
						source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						ParametersOut.SimplifiedMessage response = null;
						// A null stream skips parsing and is reported through the generic error in
						// the final else branch.
						if(source != null) {
                            try {
								// The whole stream is read into a string and mapped by Gson. The
								// result is stored on the output before any dispatch, so listeners
								// can read the reply from it.
								response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut)res).setMessage(response);
                                // Dispatch follows the response field: "ERROR", "WARNING" or "OK";
                                // any other value leads to no listener call.
                                if("ERROR".equals(response.getResponse())) {
                                	// A retry happens only for message code "1006" and only when a
                                	// token exists; other error codes go straight to onError with
                                	// the server's code and message.
                                	if("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
                                		// Log in again with the current user type (1 application, 2 user, 3 device, 4 anonymous) and retry
                                		switch(auth.getUserType()) 
                                		{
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
								        	default:
								        		break;
								        }
                            			// The first stream is closed before source is replaced by
                            			// the second request's stream.
                            			try { source.close(); } catch(Exception ex) {}
                            			// The request is sent once more, using the token read
                            			// after the re-login. A reply in this branch is dispatched
                            			// directly, so a second 1006 goes to onError with no
                            			// further retry.
                            			source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                            			if(source != null) {
                            				try {
                            					response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                            					((ParametersOut)res).setMessage(response);
                                                // Same three-way dispatch as for the first reply.
                                                if("ERROR".equals(response.getResponse())) {
                                                	listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                                } else if("WARNING".equals(response.getResponse())) {
                                                	listener.onWarning(res);
                                                } else if("OK".equals(response.getResponse())) {
                                                    listener.onSuccess(res);
                                                }
                                			}
                                			catch(Exception ex) {
                            	    			ex.printStackTrace();
                            	    			// A failed parse or callback is replaced by a new
                            	    			// SimplifiedMessage with message "ERROR"; its
                            	    			// message code is whatever a new instance holds.
                            	    			ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            	    			sm.setMessage("ERROR");
                            	    			((ParametersOut)res).setMessage(sm);
                            	    			listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                            	    		}
                            	    		finally {
                            	    			try {
                            	    				source.close();
                            	    			}
                            	    			catch(Exception ex) {}
                            	    		}
                            			}
                            			else {
                            				// No stream from the repeated request is reported with
                            				// the same generic "ERROR" message.
                            				ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            				sm.setMessage("ERROR");
                            				((ParametersOut)res).setMessage(sm);
                            				listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                            			}
                                	}
                                	else {
                                		listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                	}
                                } else if("WARNING".equals(response.getResponse())) {
                                	listener.onWarning(res);
                                } else if("OK".equals(response.getResponse())) {
                                    listener.onSuccess(res);
                                }
                			}
                			catch(Exception ex) {
	                			// Any exception from parsing, the callbacks or the retry branch
	                			// lands here and is reported as a generic "ERROR" message.
	                			ex.printStackTrace();
	                			ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
	                			sm.setMessage("ERROR");
	                			((ParametersOut)res).setMessage(sm);
	                			listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
	                		}
	                		finally {
	                			try {
	                				// Closes whichever stream source holds at this point, which
	                				// after a retry is the second one.
	                				source.close();
	                			}
	                			catch(Exception ex) {}
	                		}
                        }
						else {
							// No stream from the first request gives the generic "ERROR" message
							// without any retry.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
			    			sm.setMessage("ERROR");
			    			((ParametersOut)res).setMessage(sm);
			    			listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					}
					catch(Exception ex) {
						// Failures before or during the first request, such as building the URL or
						// opening the stream, are reported with code "-1" and "Connection error".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
				}
			}	
		}
	}

	/**********************************************************************************************
	 **		     					        												            **
	 **							Input class definition	              								    **
	 **																									**
	 **********************************************************************************************/
	public static class ParametersIn implements IServiceParametersIn {
		//If the input class has any parameter it should write its accessors and modifiers
		private static HashMap<String, String> m_hmTypes = null;
		static { //Types for method parameters
			// getParameterType looks names up here, so any name other than "i_resourceId" yields
			// null.
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}
		/**
		 * Attribute: Async
		 * Returns: If the service should be executed asynchronously
		 */
		private boolean isAsync = false;
		/**
		 * Attribute: Scheduled
		 * Returns: The cron expression pattern to execute the service
		 */
		private String scheduled = null;
		private String timezone = null;
		/**
		 * Runs this input through a freshly created service, so setters can be chained straight
		 * into the call.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			IService serv = NewInstance.getInstance();
			serv.execute(auth, this, listener);
		}
		public String getParameterType(String parameter) {
			String strRes = null;
			if(m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}
		public String[] getParametersNames() {
			// A new array is built on each call; because it is never null, the resource-id check
			// in the runnable depends only on the id itself.
			String aStrRes[] = {"i_resourceId"};
			return aStrRes;
		}
		public String[] getParametersTypes() {
			String aStrRes[] = {"java.lang.String"};
			return aStrRes;
		}
		/**
		 * The flag is only forwarded with the request; whether a separate thread is used is
		 * decided by the listener type in Service.execute.
		 */
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}
		/**
		 * Returns this for chaining, e.g.
		 * getInputData().setResourceId("42").withScheduleCron(pattern).execute(auth, listener).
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
			return this.timezone;
		}
	  	/**
	  	 * When set, this id becomes the last path segment of the request URL.
	  	 */
	  	private String i_resourceId = null;
	  	public String getResourceId() { 
	  		return i_resourceId; 
	  	}
	  	public ParametersIn setResourceId(String p_i_resourceId) { 
	  		this.i_resourceId = p_i_resourceId; 
	  		return this;
	  	}
	}
	/**********************************************************************************************
	 **		     					        												            **
	 **							Output class definition	              									**
	 **																									**
	 **********************************************************************************************/
	public static class ParametersOut implements IServiceParametersOut {
		//If the output class has any parameter it should write its accessors and modifiers
		private SimplifiedMessage message = null;
		public SimplifiedMessage getMessage() {
			return message;
		}
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
		/**
		 * Gson fills these fields from the JSON reply. The runnable also reads getResponse,
		 * getMessageCode and getMessage, which SimplifiedMessage does not declare and so takes
		 * from Bean.
		 */
		public static class SimplifiedMessage extends Bean {
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * Holds the list of ResourceId entries sent back in the reply's data field, or null
			 * when the reply has none.
			 */
			private List<ResourceId> data = null;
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
