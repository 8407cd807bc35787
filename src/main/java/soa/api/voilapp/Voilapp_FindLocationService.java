/*
 * Client for a remote find-location call: ParametersIn collects a location and country code plus
 * asynchronous, cron-schedule and time-zone options, and its execute hands itself to a Service
 * built by NewInstance. The Service turns the filled fields into query pairs, issues a GET through
 * Utility, parses the JSON reply with Gson into a SimplifiedMessage stored in a ParametersOut, and
 * reports through the listener's onSuccess, onWarning or onError. With an AsyncCallbackListener
 * the work runs on a one-thread executor; otherwise it runs on the caller's thread. An ERROR reply
 * with code "1006" while a token is held triggers a fresh login by user type and one retry.
 */
package soa.api.voilapp;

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
import soa.api.place.Place;

/**
 * The interface for the find-location service.
 */
public interface Voilapp_FindLocationService {
       /**
    * The CALLER Class.
    */
    class NewInstance {

        /**
         * Gets the input data.
         * 
         * @return The class to be load with parameters
         */
        public static ParametersIn getInputData() {
            // Builds a new Service and asks it for an empty ParametersIn; the cast holds because
            // getParemetersInInstance sets its factory to ParametersIn's class name. The caller
            // then fills it with setLocation and setCountryCode and calls execute.
            return (ParametersIn) Voilapp_FindLocationService.NewInstance.getInstance().getParemetersInInstance();
        }

        /**
         * Creates the service instance.
         * 
         * @return the service instance
         */
        public static IService getInstance() {
    		// create is called only after the implementation class name is set to Service, so each
    		// call yields a new instance of the nested Service below.
    		IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
            srvFact.setImplementationClassName(Service.class.getName());
            return srvFact.create();
        }

        public static class Service implements IService {
            /**
             * Execute.
             *
             * @param p_mapIn the in param
             * @param listener the callback listener
             */
            public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
                try{
                    ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
                    // Each asynchronous call gets its own single-thread pool; calling shutdown
                    // right after submit still lets the queued task finish, and it leaves nothing
                    // to shut down later. Synchronous listeners run execute inline, so its
                    // exceptions reach the catch below.
                    if (listener instanceof AsyncCallbackListener) {
                        ExecutorService executor = Executors.newFixedThreadPool(1);
                        executor.submit(runnable);
                        executor.shutdown(); //No more threads to be created
                    } else {
                        runnable.execute();
                    }
                } catch (Exception ex) {
                    // Reached for failures on the inline path or while submitting the task;
                    // exceptions inside the pooled task are caught in run instead and never get
                    // here.
                    listener.onError(new Error("-1", "Connection error"));
                }
            }

            /**
             * Keeps the three call arguments so the same request logic can run either on the pool
             * thread through run or inline through execute.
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
                 * Runnable.run cannot throw checked exceptions, so it wraps execute; anything
                 * execute throws on the pool thread ends in this catch and is not passed to the
                 * listener.
                 */
                public void run() {
                    try {
                        execute();
                    } catch (Exception ex) {
                    }
                }

                /**
                 * A new ParametersOut is made for every call and is the object handed to onSuccess
                 * and onWarning; its message is replaced each time a reply is parsed or an error
                 * message is built.
                 */
                public void execute() throws Exception {
                    IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                    factOut.setImplementationClassName(ParametersOut.class.getName());
                    IServiceParametersOut res = factOut.create();
                    
                    InputStream source = null;
                    try{
                    	// With a base URL B and api name A this yields B + "json/exec/" + A +
                    	// "/soa.api.voilapp.find-location"; the same url and query pairs are
                    	// reused for the retry.
                    	String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.voilapp.find-location";
                        // load urlParameters
                        ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
                        
                        // ParametersIn returns a fixed two-name array, so this block runs for it;
                        // the casts assume p_mapIn is a ParametersIn, and a ClassCastException
                        // here lands in the outer catch as a "-1" connection error.
                        String[] aParameterNames = p_mapIn.getParametersNames();
                        if (aParameterNames != null) {
                        			             
				            // Null fields are left out of the query: with location set to "X" and
				            // country code null, urlParameters holds the single pair location=X.
				            if (((ParametersIn)p_mapIn).getLocation() != null && ((ParametersIn)p_mapIn).getLocation().getClass().getName().equals("java.lang.String")) {
				            
				            	urlParameters.add(new BasicNameValuePair("location", ((ParametersIn)p_mapIn).getLocation().toString()));
				            }
				            if (((ParametersIn)p_mapIn).getCountryCode() != null && ((ParametersIn)p_mapIn).getCountryCode().getClass().getName().equals("java.lang.String")) {
				            
				            	urlParameters.add(new BasicNameValuePair("countryCode", ((ParametersIn)p_mapIn).getCountryCode().toString()));
				            }

            		}
            		  /// Create Google Gson object
            		  Gson gson = new Gson();
            		    
					  // Call the service
            	      source = Utility.getInstance().retrieveGetStream(url, auth.getToken(),
                      p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), urlParameters);
            		    	 
                      // A null stream skips parsing and goes to the else branch, which reports an
                      // ERROR message to the listener.
                      if (source != null) {
	                    // Convert response stream to string
	            		try {
	            			// Convert stream to string and convert to object
	            			ParametersOut.SimplifiedMessage rdto = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);

	            			// Load message object
	            			((ParametersOut)res).setMessage(rdto);
	            			// This inner try covers dispatch and the re-login retry, while the
	            			// enclosing one covers reading and parsing the first reply; both build
	            			// an ERROR message, store it in res and call onError.
	            			try {
	            				// Process the message
	                			if ("ERROR".equals(rdto.getResponse())) {
	                				// Check for invalid token
	                				if ("1006".equals(rdto.getMessageCode()) && auth.getToken() != null) {
	        		                    // Check user type
	        		                    switch (auth.getUserType()) {
	        		                    	// The login method is chosen by the user type; a type
	        		                    	// matching no case logs in again with no method, but
	        		                    	// the retry below still runs with the current token.
	        		                    	case GeoQAuthenticate.APPLICATION_USER_AUTH :
	        		                    		auth.getLogin().loginAsApplication();
	        		                    		break;
	        		                    	case GeoQAuthenticate.REGISTERED_USER_AUTH :
	        		                    		auth.getLogin().loginAsUser();
	        		                    		break;
	        		                    	case GeoQAuthenticate.REGISTERED_MOBILE_AUTH :
	        		                    		auth.getLogin().loginAsDevice();
	        		                    		break;
	        		                    	case GeoQAuthenticate.ANONYMOUS_AUTH :
	        		                    		auth.getLogin().loginAsAnonymous();
	        		                    		break;
	        		                    } // switch
	                    		
	        		                    // Retry service
        			                    try{source.close();} catch (Exception ex){};
        			                    // The first stream is closed before the reference is
        			                    // replaced, so finally closes only this second one;
        			                    // auth.getToken() is read again so the retry uses the
        			                    // token set by the login above.
        			                    source = Utility.getInstance().retrieveGetStream(url, auth.getToken(),
        			                      p_mapIn.isAsync(), 
        			                      p_mapIn.getScheduled(), 
        			                      p_mapIn.getTimeZone(), 
        			                      urlParameters);
        			
        			                    // The retry reply is dispatched once with the same ERROR,
        			                    // WARNING and OK rules; a second "1006" is reported
        			                    // through onError and does not lead to another retry.
        			                    if (source != null) {
        						                    // Convert stream to string and convert to object
        			                    	   rdto = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
        							
		        							// Load message object
		        							((ParametersOut)res).setMessage(rdto);
		        							
		        							// Process the message
		        			                		if ("ERROR".equals(rdto.getResponse()))
		        			                			listener.onError(new Error (rdto.getMessageCode() , rdto.getMessage() ));
		        			                		else if ("WARNING".equals(rdto.getResponse()))
		        			                			listener.onWarning(res);
		        			                		else if ("OK".equals(rdto.getResponse()))
		        			                			listener.onSuccess(res);
        			                    } else {
        			                    	// No stream came back on the retry, so an ERROR
        			                    	// message is built, stored in res and reported; its
        			                    	// message code is whatever a new SimplifiedMessage
        			                    	// holds.
        			                    	ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
        			                    	sm.setMessage("ERROR");
        			                    	((ParametersOut)res).setMessage(sm);
        			                    	listener.onError(new Error (sm.getMessageCode() , sm.getMessage() ));
        			                    }
	        	                   } else
	        	                	   listener.onError(new Error (rdto.getMessageCode() , rdto.getMessage() ));
	                            } else if ("WARNING".equals(rdto.getResponse()))
	                            	listener.onWarning(res);
	                            else if ("OK".equals(rdto.getResponse()))
	                                listener.onSuccess(res);
	            			} catch (Exception ex) {
	            				// Failures from a listener callback or from the retry's parse end
	            				// here, so a listener that throws in onSuccess also receives
	            				// onError.
	            				ex.printStackTrace();
	            				ParametersOut.SimplifiedMessage sm =  new ParametersOut.SimplifiedMessage();
	            				sm.setMessage("ERROR");
	            				((ParametersOut)res).setMessage(sm);
	            				listener.onError(new Error (sm.getMessageCode() , sm.getMessage() ));	
	            			}                            
		            	} catch (Exception ex) {	                                	           
		            		ex.printStackTrace();
                            // A stream that cannot be read or parsed into a SimplifiedMessage is
                            // reported the same way as a missing stream.
                            ParametersOut.SimplifiedMessage rdto =  new ParametersOut.SimplifiedMessage();
                            rdto.setMessage("ERROR");
                            ((ParametersOut)res).setMessage(rdto);
                            listener.onError(new Error (rdto.getMessageCode() , rdto.getMessage() ));
                        }	
                      } else {
                            ParametersOut.SimplifiedMessage rdto =  new ParametersOut.SimplifiedMessage();
                            rdto.setMessage("ERROR");
                            ((ParametersOut)res).setMessage(rdto);
                            listener.onError(new Error (rdto.getMessageCode() , rdto.getMessage() ));
                      }
                    	
                    } catch (Exception e) {
                    	// Catches what the inner handlers do not, such as a failure in the first
                    	// request call or in building the query, and reports the generic "-1"
                    	// connection error.
                    	listener.onError(new Error ("-1" , "Connection error"));	
                    } finally {
				          // Closes whichever stream was obtained last, on every path, with close
				          // failures ignored.
				          if (source != null) {
				              // Close stream
				              try{source.close();} catch (Exception ex){};
				          }
				      }        
                    
                }
            }

            /**
             * Each call builds a new, empty ParametersIn through its factory; getInstance in
             * NewInstance uses this to hand callers an input object.
             */
            public IServiceParametersIn getParemetersInInstance() {
        		IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
                srvFact.setImplementationClassName(ParametersIn.class.getName());
                return srvFact.create();
            }

            /**
             * Same pattern as the input factory, yielding a new ParametersOut with no message set.
             */
            public IServiceParametersOut getParemetersOutInstance() {
        		IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                srvFact.setImplementationClassName(ParametersOut.class.getName());
                return srvFact.create();
            }
        }
    }




    /**
     * The IN Parameter Object.
     */
    class ParametersIn implements IServiceParametersIn {
        /** The hash map containing the type of each parameters. */
        private static HashMap<String, String> m_hmTypes = null;

        /** The asynchronous execution flag */
        private boolean isAsync = false;

        /** The scheduled */
        private String scheduled = null;

        /** The timezone */
        private String timezone = null;

       /** The i_location */
        private String i_location = null;

       /** The i_countryCode */
        private String i_countryCode = null;


        static { 
           // Maps each parameter name to its type name for getParameterType; a name not listed
           // here yields null.
           m_hmTypes = new HashMap<String, String>();
           m_hmTypes.put("i_location","java.lang.String");
           m_hmTypes.put("i_countryCode","java.lang.String");
        }

        /**
         * Execute.
         * 
         * @param listener
         *            the callback listener
         */
        public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
        	// A new Service is built on each call and receives this object as input, so the
        	// location and country code are read when the request is built, not when they were
        	// set.
        	Voilapp_FindLocationService.NewInstance.getInstance().execute(auth, this, listener);
        }

        public String getParameterType(String parameter) {
            String strRes = null;
            if (m_hmTypes != null)
               strRes = m_hmTypes.get(parameter);
            return strRes;
        }

        /**
         * Names and types line up by index with each other and with the entries in m_hmTypes.
         */
        public String[] getParametersNames() {
            String[] aStrRes = {"i_location","i_countryCode"};
            return aStrRes;
        }

        public String[] getParametersTypes() {
            String[] aStrRes = {"java.lang.String","java.lang.String"};
            return aStrRes;
        }

        /**
         * Returns this so options chain, for example
         * getInputData().setLocation("X").withAsynchronousExecution().execute(auth, listener); the
         * flag is only read by the request call, while thread choice depends on the listener type.
         */
        public ParametersIn withAsynchronousExecution() {
            isAsync = true;
            return this;
        }

        /**
         * The pattern is stored unchanged and passed to the request call as the scheduled value,
         * next to the time zone.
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

       public String getLocation(){
          return i_location;
       }

       /**
        * Returns this so the setters chain with the with-options; null clears the value, which
        * keeps the parameter out of the query.
        */
       public ParametersIn setLocation(String p_i_location){
          this.i_location = p_i_location;

          return this;
       }

       public String getCountryCode(){
          return i_countryCode;
       }

       public ParametersIn setCountryCode(String p_i_countryCode){
          this.i_countryCode = p_i_countryCode;

          return this;
       }


    }


    /**
     * The OUT Parameter Object.
     */
    class ParametersOut implements IServiceParametersOut {
        /** The message. */
        private SimplifiedMessage message = null;

        /**
         * Gets the message.
         * 
         * @return the message
         */
        public SimplifiedMessage getMessage(){
            // Null until the service stores a parsed reply or a built ERROR message.
            return this.message;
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
         * Target type for Gson, which fills these fields from the JSON keys of the same names;
         * data holds the Place results. getResponse, getMessageCode and getMessage, used by the
         * service, come from Bean.
         */
        public static class SimplifiedMessage extends Bean{

    		/** The type. */
    		private String type = null;
    		
    		/** The authenticate. */
            private Authenticate authenticate = null;
    		
    		/** The data. */
    		private List<Place> data = null;
        	
    		/** The ticket. */
    		private String ticket = null;
    		
    		/** The paging. */
    		private Paging paging = null;

    		// Gets the type
    		public String getType() {
    			return type;
    		}

    		// Sets the type
    		public void setType(String type) {
    			this.type = type;
    		}

    		// Gets the authenticate
    		public Authenticate getAuthenticate() {
    			return authenticate;
    		}

    		// Sets the authenticate
    		public void setAuthenticate(Authenticate authenticate) {
    			this.authenticate = authenticate;
    		}

    		// Gets the data
    		public List<Place> getData() {
    			return data;
    		}

    		// Sets the data
    		public void setData(List<Place> data) {
    			this.data = data;
    		}

    		// Gets the ticket
    		public String getTicket() {
    			return ticket;
    		}

    		// Sets the ticket
    		public void setTicket(String ticket) {
    			this.ticket = ticket;
    		}

    		// Gets the paging
    		public Paging getPaging() {
    			return paging;
    		}

    		// Sets the paging
    		public void setPaging(Paging paging) {
    			this.paging = paging;
    		}

    	}

    }
}
