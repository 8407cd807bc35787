/*
 * Calls the remote "soa.api.place.delete-list" operation and reports its JSON reply to a callback
 * listener. A caller gets a ParametersIn from NewInstance.getInputData, may mark it asynchronous,
 * scheduled by a cron pattern or bound to a time zone, and then calls execute with an
 * authentication object and a listener. Service wraps the work in a ConnectionRunnable. That
 * runnable runs on a one-thread executor for an AsyncCallbackListener and on the calling thread
 * otherwise. The runnable posts to a URL built from the authentication object and parses the reply
 * into ParametersOut. On code "1006" it tries once more after a fresh login, then calls onSuccess,
 * onWarning or onError.
 */
package soa.api.place;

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

public interface Place_DeleteListService
{
	/**
	 * Input holder for the list deletion; it carries no named request parameters, only the
	 * execution options forwarded to the HTTP call.
	 */
	public static class ParametersIn implements IServiceParametersIn
	{
		/**
		 * Never assigned in this class, so it stays null and getParameterType returns null for any
		 * name.
		 */
		private static HashMap<String,String> m_hmTypes		    = null;
		
	    public ParametersIn()
	    {

	    }
	
		/**
		 * Gets a Service through NewInstance and passes this object in as the request parameters,
		 * so the options set beforehand are the ones sent.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener)
		{
			NewInstance.getInstance().execute(auth, this, listener);
		}
		
		public String getParameterType(String i_string) 
		{
			String strRes = null;
			
			if (m_hmTypes != null)
			{
				strRes = m_hmTypes.get(i_string);
			}
			
			return (strRes);
		}

		
		/**
		 * Returns null because this operation has no named parameters; the runnable passes an
		 * empty parameter list either way.
		 */
		public String[] getParametersNames() 
		{
			String[] aStrRes = 	null;
			
			return (aStrRes);
		}


		public String[] getParametersTypes() 
		{
			String[] aStrRes = 	null;
			
			return (aStrRes);
		}

		/**
		 * Execution options read by the runnable and passed unchanged to both the first request
		 * and the retry; they default to synchronous, unscheduled and no time zone.
		 */
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		
	
		/**
		 * Returns this so options chain, e.g.
		 * NewInstance.getInputData().withAsynchronousExecution().withTimeZone(tz).execute(auth,
		 * listener).
		 */
		public ParametersIn withAsynchronousExecution() {
			isAsync = true;
			return this;
		}
		
		public ParametersIn withScheduleCron(String cronPattern) {
	     scheduled = cronPattern;
	     return this;
		 }
		 
		 public ParametersIn withTimeZone(String timezone) {
			 this.timezone = timezone;
			 return this;
		 }

		@Override
		public boolean isAsync() {
			return isAsync;
		}


		@Override
		public String getScheduled() {
			return scheduled;
		}

		@Override
		public String getTimeZone() {
			return timezone;
		}

	}
	
	/**
	 * Result object handed to onSuccess and onWarning; each parse replaces its message, so after a
	 * retry it holds the second reply.
	 */
	public static class ParametersOut implements IServiceParametersOut
	{
		private SimplifiedMessage message = null;
	
		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Gson target for the reply body: type, authenticate, data, ticket and paging are filled
		 * from JSON fields of the same names, while the response, message code and message are
		 * read through the inherited Bean accessors.
		 */
		public static class SimplifiedMessage extends Bean
		 {
			private String type = null;
			private Authenticate authenticate = null;
			private List<ResourceId> data = null;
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
			public List<ResourceId> getData() {
				return data;
			}
			public void setData(List<ResourceId> data) {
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
	
	public static class NewInstance
	{
		/**
		 * The cast holds because getParemetersInInstance names ParametersIn as the class for the
		 * input factory to create.
		 */
		public static ParametersIn getInputData()
		{
			return (ParametersIn)getInstance().getParemetersInInstance();
		}

	
		/**
		 * Each call names Service as the implementation class on the factory before create, so the
		 * returned IService is a Service.
		 */
		public static IService getInstance()
		{
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			
			srvFact.setImplementationClassName(Service.class.getName());
			
			return (srvFact.create());
		}
		
		public static class Service implements IService
		{
			public Service()
			{
			}
			
			public void execute(GeoQAuthenticate io_auth, IServiceParametersIn p_mapIn, ICallbackListener listener)
			{
				try
				{
					ConnectionRunnable task = new ConnectionRunnable(io_auth, p_mapIn, listener);
					// An AsyncCallbackListener gets the work on a new single-thread executor;
					// shutdown still runs the submitted task but accepts no more, so the pool
					// winds down after it. Otherwise execute runs on this thread and any exception
					// it throws lands in the catch below.
					if(listener instanceof AsyncCallbackListener)
					{
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(task);
						executor.shutdown();
					}
					else
						task.execute();
				}
				catch(Exception ex)
				{
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}
		
			public class ConnectionRunnable implements Runnable 
			{
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;
				public ConnectionRunnable(GeoQAuthenticate p_auth, IServiceParametersIn mapIn, ICallbackListener callback)
				{
					auth = p_auth;
					p_mapIn = mapIn;
					listener = callback;
					
				}

				/**
				 * On the executor thread, exceptions escaping execute are dropped here, so
				 * listener callbacks come only from execute itself.
				 */
				public void run() 
				{
					try 
					{
						execute();
					} 
					catch (Exception e) { }
				}
				
				public void execute() throws Exception
				{
					// res is created before the request so every branch below can attach a message
					// to it before notifying the listener.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					
					factOut.setImplementationClassName(ParametersOut.class.getName());
					
					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					try
					{
							// Base URL and API name are joined with no separator added, e.g. base
							// B and API A give "Bjson/exec/A/soa.api.place.delete-list".
							String strUrl = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.place.delete-list"; 
						
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

						if (p_mapIn != null)
						{
							p_mapIn.getParametersNames();
						}
						
						Gson gson = new Gson();
						source = Utility.getInstance().retrievePostStream(strUrl, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(),  nameValuePairs);
						
						if (source != null)
						{
							try 
							{
								// The whole body is read into a string and parsed; Gson yields
								// null for an empty body, and the response check below then throws
								// into the catch, which reports an error.
								ParametersOut.SimplifiedMessage message = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut)res).setMessage(message);
								if("ERROR".equals(message.getResponse()))
								{
									// Only code "1006" with a token present leads to a re-login
									// with the user type recorded in auth; every other error goes
									// straight to onError with the server's code and message.
									if("1006".equals(message.getMessageCode()) && auth.getToken() != null)
									{
										// log in again with the same user type and repeat the request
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
										
										
										try
										{
											// The first stream is closed before source is
											// reassigned, since the finally blocks only see its
											// latest value.
											source.close();
										}
										catch(Exception exFinally4)
										{
										}
										source = Utility.getInstance().retrieveGetStream(strUrl, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), nameValuePairs);
										
										if (source != null)
										{
											try 
											{
												message = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												((ParametersOut)res).setMessage(message);
												// The second reply is handled once: no further login
												// is tried, even if it carries "1006" again.
												if("ERROR".equals(message.getResponse()))
												{
													listener.onError(new com.pelmerex.Error(message.getMessageCode(), message.getMessage()));
												} else if ("WARNING".equals(message.getResponse()))
												{
													listener.onWarning(res);
												} else if ("OK".equals(message.getResponse()))
												{
													listener.onSuccess(res);
												}
											}
											catch(Exception ex1)
											{
												ex1.printStackTrace();
												// A new SimplifiedMessage with only its message set
												// to "ERROR" replaces whatever res held; its message
												// code stays unset.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut)res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											}
											finally
											{
												try
												{
													if(source != null)
														source.close();
												}
												catch(Exception exFinally1)
												{
												}
											}
										}
										else
										{
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
									
									} else
									{
									    listener.onError(new com.pelmerex.Error(message.getMessageCode(), message.getMessage()));
									}
								} else if ("WARNING".equals(message.getResponse()))
								{
									listener.onWarning(res);
								} else if ("OK".equals(message.getResponse()))
								{
									// A response other than ERROR, WARNING or OK reaches no
									// listener method.
									listener.onSuccess(res);
								}
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut)res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							}
							finally
							{
								try
								{
									if(source != null)
										source.close();
								}
								catch(Exception exFinally2)
								{
								}
							}
						}
						else
						{
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut)res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} 
					catch (Exception ex) 
					{ 
						// Any exception outside the parsing blocks, such as a failed request or
						// URL build, is reported with code "-1".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
					finally
					{
						// Closes source once more for the case where an exception skipped the
						// inner finally blocks.
						try
						{
							if(source != null)
								source.close();
						}
						catch(Exception exFinally3)
						{
							
						}
					}
				}
			}
			
			/**
			 * Names ParametersIn as the class for the input factory, which getInputData relies on
			 * for its cast.
			 */
			public IServiceParametersIn getParemetersInInstance()
			{
				IServiceParametersInFactory.ServiceParametersInFactory fact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				
				fact.setImplementationClassName(ParametersIn.class.getName());
				
				return (fact.create());
			}
			
			public IServiceParametersOut getParemetersOutInstance()
			{
				IServiceParametersOutFactory.ServiceParametersOutFactory fact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				
				fact.setImplementationClassName(ParametersOut.class.getName());
				
				return (fact.create());
			}
		}
	}
}
