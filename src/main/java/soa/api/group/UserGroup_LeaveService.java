/*
 * Sends one group leave request to a remote JSON endpoint and reports the parsed reply through
 * callbacks. A caller fills a ParametersIn and calls its execute, which gets a Service from a
 * factory and passes it the authentication, the parameters and a listener. The Service runs a
 * ConnectionRunnable on a one-thread executor when the listener is an AsyncCallbackListener, and
 * on the caller's thread otherwise. The runnable posts the id and an optional resource path
 * segment, and Gson parses the reply into a SimplifiedMessage stored in a ParametersOut. An error
 * with code 1006 while a token is held triggers one new login and one repeat of the request.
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
import soa.api.common.services.ResourceId;

public interface UserGroup_LeaveService
{
	public static class NewInstance
	{
		/**
		 * Builds a new Service and asks it for blank input parameters; the cast holds because
		 * getParemetersInInstance names ParametersIn as the class for the factory to create.
		 */
		public static ParametersIn getInputData()
		{
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		/**
		 * The factory is a shared singleton, so the class name must be set right before create;
		 * each call sets it again so the created object is a Service.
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
			 * On the async path, shutdown lets the submitted task finish and then frees the
			 * thread, so this method returns before any callback. On the sync path every callback
			 * happens before it returns. An exception thrown from either path here is reported as
			 * error "-1".
			 */
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener)
			{
				try
				{
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					if(listener instanceof AsyncCallbackListener)
					{
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					}
					else
					{
						runnable.execute();
					}
				}
				catch(Exception e)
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
			 * Keeps the three call arguments so the request can run later on the executor thread.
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
				 * Executor entry point; an exception escaping execute is dropped here, so the
				 * listener is not told about it.
				 */
				public void run()
				{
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
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					try
					{
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.group.leave";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						String[] aParameterNames = p_mapIn != null ? p_mapIn.getParametersNames() : null;
						if(aParameterNames != null)
						{
							// The id is sent as form field "id" only when it is non-null; getId
							// returns a String, so any non-null value passes the class-name check.
							if(((ParametersIn) p_mapIn).getId() != null && ((ParametersIn) p_mapIn).getId().getClass().getName().equals("java.lang.String"))
							{
								params.add(new BasicNameValuePair("id", ((ParametersIn) p_mapIn).getId().toString()));
							}
							if(((ParametersIn) p_mapIn).getResourceId() != null)
							{
								url += "/" + ((ParametersIn) p_mapIn).getResourceId().toString();
							}
						}
						Gson gson = new Gson();
						// The token, the async flag, the cron pattern and the time zone from the
						// input go with every request.
						source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if(source != null)
						{
							try
							{
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);
								// Only "ERROR", "WARNING" and "OK" lead to a callback; any other
								// response value leaves the listener uncalled, though res still
								// holds the message.
								if("ERROR".equals(response.getResponse()))
								{
									// Expired token: log in again and retry once
									if("1006".equals(response.getMessageCode()) && auth.getToken() != null)
									{
										// An unmatched user type logs in again nowhere, and the
										// request is still repeated with whatever token auth then
										// holds.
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
											// The first stream is closed before the second request
											// replaces the reference.
											source.close();
										}
										catch(Exception e)
										{
										}
										// The repeat goes through retrieveGetStream with the same
										// URL and parameters; its replies are never retried, so a
										// second 1006 goes straight to onError and the request
										// runs at most twice.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if(source != null)
										{
											try
											{
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												((ParametersOut) res).setMessage(response);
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
												// A reply that cannot be read or parsed becomes a
												// message whose text is "ERROR", and the Error takes
												// its code and text from that message.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											}
											finally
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
										else
										{
											// No stream on the repeat is reported the same way as
											// a parse failure.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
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
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							}
							finally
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
						else
						{
							// No stream from the first request gives the same "ERROR" message and
							// onError call.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					}
					catch(Exception e)
					{
						// Any other failure, such as building the URL or sending the request,
						// reaches the listener as code "-1".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
					finally
					{
						// The stream may already be closed by an inner finally, or may be null;
						// the exception either way is swallowed.
						try
						{
							source.close();
						}
						catch(Exception e)
						{
						}
					}
				}
			};
		}
	}

	/**
	 * Carries the request inputs; setters and the with methods return this so calls can be chained
	 * before execute.
	 */
	public static class ParametersIn implements IServiceParametersIn
	{
		/**
		 * Filled once when the class loads and never changed, mapping each input field name to its
		 * Java type name.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static
		{
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_id", "java.lang.String");
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}

		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		//Input parameters that provide information
		private String i_id = null;
		private String i_resourceId = null;

		public void execute(GeoQAuthenticate auth, ICallbackListener listener)
		{
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/**
		 * Returns null for a name that is not in the map.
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
		 * A new array on each call, in the same order as getParametersTypes, so the two can be
		 * read index by index.
		 */
		public String[] getParametersNames()
		{
			String[] aStrRes =
			{
				"i_id",
				"i_resourceId"
			};
			return aStrRes;
		}

		public String[] getParametersTypes()
		{
			String[] aStrRes =
			{
				"java.lang.String",
				"java.lang.String"
			};
			return aStrRes;
		}

		/**
		 * These three settings are passed as is to the retrieve calls on each request.
		 */
		public ParametersIn withAsynchronousExecution()
		{
			isAsync = true;
			return this;
		}

		public ParametersIn withScheduleCron(String cronPattern)
		{
			scheduled = cronPattern;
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

		public String getId()
		{
			return this.i_id;
		}

		public ParametersIn setId(String p_i_id)
		{
			this.i_id = p_i_id;
			return this;
		}

		public String getResourceId()
		{
			return this.i_resourceId;
		}

		public ParametersIn setResourceId(String p_i_resourceId)
		{
			this.i_resourceId = p_i_resourceId;
			return this;
		}
	}

	/**
	 * Holds the parsed reply, which stays set even when the listener gets onError.
	 */
	public static class ParametersOut implements IServiceParametersOut
	{
		//Output parameters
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
		 * Gson target for the reply body; each field is filled from the JSON key of the same name,
		 * and keys absent from the reply leave the field null.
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
}
