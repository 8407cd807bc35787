/*
 * Calls the remote password-lost operation. ParametersIn holds an optional email and username plus
 * async, cron and time-zone options. NewInstance builds a Service through the service factory, and
 * Service runs a ConnectionRunnable either on its own one-thread executor, for an
 * AsyncCallbackListener, or inline. The runnable posts the values as form fields, parses the JSON
 * reply into a SimplifiedMessage kept in a ParametersOut, and reports ERROR, WARNING or OK through
 * the listener. On an ERROR with code 1006 while a token is held, it logs in again with the same
 * user type and sends the request once more.
 */
package soa.api.user;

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
import soa.api.common.services.ResourceId;

public interface User_PasswordLostService{

  // ------------------------------------------------------------- Service entry points

  static class NewInstance {
    /**
     * Builds a fresh Service and asks it for its input object; the cast holds because
     * getParemetersInInstance names ParametersIn as the implementation class before creating it.
     */
    public static ParametersIn getInputData() {
      return (ParametersIn) NewInstance.getInstance().getParemetersInInstance();
    }

    public static IService getInstance() {
      // The factory is obtained through getInstance, and the implementation class name is set on
      // it right before create, so the name must be set first or create builds whatever class was
      // named last.
      final IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
      srvFact.setImplementationClassName(NewInstance.Service.class.getName());
      return srvFact.create();
    }

    // ------------------------------------------------------------- Implementation class

    public static class Service implements IService {

      public Service() {
      }

      /**
       * Execute the service
       */
      public void execute(final GeoQAuthenticate auth, final IServiceParametersIn p_mapIn, final ICallbackListener listener){
        try {
          final ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
          if(listener instanceof AsyncCallbackListener) {
            // A new single-thread pool is made for each call; shutdown after submit lets the
            // queued task finish but accepts no more, so execute returns at once and results
            // arrive only through the listener.
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.submit(runnable);
            executor.shutdown();
          }
          else {
            // On the synchronous path every listener callback happens before execute returns.
            runnable.execute();
          }
        }
        catch (final Exception e) {
          // Catches failures from building, submitting or running the runnable inline and reports
          // them with code "-1".
          listener.onError(new com.pelmerex.Error("-1", "Connection error"));
        }
      }

      public IServiceParametersIn getParemetersInInstance() {
        final IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
        srvFact.setImplementationClassName(ParametersIn.class.getName());
        return srvFact.create();
      }

      public IServiceParametersOut getParemetersOutInstance() {
        final IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
        srvFact.setImplementationClassName(ParametersOut.class.getName());
        return srvFact.create();
      }

      /**
       * Inner class, so it needs an enclosing Service; it only carries the three call arguments
       * into execute.
       */
      public class ConnectionRunnable implements Runnable{
        private GeoQAuthenticate auth = null;
        private IServiceParametersIn p_mapIn = null;
        private ICallbackListener listener = null;

        public ConnectionRunnable(final GeoQAuthenticate auth, final IServiceParametersIn p_mapIn, final ICallbackListener listener) {
          this.auth = auth;
          this.p_mapIn = p_mapIn;
          this.listener = listener;
        }

        /**
         * Executor entry point; any exception escaping execute is dropped here, so async callers
         * learn the outcome only from listener calls.
         */
        public void run(){
          try {
            execute();
          }
          catch (final Exception e1) {}
        }

        public void execute() throws Exception{
          final IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
          factOut.setImplementationClassName(ParametersOut.class.getName());
          // Created up front so every branch stores its message in the same object that onWarning
          // and onSuccess receive.
          final IServiceParametersOut res = factOut.create();
          
          final String f_uri = "json/exec/";
          
          InputStream source = null;
          try {
            // With base B and api A the address becomes B + "json/exec/" + A +
            // "/soa.api.user.password-lost"; no slash is inserted between B and "json".
            final String url = auth.getURL() + f_uri + auth.getApi() + "/" + "soa.api.user.password-lost";
            final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            // ------------
            if (p_mapIn != null) {
              // The names array only gates reading the fields; the form keys sent are "email" and
              // "username", not the "i_" names it lists.
              final String[] aParameterNames = p_mapIn.getParametersNames();
              if (aParameterNames != null) {
                // The cast throws for any other IServiceParametersIn type, which lands in the
                // outer catch; null fields are skipped, so with both null an empty parameter list
                // is posted.
                if (((ParametersIn) p_mapIn).getEmail() != null){
                  // getEmail returns a String, so this check passes whenever the value is
                  // non-null; the same holds for the username check.
                  if(((ParametersIn) p_mapIn).getEmail().getClass().getName().equals("java.lang.String")){
                    params.add(new BasicNameValuePair("email", ((ParametersIn) p_mapIn).getEmail().toString()));
                  }
                }
                if (((ParametersIn) p_mapIn).getUsername() != null){
                  if(((ParametersIn) p_mapIn).getUsername().getClass().getName().equals("java.lang.String")){
                    params.add(new BasicNameValuePair("username", ((ParametersIn) p_mapIn).getUsername().toString()));
                  }
                }
              }
            }
            // ------------
            final Gson gson = new Gson();
            // Sends the parameters with the token and the input's async, cron and time-zone
            // options; a null stream goes to the generic error branch at the end.
            source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
            if (source != null) {
              try {
                try {
                  // The whole body is read into a string before Gson parses it into
                  // SimplifiedMessage.
                  final ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                  ((ParametersOut)res).setMessage(response);
                  // Comparing from the constant side means a null response value takes no branch
                  // instead of throwing; any value other than ERROR, WARNING or OK produces no
                  // listener call.
                  if ("ERROR".equals(response.getResponse())) {
                    // The retry needs a non-null token, so a request made without one reports the
                    // 1006 error directly.
                    if("1006".equals(response.getMessageCode()) && auth.getToken() != null){
                      // Log in again with the same user type
                      switch(auth.getUserType()){
                        // A user type matching none of the four cases performs no login, yet the
                        // retry below still runs.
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
                      // Retry
                      try {
                        // The first stream is closed before source is reassigned, because the
                        // outer finally closes only what source points to at that moment.
                        source.close();
                      }
                      catch (final Exception e2) {}
                      // The token is read again after login; this second request is made only
                      // once, whatever its result.
                      source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                      if (source != null) {
                        try {
                          try {
                            final ParametersOut.SimplifiedMessage response2 = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                            ((ParametersOut)res).setMessage(response2);
                            // Maps the retry reply to listener calls the same way as the first
                            // reply.
                            if ("ERROR".equals(response2.getResponse())) {
                              listener.onError(new com.pelmerex.Error(response2.getMessageCode(), response2.getMessage()));
                            }
                            else if ("WARNING".equals(response2.getResponse())) {
                              listener.onWarning(res);
                            }
                            else if ("OK".equals(response2.getResponse())) {
                              listener.onSuccess(res);
                            }
                          }
                          catch (final Exception e) {
                            // A parse failure replaces the stored message with one whose message
                            // text is "ERROR" and reports it as an error.
                            e.printStackTrace();
                            final ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            sm.setMessage("ERROR");
                            ((ParametersOut)res).setMessage(sm);
                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                          }
                        }
                        finally {
                          // The outer finally closes source again, now the second stream;
                          // exceptions from closing are ignored.
                          if (source != null) {
                            try {
                              source.close();
                            }
                            catch (final Exception e2) {}
                          }
                        }
                      }
                      else{
                        // A null stream on the retry is reported like a null stream on the first
                        // request.
                        final ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                        sm.setMessage("ERROR");
                        ((ParametersOut)res).setMessage(sm);
                        listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                      }
                    }
                    else{
                      // Other ERROR codes, or 1006 without a token, pass the server's own code and
                      // message to the listener.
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
                catch (final Exception e) {
                  e.printStackTrace();
                  final ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                  sm.setMessage("ERROR");
                  ((ParametersOut)res).setMessage(sm);
                  listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                }
              }
              finally {
                // Runs after every outcome of parsing and callbacks, so the stream is closed even
                // when a listener throws.
                if (source != null) {
                  try {
                    source.close();
                  }
                  catch (final Exception e2) {}
                }
              }
            }
            else{
              final ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
              sm.setMessage("ERROR");
              ((ParametersOut)res).setMessage(sm);
              listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
            }
          }
          catch (final Exception e) {
            // Any other failure, such as a wrong input type or an error while building the
            // request, becomes code "-1".
            listener.onError(new com.pelmerex.Error("-1", "Connection error"));
          }
        }
      };
    };
  };

  /**
   * Input for the call: two optional string fields plus async, cron and time-zone options, each
   * set through a chainable method that returns this; execute hands the object to a fresh Service.
   */
  static class ParametersIn implements IServiceParametersIn{

    /**
     * Static, so it is shared by every instance and filled once when the class loads.
     */
    private static HashMap<String, String> m_hmTypes;

    static {
      m_hmTypes = new HashMap<String, String>();
      m_hmTypes.put("i_email","java.lang.String");
      m_hmTypes.put("i_username","java.lang.String");
    }

    // ------------------------------------------------------------- Run method

    public void execute(final GeoQAuthenticate auth, final ICallbackListener callback){
      // Each call creates a new Service through the factory and passes this object as its input.
      NewInstance.getInstance().execute(auth, this, callback);
    }

    /**
     * Lookups use the "i_" names, so for example "email" returns null while "i_email" returns
     * "java.lang.String".
     */
    public String getParameterType(final String parameter) {
      String strRes = null;
      if (m_hmTypes != null) {
        strRes = m_hmTypes.get(parameter);
      }
      return strRes;
    }

    public String[] getParametersNames() {
      // A new array is built each call, in the same order as getParametersTypes, so the two can be
      // read by index.
      final String[] aStrRes = new String[]{"i_email","i_username"};
      return aStrRes;
    }

    public String[] getParametersTypes() {
      final String[] aStrRes = new String[]{"java.lang.String","java.lang.String"};
      return aStrRes;
    }

    // ------------------------------------------------------------- Synchronous and scheduling

    private boolean isAsync = false;
    private String scheduled = null;
    private String timezone = null;

    public ParametersIn withAsynchronousExecution(){
      // There is no way to turn async back off on the same object.
      this.isAsync = true;
      return this;
    }

    /**
     * The pattern is stored as given and passed unchanged to the request call.
     */
    public ParametersIn withScheduleCron(final String cronPattern){
      this.scheduled = cronPattern;
      return this;
    }

    public ParametersIn withTimeZone(final String timezone){
      this.timezone = timezone;
      return this;
    }

    public boolean isAsync(){
      return this.isAsync;
    }

    public String getScheduled(){
      return this.scheduled;
    }

    public String getTimeZone(){
      return this.timezone;
    }

    // ------------------------------------------------------------- Private attributes

    private String i_email = null;
    private String i_username = null;

    // ------------------------------------------------------------- getters / setters

    public String getEmail() {
      return this.i_email;
    }

    /**
     * Returns this so calls chain, for example getInputData().setEmail(x).execute(auth, cb).
     */
    public ParametersIn setEmail(final String p_i_email) {
      this.i_email = p_i_email;
      return this;
    }
    public String getUsername() {
      return this.i_username;
    }

    public ParametersIn setUsername(final String p_i_username) {
      this.i_username = p_i_username;
      return this;
    }
  };

  /**
   * Holds the single parsed reply; message stays null until execute stores one.
   */
  static class ParametersOut implements IServiceParametersOut{

    // ------------------------------------------------------------- Constructors

    public ParametersOut() {
    }

    // ------------------------------------------------------------- getters / setters
    private ParametersOut.SimplifiedMessage message = null;

    public ParametersOut.SimplifiedMessage getMessage() {
      return message;
    }

    public void setMessage(final ParametersOut.SimplifiedMessage message) {
      this.message = message;
    }

    /**
     * Gson target for the reply body; it fills fields by name, so these field names must match the
     * JSON keys, and the response, messageCode and message values read by execute come from Bean.
     */
    public static class SimplifiedMessage extends Bean{
      private String type = null;   
      private Authenticate authenticate = null;
      private List<ResourceId> data = null;
      private String  ticket = null;
      private Paging paging = null;

      public String getType() {
        return type;
      }

      public void setType(final String type) {
        this.type = type;
      }

      public Authenticate getAuthenticate() {
        return authenticate;
      }

      public void setAuthenticate(final Authenticate authenticate) {
        this.authenticate = authenticate;
      }

      public List<ResourceId> getData() {
        return data;
      }

      public void setData(final List<ResourceId> data) {
        this.data = data;
      }

      public String getTicket() {
        return ticket;
      }

      public void setTicket(final String ticket) {
        this.ticket = ticket;
      }

      public Paging getPaging() {
        return paging;
      }

      public void setPaging(final Paging paging) {
        this.paging = paging;
      }
    }
  }
}
