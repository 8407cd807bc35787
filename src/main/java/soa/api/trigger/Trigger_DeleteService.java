/*
 * Sends a delete-trigger request for one resource to a remote JSON service and reports the outcome
 * through a callback listener. Callers fill a ParametersIn with a resource id and, optionally,
 * async, cron schedule and time zone settings. Service.execute then hands it, with the
 * authentication object, to ConnectionRunnable, which runs on a background thread when the
 * listener is asynchronous. ConnectionRunnable builds the URL, posts, parses the reply into
 * ParametersOut.SimplifiedMessage and calls onSuccess, onWarning or onError. An error reply with
 * code 1006 while a token is held leads to a fresh login and one retry.
 */
package soa.api.trigger;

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

public interface Trigger_DeleteService {
	public static class NewInstance {
		/**
		 * Points the shared service factory at Service before creating, so the returned IService
		 * is this file's implementation; the class name must be set before create is called.
		 */
		public static IService getInstance() {		
			IServiceFactory.ServiceFactory srvFact =
				IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			
			return srvFact.create();
		}	
		
		/**
		 * Returns a blank ParametersIn by way of a new Service; the cast holds because
		 * getParemetersInInstance configures its factory with ParametersIn.
		 */
		public static ParametersIn getInputData() {
			return (ParametersIn) getInstance().getParemetersInInstance();
		}
		
		public static class Service implements IService {			
			/**
			 * Carries one request; the three fields are set once in the constructor and read by
			 * execute, on whichever thread runs it.
			 */
			public class ConnectionRunnable implements Runnable {
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;
				
				public ConnectionRunnable (GeoQAuthenticate auth,
						IServiceParametersIn p_mapIn,
						ICallbackListener listener) {
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}

				/**
				 * Thread entry point used by the executor; any exception escaping execute is
				 * dropped here, so the listener hears only what execute itself reports.
				 */
				@Override
				public void run() {
					try {
						this.execute();
					}
					catch (Exception ex) {
						
					}
				}
				
				/**
				 * Builds the request, performs it and maps the reply to a listener call; any
				 * exception not caught by an inner handler becomes onError with code "-1" and
				 * "Connection error".
				 */
				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut =
							IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());			
					
					// res receives whichever message was parsed last and is what onWarning and
					// onSuccess receive.
					ParametersOut res = (ParametersOut) factOut.create();
					InputStream source = null;
					
					try {
						
						// No slash is inserted between the base URL and "json", so base B, api A
						// and resource id "42" give B + "json/exec/A/soa.api.trigger.delete/42".
						String strUrl = "json/exec/" + auth.getApi() + "/soa.api.trigger.delete";
						strUrl = auth.getURL() + strUrl;
						// params stays empty; the inputs travel in the URL path or in the separate
						// async, schedule and time-zone arguments.
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						// ParametersIn always returns a one-element name array, so when inputs
						// exist only a null resource id skips the path suffix.
						if (p_mapIn != null) {
							String[] aParameterNames = p_mapIn.getParametersNames();
							if (aParameterNames != null) {
								ParametersIn oParametersIn = (ParametersIn) p_mapIn;
								if (oParametersIn.getResourceId() != null) strUrl += "/" + oParametersIn.getResourceId().toString();
							}
						}
						
						Gson gson = new Gson();
						// p_mapIn is dereferenced here without a null check, so null inputs end in
						// the outer catch as "Connection error".
						source = Utility.getInstance().retrievePostStream(strUrl, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						
						if (source != null) {
							try {
								// If the body cannot be parsed, the catch below reports a message
								// whose text is "ERROR", with the default message code.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								res.setMessage(response);
								if ("ERROR".equals(response.getResponse())) {
									// Code "1006" with a held token leads to a login matching the
									// user type and then one retry; without a token the error goes
									// straight to the listener.
									if ("1006".equals(response.getMessageCode()) && (auth.getToken() != null)) {
										// Unknown user types skip the login but still retry with
										// the current token.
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
										default:
											break;
										}
										// The first stream is closed before the retry replaces it;
										// the later closes in both finally blocks then act on the
										// retry stream, and each close swallows its own exception.
										try {source.close();} catch (Exception ex) {}
										// The retry calls retrieveGetStream with the same URL and
										// options, and reads the token again so any new token from
										// the login is used.
										source = Utility.getInstance().retrieveGetStream(strUrl, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if (source != null) {
											try {
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												res.setMessage(response);					
												// A second ERROR, even with code 1006, is reported
												// rather than retried, so at most one re-login
												// happens per call.
												if ("ERROR".equals(response.getResponse())) {
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												}
												else if ("WARNING".equals(response.getResponse())) {
													listener.onWarning(res);
												}
												else if ("OK".equals(response.getResponse())) {
													listener.onSuccess(res);
												}
											} catch (Exception ex) {
												ex.printStackTrace();
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												res.setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											}
											finally {
												try {source.close();} catch (Exception ex) {}
											}
										}
										else {
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											res.setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
									}
									else {
										listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
									}
								}
								else if ("WARNING".equals(response.getResponse())) {
									listener.onWarning(res);
								}
								else if ("OK".equals(response.getResponse())) {
									listener.onSuccess(res);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								res.setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							}
							finally {
								try {source.close();} catch (Exception ex) {}
							}
						}
						else {
							// A null stream from the post is reported like a parse failure, with
							// "ERROR" as the message text.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							res.setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception ex) {
						// Covers failures outside parsing, such as building the URL or making the
						// post.
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));						
					}
				}
			}

			@Override
			public void execute(GeoQAuthenticate auth,
					IServiceParametersIn p_mapIn,
					ICallbackListener listener) {
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					// Asynchronous listeners get a new one-thread pool per call, and execute
					// returns right after submit; other listeners block until the request
					// completes.
					if (listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						// shutdown lets the submitted task finish while refusing further tasks, so
						// the pool's thread ends once the request is done.
						executor.shutdown();
					}
					else runnable.execute();					
				}
				catch (Exception e) {
					// Catches failures from the synchronous path or from scheduling; errors inside
					// a background run are handled by run and execute instead.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			@Override
			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact =
						IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				// Same set-then-create order as getInstance, here yielding a ParametersIn.
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				
				return srvFact.create();
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact =
						IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				
				return srvFact.create();
			}
		}
	}
	
	/**
	 * Input bean whose fluent methods return this so calls chain, e.g.
	 * getInputData().setResourceId("42").withAsynchronousExecution().execute(auth, listener).
	 */
	public static class ParametersIn implements IServiceParametersIn {
		/**
		 * Maps the single parameter name to its type name; getParameterType returns null for any
		 * other name.
		 */
		private static HashMap<String,String> m_hmTypes = null;
		static {
			m_hmTypes = new HashMap<String,String>();
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}
		
	    private boolean isAsync = false;
	    private String scheduled = null;
	    private String timezone = null;
		private String i_resourceId = null;
	
		/**
		 * Creates a fresh Service for each call and passes this object as its input.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		};
		
		public String getParameterType(String p_strParameter) {
			String strRes = null;
			if (m_hmTypes != null) strRes = m_hmTypes.get(p_strParameter);
			return strRes;
		}
		
		public String[] getParametersNames() {
			String[] aStrRes = new String[1];
			aStrRes[0] = "i_resourceId";
			return aStrRes;
		}
	
		public String[] getParametersTypes() {
			String[] aStrRes = new String[1];
			aStrRes[0] = "java.lang.String";
			return aStrRes;
		}
		
		/**
		 * Only forwards the flag to the request utility; whether the listener is called on another
		 * thread depends on the listener type, not on this flag.
		 */
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}
		
		/**
		 * The pattern is passed unchanged to the request utility and is null unless set.
		 */
		public ParametersIn withScheduleCron(String cronPattern) {
			this.scheduled = cronPattern;
			return this;
		}
		
		public ParametersIn withTimeZone(String timezone) {
			this.timezone = timezone;
			return this;
		}
		
		public boolean isAsync () {
			return this.isAsync;
		}	
		
		public String getScheduled () {
			return this.scheduled;
		}
		
		public String getTimeZone () {
			return this.timezone;
		}
				
		public String getResourceId() {
			return i_resourceId;
		}
	
		public ParametersIn setResourceId(String p_i_resourceId) {
			this.i_resourceId = p_i_resourceId;
			return this;
		}
	}
	
	/**
	 * Holds the reply parsed most recently by ConnectionRunnable, or a stand-alone "ERROR" message
	 * on failure.
	 */
	public static class ParametersOut implements IServiceParametersOut {
		private SimplifiedMessage message = null;
	
		public SimplifiedMessage getMessage() {
			return message;
		}
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Gson target for the JSON reply; the response, message code and message read by the
		 * service come from Bean, since they are not declared here.
		 */
		public static class SimplifiedMessage extends Bean {
			private String type = null;
			private Authenticate authenticate = null;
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
	};
}
