/*
 * Sends a place-list request for one layer and parses the JSON reply with Gson. It hands the
 * outcome to a callback listener. A caller fills a ParametersIn with the layer id, item count,
 * offset and optional async, cron and timezone settings, then calls execute. execute gets a
 * Service from NewInstance, and Service wraps the work in a ConnectionRunnable. The runnable runs
 * on its own thread when the listener is an AsyncCallbackListener, and on the calling thread
 * otherwise. If the reply is an ERROR with code "1006" while a token is held, the runnable logs in
 * again and repeats the request once.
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

/**
 * Works only as a namespace grouping the input, service and output types of this one remote call.
 */
public interface Place_ListService {


	/**
	 * Request holder whose setters return this, so a call can be built in one chained expression
	 * before execute.
	 */
	public static class ParametersIn implements IServiceParametersIn {

		/**
		 * These three settings are never sent as query values; they are handed to
		 * retrieveGetStream as separate arguments.
		 */
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;

		/**
		 * A field left null is not added to the query, so the server never sees that key.
		 */
		private String i_layerId = null;
		private String i_items = null;
		private String i_offset = null;
		

		/**
		 * Each call builds a new Service through the factory, so no service state carries over
		 * between calls.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/**
		 * Filled once in the static block below and only read afterwards, so every instance shares
		 * the same lookup.
		 */
		private static HashMap<String, String> m_hmTypes = null;

		static {
			m_hmTypes = new HashMap<String, String>();

			m_hmTypes.put("i_layerId", "java.lang.String");
			m_hmTypes.put("i_items", "java.lang.String");
			m_hmTypes.put("i_offset", "java.lang.String");
			
		}

		@Override
		public String getParameterType(String a_strParameterId) {
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(a_strParameterId);
			}
			return strRes;
		}

		@Override
		public String[] getParametersNames() {
			// Positions line up with getParametersTypes, so index 1 gives "i_items" and its type
			// "java.lang.String".
			String[] aStrRes = { "i_layerId", "i_items", "i_offset" };

			return aStrRes;
		}

		@Override
		public String[] getParametersTypes() {
			String[] aStrRes = { "java.lang.String", "java.lang.String", "java.lang.String" };

			return aStrRes;
		}

		// Fluent Interface for asynchronous and schedling
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}

		public ParametersIn withScheduleCron(String pattern) {
			this.scheduled = pattern;
			return this;
		}

		public ParametersIn withTimeZone(String tz) {
			this.timezone = tz;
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

		  public String getLayerId() {
		    return i_layerId;
		  }
		  public ParametersIn setLayerId(String p_i_layerId) {
		    this.i_layerId = p_i_layerId;
		    return this;
		  }
		  public String getItems() {
		    return i_items;
		  }
		  public ParametersIn setItems(String p_i_items) {
		    this.i_items = p_i_items;
		    return this;
		  }
		  public String getOffset() {
		    return i_offset;
		  }
		  public ParametersIn setOffset(String p_i_offset) {
		    this.i_offset = p_i_offset;
		    return this;
		  }
		

	}

	class NewInstance {
		public static IService getInstance() {

			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The class name is set on the shared factory instance and must be set before create,
			// or create may build another class.
			srvFact.setImplementationClassName(Service.class.getName());

			return (IService) srvFact.create();
		}

		public static ParametersIn getInputData() {
			// The cast holds because Service.getParemetersInInstance sets the factory to
			// ParametersIn.
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		public static class Service implements IService {

			public Service() {

			}

			@Override
			public IServiceParametersIn getParemetersInInstance() {

				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());

				return (IServiceParametersIn) srvFact.create();
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());

				return (IServiceParametersOut) srvFact.create();
			}

			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn a_hmapIn, ICallbackListener a_srvCallbackListener) {

				try {
					// The runnable keeps the authenticator, input and listener, so the same logic
					// serves both the threaded and the direct path.
					ConnectionRunnable service = new ConnectionRunnable(auth, a_hmapIn, a_srvCallbackListener);
					// Synchronous or Asynchronous
					if (a_srvCallbackListener instanceof AsyncCallbackListener) {
						// One pool is made per call. shutdown right after submit lets the queued
						// task finish and then ends the thread, without blocking the caller.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(service);
						executor.shutdown();
					} else
						service.execute();
				} catch (Exception ex) {
					// Catches failures in creating or starting the work. On the direct path,
					// execute handles most errors itself.
					a_srvCallbackListener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}

			}

			public class ConnectionRunnable implements Runnable {

				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener p_srvCallbackListener) {
					super();
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = p_srvCallbackListener;
				}

				@Override
				public void run() {
					try {
						execute();
					} catch (Exception e) {
					}
				}

				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					// A fresh output object per run; it is passed to the listener on success or
					// warning.
					ParametersOut res = (ParametersOut) factOut.create();

					InputStream source = null;
					try {
						// With base URL B and api name A the request goes to B + "json/exec/" + A
						// + "/soa.api.place.list".
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.place.list";

						List<NameValuePair> params = new ArrayList<NameValuePair>();
						String[] aParameterNames = p_mapIn.getParametersNames();
						// The getters below are read after a cast, so an input that is not a
						// ParametersIn throws ClassCastException, which ends in the "Connection
						// error" callback.
						if (aParameterNames != null) {
							// for each parameter we verify that it is assigned
							// (NotNull) and the correct type
							if (((ParametersIn) p_mapIn).getLayerId() != null && ((ParametersIn) p_mapIn).getLayerId().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("layerId", ((ParametersIn) p_mapIn).getLayerId().toString()));
							}
							if (((ParametersIn) p_mapIn).getItems() != null && ((ParametersIn) p_mapIn).getItems().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("items", ((ParametersIn) p_mapIn).getItems().toString()));
							}
							if (((ParametersIn) p_mapIn).getOffset() != null && ((ParametersIn) p_mapIn).getOffset().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("offset", ((ParametersIn) p_mapIn).getOffset().toString()));
							}
							     
						}
						Gson gson = new Gson();
						// The same token and execution settings are sent again on the retry, with
						// whatever token the new login has set.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if (source != null) {
							try {
								// The whole body is read into one string before Gson maps it onto
								// SimplifiedMessage.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								res.setMessage(response);
								if ("ERROR".equals(response.getResponse())) {
									// Code "1006" triggers a new login only when a token was
									// present; without a token the error goes straight to the
									// listener.
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
										// Starting again with authentication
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
											// The first stream is closed before source is
											// reassigned; otherwise it would never be closed.
											source.close();
										} catch (Exception ex) {
										}
										// Only this single retry exists, so a second "1006" is
										// reported as an ordinary error.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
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
											} catch (Exception ex) {
												// A parse or listener failure on the retry becomes
												// an onError with a substitute message whose text is
												// "ERROR".
												ex.printStackTrace();
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												res.setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally {

												try {
													source.close();
												} catch (Exception ex) {
												}
											}
										} else {
											// The retry produced no stream, so the listener gets
											// the substitute error instead of a parsed reply.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											res.setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}

									} else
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
								res.setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								try {
									source.close();
								} catch (Exception ex) {
								}
							}
						} else {
							// A null first stream is reported through the same substitute error as
							// a failed parse.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							res.setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception ex) {
						// Anything escaping the inner handling, such as a bad URL part, is
						// reported with the fixed code "-1".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					} finally {
						// source may already be closed by an inner finally; a second close is
						// tolerated because its exception is ignored.
						if (source != null) {
							try {
								source.close();
							} catch (Exception ex) {
							}
						}
					}
				}

			}

		}

	}

	public static class ParametersOut implements IServiceParametersOut {

		/**
		 * Gson fills this class by field name, so the fields must match the reply's JSON keys.
		 * getResponse, getMessageCode and getMessage, used by the service, are inherited from
		 * Bean.
		 */
		public static class SimplifiedMessage extends Bean {

			private String type = null;
			private Authenticate authenticate = null;

			/**
			 * Gson reads the element type Place from this field's generic declaration when it
			 * builds the list.
			 */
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

			public List<Place> getData() {
				return data;
			}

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

		/**
		 * Holds the last parsed reply, or a substitute on failure, and stays null until the
		 * service sets it.
		 */
		private SimplifiedMessage message = null;

		/**
		 * @return the message
		 */
		public SimplifiedMessage getMessage() {
			return message;
		}

		/**
		 * @param message
		 *            the message to set
		 */
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

	}
	
}
