/*
 * Runs a remote "soa.api.messaging.list" call and hands the parsed reply to a callback listener.
 * NewInstance obtains a Service from a factory, and Service.execute wraps the request in a
 * ConnectionRunnable. That runnable goes to a one-thread executor when the listener is an
 * AsyncCallbackListener and runs inline otherwise. ConnectionRunnable builds the URL and query
 * parameters from the auth object and a ParametersIn, parses the JSON reply with Gson into
 * ParametersOut.SimplifiedMessage, and calls onSuccess, onWarning or onError by its status. On
 * error code 1006 with a token present, it logs in again and retries once.
 */
package soa.api.messaging;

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
import soa.api.message.Message;

public interface Messaging_ListService {
	public static class NewInstance {

		/**
		 * Builds a whole new Service only to ask its factory for an input object; the cast relies
		 * on getParemetersInInstance creating a ParametersIn.
		 */
		public static ParametersIn getInputData() {
			return (ParametersIn)getInstance().getParemetersInInstance();
		}

		/**
		 * The factory is a shared singleton, so the class name is set on every call right before
		 * create to make it yield this file's Service.
		 */
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			return (IService)srvFact.create();
		}

		public static class Service implements IService {

			public void execute(com.pelmerex.GeoQAuthenticate auth, com.pelmerex.services.IServiceParametersIn p_mapIn, com.pelmerex.ICallbackListener listener){
				try {
					Runnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					if (listener instanceof com.pelmerex.AsyncCallbackListener) {
						// Each call gets its own one-thread pool; shutdown right after submit
						// still lets the queued task run, and the pool's thread ends when the task
						// finishes.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else {
						((ConnectionRunnable)runnable).execute();
					}
				} catch (Exception e) {
					// Only failures while creating or scheduling the runnable, or thrown out of an
					// inline execute, land here; exceptions inside an async task are swallowed by
					// run.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}

			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}

			public class ConnectionRunnable implements Runnable {
				private com.pelmerex.GeoQAuthenticate auth = null;
				private com.pelmerex.services.IServiceParametersIn p_mapIn = null;
				private com.pelmerex.ICallbackListener listener = null;
				public ConnectionRunnable(com.pelmerex.GeoQAuthenticate auth, com.pelmerex.services.IServiceParametersIn p_mapIn, com.pelmerex.ICallbackListener listener) {
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}

				/**
				 * Discards anything execute throws, so on the async path the outcome reaches the
				 * caller only through the listener calls made inside execute.
				 */
				public void run() {
					try {
						execute();
					} catch (Exception e) {
					}
				}

				public void execute() throws Exception {
					com.pelmerex.services.IServiceParametersOutFactory.ServiceParametersOutFactory factOut = com.pelmerex.services.IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					ParametersOut res = (ParametersOut)factOut.create();
					InputStream source = null;
					try {
						// The base from getURL is joined with no separator, so a base "B/" and api
						// "A" give "B/json/exec/A/soa.api.messaging.list".
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/" + "soa.api.messaging.list";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						String[] aParameterNames = p_mapIn.getParametersNames();
						// ParametersIn always returns a non-null name array, so for that class
						// this check always passes.
						if (aParameterNames != null) {
							// The getters return String, so the class-name test holds for any
							// non-null value; a null value leaves the parameter out of the request
							// entirely.
							if (((ParametersIn)p_mapIn).getItems() != null && ((ParametersIn)p_mapIn).getItems().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("items",((ParametersIn)p_mapIn).getItems().toString()));
							}
							if (((ParametersIn)p_mapIn).getOffset() != null && ((ParametersIn)p_mapIn).getOffset().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("offset",((ParametersIn)p_mapIn).getOffset().toString()));
							}
							if (((ParametersIn)p_mapIn).getType() != null && ((ParametersIn)p_mapIn).getType().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("type",((ParametersIn)p_mapIn).getType().toString()));
							}
						}
						Gson gson = new Gson();
						// The token and the async, cron and time zone options travel with every
						// request, including the retry below.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(),
							p_mapIn.isAsync(),p_mapIn.getScheduled(),p_mapIn.getTimeZone(), params);
						if (source != null) {
							try {
								// A parse failure, or any exception while handling the reply,
								// falls to the catch below, which reports a generic error instead.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								// The reply is stored before the status is checked so every
								// listener callback sees it.
								res.setMessage(response);
								// A status other than ERROR, WARNING or OK triggers no listener
								// call at all.
								if ("ERROR".equals(response.getResponse())) {
									// Retry happens once: the second reply is reported as it is,
									// even if it carries code 1006 again; without a token no retry
									// is attempted.
									if("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
										// Expired session: log in again with the same user type and retry once
										switch (auth.getUserType()) {
											case com.pelmerex.GeoQAuthenticate.APPLICATION_USER_AUTH:
												auth.getLogin().loginAsApplication();
												break;
											case com.pelmerex.GeoQAuthenticate.REGISTERED_USER_AUTH:
												auth.getLogin().loginAsUser();
												break;
											case com.pelmerex.GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
												auth.getLogin().loginAsDevice();
												break;
											case com.pelmerex.GeoQAuthenticate.ANONYMOUS_AUTH:
												auth.getLogin().loginAsAnonymous();
												break;
											// An unknown user type skips the login but still
											// repeats the request with the current token.
											default:
												break;
										}

										// The first stream is closed before the variable is
										// reassigned, since the finally blocks only see the latest
										// stream.
										try { source.close(); } catch (Exception e1){}
										// The token is read again so the retry carries whatever
										// the login just stored in auth.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(),p_mapIn.isAsync(),
														p_mapIn.getScheduled(),p_mapIn.getTimeZone(), params);
										if (source != null) {
											try {
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												res.setMessage(response);
												if ("ERROR".equals(response.getResponse())) {
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												} else if ("WARNING".equals(response.getResponse())) {
													listener.onWarning(res);
												} else if ("OK".equals(response.getResponse())) {
													listener.onSuccess(res);
												}
											} catch (Exception e) {
												e.printStackTrace();
												// This fallback only sets the text "ERROR"; its
												// message code is whatever SimplifiedMessage holds
												// by default.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												res.setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally {
												try { source.close(); } catch (Exception e1){}
											}
										} else {
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											res.setMessage(sm);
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
								res.setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								try { source.close(); } catch (Exception e1){}
							}
						} else {
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							res.setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception e) {
						// Catches failures in URL building, stream retrieval and login, reported
						// with the fixed code "-1".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					} finally {
						// May close a stream an inner finally already closed, or a null source;
						// either error is ignored.
						try { source.close(); } catch (Exception e1){}
					}
				}
			}
		}
	}

	/**
	 * Holds the three request inputs as strings plus the async, cron and time zone options read by
	 * ConnectionRunnable; setters return this for chaining.
	 */
	public static class ParametersIn implements com.pelmerex.services.IServiceParametersIn {

		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		/**
		 * Creates a fresh Service for each call and passes this object as its input.
		 */
		public void execute(com.pelmerex.GeoQAuthenticate auth, com.pelmerex.ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/**
		 * Static lookup from field name to type, filled once when the class loads and shared by
		 * all instances.
		 */
		private static HashMap<String, String>  m_hmTypes = null;
		private String i_items = null;
		private String i_offset = null;
		private String i_type = null;

		static {
			m_hmTypes = new HashMap<String, String>();
				m_hmTypes.put("i_items", "java.lang.String");
				m_hmTypes.put("i_offset", "java.lang.String");
				m_hmTypes.put("i_type", "java.lang.String");
		}

		/**
		 * Returns null for a name not in the map.
		 */
		public String getParameterType(String parameter) {
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		/**
		 * Names carry an i_ prefix, while execute sends the values under the keys items, offset
		 * and type.
		 */
		public String[] getParametersNames() {
			// A new array is built on each call, so callers may change it freely.
			String[] aStrRes = {"i_items", "i_offset", "i_type"};
			return aStrRes;
		}

		public String[] getParametersTypes() {
			String[] aStrRes = {"java.lang.String", "java.lang.String", "java.lang.String"};
			return aStrRes;
		}

		/**
		 * Once set to true there is no shown way to clear it again.
		 */
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}

		/**
		 * The pattern is passed as-is to retrieveGetStream; null means no schedule is sent.
		 */
		public ParametersIn withScheduleCron(String cronPattern) {
			this.scheduled = cronPattern;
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
		 * Sent as "items" only when non-null.
		 */
		public String getItems() {
				return i_items;
			}
			public ParametersIn setItems(String p_i_items) {
				this.i_items = p_i_items;
				return this;
			}

			/**
			 * Sent as "offset" only when non-null.
			 */
			public String getOffset() {
				return i_offset;
			}
			public ParametersIn setOffset(String p_i_offset) {
				this.i_offset = p_i_offset;
				return this;
			}

			/**
			 * Sent as "type" only when non-null; unrelated to SimplifiedMessage.type in the reply.
			 */
			public String getType() {
				return i_type;
			}
			public ParametersIn setType(String p_i_type) {
				this.i_type = p_i_type;
				return this;
			}
	}

	public static class ParametersOut implements com.pelmerex.services.IServiceParametersOut {
		private SimplifiedMessage message = null;
		public SimplifiedMessage getMessage() { return message; }
		public void setMessage(SimplifiedMessage message) { this.message = message; }
		/**
		 * Gson target for the reply JSON; the status, code and message getters used by execute are
		 * inherited from Bean.
		 */
		public static class SimplifiedMessage extends Bean {
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * The listed messages; stays null when the reply has no such field.
			 */
			private List<Message> data = null;
			private String ticket = null;
			/**
			 * Paging details returned with the list; null when absent.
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
			public List<Message> getData() {
				return data;
			}
			public void setData(List<Message> data) {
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
