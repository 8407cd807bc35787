/*
 * Calls a remote find-location-cell operation over HTTP GET and reports the parsed JSON result to
 * a callback listener. ParametersIn holds the four string inputs and the async, schedule and
 * time-zone options; its execute method hands itself to a Service from NewInstance. Service runs a
 * ConnectionRunnable on the caller's thread, or on a one-thread executor when the listener is an
 * AsyncCallbackListener. The runnable builds the URL and query, parses the reply into
 * ParametersOut.SimplifiedMessage and calls exactly one of onError, onWarning or onSuccess, or
 * none for an unrecognised response value. On error code "1006" with a token present it logs in
 * again and retries once.
 */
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.user.location.Location;

public interface Voilapp_FindLocationCellService {
	static public class NewInstance {
		static public ParametersIn getInputData() {
			return (ParametersIn)getInstance().getParemetersInInstance();
		}
		/**
		 * Sets Service's class name on the shared factory before calling create, so the object
		 * returned is whatever the factory builds for that name.
		 */
		static public IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			IService service = srvFact.create();
			return service;
		}
		static public class Service implements IService {
			public Service() {
			}
			/**
			 * The listener type picks the threading. In async mode this method returns at once and
			 * the callback fires later on the executor's thread.
			 */
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					if (listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						// shutdown lets the submitted task finish and then stops the thread, so
						// each call's pool ends once its request completes.
						executor.shutdown();
					} else {
						runnable.execute();
					}
				} catch (Exception e) {
					// Only failures while building or submitting the runnable reach here. Failures
					// during the request are reported inside ConnectionRunnable.execute.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}
			public IServiceParametersIn getParemetersInInstance() {
				com.pelmerex.services.IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				IServiceParametersIn parametersIn = srvFact.create();
				return parametersIn;
			}
			public IServiceParametersOut getParemetersOutInstance() {
				com.pelmerex.services.IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				IServiceParametersOut parametersOut = srvFact.create();
				return parametersOut;
			}
			/**
			 * Carries one call's authentication, inputs and listener to whichever thread runs the
			 * request.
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
				 * Any exception escaping execute is dropped here, so in async mode the listener
				 * hears only what execute itself reports.
				 */
				public void run() {
					try {
						execute();
					} catch (Exception ee) {
					}
				}
				/**
				 * The result object is created first, so every branch below can attach a
				 * SimplifiedMessage to it before notifying the listener.
				 */
				public void execute() throws Exception {
					com.pelmerex.services.IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					InputStream in = null;
					try {
						// No separator is added after getURL(). For example, a base of "base/" and
						// an API of "v1" give
						// "base/json/exec/v1/soa.api.voilapp.find-location-cell".
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/" + "soa.api.voilapp.find-location-cell";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						// Only the null check uses the names array. ParametersIn always returns
						// four names, so this block always runs for that class.
						String[] aParameterNames = p_mapIn.getParametersNames();
						if (aParameterNames != null) {
							// Only non-null fields are sent, and their query names drop the "i_"
							// prefix. For example, mcc "302" with net, cell and area left null
							// sends just mcc=302.
							if ((((ParametersIn)p_mapIn).getNet() != null) && (((ParametersIn)p_mapIn).getNet().getClass().getName().equals("java.lang.String")))
								params.add(new BasicNameValuePair("net", ((ParametersIn)p_mapIn).getNet().toString()));
							if ((((ParametersIn)p_mapIn).getMcc() != null) && (((ParametersIn)p_mapIn).getMcc().getClass().getName().equals("java.lang.String")))
								params.add(new BasicNameValuePair("mcc", ((ParametersIn)p_mapIn).getMcc().toString()));
							if ((((ParametersIn)p_mapIn).getCell() != null) && (((ParametersIn)p_mapIn).getCell().getClass().getName().equals("java.lang.String")))
								params.add(new BasicNameValuePair("cell", ((ParametersIn)p_mapIn).getCell().toString()));
							if ((((ParametersIn)p_mapIn).getArea() != null) && (((ParametersIn)p_mapIn).getArea().getClass().getName().equals("java.lang.String")))
								params.add(new BasicNameValuePair("area", ((ParametersIn)p_mapIn).getArea().toString()));
						}
						Gson gson = new Gson();
						in = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if (in != null) {
							ParametersOut.SimplifiedMessage response = null;
							try {
								response = gson.fromJson(Utility.getInstance().convertStreamToString(in), ParametersOut.SimplifiedMessage.class);
								((ParametersOut)res).setMessage(response);
								if ("ERROR".equals(response.getResponse())) {
									// The retry happens only for code "1006" when a token already
									// exists. Any other error code goes straight to onError with
									// the server's code and message.
									if ("1006".equals(response.getMessageCode()) && (auth.getToken() != null)) {
										// Log in again with the current user type and retry the request once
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
										// The first stream is closed before `in` is reassigned.
										// The finally block below then closes whichever stream
										// `in` holds last.
										try {in.close();} catch (Exception ee2) {}
										in = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if (in != null) {
											try {
												response = gson.fromJson(Utility.getInstance().convertStreamToString(in), ParametersOut.SimplifiedMessage.class);
												((ParametersOut)res).setMessage(response);
												// The second reply is dispatched without any further
												// retry, even if it is another "1006".
												if ("ERROR".equals(response.getResponse())) {
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												} else if ("WARNING".equals(response.getResponse())) {
													listener.onWarning(res);
												} else if ("OK".equals(response.getResponse())) {
													listener.onSuccess(res);
												}
											} catch (Exception e) {
												e.printStackTrace();
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut)res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											}
										} else {
											// The retried request returned no stream, so a local
											// message with message "ERROR" is attached and
											// reported.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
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
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut)res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								if (in != null) {
									try {in.close();} catch (Exception ee2) {}
								}
							}
						} else {
							// No stream from the first request is handled the same way as a failed
							// retry.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut)res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception e) {
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
				}
			}
		}
	}
	/**
	 * Inputs are filled through the chained setters, and execute(auth, listener) then starts the
	 * call.
	 */
	static public class ParametersIn implements IServiceParametersIn {
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		private String i_net = null;
		private String i_mcc = null;
		private String i_cell = null;
		private String i_area = null;
		/**
		 * Static map from parameter name to Java type name, filled once when the class loads and
		 * shared by all instances.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_net", "java.lang.String");
			m_hmTypes.put("i_mcc", "java.lang.String");
			m_hmTypes.put("i_cell", "java.lang.String");
			m_hmTypes.put("i_area", "java.lang.String");
		}
		public ParametersIn() {
		}
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			Voilapp_FindLocationCellService.NewInstance.getInstance().execute(auth, this, listener);
		}
		/**
		 * Returns null for any name not among the four registered parameters.
		 */
		public String getParameterType(String parameter) {
			String strRes = null;
			if (this.m_hmTypes != null) {
				strRes = this.m_hmTypes.get(parameter);
			}
			return strRes;
		}
		/**
		 * Returns a new array on each call, in the same order as getParametersTypes.
		 */
		public String[] getParametersNames() {
			String[] aStrRes = {"i_net", "i_mcc", "i_cell", "i_area"};
			return aStrRes;
		}
		public String[] getParametersTypes() {
			String[] aStrRes = {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
			return aStrRes;
		}
		/**
		 * Each with-method changes this instance and returns it so calls can be chained. None of
		 * these options is checked here; they are passed on unchanged with the request.
		 */
		public ParametersIn withAsynchronousExecution() {
			isAsync = true;
			return this;
		}
		/**
		 * The cron pattern is stored as given and forwarded without parsing.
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
			return isAsync;
		}
		public String getScheduled() {
			return scheduled;
		}
		public String getTimeZone() {
			return timezone;
		}
		public String getNet() {
			return i_net;
		}
		public ParametersIn setNet(String p_i_net) {
			i_net = p_i_net;
			return this;
		}
		public String getMcc() {
			return i_mcc;
		}
		public ParametersIn setMcc(String p_i_mcc) {
			i_mcc = p_i_mcc;
			return this;
		}
		public String getCell() {
			return i_cell;
		}
		public ParametersIn setCell(String p_i_cell) {
			i_cell = p_i_cell;
			return this;
		}
		public String getArea() {
			return i_area;
		}
		public ParametersIn setArea(String p_i_area) {
			i_area = p_i_area;
			return this;
		}
	}
	/**
	 * Holds the parsed reply. execute always sets it before notifying the listener, so onWarning
	 * and onSuccess receivers find it non-null.
	 */
	static public class ParametersOut implements IServiceParametersOut {
		private SimplifiedMessage message = null;
		public ParametersOut() {
		}
		public SimplifiedMessage getMessage() {
			return message;
		}
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Gson fills these fields by matching field names to JSON keys. The response and
		 * message-code accessors used by execute are inherited from Bean, and data is parsed as a
		 * Location.
		 */
		static public class SimplifiedMessage extends Bean {
			private String type = null;
			private Authenticate authenticate = null;
			private Location data = null;
			private String ticket = null;
			private Paging paging = null;
			public SimplifiedMessage() {
			}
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
			public Location getData() {
				return data;
			}
			public void setData(Location data) {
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
