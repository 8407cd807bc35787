/*
 * Sends a create request for a user group to the soa.api.group.create endpoint and reports the
 * parsed JSON reply to an ICallbackListener. Callers fill a ParametersIn and call its execute.
 * That call obtains a Service through NewInstance. The Service runs a ConnectionRunnable either on
 * its own single-thread executor, when the listener is an AsyncCallbackListener, or on the
 * caller's thread. The runnable POSTs the non-null description, key and name fields and stores the
 * reply in a ParametersOut before calling onSuccess, onWarning or onError. On an ERROR reply with
 * code 1006 and a token present, it logs in again for the current user type and repeats the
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.common.services.ResourceId;

/**
 * Creates a user group through the soa.api.group.create service.
 */
public interface UserGroup_CreateService 
{
    /**
     * Factory helpers that hand out a fresh Service and, through it, a fresh ParametersIn for this
     * endpoint.
     */
    class NewInstance
    {
        /**
         * Builds a whole Service only to ask it for an input object; the cast holds because
         * Service.getParemetersInInstance names ParametersIn as the class to create.
         */
        public static ParametersIn getInputData()
        {
            return (ParametersIn)(NewInstance.getInstance().getParemetersInInstance());
        }
    
        public static IService getInstance()
        {
            // The implementation class name is set on the factory just before create(), so the
            // order of these two calls decides which class create() is asked for.
            IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();            
            srvFact.setImplementationClassName(UserGroup_CreateService.NewInstance.Service.class.getName());
    		
            return srvFact.create();
        }
        
        public static class Service implements IService
        {
        
            /**
             * Chooses the thread the request runs on from the listener's type. The outcome is then
             * reported only through the listener, never by return value or exception.
             */
            public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener)
            {   
                try
                {       		
            		ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
            		// Async path: each call makes a one-thread pool, submits the task and calls
            		// shutdown, which lets the submitted task finish and then lets the pool's
            		// thread end, so no executor outlives the request.
            		if (listener instanceof AsyncCallbackListener)
            		{
	                    ExecutorService executor = Executors.newFixedThreadPool(1);
	                    executor.submit(runnable);
	                    executor.shutdown();
            		}
            		else
            		{
            			// Synchronous path: the request and every listener callback run on the
            			// caller's thread before execute returns.
            			runnable.execute();
            		}
                }
                catch(Exception e)
                {
                    // Catches failures in building, submitting or running the task on the caller's
                    // thread and turns them into the fixed "-1" connection error; exceptions
                    // inside a task already running on the executor never reach here.
                    listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                }
            }
            
            /**
             * Names ParametersIn as the class the input factory should create;
             * NewInstance.getInputData casts the result on that basis.
             */
            public IServiceParametersIn getParemetersInInstance()
            {
                IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();            
                srvFact.setImplementationClassName(UserGroup_CreateService.ParametersIn.class.getName());

                return srvFact.create();
            }
            
            public IServiceParametersOut getParemetersOutInstance()
            {
                IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();          
                srvFact.setImplementationClassName(UserGroup_CreateService.ParametersOut.class.getName());

                return srvFact.create();
            }
            
            
            /**
             * Carries the authentication, inputs and listener from Service.execute to the actual
             * HTTP exchange, so the same code serves both the executor and the direct call.
             */
            public class ConnectionRunnable implements Runnable
        	{
        		private GeoQAuthenticate auth = null; 
        		private IServiceParametersIn p_mapIn = null; 
        		private ICallbackListener listener = null;
        		
        		public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener)
        		{
        			this.auth = auth;
        			this.p_mapIn = p_mapIn;
        			this.listener = listener;
        		}

        		@Override
        		public void run() 
        		{
        			// Runnable.run cannot throw checked exceptions, so anything escaping execute
        			// is dropped here; execute's own outer catch already reports most failures as
        			// onError.
        			try
        			{
        				execute();
        			}
        			catch(Exception e)
        			{
        				
        			}
        		}
        		
        		/**
        		 * Performs one request, plus at most one retry after re-login, and always ends by
        		 * closing the stream it holds. The listener gets at most one of onSuccess,
        		 * onWarning or onError unless a callback itself throws.
        		 */
        		public void execute() throws Exception 	
        	    {            
        	        IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
        	        factOut.setImplementationClassName(UserGroup_CreateService.ParametersOut.class.getName());  

        	        // res is the single output object; each branch sets its message before calling
        	        // the listener, so callbacks can read the reply through getMessage.
        	        IServiceParametersOut res = (IServiceParametersOut)factOut.create();

        	        InputStream source = null;

        	        try
        	        {
        	            // The base URL is joined without a separator: with base "U" and api "A"
        	            // the result is "Ujson/exec/A/soa.api.group.create", so the base must
        	            // carry its own trailing separator.
        	            String url = auth.getURL() + "json/exec/"+ auth.getApi() +"/"+ "soa.api.group.create";
        	            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        	            
        	            // Without inputs no form fields are sent, but the call at 161 still reads
        	            // p_mapIn. A null p_mapIn therefore throws there and ends in the outer
        	            // catch as the "-1" connection error.
        	            if(p_mapIn != null)
        	            {             
        	                String[] aParameterNames = p_mapIn.getParametersNames();
        	                
        	                if(aParameterNames != null)
        	                {
        	                           
        	                      	// The getters return String, so the class check passes
        	                      	// whenever the value is non-null and null fields are simply
        	                      	// left out. For example, a null description, key "k" and name
        	                      	// "n" send only key=k and name=n.
        	                      	if((((ParametersIn)p_mapIn).getDescription() != null) && (((ParametersIn)p_mapIn).getDescription().getClass().getName().equals("java.lang.String")))
        	                        {
        	                            params.add(new BasicNameValuePair("description", ((ParametersIn)p_mapIn).getDescription().toString())); 
        	                        }
        	                 
        	                           
        	                      	if((((ParametersIn)p_mapIn).getKey() != null) && (((ParametersIn)p_mapIn).getKey().getClass().getName().equals("java.lang.String")))
        	                        {
        	                            params.add(new BasicNameValuePair("key", ((ParametersIn)p_mapIn).getKey().toString())); 
        	                        }
        	                 
        	                           
        	                      	if((((ParametersIn)p_mapIn).getName() != null) && (((ParametersIn)p_mapIn).getName().getClass().getName().equals("java.lang.String")))
        	                        {
        	                            params.add(new BasicNameValuePair("name", ((ParametersIn)p_mapIn).getName().toString())); 
        	                        }
        	                    
        	                }
        	            }

        	            Gson gson = new Gson();

        	            // The token, async flag, cron schedule and time zone from the inputs go to
        	            // the POST helper along with the form fields.
        	            source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);

        	            if(source != null)
        	            {
	        	            try
	        	            {
	        	                // The whole body is read into a string and mapped by Gson onto
	        	                // SimplifiedMessage. If the reply's response value is none of
	        	                // ERROR, WARNING or OK, no listener method is called at all.
	        	                ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
	        	                ((ParametersOut)res).setMessage(response);
	        	    
	        	                // An exception thrown by any listener callback in this block lands
	        	                // in the catch at 268, which then also calls onError, so a failing
	        	                // onSuccess is followed by onError.
	        	                if("ERROR".equals(response.getResponse()))
	        	                {
	        	                    // Error 1006: log in again with the current user type and retry once
	        	                    if("1006".equals(response.getMessageCode()))
	        	                    {
	        	                        // Re-login is tried only when a token exists; otherwise
	        	                        // the 1006 error is passed straight to onError with the
	        	                        // server's code and message.
	        	                        if(auth.getToken() != null)
	        	                        {  
	        	                            // A user type matching none of the four cases logs in
	        	                            // again in no way, yet the request is still repeated
	        	                            // below with the current token.
	        	                            switch(auth.getUserType()) 
	        	                            {
	        	                                case GeoQAuthenticate.APPLICATION_USER_AUTH:{					
	        	                                            auth.getLogin().loginAsApplication();
	        	                                            break;
	        	                                       }
	        	                                case GeoQAuthenticate.REGISTERED_USER_AUTH:{
	        	                                            auth.getLogin().loginAsUser();
	        	                                            break;
	        	                                       }
	        	                                case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:{				
	        	                                            auth.getLogin().loginAsDevice();
	        	                                            break;
	        	                                       }
	        	                                case GeoQAuthenticate.ANONYMOUS_AUTH:{               
	        	                                            auth.getLogin().loginAsAnonymous(); 
	        	                                            break;
	        	                                       }
	        	                            }
	        	    
	        	                            try
	        	                            {
	        	                                // The first reply stream is closed before source is
	        	                                // reassigned, because after the reassignment nothing
	        	                                // else refers to it.
	        	                                source.close();
	        	                            }
	        	                            catch (Exception ignore) { }
	        	                            // The single retry uses the GET helper with the same
	        	                            // URL and fields and reads the token again after
	        	                            // re-login. Its ERROR result goes straight to onError
	        	                            // whatever its code, so there is no second retry.
	        	                            source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
	        	                            if(source != null)
	        	                            {
	        	                                try
	        	                                {
	        	                                    response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
	        	                                    ((ParametersOut)res).setMessage(response);

	        	                                    if("ERROR".equals(response.getResponse()))
	        	                                    {
	        	                                        listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
	        	                                    }
	        	                                    else if("WARNING".equals(response.getResponse()))
	        	                                    {
	        	                                        listener.onWarning(res);
	        	                                    }
	        	                                    else if("OK".equals(response.getResponse()))
	        	                                    {
	        	                                        listener.onSuccess(res);
	        	                                    }
	        	                                }
	        	                                catch(Exception e)
	        	                                {
	        	                                    e.printStackTrace();
	        	                                    // A retry body that cannot be read or parsed is
	        	                                    // reported as an error whose message is "ERROR",
	        	                                    // with whatever message code a fresh
	        	                                    // SimplifiedMessage holds.
	        	                                    response = new ParametersOut.SimplifiedMessage();
	        	                                    response.setMessage("ERROR");
	        	                                    ((ParametersOut)res).setMessage(response);
	        	                                    listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
	        	                                }
	        	                                finally
	        	                                {
	        	                                    try
	        	                                    {
	        	                                        source.close();
	        	                                    }
	        	                                    catch (Exception ignore) { }
	        	                                }
	        	                            }
	        	                            else
	        	                            {
	        	                                // A null retry stream gets the same "ERROR" reply
	        	                                // and onError as a parse failure.
	        	                                response = new ParametersOut.SimplifiedMessage();
	        	                                response.setMessage("ERROR");
	        	                                ((ParametersOut)res).setMessage(response);
	        	                                listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
	        	                            }
	        	                        }
	        	                        else
	        	                        {
	        	                            listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
	        	                        }
	        	                    }
	        	                    else
	        	                    {
	        	                        listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
	        	                    }
	        	                }
	        	                else if("WARNING".equals(response.getResponse()))
	        	                {
	        	                    listener.onWarning(res);
	        	                }
	        	                else if("OK".equals(response.getResponse()))
	        	                {
	        	                    listener.onSuccess(res);
	        	                }
	        	            }
	        	            catch(Exception e)
	        	            {
	        	                // Reached when the first reply cannot be read or parsed, or when a
	        	                // listener callback or re-login in the block above throws.
	        	                e.printStackTrace();
	        	                ParametersOut.SimplifiedMessage response = new ParametersOut.SimplifiedMessage();
	        	                response.setMessage("ERROR");
	        	                ((ParametersOut)res).setMessage(response);
	        	                listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
	        	            }
	        	            finally
	        	            {
	        	                try
	        	                {
	        	                    // After a retry, source points to the retry stream, which may
	        	                    // already be closed, or is null if the retry returned nothing;
	        	                    // any close failure, including that null, is ignored.
	        	                    source.close();
	        	                }
	        	                catch (Exception ignore) { }
	        	            }
        	            } 
        	            else 
        	            {
        	                // A null stream from the POST helper is reported like a parse failure,
        	                // with the message "ERROR".
        	                ParametersOut.SimplifiedMessage response = new ParametersOut.SimplifiedMessage();
        	                response.setMessage("ERROR");
        	                ((ParametersOut)res).setMessage(response);
        	                listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
        	            }
                	}
        	        catch(Exception e)
        	        {
        	            // Any exception not handled inside, such as a failure building the URL, or
        	            // one thrown by the listener in the branches outside the inner try, ends
        	            // here as the fixed "-1" connection error.
        	            listener.onError(new com.pelmerex.Error("-1", "Connection error"));
        	        }
        	        finally
        	        {
        	            // Last guard that the stream is closed on every path; closing a stream
        	            // twice is tolerated because its errors are ignored.
        	            if(source != null)
        	            {
        	                try
                            {
        	                    source.close();
                            }
        	                catch (Exception ignore) { }
    	                }
        	        }
        	    }
        	}
        }
    }

    /**
     * Mutable input holder whose setters return this so calls can be chained. Its three fields
     * feed the form fields and its execution options feed the request helper's async, schedule and
     * time-zone arguments.
     */
    public class ParametersIn implements IServiceParametersIn
    {
        private boolean isAsync = false;
        private String scheduled = null;
        private String timezone = null;
        
        /**
         * Static lookup from the internal field names to type names, filled once when the class
         * loads and read only by getParameterType.
         */
        private static HashMap<String,String> m_hmTypes = null;
        
        static
        {
            m_hmTypes = new HashMap<String,String>();
            
            m_hmTypes.put("i_description", "java.lang.String");
            m_hmTypes.put("i_key", "java.lang.String");
            m_hmTypes.put("i_name", "java.lang.String");
        }
        
    
        private String i_description = null;
        private String i_key = null;
        private String i_name = null;
    
    
        
    
        /**
         * Executes the service with these parameters
         */
        public void execute(GeoQAuthenticate auth, ICallbackListener listener)
        {            
            // Each call builds a new Service through the factory and passes this object as its
            // input.
            UserGroup_CreateService.NewInstance.getInstance().execute(auth, this, listener);
        }
    
        /**
         * Returns null for any name not in the map, including the wire names "description", "key"
         * and "name", which lack the "i_" prefix.
         */
        public String getParameterType(String parameter)
        {
            String strRes = null;
            
            if(m_hmTypes != null)
            {
                strRes = m_hmTypes.get(parameter);
            }
            
            return strRes;
        }
    
        public String[] getParametersNames()
        {
            // A new array is returned each time, so callers may change it freely; the runnable
            // only checks that it is non-null.
            String[] aStrRes = {"i_description", "i_key", "i_name"};
                    
            return aStrRes;
        }
    
        public String[] getParametersTypes()
        {
            // Listed in the same order as getParametersNames, so index i of each array describes
            // the same field.
            String[] aStrRes = {"java.lang.String", "java.lang.String", "java.lang.String"};
                    
            return aStrRes;
        }
        
        
    
        /**
         * Sets as Asynchronous Execution
         */
        public ParametersIn withAsynchronousExecution()
        {
            // This flag is only passed to the request helpers. Which thread runs the request
            // depends on the listener type instead.
            this.isAsync = true;
            return this;
        }
        
        /**
         * Set the time and date for recurring execution using Cron Pattern
         * @param cronPattern cron pattern for recurring execution
         */
        public ParametersIn withScheduleCron(String cronPattern)
        {
            // Stored and passed unchanged as the schedule argument of both the POST and the retry
            // request.
            this.scheduled = cronPattern;
            return this;
        }
        
        /**
         * Identify the User's Timezone for Recurring
         * @param timezone time zone for the recurring execution
         */
        public ParametersIn withTimeZone(String timezone)
        {
            // Passed unchanged as the time-zone argument alongside the schedule.
            this.timezone = timezone;
            return this;
        }
        
        public boolean isAsync()
        {
            return this.isAsync;
        }
        
        public String getScheduled()
        {
            return this.scheduled;
        }
        
        public String getTimeZone()
        {
            return this.timezone;
        }
    
        public String getDescription()
        {
            return this.i_description;
        }
    
        public ParametersIn setDescription(String p_i_description)
        {
            this.i_description = p_i_description;
            return this;
        }
    
        public String getKey()
        {
            return this.i_key;
        }
    
        public ParametersIn setKey(String p_i_key)
        {
            this.i_key = p_i_key;
            return this;
        }
    
        public String getName()
        {
            return this.i_name;
        }
    
        public ParametersIn setName(String p_i_name)
        {
            this.i_name = p_i_name;
            return this;
        }
    
    }

    /**
     * Result holder that the runnable fills before any listener callback, so listeners read the
     * server reply through getMessage.
     */
    public class ParametersOut implements IServiceParametersOut
    {
        private SimplifiedMessage message = null;
        
        public SimplifiedMessage getMessage()
        {
            return this.message;
        }
        
        public void setMessage(SimplifiedMessage message)
        {
            this.message = message;
        }
        
        /**
         * Gson target for the reply body. Its own fields map by name to JSON keys, while response,
         * message code and message come from the inherited Bean, which the runnable reads to pick
         * the callback.
         */
        public static class SimplifiedMessage extends Bean
        {
            private String type = null;
            private Authenticate authenticate = null;
            private ResourceId data = null;
            private String ticket = null;
            private Paging paging = null;
            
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
            
            public ResourceId getData()
            {
                return this.data;
            }
            
            public void setData(ResourceId data)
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
