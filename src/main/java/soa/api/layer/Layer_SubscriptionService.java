/*
 * Sends a GET request to the layer subscription endpoint and reports the parsed JSON reply to a
 * callback listener. A caller gets a ParametersIn from getInputData, sets an optional id plus
 * async, cron and time-zone options, then calls execute, which reaches Service.execute through
 * NewInstance.getInstance. Service wraps the call in a ConnectionRunnable and runs it on its own
 * thread when the listener is an AsyncCallbackListener, or inline otherwise. The runnable parses
 * the reply into ParametersOut.SimplifiedMessage and calls onSuccess, onWarning or onError on the
 * listener. On an ERROR reply with code 1006 and a non-null token, it logs in again by user type
 * and retries once.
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

/**
 * This class contains the layer subscription service
 * 
 */
public interface Layer_SubscriptionService
{
	// ########################################################################
	// ############################### EXECUTE PART
	public class NewInstance
	{
		/**
		 * Create the input parameters of the service
		 * 
		 * @return The list of input parameters
		 */
		public static ParametersIn getInputData()
		{
			// The cast holds because getParemetersInInstance sets the factory's implementation
			// class to ParametersIn before creating the object.
			return (ParametersIn) NewInstance.getInstance().getParemetersInInstance();
		}

		public static IService getInstance()
		{
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The class name is set right before create so that the factory builds this file's
			// Service.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

		// ########################################################################
		// ############################### EXECUTE PART
		public static class Service implements IService
		{
			@Override
			public void execute(GeoQAuthenticate auth,
			                    IServiceParametersIn p_mapIn,
			                    ICallbackListener listener)
			{
				try
				{
					// One runnable holds auth, input and listener, so the same code path serves
					// both the threaded and the inline mode.
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					if (listener instanceof AsyncCallbackListener)
					{
						// Launch called service into a thread
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						// Calling shutdown after submit still lets the queued task run, and then
						// lets the single pool thread end, so each async call gets its own
						// short-lived thread.
						executor.shutdown();
					}
					else
					{
						// Launch web service
						runnable.execute();
					}
				} catch (Exception e)
				{
					// Only failures while building or starting the runnable land here; failures
					// inside the request are handled within ConnectionRunnable.execute.
					listener
					        .onError(new com.pelmerex.Error("-1",
					                                    "Connection error"));
				}
			}

			@Override
			public IServiceParametersIn getParemetersInInstance()
			{
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				// Same factory pattern as getInstance, but pointed at ParametersIn.
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance()
			{
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				// Same factory pattern, pointed at ParametersOut; the cast to ParametersOut in
				// execute depends on this class name.
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}

			/**
			 * A new runnable is built for each execute call, so its fields are never shared
			 * between calls.
			 */
			public class ConnectionRunnable implements Runnable
			{
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn,
				                          ICallbackListener listener)
				{
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}

				@Override
				public void run()
				{
					try
					{
						// Exceptions that escape execute, such as ones thrown by a listener
						// callback, end the thread without being reported.
						execute();
					} catch (Exception e)
					{
						// Do nothing just leave thread
					}
				}

				public void execute() throws Exception
				{
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					// The output object is created first so that every path, including the error
					// paths, stores a message in the same res before calling the listener.
					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					try
					{
						// Define the URL of the api
						String url = auth.getURL() + "json/exec/" + auth.getApi()
						        + "/soa.api.layer.subscription";

						// Define service parameters
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						// Parameter names are only checked for null here; the id is read directly
						// through the ParametersIn cast.
						String[] aParameterNames = p_mapIn.getParametersNames();

						{
							// Parameter id is String
							if (aParameterNames != null && ((ParametersIn) p_mapIn).getId() != null
							        && ((ParametersIn) p_mapIn).getId().getClass().getName()
							                .equals("java.lang.String"))
							{
								// The id goes on the request under the name id and is skipped when
								// null, in which case the request carries no parameters.
								params.add(new BasicNameValuePair("id",((ParametersIn) p_mapIn).getId().toString()));
							}
						}
						// Gson maps JSON keys onto SimplifiedMessage fields that share their
						// names.
						Gson gson = new Gson();
						// Execute service and retrieve response
						source = Utility
						        .getInstance()
						        .retrieveGetStream(url,
						                           auth.getToken(),
						                           p_mapIn.isAsync(),
						                           p_mapIn.getScheduled(),
						                           p_mapIn.getTimeZone(),
						                           params);
						// if there is no response from the server
						if (source == null)
						{
							// No stream means no reply, so a local message with the text ERROR is
							// built and its code is passed to onError without being set here.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener
							        .onError(new com.pelmerex.Error(sm.getMessageCode(),
							                                    sm.getMessage()));
							// Returning here skips parsing; the inner finally has not been entered
							// yet, so there is nothing to close.
							return;
						}

						/*
						 * Convert response to service output class
						 */
						try
						{
							// Retrieve the response from the server and send it
							// to the listener
							ParametersOut.SimplifiedMessage response = gson
							        .fromJson(Utility.getInstance().convertStreamToString(source),
							                  ParametersOut.SimplifiedMessage.class);
							((ParametersOut) res).setMessage(response);
							// The response field picks the callback: ERROR goes to onError,
							// WARNING to onWarning and OK to onSuccess; any other value calls no
							// listener method. If Gson returns null, for example for an empty
							// body, this line throws and the catch below reports ERROR.
							if ("ERROR".equals(response.getResponse()))
							{
								// If a 1006 error code is found, login again
								// and retry before sending an error
								if("1006".equals(response.getMessageCode()) && auth.getToken()!=null)
								{
									// The login method is picked by user type; an unknown type
									// logs in again with nothing, and the retry still goes out
									// with the current token.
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
									// Close the first stream before requesting the second one
									try
									{
										// The first stream has already been read to a string, so
										// it is closed before the second request replaces it.
										source.close();
									} catch (Exception e)
									{
										// Do Nothing
									}
									// Clearing source means that if the retry request throws, the
									// finally below sees null and does not close the old stream
									// again.
									source = null;
									// Execute service and retrieve response
									source = Utility
									        .getInstance()
									        .retrieveGetStream(url,
									                           auth.getToken(),
									                           p_mapIn.isAsync(),
									                           p_mapIn.getScheduled(),
									                           p_mapIn.getTimeZone(),
									                           params);
									// if there is a response from the server
									if (source != null)
									{
										/*
										 * Convert response to service output class
										 */
										try
										{
											// Retrieve the response from the server
											// and send it to the
											// listener
											response = gson.fromJson(Utility.getInstance()
											        .convertStreamToString(source),
											                         ParametersOut.SimplifiedMessage.class);
											((ParametersOut) res).setMessage(response);
											// The retry reply is mapped to callbacks in the same
											// way as the first one.
											if ("ERROR".equals(response.getResponse()))
											{
												listener
												        .onError(new com.pelmerex.Error(response.getMessageCode(),
												                                    response.getMessage()));
											}
											else if ("WARNING".equals(response.getResponse()))
											{
												listener.onWarning(res);
											}
											else if ("OK".equals(response.getResponse()))
											{
												listener.onSuccess(res);
											}
										} catch (Exception e)
										{
											// Exception during the treatment of the
											// response
											e.printStackTrace();
											// A parse failure on the retry is reported as ERROR
											// with a locally built message, as on the first
											// attempt.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm
											        .getMessageCode(), sm.getMessage()));
										} finally
										{
											// Close the stream in any case
											if (source != null)
												try
												{
													// The outer finally also runs on the return below
													// and closes this stream a second time; its catch
													// absorbs any error from that second close.
													source.close();
												} catch (Exception e)
												{
													// Do Nothing
												}
										}
									}
									
									// if there is no response from the server
									if (source == null)
									{
										// This block runs only when the retry gave no stream;
										// after a parse attempt, source stays non-null and this
										// block is skipped.
										ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
										sm.setMessage("ERROR");
										((ParametersOut) res).setMessage(sm);
										listener.onError(new com.pelmerex.Error(sm
										        .getMessageCode(), sm.getMessage()));
									}
									// Returning keeps the first reply's error from also being
									// reported, so the listener gets at most one callback per
									// call.
									return ;
								}
								
								// Error codes other than 1006, or 1006 with a null token, go
								// straight to the listener with no retry.
								listener.onError(new com.pelmerex.Error(response.getMessageCode(), response
								        .getMessage()));
							}
							else if ("WARNING".equals(response.getResponse()))
							{
								listener.onWarning(res);
							}
							else if ("OK".equals(response.getResponse()))
							{
								listener.onSuccess(res);
							}
						} catch (Exception e)
						{
							// Exception during the treatment of the
							// response
							e.printStackTrace();
							// Parse failures, including a null reply, end here and are reported as
							// ERROR.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm
							        .getMessage()));
						} finally
						{
							// Close the stream in any case
							if (source != null)
								try
								{
									// This finally runs on every exit from the parse block,
									// including the early return from the retry branch.
									source.close();
								} catch (Exception e)
								{
									// Do Nothing
								}
						}
					} catch (Exception e)
					{
						// Failures outside parsing, such as building the URL, the casts or the
						// first request, are reported as a connection error with code -1.
						listener
						        .onError(new com.pelmerex.Error("-1",
						                                    "Connection error"));
					}
				}
			}
		}
	}

	public class ParametersIn implements IServiceParametersIn
	{

		/**
		 * The type map is keyed by i_id; getParameterType returns null for any other name.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static
		{
			m_hmTypes = new HashMap<String, String>();

			// Init parameter types
			m_hmTypes.put("i_id", "java.lang.String");
		}

		// Async properties
		private boolean isAsync = false;
		/**
		 * The schedule and time-zone strings are passed unchanged to the request helper as its
		 * scheduled and time-zone arguments.
		 */
		private String scheduled = null;
		private String timezone = null;
		// ---- Parameter ------
		private String i_id = null;

		/**
		 * Call of the service
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener)
		{
			// Each call creates a new Service through the factory and passes this object as its
			// input.
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/**
		 * Type of the given parameter
		 */
		@Override
		public String getParameterType(String parameter)
		{
			String strRes = null;

			if (m_hmTypes != null)
			{
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		@Override
		public String[] getParametersNames()
		{
			// Names and types are parallel arrays, so entry i of getParametersTypes is the type of
			// entry i here.
			String[] aStrRes = { "i_id" };
			return aStrRes;
		}

		@Override
		public String[] getParametersTypes()
		{
			String[] aStrRes = { "java.lang.String" };
			return aStrRes;
		}

		/**
		 * The with methods return this so they can be chained, e.g.
		 * getInputData().setId(x).withAsynchronousExecution().execute(auth, listener).
		 */
		public ParametersIn withAsynchronousExecution()
		{
			isAsync = true;
			return this;
		}

		public ParametersIn withScheduleCron(String cronPattern)
		{
			// The stored pattern is not checked here.
			scheduled = cronPattern;
			return this;
		}

		public ParametersIn withTimeZone(String timezone)
		{
			this.timezone = timezone;
			return this;
		}

		@Override
		public boolean isAsync()
		{
			return isAsync;
		}

		@Override
		public String getScheduled()
		{
			return scheduled;
		}

		@Override
		public String getTimeZone()
		{
			return timezone;
		}

		// Accessor for the parameter : i_id
		public String getId()
		{
			return i_id;
		}

		public ParametersIn setId(String p_i_id)
		{
			i_id = p_i_id;
			// ParametersIn.this is the same object as this, so the setter can be chained like the
			// with methods.
			return ParametersIn.this;
		}

	}

	public class ParametersOut implements IServiceParametersOut
	{
		/**
		 * Contains the service response
		 */
		private SimplifiedMessage message = null;

		public SimplifiedMessage getMessage()
		{
			// This stays null until execute stores a parsed or locally built message.
			return message; // Simplified Message container for response
		}

		public void setMessage(SimplifiedMessage message)
		{
			this.message = message;
		}

		/**
		 * Gson fills this class from the reply; the response status, message code and message text
		 * it exposes come from Bean.
		 */
		public static class SimplifiedMessage extends Bean
		{

			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * Gson builds the Layer list from the reply's data array, and leaves it null when the
			 * key is absent.
			 */
			private List<Layer> data = null;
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

			public List<Layer> getData()
			{
				return data;
			}

			public void setData(List<Layer> data)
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
