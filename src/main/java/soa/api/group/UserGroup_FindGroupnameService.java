/*
 * Calls a remote group-name lookup over HTTP GET and reports the parsed JSON reply through a
 * callback listener. A caller gets a ParametersIn from NewInstance.getInputData, sets items,
 * offset and name plus optional async, cron and time-zone options, then calls execute with an
 * authenticator and a listener. Service wraps the request in a ConnectionRunnable, which builds
 * the URL, sends the non-null string parameters through Utility, and turns the body into
 * ParametersOut.SimplifiedMessage with Gson. The reply's response field picks onSuccess, onWarning
 * or onError. On error code 1006 with a token present, the runnable logs in again and repeats the
 * request once.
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
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;

@SuppressWarnings ( { "all", "rawtypes", "unchecked" } )
public interface UserGroup_FindGroupnameService
{
    // Static entry points that create the service and its input object through the shared
    // factories, setting the implementation class name before each create call.
    public static class NewInstance
    {
        /**
         * Creates a fresh Service only to ask it for an input object, so callers get their
         * parameters from the same factory path the service uses.
         */
        public static ParametersIn getInputData() {
            return (ParametersIn) getInstance().getParemetersInInstance();
        }
        
        /**
         * The class name is set immediately before create, so the factory builds a Service
         * whatever class name was last set on it.
         */
        public static IService getInstance() {
            IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
            srvFact.setImplementationClassName(Service.class.getName());
            return (IService) srvFact.create();
        }
        
        public static class Service implements IService 
        {
            /**
             * The listener's type picks the thread. An AsyncCallbackListener makes the request run
             * in the background; any other listener runs it on the caller's thread. The catch
             * covers failures while building or submitting the runnable; failures inside the
             * request are reported by ConnectionRunnable.execute itself.
             */
            public void execute( GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener ) 
            {
                try
                {
                    ConnectionRunnable runnable = new ConnectionRunnable( auth, p_mapIn, listener );
                    
                    if ( listener instanceof AsyncCallbackListener )
                    {
                        // Each call makes its own one-thread pool. Calling shutdown right after
                        // submit still lets the queued task finish, and then lets the thread end,
                        // so no executor stays alive between calls.
                        ExecutorService executor = Executors.newFixedThreadPool( 1 );
                        executor.submit( runnable );
                        executor.shutdown();
                    }
                    else
                    {
                        // On this path the listener is called before execute returns to the
                        // caller.
                        runnable.execute();
                    }
                }
                catch( Exception e )
                {
                    listener.onError( new com.pelmerex.Error( "-1", "Connection error" ) );   
                }
            }

            /**
             * Gives the input object for this service by pointing the shared input factory at
             * ParametersIn before creating.
             */
            public IServiceParametersIn getParemetersInInstance() {
                IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
                srvFact.setImplementationClassName(ParametersIn.class.getName());
                return (IServiceParametersIn) srvFact.create();
            }

            /**
             * Same pattern as above for the output type; the runnable builds its own result object
             * the same way.
             */
            public IServiceParametersOut getParemetersOutInstance() {
                IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                srvFact.setImplementationClassName(ParametersOut.class.getName());
                return (IServiceParametersOut) srvFact.create(); 
            }
            
            /**
             * Holds the request inputs so one object can serve both paths: run on the executor, or
             * execute called directly.
             */
            public class ConnectionRunnable implements Runnable 
            {
                private GeoQAuthenticate auth = null;
                private IServiceParametersIn p_mapIn = null;
                private ICallbackListener listener = null;
                
                public ConnectionRunnable( GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener )
                {
                    this.auth = auth;
                    this.p_mapIn = p_mapIn;
                    this.listener = listener;
                }

                /**
                 * Runnable.run cannot throw checked exceptions, so anything escaping execute is
                 * dropped here. Execute already reports its own failures to the listener.
                 */
                public void run()
                {
                    try
                    {
                        execute();
                    }
                    catch( Exception e ) {}
                }
                
                /**
                 * Builds the result holder first. If that factory step throws, the exception
                 * leaves execute before any listener call and is reported by the catch in
                 * Service.execute.
                 */
                public void execute() throws Exception
                {
                    IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                    factOut.setImplementationClassName( ParametersOut.class.getName() );
                    IServiceParametersOut res = (IServiceParametersOut)factOut.create();
                    
                    InputStream source = null;
                    try
                    {
                        // No separator is added after auth.getURL(), so the base URL must end with
                        // a slash. For example, base "B/" and API "A" give
                        // "B/json/exec/A/soa.api.group.find-groupname".
                        String url = auth.getURL()+( "json/exec/" ) + auth.getApi() + "/soa.api.group.find-groupname";
                        ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
                        
                        String[] aParameterNames = p_mapIn.getParametersNames();
                        // ParametersIn always returns three names, so the guard only matters for
                        // other implementations of the interface. The casts below assume a
                        // ParametersIn in any case.
                        if( aParameterNames != null )
                        {
                            // A pair is added only when its value is non-null; for a non-null
                            // String the class-name check always passes. Query keys drop the "i_"
                            // prefix used in getParametersNames. For example, with only
                            // setName("x") called, the single pair sent is name=x.
                            if( ( (ParametersIn)p_mapIn ).getItems() != null && ( (ParametersIn)p_mapIn ).getItems().getClass().getName().equals( "java.lang.String" ) ) params.add( new BasicNameValuePair( "items", ( (ParametersIn)p_mapIn ).getItems().toString() ) );
                            if( ( (ParametersIn)p_mapIn ).getOffset() != null && ( (ParametersIn)p_mapIn ).getOffset().getClass().getName().equals( "java.lang.String" ) ) params.add( new BasicNameValuePair( "offset", ( (ParametersIn)p_mapIn ).getOffset().toString() ) );
                            if( ( (ParametersIn)p_mapIn ).getName() != null && ( (ParametersIn)p_mapIn ).getName().getClass().getName().equals( "java.lang.String" ) ) params.add( new BasicNameValuePair( "name", ( (ParametersIn)p_mapIn ).getName().toString() ) );
                        }
                        
                        Gson gson = new Gson();
                        // The token, async flag, cron schedule and time zone from the input object
                        // all go to the same GET call. The retry below repeats it with the same
                        // arguments.
                        source = Utility.getInstance().retrieveGetStream( url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params );
                        // A null stream skips parsing and goes to the generic error branch at the
                        // end of this block.
                        if( source != null )
                        {
                            try
                            {
                                String strMessage = Utility.getInstance().convertStreamToString( source );
                                // Gson fills SimplifiedMessage fields whose names match the JSON
                                // keys. An empty body makes Gson return null, so the getResponse
                                // call below throws and the catch reports an error.
                                ParametersOut.SimplifiedMessage response = gson.fromJson( strMessage, ParametersOut.SimplifiedMessage.class );
                                ( (ParametersOut)res ).setMessage( response );
                                
                                // Only "ERROR", "WARNING" and "OK" are handled. Any other response
                                // value, including null, ends the call without notifying the
                                // listener.
                                if( "ERROR".equals( response.getResponse() ) )
                                {
                                    // Code 1006: log in again with the current user type and retry the request once
                                    if("1006".equals( response.getMessageCode() ) && auth.getToken() != null)
                                    {
                                        // The login call is chosen by the stored user type. An
                                        // unknown type skips re-login, but the request below is
                                        // still repeated with the unchanged token.
                                        switch (auth.getUserType()) 
                                        {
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
                                        
                                        // The first stream must be closed here because source is
                                        // reassigned next. Otherwise only the retry's stream would
                                        // reach the finally blocks.
                                        try { source.close(); } catch(Exception e) { }
                                        // auth.getToken() is read again, so the retry sends
                                        // whatever token the login step left in auth.
                                        source = Utility.getInstance().retrieveGetStream( url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params );
                                        if( source != null )
                                        {
                                            try
                                            {
                                                strMessage = Utility.getInstance().convertStreamToString( source );
                                                response = gson.fromJson( strMessage, ParametersOut.SimplifiedMessage.class );
                                                ( (ParametersOut)res ).setMessage( response );
                                                
                                            
                                                // The retry's reply is dispatched like the first
                                                // one, but a second 1006 is reported as a plain
                                                // error with no further retry.
                                                if( "ERROR".equals( response.getResponse() ) )
                                                {
                                                    listener.onError( new com.pelmerex.Error( response.getMessageCode(), response.getMessage() ) );
                                                }
                                                else if( "WARNING".equals( response.getResponse() ) )
                                                {
                                                    listener.onWarning( res );
                                                }
                                                else if( "OK".equals( response.getResponse() ) )
                                                {
                                                    listener.onSuccess( res );
                                                }
                                            }
                                            catch( Exception e ) 
                                            {
                                                e.printStackTrace();
                                                
                                                // Fallback reply: only its message text is set to
                                                // "ERROR". The code passed to onError is whatever a
                                                // new SimplifiedMessage holds, since it is never set
                                                // here.
                                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                                sm.setMessage( "ERROR" );
                                                ( (ParametersOut)res ).setMessage( sm );
                                                listener.onError( new com.pelmerex.Error( sm.getMessageCode(), sm.getMessage() ) );
                                            }
                                            finally
                                            {
                                                try { source.close(); } catch(Exception e) { }
                                            }
                                        }
                                        else
                                        {
                                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                            sm.setMessage( "ERROR" );
                                            ( (ParametersOut)res ).setMessage( sm );
                                            listener.onError( new com.pelmerex.Error( sm.getMessageCode(), sm.getMessage() ) );
                                        }
                                        
                                        // Returning stops the flow from reaching the onError call
                                        // below, which would otherwise report the first reply's
                                        // error after the retry's outcome.
                                        return;
                                    }
                                    
                                    // Reached for any error code other than 1006, or for 1006 when
                                    // no token was held.
                                    listener.onError( new com.pelmerex.Error( response.getMessageCode(), response.getMessage() ) );
                                }
                                else if( "WARNING".equals( response.getResponse() ) )
                                {
                                    listener.onWarning( res );
                                }
                                else if( "OK".equals( response.getResponse() ) )
                                {
                                    listener.onSuccess( res );
                                }
                            }
                            catch( Exception e ) 
                            {
                                e.printStackTrace();
                                
                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                sm.setMessage( "ERROR" );
                                ( (ParametersOut)res ).setMessage( sm );
                                listener.onError( new com.pelmerex.Error( sm.getMessageCode(), sm.getMessage() ) );
                            }
                            finally
                            {
                                // This stream may be closed again by the outer finally. Close
                                // failures, and the exception from a null source, are ignored.
                                try { source.close(); } catch(Exception e) { }
                            }
                        }
                        else
                        {
                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            sm.setMessage( "ERROR" );
                            ( (ParametersOut)res ).setMessage( sm );
                            listener.onError( new com.pelmerex.Error( sm.getMessageCode(), sm.getMessage() ) );
                        }
                    }
                    catch( Exception e )
                    {
                        // Catches anything the inner handlers did not, such as a failure in
                        // retrieveGetStream, and reports it with the fixed code "-1".
                        listener.onError( new com.pelmerex.Error( "-1", "Connection error" ) );   
                    }
                    finally
                    {
                        try { source.close(); } catch(Exception e) { }
                    }
                }
            }    
        }
    }

    // Request values and execution options for the lookup. Every setter returns this, so calls can
    // be chained before execute.
    public static class ParametersIn implements IServiceParametersIn
    {
    	/**
    	 * One type table shared by all instances. The static block fills it once, with the same
    	 * names and types the two array methods return.
    	 */
    	private static HashMap<String,String> m_hmTypes = null;
    	
    	private boolean isAsync = false;
    	private String scheduled = null;
    	private String timezone = null;
    	
    	private String i_items = null;
    	private String i_offset = null;
    	private String i_name = null;
    	
    	static 
    	{
    		m_hmTypes = new HashMap<String,String>();
    		m_hmTypes.put( "i_items", "java.lang.String" );
    		m_hmTypes.put( "i_offset", "java.lang.String" );
    		m_hmTypes.put( "i_name", "java.lang.String" );
    	}
    	
    	/**
    	 * Shortcut that runs this object through a new Service. The listener type still decides
    	 * whether the call blocks.
    	 */
    	public void execute( GeoQAuthenticate auth, ICallbackListener listener ) {
    		NewInstance.getInstance().execute( auth, this, listener );
    	}
    	
        /**
         * Returns null for any name not in the table, including the unprefixed query keys such as
         * "name".
         */
        public String getParameterType(String parameter) {
            String strRes = null;
            if( m_hmTypes != null ) strRes = m_hmTypes.get( parameter );
            return strRes;
        }

        /**
         * Builds a new array on each call, in the same order as getParametersTypes. The execute
         * path only checks that the result is non-null.
         */
        public String[] getParametersNames() {
            String[] aStrRes = new String[3];
            aStrRes[0] = "i_items";
            aStrRes[1] = "i_offset";
            aStrRes[2] = "i_name";
            return aStrRes;
        }
        
        public String[] getParametersTypes() {
            String[] aStrRes = new String[3];
            aStrRes[0] = "java.lang.String";
            aStrRes[1] = "java.lang.String";
            aStrRes[2] = "java.lang.String";
            return aStrRes;
        }
        
        /**
         * Only passed on to retrieveGetStream. It is separate from the listener-based choice of
         * thread in Service.execute.
         */
        public ParametersIn withAsynchronousExecution() {
            this.isAsync = true;
            return this;
        }
        
        /**
         * Stored as given with no validation; null, the default, is passed through unchanged.
         */
        public ParametersIn withScheduleCron( String cronPattern ) {
            this.scheduled = cronPattern;
            return this;
        }
        
        /**
         * Stored as given with no validation and passed to retrieveGetStream next to the cron
         * pattern.
         */
        public ParametersIn withTimeZone( String timezone )
        {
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
        
    	public String getItems(){
    		return this.i_items;
    	}
    	
    	public ParametersIn setItems( String p_i_items ){
    		this.i_items = p_i_items;
            return this;
    	}
    	
    	public String getOffset(){
    		return this.i_offset;
    	}
    	
    	public ParametersIn setOffset( String p_i_offset ){
    		this.i_offset = p_i_offset;
            return this;
    	}
    	
    	public String getName(){
    		return this.i_name;
    	}
    	
    	public ParametersIn setName( String p_i_name ){
    		this.i_name = p_i_name;
            return this;
    	}
    	
    }
    
    // Result handed to onSuccess and onWarning. Error paths also store a message here before
    // calling onError, but do not pass this object to the listener.
    public static class ParametersOut implements IServiceParametersOut
    {
    	/**
    	 * Holds the parsed reply from the last request made, or the "ERROR" fallback when reading
    	 * or parsing failed.
    	 */
    	private SimplifiedMessage message = null;
    	
    	public SimplifiedMessage getMessage() {
    		return message;
    	}

    	public void setMessage( SimplifiedMessage message ) {
    		this.message = message;
    	}
    	
    	/**
    	 * Gson target for the reply body. Field names must match the JSON keys, and response,
    	 * message code and message text come from Bean.
    	 */
    	public static class SimplifiedMessage extends Bean
    	{
    		private String type						= null;
    		private Authenticate authenticate		= null;
    		/**
    		 * Left null by Gson when the reply has no matching key, so readers should check for
    		 * null before use.
    		 */
    		private List<Data> data					= null;
    		private String ticket					= null;
    		/**
    		 * Paging details from the reply, filled only when the JSON carries a matching key.
    		 */
    		private Paging paging					= null;

    		public String getType() {
    			return type;
    		}

    		public void setType( String type ) {
    			this.type = type;
    		}

    		public Authenticate getAuthenticate() {
    			return authenticate;
    		}

    		public void setAuthenticate( Authenticate authenticate ) {
    			this.authenticate = authenticate;
    		}
    		
    		public List<Data> getData() {
    			return data;
    		}

    		public void setData( List<Data> data ) {
    			this.data = data;
    		}

    		public String getTicket() {
    			return ticket;
    		}

    		public void setTicket( String ticket ) {
    			this.ticket = ticket;
    		}

    		public Paging getPaging() {
    			return paging;
    		}

    		public void setPaging( Paging paging ) {
    			this.paging = paging;
    		}
    	}
    }
    
}
