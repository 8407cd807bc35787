/*
 * Sends a user-update request to a remote JSON endpoint and reports the outcome through a callback
 * listener. ParametersIn collects optional string fields and async, cron and time-zone options,
 * and its execute passes itself to a Service built through a factory. Service wraps the call in a
 * ConnectionRunnable, which runs on a one-thread executor when the listener is an
 * AsyncCallbackListener and on the caller's thread otherwise. The runnable posts the fields as
 * form parameters, parses the reply into ParametersOut.SimplifiedMessage and picks onError,
 * onWarning or onSuccess from its response value. For error code 1006 with a token present it logs
 * in again by user type and repeats the request once.
 */
package soa.api.user;

import com.pelmerex.AsyncCallbackListener;
import com.pelmerex.Error;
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

public interface User_UpdateService
{
	public class NewInstance
	{			
		/**
		 * Builds a fresh Service and returns its ParametersIn; the cast holds because
		 * getParemetersInInstance sets ParametersIn as the factory's implementation class.
		 */
		public static ParametersIn getInputData()
		{
			return (ParametersIn) getInstance().getParemetersInInstance();
		}
		
		/**
		 * The implementation class name is set on the factory right before create, so create
		 * builds this file's Service.
		 */
		public static IService getInstance()
		{
			IServiceFactory.ServiceFactory		srvFact	= IServiceFactory.ServiceFactory.getInstance();
			
			((IServiceFactory.ServiceFactory) srvFact).setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}
	
		public static class Service implements IService
		{
			@Override
			public void execute( GeoQAuthenticate auth
							   , IServiceParametersIn p_mapIn
							   , ICallbackListener listener	)
			{
				try
				{
					// ConnectionRunnable is an inner class, so it is created through this Service
					// instance.
					Service.ConnectionRunnable runnable = this.new ConnectionRunnable( auth, p_mapIn, listener );
					
					// An async listener gets a new single-thread executor on every call. Calling
					// shutdown right after submit still lets the queued task finish but accepts no
					// further work. A plain listener runs the request on the calling thread and
					// receives its callback before execute returns.
					if( AsyncCallbackListener.class.isInstance( listener ) ) 
					{
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					}
					else
					{
						runnable.execute();
					}
				} catch (Exception e) 
				{
					// An exception while building or starting the runnable is reported as error
					// "-1".
					listener.onError(new Error("-1", "Connection error"));
				}
			}

			@Override
			public IServiceParametersIn getParemetersInInstance()
			{
				IServiceParametersInFactory.ServiceParametersInFactory	srvFact	= IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				
				((IServiceParametersInFactory.ServiceParametersInFactory) srvFact).setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance()
			{
				IServiceParametersOutFactory.ServiceParametersOutFactory	srvFact	= IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				
				((IServiceParametersOutFactory.ServiceParametersOutFactory) srvFact).setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}
			
			/**
			 * Holds the three arguments given to Service.execute until the request runs.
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
				 * Entry point on the executor thread; any exception escaping execute is dropped
				 * here instead of reaching the caller.
				 */
				@Override
				public void run() 
				{
					try 
					{
						this.execute();	
					} catch (Exception e) 
					{

					}
				}

				/**
				 * The result object is created first so every branch can attach a message to it
				 * before calling the listener.
				 */
				public void execute() throws Exception
				{
					InputStream		source	= null;
					IServiceParametersOut res = null;
					IServiceParametersOutFactory.ServiceParametersOutFactory	factOut	= IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					
					factOut.setImplementationClassName(ParametersOut.class.getName());
					res = factOut.create();
					try
					{
						
						// With auth URL "B/" and api "A" this gives
						// "B/json/exec/A/soa.api.user.update".
						String		url					= this.auth.getURL()+"json/exec/"+this.auth.getApi()+"/soa.api.user.update";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						if( this.p_mapIn != null )
						{
							// The casts below assume p_mapIn is this file's ParametersIn; any
							// other type throws ClassCastException, which the outer catch reports
							// as "Connection error".
							String[] aParameterNames = this.p_mapIn.getParametersNames();
							if( aParameterNames != null )
							{
								// A field is sent only when non-null, so unset fields are left out
								// rather than sent empty; the wire name drops the "i_" prefix used
								// by getParametersNames.
								if( ( (ParametersIn) this.p_mapIn ).getExtra() != null && 
									( (ParametersIn) this.p_mapIn ).getExtra().getClass().getName().equals("java.lang.String") )
								{
									params.add( new BasicNameValuePair("extra", ((ParametersIn) this.p_mapIn).getExtra().toString()) );
								}
								if( ( (ParametersIn) this.p_mapIn ).getVersion() != null && 
									( (ParametersIn) this.p_mapIn ).getVersion().getClass().getName().equals("java.lang.String") )
								{
									params.add( new BasicNameValuePair("version", ((ParametersIn) this.p_mapIn).getVersion().toString()) );
								}
								if( ( (ParametersIn) this.p_mapIn ).getPassword() != null && 
									( (ParametersIn) this.p_mapIn ).getPassword().getClass().getName().equals("java.lang.String") )
								{
									params.add( new BasicNameValuePair("password", ((ParametersIn) this.p_mapIn).getPassword().toString()) );
								}
								if( ( (ParametersIn) this.p_mapIn ).getEmail() != null && 
									( (ParametersIn) this.p_mapIn ).getEmail().getClass().getName().equals("java.lang.String") )
								{
									params.add( new BasicNameValuePair("email", ((ParametersIn) this.p_mapIn).getEmail().toString()) );
								}
								if( ( (ParametersIn) this.p_mapIn ).getNotificationsToken() != null && 
									( (ParametersIn) this.p_mapIn ).getNotificationsToken().getClass().getName().equals("java.lang.String") )
								{
									params.add( new BasicNameValuePair("notificationsToken", ((ParametersIn) this.p_mapIn).getNotificationsToken().toString()) );
								}

								// The resource id goes into the path, not the form: id "42" gives
								// ".../soa.api.user.update/42".
								if( ( (ParametersIn) this.p_mapIn ).getResourceId() != null )
								{
									url+="/"+((ParametersIn) this.p_mapIn ).getResourceId().toString();
								}
							}
						}

						Gson		gson	= new Gson();
						// p_mapIn is dereferenced here without the null check above, so a null
						// input throws and ends in the outer catch as "Connection error".
						source	= Utility.getInstance().retrievePostStream(	url
								, this.auth.getToken()
								, this.p_mapIn.isAsync(), this.p_mapIn.getScheduled(), this.p_mapIn.getTimeZone()
								, params );
						if( source != null )
						{
							try
							{
								// The whole body is read into a string and parsed; an empty body
								// makes Gson return null, and getResponse then throws into the
								// catch below.
								ParametersOut.SimplifiedMessage	response	= gson.fromJson( Utility.getInstance().convertStreamToString(source)
										                                        , ParametersOut.SimplifiedMessage.class );

								((ParametersOut) res).setMessage(response);
								// A response value other than ERROR, WARNING or OK calls no
								// listener method at all.
								if( "ERROR".equals(response.getResponse()) )
								{
									// Only code 1006 with a token present triggers re-login and a
									// single retry. A user type not matched by the switch skips
									// the login but still retries.
									if( "1006".equals( response.getMessageCode() ) && 
										this.auth.getToken() != null )
									{
										switch (this.auth.getUserType()) 
										{
											case GeoQAuthenticate.APPLICATION_USER_AUTH:
											{
												this.auth.getLogin().loginAsApplication();
												break;
											}
											case GeoQAuthenticate.REGISTERED_USER_AUTH:
											{
												this.auth.getLogin().loginAsUser();
												break;
											}
											case GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
											{
												this.auth.getLogin().loginAsDevice();
												break;
											}
											case GeoQAuthenticate.ANONYMOUS_AUTH:
											{
												this.auth.getLogin().loginAsAnonymous();
												break;
											}
										}
										
										try
										{
											// The first stream is closed before source is
											// overwritten, because the finally blocks only see the
											// latest stream.
											source.close();
										}
										catch (Exception e) { }
										// The retry reuses the same URL and form parameters but
										// reads the token again, so it carries whatever the login
										// call stored in auth.
										source	= Utility.getInstance().retrievePostStream(	url, this.auth.getToken()
												, this.p_mapIn.isAsync(), this.p_mapIn.getScheduled(), this.p_mapIn.getTimeZone()
												, params );
										if( source != null )
										{
											try
											{
												response	= gson.fromJson( Utility.getInstance().convertStreamToString(source)
										                                        , ParametersOut.SimplifiedMessage.class );
												((ParametersOut) res).setMessage(response);
												// A second ERROR, even 1006 again, goes straight to
												// onError, which limits the retry to one.
												if( "ERROR".equals(response.getResponse()) )
												{
													this.listener.onError(new Error(response.getMessageCode(), response.getMessage()));
												}
												else if( "WARNING".equals(response.getResponse()) )
												{
													this.listener.onWarning(res);
												}
												else if( "OK".equals(response.getResponse()) )
												{
													this.listener.onSuccess(res);
												}
											}
											catch (Exception e) 
											{
												e.printStackTrace();
												// Parsing of the retry failed, so a placeholder
												// message whose text is "ERROR" is attached and
												// reported; its code stays at whatever
												// SimplifiedMessage starts with.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												this.listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
											}
											finally
											{
												try
												{
													// The same stream is closed again by the outer
													// finally blocks; each close sits in an empty catch
													// so repeated closes are harmless.
													source.close();
												}
												catch (Exception e) { }
											}
											
										}
										else
										{
											// The retry returned no stream, so the placeholder
											// error is reported instead.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
											this.listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
										}
									}
									else
									{
										this.listener.onError(new Error(response.getMessageCode(), response.getMessage()));
									}
								}
								else if( "WARNING".equals(response.getResponse()) )
								{
									this.listener.onWarning(res);
								}
								else if( "OK".equals(response.getResponse()) )
								{
									this.listener.onSuccess(res);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								this.listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
							}
							finally
							{
								try
								{
									source.close();
								}
								catch (Exception e) { }
							}
						}
						else
						{							
							// The first request returned no stream; the listener gets the same
							// placeholder error as a parse failure.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							this.listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
						}
					} 
					catch (Exception e) 
					{
						// Catches failures in URL building, parameter collection or the post
						// itself, as well as exceptions thrown by listener callbacks in the
						// branches above.
						this.listener.onError(new Error("-1", "Connection error"));
					}
					finally
					{
						try
						{
							// source is still null if the failure came before the post, and the
							// resulting exception is swallowed by the empty catch.
							source.close();
						}
						catch (Exception e) { }
					}
				}
			}
		}
	}
	
	/**
	 * Request parameters; setters and with-methods return this so calls can be chained before
	 * execute.
	 */
	public class ParametersIn implements IServiceParametersIn
	{		
		/**
		 * Static and filled once by the block below, so all instances share the field-name-to-type
		 * table.
		 */
		private static HashMap<String, String>	m_hmTypes	= null;
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		private String i_extra = null;
		private String i_version = null;
		private String i_password = null;
		private String i_email = null;
		private String i_notificationsToken = null;
		private String i_resourceId = null;
		static
		{
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_extra", "java.lang.String");
			m_hmTypes.put("i_version", "java.lang.String");
			m_hmTypes.put("i_password", "java.lang.String");
			m_hmTypes.put("i_email", "java.lang.String");
			m_hmTypes.put("i_notificationsToken", "java.lang.String");
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}

		/**
		 * Creates a new Service on every call and runs this object through it, so each execute is
		 * an independent request.
		 */
		public void execute( GeoQAuthenticate auth
							       , ICallbackListener listener	)
		{
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/**
		 * Returns null for a name not in the table, such as "extra" without its "i_" prefix.
		 */
		@Override
		public String getParameterType(String parameter)
		{
			String	strRes	= null;
			
			if( m_hmTypes != null )
			{
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		@Override
		public String[] getParametersNames()
		{
			// A new array is built on each call; execute only checks that it is non-null before
			// reading the fields.
			String[]	aStrRes	= new String[]{ "i_extra", "i_version", "i_password", "i_email", "i_notificationsToken", "i_resourceId"};
			
			return aStrRes;
		}
		
		@Override
		public String[] getParametersTypes()
		{
			// Types line up by position with the names from getParametersNames.
			String[]	aStrRes	= new String[]{ "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
			
			return aStrRes;
		}

		public ParametersIn withAsynchronousExecution()
		{
			this.isAsync = true;
			return this;
		}
		
		/**
		 * The cron pattern and time zone are not checked here; they are passed as given to
		 * retrievePostStream.
		 */
		public ParametersIn withScheduleCron( String cronPattern )
		{
			this.scheduled = cronPattern;
			return this;
		}
		
		public ParametersIn withTimeZone( String timezone )
		{
			this.timezone = timezone;
			return this;
		}
		
		@Override
		public boolean isAsync() 
		{
			return this.isAsync;
		}

		@Override
		public String getScheduled() 
		{
			return this.scheduled;
		}

		@Override
		public String getTimeZone() 
		{
			return this.timezone;
		}

		public String getExtra() 
		{
			return this.i_extra;
		}

		public ParametersIn setExtra(String p_i_extra) 
		{
			this.i_extra = p_i_extra;
			return this;
		}

		public String getVersion() 
		{
			return this.i_version;
		}

		public ParametersIn setVersion(String p_i_version) 
		{
			this.i_version = p_i_version;
			return this;
		}

		public String getPassword() 
		{
			return this.i_password;
		}

		public ParametersIn setPassword(String p_i_password) 
		{
			this.i_password = p_i_password;
			return this;
		}

		public String getEmail() 
		{
			return this.i_email;
		}

		public ParametersIn setEmail(String p_i_email) 
		{
			this.i_email = p_i_email;
			return this;
		}

		public String getNotificationsToken() 
		{
			return this.i_notificationsToken;
		}

		public ParametersIn setNotificationsToken(String p_i_notificationsToken) 
		{
			this.i_notificationsToken = p_i_notificationsToken;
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
	 * Holds the last message attached during execute; after a 1006 retry it holds the second
	 * reply.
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
		 * Gson fills these fields by name from the reply JSON. The getResponse, getMessageCode and
		 * getMessage calls used in execute are not declared here, so they come from Bean.
		 */
		public static class SimplifiedMessage extends Bean 
		{
		
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * Gson reads the generic element type from this field's declaration and builds
			 * ResourceId objects for the list.
			 */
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
