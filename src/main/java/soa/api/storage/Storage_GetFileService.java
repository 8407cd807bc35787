/*
 * Calls a remote storage service to fetch a file and hands the parsed reply to a callback
 * listener. Callers get a ParametersIn from NewInstance, fill in path, appname or resourceId, and
 * call execute. That goes through a factory-built Service, which runs a ConnectionRunnable either
 * on a one-thread executor or on the caller's thread, depending on the listener type. The runnable
 * builds the URL and query parameters and performs a GET. It parses the JSON into
 * ParametersOut.SimplifiedMessage. On the expired-token code it logs in again and retries once,
 * then reports through onSuccess, onWarning or onError.
 */
package soa.api.storage;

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

public interface Storage_GetFileService
{
  /**
   * Entry point for this service; each call builds a fresh Service through the shared service
   * factory.
   */
  public static class NewInstance {

  	/**
  	 * The factory returns an IService, so the parameters object it creates is cast back to this
  	 * file's ParametersIn.
  	 */
  	public static ParametersIn getInputData() {

  		return (ParametersIn) getInstance().getParemetersInInstance();
  	}

		/**
		 * The factory is a shared instance whose implementation class name is set before each
		 * create, so another caller could change it between these two calls.
		 */
		public static IService getInstance() {

			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
	    return srvFact.create();
	  }

    public static class Service implements IService {

      public Service() {

      }

      /**
       * Returns at once in the asynchronous case; otherwise the listener has been called by the
       * time this returns.
       */
      public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {

        try {

      		ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);

        	// Only an AsyncCallbackListener moves the request off the calling thread.
        	if (listener instanceof AsyncCallbackListener) {

        	  // A new single-thread pool per request; shutdown still lets the submitted task
        	  // finish, then the thread ends.
        	  ExecutorService executor = Executors.newFixedThreadPool(1);
        		executor.submit(runnable);
        		executor.shutdown();

        	} else {

        	  runnable.execute();
        	}

        } catch(Exception anyError) {

          // Reached when execute throws on the synchronous path, or when building or submitting
          // the runnable fails.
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


      /**
       * Carries the credentials, input and listener to the worker thread and does the whole
       * request and reply handling.
       */
      public class ConnectionRunnable implements Runnable {


	     	private GeoQAuthenticate auth = null;
	     	private IServiceParametersIn p_mapIn = null;
	     	private ICallbackListener listener = null;

	      public ConnectionRunnable(
	      		GeoQAuthenticate auth,
	      		IServiceParametersIn p_mapIn,
	      		ICallbackListener listener) {

	        this.auth = auth;
	        this.p_mapIn = p_mapIn;
	        this.listener = listener;
	      }

	      /**
	       * Exceptions are swallowed here, so on the executor thread a failure outside execute's
	       * own catches calls no listener.
	       */
	      public void run() {

	        try {

	        	execute();

	        } catch(Exception anyError) {
	        }
	      }


		    public void execute() throws Exception {


		      // Holds the parsed reply; the listener receives this object, not the raw message.
		      IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
		    	factOut.setImplementationClassName(ParametersOut.class.getName());
		      IServiceParametersOut res = factOut.create();

		      InputStream source = null;
				 	try
				 	{
				 		// For example, a base URL ending in "/" plus api "v1" gives
				 		// ".../json/exec/v1/soa.api.storage.get-file".
				 		String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.storage.get-file";
	        	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();


	          String[] aParameterNames = p_mapIn.getParametersNames();
	        		// ParametersIn always returns a non-null names array, so this block runs for
	        		// that type.
	        		if (aParameterNames != null) {

	      	 		// The class-name check passes whenever the value is non-null, since the getter
	      	 		// returns String; a null path sends no "path" parameter.
	      	 		if ((((ParametersIn) p_mapIn).getPath()) != null && ((ParametersIn) p_mapIn).getPath().getClass().getName().equals("java.lang.String")) {

	          			params.add(new BasicNameValuePair("path", ((ParametersIn) p_mapIn).getPath().toString()));
	      	  		}

	      	 		if ((((ParametersIn) p_mapIn).getAppname()) != null && ((ParametersIn) p_mapIn).getAppname().getClass().getName().equals("java.lang.String")) {

	          			params.add(new BasicNameValuePair("appname", ((ParametersIn) p_mapIn).getAppname().toString()));
	      	  		}
	      	 		// The resource id becomes a path segment rather than a query parameter, e.g.
	      	 		// resourceId "42" gives ".../soa.api.storage.get-file/42".
	      	 		if ((((ParametersIn) p_mapIn).getResourceId()) != null) {
	      	  		url = url + "/" + ((ParametersIn) p_mapIn).getResourceId().toString();
	      	  		}
	        	}


					  Gson gson = new Gson();

						// The token, async flag, cron pattern and time zone from the input travel
						// with the GET; the same arguments are reused for the retry below.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);



						ParametersOut.SimplifiedMessage response;
						if (source != null) {

							try	{

							  // A body that is not valid JSON, or that parses to null, lands in
							  // the catch below and becomes an "ERROR" message.
							  response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
						  ((ParametersOut)res).setMessage(response);
							//Token expiration
							if ("ERROR".equals(response.getResponse())) {

								// Code "1006" is handled as token expiry; any other ERROR code
								// goes straight to onError below.
								if ("1006".equals(response.getMessageCode())) {

									// Without a token there is nothing to renew, so the error is
									// reported as is.
									if (auth.getToken() != null) {

										// Logs in again with the same kind of identity as before;
										// an unmatched user type skips login but still retries.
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
										}

										// The first stream is closed before it is replaced; the
										// outer finally closes the second stream again.
										try { source.close(); } catch(Exception errorClose) {}
										// A single retry; a second "1006" is reported to the
										// listener instead of looping.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if (source != null) {

											try	{

										  	response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												((ParametersOut)res).setMessage(response);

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
											} finally {

												try { source.close(); } catch(Exception errorClose) {}
											}
										} else {
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}

										// Stops the outer dispatch from reporting the first,
										// expired-token reply as well.
										return;
									}
								}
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
						} finally {

							// Runs after every branch above, including the retry's early return.
							try { source.close(); } catch(Exception errorClose) {}
						}
					} else {
						// No stream means no reply, so the listener gets a synthetic "ERROR"
						// message.
						ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						sm.setMessage("ERROR");
						((ParametersOut)res).setMessage(sm);
						listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
					}
				} catch(Exception errInt) {

			 	 // Catches failures before parsing starts, such as URL or parameter building and
			 	 // the GET itself.
			 	 listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
		  }

		}
  }
  }

  /**
   * Input for the call; each setter returns this instance so calls can be chained before execute.
   */
  public static class ParametersIn implements IServiceParametersIn {

	  /**
	   * Maps each field name, with its "i_" prefix, to its Java type; filled once by the static
	   * block.
	   */
	  private static HashMap<String, String> m_hmTypes = null;

	  static	{

	  	m_hmTypes = new HashMap<String, String>();
	  	m_hmTypes.put("i_path", "java.lang.String");
	  	m_hmTypes.put("i_appname", "java.lang.String");
	  	m_hmTypes.put("i_resourceId", "java.lang.String");
	  }

    public ParametersIn() {

	    isAsync = false;
	  }

    ///
  	///		Asynchronous execution
  	///
  	private boolean isAsync = false;
  	private String scheduled = null;
  	private String timezone = null;

    /**
     * Shortcut that creates a new Service and runs it with this object as input.
     */
    public void execute(GeoQAuthenticate auth, ICallbackListener listener) {

    	NewInstance.getInstance().execute(auth, this, listener);
    }

	  /**
	   * Returns null for a name that is not in the type map.
	   */
	  public String getParameterType(String parmName) {

	  	String strRes = null;

	  	if (m_hmTypes != null) {
	  		strRes = m_hmTypes.get(parmName);
	  	}

	  	return strRes;
	  }

	 /**
	  * Same order as getParametersTypes, so index i in one array matches index i in the other.
	  */
	 public String[] getParametersNames() {

	 	String[] aStrRes = null;

	 	aStrRes = new String[] {
	 		"i_path", "i_appname", "i_resourceId",
	 	};
	 	return aStrRes;
	 }

	 public String[] getParametersTypes() {

	 	String[] aStrRes = null;

	 	aStrRes = new String[] {
	 		"java.lang.String", "java.lang.String", "java.lang.String",
	 	};

	 	return aStrRes;
	 }

		/**
	   * Sets the execution to asynchronous.
	   *
	   * @return This instance set for asynchronous execution
	   */
	  public ParametersIn withAsynchronousExecution() {

	    this.isAsync = true;
	    return this;
	  }

	  /**
	   * Sets a "CRON" pattern to schedule the execution of the service.
	   *
	   * @return This instance set for scheduled execution
	   */
	  public ParametersIn withScheduleCron( String cronPattern) {

	    this.scheduled = cronPattern;
	    return this;
	  }

	  /**
	   * Sets the TimeZone for the scheduled execution.
	   *
	   * @return This instance with a specific timezone
	   */
	  public ParametersIn withTimeZone( String timezone ) {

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
     * Sent as the "path" query parameter when non-null.
     */
    private String i_path= null;
				public String getPath() {

			return i_path;
		}
		public ParametersIn setPath(String p_i_path) {
			 i_path = p_i_path;
			 return this;
		}

    /**
     * Sent as the "appname" query parameter when non-null.
     */
    private String i_appname= null;
				public String getAppname() {

			return i_appname;
		}
		public ParametersIn setAppname(String p_i_appname) {
			 i_appname = p_i_appname;
			 return this;
		}

    /**
     * Appended to the URL path when non-null.
     */
    private String i_resourceId= null;
				public String getResourceId() {

			return i_resourceId;
		}
		public ParametersIn setResourceId(String p_i_resourceId) {
			 i_resourceId = p_i_resourceId;
			 return this;
		}

	}

  /**
   * Holds the last parsed or synthetic reply; listeners read it through getMessage.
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
		 * Gson target for the reply body; response status, message code and message text come from
		 * Bean and drive the dispatch above.
		 */
		public static class SimplifiedMessage extends Bean {


			private String type = null;
			private Authenticate authenticate = null;
			private Node data = null;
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

			public Node getData() {
				return data;
			}

			public void setData(Node data) {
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
