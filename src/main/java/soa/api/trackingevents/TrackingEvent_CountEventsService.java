/*
 * Client wrapper for a remote call that counts tracking events. ParametersIn gathers up to four
 * optional string filters and the async, schedule and timezone options. NewInstance builds a
 * Service through the factories. Service.execute runs a ConnectionRunnable on a one-thread
 * executor for an AsyncCallbackListener, or inline otherwise. The runnable sends a GET request,
 * parses the JSON into a SimplifiedMessage held by a ParametersOut, and reports through the
 * listener. On an ERROR with message code "1006" and a token present, it logs in again for the
 * current user type and retries once.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Count;
import soa.api.common.services.Paging;

/**
 * Utility class for the 'TrackingEvent-CountEvents' service.
 */
public interface TrackingEvent_CountEventsService {
	
	/**
	 * Create a new instance of the context.
	 */
	public static class NewInstance {
		
		/**
		 * Builds a fresh Service and asks it for its input object. The cast holds because
		 * getParemetersInInstance names ParametersIn as the implementation class. The returned
		 * parameters are not tied to this Service, since ParametersIn.execute builds another one.
		 */
		public static ParametersIn getInputData() {
			return (ParametersIn)getInstance().getParemetersInInstance();
		}
		
		/**
		 * The implementation class name must be set on the factory before create, so the IService
		 * it returns is this file's Service.
		 */
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}
		
		/**
		 * Service implementation for 'TrackingEvent-CountEvents'.
		 */
		public static class Service implements IService {
			
			/**
			 * With an AsyncCallbackListener, the runnable goes to a single-thread pool and
			 * shutdown is called at once; the one submitted task still runs, but the pool takes no
			 * more. Otherwise the request runs on the caller's thread, so every listener callback
			 * happens before execute returns.
			 */
			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, final ICallbackListener listener) {
				
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					
					if (listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else {
						runnable.execute();
					}
					
				} catch (Exception e) {
					// Reached when the executor cannot be set up or when the synchronous run
					// throws; in async mode a failure inside the task never reaches this catch.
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
			 * Carries the three execute arguments, so the same request logic can run on the
			 * executor thread or inline.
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
				 * dropped here and produces no further callback.
				 */
				@Override
				public void run() {
					try {
						execute();
					} catch (Exception e) {
					}
				}
				
				public void execute() throws Exception {
					// res is created first so that every path, success or failure, can attach a
					// message to it before calling the listener.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					
					InputStream source = null;
					
					try {
						// For base URL "X/" and api "A" this gives
						// "X/json/exec/A/soa.api.trackingevents.count-events"; String.valueOf
						// turns a null base into the text "null".
						String url = new StringBuilder(String.valueOf(auth.getURL())).append("json/exec/").append(auth.getApi()).append("/soa.api.trackingevents.count-events").toString();
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						// For a ParametersIn the names array always has four entries, so the check
						// passes. A p_mapIn of another type fails the casts below and ends in the
						// outer "Connection error". Each filter is sent only when non-null, so
						// appName "app" with the rest null sends the single pair appName=app.
						String[] aParameterNames = p_mapIn.getParametersNames();
						if (aParameterNames != null) {
							if (((ParametersIn)p_mapIn).getAppName() != null && (((ParametersIn)p_mapIn).getAppName().getClass().getName().equals("java.lang.String"))) params.add(new BasicNameValuePair("appName", ((ParametersIn)p_mapIn).getAppName().toString()));
							if (((ParametersIn)p_mapIn).getCategory() != null && (((ParametersIn)p_mapIn).getCategory().getClass().getName().equals("java.lang.String"))) params.add(new BasicNameValuePair("category", ((ParametersIn)p_mapIn).getCategory().toString()));
							if (((ParametersIn)p_mapIn).getEvent() != null && (((ParametersIn)p_mapIn).getEvent().getClass().getName().equals("java.lang.String"))) params.add(new BasicNameValuePair("event", ((ParametersIn)p_mapIn).getEvent().toString()));
							if (((ParametersIn)p_mapIn).getType() != null && (((ParametersIn)p_mapIn).getType().getClass().getName().equals("java.lang.String"))) params.add(new BasicNameValuePair("type", ((ParametersIn)p_mapIn).getType().toString()));
							
						}
						Gson gson = new Gson();
						// A null stream skips parsing and is reported as an ERROR at the else
						// branch below.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						
						if (source != null) {
							
							try {
								try {
									// The whole body is read and parsed before any check. An empty
									// body makes Gson return null, and the next getResponse call
									// then throws into the catch below, giving onError.
									ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
									((ParametersOut)res).setMessage(response);
									
									// The response field picks the callback: ERROR gives onError,
									// WARNING gives onWarning, OK gives onSuccess; any other
									// value, or null, triggers no callback at all.
									if ("ERROR".equals(response.getResponse())) {
										if ("1006".equals(response.getMessageCode())) {
											// The re-login and retry happen only for code "1006"
											// with a token present; without a token the error goes
											// straight to the listener.
											if (auth.getToken() != null) {
												// Log in again with the same kind of user, then retry the request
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
												// An unknown user type logs in again with nothing
												// and still retries with the current token.
												default:
													break;
												}
												
												// The first stream is closed here because source is
												// about to be reassigned, and the outer finally
												// closes only the latest reference.
												try { source.close(); } catch (Exception e) { }
												// The token is read afresh after the login call.
												// Only one retry is made, so a second "1006" is
												// reported through onError rather than retried.
												source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
												
												if (source != null) {
													
													try {
														try {
															response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
															((ParametersOut)res).setMessage(response);
															
															if ("ERROR".equals(response.getResponse())) {
																listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
															} else if ("WARNING".equals(response.getResponse())) {
																listener.onWarning(res);
															} else if ("OK".equals(response.getResponse())) {
																listener.onSuccess(res);
															}
														} catch (Exception e) {
															e.printStackTrace();
															// A parse or callback failure in the retry replaces
															// res's message with a fresh SimplifiedMessage whose
															// message is "ERROR", and onError is built from it.
															ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
															sm.setMessage("ERROR");
															((ParametersOut)res).setMessage(sm);
															listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
														}
													} finally {
														// Closes the retry stream; the outer finally may
														// close it again, and that second close error is
														// ignored.
														if (source != null)  
															try { source.close(); } catch (Exception e) { }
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
										} else {
											listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
										}
									} else if ("WARNING".equals(response.getResponse())) {
										listener.onWarning(res);
									} else if ("OK".equals(response.getResponse())) {
										listener.onSuccess(res);
									}
								} catch (Exception e) {
									// A listener that throws inside onSuccess or onWarning also
									// lands here, so onError can follow a success callback.
									e.printStackTrace();
									ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
									sm.setMessage("ERROR");
									((ParametersOut)res).setMessage(sm);
									listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
								}
							} finally {
								// Closes whichever stream source points to last: the first one, or
								// the retry's.
								if (source != null)  
									try { source.close(); } catch (Exception e) { }
							}
							
						} else {
							// A null stream from the first request is reported with the same
							// fallback message used for parse failures.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut)res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception e) {
						// Catches failures outside the parsing block, such as a failed cast of
						// p_mapIn or an exception from retrieveGetStream, and reports them with
						// code "-1".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
				}
			}
			
		}
	}
	
	/**
	 * Class containing the input parameters for 'TrackingEvent-CountEvents'.
	 */
	public static class ParametersIn implements IServiceParametersIn {
		
		/**
		 * Shortcut that builds a new Service and passes this object as its input, so the filters
		 * set below go out with the request.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		}
		
		/**
		 * Task Mode.
		 */
		private boolean isAsync = false;
		
		/**
		 * Scheduled Task.
		 */
		private String scheduled = null;
		
		/**
		 * Timezone.
		 */
		private String timezone = null;
		
		/**
		 * Maps each field name from getParametersNames to its Java type name; getParameterType
		 * returns null for any name not in this map.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_appName", "java.lang.String");
			m_hmTypes.put("i_category", "java.lang.String");
			m_hmTypes.put("i_event", "java.lang.String");
			m_hmTypes.put("i_type", "java.lang.String");
		}
		
		public String getParameterType(String parameter) {
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}
		
		/**
		 * Returns a new array on each call, in the same order as getParametersTypes.
		 */
		public String[] getParametersNames() {
			String[] aStrRes = {"i_appName", "i_category", "i_event", "i_type"};
			return aStrRes;
		}
		
		public String[] getParametersTypes() {
			String[] aStrRes = {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
			return aStrRes;
		}
		
		/**
		 * The async flag is only forwarded to retrieveGetStream; whether execution runs on a
		 * thread depends on the listener type in Service.execute.
		 */
		public ParametersIn withAsynchronousExecution() {
			isAsync = true;
			return this;
		}
		
		/**
		 * The pattern is forwarded unchanged as the scheduled argument of retrieveGetStream.
		 */
		public ParametersIn withScheduleCron(String cronPattern) {
			scheduled = cronPattern;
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
		
		/**
		 * i_appName
		 * @return i_appName
		 */
		public String getAppName() {
			return i_appName;
		}
		/**
		 * i_appName
		 * @param p_i_appName
		 */
		public ParametersIn setAppName(String p_i_appName) {
			i_appName = p_i_appName;
			return this;
		}
		/**
		 * Left null, this filter is omitted from the request's query parameters.
		 */
		private String i_appName = null;
		
		/**
		 * i_category
		 * @return i_category
		 */
		public String getCategory() {
			return i_category;
		}
		/**
		 * i_category
		 * @param p_i_category
		 */
		public ParametersIn setCategory(String p_i_category) {
			i_category = p_i_category;
			return this;
		}
		private String i_category = null;
		
		/**
		 * i_event
		 * @return i_event
		 */
		public String getEvent() {
			return i_event;
		}
		/**
		 * i_event
		 * @param p_i_event
		 */
		public ParametersIn setEvent(String p_i_event) {
			i_event = p_i_event;
			return this;
		}
		private String i_event = null;
		
		/**
		 * i_type
		 * @return i_type
		 */
		public String getType() {
			return i_type;
		}
		/**
		 * i_type
		 * @param p_i_type
		 */
		public ParametersIn setType(String p_i_type) {
			i_type = p_i_type;
			return this;
		}
		private String i_type = null;
		
		
	}
	
	/**
	 * Class containing the output parameters for 'TrackingEvent-CountEvents'.
	 */
	public static class ParametersOut implements IServiceParametersOut {
		
		public SimplifiedMessage getMessage() {
			return message;
		}
		
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
		/**
		 * Holds the last parsed response or a fallback ERROR message; it stays null until the
		 * runnable sets it.
		 */
		private SimplifiedMessage message = null;
		
		/**
		 * Simplified Message Response Object.
		 */
		public static class SimplifiedMessage extends Bean {
			
			public String getType() {
				return type;
			}
			
			public void setType(String type) {
				this.type = type;
			}
			private String type = null;
			
			public Authenticate getAuthenticate() {
				return authenticate;
			}
			
			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}
			private Authenticate authenticate = null;
			
			public Count getData() {
				return data;
			}
			
			public void setData(Count data) {
				this.data = data;
			}
			/**
			 * Gson fills these fields from the JSON by field name; data carries the count result.
			 */
			private Count data = null;
			
			public String getTicket() {
				return ticket;
			}
			
			public void setTicket(String ticket) {
				this.ticket = ticket;
			}
			private String ticket = null;
			
			public Paging getPaging() {
				return paging;
			}
			
			public void setPaging(Paging paging) {
				this.paging = paging;
			}
			private Paging paging = null;
			
		}
		
	}
	
}
