/*
 * Client wrapper for a remote "nearby" call that takes a longitude, a distance and a latitude, all
 * as strings, and reports the reply to a callback listener. A caller fills a ParametersIn, which
 * can also carry async, cron and time-zone options, and calls execute. The Service obtained from
 * NewInstance runs a ConnectionRunnable, on its own thread if the listener is an
 * AsyncCallbackListener and on the caller's thread otherwise. The runnable builds the URL and
 * query pairs, parses the JSON reply into a SimplifiedMessage with Gson, and calls onError,
 * onWarning or onSuccess. When an "ERROR" reply carries code 1006 and a token is present, it logs
 * in again by user type and retries once.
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
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;

public interface User_NearbyService {
	public static class ParametersIn implements IServiceParametersIn {
		/**
		 * Filled once in the static block below, keyed by the prefixed names. An unknown key such
		 * as "longitude" without its "i_" prefix maps to null.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static {
			m_hmTypes = new java.util.HashMap<String, String>();
			m_hmTypes.put("i_longitude", "java.lang.String");
			m_hmTypes.put("i_distance", "java.lang.String");
			m_hmTypes.put("i_latitude", "java.lang.String");
		}
		/**
		 * These three execution options are passed as they are to retrieveGetStream. By default
		 * the call is not async and has no schedule or time zone.
		 */
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		/**
		 * A value left null is not sent in the request.
		 */
		private String i_longitude = null;
		private String i_distance = null;
		private String i_latitude = null;

		/**
		 * Launches the execution of the current action with the specified automatic authentication data and response listener.
		 * 
		 * @param auth Automatic authentication data
		 * @param listener Response listener interface implementation
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			// Builds a new service through the factory on every call; the type of the listener
			// decides whether the request runs on another thread.
			NewInstance.getInstance().execute(auth, this, listener);
		}
		
		/**
		 * Gets a parameter type.
		 * 
		 * @param parameter Parameter name
		 * @return Parameter type
		 */
		public String getParameterType(String parameter) {
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
		 	return strRes;
		}
		
		/**
		 * Gets all parameter names.
		 * 
		 * @return Parameter names
		 */
		public String[] getParametersNames() {
			// The order here matches getParametersTypes index for index. ConnectionRunnable only
			// checks that this array is non-null and reads the getters directly.
			String[] aStrRes = { "i_longitude" , "i_distance" , "i_latitude" };
			return aStrRes;
		}
		
		/**
		 * Gets all parameter types.
		 * 
		 * @return Parameter types
		 */
		public String[] getParametersTypes() {
			String[] aStrRes = { "java.lang.String" , "java.lang.String" , "java.lang.String" };
			return aStrRes;
		}
		
		/**
		 * Configures asynchronous execution.
		 */
		public ParametersIn withAsynchronousExecution() {
			// Sets a flag that is only forwarded to retrieveGetStream; whether a separate thread
			// is used depends on the listener type, not on this flag.
			this.isAsync = true;
			return this;
		}

		/**
		 * Configures a scheduled execution with the specified cron pattern.
		 * 
		 * @param cronPattern Cron schedule pattern
		 */
		public ParametersIn withScheduleCron(String cronPattern) {
			scheduled = cronPattern;
			return this;
		}
		
		/**
		 * Configures the specified time zone.
		 *
		 * @param timeZone Time zone
		 */
		public ParametersIn withTimeZone(String timeZone) {
			timezone = timeZone;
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

		public String getLongitude() {
			return i_longitude;
		}

		/**
		 * Setters return this so calls chain, e.g.
		 * getInputData().setLatitude(a).setLongitude(b).setDistance(c).execute(auth, listener).
		 */
		public ParametersIn setLongitude(String p_i_longitude) {
			this.i_longitude = p_i_longitude;
			return this;
		}
		
		public String getDistance() {
			return i_distance;
		}

		public ParametersIn setDistance(String p_i_distance) {
			this.i_distance = p_i_distance;
			return this;
		}
		
		public String getLatitude() {
			return i_latitude;
		}

		public ParametersIn setLatitude(String p_i_latitude) {
			this.i_latitude = p_i_latitude;
			return this;
		}
	}
	public static class ParametersOut implements IServiceParametersOut {
		/**
		 * Stays null until ConnectionRunnable stores a parsed or placeholder reply here, which
		 * happens before any listener call.
		 */
		private User_NearbyService.ParametersOut.SimplifiedMessage message = null;
		public User_NearbyService.ParametersOut.SimplifiedMessage getMessage() {
			return message;
		}
		public void setMessage(User_NearbyService.ParametersOut.SimplifiedMessage message) {
			this.message = message;
		}
		/**
		 * Gson fills this class from the reply JSON by field name; data holds the list of Device
		 * entries.
		 */
		public static class SimplifiedMessage extends Bean {
			private String type = null;
			private Authenticate authenticate = null;
			private java.util.List<Device> data = null;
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
			public java.util.List<Device> getData() {
				return data;
			}
			public void setData(java.util.List<Device> data) {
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
	public static class NewInstance {
		public static ParametersIn getInputData() {
			// The cast holds because getParemetersInInstance names ParametersIn as the class for
			// the factory to create.
			return (User_NearbyService.ParametersIn)getInstance().getParemetersInInstance();
		}
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The class name is set before create() so the factory builds this file's Service.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}
		public static class Service implements IService {
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					// An async listener gets a one-thread pool. Calling shutdown right after
					// submit still lets the queued task run, then lets the thread end. Otherwise
					// the listener is called before this method returns.
					if (listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else {
						runnable.execute();
					}
				} catch (Exception ex) { 
					// Reports code "-1" if building the runnable, submitting it, or running it
					// inline throws.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(User_NearbyService.ParametersIn.class.getName());
				return srvFact.create();
			} 
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(User_NearbyService.ParametersOut.class.getName());
				return srvFact.create();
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
				
				public void run() {
					// Exceptions are dropped here; execute already sends its own failures to the
					// listener.
					try {
						this.execute();
					} catch (Exception e) {}
				}
				
				public void execute() throws Exception {
					// A fresh ParametersOut is made on each run, and it is the object given to
					// onWarning and onSuccess.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(User_NearbyService.ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					try {
						// For a base URL B and an api A this gives
						// "Bjson/exec/A/soa.api.user.nearby". No separator is added, so B must end
						// with one, and a null base becomes the text "null".
						String url = new StringBuilder(String.valueOf(auth.getURL())).append("json/exec/").append(auth.getApi()).append("/soa.api.user.nearby").toString();
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						String[] aParameterNames = p_mapIn.getParametersNames();
						// Names are sent without the "i_" prefix. For example, with longitude
						// "2.35", latitude "48.85" and distance null, only two pairs are sent:
						// longitude and latitude.
						if (aParameterNames != null) {
							if (((ParametersIn) p_mapIn).getLongitude() != null && ((ParametersIn) p_mapIn).getLongitude().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("longitude", "" + ((ParametersIn) p_mapIn).getLongitude().toString()));
							}
							if (((ParametersIn) p_mapIn).getDistance() != null && ((ParametersIn) p_mapIn).getDistance().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("distance", "" + ((ParametersIn) p_mapIn).getDistance().toString()));
							}
							if (((ParametersIn) p_mapIn).getLatitude() != null && ((ParametersIn) p_mapIn).getLatitude().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("latitude", "" + ((ParametersIn) p_mapIn).getLatitude().toString()));
							}
						}
						Gson gson = new Gson();
						// The same URL and params list are reused if the request is retried below.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if (source != null) {
							try {
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut)res).setMessage(response);
								// Only "ERROR", "WARNING" and "OK" lead to a listener call; any
								// other value calls none. A reply that cannot be parsed, or a null
								// reply, ends in the catch below.
								if ("ERROR".equals(response.getResponse())) {
									// The token is checked before the new login, and getToken is
									// read again for the retry, so the retry uses whatever token
									// the login leaves in auth.
									if ("1006".equals(response.getMessageCode()) &&	auth.getToken() != null) {
										//try to reconnect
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
											default:
												break;
										}
										//retry the request once
										try {
											// Closes the first stream before reopening. After
											// that, source refers to the new stream, and the
											// finally blocks close it.
											source.close();
										} catch (Exception e) {}
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if (source != null) {
											try {
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												((ParametersOut)res).setMessage(response);
												// The retry reply is dispatched the same way, but a
												// second 1006 error goes straight to onError with no
												// further retry.
												if ("ERROR".equals(response.getResponse())) {
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												}
												else if ("WARNING".equals(response.getResponse())) {
													listener.onWarning(res);
												}
												else if ("OK".equals(response.getResponse())) {
													listener.onSuccess(res);
												} 
											} catch (Exception ex)  {
												ex.printStackTrace();
												// A parse failure stores a placeholder message set
												// to "ERROR" and builds the error from that
												// placeholder's code and message.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally {
												if (source != null) {
													try {
														source.close();
													} catch (Exception ex) {}
												}
											}
										}
										else {
											// The retry returned no stream, so a placeholder error
											// is reported.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
									} 
									else {
										// Any other error code, or an error with no token, is
										// passed on without a retry.
										listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
									}
								}
								else if ("WARNING".equals(response.getResponse())) {
									listener.onWarning(res);
								}
								else if ("OK".equals(response.getResponse())) {
									listener.onSuccess(res);
								} 
							} catch (Exception ex)  {
								ex.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								if (source != null) {
									try {
										source.close();
									} catch (Exception ex) {}
								}
							}
						} 
						else {
							// The first request returned no stream, so a placeholder error is
							// reported the same way.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception ex) {
						// Failures while building the URL or opening the stream are reported as
						// code "-1" with a fixed message.
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
				}
			}
		}
	}
}
