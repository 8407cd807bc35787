/*
 * Wraps one remote "soa.api.place.find-placename" call in a service object. ParametersIn collects
 * the items, offset and name strings plus the async, cron and time zone options, and its execute
 * hands itself to a Service built by NewInstance. Service runs a ConnectionRunnable, either on its
 * own thread or on the caller's, depending on the listener type. The runnable sends a GET request,
 * parses the JSON reply into a SimplifiedMessage and stores it in a ParametersOut. It then reports
 * through onSuccess, onWarning or onError, and message code 1006 with a token present triggers a
 * login and a single retry.
 */
package soa.api.place;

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

public interface Place_FindPlacenameService {

	public static class NewInstance {

		/**
		 * Builds a new Service through getInstance and asks it for an input object; the cast holds
		 * because getParemetersInInstance sets the factory's implementation class to ParametersIn.
		 */
		public static ParametersIn getInputData() {
			return (ParametersIn) getInstance().getParemetersInInstance();
		}


		/**
		 * The implementation class name is set on the factory just before create, so the created
		 * object is this interface's Service.
		 */
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

		public static class Service implements IService {

			/**
			 * With an AsyncCallbackListener the request runs on a one-thread pool, and shutdown
			 * right after submit lets that task finish while accepting no more work; otherwise
			 * execute runs on the calling thread, so every listener callback happens before this
			 * method returns. An exception thrown on the synchronous path becomes an error with
			 * code "-1".
			 */
			@Override
			public void execute(final GeoQAuthenticate auth, final IServiceParametersIn p_mapIn, final ICallbackListener listener) {
				try {
					ConnectionRunnable connection = new ConnectionRunnable(auth, p_mapIn, listener);
					if (listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(connection);
						executor.shutdown();
					} else {
						connection.execute();
					}
				} catch (Exception e) {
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
			 * Keeps the call arguments so the same request can run on an executor thread through
			 * run or directly through execute.
			 */
			public class ConnectionRunnable implements Runnable {

				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(GeoQAuthenticate auth, final IServiceParametersIn p_mapIn, final ICallbackListener listener) {
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}

				/**
				 * Any exception escaping execute is dropped here, so on the async path failures
				 * reach the listener only through execute's own handlers.
				 */
				@Override
				public void run() {
					try {
						execute();
					} catch (Exception e) {
					}
				}

				public void execute() throws Exception {

					InputStream source;
					// res is created before the request so that each outcome below can attach a
					// SimplifiedMessage to it before a callback.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();

					try {

						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.place.find-placename";

						List<NameValuePair> params = new ArrayList<NameValuePair>();
						// The names array only gates the parameter block; ParametersIn always
						// returns a non-null array, so for it the block always runs.
						String[] aParameterNames = this.p_mapIn.getParametersNames();

						// Query parameters
						if (aParameterNames != null) {

							// A field is sent only when it is non-null, and the class-name test
							// always passes for a non-null String, so null fields are left out
							// rather than sent empty; for example items "10", offset null and name
							// "Rome" yields items=10 and name=Rome.
							if (((ParametersIn) this.p_mapIn).getItems() != null && ((ParametersIn) this.p_mapIn).getItems().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("items", ((ParametersIn) this.p_mapIn).getItems().toString()));
							}
							
							if (((ParametersIn) this.p_mapIn).getOffset() != null && ((ParametersIn) this.p_mapIn).getOffset().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("offset", ((ParametersIn) this.p_mapIn).getOffset().toString()));
							}
							
							if (((ParametersIn) this.p_mapIn).getName() != null && ((ParametersIn) this.p_mapIn).getName().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("name", ((ParametersIn) this.p_mapIn).getName().toString()));
							}
						}

						// Calling method: retrieveGetStream
						Gson gson = new Gson();
						// A null stream skips parsing and leads to the generic error branch
						// further down.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if (source != null) {

							try {

								// The whole body is read into a string and mapped by Gson; a parse
								// failure, or a null response, lands in the catch below.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);

								// A response value other than ERROR, WARNING or OK calls no
								// listener method at all.
								if ("ERROR".equals(response.getResponse())) {

									if ("1006".equals(response.getMessageCode())) {
										// The retry needs an existing token; without one the 1006
										// error goes straight to onError.
										if (auth.getToken() != null) {
											// Expired session: log in again with the same user type and retry once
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
												default:
													break;
											}
											// The first stream is closed here because source is
											// about to be reassigned, and the finally blocks only
											// see the new stream.
											try {
												source.close();
											} catch (Exception e) {
											}
											// The second request reuses the same URL and params
											// with the refreshed token, and its outcome is final:
											// another 1006 goes to onError with no further retry.
											source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
											if (source != null) {
												try {
													response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
													((ParametersOut) res).setMessage(response);
													if ("ERROR".equals(response.getResponse())) {
														listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
													} else if ("WARNING".equals(response.getResponse())) {
														listener.onWarning(res);
													} else if ("OK".equals(response.getResponse())) {
														listener.onSuccess(res);
													}
												} catch (Exception e) {
													e.printStackTrace();
													// Only the message text is set on sm, so the
													// reported Error carries whatever message code sm
													// holds, which this code never sets.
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
								e.printStackTrace();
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
							// Same generic error as a parse failure, used when the first request
							// returns no stream.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception e) {
						// Catches anything not handled inside, such as a ClassCastException when
						// p_mapIn is not a ParametersIn, and reports code "-1".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
				}
			}

		}
	}

	/**
	 * Setters return this so calls can be chained before execute, which passes this object to a
	 * new Service together with the caller's auth and listener.
	 */
	public static class ParametersIn implements IServiceParametersIn {

		/**
		 * Keyed by the i_-prefixed names that getParametersNames returns; getParameterType gives
		 * null for any other name.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_items", "java.lang.String");
			m_hmTypes.put("i_offset", "java.lang.String");
			m_hmTypes.put("i_name", "java.lang.String");
		}

		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;

		public ParametersIn() {
		}

		public void execute(final GeoQAuthenticate auth, final ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		}

		public String getParameterType(String parameter) {
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		public String[] getParametersNames() {
			// Names and types line up by position (0 items, 1 offset, 2 name), and each call
			// returns a new array.
			String[] aStrRes = { "i_items","i_offset","i_name" };

			return aStrRes;
		}

		public String[] getParametersTypes() {
			String[] aStrRes = { "java.lang.String","java.lang.String","java.lang.String" };

			return aStrRes;
		}

		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}

		/**
		 * The cron pattern and time zone are stored unchecked and passed straight to
		 * retrieveGetStream with the async flag.
		 */
		public ParametersIn withScheduleCron(final String cronPattern) {
			this.scheduled = cronPattern;
			return this;
		}

		public ParametersIn withTimeZone(final String timezone) {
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

		private String i_items = null;
		private String i_offset = null;
		private String i_name = null;

		public String getItems() {
			return i_items;
		}

		public ParametersIn setItems(String p_i_items) {
			i_items = p_i_items;
			return this;
		}
		
		public String getOffset() {
			return i_offset;
		}

		public ParametersIn setOffset(String p_i_offset) {
			i_offset = p_i_offset;
			return this;
		}
		
		public String getName() {
			return i_name;
		}

		public ParametersIn setName(String p_i_name) {
			i_name = p_i_name;
			return this;
		}
	}

	/**
	 * ConnectionRunnable sets the message before every listener callback it makes, so a listener
	 * always receives this object already filled.
	 */
	public static class ParametersOut implements IServiceParametersOut {

		private SimplifiedMessage message = null;

		public SimplifiedMessage getMessage() {
			return this.message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Gson fills these fields by name from the reply JSON; getResponse, getMessageCode and
		 * getMessage, which the runnable uses to choose a callback, are inherited from Bean.
		 */
		public static class SimplifiedMessage extends Bean {

			private String type = null;
			private Authenticate authenticate = null;
			private List<Place> data = null;
			private String ticket = null;
			private Paging paging = null;

			/**
			 * @return the type
			 */
			public String getType() {
				return type;
			}

			/**
			 * @param type
			 *            the type to set
			 */
			public void setType(String type) {
				this.type = type;
			}

			/**
			 * @return the authenticate
			 */
			public Authenticate getAuthenticate() {
				return authenticate;
			}

			/**
			 * @param authenticate
			 *            the authenticate to set
			 */
			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}

			/**
			 * @return the data
			 */
			public List<Place> getData() {
				return this.data;
			}

			/**
			 * @param data
			 *            the data to set
			 */
			public void setData(List<Place> data) {
				this.data = data;
			}

			/**
			 * @return the ticket
			 */
			public String getTicket() {
				return ticket;
			}

			/**
			 * @param ticket
			 *            the ticket to set
			 */
			public void setTicket(String ticket) {
				this.ticket = ticket;
			}

			/**
			 * @return the paging
			 */
			public Paging getPaging() {
				return paging;
			}

			/**
			 * @param paging
			 *            the paging to set
			 */
			public void setPaging(Paging paging) {
				this.paging = paging;
			}
		}
	}
}
