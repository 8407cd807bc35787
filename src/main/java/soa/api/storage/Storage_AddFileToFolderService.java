/*
 * Sends one request asking the server to add a file at a source path to a target folder for a
 * named application, and reports the result to a callback listener. Callers get a ParametersIn
 * from NewInstance.getInputData, set its three strings and any async, cron or time-zone options,
 * then call execute, which passes the object to a factory-built Service. Service wraps the call in
 * a ConnectionRunnable. The runnable runs on a one-thread executor when the listener is an
 * AsyncCallbackListener and inline otherwise. It posts the non-null fields as form parameters,
 * parses the JSON reply into a SimplifiedMessage, and calls onError, onWarning or onSuccess,
 * logging in again and fetching once more on code 1006.
 */
package soa.api.storage;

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
import soa.api.common.services.ResourceId;

public interface Storage_AddFileToFolderService {

	public static class ParametersIn implements IServiceParametersIn {
		/**
		 * Maps each input field name to its Java type name; it is filled once by the static block,
		 * so getParameterType returns null for any other name.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_fromPath", "java.lang.String");
			m_hmTypes.put("i_appname", "java.lang.String");
			m_hmTypes.put("i_toPath", "java.lang.String");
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
			// A new array is built on each call, in the same order as getParametersTypes, so index
			// i of both arrays describes the same field.
			String aStrRes[] = { "i_fromPath", "i_appname", "i_toPath", };
			return aStrRes;
		}

		@Override
		public String[] getParametersTypes() {
			String aStrRes[] = { "java.lang.String", "java.lang.String",
					"java.lang.String", };
			return aStrRes;
		}

		/**
		 * A fresh Service is obtained from the factory on every call; this object is handed over
		 * as the input.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/*
		 * Execution params
		 */
		private boolean isAsync 	= false;
		private String scheduled 	= null;
		private String timezone		= null;

		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}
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
			return timezone;
		}

		/**
		 * A field left null is not sent as a form parameter.
		 */
		private String i_fromPath = null;
		private String i_appname = null;
		private String i_toPath = null;

		public String getFromPath() {
			return i_fromPath;
		}

		public ParametersIn setFromPath(String p_i_fromPath) {
			i_fromPath = p_i_fromPath;
			return this;
		}

		public String getAppname() {
			return i_appname;
		}

		public ParametersIn setAppname(String p_i_appname) {
			i_appname = p_i_appname;
			return this;
		}

		public String getToPath() {
			return i_toPath;
		}

		public ParametersIn setToPath(String p_i_toPath) {
			i_toPath = p_i_toPath;
			return this;
		}

	}

	public static class ParametersOut implements IServiceParametersOut {
		private SimplifiedMessage message = null;

		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Gson fills this class from the reply by field name; the response status, message code
		 * and message that callers read come from getters on Bean.
		 */
		public static class SimplifiedMessage extends Bean { 
			private String type 						= null;
			private Authenticate authenticate 			= null;
			private List<ResourceId> data 				= null;
			private String ticket 						= null;
			private Paging paging 						= null;
		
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

	public static class NewInstance {

		/**
		 * The cast holds because getParemetersInInstance names ParametersIn as the class for the
		 * factory to create.
		 */
		public static ParametersIn getInputData() {
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory
					.getInstance();
			// The implementation class name is set on the factory singleton just before create, so
			// create builds this Service.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

		public static class Service implements IService {
			@Override
			public void execute(GeoQAuthenticate auth,
					IServiceParametersIn p_mapIn,
					ICallbackListener listener) {
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth,
							p_mapIn, listener);
					// With an async listener, the request runs on a new single-thread pool;
					// shutdown right after submit still lets the queued task finish, and then lets
					// the thread end.
					if (listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors
								.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else {
						// Otherwise the request runs on the caller's thread, so every listener
						// callback happens before execute returns.
						runnable.execute();
					}
				} catch (Exception e) {
					// Exceptions raised while setting up, or thrown by an inline run, are reported
					// as a generic "-1" connection error.
					listener.onError(new Error("-1", "Connection error"));
				}
			}

			@Override
			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory
						.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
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

			public class ConnectionRunnable implements Runnable {

				private GeoQAuthenticate auth 				= null;
				private IServiceParametersIn p_mapIn 		= null;
				private ICallbackListener listener			= null;

				public ConnectionRunnable(GeoQAuthenticate auth,
						IServiceParametersIn p_mapIn, ICallbackListener listener) {
					this.auth 	= auth;
					this.p_mapIn	= p_mapIn;
					this.listener = listener;
				}

				/**
				 * Entry point for the executor; it delegates to execute.
				 */
				public void run() {
					try {
						execute();
					} catch (Exception e) {
					}
				}


				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					// res is created for each request and carries the parsed message handed to the
					// listener.
					IServiceParametersOut res = factOut.create();

					InputStream source = null;
					try {
						// No separator is added after the base URL: a base "B/" with API "A" gives
						// "B/json/exec/A/soa.api.storage.add-file-to-folder", so the base must end
						// with a slash.
						String url = auth.getURL() + "json/exec/" + auth.getApi()
								+ "/soa.api.storage.add-file-to-folder";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						if (p_mapIn != null) {
							String[] aParameterNames = p_mapIn.getParametersNames();
							if (aParameterNames != null) {
								// Form keys drop the i_ prefix ("fromPath", "appname", "toPath");
								// a non-null String always passes the class-name check, so in
								// effect only null fields are left out.
								if (((ParametersIn) p_mapIn).getFromPath() != null
										&& ((ParametersIn) p_mapIn).getFromPath().getClass()
												.getName()
												.equals("java.lang.String")) {
									params.add(new BasicNameValuePair(
											"fromPath", ((ParametersIn) p_mapIn).getFromPath().toString()));
								}
								if (((ParametersIn) p_mapIn).getAppname() != null
										&& ((ParametersIn) p_mapIn).getAppname().getClass()
												.getName()
												.equals("java.lang.String")) {
									params.add(new BasicNameValuePair(
											"appname", ((ParametersIn) p_mapIn).getAppname().toString()));
								}
								if (((ParametersIn) p_mapIn).getToPath() != null
										&& ((ParametersIn) p_mapIn).getToPath().getClass()
												.getName()
												.equals("java.lang.String")) {
									params.add(new BasicNameValuePair("toPath",
											((ParametersIn) p_mapIn).getToPath().toString()));
								}
							}
						}
						Gson gson = new Gson();
						// The token and the execution options travel with the form parameters.
						source = Utility.getInstance().retrievePostStream(url,
								auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if (source != null) {
							try {
								ParametersOut.SimplifiedMessage response = gson.fromJson(
										Utility.getInstance().convertStreamToString(source),
										ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);
								// Only "ERROR", "WARNING" and "OK" lead to a callback; any other
								// status leaves the listener uncalled.
								if ("ERROR".equals(response.getResponse())) {
									// On error code 1006, log in again and repeat the request once
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
										// The login method is chosen by user type; for any other
										// type no login is done and the second fetch uses the
										// current token.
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
											// The first stream is closed before the variable is
											// replaced; the finally blocks only close whichever
											// stream source holds at that point.
											source.close();
										} catch (Exception e) {
										}
										// The second fetch goes through retrieveGetStream with the
										// same url and params and the token present after the
										// login.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if (source != null) {
											try {
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source),
														ParametersOut.SimplifiedMessage.class);
												((ParametersOut) res).setMessage(response);
												if ("ERROR".equals(response.getResponse())) {
													// The result of the second reply is reported with
													// the same status branches as the first.
													listener.onError(new Error(response.getMessageCode(),
															response.getMessage()));
												} else if ("WARNING".equals(response.getResponse())) {
													listener.onWarning(res);
												} else if ("OK".equals(response.getResponse())) {
													listener.onSuccess(res);
												}
											} catch (Exception e) {
												e.printStackTrace();
												// When the second reply cannot be read, the listener
												// gets an Error built from a placeholder message
												// whose message is set to "ERROR".
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												listener.onError(new Error(sm.getMessageCode(),
														sm.getMessage()));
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
											listener.onError(new Error(sm.getMessageCode(),
													sm.getMessage()));
										}
										// Returning here stops the first reply's WARNING and OK
										// branches from also running; the outer finally still
										// closes source.
										return;
									} else {
										// Other error codes, or code 1006 without a token, go
										// straight to onError with the server's code and message.
										listener.onError(new Error(response.getMessageCode(),
												response.getMessage()));
									}
								} else if ("WARNING".equals(response.getResponse())) {
									listener.onWarning(res);
								} else if ("OK".equals(response.getResponse())) {
									listener.onSuccess(res);
								}
							} catch (Exception e) {
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new Error(sm.getMessageCode(),
										sm.getMessage()));
							} finally {
								if (source != null) {
									try {
										source.close();
									} catch (Exception e) {
									}
								}
							}

						} else {
							// A null stream gets the same placeholder "ERROR" message as a parse
							// failure.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new Error(sm.getMessageCode(),
									sm.getMessage()));
						}

					} catch (Exception e) {
						// Failures outside the inner handlers, such as building the URL or
						// parameters or fetching the first stream, become a "-1" connection error.
						listener.onError(new Error("-1",
								"Connection error"));
					}
				}
			}
		}
	}

}
