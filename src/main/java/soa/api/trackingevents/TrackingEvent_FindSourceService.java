/*
 * Runs the remote find-source query for tracking events: it builds an HTTP GET from up to six
 * optional string filters, parses the JSON reply into a SimplifiedMessage and reports it to a
 * callback listener as an error, a warning or a success. ParametersIn.execute gets a Service from
 * the factory and passes itself in. Service.execute wraps the call in a ConnectionRunnable, which
 * runs on a one-thread executor for an AsyncCallbackListener and on the caller's thread otherwise.
 * If the reply is ERROR with message code 1006 and a token was present, the runnable logs in again
 * for the same user type and repeats the request once. ParametersOut carries the parsed message to
 * the listener.
 */
package soa.api.trackingevents;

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

public interface TrackingEvent_FindSourceService {
    public static class NewInstance {

		/**
		* return Parameters object for this service
		* @return Parameters Object
		*/
		public static ParametersIn getInputData() {
			// The cast relies on getParemetersInInstance configuring the parameters factory with
			// ParametersIn, so the object it builds is of that class.
			IService service = getInstance();
			return (ParametersIn) service.getParemetersInInstance();
		}

		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The implementation class name is set just before create() so that this factory call
			// yields the Service class below.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

        public static class Service implements IService {

            public Service() {
            }

            public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
            	try {
					// One runnable serves both paths, so results reach the caller only through
					// listener callbacks and never as a return value.
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
			        // Only an AsyncCallbackListener moves the work to another thread; any other
			        // listener blocks this call until the request and all callbacks are done.
			        if (listener instanceof AsyncCallbackListener) {
			            // Each call gets its own one-thread pool. Calling shutdown right after
			            // submit lets the queued task finish but accepts no further tasks.
			            ExecutorService executor = Executors.newFixedThreadPool(1);
			            executor.submit(runnable);
			            executor.shutdown();
			        } else {
			            runnable.execute();
			        }
            	} catch(Exception e) {
            		// Reached when building the runnable, submitting it, or running it
            		// synchronously throws out of execute; in the async path such exceptions are
            		// dropped in run instead.
            		listener.onError(new com.pelmerex.Error("-1","Connection error"));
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

            /**
             * Holds the three call arguments so that execute can be called directly or through run
             * on a worker thread.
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
                 * run cannot throw checked exceptions, so anything escaping execute is swallowed
                 * here and the listener hears nothing of it.
                 */
                public void run() {
                    try {
                        execute();
                    } catch (Exception e) {
                    }
                }

                public void execute() throws Exception {
                    // The result object exists before any request so that every branch below can
                    // attach a message to it before calling the listener.
                    IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                    factOut.setImplementationClassName(ParametersOut.class.getName());
                    IServiceParametersOut res = factOut.create();
                	InputStream source = null;
                    try {
                        // No separator is added between the base URL and "json/exec/", so the base
                        // URL must already end with one.
                        String url = auth.getURL()+"json/exec/"+auth.getApi()+"/"+"soa.api.trackingevents.find-source";
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        String[] aParameterNames = p_mapIn.getParametersNames();
                        // The names only gate the block; values come from the typed getters, and
                        // the casts assume p_mapIn is a ParametersIn.
                        if(aParameterNames != null) {

							// A filter is sent only when it is non-null, so unset filters are left
							// out of the query. For example, setting only items to "a" yields the
							// single pair items=a.
							if(((ParametersIn) p_mapIn).getItems() != null && ((ParametersIn) p_mapIn).getItems().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("items", ((ParametersIn) p_mapIn).getItems().toString()));
							}

							if(((ParametersIn) p_mapIn).getCategory() != null && ((ParametersIn) p_mapIn).getCategory().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("category", ((ParametersIn) p_mapIn).getCategory().toString()));
							}

							if(((ParametersIn) p_mapIn).getAppName() != null && ((ParametersIn) p_mapIn).getAppName().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("appName", ((ParametersIn) p_mapIn).getAppName().toString()));
							}

							if(((ParametersIn) p_mapIn).getEvent() != null && ((ParametersIn) p_mapIn).getEvent().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("event", ((ParametersIn) p_mapIn).getEvent().toString()));
							}

							if(((ParametersIn) p_mapIn).getSource() != null && ((ParametersIn) p_mapIn).getSource().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("source", ((ParametersIn) p_mapIn).getSource().toString()));
							}

							if(((ParametersIn) p_mapIn).getType() != null && ((ParametersIn) p_mapIn).getType().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("type", ((ParametersIn) p_mapIn).getType().toString()));
							}

                        }
                        Gson gson = new Gson();
						// The token, async flag, cron pattern and time zone set through the with*
						// builders travel with the filter pairs. A null stream is treated as a
						// failed request.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(),params);
						if(source != null) {
							try {
								// The whole body is read into one string and mapped onto
								// SimplifiedMessage. A parse failure, or a null result that then
								// fails on getResponse, ends up in the catch below.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source),ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);
									// The response text picks the callback. Any value other than
									// ERROR, WARNING or OK, including null, calls no listener
									// method.
									if("ERROR".equals(response.getResponse())) {
										// A retry happens only for code "1006" with a token set.
										// Any other code, or a missing token, passes the error
										// straight to the listener.
										if("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
											// log in again with the same user type and retry the request once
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
												default:
													break;
											}
											// The first stream must be closed here because the
											// variable is overwritten next, and the outer finally
											// closes only the stream it holds last.
											try {
												source.close();
											} catch(Exception e) {
											}
											// Same URL and filter pairs, but the token is read
											// again after the login call above.
											source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
											if(source != null) {
												try {
													response = gson.fromJson(Utility.getInstance().convertStreamToString(source),ParametersOut.SimplifiedMessage.class);
													((ParametersOut) res).setMessage(response);
													// The retry's outcome goes straight to the listener.
													// A second 1006 is reported as an error and not
													// retried again.
													if("ERROR".equals(response.getResponse())) {
														listener.onError(new com.pelmerex.Error(response.getMessageCode(),response.getMessage()));
													} else if("WARNING".equals(response.getResponse())){
														listener.onWarning(res);
													} else if("OK".equals(response.getResponse())) {
														listener.onSuccess(res);
													}
												} catch(Exception e) {
													e.printStackTrace();
													// The fallback message sets only its message text,
													// and the Error is built from that message's own
													// getters.
													ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
													sm.setMessage("ERROR");
													((ParametersOut) res).setMessage(sm);
													listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
												} finally {
													// The outer finally closes this same stream a second
													// time; exceptions from either close are ignored.
													if(source != null) {
														try {
															source.close();
														} catch(Exception e) {
														}
													}
												}
											} else {
												// The retry returned no stream, so the same fallback
												// error is sent.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
											}
										} else {
											listener.onError(new com.pelmerex.Error(response.getMessageCode(),response.getMessage()));
										}
									} else if("WARNING".equals(response.getResponse())){
										listener.onWarning(res);
									} else if("OK".equals(response.getResponse())) {
										listener.onSuccess(res);
									}
							} catch(Exception e) {
								// Catches read, parse and listener exceptions from the first
								// attempt and turns them into a single fallback error.
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
							} finally {
								if(source != null) {
									try {
										source.close();
									} catch(Exception e) {
									}
								}
							}
						} else {
							// The first request returned no stream; res still receives a message
							// so that every error path leaves one attached.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
						}

                    } catch (Exception e) {
						// Catches failures outside the inner handlers, such as building the URL,
						// the request itself throwing, or a listener call throwing in a fallback
						// branch.
						listener.onError(new com.pelmerex.Error("-1","Connection error"));
                    }
                }
            }
        }
    }
    /**
     * Holds the six optional string filters and the execution options. Setters and with* methods
     * return this so calls can be chained before execute.
     */
    public static class ParametersIn implements IServiceParametersIn {

		/**
		 * Static and shared by all instances; the static block below fills it once with the
		 * i_-prefixed parameter names mapped to type names.
		 */
		private static HashMap<String,String> m_hmTypes = null;
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;

		static {
			m_hmTypes = new HashMap<String,String>();

			m_hmTypes.put("i_items","java.lang.String");

			m_hmTypes.put("i_category","java.lang.String");

			m_hmTypes.put("i_appName","java.lang.String");

			m_hmTypes.put("i_event","java.lang.String");

			m_hmTypes.put("i_source","java.lang.String");

			m_hmTypes.put("i_type","java.lang.String");
		}

		/**
		* Executes this Service
		*
		* @param auth auth object
		* @param listener callback listener
		*/
		public void execute(GeoQAuthenticate auth,ICallbackListener listener) {
			// Each call builds a new Service through the factory and passes this object as its
			// input.
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/**
		* Returns the type of the given input parameter
		*
		* @param parameter param name
		*
		* @return type param type, or null if unknown
		*/
		public String getParameterType(String parameter) {
			// Returns null for any name not registered in the static map.
			String strRes = null;
			if(m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		/**
		* Returns a String[] with the input parameter names
		*
		* @return names Names array
		*/
		public String[] getParametersNames() {
			// A new array on each call; its order matches getParametersTypes position by position.
			String[] aStrRes = {"i_items","i_category","i_appName","i_event","i_source","i_type"};
			return aStrRes;
		}

		/**
		* Returns a String[] with the input parameter types
		*
		* @return types Types array
		*/
		public String[] getParametersTypes() {
			String[] aStrRes = {"java.lang.String","java.lang.String","java.lang.String","java.lang.String","java.lang.String","java.lang.String"};
			return aStrRes;
		}

		/**
		 * These three options are not checked here; ConnectionRunnable hands them unchanged to
		 * retrieveGetStream.
		 */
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


		
		private String i_items = null;

		public String getItems() {
			return this.i_items;
		}

		public ParametersIn setItems(String p_i_items) {
			i_items = p_i_items;
			return this;
		}
		
		private String i_category = null;

		public String getCategory() {
			return this.i_category;
		}

		public ParametersIn setCategory(String p_i_category) {
			i_category = p_i_category;
			return this;
		}
		
		private String i_appName = null;

		public String getAppName() {
			return this.i_appName;
		}

		public ParametersIn setAppName(String p_i_appName) {
			i_appName = p_i_appName;
			return this;
		}
		
		private String i_event = null;

		public String getEvent() {
			return this.i_event;
		}

		public ParametersIn setEvent(String p_i_event) {
			i_event = p_i_event;
			return this;
		}
		
		private String i_source = null;

		public String getSource() {
			return this.i_source;
		}

		public ParametersIn setSource(String p_i_source) {
			i_source = p_i_source;
			return this;
		}
		
		private String i_type = null;

		public String getType() {
			return this.i_type;
		}

		public ParametersIn setType(String p_i_type) {
			i_type = p_i_type;
			return this;
		}
		
    }
    /**
     * Holds the parsed reply; ConnectionRunnable sets its message before each listener callback it
     * makes.
     */
    public static class ParametersOut implements IServiceParametersOut {

		/**
		 * Gson fills these private fields from matching JSON keys. The getters for response,
		 * message code and message that the runnable calls are inherited from Bean.
		 */
		public static class SimplifiedMessage extends Bean {
			public String getType() {
				return this.type;
			}

			public void setType(String type) {
				this.type = type;
			}
			
			public Authenticate getAuthenticate() {
				return this.authenticate;
			}

			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}
			
			public java.util.List<TrackingEvent> getData() {
				return this.data;
			}

			public void setData(java.util.List<TrackingEvent> data) {
				this.data = data;
			}
			
			public String getTicket() {
				return this.ticket;
			}

			public void setTicket(String ticket) {
				this.ticket = ticket;
			}
			
			public Paging getPaging() {
				return this.paging;
			}

			public void setPaging(Paging paging) {
				this.paging = paging;
			}
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * The TrackingEvent results of the query; this stays null when the reply has no data
			 * key.
			 */
			private java.util.List<TrackingEvent> data = null;
			private String ticket = null;
			private Paging paging = null;
		}

		/**
		 * Set to the parsed reply, or to a fallback holding only "ERROR" as its message text when
		 * the request or its parsing fails.
		 */
		private SimplifiedMessage message = null;
		public SimplifiedMessage getMessage() {
			return this.message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
		
    }
}
