/*
 * Defines the client call for the remote "soa.api.storage.delete-file" service: ParametersIn
 * gathers the path, app name and optional resource id, Service picks between inline and background
 * execution, and ConnectionRunnable posts the request and turns the JSON reply into a
 * ParametersOut handed to the listener. Callers usually build input through
 * NewInstance.getInputData(), chain setters and call execute(auth, listener), which routes back
 * through a freshly created Service. A reply carrying message code 1006 causes one re-login
 * matching the user type and a single repeat of the request. Every outcome reaches the listener
 * through onSuccess, onWarning or onError, and the response stream is closed on each path.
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.common.services.ResourceId;

public interface Storage_DeleteFileService
{
	/**
	 * Name Service : soa.api.storage.delete-file
	 */
	public static class NewInstance
	{
		/**
		 * Asks a newly created Service for its input object, so the cast holds because
		 * Service.getParemetersInInstance configures the factory with ParametersIn.
		 */
		public static ParametersIn getInputData()
		{
			return (ParametersIn)getInstance().getParemetersInInstance();
		}
		
		/**
		 * Sets the shared factory's implementation class name to Service right before create(), so
		 * each call yields a Service.
		 */
		public static IService getInstance()
		{
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			
			return srvFact.create();
		}
		
		public static class Service implements IService
		{
			/**
			 * Runs the request on a background thread when the listener is an
			 * AsyncCallbackListener, otherwise on the caller's thread; a failure here is reported
			 * as error "-1" "Connection error".
			 */
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener)
			{
				try
				{
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					
					if(listener instanceof AsyncCallbackListener)
					{
						// A one-thread pool per call; shutdown() right after submit lets the
						// queued task finish and then the thread exits.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					}
					else
					{
						runnable.execute();
					}
				}
				catch(Exception ce)
				{
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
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
			 * Carries the call's authentication, input and listener so the same request logic can
			 * run inline through execute() or on a thread through run().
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
				
				/**
				 * Thread entry point; exceptions from execute() stop here and do not reach the
				 * caller of Service.execute.
				 */
				public void run()
				{
					try
					{
						execute();
					}
					catch(Exception ce)
					{
					
					}
				}
				
				/**
				 * Builds the URL and form parameters, posts them, parses the reply into a
				 * SimplifiedMessage stored in a new ParametersOut and dispatches it by its
				 * response value; replies other than "ERROR", "WARNING" or "OK" fire no callback.
				 */
				public void execute() throws Exception
				{
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					ParametersOut res = (ParametersOut)factOut.create();
					InputStream source = null;
					
					try
					{
						// For example, with getURL() "U/" and getApi() "A" the URL becomes
						// "U/json/exec/A/soa.api.storage.delete-file".
						String url = auth.getURL() + "json/exec/" +auth.getApi() + "/" + "soa.api.storage.delete-file";
						
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						
						if(p_mapIn != null)
						{
							String[] aParameterNames = p_mapIn.getParametersNames();
							
							if(aParameterNames != null)
							{
								if(((ParametersIn)p_mapIn).getPath() != null)
								{
									// A value is sent as a form field only when it is non-null and
									// its runtime class is String, matching the types declared in
									// ParametersIn.
									if(((ParametersIn)p_mapIn).getPath().getClass().getName().equals("java.lang.String"))
									{
										params.add(new BasicNameValuePair("path", ((ParametersIn)p_mapIn).getPath().toString()));
									}
								}
								if(((ParametersIn)p_mapIn).getAppname() != null)
								{
									if(((ParametersIn)p_mapIn).getAppname().getClass().getName().equals("java.lang.String"))
									{
										params.add(new BasicNameValuePair("appname", ((ParametersIn)p_mapIn).getAppname().toString()));
									}
								}
								// The resource id travels in the path rather than as a field: id
								// "42" turns the URL into ".../soa.api.storage.delete-file/42".
								if(((ParametersIn)p_mapIn).getResourceId()!=null)
								{
										url+="/"+((ParametersIn)p_mapIn).getResourceId().toString();
								}
							}
						}
						
						Gson gson = new Gson();
						
						// Passes the async flag, cron schedule and time zone from the input along
						// with the token and fields; a null stream is reported as an error built
						// from a message set to "ERROR".
						source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						
						if(source != null)
						{
							try
							{
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
							
								res.setMessage(response);
							
								// Code "1006" with a non-null token triggers one re-login; any
								// other "ERROR" goes straight to onError with the server's code
								// and message.
								if("ERROR".equals(response.getResponse()))
								{
									// 1006: the token is no longer valid, log in again and retry once
									if("1006".equals(response.getMessageCode()) && auth.getToken() != null)
									{
										// The login method matches the account type so that auth
										// holds a new token for the repeat; a user type outside
										// these four cases skips the login but the request is
										// still repeated.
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
										}
										
										try
										{
											source.close();
										}
										catch(Exception e)
										{
										}
										// The repeat uses retrieveGetStream with the same URL and
										// fields, reading the token again after login; its reply
										// is dispatched directly with no further retry.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										
										if(source != null)
										{
											try 
											{
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
											
												res.setMessage(response);
											
												if("ERROR".equals(response.getResponse()))
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												else if("WARNING".equals(response.getResponse()))
													listener.onWarning(res);
												else if("OK".equals(response.getResponse()))
													listener.onSuccess(res);
											}
											catch(Exception e)
											{
												// A reply that cannot be parsed or dispatched
												// becomes an error message set to "ERROR" and is
												// reported through onError.
												e.printStackTrace();
												ParametersOut.SimplifiedMessage sm = new  ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												res.setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											}
											finally
											{ 
												if(source!=null)
												{
													try
													{
														source.close();
													}
													catch(Exception e)
													{
													}
												}
											}
										}
										else
										{
											ParametersOut.SimplifiedMessage sm = new  ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											res.setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
									}
									else
										listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
								}
								else if("WARNING".equals(response.getResponse()))
									listener.onWarning(res);
								else if("OK".equals(response.getResponse()))
									listener.onSuccess(res);										
							}
							catch(Exception e)
							{
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new  ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								res.setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							}
							finally
							{ 
								if(source!=null)
								{
									try
									{
										source.close();
									}
									catch(Exception e)
									{
									}
								}
							}
						}
						else
						{
							ParametersOut.SimplifiedMessage sm = new  ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							res.setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					}
					catch(Exception ce)
					{
						// Any exception outside the inner handlers, such as one from URL building
						// or the request, is reported as "-1" "Connection error".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
					finally
					{
						// The stream may already have been closed by an inner finally; close
						// failures are ignored on every path.
						if(source!=null)
						{
							try
							{
								source.close();
							}
							catch(Exception e)
							{
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Holds the request's inputs and execution options; setters and the with* methods return this
	 * so calls can be chained before execute.
	 */
	public static class ParametersIn implements IServiceParametersIn
	{
		/**
		 * Maps each declared parameter name, all prefixed "i_", to its Java type name; filled once
		 * when the class loads.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		
		static
		{
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_path", "java.lang.String");
			m_hmTypes.put("i_appname", "java.lang.String");
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}
		
		/**
		 * Creates a new Service and runs it with this object as its input.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener)
		{
			/**
			*@param auth instance of authentication object
			*@param listener instance of ICallbackListener to be fired when the response is ready, the callback will provide an instance of ParametersOut
			*/
			
			Storage_DeleteFileService.NewInstance.getInstance().execute(auth, this, listener);
		}
		
		/**
		 * Returns null for a name that is not one of the three declared parameters.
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
		
		/**
		 * A new array on each call; ConnectionRunnable only checks it for null before reading the
		 * fields.
		 */
		public String[] getParametersNames()
		{
			String[] aStrRes = {"i_path", "i_appname", "i_resourceId"};
			return aStrRes;
		}
		
		public String[] getParametersTypes()
		{
			String[] aStrRes = {"java.lang.String", "java.lang.String", "java.lang.String"};
			return aStrRes;
		}
		
		/**
		 * Sends the async flag with the request; it is independent of whether the listener runs
		 * the call on a background thread.
		 */
		public ParametersIn withAsynchronousExecution()
		{
			this.isAsync = true;
			return this;
		}
		
		/**
		 * The cron pattern and time zone are passed unchanged to the request helper; null means
		 * none given.
		 */
		public ParametersIn withScheduleCron(String cronPattern)
		{
			this.scheduled = cronPattern;
			return this;
		}
		
		public ParametersIn withTimeZone(String timezone)
		{
			this.timezone = timezone;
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
		
		private String i_path = null;
		
		public String getPath()
		{
			return i_path;
		}
		
		public ParametersIn setPath(String p_i_path)
		{
			i_path = p_i_path;
			return this;
		}
		private String i_appname = null;
		
		public String getAppname()
		{
			return i_appname;
		}
		
		public ParametersIn setAppname(String p_i_appname)
		{
			i_appname = p_i_appname;
			return this;
		}
		
		/**
		 * Not sent as a form field; when non-null it is appended to the URL as the last path
		 * segment.
		 */
		private String i_resourceId = null;
		
		public String getResourceId()
		{
			return i_resourceId;
		}
		
		public ParametersIn setResourceId(String id)
		{
			this.i_resourceId = id;
			return this;
		}
	}
	
	/**
	 * Result handed to listener callbacks; its message is the parsed reply, or a message set to
	 * "ERROR" when no reply could be read.
	 */
	public static class ParametersOut implements IServiceParametersOut
	{
		private SimplifiedMessage message = null;
		
		public SimplifiedMessage getMessage()
		{
			return message;
		}
		
		public void setMessage(SimplifiedMessage message)
		{
			this.message = message;
		}
		
		/**
		 * Gson fills these fields from the JSON reply by field name, alongside those inherited
		 * from Bean such as the response, code and message read by ConnectionRunnable.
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
