/*
 * Sends a location update to a remote JSON service and reports the parsed reply to a callback
 * listener. Callers fill a ParametersIn through its chained setters and call its execute, which
 * gets a Service from the factory and passes itself, the authentication object and the listener to
 * Service.execute. That method wraps the work in a ConnectionRunnable and runs it on a one-thread
 * executor when the listener is an AsyncCallbackListener, or on the calling thread otherwise. The
 * runnable builds the URL and form pairs, posts them, parses the reply into
 * ParametersOut.SimplifiedMessage and calls onSuccess, onWarning or onError. A reply with code
 * 1006 triggers a fresh login and one more request.
 */
package soa.api.user.location;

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

public interface UserLocation_UpdateService
{
	public static class NewInstance
	{

		/**
		 * Asks a Service from getInstance for its parameter object; the cast holds because
		 * getParemetersInInstance names ParametersIn as the class to create.
		 */
		public static ParametersIn getInputData()
		{
			return (ParametersIn)NewInstance.getInstance ().getParemetersInInstance();
		}

		/**
		 * The class name is set on the shared factory right before create, so the returned object
		 * is built from Service.
		 */
		public static IService getInstance ()
		{
			IServiceFactory.ServiceFactory		srvFact = IServiceFactory.ServiceFactory.getInstance ();
			srvFact.setImplementationClassName (Service.class.getName ());
			IService serviceRes = (IService)srvFact.create ();
			return (serviceRes);
		}

		public static class Service implements IService
		{
			@Override
			public void execute (com.pelmerex.GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener)
			{
				try
				{
					// The same runnable serves both paths; only the thread it runs on differs.
					ConnectionRunnable 	runnable = new ConnectionRunnable (auth, p_mapIn, listener);

					// Each async call gets its own single-thread pool, and this method returns at
					// once. Calling shutdown right after submit still lets the submitted task
					// finish, and it stops the pool from taking more work. The listener is then
					// called from the pool thread.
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
				catch (Exception e)
				{
					// Reached when building or scheduling the runnable fails, or when the
					// synchronous execute throws from outside its own try, such as in the output
					// factory calls.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			@Override
			public IServiceParametersIn getParemetersInInstance()
			{
				// Follows the same factory pattern as getInstance, with ParametersIn as the class
				// to create.
				IServiceParametersInFactory.ServiceParametersInFactory		srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName (ParametersIn.class.getName ());
				IServiceParametersIn		srvRes = srvFact.create ();
				return (srvRes);
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance()
			{
				IServiceParametersOutFactory.ServiceParametersOutFactory		srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName (ParametersOut.class.getName ());
				IServiceParametersOut		srvRes = srvFact.create ();
				return (srvRes);
			}

			/**
			 * Holds the three call arguments so the request can run later on another thread.
			 */
			public class ConnectionRunnable implements Runnable
			{
			    private GeoQAuthenticate auth 			= null;
			    private IServiceParametersIn p_mapIn  = null;
			    private ICallbackListener listener 		= null;

			    public ConnectionRunnable (GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener)
			    {
			    	super ();
			    	this.auth = auth;
			    	this.p_mapIn = p_mapIn;
			    	this.listener = listener;
			    }

				/**
				 * Lets the executor call execute. Exceptions that leave execute are dropped here,
				 * so on the async path the listener hears only what execute reports itself.
				 */
				@Override
				public void run ()
				{
					try
					{
						execute ();
					}
					catch (Exception e)
					{
					}
				}

				public void execute () throws Exception
				{
					// The output object is created before the try. It carries the parsed message
					// to onSuccess or onWarning.
					IServiceParametersOutFactory.ServiceParametersOutFactory		factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance ();
					factOut.setImplementationClassName (ParametersOut.class.getName ());
					IServiceParametersOut		res = factOut.create ();
					InputStream 		source = null;

					try
					{
						// If getURL returns "U" and getApi returns "A", url is
						// "Ujson/exec/A/soa.api.user.location.update". A resource id "R" then
						// makes it end in ".../update/R".
						String	url = auth.getURL() + "json/exec/" + auth.getApi() + "/" + "soa.api.user.location.update";

						ArrayList<NameValuePair> params = new ArrayList<NameValuePair> ();
						// With a null p_mapIn no pairs are added, but the later isAsync call on it
						// throws, and the outer catch reports that as "-1" Connection error.
						if(this.p_mapIn != null)
						{
							String[] 	aParameterNames = this.p_mapIn.getParametersNames ();
							if(aParameterNames != null)
							{
								// A field is sent only when it is non-null. The form name drops
								// the "i_" prefix, so i_extra goes as "extra". Because the getters
								// return String, any non-null value passes the class-name check.
								if(((ParametersIn)p_mapIn).getExtra () != null && ((ParametersIn)p_mapIn).getExtra ().getClass ().getName ().equals ("java.lang.String"))
								{
									params.add(new BasicNameValuePair("extra", ((ParametersIn)p_mapIn).getExtra ().toString()));
								}
								if(((ParametersIn)p_mapIn).getLongitude () != null && ((ParametersIn)p_mapIn).getLongitude ().getClass ().getName ().equals ("java.lang.String"))
								{
									params.add(new BasicNameValuePair("longitude", ((ParametersIn)p_mapIn).getLongitude ().toString()));
								}
								if(((ParametersIn)p_mapIn).getApikey () != null && ((ParametersIn)p_mapIn).getApikey ().getClass ().getName ().equals ("java.lang.String"))
								{
									params.add(new BasicNameValuePair("apikey", ((ParametersIn)p_mapIn).getApikey ().toString()));
								}
								if(((ParametersIn)p_mapIn).getTimestamp () != null && ((ParametersIn)p_mapIn).getTimestamp ().getClass ().getName ().equals ("java.lang.String"))
								{
									params.add(new BasicNameValuePair("timestamp", ((ParametersIn)p_mapIn).getTimestamp ().toString()));
								}
								if(((ParametersIn)p_mapIn).getDeviceId () != null && ((ParametersIn)p_mapIn).getDeviceId ().getClass ().getName ().equals ("java.lang.String"))
								{
									params.add(new BasicNameValuePair("deviceId", ((ParametersIn)p_mapIn).getDeviceId ().toString()));
								}
								if(((ParametersIn)p_mapIn).getLatitude () != null && ((ParametersIn)p_mapIn).getLatitude ().getClass ().getName ().equals ("java.lang.String"))
								{
									params.add(new BasicNameValuePair("latitude", ((ParametersIn)p_mapIn).getLatitude ().toString()));
								}
								// The resource id goes into the URL path rather than into the form
								// pairs, and it is appended as is.
								if(((ParametersIn)p_mapIn).getResourceId () != null)
								{
									url = url + "/" + ((ParametersIn)p_mapIn).getResourceId().toString();
								}
							}
						}

						Gson		gson = new Gson();

						// The async flag, cron schedule and time zone travel as request arguments,
						// not as form pairs.
						source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);

						if(source != null)
						{
							try
							{
								// The reply's response field picks the callback. A value other
								// than ERROR, WARNING or OK calls no listener method.
								ParametersOut.SimplifiedMessage		response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);

								((ParametersOut)res).setMessage(response);

								// The retry happens only for code 1006 while a token is present.
								// The login method is chosen by user type; an unlisted type skips
								// the login but still retries.
								if("ERROR".equals(response.getResponse()))
								{
									// Expired session: log in again and retry once
									if("1006".equals(response.getMessageCode()) && auth.getToken () != null)
									{
										switch (auth.getUserType ())
										{
											case GeoQAuthenticate.APPLICATION_USER_AUTH:
												auth.getLogin().loginAsApplication ();
												break;
											case GeoQAuthenticate.REGISTERED_USER_AUTH:
												auth.getLogin().loginAsUser ();
												break;
											case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
												auth.getLogin().loginAsDevice ();
												break;
											case GeoQAuthenticate.ANONYMOUS_AUTH:
												auth.getLogin().loginAsAnonymous ();
												break;
										}

										// The first stream is closed before source is reassigned,
										// because the outer finally closes only the last value of
										// source.
										try
										{
											source.close();
										}
										catch (Exception e)
										{
										}
										// The retry sends the same url and pairs through
										// retrieveGetStream. Its outcome goes straight to the
										// listener, so a second 1006 ends in onError and there is
										// no further retry.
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
											catch (Exception e)
											{
												// On a parse or callback failure the error is built
												// from a new SimplifiedMessage on which only the
												// message "ERROR" was set.
												e.printStackTrace();
												ParametersOut.SimplifiedMessage 	sm = new ParametersOut.SimplifiedMessage ();
												sm.setMessage("ERROR");
												((ParametersOut)res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											}
											finally
											{
												try
												{
													// The outer finally closes this stream again; any
													// exception from that second close is ignored.
													source.close();
												}
												catch (Exception e)
												{
												}
											}
										}
										else
										{
											// A null retry stream is reported the same way as a
											// parse failure.
											ParametersOut.SimplifiedMessage 	sm = new ParametersOut.SimplifiedMessage ();
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);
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
							catch (Exception e)
							{
								// An exception thrown by onSuccess or onWarning inside the try
								// above also lands here and becomes an onError call.
								e.printStackTrace();
								ParametersOut.SimplifiedMessage 	sm = new ParametersOut.SimplifiedMessage ();
								sm.setMessage("ERROR");
								((ParametersOut)res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							}
						}
						else
						{
							ParametersOut.SimplifiedMessage 	sm = new ParametersOut.SimplifiedMessage ();
							sm.setMessage("ERROR");
							((ParametersOut)res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					}
					catch (Exception e)
					{
						// Catches failures from URL building or the first request and reports them
						// with the fixed code "-1".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
					finally
					{
						if(source != null)
						{
							try
							{
								source.close();
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}

	}

	public static class ParametersIn implements IServiceParametersIn
	{
		/**
		 * Maps field names to type names. It is filled once in the static block and shared by all
		 * instances.
		 */
		private static HashMap<String,String>		m_hmTypes = null;           // Type of parameters

		/**
		 * These three settings shape how the request is sent and are never added as form pairs.
		 */
		private boolean		isAsync		= false;
		private String		scheduled	= null;
		private String		timezone	= null;
		/**
		 * The i_ field names match the keys in m_hmTypes and the entries of getParametersNames.
		 */
		private String 		i_extra	= null;
		private String 		i_longitude	= null;
		private String 		i_apikey	= null;
		private String 		i_timestamp	= null;
		private String 		i_deviceId	= null;
		private String 		i_latitude	= null;
		private String 		i_resourceId	= null;

		static
		{
			m_hmTypes = new HashMap<String, String>(); 	
			m_hmTypes.put("i_extra", "java.lang.String");
			m_hmTypes.put("i_longitude", "java.lang.String");
			m_hmTypes.put("i_apikey", "java.lang.String");
			m_hmTypes.put("i_timestamp", "java.lang.String");
			m_hmTypes.put("i_deviceId", "java.lang.String");
			m_hmTypes.put("i_latitude", "java.lang.String");
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}

		/**
		 * Wraps the call to NewInstance.getInstance().execute so a filled parameter object can
		 * send itself.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener)
		{
			NewInstance.getInstance().execute (auth, this, listener);
		}

		/**
		 * Returns null for any name not present in m_hmTypes.
		 */
		@Override
		public String getParameterType (String parameter)
		{
			String strRes = null;
			if(m_hmTypes != null)
			{
				strRes = m_hmTypes.get(parameter);
			}
			return (strRes);
		}

		@Override
		public String[] getParametersNames()
		{
			// This array and the one from getParametersTypes line up by index, and each call
			// returns a new array.
			String aStrRes[] = new String[] {"i_extra", "i_longitude", "i_apikey", "i_timestamp", "i_deviceId", "i_latitude", "i_resourceId"};
			return (aStrRes);
		}

		@Override
		public String[] getParametersTypes()
		{
			String aStrRes[] = new String[] {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
			return (aStrRes);
		}

		/**
		 * Sets only the flag passed to the request call. Whether the work runs on another thread
		 * depends on the listener type in Service.execute.
		 */
		public ParametersIn withAsynchronousExecution ()
		{
			this.isAsync = true;
			return (this);
		}

		/**
		 * The cron pattern is stored as given and passed as the scheduled argument of the request.
		 */
		public ParametersIn withScheduleCron (String cronPattern)
		{
			this.scheduled = cronPattern;
			return (this);
		}

		public ParametersIn withTimeZone (String timezone)
		{
			this.timezone = timezone;
			return (this);
		}
		
		public boolean isAsync ()
		{
			return (this.isAsync);
		}

		public String getScheduled ()
		{
			return (this.scheduled);
		}

		public String getTimeZone ()
		{
			return (this.timezone);
		}

		public String getExtra ()
		{
			return i_extra;
		}

		/**
		 * Each setter returns this, so calls can be chained, as in setLatitude(a).setLongitude(b).
		 */
		public ParametersIn setExtra (String p_i_extra)
		{
			this.i_extra = p_i_extra;
			return(this);
		}

		public String getLongitude ()
		{
			return i_longitude;
		}

		public ParametersIn setLongitude (String p_i_longitude)
		{
			this.i_longitude = p_i_longitude;
			return(this);
		}

		public String getApikey ()
		{
			return i_apikey;
		}

		public ParametersIn setApikey (String p_i_apikey)
		{
			this.i_apikey = p_i_apikey;
			return(this);
		}

		public String getTimestamp ()
		{
			return i_timestamp;
		}

		public ParametersIn setTimestamp (String p_i_timestamp)
		{
			this.i_timestamp = p_i_timestamp;
			return(this);
		}

		public String getDeviceId ()
		{
			return i_deviceId;
		}

		public ParametersIn setDeviceId (String p_i_deviceId)
		{
			this.i_deviceId = p_i_deviceId;
			return(this);
		}

		public String getLatitude ()
		{
			return i_latitude;
		}

		public ParametersIn setLatitude (String p_i_latitude)
		{
			this.i_latitude = p_i_latitude;
			return(this);
		}

		public String getResourceId ()
		{
			return i_resourceId;
		}

		/**
		 * The value is placed in the URL path by ConnectionRunnable.execute.
		 */
		public ParametersIn setResourceId (String p_i_resourceId)
		{
			this.i_resourceId = p_i_resourceId;
			return(this);
		}

	}

	/**
	 * Holds the reply parsed by execute, which sets it before any listener call, so listeners can
	 * read it through getMessage.
	 */
	public static class ParametersOut implements IServiceParametersOut
	{
		private SimplifiedMessage 		message = null;

		 public SimplifiedMessage getMessage ()
		{
			return message;
		}

		public void setMessage (SimplifiedMessage message)
		{
			this.message = message;
		}

		/**
		 * Gson fills these fields by name from the reply JSON. The response, message code and
		 * message accessors used by execute are inherited from Bean or its supertypes.
		 */
		public static class SimplifiedMessage extends Bean
		{
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * Remains null when the reply has no data field, since Gson then leaves the initial
			 * value.
			 */
			private List<ResourceId> data  = null;
			private String ticket           = null;
			private Paging paging = null;
			
			public String getType ()
			{
				return type;
			}
			
			public void setType (String type)
			{
				this.type = type;
			}
			
			public Authenticate getAuthenticate ()
			{
				return authenticate;
			}
			
			public void setAuthenticate (Authenticate authenticate)
			{
				this.authenticate = authenticate;
			}
			
			public List<ResourceId> getData ()
			{
				return data;
			}
			
			public void setData (List<ResourceId> data)
			{
				this.data = data;
			}
			
			public String getTicket ()
			{
				return ticket;
			}
			
			public void setTicket (String ticket)
			{
				this.ticket = ticket;
			}
			
			public Paging getPaging ()
			{
				return paging;
			}
			
			public void setPaging (Paging paging)
			{
				this.paging = paging;
			}
		}
	}
}
