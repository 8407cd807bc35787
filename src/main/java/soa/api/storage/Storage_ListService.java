/*
 * Calls a remote storage listing endpoint over HTTP GET and hands the parsed JSON result to a
 * callback listener. ParametersIn collects three optional string fields (extra, path, appname)
 * plus async, cron and time-zone options, and its execute passes itself to a Service built through
 * the service factory. Service wraps the work in a ConnectionRunnable, which runs on a
 * single-thread executor when the listener is an AsyncCallbackListener and inline otherwise. The
 * runnable builds the URL from the authentication object, parses the response into
 * ParametersOut.SimplifiedMessage and routes ERROR, WARNING and OK to onError, onWarning and
 * onSuccess. On message code 1006 with a token present, it logs in again and repeats the request
 * once.
 */
package soa.api.storage;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;

public interface Storage_ListService
{
  /**
   * Static class that defines the invoke of the storage list service.
   * Describes the path, the service name and 
   * the input and output parameters.
   *
   */
  public static class NewInstance
  {
    public static ParametersIn getInputData()
    {
      // The cast holds because getParemetersInInstance configures its factory with ParametersIn as
      // the implementation class; each call builds a new Service just to obtain a fresh parameters
      // object.
      return (ParametersIn)getInstance().getParemetersInInstance();
    }

    public static IService getInstance()
    {
      IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
      // The implementation name is set immediately before create so that the factory builds this
      // file's Service class.
      srvFact.setImplementationClassName(Service.class.getName());
      return srvFact.create();
    }

    /**
     * Encapsulates the invocation to the storage list service.
     *
     */
    public static class Service implements IService
    {

      public void execute( final GeoQAuthenticate auth, final IServiceParametersIn p_mapIn, final ICallbackListener listener )
      {
        try
        {
          ConnectionRunnable r = new ConnectionRunnable(auth, p_mapIn, listener);

          // Threading is chosen by the listener's runtime type, not by the isAsync flag of the
          // parameters. Each call gets its own one-thread pool, and shutdown after submit lets the
          // queued task finish while the pool accepts nothing more.
          if( listener instanceof AsyncCallbackListener )
          {
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.submit(r);
            executor.shutdown();
          }
          else
          {
            // On the synchronous path the request and all listener callbacks run on the caller's
            // thread before execute returns.
            r.execute();
          }
        }
        catch( Exception e )
        {
          // For the asynchronous path, only failures while building or submitting the task reach
          // this handler, since the task's own exceptions stay inside run.
          listener.onError(new Error("-1", "Connection error"));
        }
      }

      public IServiceParametersIn getParemetersInInstance()
      {
        IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
        srvFact.setImplementationClassName(ParametersIn.class.getName());
        return srvFact.create();
      }

      public IServiceParametersOut getParemetersOutInstance()
      {
        IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
        srvFact.setImplementationClassName(ParametersOut.class.getName());
        return srvFact.create();
      }

      /**
       * Holds the three execute arguments so the same request can run later on an executor thread
       * or immediately through execute.
       */
      public class ConnectionRunnable implements Runnable
      {
        private GeoQAuthenticate auth = null;
        private IServiceParametersIn p_mapIn = null;
        private ICallbackListener listener = null;

        public ConnectionRunnable( final GeoQAuthenticate auth, final IServiceParametersIn p_mapIn, final ICallbackListener listener )
        {
          this.auth = auth;
          this.p_mapIn = p_mapIn;
          this.listener = listener;
        }

        /**
         * Runnable.run cannot throw checked exceptions, so anything execute still throws after its
         * own handling is dropped here.
         */
        public void run()
        {
          try
          {
            execute();
          }
          catch( Exception e )
          {
            // ignored
          }
        }

        /**
         * A fresh ParametersOut is created per call and is the object passed to onWarning and
         * onSuccess.
         */
        public void execute() throws Exception
        {
          IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
          factOut.setImplementationClassName(ParametersOut.class.getName());
          IServiceParametersOut res = factOut.create();

          InputStream source = null;

          try
          {
            // With a base URL B and api name A the result is "Bjson/exec/A/soa.api.storage.list",
            // so the base must already end with its separator; a null base becomes the text "null"
            // through String.valueOf.
            String url = new StringBuilder(String.valueOf(auth.getURL())).append("json/exec/").append(auth.getApi()).append("/soa.api.storage.list").toString();
            ArrayList< NameValuePair > params = new ArrayList< NameValuePair >();

            String[] aParameterNames = p_mapIn.getParametersNames();
            ParametersOut.SimplifiedMessage response = null;

            // ParametersIn always returns a non-null name array, so for it this block always runs;
            // each field is sent only when non-null and its runtime class is String, which every
            // non-null value from the String setters is.
            if( aParameterNames != null )
            {
              // The cast assumes the input is a ParametersIn; any other implementation throws
              // ClassCastException, which the outer catch reports as a connection error.
              if( ((ParametersIn) p_mapIn).getExtra() != null )
              {
                if( ((ParametersIn) p_mapIn).getExtra().getClass().getName().equals("java.lang.String") )
                {
                  params.add(new BasicNameValuePair("extra", ((ParametersIn) p_mapIn).getExtra().toString()));
                }
              }
              if( ((ParametersIn) p_mapIn).getPath() != null )
              {
                if( ((ParametersIn) p_mapIn).getPath().getClass().getName().equals("java.lang.String") )
                {
                  params.add(new BasicNameValuePair("path", ((ParametersIn) p_mapIn).getPath().toString()));
                }
              }
              if( ((ParametersIn) p_mapIn).getAppname() != null )
              {
                if( ((ParametersIn) p_mapIn).getAppname().getClass().getName().equals("java.lang.String") )
                {
                  params.add(new BasicNameValuePair("appname", ((ParametersIn) p_mapIn).getAppname().toString()));
                }
              }

            }
            
            Gson gson = new Gson();
            // The token, async flag, cron pattern, time zone and collected name/value pairs all go
            // to the shared GET helper.
            source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
            
            // A null stream produces a placeholder message so that the listener still receives
            // exactly one onError.
            if( source != null )
            {
              try
              {
                // If Gson yields null, for example for an empty body, getResponse below throws and
                // the catch at the end of this block reports the error.
                response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                
                ((ParametersOut) res).setMessage(response);

                // A response value other than ERROR, WARNING or OK matches no branch, so no
                // callback is made at all.
                if( "ERROR".equals(response.getResponse()) )
                {
                  // Expired session: log in again with the same user type and retry once
                  if( "1006".equals(response.getMessageCode()) && auth.getToken() != null )
                  {
                    // A user type outside these four cases skips the login, but the request is
                    // still repeated with whatever token auth then holds.
                    switch( auth.getUserType() )
                    {
                      case GeoQAuthenticate.APPLICATION_USER_AUTH: auth.getLogin().loginAsApplication(); break;
                      case GeoQAuthenticate.REGISTERED_USER_AUTH: auth.getLogin().loginAsUser(); break;
                      case GeoQAuthenticate.REGISTERED_MOBILE_AUTH: auth.getLogin().loginAsDevice(); break;
                      case GeoQAuthenticate.ANONYMOUS_AUTH: auth.getLogin().loginAsAnonymous(); break;
                    }
                    // The first stream is closed before the variable is reassigned, because the
                    // finally blocks only see the current stream.
                    try{ source.close(); }catch( Exception e2 ) { }
                    // The retry reuses the same URL and parameters, while auth.getToken() is read
                    // again so that the token from the new login is used.
                    source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                    if( source != null )
                    {
                      try
                      {
                        response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                        
                        ((ParametersOut) res).setMessage(response);

                        // The retry is dispatched the same way as the first answer, but a second
                        // 1006 is reported as an error instead of retried, so at most two requests
                        // are made.
                        if( "ERROR".equals(response.getResponse()) )
                        {
                          this.listener.onError(new Error(response.getMessageCode(), response.getMessage()));
                        }
                        else if( "WARNING".equals(response.getResponse()) )
                        {
                          this.listener.onWarning(res);
                        }
                        else if( "OK".equals(response.getResponse()) )
                        {
                          this.listener.onSuccess(res);
                        }
                      }
                      catch( Exception e )
                      {
                        // Parse failures, and exceptions thrown by the listener's own onWarning or
                        // onSuccess, land here and end in onError.
                        e.printStackTrace();

                        // Only the message text "ERROR" is set on the placeholder, and the Error
                        // passed to the listener is built from it.
                        response = new ParametersOut.SimplifiedMessage();
                        response.setMessage("ERROR");
                        ((ParametersOut)res).setMessage(response);
                        this.listener.onError(new Error(response.getMessageCode(), response.getMessage()));
                      }
                      finally
                      {
                        // The outer finally may close this same stream again; both closes ignore
                        // their exceptions.
                        if( source != null )
                        {
                          try{ source.close(); }catch( Exception e2 ) { }
                        }
                      }
                    }
                    else
                    {
                      response = new ParametersOut.SimplifiedMessage();
                      response.setMessage("ERROR");
                      ((ParametersOut)res).setMessage(response);
                      this.listener.onError(new Error(response.getMessageCode(), response.getMessage()));
                    }
                    // Returning here skips the first-attempt dispatch below, while the outer
                    // finally still runs.
                    return;
                  }
                  else
                  {
                    // Reached for ERROR codes other than 1006, or for 1006 when no token was sent.
                    this.listener.onError(new Error(response.getMessageCode(), response.getMessage()));
                  }
                }
                else if( "WARNING".equals(response.getResponse()) )
                {
                  this.listener.onWarning(res);
                }
                else if( "OK".equals(response.getResponse()) )
                {
                  this.listener.onSuccess(res);
                }
              }
              catch( Exception e )
              {
                // As in the retry branch, a listener exception from onWarning or onSuccess also
                // leads to an onError call here.
                e.printStackTrace();

                response = new ParametersOut.SimplifiedMessage();
                response.setMessage("ERROR");
                ((ParametersOut)res).setMessage(response);
                this.listener.onError(new Error(response.getMessageCode(), response.getMessage()));
              }
            }
            else
            {
              response = new ParametersOut.SimplifiedMessage();
              response.setMessage("ERROR");
              ((ParametersOut)res).setMessage(response);
              this.listener.onError(new Error(response.getMessageCode(), response.getMessage()));
            }
          }
          catch( Exception e )
          {
              // Covers failures outside the parse step, such as the cast, URL building or the
              // stream request, with the fixed code "-1".
              this.listener.onError(new Error("-1", "Connection error"));
          }
          finally
          {
            if( source != null )
            {
              try{ source.close(); }catch( Exception e ) { }
            }
          }
        }
      }
    }

  }

  /**
   * Input parameters for the storage list service.
   *
   */
  public static class ParametersIn implements IServiceParametersIn
  {
    /**
     * Maps each parameter name to its Java type name for getParameterType; it is filled once when
     * the class loads.
     */
    private static HashMap< String, String > m_hmTypes = null;

    private boolean isAsync = false;
    private String scheduled = null;
    private String timezone = null;
    
    private String i_extra = null;
    private String i_path = null;
    private String i_appname = null;

    static
    {
      m_hmTypes = new HashMap< String, String >();
      
      m_hmTypes.put("i_extra", "java.lang.String");
      m_hmTypes.put("i_path", "java.lang.String");
      m_hmTypes.put("i_appname", "java.lang.String");
    }

    /**
     * Executes the service with this parameters.
     * 
     * @param auth
     * @param listener
     */
    public void execute( final GeoQAuthenticate auth, final ICallbackListener listener )
    {
      // Each call builds a new Service, and the listener type decides whether the request runs on
      // another thread.
      NewInstance.getInstance().execute(auth, this, listener);
    }

    /*** Reflection ***/

    public String getParameterType( String parameter )
    {
      // A name that is not one of the three keys yields null.
      String strRes = null;

      if( m_hmTypes != null )
      {
        strRes = m_hmTypes.get(parameter);
      }
      return strRes;
    }

    public String[] getParametersNames()
    {
      // A new array is returned on every call, in the same order as getParametersTypes, so index i
      // of one matches index i of the other.
      String[] aStrRes = {
      	"i_extra",
      	"i_path",
      	"i_appname"
      };
      return aStrRes;
    }
    
    public String[] getParametersTypes()
    {
      String[] aStrRes = {
      	"java.lang.String",
      	"java.lang.String",
      	"java.lang.String"  
      };
      return aStrRes;
    }

    /**
     * This only sets the flag forwarded to the GET helper; whether the call blocks the caller
     * depends on the listener type instead.
     */
    public ParametersIn withAsynchronousExecution()
    {
      isAsync = true;
      return this;
    }

    public ParametersIn withScheduleCron(final String cronPattern)
    {
      // The pattern is stored unchanged and forwarded to the GET helper with each request.
      this.scheduled = cronPattern;
      return this;
    }

    public ParametersIn withTimeZone(final String timezone)
    {
      this.timezone = timezone;
      return this;
    }

    public boolean isAsync() { return isAsync; }
    
    public String getScheduled()
    {
      return scheduled;
    }

    public String getTimeZone()
    {
      return timezone;
    }
    
    
    public String getExtra()
    {
      return i_extra;
    }
    
    /**
     * Setters return this for chaining; leaving a field null keeps it out of the request.
     */
    public ParametersIn setExtra(String p_i_extra)
    {
      i_extra = p_i_extra;
      return this;
    }
    
    public String getPath()
    {
      return i_path;
    }
    
    public ParametersIn setPath(String p_i_path)
    {
      i_path = p_i_path;
      return this;
    }
    
    public String getAppname()
    {
      return i_appname;
    }
    
    public ParametersIn setAppname(String p_i_appname)
    {
      i_appname = p_i_appname;
      return this;
    }
  }

  /**
   * Output parameters for the storage list service.
   *
   */
  public static class ParametersOut implements IServiceParametersOut
  {

    /**
     * Stays null until the runnable stores the parsed or placeholder message.
     */
    private SimplifiedMessage message = null;
    
    public ParametersOut() {  }
    
    public SimplifiedMessage getMessage()
    {
      return message;
    }
    
    public void setMessage(SimplifiedMessage message)
    {
      this.message = message;
    }

    /**
     * Gson fills these fields by name from the JSON body; the response, message code and message
     * read by the runnable come through the Bean parent.
     */
    public static class SimplifiedMessage extends Bean
    {
      private String type = null;
      private Authenticate authenticate = null;
      private Node data = null;
      private String ticket = null;
      private Paging paging = null;

      public SimplifiedMessage()
      { }

      public String getType()
      {
        return this.type;
      }

      public void setType(String type)
      {
        this.type = type;
      }

      public Authenticate getAuthenticate()
      {
        return this.authenticate;
      }

      public void setAuthenticate(Authenticate authenticate)
      {
        this.authenticate = authenticate;
      }

      public Node getData()
      {
        return this.data;
      }

      public void setData(Node data)
      {
        this.data = data;
      }

      public String getTicket()
      {
        return this.ticket;
      }

      public void setTicket(String ticket)
      {
        this.ticket = ticket;
      }

      public Paging getPaging()
      {
        return this.paging;
      }

      public void setPaging(Paging paging)
      {
        this.paging = paging;
      }
    }
  }
}
