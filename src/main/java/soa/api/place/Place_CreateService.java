/*
 * Client for the remote operation soa.api.place.create: callers fill a ParametersIn through its
 * chained setters and call execute, which gets a Service from the factory and hands it the
 * parameters and a listener. Service wraps the call in a ConnectionRunnable and runs it on a new
 * single-thread executor when the listener is an AsyncCallbackListener, or on the caller's thread
 * otherwise. The runnable posts the non-null fields as form parameters and parses the JSON reply
 * into a SimplifiedMessage held by a ParametersOut. It then calls the listener's onError,
 * onWarning or onSuccess according to the reply's response value. On message code 1006 with a
 * token present, it logs in again by the auth's user type and repeats the request once.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;

/**
 * SOA Service implementation for: soa.api.place.create
 */
public interface Place_CreateService {
	/**
	 * Static entry points that build the service and its input holder through the platform
	 * factories, each time by setting the implementation class name and then calling create.
	 */
	public static class NewInstance {
		/**
		 * Builds a fresh Service only to ask it for an input holder; the cast holds because
		 * getParemetersInInstance configures its factory with ParametersIn.
		 */
		public static ParametersIn getInputData() {
		    return (ParametersIn)getInstance().getParemetersInInstance();
		}
		
		/**
		 * The class name must be set before create, because create builds whichever class was last
		 * named on this factory instance.
		 */
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
	        srvFact.setImplementationClassName(Service.class.getName());
	        
	        return srvFact.create();
		}
		
		public static class Service implements IService {
			/**
			 * Threading depends only on the listener's type, not on the async flag in the
			 * parameters. With an AsyncCallbackListener a new one-thread pool is made per call,
			 * and shutdown right after submit still lets the queued task run, so the caller
			 * returns at once. Otherwise execute blocks until the listener has been called.
			 */
			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
		        try {
			        ConnectionRunnable runnable =  new ConnectionRunnable(auth, p_mapIn, listener);
			        if (listener instanceof AsyncCallbackListener) {
			        	ExecutorService executor = Executors.newFixedThreadPool(1);
			        	executor.submit(runnable);
			        	executor.shutdown();
			        } else {
			        	runnable.execute();
			        }
		        } catch (Exception e) {
		        	// Catches what escapes synchronously, such as a failure to submit or an
		        	// exception from the inline execute, and reports it as code "-1".
		        	listener.onError(new com.pelmerex.Error("-1", "Connection error"));
		        }
			}
	
			/**
			 * Same factory pattern as getInstance, naming ParametersIn so the caller can cast the
			 * result.
			 */
			@Override
			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
		        srvFact.setImplementationClassName(ParametersIn.class.getName());
		        return srvFact.create();
			}
		
			/**
			 * Same pattern, naming ParametersOut; execute builds its own output holder the same
			 * way.
			 */
			@Override
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
		        srvFact.setImplementationClassName(ParametersOut.class.getName());
		        return srvFact.create();
			}
		
			/**
			 * Holds the three arguments of one call, so the same request logic can run either
			 * inline through execute or on an executor through run.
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
				 * On the executor thread, any exception leaving execute is dropped here, so async
				 * callers learn the outcome only through listener calls made inside execute.
				 */
				@Override
				public void run() {
					try {
						execute();
					} catch (Exception e) {}
				}
				
				/**
				 * Each call builds a new ParametersOut, fills it with the parsed reply and passes
				 * that same object to onWarning or onSuccess.
				 */
				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
			        factOut.setImplementationClassName(ParametersOut.class.getName());
			        IServiceParametersOut res = factOut.create();
			        InputStream source = null;
			        try {
				        // The endpoint is the auth base URL, then "json/exec/", the api name and
				        // the operation name; for a base "B/" and api "A" this gives
				        // "B/json/exec/A/soa.api.place.create".
				        String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.place.create";
				        		
				        /**
				         * Start building posting info
				         */
				        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						// Parameters are collected only when the input and its name list are
						// non-null. The casts assume the concrete ParametersIn type; any other
						// type throws ClassCastException, which the outer catch reports as code
						// "-1".
						if (p_mapIn != null) {
							String[] aParameterNames = p_mapIn.getParametersNames();
							if (aParameterNames != null) {
								// Each field is sent under its name without the "i_" prefix, and
								// only if non-null. The fields are declared String, so the class
								// check passes for every non-null value, and an empty string is
								// still sent.
								if (((ParametersIn) p_mapIn).getExtra() != null && ((ParametersIn) p_mapIn).getExtra().getClass().getName().equals("java.lang.String")) {
				        			params.add(new BasicNameValuePair("extra", ((ParametersIn) p_mapIn).getExtra().toString()));
								}
								if (((ParametersIn) p_mapIn).getLongitude() != null && ((ParametersIn) p_mapIn).getLongitude().getClass().getName().equals("java.lang.String")) {
				        			params.add(new BasicNameValuePair("longitude", ((ParametersIn) p_mapIn).getLongitude().toString()));
								}
								if (((ParametersIn) p_mapIn).getDescription() != null && ((ParametersIn) p_mapIn).getDescription().getClass().getName().equals("java.lang.String")) {
				        			params.add(new BasicNameValuePair("description", ((ParametersIn) p_mapIn).getDescription().toString()));
								}
								if (((ParametersIn) p_mapIn).getLayerId() != null && ((ParametersIn) p_mapIn).getLayerId().getClass().getName().equals("java.lang.String")) {
				        			params.add(new BasicNameValuePair("layerId", ((ParametersIn) p_mapIn).getLayerId().toString()));
								}
								if (((ParametersIn) p_mapIn).getKey() != null && ((ParametersIn) p_mapIn).getKey().getClass().getName().equals("java.lang.String")) {
				        			params.add(new BasicNameValuePair("key", ((ParametersIn) p_mapIn).getKey().toString()));
								}
								if (((ParametersIn) p_mapIn).getUrl() != null && ((ParametersIn) p_mapIn).getUrl().getClass().getName().equals("java.lang.String")) {
				        			params.add(new BasicNameValuePair("url", ((ParametersIn) p_mapIn).getUrl().toString()));
								}
								if (((ParametersIn) p_mapIn).getLatitude() != null && ((ParametersIn) p_mapIn).getLatitude().getClass().getName().equals("java.lang.String")) {
				        			params.add(new BasicNameValuePair("latitude", ((ParametersIn) p_mapIn).getLatitude().toString()));
								}
								if (((ParametersIn) p_mapIn).getEvents() != null && ((ParametersIn) p_mapIn).getEvents().getClass().getName().equals("java.lang.String")) {
				        			params.add(new BasicNameValuePair("events", ((ParametersIn) p_mapIn).getEvents().toString()));
								}
								if (((ParametersIn) p_mapIn).getName() != null && ((ParametersIn) p_mapIn).getName().getClass().getName().equals("java.lang.String")) {
				        			params.add(new BasicNameValuePair("name", ((ParametersIn) p_mapIn).getName().toString()));
								}
								if (((ParametersIn) p_mapIn).getRadius() != null && ((ParametersIn) p_mapIn).getRadius().getClass().getName().equals("java.lang.String")) {
				        			params.add(new BasicNameValuePair("radius", ((ParametersIn) p_mapIn).getRadius().toString()));
								}
							}
						}
				        // One Gson instance parses both the first reply and the retry reply into
				        // SimplifiedMessage by field name.
				        Gson gson = new Gson();
				        
				        /**
				         * Send the request
				         */
				        source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
				        // A null stream skips parsing and goes to the branch that reports a
				        // synthesized error.
				        if (source != null) {
					        try {
						        // The whole body is read into a string first. A parse failure, or
						        // a null result when dereferenced, lands in the catch below and
						        // becomes a synthesized error.
						        ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
						        ((ParametersOut) res).setMessage(response);
						        
						        /**
						         * Analyze the response
						         */
							    if("ERROR".equals(response.getResponse())) {
							    	// Code 1006: log in again with the same user type and retry
							    	if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
					    	    		// Chooses the login call that matches how this auth was
					    	    		// set up; an unknown user type skips login, and the retry
					    	    		// still runs with the current token.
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
							        	// The retry sends the same params and settings again, now
							        	// with whatever token the login call left on auth. Its
							        	// outcome replaces the first response on res. If this
							        	// stream is null, an error is reported to the listener.
							        	try {
							        		// The first stream is closed before source is
							        		// reassigned, since the finally blocks only close
							        		// whatever source points to last.
							        		source.close();
							        	} catch (Exception e_3) {}
							        	// The retry reply is handled in full here; a second 1006
							        	// is not retried again but goes to onError, so there is at
							        	// most one retry per execute.
							        	source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled() , p_mapIn.getTimeZone(), params);
								        if (source != null) {
									        try {
										        response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
										        ((ParametersOut) res).setMessage(response);
									        	
									        	// Same three-way dispatch as for the first reply; a
									        	// response value outside ERROR, WARNING and OK calls
									        	// no listener method.
									        	if ("ERROR".equals(response.getResponse())) {
											        listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
									        	} else if ("WARNING".equals(response.getResponse())) {
											        listener.onWarning(res);
									        	} else if ("OK".equals(response.getResponse())) {
											        listener.onSuccess(res);
									        	}
									        } catch (Exception e_1) {
										        e_1.printStackTrace();
										        // On a read or parse failure, res gets a stub
										        // message so holders of res still see a message
										        // object before onError is called with its code and
										        // text.
										        ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
										        sm.setMessage("ERROR");
										        ((ParametersOut) res).setMessage(sm);
										        listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
								        	} finally {
								        		// This closes the retry stream, and the outer
								        		// finally then calls close on the same stream again;
								        		// that second call's exceptions are ignored.
								        		try {
								        			source.close();
								        		} catch (Exception e_2) {}
								        	}
								        } else {
									        // A null retry stream is reported the same way as a
									        // null first stream.
									        ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
									        sm.setMessage("ERROR");
									        ((ParametersOut) res).setMessage(sm);
									        listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
								        }
							    	} else {
								        // Any ERROR whose code is not 1006, or that arrives with
								        // no token, goes straight to the listener without a new
								        // login.
								        listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
							    	}
							    } else if ("WARNING".equals(response.getResponse())) {
							        listener.onWarning(res);
							    } else if ("OK".equals(response.getResponse())) {
							        // As in the retry path, an unrecognised response value leaves
							        // the listener uncalled, though res already holds the parsed
							        // message.
							        listener.onSuccess(res);
							    }
					        } catch (Exception e) {
						        // The stack trace is printed and a stub message put on res, so the
						        // listener always gets an onError here even when the reply could
						        // not be read.
						        e.printStackTrace();
						        ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						        sm.setMessage("ERROR");
						        ((ParametersOut) res).setMessage(sm);
						        listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
				        	}
				        } else {
					        ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
					        sm.setMessage("ERROR");
					        ((ParametersOut) res).setMessage(sm);
					        listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
				        }
			        } catch (Exception e_0) {
			        	// Covers failures outside the reply handling, such as building the URL or
			        	// parameters or opening the stream, all reported as code "-1".
			        	listener.onError(new com.pelmerex.Error("-1", "Connection error"));
			        } finally {
			        	// Runs on every path, closing the last stream opened; a null source means
			        	// no request produced a stream.
			        	try {
			        		if (source != null)
			        			source.close();
			        	} catch (Exception ex) {}
			        }
		        }
		    }
		}
	}

	/**
	 * Input holder for one request: ten string fields set through chained setters, plus the async
	 * flag, cron schedule and time zone passed to the request call.
	 */
	public static class ParametersIn implements IServiceParametersIn {
		/**
		 * Maps each field name, with its "i_" prefix, to its type name; built once when the class
		 * loads.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static {
			m_hmTypes = new HashMap<String, String>();
			
			m_hmTypes.put("i_extra", "java.lang.String");
			m_hmTypes.put("i_longitude", "java.lang.String");
			m_hmTypes.put("i_description", "java.lang.String");
			m_hmTypes.put("i_layerId", "java.lang.String");
			m_hmTypes.put("i_key", "java.lang.String");
			m_hmTypes.put("i_url", "java.lang.String");
			m_hmTypes.put("i_latitude", "java.lang.String");
			m_hmTypes.put("i_events", "java.lang.String");
			m_hmTypes.put("i_name", "java.lang.String");
			m_hmTypes.put("i_radius", "java.lang.String");
		}
		
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		private String i_extra = null;
		private String i_longitude = null;
		private String i_description = null;
		private String i_layerId = null;
		private String i_key = null;
		private String i_url = null;
		private String i_latitude = null;
		private String i_events = null;
		private String i_name = null;
		private String i_radius = null;
		
		/**
		 * Shortcut that builds a new Service and runs it with this holder, so threading follows
		 * the listener's type as in Service.execute.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		}
		
		@Override
		public String getParameterType(String parameter) {
			// Returns null for any name not in the map, including names given without the "i_"
			// prefix.
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}
		
		@Override
		public String[] getParametersNames() {
			// A new array is built per call; position i here matches position i of
			// getParametersTypes.
			String[] aStrRes = new String[] {"i_extra","i_longitude","i_description","i_layerId","i_key","i_url","i_latitude","i_events","i_name","i_radius"};
			return aStrRes;
		}
		
		@Override
		public String[] getParametersTypes() {
			String[] aStrRes = new String[] {"java.lang.String","java.lang.String","java.lang.String","java.lang.String","java.lang.String","java.lang.String","java.lang.String","java.lang.String","java.lang.String","java.lang.String"};
			return aStrRes;
		}
		
		/**
		 * Sets only the flag passed to the request utility; it does not move the call off the
		 * caller's thread.
		 */
		public ParametersIn withAsynchronousExecution() {
			isAsync = true;
			return this;
		}
		
		/**
		 * The cron pattern is stored and passed on unchecked; null means no schedule is sent.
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

		public String getExtra() {
			return i_extra;
		}

		public ParametersIn setExtra(String p_i_extra) {
			i_extra = p_i_extra;
			return this;
		}

		public String getLongitude() {
			return i_longitude;
		}

		public ParametersIn setLongitude(String p_i_longitude) {
			i_longitude = p_i_longitude;
			return this;
		}

		public String getDescription() {
			return i_description;
		}

		public ParametersIn setDescription(String p_i_description) {
			i_description = p_i_description;
			return this;
		}

		public String getLayerId() {
			return i_layerId;
		}

		public ParametersIn setLayerId(String p_i_layerId) {
			i_layerId = p_i_layerId;
			return this;
		}

		public String getKey() {
			return i_key;
		}

		public ParametersIn setKey(String p_i_key) {
			i_key = p_i_key;
			return this;
		}

		public String getUrl() {
			return i_url;
		}

		public ParametersIn setUrl(String p_i_url) {
			i_url = p_i_url;
			return this;
		}

		public String getLatitude() {
			return i_latitude;
		}

		public ParametersIn setLatitude(String p_i_latitude) {
			i_latitude = p_i_latitude;
			return this;
		}

		public String getEvents() {
			return i_events;
		}

		public ParametersIn setEvents(String p_i_events) {
			i_events = p_i_events;
			return this;
		}

		public String getName() {
			return i_name;
		}

		public ParametersIn setName(String p_i_name) {
			i_name = p_i_name;
			return this;
		}

		public String getRadius() {
			return i_radius;
		}

		public ParametersIn setRadius(String p_i_radius) {
			i_radius = p_i_radius;
			return this;
		}
	}
	
	/**
	 * Result holder given to the listener on success or warning; its message is set in every path
	 * that parses a reply or synthesizes an error.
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
	     * Target type for Gson. The response, message code and message read in execute are not
	     * declared here and are inherited from Bean.
	     */
	    public static class SimplifiedMessage extends Bean {
	 	   private String type = null;
	 	   private Authenticate authenticate = null;
	 	   /**
	 	    * The place returned by the create call, filled by Gson from the reply's data field.
	 	    */
	 	   private Place data = null;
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
	 	   public Place getData() {
	 	      return data;
	 	   }
	 	   public void setData(Place data) {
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
	 	   public void setPaging(Paging value) {
	 	      this.paging = value;
	 	   }
		}
	}
}
