/*
 * Client-side binding for a remote "create tracking event" call. Callers fill a ParametersIn with
 * up to seven optional string fields, then execute it with credentials and a callback listener.
 * NewInstance builds a Service through a factory, and Service.execute wraps the work in a
 * ConnectionRunnable. That runnable runs on a one-thread executor when the listener is an
 * AsyncCallbackListener, and on the caller's thread otherwise. It posts the set fields as form
 * pairs, parses the JSON reply into a SimplifiedMessage held by a ParametersOut, and reports
 * through onSuccess, onWarning or onError; a reply code of 1006 with a token present triggers one
 * re-login and one repeated request.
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

/**
 * OPEN-API /json/exec/<api_key>/soa.api.trackingevents.create
 * Create a new TrackingEvent.
 */
public interface TrackingEvent_CreateService {

	/**
	 * Result holder handed to onSuccess and onWarning; ConnectionRunnable stores the parsed reply
	 * in it before either of those listener calls is made.
	 */
	public static class ParametersOut implements IServiceParametersOut {

		/**
		 * Stays null when the request fails before any reply is parsed or a placeholder is set,
		 * for example when the outer catch reports a connection error.
		 */
		private SimplifiedMessage message = null;


		/* ---------- Response Data ----------- */

		public static class SimplifiedMessage extends Bean {
			
			/**
			 * Gson fills these fields by matching JSON keys to field names, so renaming a field
			 * changes which reply key it reads.
			 */
			private String type = null;
	
			/**
			 * @see Authenticate
			 */
			private Authenticate authenticate = null;
			
			/**
			 * @see TrackingEvent
			 */
			private TrackingEvent data = null;
			
			private String ticket = null;
			
			/**
			 * @see Paging
			 */
			private Paging paging = null;
			
			/* ---------- Getters & Setters ----------- */
			
			/** 
			 * Get the response type
			 * @return the type
			 * @see TrackingEvent
			 * @see Authenticate
			 * @see Paging
			 */
			public String getType() {
				return type;
			}
		
			/** 
			 * Set the response type
			 * @param type the type to set
			 * @see TrackingEvent
			 * @see Authenticate
			 * @see Paging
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
			 * @param authenticate the authenticate to set
			 */
			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}
		
			/**
			 * @return the data
			 */
			public TrackingEvent getData() {
				return data;
			}
		
			/**
			 * @param data the data to set
			 */
			public void setData(TrackingEvent data) {
				this.data = data;
			}
		
			/**
			 * @return the ticket
			 */
			public String getTicket() {
				return ticket;
			}
		
			/**
			 * @param ticket the ticket to set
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
			 * @param paging the paging to set
			 */
			public void setPaging(Paging paging) {
				this.paging = paging;
			}
		}
		
		/* ---------- Getters & Setters ----------- */
		
		/**
		 * @return the message
		 */
		public SimplifiedMessage getMessage() {
			return message;
		}

		/**
		 * @param message the message to set
		 */
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

	}

	/**
	 * Request builder whose setters return this so calls can chain; execute hands the object to a
	 * fresh Service from NewInstance.
	 */
	public static class ParametersIn implements IServiceParametersIn {

		/* ---------- Execute ------------- */
		
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			// A new Service is created on each call, and the listener's type, not isAsync, decides
			// whether the request runs on another thread.
			TrackingEvent_CreateService.NewInstance.getInstance().execute(auth, this, listener);
		}

		/* ---------- Data Types ----------- */
		private static HashMap<String, String> m_hmTypes = null;
		static {
			// Keys keep the i_ prefix and every value is the String type name, mirroring the two
			// arrays returned below.
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_extra", "java.lang.String");
			m_hmTypes.put("i_target", "java.lang.String");
			m_hmTypes.put("i_appName", "java.lang.String");
			m_hmTypes.put("i_category", "java.lang.String");
			m_hmTypes.put("i_source", "java.lang.String");
			m_hmTypes.put("i_label", "java.lang.String");
			m_hmTypes.put("i_type", "java.lang.String");
		}

		@Override
		public String getParameterType(String parameter) {
			// Returns null for any name not in the map; for example getParameterType("extra")
			// gives null because only "i_extra" is a key.
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		@Override
		public String[] getParametersNames() {
			// A new array on each call, in the same order as getParametersTypes so index i of one
			// matches index i of the other; ConnectionRunnable only checks that this result is
			// non-null before adding fields.
			String[] aStrRes = {"i_extra", "i_target", "i_appName", "i_category", "i_source", "i_label", "i_type"};
			return aStrRes;
		}

		@Override
		public String[] getParametersTypes() {
			String[] aStrRes = {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
			return aStrRes;
		}
		
		/**
		 * Configure to execute asynchronous
		 */
		private boolean isAsync = false;
		/**
		 * The flag is passed along with the server request; it does not by itself move execution
		 * off the calling thread.
		 */
		public ParametersIn withAsynchronousExecution() { isAsync = true; return this; }
		@Override
		public boolean isAsync() { return isAsync; }
		
		/**
		 * Specify the cron pattern scheduled
		 */
		private String scheduled = null;
		/**
		 * Null means no schedule; the pattern is passed to the request as given, with no checking
		 * here.
		 */
		public ParametersIn withScheduleCron(String cronPattern) { this.scheduled = cronPattern; return this; }
		@Override
		public String getScheduled() { return this.scheduled; }
		
		/**
		 * Specify timezone
		 */
		private String timezone = null;
		public ParametersIn withTimeZone(String timezone) {	this.timezone = timezone; return this; }
		@Override
		public String getTimeZone() { return this.timezone; }

		/* ---------- Getters & Setters ----------- */
		
		/** Extra post information */
		private String i_extra = null;
		
		/** Target of the event */
		private String i_target = null;
		
		/** Name of the application where the event takes place */
		private String i_appName = null;
		
		/** Category of the event */
		private String i_category = null;
		
		/** Source of the event */
		private String i_source = null;
		
		/** A user readable description of the event */
		private String i_label = null;
		
		/** Type of the event */
		private String i_type = null;

		
		/**
		 * @return the i_extra
		 */
		public String getExtra() {
			return i_extra;
		}

		/**
		 * @param p_i_extra the i_extra to set
		 */
		public ParametersIn setExtra(String p_i_extra) {
			// A null value leaves this field out of the posted pairs entirely rather than sending
			// an empty value; the same holds for every setter below.
			this.i_extra = p_i_extra;
			return this;
		}

		/**
		 * @return the i_target
		 */
		public String getTarget() {
			return i_target;
		}

		/**
		 * @param p_i_target the i_target to set
		 */
		public ParametersIn setTarget(String p_i_target) {
			this.i_target = p_i_target;
			return this;
		}

		/**
		 * @return the i_appName
		 */
		public String getAppName() {
			return i_appName;
		}

		/**
		 * @param p_i_appName the i_appName to set
		 */
		public ParametersIn setAppName(String p_i_appName) {
			this.i_appName = p_i_appName;
			return this;
		}
		
		public String getCategory() {
			return this.i_category;
		}
		
		public ParametersIn setCategory(String p_i_category) {
			this.i_category = p_i_category;
			return this;
		}

		public String getSource() {
			return this.i_source;
		}
		
		public ParametersIn setSource(String p_i_source) {
			this.i_source = p_i_source;
			return this;
		}

		public String getLabel() {
			return this.i_label;
		}
		
		public ParametersIn setLabel(String p_i_label) {
			this.i_label = p_i_label;
			return this;
		}
		
		public String getType() {
			return this.i_type;
		}
		
		public ParametersIn setType(String p_i_type) {
			this.i_type = p_i_type;
			return this;
		}
		
	}

	/**
	 * Static entry points; each sets the factory's implementation class name just before create so
	 * the object created is this file's Service.
	 */
	public static class NewInstance {

		/* ---------- Instance to Call ------------- */

		public static IService getInstance() {
			// Service
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

		/* ---------- Access Methods ---------- */
		
		public static ParametersIn getInputData() {
			// The cast relies on getParemetersInInstance naming ParametersIn as the implementation
			// class before creating.
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		/* ---------- Service class ---------- */
		
		public static class Service implements IService {
			
			/* ---------- Implementation of IService ----------- */
	
			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				// Exceptions raised while starting the work are reported as error code -1. On the
				// synchronous path this includes failures from the runnable's setup lines that sit
				// outside its own try.
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					if (listener instanceof AsyncCallbackListener) {
						// A new one-thread pool per call; shutdown right after submit still lets
						// the submitted task finish, after which the pool's thread ends.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else {
						// Synchronous path: the listener is called on this thread before execute
						// returns.
						runnable.execute();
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
			 * Holds one request's inputs. run is the thread entry point and discards any
			 * exception, so on the async path failures reach the listener only through execute's
			 * own catch blocks.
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

				@Override
				public void run() {
					try {
						execute();
					} catch (Exception e) {}
				}
				
				public void execute() throws Exception {

					// Built outside the try below, so a failure here propagates out of execute
					// instead of reaching the listener's onError.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					
					InputStream source = null;
					try {
						// Build the url and the post data
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.trackingevents.create";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						// Field names lose the i_ prefix when sent, so i_appName goes out as
						// "appName". Null fields are skipped, and the class-name test always
						// passes for a non-null String.
						if(p_mapIn != null) {
							String[] aParameterNames = p_mapIn.getParametersNames();
							if(aParameterNames != null) {
								// Set the parameter data
								if ((((ParametersIn) p_mapIn).getExtra() != null) && (((ParametersIn) p_mapIn).getExtra().getClass().getName().equals("java.lang.String"))) {
									params.add(new BasicNameValuePair("extra", ((ParametersIn) p_mapIn).getExtra().toString()));
								}
								if ((((ParametersIn) p_mapIn).getTarget() != null) && (((ParametersIn) p_mapIn).getTarget().getClass().getName().equals("java.lang.String"))) {
									params.add(new BasicNameValuePair("target", ((ParametersIn) p_mapIn).getTarget().toString()));
								}
								if ((((ParametersIn) p_mapIn).getAppName() != null) && (((ParametersIn) p_mapIn).getAppName().getClass().getName().equals("java.lang.String"))) {
									params.add(new BasicNameValuePair("appName", ((ParametersIn) p_mapIn).getAppName().toString()));
								}
								if ((((ParametersIn) p_mapIn).getCategory() != null) && (((ParametersIn) p_mapIn).getCategory().getClass().getName().equals("java.lang.String"))) {
									params.add(new BasicNameValuePair("category", ((ParametersIn) p_mapIn).getCategory().toString()));
								}
								if ((((ParametersIn) p_mapIn).getSource() != null) && (((ParametersIn) p_mapIn).getSource().getClass().getName().equals("java.lang.String"))) {
									params.add(new BasicNameValuePair("source", ((ParametersIn) p_mapIn).getSource().toString()));
								}
								if ((((ParametersIn) p_mapIn).getLabel() != null) && (((ParametersIn) p_mapIn).getLabel().getClass().getName().equals("java.lang.String"))) {
									params.add(new BasicNameValuePair("label", ((ParametersIn) p_mapIn).getLabel().toString()));
								}
								if ((((ParametersIn) p_mapIn).getType() != null) && (((ParametersIn) p_mapIn).getType().getClass().getName().equals("java.lang.String"))) {
									params.add(new BasicNameValuePair("type", ((ParametersIn) p_mapIn).getType().toString()));
								}
							}
						}
						Gson gson = new Gson();
						// Execute the request to the server
						source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						// A null stream means no reply; it is reported as an error after placing a
						// placeholder message set to "ERROR" in the result.
						if(source != null) {
							try {
								// Parse the result
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);
								// The reply status selects the listener call: ERROR, WARNING or
								// OK. Any other status, or a missing one, ends without any
								// listener method being called.
								if ("ERROR".equals(response.getResponse())) {
									// Is invalid token?
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
										// Try to authenticate again
										switch (auth.getUserType()) {
											// Re-login is chosen by the stored user type, and the
											// repeated request reads auth.getToken() again
											// afterwards; an unknown type skips login and repeats
											// with the current token.
											case GeoQAuthenticate.ANONYMOUS_AUTH:
												auth.getLogin().loginAsAnonymous();
												break;
											case GeoQAuthenticate.APPLICATION_USER_AUTH:
												auth.getLogin().loginAsApplication();
												break;
											case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
												auth.getLogin().loginAsDevice();
												break;
											case GeoQAuthenticate.REGISTERED_USER_AUTH:
												auth.getLogin().loginAsUser();
												break;
											default:
												break;
										}
										// Execute again the method
										try { source.close(); } catch (Exception ce) {}
										// Only one retry is made: if this second reply is ERROR
										// again, including code 1006, it goes straight to onError.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if(source != null) {
											try {
												// Parse the result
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
												// Covers parse failures and exceptions thrown by a
												// listener callback, so a throwing onSuccess here is
												// followed by an onError call.
												e.printStackTrace();
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally {
												if(source != null) {
													try {
														source.close();
													} catch (Exception ce) {}
												}
											}
										} else {
											// The retry returned no stream; this is reported the
											// same way as a missing first reply.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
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
								// Parse failures and exceptions thrown inside onSuccess, onWarning
								// or onError itself land here, so a listener that throws is
								// followed by a further onError call.
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								// source may by now be the retry stream, already closed in the
								// inner finally; close errors are ignored either way.
								if(source != null) {
									try {
										source.close();
									} catch (Exception ce) {}
								}
							}
						} else {
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception e) {
						// Catches failures outside the parse block, such as a stream request that
						// throws; res gets no message on this path.
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
					
				}
				
			}

		}
	}
}
