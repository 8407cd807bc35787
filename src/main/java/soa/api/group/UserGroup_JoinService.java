/*
 * Client for a remote group-join call: callers fill a ParametersIn with an id and a resource id
 * and call execute, which goes through NewInstance to a Service that runs a ConnectionRunnable.
 * The runnable runs on the caller's thread, or on a one-thread executor when the listener is an
 * AsyncCallbackListener. It builds a URL from the authenticate object's base URL and API, sends
 * the id as a form parameter, and parses the JSON reply into a SimplifiedMessage held by a
 * ParametersOut. The reply's response value picks onError, onWarning or onSuccess; an ERROR with
 * code 1006 while a token is present triggers one re-login and a second request.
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

public interface UserGroup_JoinService
{
	public static class ParametersIn implements IServiceParametersIn
	{
		/**
		 * Static name-to-type map read by getParameterType; getParametersNames and
		 * getParametersTypes repeat the same two entries as parallel arrays, so adding a parameter
		 * means updating all three in the same order.
		 */
		private static HashMap<String, String> m_hmTypes;
		static
		{
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_id", "java.lang.String");
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}

		/**
		 * These three settings are not used to build the request; they are passed unchanged to
		 * Utility's stream retrieval together with it.
		 */
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;

		private String i_id = null;
		private String i_resourceId = null;

		/**
		 * A new service is obtained from the factory on each call; results arrive only through the
		 * listener callbacks.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener)
		{
			UserGroup_JoinService.NewInstance.getInstance().execute(auth, this, listener);
		}

		public String getParameterType(String parameter)
		{
			// Keys carry the i_ prefix, so a lookup of "id" (the name sent on the wire) returns
			// null, as does any unknown name.
			String strRes = null;
			if (m_hmTypes != null)
				strRes = m_hmTypes.get(parameter);
			return strRes;
		}

		public String[] getParametersNames()
		{
			String[] aStrRes = { "i_id" , "i_resourceId" };
			return aStrRes;
		}

		public String[] getParametersTypes()
		{
			String[] aStrRes = { "java.lang.String" , "java.lang.String" };
			return aStrRes;
		}

		/**
		 * The setters return this so calls can chain, e.g.
		 * getInputData().setId(g).setResourceId(r).withAsynchronousExecution(). This flag only
		 * travels with the request; whether the call runs on a separate thread depends on the
		 * listener type.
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
			return i_id;
		}

		public UserGroup_JoinService.ParametersIn setId(String _p)
		{
			i_id = _p;
			return this;
		}

		public String getResourceId()
		{
			return i_resourceId;
		}

		/**
		 * The resource id is appended to the URL as a path segment, unlike the id, which is sent
		 * as a form parameter.
		 */
		public UserGroup_JoinService.ParametersIn setResourceId(String _p)
		{
			i_resourceId = _p;
			return this;
		}
	}

	public static class ParametersOut implements IServiceParametersOut
	{
		/**
		 * Stays null until the runnable stores either the parsed reply or an ERROR placeholder.
		 */
		private SimplifiedMessage message = null;

		public SimplifiedMessage getMessage()
		{
			return message;
		}

		public void setMessage(SimplifiedMessage _p)
		{
			this.message = _p;
		}

		/**
		 * Gson fills this by field name, so the fields must match the reply's JSON keys; the
		 * response value, message code and message that the runnable reads come through accessors
		 * inherited from Bean.
		 */
		public static class SimplifiedMessage extends soa.api.common.services.Bean
		{
			private String type = null;
			private soa.api.common.services.Authenticate authenticate = null;
			private List<soa.api.common.services.ResourceId> data = null;
			private String ticket = null;
			private soa.api.common.services.Paging paging = null;

			public String getType()
			{
				return type;
			}

			public void setType(String _p)
			{
				this.type = _p;
			}

			public soa.api.common.services.Authenticate getAuthenticate()
			{
				return authenticate;
			}

			public void setAuthenticate(soa.api.common.services.Authenticate _p)
			{
				this.authenticate = _p;
			}

			public List<soa.api.common.services.ResourceId> getData()
			{
				return data;
			}

			public void setData(List<soa.api.common.services.ResourceId> _p)
			{
				this.data = _p;
			}

			public String getTicket()
			{
				return ticket;
			}

			public void setTicket(String _p)
			{
				this.ticket = _p;
			}

			public soa.api.common.services.Paging getPaging()
			{
				return paging;
			}

			public void setPaging(soa.api.common.services.Paging _p)
			{
				this.paging = _p;
			}
		}
	}

	public static class NewInstance
	{
		public static ParametersIn getInputData()
		{
			// The factory builds whatever class name was last set, so the cast to ParametersIn
			// holds only because getParemetersInInstance sets that name just before create.
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		public static IService getInstance()
		{
			// The shared factory instance must get the implementation class name before create is
			// called.
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			return (IService) srvFact.create();
		}

		public static class Service implements IService
		{
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener)
			{
				try
				{
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					// On the async path each call gets its own one-thread pool; calling shutdown
					// right after submit lets the queued request finish and then lets the thread
					// end.
					if (listener instanceof AsyncCallbackListener)
					{
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else
					{
						runnable.execute();
					}
				} catch (Exception e)
				{
					// Only exceptions that escape construction or the synchronous run reach here;
					// they are reported with code "-1".
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			public IServiceParametersIn getParemetersInInstance()
			{
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return (IServiceParametersIn) srvFact.create();
			}

			public IServiceParametersOut getParemetersOutInstance()
			{
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return (IServiceParametersOut) srvFact.create();
			}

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
				 * Exceptions are dropped here; execute reports its own failures to the listener.
				 */
				public void run()
				{
					try
					{
						execute();
					} catch (Exception exception)
					{
					}
				}

				public void execute() throws Exception
				{
					InputStream source = null;
					// Created before any branch so that every outcome, including the placeholder
					// errors, hands the same ParametersOut to the listener.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = (IServiceParametersOut) factOut.create();
					try
					{
						ParametersOut.SimplifiedMessage response;

						// For example, a base URL "base/" and API "a1" give
						// "base/json/exec/a1/soa.api.group.join"; with resource id "r7" this
						// becomes ".../soa.api.group.join/r7".
						String url = new StringBuilder().append(auth.getURL()).append("json/exec/").append(auth.getApi()).append("/soa.api.group.join").toString();

						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						if (p_mapIn != null)
						{
							String[] aParameterNames = p_mapIn.getParametersNames();
							if (aParameterNames != null)
							{

								// The cast requires a ParametersIn; any other input type throws
								// ClassCastException, which the outer catch reports as a
								// connection error. A null id adds no "id" pair.
								if (((ParametersIn) p_mapIn).getId() != null && ((ParametersIn) p_mapIn).getId().getClass().getName().equals("java.lang.String"))
									params.add(new BasicNameValuePair("id", ((ParametersIn) p_mapIn).getId().toString()));

								if (((ParametersIn) p_mapIn).getResourceId() != null)
									url = new StringBuilder().append(url).append("/").append(((ParametersIn) p_mapIn).getResourceId().toString()).toString();

							}
						}

						Gson gson = new Gson();

						// The first attempt uses a POST; a null stream leads to the placeholder
						// error branch further down.
						source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(),
								p_mapIn.getTimeZone(), params);
						if (source != null)
						{
							try
							{
								response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);
								// Only "ERROR", "WARNING" and "OK" trigger a callback; any other
								// value, or a null one, ends without a callback.
								if ("ERROR".equals(response.getResponse()))
								{
									// Expired session: log in again with the same user type and retry once
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null)
									{
										// The retry reads auth.getToken() again after this
										// re-login; a user type matching none of the cases skips
										// the re-login and still retries.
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
										}

										try
										{
											// The first stream is closed here because the outer
											// finally only closes whichever stream source holds
											// last.
											source.close();
										} catch (Exception e)
										{
										}
										// There is only one retry: a second ERROR, even with code
										// 1006, goes straight to onError without another login.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(),
												p_mapIn.getTimeZone(), params);
										// When the retry returns no stream, the listener gets an
										// error callback.
										if (source != null)
											try
											{
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												((ParametersOut) res).setMessage(response);
												if ("ERROR".equals(response.getResponse()))
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												else if ("WARNING".equals(response.getResponse()))
													listener.onWarning(res);
												else if ("OK".equals(response.getResponse()))
													listener.onSuccess(res);
											} catch (Exception e)
											{
												e.printStackTrace();
												// A failure while reading or parsing the retry reply
												// is replaced by a placeholder whose message is
												// "ERROR"; its code is whatever a new bean holds by
												// default.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally
											{
												if (source != null)
												{
													try
													{
														source.close();
													} catch (Exception e)
													{
													}
												}
											}
										else
										{
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
									} else
									{
										listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
									}
								} else if ("WARNING".equals(response.getResponse()))
								{
									listener.onWarning(res);
								} else if ("OK".equals(response.getResponse()))
								{
									listener.onSuccess(res);
								}
							} catch (Exception e)
							{
								e.printStackTrace();
								// Same placeholder as in the retry branch, used when the first
								// reply cannot be read or parsed.
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							} finally
							{
								if (source != null)
								{
									try
									{
										source.close();
									} catch (Exception e)
									{
									}
								}

							}
						} else
						{
							// No stream from the first request: the listener gets the ERROR
							// placeholder rather than a parsed reply.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception e)
					{
						// Any other exception, such as a failed cast or URL or parameter building,
						// is reported as "-1" with "Connection error", and res is not filled in.
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
				}
			}
		}
	}
}
