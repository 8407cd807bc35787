/*
 * Calls a remote tracking-event search with optional string filters and hands the parsed result to
 * a callback listener. Callers fill a ParametersIn through chained setters and call its execute,
 * which gets a Service from a factory. Service wraps the call in a ConnectionRunnable and runs it
 * on a one-thread executor when the listener is an AsyncCallbackListener, or on the caller's
 * thread otherwise. The runnable sends the filters as GET parameters, parses the JSON reply into a
 * SimplifiedMessage stored on a ParametersOut, and picks onSuccess, onWarning or onError from the
 * reply's response value. An invalid-token reply causes one re-login and one repeat of the
 * request.
 */
package soa.api.trackingevents;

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

public abstract interface TrackingEvent_FindService {
	public class NewInstance {	
		/**
		 * Builds a new Service and asks it for its input object; the cast holds because
		 * getParemetersInInstance names ParametersIn as the class to create.
		 */
		public static ParametersIn getInputData() {
			return (ParametersIn) getInstance().getParemetersInInstance();
		}
		
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The implementation name is set just before create, so the factory builds this file's
			// Service.
			srvFact.setImplementationClassName(Service.class.getName());

			return srvFact.create();
		}
	
		public static class Service implements IService{
			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) 
			{ 
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
		
					// The thread is chosen by the listener's type, not by the isAsync flag on the
					// parameters.
					if (listener instanceof AsyncCallbackListener) {
						// A new single-thread pool is made per call; shutdown right after submit
						// still lets the queued task run, then lets the thread end.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else 
						runnable.execute();
				} catch (Exception e) {
					// Catches failures while building or starting the runnable; failures inside
					// execute are reported by execute itself.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			public class ConnectionRunnable implements Runnable {
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;
				
				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}
				
				@Override
				public void run() {
					try {
						// Exceptions are dropped here because execute already reports its failures
						// through the listener.
						execute();
					} catch (Exception e) {} 
				}
	
				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
	
					// The result object is made before the request so every path below can attach
					// a message to it.
					IServiceParametersOut res = factOut.create();
	
					InputStream source = null;
					try {
						// For example, a base URL "U/" and api "A" give
						// "U/json/exec/A/soa.api.trackingevents.find".
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.trackingevents.find";
						ArrayList<NameValuePair> params = new ArrayList<>();
	
						String[] aParameterNames = p_mapIn.getParametersNames();
						if (aParameterNames != null){
							// p_mapIn must be a ParametersIn; any other type throws
							// ClassCastException, which the outer catch reports as "Connection
							// error". Each filter is sent only when non-null, so category "x" with
							// every other field null sends just category=x.
							if ((((ParametersIn) p_mapIn).getCategory() != null) && (((ParametersIn) p_mapIn).getCategory().getClass().getName().equals("java.lang.String"))) {
								params.add(new BasicNameValuePair("category", ((ParametersIn) p_mapIn).getCategory().toString()));
							}
							if ((((ParametersIn) p_mapIn).getAppName() != null) && (((ParametersIn) p_mapIn).getAppName().getClass().getName().equals("java.lang.String"))) {
								params.add(new BasicNameValuePair("appName", ((ParametersIn) p_mapIn).getAppName().toString()));
							}
							if ((((ParametersIn) p_mapIn).getEvent() != null) && (((ParametersIn) p_mapIn).getEvent().getClass().getName().equals("java.lang.String"))) {
								params.add(new BasicNameValuePair("event", ((ParametersIn) p_mapIn).getEvent().toString()));
							}
							if ((((ParametersIn) p_mapIn).getLabel() != null) && (((ParametersIn) p_mapIn).getLabel().getClass().getName().equals("java.lang.String"))) {
								params.add(new BasicNameValuePair("label", ((ParametersIn) p_mapIn).getLabel().toString()));
							}
							if ((((ParametersIn) p_mapIn).getType() != null) && (((ParametersIn) p_mapIn).getType().getClass().getName().equals("java.lang.String"))) {
								params.add(new BasicNameValuePair("type", ((ParametersIn) p_mapIn).getType().toString()));
							}	
						}
	
						Gson gson = new Gson();
						// A null stream is treated as a connection failure in the else branch
						// below.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if (source != null) {				
							try {
								// The whole body is read into a string, then Gson maps it onto
								// SimplifiedMessage; any exception while parsing or reading the
								// response falls into the catch below.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);
								if ("ERROR".equals(response.getResponse())) {
									// Retries only when the code is "1006" and a token exists;
									// with no token the error goes straight to onError. A user
									// type matching no case logs in nowhere but still retries.
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) { // Authentication Error. Invalid Token
										switch (auth.getUserType()) {
										case GeoQAuthenticate.APPLICATION_USER_AUTH:
											auth.getLogin().loginAsApplication();break;
										case GeoQAuthenticate.REGISTERED_USER_AUTH:
											auth.getLogin().loginAsUser();break;
										case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
											auth.getLogin().loginAsDevice();break;
										case GeoQAuthenticate.ANONYMOUS_AUTH:
											auth.getLogin().loginAsAnonymous();break;
										}
	
										try {
											// The first stream is closed before the variable is
											// replaced, since the finally blocks only see the
											// current stream.
											source.close();
										} catch (Exception e) {}
										// The repeated request reads auth.getToken() again, so it
										// uses whatever token the login above left.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if (source != null) {
											try {
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												((ParametersOut) res).setMessage(response);
												// The retried reply is final: a second "1006" goes
												// to onError with no further login. A response value
												// other than ERROR, WARNING or OK calls no listener
												// method.
												if ("ERROR".equals(response.getResponse()))
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												else if ("WARNING".equals(response.getResponse()))
													listener.onWarning(res);
												else if ("OK".equals(response.getResponse()))
													listener.onSuccess(res);
											} catch (Exception e) {
												// Error when parse response
												e.printStackTrace();
												// A fresh message with text "ERROR" is attached so
												// the listener's result is not left with a
												// half-parsed reply.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally {
												// This stream may be closed again by the outer
												// finally blocks; any exception from closing is
												// ignored.
												try {
													if (source != null)
														source.close();
												} catch (Exception e) {}
											}
										} else {
											// Connection Error (may be timeout), the source stream is null, return error message.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
									} else
										listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
								} else if ("WARNING".equals(response.getResponse()))
										listener.onWarning(res);
									else if ("OK".equals(response.getResponse()))
										listener.onSuccess(res);
							} catch (Exception e) {
								// Error when parse response
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								try {
									if (source != null)
										source.close();
								} catch (Exception e) {}
							}
						} else {
							// Connection Error (may be timeout), the source stream is null, return error message.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							// The message code is left as the new object's default, and that is
							// what onError receives.
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception e) {
						// Error (may be timeout)
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					} finally {
						// Runs on every path, including after the inner finally blocks have
						// already closed the stream.
						try {
							if (source != null)
								source.close();							
						} catch (Exception e) {}
					}
				}
			}
	
			@Override
			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance(); 
				// Tells the shared factory to build this file's ParametersIn; the returned object
				// starts with every filter null and isAsync false.
				srvFact.setImplementationClassName(TrackingEvent_FindService.ParametersIn.class.getName());
	
				return srvFact.create();
			}
	
			@Override
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				// Same pattern as for input, naming ParametersOut.
				srvFact.setImplementationClassName(TrackingEvent_FindService.ParametersOut.class.getName());
	
				return srvFact.create();
			}
		}	
	}

	/**
	 * Holds the five search filters plus execution options; setters and with-methods return this,
	 * so calls chain, e.g. getInputData().setEvent("e").withTimeZone("z").execute(auth, listener).
	 */
	public static class ParametersIn implements IServiceParametersIn {
		/**
		 * Maps each field name from getParametersNames to its Java type name; filled once by the
		 * static block below.
		 */
		private static HashMap<String, String> m_hmTypes = null; // Keeps Parameter's Types
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		private String i_category = null; 
		private String i_appName = null; 
		private String i_event = null; 
		private String i_label = null; 
		private String i_type = null; 

		public ParametersIn() {}

		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_category", "java.lang.String");
			m_hmTypes.put("i_appName", "java.lang.String");
			m_hmTypes.put("i_event", "java.lang.String");
			m_hmTypes.put("i_label", "java.lang.String");
			m_hmTypes.put("i_type", "java.lang.String");
		}
		
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			// Each call builds a new Service through the factory and passes this object as its
			// input.
			NewInstance.getInstance().execute(auth, (IServiceParametersIn)this, listener);
		}
		
		@Override
		public String getParameterType(String parameter){
			String strRes = null;

			if (m_hmTypes != null)
				strRes = m_hmTypes.get(parameter);

			return strRes;
		}
		
		@Override
		public String[] getParametersNames(){
			// Same order as getParametersTypes, so index i in one matches index i in the other; a
			// new array is returned each call.
			String[] aStrRes = new String[]{"i_category", "i_appName", "i_event", "i_label", "i_type"};

			return aStrRes;
		}
		
		@Override
		public String[] getParametersTypes(){
			String[] aStrRes = new String[]{"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};

			return aStrRes;
		}

		/**
		 * Sets the flag passed to the request utility as isAsync; it does not itself move the call
		 * to another thread.
		 */
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}

		/**
		 * The pattern is passed to the request utility unchanged as the scheduled value.
		 */
		public ParametersIn withScheduleCron(String cronPattern) {
			this.scheduled = cronPattern;
			return this;
		}

		/**
		 * Passed along with the scheduled value to the request utility.
		 */
		public ParametersIn withTimeZone(String timezone) {
			this.timezone = timezone;
			return this;
		}

		@Override
		public boolean isAsync() {
			return isAsync;
		}

		@Override
		public String getScheduled() {
			return scheduled;
		}

		@Override
		public String getTimeZone() {
			return timezone;
		}

		public String getCategory() {
			return i_category;
		}
		public ParametersIn setCategory(String p_i_category) {
			this.i_category = p_i_category;
			return this;
		}
		public String getAppName() {
			return i_appName;
		}
		public ParametersIn setAppName(String p_i_appName) {
			this.i_appName = p_i_appName;
			return this;
		}
		public String getEvent() {
			return i_event;
		}
		public ParametersIn setEvent(String p_i_event) {
			this.i_event = p_i_event;
			return this;
		}
		public String getLabel() {
			return i_label;
		}
		public ParametersIn setLabel(String p_i_label) {
			this.i_label = p_i_label;
			return this;
		}
		public String getType() {
			return i_type;
		}
		public ParametersIn setType(String p_i_type) {
			this.i_type = p_i_type;
			return this;
		}
	}

	/**
	 * Carries the parsed reply to the listener; every path that sets a message stores it here,
	 * including error paths with a "ERROR" message.
	 */
	public static class ParametersOut implements IServiceParametersOut{
		private SimplifiedMessage message = null;

		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Gson target for the reply body; it maps JSON keys onto fields by name, so renaming a
		 * field stops it from being filled. Response, message code and message text come from
		 * Bean.
		 */
		public static class SimplifiedMessage extends Bean {
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * The found tracking events; stays null when the reply has no data key.
			 */
			private List<TrackingEvent> data = null;
			private String ticket = null;
			/**
			 * Paging details as sent in the reply; stays null when absent.
			 */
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

			public List<TrackingEvent> getData() {
				return data;
			}

			public void setData(List<TrackingEvent> data) {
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
