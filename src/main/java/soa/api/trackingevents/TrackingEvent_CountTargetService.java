/*
 * Sends a count-target request for tracking events to a remote JSON service and reports the parsed
 * reply through a callback listener. Callers fill a ParametersIn with optional string filters and
 * scheduling options, then call its execute, which obtains a Service from a factory through
 * NewInstance. Service wraps the work in a ConnectionRunnable. The runnable runs on its own
 * single-thread executor when the listener is an AsyncCallbackListener, and on the caller's thread
 * otherwise. The runnable sends the non-null filters to the service URL and parses the JSON reply
 * into ParametersOut.SimplifiedMessage; an ERROR reply with code 1006 triggers one re-login and
 * one repeat of the request.
 */
package soa.api.trackingevents;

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
 * Classes declared inside an interface are implicitly public and static, so callers outside the
 * package can use ParametersIn, ParametersOut and NewInstance directly.
 */
public interface TrackingEvent_CountTargetService {

	/**
	 * Class Parameters In
	 * 
	 */
	static class ParametersIn implements IServiceParametersIn {
		/**
		 * Keys keep the i_ prefix and match getParametersNames; the map is filled once when the
		 * class loads and is only read afterwards.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_target", "java.lang.String");
			m_hmTypes.put("i_appName", "java.lang.String");
			m_hmTypes.put("i_category", "java.lang.String");
			m_hmTypes.put("i_event", "java.lang.String");
			m_hmTypes.put("i_type", "java.lang.String");
		}

		/**
		 * These three options are not sent as filters; execute passes them separately to
		 * retrieveGetStream, and null leaves scheduling and timezone unset.
		 */
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;

		/**
		 * Each call builds a fresh Service through the factory and hands it this object as the
		 * input, so one ParametersIn can be reused for several calls.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/**
		 * Function that retrieve the data type of on parameter in the execution
		 *
		 * @param parameter
		 *            parameter name to consult
		 *
		 * @return Data type of the variable
		 */
		public String getParameterType(String parameter) {
			// Unknown names give null; for example getParameterType("i_type") returns
			// "java.lang.String" but getParameterType("type") returns null, because the map keys
			// carry the prefix while the sent names do not.
			String strRes = null;

			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}

			return strRes;
		}

		/**
		 * Function that retrieve the parameters names of the service
		 *
		 * @return Array with parameters name
		 */
		public String[] getParametersNames() {
			// A new array is built on every call, so callers cannot change the stored names;
			// position i here pairs with position i in getParametersTypes.
			String aStrRes[] = { "i_target", "i_appName", "i_category", "i_event", "i_type" };

			return aStrRes;
		}

		/**
		 * Function that retrieve the parameters types of the service
		 *
		 * @return Array with parameters types
		 */
		public String[] getParametersTypes() {
			String aStrRes[] = { "java.lang.String", "java.lang.String", "java.lang.String",
					"java.lang.String", "java.lang.String" };

			return aStrRes;
		}

		/**
		 * Sets and enables asynchronous execution for the service
		 * 
		 * @return this object containing asynchronous operation
		 */
		public ParametersIn withAsynchronousExecution() {
			// Each with/set method returns this, so calls can be chained, for example
			// getInputData().setTarget(t).withAsynchronousExecution().execute(auth, listener).
			isAsync = true;
			return this;
		}

		/**
		 * Sets an scheduling for the service
		 * 
		 * @return this object containing scheduled operation
		 */
		public ParametersIn withScheduleCron(String cronPattern) {
			scheduled = cronPattern;
			return this;
		}

		/**
		 * Sets a timezone for the scheduled service
		 * 
		 * @return this object containing scheduled operation
		 */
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
		 * Every filter starts as null, and a null filter is left out of the request rather than
		 * sent empty.
		 */
		private String i_target = null;

		public String getTarget() {
			return i_target;
		}

		public ParametersIn setTarget(String p_i_target) {
			i_target = p_i_target;
			return this;
		}

		private String i_appName = null;

		public String getAppName() {
			return i_appName;
		}

		public ParametersIn setAppName(String p_i_appName) {
			i_appName = p_i_appName;
			return this;
		}

		private String i_category = null;

		public String getCategory() {
			return i_category;
		}

		public ParametersIn setCategory(String p_i_category) {
			i_category = p_i_category;
			return this;
		}

		private String i_event = null;

		public String getEvent() {
			return i_event;
		}

		public ParametersIn setEvent(String p_i_event) {
			i_event = p_i_event;
			return this;
		}

		private String i_type = null;

		public String getType() {
			return i_type;
		}

		public ParametersIn setType(String p_i_type) {
			i_type = p_i_type;
			return this;
		}

	}

	/**
	 * Class Parameters Out
	 * 
	 */
	static class ParametersOut implements IServiceParametersOut {
		/**
		 * The caller only sees the reply through this holder, which is filled by
		 * ConnectionRunnable before any listener callback.
		 */
		private SimplifiedMessage message = null;

		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		public static class SimplifiedMessage extends Bean {
			private String type = null;

			public String getType() {
				return type;
			}

			public void setType(String type) {
				this.type = type;
			}

			private Authenticate authenticate = null;

			public Authenticate getAuthenticate() {
				return authenticate;
			}

			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}

			private Count data = null;

			public Count getData() {
				return data;
			}

			public void setData(Count data) {
				this.data = data;
			}

			private String ticket = null;

			public String getTicket() {
				return ticket;
			}

			public void setTicket(String ticket) {
				this.ticket = ticket;
			}

			private Paging paging = null;

			public Paging getPaging() {
				return paging;
			}

			public void setPaging(Paging paging) {
				this.paging = paging;
			}
		}
	}

	/**
	 * Clase para obtener Instancias de Servicios
	 * 
	 */
	static class NewInstance {

		/**
		 * The cast relies on getParemetersInInstance configuring the input factory with
		 * ParametersIn.
		 */
		public static ParametersIn getInputData() {
			return (ParametersIn) NewInstance.getInstance().getParemetersInInstance();
		}

		public static IService getInstance() {
			// Genera el Factory
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The shared factory creates whatever class was named last, so the class name must be
			// set right before create.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

		public static class Service implements IService {
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn,
					ICallbackListener listener) {
				// Creamos el hilo de ejecucion
				try {
					// Any exception thrown while building or running the task synchronously is
					// reported as error code "-1" instead of reaching the caller.
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					if (listener instanceof AsyncCallbackListener) {
						// A new one-thread pool is created for each asynchronous call; shutdown
						// right after submit still lets the queued task finish, and then the
						// thread ends.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else {
						// Without an AsyncCallbackListener the request blocks the caller, and the
						// listener is called before execute returns.
						runnable.execute();
					}
				} catch (Exception e) {
					listener.onError(new Error("-1", "Connection error"));
				}
			}

			public IServiceParametersIn getParemetersInInstance() {
				// Genera el Factory
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory
						.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}

			public IServiceParametersOut getParemetersOutInstance() {
				// Genera el Factory
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory
						.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}

			public class ConnectionRunnable implements Runnable {

				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(final GeoQAuthenticate auth,
						final IServiceParametersIn p_mapIn, final ICallbackListener listener) {
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}

				/**
				 * Exceptions are dropped here because execute already reports its failures to the
				 * listener.
				 */
				public void run() {
					try {
						execute();
					} catch (Exception e) {
					}
				}

				public void execute() throws Exception {

					InputStream source = null;
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory
							.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					// The output holder is created before the request so every branch, including
					// failures, can attach a message to it before notifying the listener.
					IServiceParametersOut res = factOut.create();
					try {

						// The URL is the base URL from auth, then json/exec/, the api name and the
						// fixed service id; no separator is added between the base URL and json/,
						// so the base URL must supply it.
						String url = auth.getURL() + "json/exec/" + auth.getApi()
								+ "/soa.api.trackingevents.count-target";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						String[] aParameterNames = p_mapIn.getParametersNames();

						// Filters are added in the order target, appName, category, event, type,
						// under names without the i_ prefix; for example setTarget("x") with
						// everything else null sends the single pair target=x.
						if (aParameterNames != null) {
							if (((ParametersIn) p_mapIn).getTarget() != null
									&& (((ParametersIn) p_mapIn)
									.getTarget())
									.getClass()
									.getName()
									.equals("java.lang.String")) {
								params.add(new BasicNameValuePair("target",
										((ParametersIn) p_mapIn).getTarget()
												.toString()));
							}
							if (((ParametersIn) p_mapIn).getAppName() != null
									&& (((ParametersIn) p_mapIn)
											.getAppName())
											.getClass()
											.getName()
											.equals("java.lang.String")) {
								params.add(new BasicNameValuePair("appName",
										((ParametersIn) p_mapIn).getAppName()
												.toString()));
							}
							if (((ParametersIn) p_mapIn).getCategory() != null
									&& (((ParametersIn) p_mapIn)
									.getCategory())
									.getClass()
									.getName()
									.equals("java.lang.String")) {
								params.add(new BasicNameValuePair("category",
										((ParametersIn) p_mapIn).getCategory()
												.toString()));
							}
							if (((ParametersIn) p_mapIn).getEvent() != null
									&& (((ParametersIn) p_mapIn)
									.getEvent())
									.getClass()
									.getName()
									.equals("java.lang.String")) {
								params.add(new BasicNameValuePair("event",
										((ParametersIn) p_mapIn).getEvent()
												.toString()));
							}
							if (((ParametersIn) p_mapIn).getType() != null
									&& (((ParametersIn) p_mapIn)
									.getType())
									.getClass()
									.getName()
									.equals("java.lang.String")) {
								params.add(new BasicNameValuePair("type",
										((ParametersIn) p_mapIn).getType()
												.toString()));
							}
						}

						Gson gson = new Gson();
						// The token, async flag, schedule and timezone travel with the request; a
						// null stream means no reply could be read and is handled at the end as an
						// ERROR message.
						source = Utility.getInstance()
								.retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(),
										p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if (source != null) {
							try {

								ParametersOut.SimplifiedMessage response = gson
										.fromJson(
												Utility.getInstance()
														.convertStreamToString(
																source),
												ParametersOut.SimplifiedMessage.class);

								((ParametersOut) res).setMessage(response);

								// Replies are dispatched on the response field: ERROR goes to
								// onError, WARNING to onWarning and OK to onSuccess; any other
								// value produces no callback.
								if ("ERROR".equals(response.getResponse())) {
									// reescribe token en caso de expirado
									if ("1006".equals(response.getMessageCode())
											&& auth.getToken() != null) {
										// The login method matches the user type; an unlisted type
										// skips the login but still repeats the request with the
										// current token.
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
										// vuelve a ejecutar el servicio
										try {
											// The first stream is closed before a second one is
											// opened, so the same variable can hold the retry
											// stream.
											source.close();
										} catch (Exception e) {
										}
										// The retry reuses the same URL and parameter list, so
										// only the token can differ from the first attempt.
										source = Utility
												.getInstance()
												.retrieveGetStream(
														url,
														auth.getToken(), p_mapIn.isAsync(),
														p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if (source != null) {
											try {

												response = gson
														.fromJson(
																Utility.getInstance()
																		.convertStreamToString(
																				source),
																ParametersOut.SimplifiedMessage.class);

												((ParametersOut) res).setMessage(response);

												// The retried reply replaces the first one in res
												// and is dispatched by the same three-way rule as
												// the first reply.
												if ("ERROR".equals(response.getResponse())) {
													listener.onError(new Error(response.getMessageCode(),
															response.getMessage()));
												} else if ("WARNING".equals(response.getResponse())) {
													listener.onWarning(res);
												} else if ("OK".equals(response.getResponse())) {
													listener.onSuccess(res);
												}
											} catch (Exception e) {
												// A reply that cannot be read or parsed is replaced
												// by a fresh SimplifiedMessage whose message is
												// "ERROR"; its message code is whatever a new
												// message holds, because none is set.
												e.printStackTrace();

												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");

												((ParametersOut) res).setMessage(sm);

												listener.onError(new Error(sm.getMessageCode(),
														sm.getMessage()));
											} finally {
												// By this point source refers to the retry stream,
												// so the first stream was already closed at 438.
												if (source != null) {
													try {
														source.close();
													} catch (Exception e) {
													}
												}
											}
										} else {
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");

											((ParametersOut) res).setMessage(sm);

											listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
										}
									} else {
										// Errors other than 1006, or any error when no token is
										// held, are passed on directly with the server's code and
										// message.
										listener.onError(new Error(response.getMessageCode(),
												response.getMessage()));
									}
								} else if ("WARNING".equals(response.getResponse())) {
									listener.onWarning(res);
								} else if ("OK".equals(response.getResponse())) {
									listener.onSuccess(res);
								}

							} catch (Exception e) {
								// The catch here also covers exceptions thrown by the retry path
								// and by listener callbacks, and each one is turned into the same
								// generic ERROR message.
								e.printStackTrace();

								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");

								((ParametersOut) res).setMessage(sm);

								listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								// This finally runs after every path that opened a stream, so the
								// last stream assigned to source is closed even when parsing
								// fails.
								if (source != null) {
									try {
										source.close();
									} catch (Exception e) {
									}
								}
							}
						} else {
							// A null stream gets the same generic ERROR message as a parse
							// failure, so callers cannot tell the two cases apart from the message
							// alone.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");

							((ParametersOut) res).setMessage(sm);

							listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception e) {
						// Failures before any stream is read, such as an exception while building
						// the URL or parameters, are reported with code "-1" and message
						// "Connection error".
						listener.onError(new Error("-1", "Connection error"));
					}
				}

			}
		}
	}

}
