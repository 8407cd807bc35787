/*
 * Wraps one remote password-change call. A caller fills a ParametersIn with a password and ticket
 * and calls execute, which gets a Service from the factory and runs a ConnectionRunnable, either
 * inline or on a one-thread executor depending on the listener type. The runnable posts the
 * non-null fields as form pairs to a URL built from the authentication object, parses the JSON
 * reply into a SimplifiedMessage held in a ParametersOut, and reports to the listener according to
 * the reply's response field. On an ERROR reply with code "1006" while a token is held, it logs in
 * again for the current user type and repeats the post once.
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

/**
 * Declares no methods of its own and serves only as a namespace for the nested input, output and
 * service classes.
 */
public interface User_PasswordChangeService
{

	/**
	 * Public Class ParametersIn
	 */
	public static class ParametersIn implements IServiceParametersIn
	{
		/**
		 * These three settings are never sent as form pairs; the runnable passes them to
		 * retrievePostStream on every post, including the retry.
		 */
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		
		/**
		 * Each of these is sent only when non-null, and under a name without the "i_" prefix:
		 * "password" and "ticket".
		 */
		private String i_password;
		private String i_ticket;

		/**
		 * Filled once at class load, with the same names and types as getParametersNames and
		 * getParametersTypes, so a new parameter has to be added in all three places.
		 */
		private static HashMap<String, String> m_hmTypes = null;

		static
		{
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_password", "java.lang.String");
			m_hmTypes.put("i_ticket", "java.lang.String");
			
		}

		public ParametersIn()
		{
		}

		/**
		 * Builds a fresh service from the factory on each call; the outcome reaches the caller
		 * only through the listener.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener)
		{
			IService service = NewInstance.getInstance();
			service.execute(auth, this, listener);
		}

		/**
		 * Keys carry the "i_" prefix, so "i_ticket" gives "java.lang.String" while "ticket" gives
		 * null.
		 */
		public String getParameterType(String parameter)
		{
			String strRes = null;
			if (m_hmTypes != null)
			{
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		public String[] getParametersNames()
		{
			// A new array is built on each call, and its order matches getParametersTypes index by
			// index.
			String[] aStrRes =
			{ "i_password", "i_ticket", };
			return aStrRes;
		}

		public String[] getParametersTypes()
		{
			String[] aStrRes =
			{ "java.lang.String", "java.lang.String", };
			return aStrRes;
		}
		
		/**
		 * Only sets the flag that is forwarded with the post; whether the call runs on a
		 * background thread depends on the listener type in Service.execute.
		 */
		public ParametersIn withAsynchronousExecution()
		{
			this.isAsync = true;
			return this;
		}
		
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

		public String getPassword()
		{
			return this.i_password;
		}

		/**
		 * Setters return this so calls chain, e.g.
		 * getInputData().setPassword(p).setTicket(t).execute(auth, listener).
		 */
		public ParametersIn setPassword(String p_i_password)
		{
			this.i_password = p_i_password;
			return this;
		}

		public String getTicket()
		{
			return this.i_ticket;
		}

		public ParametersIn setTicket(String p_i_ticket)
		{
			this.i_ticket = p_i_ticket;
			return this;
		}

	}

	/**
	 * Public Class ParametersOut
	 */
	public static class ParametersOut implements IServiceParametersOut
	{

		/**
		 * Set by the runnable before any listener call, either to the parsed reply or to a new
		 * message whose message is "ERROR".
		 */
		private SimplifiedMessage message = null;

		public ParametersOut()
		{
		}

		public SimplifiedMessage getMessage()
		{
			return this.message;
		}

		public void setMessage(SimplifiedMessage message)
		{
			this.message = message;
		}

		/**
		 * Gson fills these fields by name from the reply JSON and ignores keys that have no
		 * matching field.
		 */
		public static class SimplifiedMessage extends Bean
		{

			private String type = null;
			private Authenticate authenticate = null;
			private List<ResourceId> data = null;
			private String ticket = null;
			private Paging paging = null;

			public SimplifiedMessage()
			{
			}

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

			public List<ResourceId> getData()
			{
				return this.data;
			}

			public void setData(List<ResourceId> data)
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

	/**
	 * Public Service NewInstance
	 */
	public static class NewInstance
	{

		public static ParametersIn getInputData()
		{
			// The cast holds because getParemetersInInstance names ParametersIn as the
			// implementation class before creating.
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		public static IService getInstance()
		{
			// Instantiation by factory
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The class name is set just before create on every call, so create builds a Service
			// whatever name the factory held before.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

		public static class Service implements IService
		{
			public class ConnectionRunnable implements Runnable
			{
				/**
				 * Captured at construction so the same values serve whether execute runs on the
				 * caller's thread or the executor's.
				 */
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
					// Entry point on the executor thread; listener callbacks are made from inside
					// execute.
					try
					{
						execute();
					}
					catch(Exception e)
					{
						
					}
				}
				
				public void execute() throws Exception
				{
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					// The output object is created before the post so that the error branches can
					// also store a message in it.
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					
					try
					{
						// No separator is added, so getURL must end with one: a base "B/" with api
						// "v1" gives "B/json/exec/v1/soa.api.user.password-change".
						String url = (auth.getURL() + "json/exec/" +auth.getApi() + "/soa.api.user.password-change");
						ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
						// This null check guards only the form pairs; the next post still reads
						// isAsync from p_mapIn, so a null input ends in the outer catch as
						// "Connection error".
						if (p_mapIn != null) {
							String[] aParameterNames = p_mapIn.getParametersNames();
							if (aParameterNames != null) {
								if (((ParametersIn) p_mapIn).getPassword() != null) {
									if (((ParametersIn) p_mapIn).getPassword().getClass().getName()
											.equals("java.lang.String")) {
										parameters.add(new BasicNameValuePair("password",
												((ParametersIn) p_mapIn)
														.getPassword().toString()));
									}
								}
								if (((ParametersIn) p_mapIn).getTicket() != null) {
									if (((ParametersIn) p_mapIn).getTicket().getClass().getName()
											.equals("java.lang.String")) {
										parameters.add(new BasicNameValuePair("ticket", 
												((ParametersIn) p_mapIn)
														.getTicket().toString()));
									}
								}	
							}
						}
						
						Gson gson = new Gson();
						// The same parameters list is reused for the retry, so both posts send
						// identical pairs.
						source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), parameters);
						
						if(source != null)
						{
							try
							{
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);
								
								// Checked in the order ERROR, WARNING, OK; a response matching
								// none of these ends execute without any listener call.
								if("ERROR".equals(response.getResponse()))
								{
									// Check if the token is still valid for the application / user / device or anonymous 
									// Case where session expired but try to re-login
									
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) 
									{
										// There is no default branch, so an unmatched user type
										// skips the login and retries with the current token.
										switch(auth.getUserType())
										{
											case GeoQAuthenticate.APPLICATION_USER_AUTH: // Application
												auth.getLogin().loginAsApplication();
											break;
											case GeoQAuthenticate.REGISTERED_USER_AUTH: // User
												auth.getLogin().loginAsUser();
											break;
											case GeoQAuthenticate.REGISTERED_MOBILE_AUTH: // Device
												auth.getLogin().loginAsDevice();
											break;
											case GeoQAuthenticate.ANONYMOUS_AUTH: // Anonymous
												auth.getLogin().loginAsAnonymous();
											break;
										}
										
										// Retry the call now after login
										try
										{
											// The first stream is closed here because source is
											// about to be replaced, and the finally blocks close
											// only the current reference.
											source.close();
										}
										catch (Exception e2)
										{
										}
										// Only one retry is made; an ERROR on it goes straight to
										// onError with no further login attempt.
										source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), parameters);
										
										if(source != null)
										{
											try
											{
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												((ParametersOut) res).setMessage(response);

												if("ERROR".equals(response.getResponse()))
												{
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
													return;
												}
												else if("WARNING".equals(response.getResponse()))
												{
													listener.onWarning(res);
													return;
												}
												else if("OK".equals(response.getResponse()))
												{
													listener.onSuccess(res);
													return;
												}
											}
											catch (Exception e2)
											{
												e2.printStackTrace();
												// Parse failures become a new message with "ERROR"
												// as its message; its code is never set, so the
												// Error carries whatever getMessageCode returns for
												// a new message.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
												return;
											}
											finally
											{
												if(source != null)
												{
													try
													{
														source.close();
													}
													catch (Exception e2)
													{
													}
												}
											}
										}
										else
										{
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											return;
										}
									}
									else
									{
										listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
										return;
									}
								}
								else if("WARNING".equals(response.getResponse()))
								{
									listener.onWarning(res);
									return;
								}
								else if("OK".equals(response.getResponse()))
								{
									listener.onSuccess(res);
									return;
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
								return;
							}
							finally
							{
								// A return inside the try still runs this block, so the stream is
								// closed after the listener callback has finished.
								if(source != null)
								{
									try
									{
										source.close();
									}
									catch (Exception e2)
									{
									}
								}
							}
						}
						else
						{
							// A null stream from the first post, for example on a failed request,
							// is reported the same way as a parse failure.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							return;
						}
					}
					catch (Exception e)
					{
						// Exceptions from building the URL, the first post, or the re-login land
						// here with code "-1".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
						return;
					}
				}
			}
			
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener)
			{
				try
				{
					ConnectionRunnable r = new ConnectionRunnable(auth, p_mapIn, listener);
					
					// Only an AsyncCallbackListener moves the work off the caller's thread; every
					// other listener is called back before this method returns.
					if (listener instanceof AsyncCallbackListener) 
					{
						// Each call gets its own one-thread pool, and shutdown right after submit
						// lets the task finish and then ends the thread.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(r);
						executor.shutdown();
					} 
					else 
					{
						r.execute();
					}
				} 
				catch (Exception e) 
				{
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			/**
			 * The method name is spelled as the IService contract uses it; it sets the
			 * implementation class before create, just as getInstance does.
			 */
			public IServiceParametersIn getParemetersInInstance()
			{
				// Instantiation by factory
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}

			public IServiceParametersOut getParemetersOutInstance()
			{
				// Instantiation by factory
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}
		}

	}

}
