/*
 * Wraps one remote call, soa.api.layer.subscribe, in a command-style service. ParametersIn
 * collects an id, a resource id and execution options through chained setters, then its execute
 * hands itself to a new Service built by the factory. Service wraps the inputs in a
 * ConnectionRunnable, running it on a one-thread executor when the listener is an
 * AsyncCallbackListener and on the calling thread otherwise. The runnable builds the URL from the
 * authentication object, posts the parameters and parses the JSON reply with Gson into a
 * SimplifiedMessage. The reply's response field picks the listener callback, and a reply with
 * message code 1006 while a token is held triggers a fresh login and one retry.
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
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.common.services.ResourceId;

/**
 * Declares no methods of its own; it groups the factory, the input class and the output class of
 * one service as static nested types.
 */
public interface Layer_SubscribeService 
{
	/**
	 * This class is used to create an instance of input data and service instance
	 */
	public static class NewInstance
	{
		/**
		 * This method is used to create an instance of input data
		 * 
		 * @return {@link ParametersIn} instance
		 */
		public static ParametersIn getInputData()
		{
			// The cast relies on the factory building the class whose name getParemetersInInstance
			// sets, which is ParametersIn.
			return (ParametersIn)getInstance().getParemetersInInstance();
		}

		/**
		 * This method is used to create an instance of the service
		 * it the client wants to process the service by the command pattern workflow
		 * 
		 * @return {@link IService}
		 */
		public static IService getInstance()
		{
			// The factory builds whichever class name was set last, so the name is set immediately
			// before each create call.
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}
		
		/**
		 * This class implements the service {@link IService}.
		 */
		public static class Service implements IService 
		{
			//------------------ public methods
			/**
			 * This method is used to process the service synchronously or asynchronously
			 * depending on the 3rd parameter. This is defined in the listener
			 */
			public void execute(GeoQAuthenticate p_auth, IServiceParametersIn p_mapIn, ICallbackListener p_oListener)
			{
				// Failures while creating or starting the runnable reach the listener as code -1;
				// an exception thrown inside a submitted task is not seen here.
				try
				{
					ConnectionRunnable runnable = new ConnectionRunnable(p_auth, p_mapIn, p_oListener);
					if (p_oListener instanceof AsyncCallbackListener)
					{
						// A new single-thread pool is made per call; shutdown after submit still
						// lets the queued task run but accepts no more work, so the thread ends
						// once the call completes.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					}
					else
						runnable.execute();
				}catch(Exception ex){p_oListener.onError(new com.pelmerex.Error("-1", "Connection error"));}	
			}
			
			/**
			 * Same factory steps as getInstance, each call yielding a new ParametersIn.
			 */
			public IServiceParametersIn getParemetersInInstance()
			{
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}
			
			/**
			 * Yields a new ParametersOut, the same type execute fills and hands to the listener.
			 */
			public IServiceParametersOut getParemetersOutInstance()
			{
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}
			
			/**
			 * This runnable is the implementation of the synchronous/asynchronous call to the service 
			 */
			public class ConnectionRunnable implements Runnable
			{
				/**
				 * Hold the constructor arguments for whichever thread ends up running execute.
				 */
				private GeoQAuthenticate m_auth = null;
				private IServiceParametersIn m_mapIn = null;
				private ICallbackListener m_oListener = null;
				
				public ConnectionRunnable(GeoQAuthenticate p_auth, IServiceParametersIn p_mapIn, ICallbackListener p_oListener)
				{
					m_auth = p_auth;
					m_mapIn = p_mapIn;
					m_oListener = p_oListener;
				}
				
				public void run()
				{
					// execute reports the failures raised inside its main try block to the
					// listener; anything else thrown here is dropped.
					try	{execute();	}
					catch(Exception ex) { }
				}
				
				/**
				 * This method is used to call the service and send a simplified output to the listener depending on the response
				 * 
				 * @throws Exception
				 */
				public void execute() throws Exception
				{
					// The output object is created before the request so every branch can attach
					// the parsed or placeholder message to it before calling the listener.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut oRes = factOut.create();
					InputStream ins = null;
					
					try
					{
						// For example, base URL "X/" and api "A" give
						// "X/json/exec/A/soa.api.layer.subscribe", and a resource id "r7" later
						// extends it to ".../soa.api.layer.subscribe/r7".
						String strExec = m_auth.getURL()+"json/exec/"+m_auth.getApi()+"/soa.api.layer.subscribe";
						List<NameValuePair> lParams = new ArrayList<NameValuePair>();
						
						if (m_mapIn!=null)
						{
							String[] aParameterNames = m_mapIn.getParametersNames();
							
							if (aParameterNames!=null)
							{
								// The id travels as the form field "id"; a null id leaves it out.
								if (((ParametersIn)m_mapIn).getId()!=null && ((ParametersIn)m_mapIn).getId().getClass().getName().equals("java.lang.String"))
									lParams.add(new BasicNameValuePair("id", ((ParametersIn)m_mapIn).getId().toString()));
								
								// The resource id becomes an extra path segment rather than a form
								// field.
								if (((ParametersIn)m_mapIn).getResourceId()!=null)
									strExec += "/"+((ParametersIn)m_mapIn).getResourceId().toString();
							}
						}
						
						Gson oGson = new Gson();		           
						// Posts with the current token and the async, schedule and time zone
						// options; a null stream counts as a failed request.
						ins = Utility.getInstance().retrievePostStream(strExec, m_auth.getToken(), m_mapIn.isAsync(), m_mapIn.getScheduled(), m_mapIn.getTimeZone(), lParams);
						
						if (ins==null)
						{
							// The error code passed on is whatever a fresh SimplifiedMessage
							// returns for getMessageCode.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut)oRes).setMessage(sm);
							m_oListener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							return;
						}
						
						try
						{
							// The whole body is read to a string and mapped onto
							// SimplifiedMessage; a read or parse failure lands in the catch below
							// as a generic ERROR.
							ParametersOut.SimplifiedMessage sm = oGson.fromJson(Utility.getInstance().convertStreamToString(ins), ParametersOut.SimplifiedMessage.class);
							((ParametersOut)oRes).setMessage(sm);
							
							// ERROR goes to onError with the server's code and text, WARNING to
							// onWarning, OK to onSuccess; any other response value gets no
							// callback.
							if ("ERROR".equals(sm.getResponse()))
							{
								// Only code 1006 with a token held leads to re-login and retry;
								// otherwise it falls through to the plain onError below.
								if ("1006".equals(sm.getMessageCode()))
								{
									if (m_auth.getToken()!=null)
									{
										// Log in again with the current user type, then retry the call
										switch (m_auth.getUserType())
										{
											case GeoQAuthenticate.APPLICATION_USER_AUTH: m_auth.getLogin().loginAsApplication(); break;
											case GeoQAuthenticate.REGISTERED_USER_AUTH: m_auth.getLogin().loginAsUser(); break;
											case GeoQAuthenticate.REGISTERED_MOBILE_AUTH: m_auth.getLogin().loginAsDevice(); break;
											case GeoQAuthenticate.ANONYMOUS_AUTH: m_auth.getLogin().loginAsAnonymous(); break;

											// An unrecognised user type logs in nothing, and the
											// retry below still runs with the token as it stands.
											default: break;
										}
										
										// The retry reuses the same URL and parameters.
										try{ins.close();}catch(Exception e){}
										// The first stream is closed before the reference is
										// replaced, because the finally block closes only the
										// stream held last.
										ins = Utility.getInstance().retrieveGetStream(strExec, m_auth.getToken(), m_mapIn.isAsync(), m_mapIn.getScheduled(), m_mapIn.getTimeZone(), lParams);
										
										if (ins!=null)
										{
											try
											{
												sm = oGson.fromJson(Utility.getInstance().convertStreamToString(ins), ParametersOut.SimplifiedMessage.class);
												((ParametersOut)oRes).setMessage(sm);
												
												// A second ERROR, even with code 1006, goes straight
												// to onError, so at most one retry happens per call.
												if ("ERROR".equals(sm.getResponse()))
													m_oListener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
												else if ("WARNING".equals(sm.getResponse()))
													m_oListener.onWarning(oRes);
												else if ("OK".equals(sm.getResponse()))
													m_oListener.onSuccess(oRes);
											}
											catch(Exception e)
											{
												e.printStackTrace();
												ParametersOut.SimplifiedMessage tmpsm = new ParametersOut.SimplifiedMessage();
												tmpsm.setMessage("ERROR");
												((ParametersOut)oRes).setMessage(tmpsm);
												m_oListener.onError(new com.pelmerex.Error(tmpsm.getMessageCode(), tmpsm.getMessage()));
											}
										}
										else
										{
											ParametersOut.SimplifiedMessage tmpsm = new ParametersOut.SimplifiedMessage();
											tmpsm.setMessage("ERROR");
											((ParametersOut)oRes).setMessage(tmpsm);
											m_oListener.onError(new com.pelmerex.Error(tmpsm.getMessageCode(), tmpsm.getMessage()));
										}
										
										// Returning here skips the onError below; the finally
										// block still closes the retry stream.
										return;
									}
								}
								
								m_oListener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							}
							else if ("WARNING".equals(sm.getResponse()))
							{
								m_oListener.onWarning(oRes);
							}
							else if ("OK".equals(sm.getResponse()))
							{
								m_oListener.onSuccess(oRes);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							// Parse failures are printed and reported as a generic ERROR, so the
							// listener hears of them.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut)oRes).setMessage(sm);
							m_oListener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
						finally
						{
							// Closes whichever stream ins holds last, the retry's if one was made.
							if (ins!=null)
							{
								try{ins.close();}catch(Exception e){}
							}
						}
					}
					catch(Exception e)
					{
						// Exceptions outside the parsing block, such as while building the URL or
						// posting, are reported as code -1.
						m_oListener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
				}
			}
		}
	}
	
	/**
	 * This class represents the input parameters.
	 */
	public static class ParametersIn implements IServiceParametersIn 
	{
		/**
		 * isAsync only travels with the request; whether the call runs on another thread depends
		 * on the listener type in Service.execute.
		 */
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		
		/**
		 * Null leaves the field out of the request: no "id" form field, no extra path segment.
		 */
		private String i_id = null;
		private String i_resourceId = null;
		
		//------------------ public methods
		/**
		 * This method is used to process the service synchronously or asynchronously
		 * depending on the parameters definition. This is defined in the next API chain methods
		 */
		public void execute(GeoQAuthenticate p_auth, ICallbackListener p_oListener)
		{
			// Builds a new Service per call and passes this object as its input.
			NewInstance.getInstance().execute(p_auth, this, p_oListener);
		}
		
		/**
		 * Chainable: each with-method stores one option and returns this.
		 */
		public ParametersIn withAsynchronousExecution()
		{
			this.isAsync=true;
			return this;
		}
		
		public ParametersIn withScheduleCron(String p_cron)
		{
			this.scheduled=p_cron;
			return this;
		}
		
		public ParametersIn withTimeZone(String p_timezone)
		{
			this.timezone=p_timezone;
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

		//---------------------- Definition of the service logic
		/**
		 * A map which contains the data types keyed by the parameter
		 */
		private static HashMap<String, String> m_hmTypes = null;
		/**
		 * Maps each parameter name to its type name; getParameterType returns null for a name not
		 * in the map.
		 */
		static
		{
			m_hmTypes = new HashMap<String, String>();			
			m_hmTypes.put("i_id", "java.lang.String");
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}
		
		public String getParameterType(String p_strParam)
		{
			String strRes = null;
			
			if (m_hmTypes!=null)
				strRes = m_hmTypes.get(p_strParam);
			
			return strRes;
		}
		
		public String[] getParametersNames()
		{
			// Names and types are parallel arrays, index 0 for i_id and index 1 for i_resourceId,
			// and must stay in the same order as the map; a new array is returned on each call.
			String[] aStrRes = {
								"i_id"
								, "i_resourceId"
								};
			return aStrRes;
		}
		
		public String[] getParametersTypes()
		{
			String[] aStrRes = {
								"java.lang.String"
								, "java.lang.String"
								};
			return aStrRes;
		}
		
	    public String getId()
	    {
		   return i_id;
	    }
	    
	    public String getResourceId()
	    {
		   return i_resourceId;
	    }
		
	    /**
	     * Setters return this for chaining, for example
	     * getInputData().setId("a").setResourceId("b").execute(auth, listener).
	     */
	    public ParametersIn setId(String p_i_id)
	    {
		   this.i_id=p_i_id;
		   return this;
	    }
	    
	    public ParametersIn setResourceId(String p_i_resourceId)
	    {
		   this.i_resourceId=p_i_resourceId;
		   return this;
	    }
	}
	
	/**
	 * This class represents the (simplified) output results.
	 */
	public static class ParametersOut implements IServiceParametersOut
	{
		/**
		 * Set before any callback; onWarning and onSuccess receive the enclosing ParametersOut,
		 * while onError gets only a code and text.
		 */
		private SimplifiedMessage message = null;
		
		public SimplifiedMessage getMessage()
		{
			return message;
		}
		
		public void setMessage(SimplifiedMessage p_message)
		{
			message = p_message;
		}
		
		/**
		 * Gson fills these fields by name from the JSON reply; the response, message code and
		 * message accessors come from Bean.
		 */
		public static class SimplifiedMessage extends Bean
		{
			private String type = null;
			private Authenticate authenticate = null;
			private List<ResourceId> data = null;
			private String ticket = null;
			private Paging paging = null;
			
			public String getType()
			{
				return type;
			}
			public void setType(String type)
			{
				this.type = type;
			}
			public Authenticate getAuthenticate()
			{
				return authenticate;
			}
			public void setAuthenticate(Authenticate authenticate)
			{
				this.authenticate = authenticate;
			}
			public List<ResourceId> getData()
			{
				return data;
			}
			public void setData(List<ResourceId> data)
			{
				this.data = data;
			}
			public String getTicket()
			{
				return ticket;
			}
			public void setTicket(String ticket)
			{
				this.ticket = ticket;
			}
			public Paging getPaging()
			{
				return paging;
			}
			public void setPaging(Paging paging)
			{
				this.paging = paging;
			}
			
		}
	}
}
