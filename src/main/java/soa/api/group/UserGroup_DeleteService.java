/*
 * Builds and runs a client call that deletes a user group by resource id through a remote JSON
 * service, and reports the outcome to a callback listener. NewInstance hands out a Service and an
 * empty ParametersIn; the caller fills in the resource id and calls execute. Service wraps the
 * call in a ConnectionRunnable, which runs on a single worker thread when the listener is an
 * AsyncCallbackListener and on the calling thread otherwise. ConnectionRunnable posts to a URL
 * built from the authentication object and the resource id, and reads the JSON reply into a
 * ParametersOut. It then calls exactly one of onSuccess, onWarning or onError, logging in again
 * and fetching once more when the reply is an ERROR with message code 1006.
 */
package soa.api.group;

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
 * <code>UserGroup_DeleteService</code>
 * Client for the soa.api.group.delete service
 */
public interface UserGroup_DeleteService {

  /**
   * <code>NewInstance</code>
   * Factory access to new instances of the procedure
   */
  static class NewInstance {
    /** Return a new instance of the parameter in class */
    public static ParametersIn getInputData() {
       // Goes through a fresh Service for every call, so the returned ParametersIn comes from the
       // factory that getParemetersInInstance configures.
       return (ParametersIn) getInstance().getParemetersInInstance();
    }

    public static IService getInstance() {
      IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
      // The factory builds whatever implementation class name was last set on it, so the name must
      // be set before create is called.
      srvFact.setImplementationClassName(Service.class.getName());
      return (IService) srvFact.create();
    }
    /**
     * <code>Service</code>
     * The system procedure service and its associate methods
     */
    public static class Service implements IService {
      /* (non-Javadoc)
       * @see com.pelmerex.services.IService#execute(com.pelmerex.GeoQAuthenticate, com.pelmerex.services.IServiceParametersIn, com.pelmerex.ICallbackListener)
       */
      public void execute(GeoQAuthenticate p_auth, IServiceParametersIn p_mapIn, final ICallbackListener listener) {
        try {
          final ConnectionRunnable runnable = new ConnectionRunnable(p_auth, p_mapIn, listener);
          // The listener's type alone selects the threading mode; the isAsync flag on the input is
          // only passed on to the HTTP helper.
          if (listener instanceof AsyncCallbackListener) {
              // Each asynchronous call gets its own one-thread pool; shutdown right after submit
              // lets the queued task finish and then ends the thread.
              ExecutorService executor = Executors.newFixedThreadPool(1);
              executor.submit(runnable);
              executor.shutdown();
          }
          else {
            runnable.execute();
          }
        } catch (Exception e) {
          // Only exceptions thrown while setting up or running on the calling thread reach this
          // handler; failures on the worker thread are handled inside ConnectionRunnable.
          listener.onError(new com.pelmerex.Error("-1", "Connection error"));
        }
      }
      /**
       * Holds the authentication, input and listener for a single call, so that the same work can
       * run either through run or directly through execute.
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
         * Entry point for the worker thread; execute already reports its own failures to the
         * listener.
         */
        public void run() {
          try {
            execute();
          }
          catch (Exception e) {
          }
        }

        /**
         * Sends one delete request and reports a single outcome to the listener, except when the
         * reply's response value is none of ERROR, WARNING or OK, in which case no callback runs.
         */
        public void execute() throws Exception {
          IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
          factOut.setImplementationClassName(ParametersOut.class.getName());
          // The result object is created before the request so that every branch below can attach
          // a message to it, even a placeholder.
          IServiceParametersOut res = (IServiceParametersOut) factOut.create();
          // Kept outside the inner try so that the outer finally can close whatever stream is
          // still open.
          InputStream source = null;
          try {
          // Example: with base URL "B/", API name "A" and resource id "42", the final URL is
          // "B/json/exec/A/soa.api.group.delete/42".
          String url = auth.getURL() + "json/exec/"+auth.getApi()+"/soa.api.group.delete";
          // Stays empty; the only input parameter travels in the URL path instead.
          ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
          // The cast below assumes the input is this service's own ParametersIn; any other type
          // throws ClassCastException, which reaches the outer handler and is reported as a
          // connection error.
          if (p_mapIn != null) {
            String[] aParameterNames = p_mapIn.getParametersNames();
            if (aParameterNames != null) {
              // the resource id is passed as a path segment
              if (((ParametersIn) p_mapIn).getResourceId() != null) {
            	// A null resource id leaves the URL ending at the service name.
            	url += "/" + ((ParametersIn) p_mapIn).getResourceId().toString();
              }
            }
          }
            Gson gson = new Gson();
              // Passes the token and the async, schedule and time zone settings from the input
              // straight to the HTTP helper.
              source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);

            // A null stream from the helper counts as a failure and is reported through the else
            // branch with a placeholder message.
            if (source != null) {
              try {
                // The result message is set before the response value is checked, so the listener
                // sees the server's reply whichever callback fires.
                ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                ((ParametersOut) res).setMessage(response);
                if ("ERROR".equals(response.getResponse())) {
                	// code 1006: log in again with the same user type and retry once
                	if("1006".equals(response.getMessageCode()) && auth.getToken() != null){
                		// Picks the login method that matches the current user type; any other
                		// type skips login and still retries.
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
                		}
                		// The first stream is closed before the variable is reassigned so that the
                		// retry does not leave it open.
                		try {
                		  source.close();
                		}
                		catch (Exception e) {
                		}
                		// Reuses the same URL and parameters with the token read after the new
                		// login, and makes only one further attempt.
                		source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                		if (source != null) {
                	          try {
                	            response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                	            ((ParametersOut) res).setMessage(response);
                	            // The retry's reply is handled like the first one, except that a
                	            // second ERROR is reported without another login.
                	            if ("ERROR".equals(response.getResponse())) {
                	              listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                	            }
                	            else if ("WARNING".equals(response.getResponse())) {
                	              listener.onWarning(res);
                	            }
                	            else if ("OK".equals(response.getResponse())) {
                	              listener.onSuccess(res);
                	            }
                	          }
                	          catch (Exception e) {
                	            e.printStackTrace();
                	            // A message carrying only the text ERROR is stored on the result
                	            // so that callers reading the result still find a message.
                	            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                	            sm.setMessage("ERROR");
                	            ((ParametersOut) res).setMessage(sm);
                	            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                	          }
                	          finally {
                	            try {
                	              source.close();
                	            }
                	            catch (Exception e) {
                	            }
                	          }
                	        }
                	        else {
                	          // Same placeholder reporting as below, for a retry that returned no
                	          // stream.
                	          ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                	          sm.setMessage("ERROR");
                	          ((ParametersOut) res).setMessage(sm);
                	          listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                	        }
                	}
                	else{
                		// Any other ERROR, or a 1006 reply when no token is held, goes straight to
                		// the listener with the server's code and text.
                		listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                	}
                }
                else if ("WARNING".equals(response.getResponse())) {
                  listener.onWarning(res);
                }
                else if ("OK".equals(response.getResponse())) {
                  listener.onSuccess(res);
                }
              }
              catch (Exception e) {
                // Parse or callback failures end up here; the placeholder message is stored on the
                // result before onError is called.
                e.printStackTrace();
                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                sm.setMessage("ERROR");
                ((ParametersOut) res).setMessage(sm);
                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
              }
              finally {
                // Closes the stream once the reply has been handled, whichever branch ran.
                try {
                  source.close();
                }
                catch (Exception e) {
                }
              }
            }
            else {
              ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
              sm.setMessage("ERROR");
              ((ParametersOut) res).setMessage(sm);
              listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
            }
          } catch (Exception e) {
            // Errors that escape the inner handlers, such as a failure while building the URL, are
            // reported with the fixed code "-1".
            listener.onError(new com.pelmerex.Error("-1", "Connection error"));
          } finally {
            // Closes the stream again if an exception left it open; close errors are ignored.
            if (source != null) {
              try {
                source.close();
              }
              catch (Exception e) {
              }
            }
          }
        }
      }
      /* (non-Javadoc)
       * @see com.pelmerex.services.IService#getParemetersInInstance()
       */
      public IServiceParametersIn getParemetersInInstance() {
        // Same factory pattern as getInstance, set up here for the input type.
        IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
        srvFact.setImplementationClassName(ParametersIn.class.getName());
        return (IServiceParametersIn) srvFact.create();
      }
      /* (non-Javadoc)
       * @see com.pelmerex.services.IService#getParemetersOutInstance()
       */
      public IServiceParametersOut getParemetersOutInstance() {
        // Same factory pattern, set up for the output type; ConnectionRunnable uses the same steps
        // for its own result object.
        IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
        srvFact.setImplementationClassName(ParametersOut.class.getName());
        return (IServiceParametersOut) srvFact.create();
      }
    }
  }

  /**
   * <code>ParametersIn</code>
   * The parameter data from the caller of the procedure
   */
  static class ParametersIn implements IServiceParametersIn {

    /**
     * Maps each parameter name to the name of its Java type; it is filled once when the class
     * loads and shared by all instances.
     */
    private static HashMap<String, String> m_hmTypes = null;

    static {
      m_hmTypes = new HashMap<String, String>();
      m_hmTypes.put("i_resourceId", "java.lang.String");
    }

    /**
     * Handed on to the HTTP helper; the choice between the worker thread and the calling thread
     * depends on the listener instead.
     */
    private boolean isAsync = false;
    private String scheduled = null;
    private String timezone = null;

    /**
     * Becomes the last path segment of the request URL when it is not null.
     */
    private String i_resourceId = null;

    /**
     * Executes service call
     * @param auth
     * @param listener
     */
    public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
      // Uses a new Service for each call, so one ParametersIn can be sent more than once.
      NewInstance.getInstance().execute(auth, this, listener);
    }

    /**
     * Returns null for any name that is not in the type map.
     */
    public String getParameterType(String parameter) {
      String strRes = null;
      if (m_hmTypes != null) {
        strRes = m_hmTypes.get(parameter);
      }
      return strRes;
    }

    public String[] getParametersNames() {
      // The names here line up by position with getParametersTypes; ConnectionRunnable needs a
      // non-null array before it appends the resource id.
      String[] aStrRes = {"i_resourceId"};
      return aStrRes;
    }

    public String[] getParametersTypes() {
      String[] aStrRes = {"java.lang.String"};
      return aStrRes;
    }

    /**
     * The with methods change this object and return it, so calls can be chained before execute.
     */
    public ParametersIn withAsynchronousExecution() {
      this.isAsync = true;
      return this;
    }

    /**
     * The cron pattern is passed as given to the HTTP helper without being checked here.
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
     * Get the parameter i_resourceId corresponding to Resource Identifier
     *
     * @return i_resourceId as java.lang.String
     */
    public String getResourceId() {
      return this.i_resourceId;
    }

    /**
     * Set the parameter i_resourceId corresponding to Resource Identifier
     *
     * p_i_resourceId resource identifier java.lang.String
     */
    public ParametersIn setResourceId(String p_i_resourceId) {
      // Returns this object so that setting the id can be chained with the with methods.
      this.i_resourceId = p_i_resourceId;
      return this;
    }

  }

  /**
   * <code>ParametersOut</code>
   * The result data returned to the caller of the procedure
   */
  static class ParametersOut implements IServiceParametersOut {

    /**
     * Stays null until ConnectionRunnable stores a reply or a placeholder.
     */
    private SimplifiedMessage message = null;

    /**
     * Get the message parameter for the caller of the procedure
     * @return the message returned from the Procedure (instance of SimplifiedMessage)
     * @see SimplifiedMessage
     */
    public SimplifiedMessage getMessage() {
      return this.message;
    }

    /**
     * Set the message parameter with the message within this current instance
     * @param message the message stored in this current instance of Procedure (instance of SimplifiedMessage)
     * @see SimplifiedMessage
     */
    public void setMessage(SimplifiedMessage message) {
      this.message = message;
    }

    /**
     * Gson fills this class from the reply JSON; the response, message code and message text it
     * exposes are inherited from Bean.
     */
    public static class SimplifiedMessage extends Bean {
      private String type = null;
      private Authenticate authenticate = null;
      /**
       * Holds the resource ids that the server returns in its reply.
       */
      private List<ResourceId> data = null;
      private String ticket = null;
      private Paging paging = null;

      public SimplifiedMessage() {
        super();
      }

      /**
       * @return the type
       */
      public String getType() {
        return type;
      }

      /**
       * @param type the type to set
       */
      public void setType(final String type) {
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
      public void setAuthenticate(final Authenticate authenticate) {
        this.authenticate = authenticate;
      }

      /**
       * @return the data
       */
      public List<ResourceId> getData() {
        return data;
      }

      /**
       * @param data the data to set
       */
      public void setData(final List<ResourceId> data) {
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
      public void setTicket(final String ticket) {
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
      public void setPaging(final Paging paging) {
        this.paging = paging;
      }

    }
  }
}
