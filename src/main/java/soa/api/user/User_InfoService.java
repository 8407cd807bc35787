/*
 * Client call to the remote "soa.api.user.info" JSON service. ParametersIn collects an optional
 * resource id plus async, cron and time-zone options, and its execute passes itself to a Service
 * built through the service factory. Service wraps the call in a ConnectionRunnable, which runs on
 * a one-thread executor when the listener is an AsyncCallbackListener and on the caller's thread
 * otherwise. The runnable builds the URL from the authentication object, reads the response
 * stream, decodes it with Gson into ParametersOut.SimplifiedMessage, and routes ERROR, WARNING and
 * OK to onError, onWarning and onSuccess. An ERROR with code "1006" and a non-null token triggers
 * a login matching the user type and a single retry.
 */
package soa.api.user;

import com.pelmerex.AsyncCallbackListener;
import com.pelmerex.GeoQAuthenticate;
import com.pelmerex.ICallbackListener;
import com.pelmerex.services.IService;
import com.pelmerex.services.IServiceFactory;
import com.pelmerex.services.IServiceParametersIn;
import com.pelmerex.services.IServiceParametersOut;
import com.pelmerex.services.IServiceParametersOutFactory;
import com.pelmerex.util.Utility;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;

public interface User_InfoService {

	class NewInstance {
		/**
		 * The cast relies on getParemetersInInstance naming ParametersIn as the implementation
		 * class just before create.
		 */
		public static ParametersIn getInputData() {
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		/**
		 * The implementation class name is set on the factory immediately before create, so the
		 * created service is expected to be Service.
		 */
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

		public static class Service implements IService {

			/**
			 * @see IService#execute(GeoQAuthenticate, IServiceParametersIn,
			 *      ICallbackListener)
			 */
			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				// Any exception thrown while building or submitting the runnable, or escaping a
				// synchronous execute, is reported as error "-1".
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					// It's an asynchronous call: we run the call on a separate
					// thread:
					if (listener instanceof AsyncCallbackListener) {
						// A new single-thread pool is made per call; shutdown after submit still
						// lets the submitted task run, then lets the thread end without accepting
						// more tasks.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else { // It's a synchronous call: we do the call directly
						// On this path every listener callback happens on the caller's thread
						// before execute returns.
						runnable.execute();
					}
				} catch (Exception e) {
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			/**
			 * @see IService#getParemetersInInstance()
			 */
			public IServiceParametersIn getParemetersInInstance() {
				com.pelmerex.services.IServiceParametersInFactory.ServiceParametersInFactory srvFact = com.pelmerex.services.IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}

			/**
			 * @see IService#getParemetersOutInstance()
			 */
			@Override
			public IServiceParametersOut getParemetersOutInstance() {
				com.pelmerex.services.IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = com.pelmerex.services.IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}

			/**
			 * Holds the three call inputs so the same work can run through run on an executor
			 * thread or through execute directly.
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
				 * @see Runnable#run()
				 */
				public void run() {
					// Runnable.run cannot throw checked exceptions, so anything escaping execute
					// is dropped here; execute reports its own failures to the listener.
					try {
						this.execute();
					} catch (Exception e) {
					}
				}

				public void execute() throws Exception {
					InputStream source = null;
					// res is created before the request so every failure path can still attach a
					// message to it.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					try {
						// If getURL returns "base/" and getApi returns "v2", url becomes
						// "base/json/exec/v2/soa.api.user.info"; String.valueOf turns a null URL
						// into the text "null".
						String url = new StringBuilder(String.valueOf(auth.getURL())).append("json/exec/").append(auth.getApi()).append("/soa.api.user.info").toString();
						// params is passed on empty; the only input, the resource id, goes into
						// the path instead.
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						String[] aParameterNames = p_mapIn.getParametersNames();
						if (aParameterNames != null) {
							// The cast assumes p_mapIn is a ParametersIn; any other type throws
							// ClassCastException, caught below and reported as "-1". A resource id
							// "42" makes the url end in "soa.api.user.info/42".
							if (((ParametersIn) p_mapIn).getResourceId() != null) {
								url = new StringBuilder(url).append("/").append(((ParametersIn) p_mapIn).getResourceId().toString()).toString();
							}
						}
						Gson gson = new Gson();
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if (source != null) {
							try {
								String jsonResponse = Utility.getInstance().convertStreamToString(source);
								// If the body decodes to null (for example, an empty body),
								// response.getResponse throws a NullPointerException, which the
								// catch below reports as an error.
								ParametersOut.SimplifiedMessage response = gson.fromJson(jsonResponse, ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);
								// A response value other than ERROR, WARNING or OK leaves the
								// listener uncalled.
								if ("ERROR".equals(response.getResponse())) {
									// Expired session: log in again and retry the call once
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
										// A user type matching none of the four cases skips the
										// login, so the retry is sent with the same token.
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

										try {
											// The first stream must be closed here because the
											// finally blocks only close whatever source holds
											// last.
											source.close();
										} catch (Exception e) {
										}
										// The retry uses the same url and params but re-reads the
										// token, which the login above may have replaced.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if (source != null) {
											try {
												String jsonResponse_ = Utility.getInstance().convertStreamToString(source);
												response = gson.fromJson(jsonResponse_, ParametersOut.SimplifiedMessage.class);
												((ParametersOut) res).setMessage(response);
												// The retried response is handled like the first
												// one, except that a second ERROR is reported
												// without another retry.
												if ("ERROR".equals(response.getResponse())) {
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												} else if ("WARNING".equals(response.getResponse())) {
													listener.onWarning(res);
												} else if ("OK".equals(response.getResponse())) {
													listener.onSuccess(res);
												}
											} catch (Exception e) {
												e.printStackTrace();
												// The error passed to the listener takes its code
												// and text from this fresh fallback message.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally {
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
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
										// Returning here keeps the onError below from giving the
										// listener a second report for the same call.
										return;
									}
									// Reached for any other error code, or for code "1006" when
									// the token is null.
									listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
								} else if ("WARNING".equals(response.getResponse())) {
									listener.onWarning(res);
								} else if ("OK".equals(response.getResponse())) {
									listener.onSuccess(res);
								}
							} catch (Exception e) {
								// Covers decode failures, exceptions thrown by the login calls and
								// exceptions from listener callbacks in this block.
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							}
						} else {
							// A null stream from retrieveGetStream is reported with the same
							// fallback message as a decode failure.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							return;
						}
					} catch (Exception e) {
						// Catches failures outside the inner try, such as URL building, the cast
						// and the first retrieveGetStream.
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					} finally {
						// Closes the last stream held; closing a retry stream a second time throws
						// nothing that escapes, since any exception is swallowed.
						if (source != null) {
							try {
								source.close();
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Input bean for the call: fluent setters record the resource id and execution options, and
	 * execute sends this object through a new Service.
	 */
	static class ParametersIn implements IServiceParametersIn {

		/**
		 * Maps each parameter name to its Java type name; "i_resourceId" is the only entry.
		 */
		private static java.util.HashMap<String, String> m_hmTypes = null;
		static {
			m_hmTypes = new java.util.HashMap<String, String>();
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}

		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		private String i_resourceId = null;

		public ParametersIn() {
		}

		/**
		 * Execute a service call using a blocking or asynchronous (depending on
		 * the implementation) connector.
		 * 
		 * @param auth
		 *            Authentication object
		 * @param listener
		 *            Interface Listener to implement when an asynchronous
		 *            connector is desired.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			// Creates a new Service for each call and passes this object as the input map.
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/**
		 * Obtain the parameter type from the name
		 * 
		 * @param parameter
		 *            Parameter name in the service for the current input.
		 */
		public String getParameterType(String parameter) {
			// Returns null for any name not in m_hmTypes.
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		/**
		 * Obtain the parameters names used in the services included in the
		 * current input.
		 */
		public String[] getParametersNames() {
			// Always non-null, so the null check on parameter names in ConnectionRunnable.execute
			// passes for this class.
			String[] aStrRes = { "i_resourceId" };
			return aStrRes;
		}

		/**
		 * Obtain the parameters types used in the services included in the
		 * current input.
		 */
		public String[] getParametersTypes() {
			String[] aStrRes = { "java.lang.String" };
			return aStrRes;
		}

		/**
		 * Marks the call as asynchronous; the flag is passed to retrieveGetStream and does not
		 * choose the executor, which depends on the listener type.
		 */
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}

		/**
		 * Stored as given and passed to retrieveGetStream as the scheduled value; null means not
		 * scheduled.
		 */
		public ParametersIn withScheduleCron(String cronPattern) {
			this.scheduled = cronPattern;
			return this;
		}

		public ParametersIn withTimeZone(String timezone) {
			this.timezone = timezone;
			return this;
		}

		/**
		 * Get if the call is for asynchronous use. Depending on the connector,
		 * can be used or not
		 * 
		 * @return Asynchronous call: yes (true) or not (false)
		 */
		public boolean isAsync() {
			return this.isAsync;
		}

		/**
		 * Get the cron pattern used to schedule the call.
		 * 
		 * @return Cron pattern, or null if the call is not scheduled
		 */
		public String getScheduled() {
			return this.scheduled;
		}

		/**
		 * Get the time zone used for the call.
		 * 
		 * @return Time zone, or null if none was set
		 */
		public String getTimeZone() {
			return this.timezone;
		}

		/**
		 * Resource identifier appended to the service URL.
		 */
		public String getResourceId() {
			return i_resourceId;
		}

		/**
		 * Returns this for chaining; leaving it null keeps the url without a resource suffix.
		 */
		public ParametersIn setResourceId(String p_i_resourceId) {
			this.i_resourceId = p_i_resourceId;
			return this;
		}
	}

	/**
	 * Output bean holding either the decoded server message or, on failure, a fallback message
	 * whose text is "ERROR".
	 */
	static class ParametersOut implements IServiceParametersOut {

		private SimplifiedMessage message = null;

		public ParametersOut() {
		}

		/**
		 * Get the message of the current output.
		 */
		public SimplifiedMessage getMessage() {
			return message;
		}

		/**
		 * Set the message of the current output.
		 */
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Gson target for the response body; JSON fields fill these members by name, while the
		 * status, message code and text are read through inherited getters.
		 */
		public static class SimplifiedMessage extends soa.api.common.services.Bean {
			private String type = null;
			private soa.api.common.services.Authenticate authenticate = null;
			/**
			 * The decoded payload of a successful response, read as an Account.
			 */
			private Account data = null;
			private String ticket = null;
			private soa.api.common.services.Paging paging = null;

			public String getType() {
				return type;
			}

			public void setType(String type) {
				this.type = type;
			}

			public soa.api.common.services.Authenticate getAuthenticate() {
				return authenticate;
			}

			public void setAuthenticate(soa.api.common.services.Authenticate authenticate) {
				this.authenticate = authenticate;
			}

			public Account getData() {
				return data;
			}

			public void setData(Account data) {
				this.data = data;
			}

			public String getTicket() {
				return ticket;
			}

			public void setTicket(String ticket) {
				this.ticket = ticket;
			}

			public soa.api.common.services.Paging getPaging() {
				return paging;
			}

			public void setPaging(soa.api.common.services.Paging paging) {
				this.paging = paging;
			}
		}
	}
}
