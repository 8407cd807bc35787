/*
 * Calls the remote tracking-info operation. A caller fills a ParametersIn with longitude and
 * latitude strings. Service then builds a GET URL from the authentication object's base URL and
 * API name and sends the coordinates as name-value parameters. The JSON reply is parsed into a
 * SimplifiedMessage stored in a ParametersOut, and the caller learns the outcome only through the
 * listener's onSuccess, onWarning or onError, chosen by the reply's response field. When the
 * message code is 1006, the authentication object logs in again according to its user type and the
 * request is repeated once.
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

public interface Voilapp_TrackingInfoService {
	public static class NewInstance{
		//Service calling shortcut static methods
		public static ParametersIn getInputData() {
			// The cast holds because getParemetersInInstance sets the factory's implementation
			// class to ParametersIn, and each call builds a new Service first.
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		public static IService getInstance() {
		    // The factory comes from getInstance, and its class name is set just before create, so
		    // each call configures it again for Service.
		    IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
		    srvFact.setImplementationClassName(Service.class.getName());
	  	    return srvFact.create();	
		}

		public static class Service implements IService {
			@Override
			public void execute(GeoQAuthenticate auth,IServiceParametersIn p_mapIn, ICallbackListener listener) {
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					// An AsyncCallbackListener gets a one-thread pool and execute returns at once;
					// shutdown lets the submitted task finish but accepts no more. Other listeners
					// run the request on the calling thread, and anything it throws becomes the
					// "-1" error below.
					if(listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors.newFixedThreadPool(1);							
						executor.submit(runnable);
						executor.shutdown(); //Fire and forget
					} else {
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
			 * Inner class that carries the three execute arguments so the same request can run on
			 * the calling thread or on the executor thread.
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
					// Whatever execute throws is dropped here, so on the async path the listener
					// hears only what execute's own handlers report.
					try {
						execute();
					} catch (Exception e) {}
				}

				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();

					InputStream source =  null;
					try {
			  	    	// For a base URL "B/" and API name "A", this gives
			  	    	// "B/json/exec/A/soa.api.voilapp.tracking-info".
			  	    	String url = auth.getURL()+"json/exec/"+auth.getApi()+"/soa.api.voilapp.tracking-info";
			  	    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			 	        String[] aParameterNames = p_mapIn.getParametersNames();
						// ParametersIn always returns a non-null name array. If p_mapIn is not a
						// ParametersIn, the casts throw and the outer catch reports "-1".
						if (aParameterNames!=null) {
							// A coordinate is sent only when it is non-null, and any non-null
							// String passes the type check, so an empty string is still sent. The
							// request keys drop the "i_" prefix used in m_hmTypes.
							if (((ParametersIn) p_mapIn).getLongitude()!=null&&((ParametersIn) p_mapIn).getLongitude().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("longitude", ((ParametersIn) p_mapIn).getLongitude().toString()));
							}
							if (((ParametersIn) p_mapIn).getLatitude()!=null&&((ParametersIn) p_mapIn).getLatitude().getClass().getName().equals("java.lang.String")) {
								params.add(new BasicNameValuePair("latitude", ((ParametersIn) p_mapIn).getLatitude().toString()));
							}
						}
						
						Gson gson = new Gson();
						// The async flag, cron schedule and time zone from the input pass through
						// unchanged.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if (source!=null) {
							try {
								// The parsed reply is stored on res before any listener call, so
								// every callback sees it. A body that parses to null fails at the
								// next line and is handled by the catch below.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);

								// A response value other than ERROR, WARNING or OK, including
								// null, returns without calling the listener.
								if("ERROR".equals(response.getResponse())) {
					  	    		//Retry once after logging in again on error 1006.
					  	    		if("1006".equals(response.getMessageCode()) && auth.getToken()!=null) {
					  	    			switch(auth.getUserType()) {
						  	    			case GeoQAuthenticate.APPLICATION_USER_AUTH: auth.getLogin().loginAsApplication(); break;
						  	    			case GeoQAuthenticate.REGISTERED_USER_AUTH: auth.getLogin().loginAsUser(); break;
						  	    			case GeoQAuthenticate.REGISTERED_MOBILE_AUTH: auth.getLogin().loginAsDevice(); break;
						  	    			case GeoQAuthenticate.ANONYMOUS_AUTH: auth.getLogin().loginAsAnonymous(); break;
					  	    			}
					  	    			try {
					  	    				// The first stream is closed here because source is
					  	    				// about to be replaced, and the finally blocks close
					  	    				// only the stream it holds last.
					  	    				source.close();
					  	    			} catch(Exception ex) {}
					  	    			// auth.getToken() is read again, so the second request
					  	    			// carries whatever token the login left.
					  	    			source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
					  	    			if(source!=null) {

											try {
											response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
											((ParametersOut) res).setMessage(response);
											
											if("ERROR".equals(response.getResponse())) {
												listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
											} else if("WARNING".equals(response.getResponse())) {
												listener.onWarning(res);
											} else if("OK".equals(response.getResponse())) {
												listener.onSuccess(res);
											}
											// The retry's outcome is final, and the finally below
											// closes the second stream.
											return;
												} catch (Exception e) {
													e.printStackTrace();
													// If the retried reply cannot be read or parsed, a
													// placeholder message whose text is "ERROR" is
													// reported, with the code that a new
													// SimplifiedMessage holds.
													ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
													sm.setMessage("ERROR");
													((ParametersOut) res).setMessage(sm);
													listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
												} finally {
				 								if(source!=null) {
													try {
														source.close();
													} catch(Exception ex) {}
												}									}
					  	    			} else {
					  	    				ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
					  	    				sm.setMessage("ERROR");
					  	    				((ParametersOut) res).setMessage(sm);
					  	    				listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
					  	    			} //End of the new retrieve
					  	    			// This return skips the onError below, so after a retry
					  	    			// only the retry's result is reported.
					  	    			return;
					  	    	 }
								// This is reached for ERROR codes other than 1006, and for 1006
								// when there was no token.
								listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
								 } else if("WARNING".equals(response.getResponse())) {
									listener.onWarning(res);
								 } else if("OK".equals(response.getResponse())) {
									listener.onSuccess(res);
								 }
								return;
							 } catch (Exception e) {
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							}finally {
								if(source!=null) {
									try {
										source.close();
									} catch(Exception ex) {}
								}
							}
							// This is reached only after the catch above has reported a failure.
							return;
						 }
						// A null stream means no reply was read, so a placeholder ERROR message is
						// reported.
						ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						sm.setMessage("ERROR");
						((ParametersOut) res).setMessage(sm);
						listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
					} catch(Exception ex) {
						// Failures while building the request or opening the stream are reported
						// as code "-1".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					} finally {
						if(source!=null) {
							try {
								source.close();
							} catch(Exception ex) {}
						}
					}
					return;
				}
			}
		}
	}
	/**
	* Stores data needed by the service for its input.
	*/
	public static class ParametersIn implements IServiceParametersIn {
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			// Each call builds a fresh Service and passes this object as its input.
			NewInstance.getInstance().execute(auth, this, listener);			
		}

		/**
		 * These three values are only forwarded to retrieveGetStream. Whether the call runs on
		 * another thread depends on the listener type, not on isAsync.
		 */
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		/**
		* Contains information about custom parameters for this service in a map.
		*/
		private static HashMap<String,String> m_hmTypes = null;
		static {
			m_hmTypes = new HashMap<String,String>();
			m_hmTypes.put("i_longitude","java.lang.String");
			m_hmTypes.put("i_latitude","java.lang.String");
		}

		@Override
		public String getParameterType(String parameter) {
			// A name missing from the map gives null.
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		@Override
		public String[] getParametersNames() {
			// Names and types share index order, so element i here pairs with element i of
			// getParametersTypes.
			String[] aStrRes = {
				"i_longitude",
				"i_latitude",
			};
			return aStrRes;
		}

		@Override
		public String[] getParametersTypes() {
			String[] aStrRes = {
				"java.lang.String",
				"java.lang.String",
			};
			return aStrRes;
		}

		/**
		 * Each builder returns this so calls can be chained, for example
		 * getInputData().setLongitude(x).setLatitude(y).withTimeZone(z).
		 */
		public ParametersIn withAsynchronousExecution() {
			isAsync = true;
			return this;
		}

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

		/**
		 * The coordinate is kept as given, without parsing. A null value leaves it out of the
		 * request.
		 */
		private String i_longitude = null;
		public String getLongitude() {
			return i_longitude;
		}
		public ParametersIn setLongitude(String p_i_longitude) {
			i_longitude = p_i_longitude;
			return this;
		}

		private String i_latitude = null;
		public String getLatitude() {
			return i_latitude;
		}
		public ParametersIn setLatitude(String p_i_latitude) {
			i_latitude = p_i_latitude;
			return this;
		}

	}

	/**
	* Stores data needed by the service for its output.
	*/
	public static class ParametersOut implements IServiceParametersOut {
		/**
		 * The runnable sets this before calling the listener; on failures it holds a placeholder
		 * whose message text is "ERROR".
		 */
		private SimplifiedMessage message = null;
		public SimplifiedMessage getMessage() {
			return message;
		}
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
		/**
		 * Gson target for the reply. The getResponse, getMessageCode and getMessage calls made by
		 * the runnable are inherited from Bean, and the fields below are filled from JSON keys
		 * with the same names.
		 */
		public static class SimplifiedMessage extends Bean {
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * Gson fills this from the reply's data key.
			 */
			private TrackingInfo data = null;
			private String ticket = null;
			private Paging paging = null;
			public SimplifiedMessage() { }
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
			public TrackingInfo getData() {
				return data;
			}
			public void setData(TrackingInfo data) {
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
