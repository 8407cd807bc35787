/*
 * Client-side request and response types for the remote "soa.api.trigger.list" call, plus the
 * service that sends it. A caller gets a ParametersIn from NewInstance.getInputData, sets the
 * layer and place ids and any async, cron or timezone options, then calls execute, which hands off
 * to Service.execute. Service wraps the work in a ConnectionRunnable and runs it either on a
 * one-thread executor, for an AsyncCallbackListener, or on the caller's thread. The runnable sends
 * a GET, parses the JSON into a SimplifiedMessage held by a ParametersOut, and reports through the
 * listener's onSuccess, onWarning or onError. On message code 1006 it logs in again and retries
 * once.
 */
package soa.api.trigger;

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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;

public interface Trigger_ListService {

	/**
	 * soa.api.trigger.list
	 *
	 */
	public static class ParametersIn implements IServiceParametersIn {
		
		/**
		 * Static map from parameter name to Java type name, filled once by the static block below.
		 * getParameterType looks names up here and returns null for any name not in it.
		 */
		private static HashMap<String, String> m_hmTypes = null;

		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;

		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_layerId", "java.lang.String");
			m_hmTypes.put("i_placeId", "java.lang.String");
		}

		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		}

		@Override
		public String getParameterType(String parameter) {
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		@Override
		public String[] getParametersNames() {
			// Must stay index-aligned with getParametersTypes: the name at index i has the type at
			// index i. Each call builds a new array, so a caller that changes it affects no other
			// caller.
			String[] aStrRes = {"i_layerId", "i_placeId"};
			return aStrRes;
		}

		@Override
		public String[] getParametersTypes() {
			String[] aStrRes = {"java.lang.String", "java.lang.String"};
			return aStrRes;
		}


		/**
		* Execute in asynchronous mode the service request.
		*/

		public ParametersIn withAsynchronousExecution() {
			// Only forwarded to retrieveGetStream through isAsync. Whether the request runs on
			// another thread is decided separately in Service.execute, by the listener's type.
			this.isAsync = true;
			return this;
		}

		/**
		* Execute the service request using a cron-scheduled job.
		* @param cronPattern Cron pattern
		*/

		public ParametersIn withScheduleCron(String cronPattern) {
			// Stays null unless this is called. The value is passed unchanged to retrieveGetStream
			// together with the timezone.
			this.scheduled = cronPattern;
			return this;
		}

		/**
		* Set timezone for scheduled cron job.
		*/

		public ParametersIn withTimeZone(String timezone) {
			this.timezone = timezone;
			return this;
		}

		/**
		* Check whether the service request was set to run in asynchronous mode.
		*/

		@Override
		public boolean isAsync() {
			return this.isAsync;
		}

		/**
		* Retrieve the cron pattern in case of scheduled service request. 
		*/

		@Override
		public String getScheduled() {
			return this.scheduled;
		}

		/**
		* The time zone to evaluate cron pattern. 
		*/

		@Override
		public String getTimeZone() {
			return this.timezone;
		}

		/**
		 * Sent as the query parameter "layerId" only when non-null. The placeId field below
		 * follows the same rule.
		 */
		private String i_layerId = null;

		public String getLayerId() {
			return i_layerId;
		}

		public ParametersIn setLayerId(String p_i_layerId) {
			i_layerId=p_i_layerId;
			return this;
		}
		
		private String i_placeId = null;

		public String getPlaceId() {
			return i_placeId;
		}

		public ParametersIn setPlaceId(String p_i_placeId) {
			i_placeId=p_i_placeId;
			return this;
		}
		
	}

	/**
	 * The runnable fills this with the parsed message before it calls onSuccess or onWarning, so
	 * those callbacks receive a populated result.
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
		 * Gson deserialisation target, so these field names must match the JSON keys. The response
		 * status, message code and message text read in the runnable come from Bean.
		 */
		public static class SimplifiedMessage extends Bean {
			
			private String type = null;
			private Authenticate authenticate = null;
			private List<Trigger> data = null;
			private String ticket = null;
			private Paging paging = null;

			public String getType() {
				return this.type;
			}
			
			public void setType(String type) {
				this.type = type;
			}

			public Authenticate getAuthenticate() {
				return this.authenticate;
			}
			
			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}

			public List<Trigger> getData() {
				return this.data;
			}
			
			public void setData(List<Trigger> data) {
				this.data = data;
			}
			
			public String getTicket() {
				return this.ticket;
			}
			
			public void setTicket(String ticket) {
				this.ticket = ticket;
			}
			
			public Paging getPaging() {
				return this.paging;
			}
			
			public void setPaging(Paging paging) {
				this.paging = paging;
			}
		}
	}

	public static class NewInstance {

		public static ParametersIn getInputData() {
			return (ParametersIn)getInstance().getParemetersInInstance();
		}

		/**
		 * The implementation class name is set right before create so the factory builds this
		 * file's Service.
		 */
		public static IService getInstance() {

			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());

			IService service = srvFact.create();

			return service;
		}
		public static class Service implements IService {

			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, final ICallbackListener listener) {
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);

					if (listener instanceof AsyncCallbackListener) {
						// A new single-thread pool is made for each call. Calling shutdown right
						// after submit lets the task finish and the thread end, and execute
						// returns before the listener hears anything.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();

					} else {

						runnable.execute();

					}

				} catch (Exception e) {
					// Reached if building or submitting the runnable fails, or if a synchronous
					// run throws past the runnable's own handlers.
					listener.onError(new Error("-1", "Connection error"));
				}
			}

			

			@Override
			public IServiceParametersIn getParemetersInInstance() {

				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());

				IServiceParametersIn parameterIn = srvFact.create();

				return parameterIn;
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance() {

				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());

				IServiceParametersOut parameterOut = srvFact.create();

				return parameterOut;
			}

			/**
			 * Non-static inner class, so each instance belongs to a Service. It keeps the three
			 * call arguments for use on whichever thread runs it.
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

				@Override
				public void run() {
					// Exceptions are dropped here because execute already reports its failures to
					// the listener.
					try {
						execute();
					} catch (Exception e) {
					}
				}

				public void execute() throws Exception {

					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = 

						IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();

					factOut.setImplementationClassName(ParametersOut.class.getName());

					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					try {
						// The URL is getURL() + "json/exec/" + getApi() + "/soa.api.trigger.list",
						// so getURL is expected to end with a separator.
						String url = auth.getURL() + "json/exec/" + auth.getApi() +"/soa.api.trigger.list";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						String[] aParameterNames = p_mapIn.getParametersNames();

						// p_mapIn is cast to ParametersIn. Any other type throws, and the outer
						// catch reports that as "Connection error". For example, with layerId set
						// and placeId null, params holds the single pair layerId=<value>.
						if (aParameterNames != null ) {
							
							if (((ParametersIn)p_mapIn).getLayerId() != null && ((ParametersIn)p_mapIn).getLayerId( ).getClass().getName().equals("java.lang.String") ) {
								params.add(new BasicNameValuePair("layerId", ((ParametersIn)p_mapIn).getLayerId().toString()));	
							}
							if (((ParametersIn)p_mapIn).getPlaceId() != null && ((ParametersIn)p_mapIn).getPlaceId( ).getClass().getName().equals("java.lang.String") ) {
								params.add(new BasicNameValuePair("placeId", ((ParametersIn)p_mapIn).getPlaceId().toString()));	
							}
						}

						Gson gson = new Gson();
						// The token and the async, cron and timezone options travel with the query
						// pairs. A null stream is handled in the else branch further down.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);

						if (source != null) {
							try {
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);

								((ParametersOut)res).setMessage(response);

								// Dispatch on the response status: ERROR, WARNING or OK. Any other
								// value, including null, calls no listener method at all.
								if ("ERROR".equals(response.getResponse())){
									// 1006 triggers a new login only when a token is present. It
									// uses the login method that matches the user type. An
									// unmatched type skips the login but still retries.
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
										// Log in again with the current user type and retry the request once
										switch(auth.getUserType()) {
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
										try {
											// The first stream is closed before the retry
											// reassigns source. The outer finally then closes the
											// second stream again, and that repeat close is
											// swallowed.
											source.close();
										} catch (Exception ex) {
										}
										// auth.getToken() is read again here, so the retry uses
										// whatever token the login left in auth.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if (source != null) {
											try {
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);

												((ParametersOut)res).setMessage(response);

												// The retry result is dispatched the same way. A
												// second ERROR, even another 1006, goes straight to
												// onError with no further retry.
												if ("ERROR".equals(response.getResponse())){
													listener.onError(new Error(response.getMessageCode(), response.getMessage()));
												} else if ("WARNING".equals(response.getResponse())){
													listener.onWarning(res);
												} else if ("OK".equals(response.getResponse())){
													listener.onSuccess(res);
												}
											} catch (Exception e) {
												e.printStackTrace();
												// Fallback for a failed parse. It is stored in res
												// before onError so the result object still holds an
												// ERROR-marked message, although the listener
												// receives only the Error.
												ParametersOut.SimplifiedMessage sm = (new ParametersOut.SimplifiedMessage());
												sm.setMessage("ERROR");
												((ParametersOut)res).setMessage(sm);
												listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
											} finally {
												if (source != null) {
													try {
														source.close();
													} catch (Exception ex) {
													}
												}
											}
										} else {
											// The retry request returned no stream.
											ParametersOut.SimplifiedMessage sm = (new ParametersOut.SimplifiedMessage());
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);
											listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
										}
									} else {
										// Other error codes, or a 1006 with no token, are passed
										// to the listener with the server's code and message.
										listener.onError(new Error(response.getMessageCode(), response.getMessage()));
									}
								}else if ("WARNING".equals(response.getResponse())){
									listener.onWarning(res);
								}else if ("OK".equals(response.getResponse())){
									listener.onSuccess(res);
								}
							} catch (Exception e) {
								// The first response could not be read or parsed, or a callback
								// threw. This builds the same ERROR-marked fallback as on retry.
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = (new ParametersOut.SimplifiedMessage());
								sm.setMessage("ERROR");
								((ParametersOut)res).setMessage(sm);
								listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								if (source != null) {
									try {
										source.close();
									} catch (Exception e) {
									}
								}
							}
						} else {
							// The first request returned no stream.
							ParametersOut.SimplifiedMessage sm = (new ParametersOut.SimplifiedMessage());
							sm.setMessage("ERROR");
							((ParametersOut)res).setMessage(sm);
							listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
						}

					} catch (Exception e) {
						// Catches anything outside the inner handlers, such as a failed cast or an
						// exception from retrieveGetStream, and reports it as code "-1".
						listener.onError(new Error("-1", "Connection error"));
					}
				}
			}
		}
	}

}
