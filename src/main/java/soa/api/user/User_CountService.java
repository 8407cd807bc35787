/*
 * Calls a remote user-count JSON endpoint, optionally filtered by platform, and reports the
 * decoded reply through a callback listener. A caller fills a ParametersIn and calls its execute,
 * which builds a Service through the factory. The Service runs a ConnectionRunnable on a
 * one-thread executor for an AsyncCallbackListener, and on the calling thread otherwise. The
 * runnable builds the URL from the authenticate object, opens a GET stream and parses it into a
 * SimplifiedMessage kept in a ParametersOut. It then routes ERROR, WARNING and OK to onError,
 * onWarning and onSuccess, re-logging in and retrying once on error code 1006 while a token is
 * present.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Count;
import soa.api.common.services.Paging;

public interface User_CountService {

	public static class NewInstance {

		public static ParametersIn getInputData() {
			// The cast holds because getParemetersInInstance names ParametersIn as the class for
			// the factory to build.
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		public static IService getInstance() {
			// The factory is a shared singleton, so the class name must be set before create,
			// which builds an instance of whatever name was set last.
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class
					.getName());
			return srvFact.create();
		}

		public static class Service implements IService {

			@Override
			public void execute(GeoQAuthenticate auth,
					IServiceParametersIn p_mapIn, ICallbackListener listener) {
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth,
							p_mapIn, listener);
					// The listener's type, not ParametersIn.isAsync, picks the thread, and isAsync
					// is only passed on to the request. Shutdown after submit lets the queued task
					// finish and the thread end without blocking the caller.
					if (listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors
								.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else {
						// On this path an exception escaping execute reaches the catch below and
						// is reported as error code -1.
						runnable.execute();
					}
				} catch (Exception e) {
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			@Override
			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory
						.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class
						.getName());
				return srvFact.create();
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory
						.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class
						.getName());
				return srvFact.create();
			}

			/**
			 * Carries one call's authentication, inputs and listener to whichever thread runs it.
			 */
			public class ConnectionRunnable implements Runnable {

				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(GeoQAuthenticate auth,
						IServiceParametersIn p_mapIn, ICallbackListener listener) {
					super();
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}

				@Override
				public void run() {
					try {
						// Anything execute throws is dropped here, so on the executor path the
						// listener calls are the only sign of the outcome.
						execute();
					} catch (Exception e) {
					}
				}

				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory
							.getInstance();
					factOut.setImplementationClassName(ParametersOut.class
							.getName());
					// The output object is made first so that every branch can attach a message to
					// it before notifying the listener.
					IServiceParametersOut res = factOut.create();

					InputStream source = null;
					try {

						// No separator is added after getURL. For example, a base of "base/" and
						// an api of "v1" give "base/json/exec/v1/soa.api.user.count".
						String url = auth.getURL() + "json/exec/"
								+ auth.getApi() + "/soa.api.user.count";
						String[] aParameterNames = p_mapIn
								.getParametersNames();
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						// The platform is sent only when it is non-null. The class-name test
						// passes for any non-null String value, and a p_mapIn that is not a
						// ParametersIn throws ClassCastException, which the outer catch reports as
						// a connection error.
						if ((aParameterNames != null)
								&& ((ParametersIn) p_mapIn).getPlatform() != null
								&& ((ParametersIn) p_mapIn).getPlatform()
										.getClass().getName()
										.equals("java.lang.String")) {
							params.add(new BasicNameValuePair("platform",
									((ParametersIn) p_mapIn).getPlatform()
											.toString()));
						}

						Gson gson = new Gson();
						// The token, async flag, cron schedule and time zone from the inputs all
						// go to the request along with the query parameters.
						source = Utility
								.getInstance()
								.retrieveGetStream(url, auth.getToken(),
										p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if (source != null) {
							try {
								ParametersOut.SimplifiedMessage response = gson.fromJson(
										Utility.getInstance()
												.convertStreamToString(source),
										ParametersOut.SimplifiedMessage.class);

								((ParametersOut) res).setMessage(response);
								// The constant is compared first so that a null response field
								// does not throw. A response value other than ERROR, WARNING or OK
								// notifies no listener.
								if ("ERROR".equals(response.getResponse())) {
									// A retry happens only for code 1006 with a token present. Any
									// other ERROR goes straight to onError below.
									if (("1006").equals(response
											.getMessageCode())
											&& (auth.getToken() != null)) {
										// expired token: log in again with the same user type and retry once
										switch (auth.getUserType()) {
										case GeoQAuthenticate.APPLICATION_USER_AUTH:
											auth.getLogin()
													.loginAsApplication();
											break;
										case GeoQAuthenticate.REGISTERED_USER_AUTH:
											auth.getLogin().loginAsUser();
											break;
										case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
											auth.getLogin().loginAsDevice();
											break;
										case GeoQAuthenticate.ANONYMOUS_AUTH:
											auth.getLogin()
													.loginAsAnonymous();
											break;

										}
										try {
											// The first stream is closed before source is
											// reassigned, because only the new stream would
											// otherwise be closed.
											source.close();
										} catch (Exception e) {
											// do nothing
										}
										// The token is read again here, so the retry sends
										// whatever token the login call left on auth.
										source = Utility
												.getInstance()
												.retrieveGetStream(url,
														auth.getToken(),
														p_mapIn.isAsync(),
														p_mapIn.getScheduled(),
														p_mapIn.getTimeZone(),
														params);
										if (source != null) {
											try {
												response = gson.fromJson(
														Utility.getInstance()
																.convertStreamToString(
																		source),
														ParametersOut.SimplifiedMessage.class);

												((ParametersOut) res)
														.setMessage(response);
												// The retried reply is routed like the first, but a
												// second 1006 goes to onError and is not retried.
												if ("ERROR".equals(response
														.getResponse())) {
													listener.onError(new com.pelmerex.Error(
															response.getMessageCode(),
															response.getMessage()));
												} else if ("WARNING"
														.equals(response
																.getResponse())) {
													listener.onWarning(res);
												} else if ("OK"
														.equals(response
																.getResponse())) {
													listener.onSuccess(res);
												}
											} catch (Exception e) {
												e.printStackTrace();
												// When the retried body fails to parse, a fresh
												// message with text ERROR is reported, and its code
												// is whatever SimplifiedMessage holds by default.
												response = new ParametersOut.SimplifiedMessage();
												response.setMessage("ERROR");
												((ParametersOut) res)
														.setMessage(response);
												listener.onError(new com.pelmerex.Error(
														response.getMessageCode(),
														response.getMessage()));
											} finally {
												// The outer finally closes this same stream again,
												// and any exception from either close is ignored.
												if (source != null) {
													try {
														source.close();
													} catch (Exception e) {
														// do nothing
													}
												}
											}
										} else {
											// A null stream on the retry is reported the same way
											// as a null first stream.
											ParametersOut.SimplifiedMessage message = new ParametersOut.SimplifiedMessage();
											message.setMessage("ERROR");
											((ParametersOut) res).setMessage(message);
											listener.onError(new com.pelmerex.Error(message.getMessageCode(), message.getMessage()));
										}
									} else {
										listener.onError(new com.pelmerex.Error(response
												.getMessageCode(), response
												.getMessage()));
									}
								} else if ("WARNING".equals(response
										.getResponse())) {
									listener.onWarning(res);
								} else if ("OK".equals(response.getResponse())) {
									listener.onSuccess(res);
								}
							}
							catch (Exception e) {
								// This catch also takes exceptions thrown by the listener
								// callbacks inside the try, so onError can follow a failed
								// onSuccess or onWarning.
								e.printStackTrace();
								ParametersOut.SimplifiedMessage message = new ParametersOut.SimplifiedMessage();
								message.setMessage("ERROR");
								((ParametersOut) res).setMessage(message);
								listener.onError(new com.pelmerex.Error(message
										.getMessageCode(), message.getMessage()));
							} finally {
								if (source != null) {
									try {
										source.close();
									} catch (Exception e) {
										// do nothing
									}
								}
							}
						}
						else {
							ParametersOut.SimplifiedMessage message = new ParametersOut.SimplifiedMessage();
							message.setMessage("ERROR");
							((ParametersOut) res).setMessage(message);
							listener.onError(new com.pelmerex.Error(message.getMessageCode(), message.getMessage()));
						}
					} catch (Exception e) {
						// This covers failures before or while opening the first stream, such as a
						// ClassCastException or a throwing retrieveGetStream.
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
				}
			}

		}
	}

	/**
	 * Holds the request's one parameter and its execution options, and is passed as p_mapIn to the
	 * Service it creates.
	 */
	public static class ParametersIn implements IServiceParametersIn {

		/**
		 * Maps each parameter name to its Java type name for getParameterType, and is filled once
		 * when the class loads.
		 */
		private static HashMap<String, String> m_hmTypes = null;

		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_platform", "java.lang.String");
		}

		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;

		@SuppressWarnings("unused")
		private String i_platform = null;

		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		}

		@Override
		public String getParameterType(String parameter) {
			String strRes = null;
			if (m_hmTypes != null) {
				// An unknown parameter name returns null.
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		@Override
		public String[] getParametersNames() {
			// The names here and the types in getParametersTypes line up by index, and a new array
			// is returned on each call.
			String[] aStrRes = { "i_platform" };
			return aStrRes;
		}

		@Override
		public String[] getParametersTypes() {
			String[] aStrRes = { "java.lang.String" };
			return aStrRes;
		}

		/**
		 * The with and set methods return this for chaining, as in
		 * getInputData().setPlatform(p).withTimeZone(z).execute(auth, l).
		 */
		public ParametersIn withAsynchronousExecution() {
			isAsync = true;
			return this;
		}
		
		/**
		 * The cron pattern is stored unchanged and only passed to the request.
		 */
		public ParametersIn withScheduleCron(String cronPattern) {
			scheduled = cronPattern;
			return this;
		}
		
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

		public String getPlatform() {
			return i_platform;
		}

		public ParametersIn setPlatform(String p_i_platform) {
			i_platform = p_i_platform;
			return this;
		}

	}

	/**
	 * Holds the last parsed or built message, which the retry path overwrites before the listener
	 * is told.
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
		 * Gson fills these fields from the reply's JSON keys by name. getResponse, getMessageCode
		 * and getMessage, used above, come from Bean, and the count result itself is in data.
		 */
		public static class SimplifiedMessage extends Bean {
			private String type = null;
			private Authenticate authenticate = null;
			private Count data = null;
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
			public Count getData() {
				return data;
			}
			public void setData(Count data) {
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
