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
import soa.api.place.Place;

/**
 * Specification 'soa.api.voilapp.find-postal-code'
 */
public interface Voilapp_FindPostalCodeService {

	/**
	 * Factory for the service instance and its input parameters.
	 */
	public static class NewInstance {

		/**
		 * Creates the service parameters in instance.
		 *
		 * @return the service parameters in instance associated with this service.
		 */
		public static ParametersIn getInputData() {
			// Each call builds a new service and a new, empty parameter object.
			return ((ParametersIn) Voilapp_FindPostalCodeService.NewInstance.getInstance().getParemetersInInstance());
		}

		/**
		 * Creates the service instance.
		 *
		 * @return the service instance.
		 */
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// create() builds whatever class name was last set, so the set must come right before
			// it.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

		public static class Service implements IService {

			/**
			 * Executes this service using the provided parameters.
			 *
			 * @param p_mapIn Map with the input parameters.
			 */
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {

				try {

					ConnectionRunnable runnable = this.new ConnectionRunnable(auth, p_mapIn, listener);

					// The listener's type, not isAsync(), decides whether the request runs on a
					// separate thread. Each async call gets its own one-thread executor, and
					// shutdown() still lets the submitted task finish.
					if (listener instanceof AsyncCallbackListener) {
						// Gets an ExecutorService
						ExecutorService executor = Executors.newFixedThreadPool(1);
						// Assigns a new task to the ExecutorService and immediately continues on its own
						executor.submit(runnable);
						// No more tasks will be submitted - cleanup the threads when finished!
						executor.shutdown();
					} else
						runnable.execute();

				} catch (Exception e) {
					// Only failures while creating or submitting the task reach here. Failures
					// inside the task are reported by the task itself.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			/**
			 * Creates the service parameters in instance.
			 *
			 * @return the service parameters in instance
			 *         associated with this service.
			 */
			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory
						.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}

			/**
			 * Creates the service parameters out instance.
			 *
			 * @return the service parameters out instance
			 *         returned when this service is executed.
			 */
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory
						.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}

			public class ConnectionRunnable implements Runnable {

				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn,
						ICallbackListener listener) {
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}

				/**
				 * Exceptions are dropped here because execute() already reports its own failures
				 * to the listener, and the executor has no caller to rethrow to.
				 */
				public void run() {
					try {
						execute();
					} catch (Exception e) {
					}
				}

				public void execute() throws Exception {

					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory
							.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();

					try {

						// The base URL is joined without a separator, so auth.getURL() must
						// already end with "/".
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/"
								+ "soa.api.voilapp.find-postal-code";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

						String[] aParameterNames = p_mapIn.getParametersNames();

						if (aParameterNames != null) {

							// A parameter is sent only when it is non-null and exactly a String. A
							// null postal or country code is left out of the query instead of
							// being sent empty.
							if (((ParametersIn) p_mapIn).getPostalCode() != null
									&& ((ParametersIn) p_mapIn).getPostalCode().getClass().getName()
											.equals("java.lang.String"))
								params.add(new BasicNameValuePair("postalCode",
										((ParametersIn) p_mapIn).getPostalCode().toString()));

							if (((ParametersIn) p_mapIn).getCountryCode() != null
									&& ((ParametersIn) p_mapIn).getCountryCode().getClass().getName()
											.equals("java.lang.String"))
								params.add(new BasicNameValuePair("countryCode",
										((ParametersIn) p_mapIn).getCountryCode().toString()));

						}

						Gson gson = new Gson();
						InputStream source = Utility.getInstance().retrieveGetStream(url, auth.getToken(),
								p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);

						if (source != null) {

							try {

								// Gson returns null for empty input, so the getResponse() call
								// below would throw. That lands in the catch, which reports an
								// error.
								ParametersOut.SimplifiedMessage response = gson.fromJson(
										Utility.getInstance().convertStreamToString(source),
										ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);

								// WARNING and OK go to their own callbacks. Any other response
								// value produces no callback at all.
								if ("ERROR".equals(response.getResponse())) {
									// Expired token: log in again with the same user type and retry once
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {

										// User types 1 to 4 choose the login method. Any other
										// value skips the login, but the request below is still
										// resent with the current token.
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

										// The retry reuses the same URL and query parameters and
										// reads the token again after the login. It happens at
										// most once, because the second response is never checked
										// for "1006".
										InputStream retrySource = Utility.getInstance().retrieveGetStream(url, auth.getToken(),
												p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(),
												params);

										if (retrySource != null) {

											try {

												response = gson.fromJson(
														Utility.getInstance().convertStreamToString(retrySource),
														ParametersOut.SimplifiedMessage.class);
												((ParametersOut) res).setMessage(response);

												if ("ERROR".equals(response.getResponse())) {
													listener.onError(new com.pelmerex.Error(response.getMessageCode(),
															response.getMessage()));
												} else if ("WARNING".equals(response.getResponse()))
													listener.onWarning(res);
												else if ("OK".equals(response.getResponse()))
													listener.onSuccess(res);
											} catch (Exception e) {
												e.printStackTrace();

												// setMessage fills the message text, not the
												// response field. The listener gets the text "ERROR"
												// with whatever code a fresh message holds.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);

												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally {
												try {
													retrySource.close();
												} catch (Exception e) {
												}
											}

										} else {
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);

											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
									} else {
										listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
									}

								} else if ("WARNING".equals(response.getResponse()))
									listener.onWarning(res);
								else if ("OK".equals(response.getResponse()))
									listener.onSuccess(res);
							} catch (Exception e) {
								e.printStackTrace();

								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);

								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								// The stream is closed whether parsing succeeded or failed. Close
								// failures are ignored so they cannot replace the result already
								// sent to the listener.
								try {
									source.close();
								} catch (Exception e) {
								}
							}

						} else {

							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");

							((ParametersOut) res).setMessage(sm);

							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));

						}

					} catch (Exception e) {
						// Failures outside the parse block, such as retrieving the stream or
						// logging in again, all surface as code "-1".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}

				}

			}
		}

	}

	/**
	 * The input parameters of find-postal-code
	 */
	public static class ParametersIn implements IServiceParametersIn {

		/**
		 * Keys carry the "i_" prefix, like getParametersNames(), so getParameterType("postalCode")
		 * returns null.
		 */
		private static HashMap<String, String> m_hmTypes = null;

		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_postalCode", "java.lang.String");
			m_hmTypes.put("i_countryCode", "java.lang.String");
		}

		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;

		// postalCode
		private String i_postalCode = null;

		// countryCode
		private String i_countryCode = null;

		/**
		 * Executes this service using these parameters.
		 *
		 * @param auth The authentication to use.
		 * @param listener The listener notified with the result.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {

			NewInstance.getInstance().execute(auth, this, listener);

		}

		/**
		 * Returns the type of a parameter. All the parameters should have a non-ambiguous, different name,
		 * otherwise this method will always return the type of the last parameter parsed with that name.
		 * 
		 * @param parameter The parameter to search the type for.
		 * @return A string representation of the parameter's type (e.g. "java.lang.Int") or null in case
		 * no parameter or no type is found.
		 */
		public String getParameterType(String parameter) {
			String strRes = null;
			if (m_hmTypes != null)
				strRes = m_hmTypes.get(parameter);
			return strRes;
		}

		/**
		 * Return the parameters names.
		 * 
		 * @return An array with the parameters names.
		 */
		public String[] getParametersNames() {
			// A new array is returned on every call, so callers may change it without affecting
			// later calls.
			String[] aStrRes = { "i_postalCode", "i_countryCode" };
			return aStrRes;
		}

		/**
		 * Return the parameters types.
		 * 
		 * @return An array with the parameters types.
		 */
		public String[] getParametersTypes() {
			String[] aStrRes = { "java.lang.String", "java.lang.String" };
			return aStrRes;
		}

		/**
		 * This flag is only forwarded to retrieveGetStream. It does not move the call off the
		 * caller's thread; an AsyncCallbackListener does that.
		 */
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}

		/**
		 * The pattern is forwarded unchanged to retrieveGetStream, and a null value leaves the
		 * call unscheduled on this side.
		 */
		public ParametersIn withScheduleCron(String pattern) {
			this.scheduled = pattern;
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
		 * Returns the value of the parameter postalCode.
		 * 
		 * Postal code.
		 * 
		 * @return The value of the parameter postalCode or null in case it is empty.
		 */
		public String getPostalCode() {
			return i_postalCode;
		}

		/**
		 * Sets the parameter value postalCode. Postal code.
		 * 
		 * @param p_i_postalCode value to set.
		 * @return The instance of ParametersIn with this property set.
		 */
		public ParametersIn setPostalCode(String p_i_postalCode) {
			this.i_postalCode = p_i_postalCode;
			return this;
		}
		/**
		 * Returns the value of the parameter countryCode.
		 * 
		 * countryCode
		 * 
		 * @return The value of the parameter countryCode or null in case it is empty.
		 */
		public String getCountryCode() {
			return i_countryCode;
		}

		/**
		 * Sets the parameter value countryCode. countryCode
		 * 
		 * @param p_i_countryCode value to set.
		 * @return The instance of ParametersIn with this property set.
		 */
		public ParametersIn setCountryCode(String p_i_countryCode) {
			this.i_countryCode = p_i_countryCode;
			return this;
		}

	}

	public static class ParametersOut implements IServiceParametersOut {

		private SimplifiedMessage message = null;

		public SimplifiedMessage getMessage() {
			return this.message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Gson fills these fields by name from the JSON body, and any field missing from the body
		 * stays null.
		 */
		public static class SimplifiedMessage extends Bean {

			private String type = null;
			private Authenticate authenticate = null;
			private List<Place> data = null;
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

			public List<Place> getData() {
				return data;
			}

			public void setData(List<Place> data) {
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
