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

/**
 * <B>Description:</B> Service definition for User_FindUsernameService
 */
public interface User_FindUsernameService
{
	
	
	/**
	 * NewInstance
	 * <BR><B>Description:</B> Static functions to create a service instance of User_FindUsernameService and its input data. 
	 * <BR><B>Note:</B> The service is executed asynchronously when the callback listener is an
	 * AsyncCallbackListener, and synchronously otherwise.<BR><BR>
	 */
	class NewInstance
	{

		public static ParametersIn getInputData()
		{
  			// A full service instance is built just to obtain a fresh, empty ParametersIn.
  			IService srv                             = getInstance();
  			ParametersIn m_mapParamters              = (ParametersIn) srv.getParemetersInInstance();
  			return m_mapParamters;
  		}

		public static IService getInstance()
		{
			// Get the abstract factory corresponding to service Find username
			IServiceFactory.ServiceFactory srvFact   = IServiceFactory.ServiceFactory.getInstance();
			// Set the name of the concrete class in charge os service execution
			srvFact.setImplementationClassName(Service.class.getName());
        // Create service
			IService service                         = (IService) srvFact.create();
			return service;
		}


		/**
		 * Service
		 * <BR><B>Description:</B> Execute service Find username.
		 */
		public static class Service implements IService
		{
			/**
			 * ConnectionRunnable
			 * <BR><B>Description:</B> Auxiliary class to set service execution as thread
			 */
			public class ConnectionRunnable implements Runnable
			{		
				private GeoQAuthenticate auth             = null;
				private IServiceParametersIn p_mapIn      = null;
				private ICallbackListener listener        = null;
				
				/**
				 * ConnectionRunnable Constructor
				 * <BR><B>Param1</B>    auth map for authentication data
				 * <BR><B>Param2</B>    p_mapIn the input map of type I(parameters execution).
				 * <BR><B>Param3</B>    icallbacklistener
				 */
				public ConnectionRunnable(GeoQAuthenticate auth,IServiceParametersIn p_mapIn,ICallbackListener listener)
				{
					this.auth                             = auth;
					this.p_mapIn                          = p_mapIn;
					this.listener                         = listener;
				}
   		
				/**
				* overwritten run method
				*/
				public void run()
				{
					// Exceptions escaping execute are dropped here. In asynchronous mode the
					// listener is then never told.
					try
					{
						execute();
					} catch (Exception e) 
				   {
					}
				}
   		
				/**
				 * Execution method of the thread.
				 * @throws Exception 
   		    */
				public void execute() throws Exception
				{
					
  		         // Get the abstract factory corresponding to parameters out of the service
			       IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
               // Set the name of the concrete class in charge of parameters out
               factOut.setImplementationClassName(ParametersOut.class.getName());
			       // Create out parameters instance
			       ParametersOut res                                              = (ParametersOut) factOut.create();
			       InputStream source                                             = null;
			       try
			       {
				      //Build request url
				      String url                                              = new StringBuilder(String.valueOf(auth.getURL())).append("json/exec/").append(auth.getApi()).append("/soa.api.user.find-username").toString();
   				   //build request parameters
					   ArrayList<NameValuePair> params                         = new ArrayList<NameValuePair>();
					   String[] aParameterNames                                = p_mapIn.getParametersNames();
					   // A p_mapIn that is not a ParametersIn fails the cast inside the outer try
					   // and is reported as error "-1", "Connection error".
					   if(aParameterNames!=null)
				      {
				      	// A parameter is sent only when it is non-null. The getters return String,
				      	// so the class check always passes for a non-null value, and an empty
				      	// string is still sent. Parameters go out in the order items, offset,
				      	// name.
				      	if(((ParametersIn)p_mapIn).getItems()!=null && ((ParametersIn)p_mapIn).getItems().getClass().getName().equals("java.lang.String")){
				              params.add(new BasicNameValuePair("items", ((ParametersIn)p_mapIn).getItems().toString()));
				          }
				      	if(((ParametersIn)p_mapIn).getOffset()!=null && ((ParametersIn)p_mapIn).getOffset().getClass().getName().equals("java.lang.String")){
				              params.add(new BasicNameValuePair("offset", ((ParametersIn)p_mapIn).getOffset().toString()));
				          }
				      	if(((ParametersIn)p_mapIn).getName()!=null && ((ParametersIn)p_mapIn).getName().getClass().getName().equals("java.lang.String")){
				              params.add(new BasicNameValuePair("name", ((ParametersIn)p_mapIn).getName().toString()));
				          }
				      }
			    	   Gson gson                = new Gson();
   			      // The async flag, cron pattern and time zone from the input are forwarded
   			      // unchanged with every request, including the retry.
   			      source                   = Utility.getInstance().retrieveGetStream(url,auth.getToken(),p_mapIn.isAsync(),p_mapIn.getScheduled(),p_mapIn.getTimeZone(), params);
			          if(source!=null)
			          {
			          	try
			             {
			          		String strResponse = Utility.getInstance().convertStreamToString(source);
			          		ParametersOut.SimplifiedMessage response = gson.fromJson(strResponse,ParametersOut.SimplifiedMessage.class);
   				    	 // Load parameters out
   				    	 res.setMessage(response);

				          // Process output
	                 if("ERROR".equals(response.getResponse()))
					     {
	                    // Only message code "1006" on a request that carried a token triggers a
	                    // fresh login and one retry. Any other ERROR, or an ERROR with no token,
	                    // goes straight to onError below.
	                    if("1006".equals(response.getMessageCode()) && auth.getToken()!=null){
	                    	// Log in again with the same user type and retry the request once
	                    	switch(auth.getUserType())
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
	       			      	// An unknown user type skips the login but still retries once with the
	       			      	// token it already has.
	       			      	default:
	       			      		break;
	       			      }
	                    	
	                    	// The retry reuses the same URL and parameters and reads the token
	                    	// again, so it picks up whatever the login just stored. There is no
	                    	// further retry: a second ERROR is passed to onError.
	                    	try {source.close();} catch (Exception e){}
	                    	source                   = Utility.getInstance().retrieveGetStream(url,auth.getToken(),p_mapIn.isAsync(),p_mapIn.getScheduled(),p_mapIn.getTimeZone(), params);
	                        if(source==null)
	                        {
	                        	ParametersOut.SimplifiedMessage sm        = new ParametersOut.SimplifiedMessage();
	                        	sm.setMessage("ERROR");
	                        	res.setMessage(sm);
	                        	listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
	                        }
	                        if(source!=null)
	                        {
	                        	try
	                           {
	                        		strResponse = Utility.getInstance().convertStreamToString(source);
	                        		response = gson.fromJson(strResponse,ParametersOut.SimplifiedMessage.class);
	           				    	 // Load parameters out
	           				    	 res.setMessage(response);

	           				    	 if("ERROR".equals(response.getResponse()))
	           					     {						 
	           				           // The retried reply is dispatched with the same rules as
	           				           // the first reply.
	           				           listener.onError(new com.pelmerex.Error(response.getMessageCode(),response.getMessage()));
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
				               	 // Parse or listener failures replace the stored message with one
				               	 // whose message is "ERROR", so getMessage no longer holds the
				               	 // server reply.
				               	 ParametersOut.SimplifiedMessage sm        = new ParametersOut.SimplifiedMessage();
			      	          	 sm.setMessage("ERROR");
			      	          	 res.setMessage(sm);
	            				 listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
	           				   }
	           				   finally
	     	    	              {
	           					 // Close connection
	           					 if(source!=null)
	           					 {
	           					    // Closing is best effort; a failure to close is ignored so
	           					    // that it cannot replace the result already reported.
	           					    try {source.close();} catch (Exception e){}
	           					 }
	     	    	              }   					 
	     					 } 
	                    }
	                    else
	                    {
	                    	listener.onError(new com.pelmerex.Error(response.getMessageCode(),response.getMessage()));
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
			            	 e.printStackTrace();
			            	 ParametersOut.SimplifiedMessage sm        = new ParametersOut.SimplifiedMessage();
		      	          	 sm.setMessage("ERROR");
		      	          	 res.setMessage(sm);
		      	          	 listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
					     }
			             finally
			             {
				        	    // Close connection
				    	        if(source!=null)
				    	        {
				    	           try {source.close();} catch (Exception e){}
				    	        }
			            	}					 
                  }
			          else
			          {
			        	  ParametersOut.SimplifiedMessage sm        = new ParametersOut.SimplifiedMessage();
		      	          	 sm.setMessage("ERROR");
		      	          	 res.setMessage(sm);
		      	          	 listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
			          }
			       }
			       catch(Exception e)
			       {
				      // Any failure while building or sending the request, rather than while
				      // parsing the reply, is reported under the fixed code "-1".
				      listener.onError(new com.pelmerex.Error("-1","Connection error"));
			       }
			       finally
                {
				      // Close connection
				      if(source!=null) 
                  {
			        	   try {source.close();} catch (Exception e){}
                  }
			       }
			    
				}// execute
   		 
			} // class ConnectionRunnable


			/**
        * Get the input data template structure.
        * @return a new input parameters instance
   		  */
			public IServiceParametersIn getParemetersInInstance()
			{
   			IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
         // Set immediately before create so the factory produces this service's ParametersIn.
         srvFact.setImplementationClassName(ParametersIn.class.getName());
         IServiceParametersIn paramIn                           = (IServiceParametersIn) srvFact.create();
			   return paramIn;
			}

			/**
      	 * Get the output data template structure.
      	 * @return a new output parameters instance
    		 */
			public IServiceParametersOut getParemetersOutInstance()
			{
   			IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
         // Set immediately before create so the factory produces this service's ParametersOut.
         srvFact.setImplementationClassName(ParametersOut.class.getName());
         IServiceParametersOut paramOut                         = (IServiceParametersOut) srvFact.create();
			   return paramOut;
			}

			/**
			 * Execute service
			 * <BR><B>Param1</B>    map for authentication data
			 * <BR><B>Param2</B>    p_mapIn the input map with parameters in associated to service.
			 * <BR><B>Param3</B>    ICallbackListener
			 */
			public void execute(GeoQAuthenticate auth,IServiceParametersIn p_mapIn,ICallbackListener listener)
			{
				try
				{
					    //Create runnable instance
                   ConnectionRunnable runnable            = new ConnectionRunnable(auth,p_mapIn,listener);
   				 //Define service invocation type (sync or async)
   				 if(listener instanceof AsyncCallbackListener)
   				 {
   		          //async invocation (create new thread from pool)
   		          ExecutorService executor                  = Executors.newFixedThreadPool(1);
   		          executor.submit(runnable);
                   //shutdown pool when all thread have been terminated
   		          executor.shutdown();
   				 }
   				 else
   				 {
   		          // Synchronous mode runs on the caller's thread, so the listener has been called
   		          // before execute returns.
   		          runnable.execute();
   				 }
				}
				catch(Exception e)
				{
					listener.onError(new com.pelmerex.Error("-1","Connection error"));
				}
			} // execute
		} //Class Service
	} // NewInstance


	/**
	 * ParametersIn
	 * <BR><B>Description:</B> Input parameters for service User FindUsernameService
	 */
	class ParametersIn implements IServiceParametersIn
	{
    /**
     * By default the call is not asynchronous, not scheduled and has no time zone.
     */
    private boolean isAsync                = false;
    private String scheduled               = null;
    private String timezone                = null;
		private String i_items                 = null;
		private String i_offset                = null;
		private String i_name                  = null;
		/**
		 * Keys are the field names with the "i_" prefix, not the request names such as "items";
		 * getParameterType must be asked with these keys.
		 */
		private static HashMap<String,String> m_hmTypes        = null;
		
		/**
		 * Parameter types
		 */
		static
		{
			m_hmTypes                                  = new HashMap<String,String>();
			m_hmTypes.put("i_items","java.lang.String");
			m_hmTypes.put("i_offset","java.lang.String");
			m_hmTypes.put("i_name","java.lang.String");
		}

    /**
		 * Execute service User FindUsernameService with callback listener defined as parameter.
		 * @param auth Authenticate information
		 * @param listener Callback listener to capture service response
		 */
      public void execute(GeoQAuthenticate auth,ICallbackListener listener)
      {
		 	// A new service instance is created on every call, so calls share no state beyond this
		 	// parameter object.
		 	IService service                           = NewInstance.getInstance();
		 	service.execute(auth,this,listener);
      }

		/** Return the parameter type 
		 * @param parameter
		 * @return parameter type if it is defined or null otherwise
		 */
		public String getParameterType(String parameter)
		{ 
			String strRes                                  = null; 
			if(m_hmTypes!=null)
			{
                // A name that is not in the table yields null.
                strRes                                     = m_hmTypes.get(parameter); 
			}
			return  strRes;
		}

		/** Return the parameters names as string array with all the parameters names
		 * @return the parameters names
		 */
		public String[] getParametersNames()
		{ 
			// This order must stay aligned with getParametersTypes, index by index.
			String[] aStrRes                             	= { "i_items", "i_offset", "i_name" }; 
			return  aStrRes;
		}

		/** Return the parameters types as string array with all the parameters types in correct order
		 * @return the parameters types
		 */
		public String[] getParametersTypes()
		{ 
			String[] aStrRes                             	= { "java.lang.String", "java.lang.String", 
			"java.lang.String" }; 
			return  aStrRes;
		}

		/**
		 * Define the service invocation as asynchronous.
		 * <BR><B>Retrun:</B>   Return this instance 
		 */
		public ParametersIn withAsynchronousExecution()
		{
                isAsync                                = true;
		return this;
		}

		/**
		 * Define the cron pattern for a scheduled invocation.
		 * <BR><B>Retrun:</B>   Return this instance 
		 */
		public ParametersIn withScheduleCron(String cronPattern)
		{
                // The pattern is stored as given; nothing here checks its syntax.
                scheduled                              = cronPattern; 
		return this;
		}

		/**
		 * Define the timezone for scheduled services.
		 * <BR><B>Retrun:</B>   Return this instance 
		 */
		public ParametersIn withTimeZone(String timezone)
		{
                // The time zone only matters together with a schedule, and is likewise stored
                // unchecked.
                this.timezone                          = timezone; 
		return this;
		}

	  
    public boolean isAsync()
		{
		return isAsync;
		}
    
		public String getScheduled()
		{
		return scheduled;
		}
    
		public String getTimeZone()
		{
		return timezone;
		}
    
	
		
		

		  
		public String getItems()
		{
		return i_items;
		}
		
		
		public ParametersIn setItems(String p_i_items)
		{
		    i_items                         = p_i_items; 
		    return this;
		}
		
		

		  
		public String getOffset()
		{
		return i_offset;
		}
		
		
		public ParametersIn setOffset(String p_i_offset)
		{
		    i_offset                         = p_i_offset; 
		    return this;
		}
		
		

		  
		public String getName()
		{
		return i_name;
		}
		
		
		public ParametersIn setName(String p_i_name)
		{
		    i_name                         = p_i_name; 
		    return this;
		}
		
		
	} // ParametersclassIn.

	/**
	 * ParametersOut
	 * <BR><B>Description:</B> Output parameters for service User FindUsernameService.
	 */
	class ParametersOut implements IServiceParametersOut
	{
		private SimplifiedMessage message = null;		
		
		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * The response, messageCode and message values read during execution come from Bean. The
		 * fields below are filled by Gson from matching JSON names.
		 */
		public static class SimplifiedMessage extends Bean{
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * Stays null when the reply has no data member, so callers must check it before
			 * iterating.
			 */
			private List<Account> data = null;
			private String ticket = null;
			private Paging paging = null;
	
			/**
			 * @return the type
			 */
			public String getType() {
				return type;
			}
			/**
			 * @param type the type to set
			 */
			public void setType(String type) {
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
			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}
			/**
			 * @return the data
			 */
			public List<Account> getData() {
				return data;
			}
			/**
			 * @param data the data to set
			 */
			public void setData(List<Account> data) {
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
			public void setTicket(String ticket) {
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
			public void setPaging(Paging paging) {
				this.paging = paging;
			}
		}
	}
}
