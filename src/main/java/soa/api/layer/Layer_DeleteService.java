/*
 * Sends one delete request for a resource identified by id and reports the parsed JSON reply to a
 * callback listener. A caller fills a ParametersIn (resource id plus optional async, cron schedule
 * and time zone), then calls its execute, which obtains a Service through the factories in
 * NewInstance. Service wraps the call in a ConnectionRunnable and runs it either on a one-off
 * worker thread or on the caller's thread, depending on the listener type. The runnable builds the
 * URL, posts, parses the reply into ParametersOut.SimplifiedMessage and calls onSuccess, onWarning
 * or onError. On an expired-token error it logs in again once and repeats the request.
 */
package soa.api.layer;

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

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.common.services.ResourceId;

/**
 * Groups the input bean, output bean and service implementation for the delete operation so that
 * callers reach all three through one type.
 */
public interface Layer_DeleteService {

	/**
	 * Parameters In.
	 *
	 */
    public static class ParametersIn implements IServiceParametersIn {

    	/**
    	 * Maps each accepted parameter name to the fully qualified name of its Java type; it is
    	 * filled once when the class loads and is only read afterwards.
    	 */
    	private static HashMap<String, String> m_hmTypes = null;
        static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_resourceId", "java.lang.String");
		};

		/**
		 * Execution options forwarded unchanged to the HTTP utility on every request; null
		 * schedule and time zone are passed through as null.
		 */
		private boolean isAsync = false;
		private String scheduled= null;
		private String timezone = null;

		/**
		 * Appended as the last URL path segment when non-null; when null the request goes to the
		 * bare operation URL.
		 */
		private String i_resourceId = null;

		/**
		 * Execute.
		 *
		 * @param auth the auth
		 * @param listener the listener
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			// Creates a fresh Service through the factory and passes this object as its input, so
			// the values set on this bean must be in place before the call.
			NewInstance.getInstance().execute(auth, this, listener);
		}

        /**
         * Gets the parameter type.
         *
         * @param parameter the parameter
         * @return the parameter type
         */
        public String getParameterType(String parameter) {
            // Returns null for any name not in the type map, for example any name other than
            // "i_resourceId".
            String strRes = null;
            if (m_hmTypes != null) {
            	strRes = m_hmTypes.get(parameter);
            }
            return strRes;
        }

        /**
         * Gets the parameters names.
         *
         * @return the parameters names
         */
        public String[] getParametersNames() {

            // Must stay index-aligned with getParametersTypes: element 0 here has its type at
            // element 0 there.
            String[] aStrRes = {"i_resourceId"};

            return aStrRes;
        }

        /**
         * Gets the parameters types.
         *
         * @return the parameters types
         */
        public String[] getParametersTypes() {

            String[] aStrRes = {"java.lang.String"};

            return aStrRes;
        }

        /**
         * Enables asynchronous execution.
         *
         * @return the parameters in
         */
        public ParametersIn withAsynchronousExecution() {
        	// Returns this so the option setters can be chained, for example
        	// setResourceId("42").withAsynchronousExecution().
        	isAsync = true;

            return this;
        }

        /**
         * With schedule cron.
         *
         * @param cronPattern the cron pattern
         * @return the parameters in
         */
        public ParametersIn withScheduleCron(String cronPattern) {
        	// The pattern is stored without validation and only forwarded with the request.
        	this.scheduled = cronPattern;

            return this;
        }

        /**
         * With time zone.
         *
         * @param timezone the timezone
         * @return the parameters in
         */
        public ParametersIn withTimeZone(String timezone) {
        	this.timezone = timezone;

            return this;
        }

		/**
		 * Checks if is async.
		 *
		 * @return true, if is async
		 */
		public boolean isAsync() {
			return isAsync;
		}

		/**
		 * Gets the scheduled.
		 *
		 * @return the scheduled
		 */
		public String getScheduled() {
			return scheduled;
		}

		/**
		 * Gets the time zone.
		 *
		 * @return the time zone
		 */
		public String getTimeZone() {
			return timezone;
		}

        /**
         * Gets the resource id.
         *
         * @return the resource id
         */
        public String getResourceId() {
            return i_resourceId;
        }

        /**
         * Sets the resource id.
         *
         * @param p_i_resourceId the new resource id
         * @return the parameters in
         */
        public ParametersIn setResourceId(String p_i_resourceId) {
            // Returns this for chaining like the with* setters.
            i_resourceId = p_i_resourceId;

            return this;
        }
    }

    /**
     * ParametersOut.
     *
     */
     public static class ParametersOut implements IServiceParametersOut {

    	/**
    	 * Stays null until the runnable has parsed a reply or built an error message.
    	 */
    	private SimplifiedMessage message = null;

    	/**
    	 * Gets the message.
    	 *
    	 * @return the message
    	 */
    	public SimplifiedMessage getMessage() {
			return message;
		}

		/**
		 * Sets the message.
		 *
		 * @param message the new message
		 */
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Gson fills these fields from the reply by matching JSON keys to field names; keys with
		 * no matching field are ignored.
		 */
		public static class SimplifiedMessage extends Bean {

			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * List of resource ids carried in the reply's data element.
			 */
			private List<ResourceId> data = null;
			private String ticket = null;
			private Paging paging = null;

			/**
			 * Gets the type.
			 *
			 * @return the type
			 */
			public String getType() {
				return type;
			}
			/**
			 * Sets the type.
			 *
			 * @param type the new type
			 */
			public void setType(String type) {
				this.type = type;
			}

			/**
			 * Gets the authenticate.
			 *
			 * @return the authenticate
			 */
			public Authenticate getAuthenticate() {
				return authenticate;
			}
			/**
			 * Sets the authenticate.
			 *
			 * @param authenticate the new authenticate
			 */
			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}

			/**
			 * Gets the data.
			 *
			 * @return the data
			 */
			public List<ResourceId> getData() {
				return data;
			}
			/**
			 * Sets the data.
			 *
			 * @param data the new data
			 */
			public void setData(List<ResourceId> data) {
				this.data = data;
			}

			/**
			 * Gets the ticket.
			 *
			 * @return the ticket
			 */
			public String getTicket() {
				return ticket;
			}
			/**
			 * Sets the ticket.
			 *
			 * @param ticket the new ticket
			 */
			public void setTicket(String ticket) {
				this.ticket = ticket;
			}

			/**
			 * Gets the paging.
			 *
			 * @return the paging
			 */
			public Paging getPaging() {
				return paging;
			}
			/**
			 * Sets the paging.
			 *
			 * @param paging the new paging
			 */
			public void setPaging(Paging paging) {
				this.paging = paging;
			}
    	}
     }

     /**
      * The Class NewInstance.
      */

     public static class NewInstance {

 		/**
		 * Gets the instance.
		 *
		 * @return the instance
		 */
 		public static IService getInstance() {
 			// The implementation class name is set on the factory before create so that the
 			// factory builds this delete Service.
 			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
 			srvFact.setImplementationClassName(Service.class.getName());

 			return srvFact.create();
 		}

 		/**
		 * Gets the input data.
		 *
		 * @return the input data
		 */
 		public static ParametersIn getInputData() {
 			// The cast holds because Service.getParemetersInInstance configures its factory with
 			// ParametersIn.
 			return (ParametersIn)getInstance().getParemetersInInstance();
 		}

         /**
          * DeleteService.
          *
          */
         public static class Service implements IService {

            public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {

                try {
                	// Built first so that both the threaded and the direct path run the same
                	// request logic.
                	ConnectionRunnable runnable = this.new ConnectionRunnable(auth, p_mapIn, listener);

                	// Only an AsyncCallbackListener gets a background thread; any other listener
                	// blocks the caller until the reply has been handled.
                	if (listener instanceof AsyncCallbackListener) {
	                	// A single-thread pool is made per call; shutdown right after submit lets
	                	// the queued task finish and then lets the thread end.
	                	ExecutorService es = Executors.newFixedThreadPool(1);
	                	es.submit(runnable);
						es.shutdown();
                	}
                	else {
                		// Exceptions thrown here reach the catch below, unlike on the threaded
                		// path where run discards them.
                		runnable.execute();
                	}
                }
                catch (Exception e) {
    				// Reports every failure caught here with the fixed code "-1", whatever the
    				// cause.
    				listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                }
            }

            @Override
            public IServiceParametersIn getParemetersInInstance() {
                // Same pattern as getInstance: set the class name, then create, so the result is a
                // ParametersIn.
                IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
                srvFact.setImplementationClassName(ParametersIn.class.getName());

                return srvFact.create();
            }

            @Override
            public IServiceParametersOut getParemetersOutInstance() {
                // Builds an empty ParametersOut the same way; the runnable uses this factory
                // directly rather than calling this method.
                IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                srvFact.setImplementationClassName(ParametersOut.class.getName());

                return srvFact.create();
            }

        	/**
        	 * ConnectionRunnable.
        	 *
        	 */
            public class ConnectionRunnable implements Runnable {

            	/**
            	 * Captured at construction so the request can run later on another thread with the
            	 * same inputs.
            	 */
            	private GeoQAuthenticate auth = null;
            	private IServiceParametersIn p_mapIn = null;
            	private ICallbackListener listener = null;

            	/**
                 * Instantiates a new connection runnable.
                 *
                 * @param auth the auth
                 * @param p_mapIn the p map in
                 * @param listener the listener
                 */
                public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
                    this.auth = auth;
                    this.p_mapIn = p_mapIn;
                    this.listener = listener;
                }

                @Override
                public void run() {

                    // Any exception escaping execute on the worker thread ends here without
                    // reaching the listener.
                    try {

    					execute();
                    }
                    catch (Exception e) {
                    }
                }

                /**
                 * Execute.
                 *
                 * @throws Exception the exception
                 */
                public void execute() throws Exception {

					// The output bean is created outside the try below, so a failure here is not
					// turned into a listener error.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					ParametersOut res = (ParametersOut)factOut.create();

                	InputStream source = null;

                	try {
                        // With URL "base/", API "v1" and resource id "42", the final URL is
                        // "base/json/exec/v1/soa.api.layer.delete/42"; a null base URL becomes the
                        // text "null".
                        String url = new StringBuilder(String.valueOf(auth.getURL())).append("json/exec/").append(auth.getApi()).append("/").append("soa.api.layer.delete").toString();

                        // Nothing is added to this list; the resource id travels only in the URL
                        // path.
                        List<NameValuePair> aParams = new ArrayList<NameValuePair>();

                        if (p_mapIn != null) {
	    	                String[] aNames = p_mapIn.getParametersNames();

	    	                if (aNames != null) {

	    	                	// The cast assumes the input is this service's ParametersIn;
	    	                	// another implementation would throw ClassCastException and be
	    	                	// reported as a connection error.
	    	                	if (((ParametersIn)p_mapIn).getResourceId() != null) {
	    	                		url = new StringBuilder(url).append("/").append(((ParametersIn)p_mapIn).getResourceId().toString()).toString();
	    	                	}
	    	                }
                        }

                        Gson gson = new Gson();

                        // A null stream means no reply was obtained and leads to the locally built
                        // error message further down.
                        source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), aParams);
                        if (source != null) {
                            try {
                            	// The whole stream is read into a string and parsed before any
                            	// listener call, so a parse error is reported as a generic error
                            	// rather than a partial result.
                            	ParametersOut.SimplifiedMessage sm = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
    	                    	res.setMessage(sm);

    	                    	// Code "1006" inside an ERROR reply is treated as an expired token
    	                    	// and is the only case that triggers a new login.
    	                    	if ("ERROR".equals(sm.getResponse())) {
    	                    		if ("1006".equals(sm.getMessageCode())) { // expired token
    	                    			// A null token skips the re-login, so a request made
    	                    			// without a token reports the error instead of logging in.
    	                    			if (auth.getToken() != null) { // prevent loop
    		                    			// A user type matching none of these cases logs in
    		                    			// nobody, yet the request is still repeated with
    		                    			// whatever token auth then holds.
    		                    			switch(auth.getUserType()) { // try to log in again
    		                    			case GeoQAuthenticate.APPLICATION_USER_AUTH:
    		                    				auth.getLogin().loginAsApplication();
    		                    				break;
    		                    			case GeoQAuthenticate.REGISTERED_USER_AUTH:
    		                    				auth.getLogin().loginAsUser();
    		                    				break;
    		                    			case GeoQAuthenticate.ANONYMOUS_AUTH:
    		                    				auth.getLogin().loginAsAnonymous();
    		                    				break;
    		                    			case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
    		                    				auth.getLogin().loginAsDevice();
    		                    				break;
    		                    			}

    		                    			// retry executing
    		                            	try {
    		                            		// The first reply stream is closed before the
    		                            		// variable is reused for the retry stream; a close
    		                            		// failure is ignored.
    		                            		source.close();
    		                            	}
    		                            	catch (Exception e) {
    		                            	}
    		                            	// The retry is issued with retrieveGetStream and the
    		                            	// same URL and options; the method returns after it,
    		                            	// so at most one retry happens, and an ERROR on the
    		                            	// retry goes straight to onError.
    		                            	source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), aParams);
    		                            	if (source != null) {
    		                            		try {
    			                                	sm = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
    			        	                    	res.setMessage(sm);
    			        	                    	// Same dispatch as for the first reply, but an
    			        	                    	// expired-token code here does not start another
    			        	                    	// login.
    			        	                    	if ("ERROR".equals(sm.getResponse())) {
    			        	                    		listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
    			        	                    	}
    			        	                    	else if ("WARNING".equals(sm.getResponse())) {
    			        	                    		listener.onWarning(res);
    			        	                    	}
    			        	                    	else if ("OK".equals(sm.getResponse())) {
    			        	                    		listener.onSuccess(res);
    			        	                    	}
    		                            		}
    		                            		catch (Exception e) {
    		                            			e.printStackTrace();
    		                            			// A parse failure on the retry is turned into a
    		                            			// message whose text is "ERROR" so the listener
    		                            			// still gets exactly one onError.
    		                            			sm = new ParametersOut.SimplifiedMessage();
    		                            	        sm.setMessage("ERROR");
    		                                	    res.setMessage(sm);
    		                                	    listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
    		                            		}
    		                            		finally {
    		                            			try {
    		                            				source.close();
    		                            			}
    		                            			catch(Exception e) {
    		                            			}
    		                            		}
    		                            	}
    		                            	else {
    		                            		sm = new ParametersOut.SimplifiedMessage();
    		                            		sm.setMessage("ERROR");
    		                            		res.setMessage(sm);
    		                            		listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
    		                            	}

    		                            	// done by relogging.
    		                            	return;
    	                    			}
    	                    		}

	                    			// Reached for any ERROR reply that did not go through the
	                    			// re-login branch, including code "1006" when no token was
	                    			// set.
	                    			listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
	                    		}
	                    		else if ("WARNING".equals(sm.getResponse())) {
	                    			listener.onWarning(res);
	                    		}
	                    		else if ("OK".equals(sm.getResponse())) {
	                    			// A response value other than ERROR, WARNING or OK calls no
	                    			// listener method, though res still holds the parsed message.
	                    			listener.onSuccess(res);
	                    		}
                            }
                        	catch (Exception e) {
                        		// Reading or parsing failed; a replacement message is built so res
                        		// never keeps a null message on this path.
                        		e.printStackTrace();
                            	ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                sm.setMessage("ERROR");
                        	    res.setMessage(sm);
                        	    listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                        	}
                        	finally {
                            	try {
                            		// The stream may be closed a second time by the outer finally;
                            		// errors from either close are ignored.
                            		source.close();
        						} catch (Exception e) {
        						}
                            }
                        }
                        else {
                        	// No reply stream at all is reported as an error built locally, not as
                        	// a connection error.
                        	ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            sm.setMessage("ERROR");
                    	    res.setMessage(sm);
                    	    listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                        }
                    }
                    catch (Exception e) {
        				// Covers failures while building the URL or opening the stream, including
        				// those thrown by the re-login calls.
        				listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                    }
                	finally {
                    	// Closes the stream on every exit path; source may already be closed or
                    	// may be the retry stream.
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
}
