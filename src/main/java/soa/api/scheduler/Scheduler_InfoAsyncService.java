/*
 * Client stub for the remote scheduler info-async call. A caller fills a ParametersIn (ticket,
 * async flag, cron schedule, time zone) and calls its execute. That builds a Service through
 * NewInstance, which runs a ConnectionRunnable either on a one-thread executor, for an
 * AsyncCallbackListener, or inline. The runnable sends a GET to the json exec endpoint and parses
 * the JSON reply with Gson into a SimplifiedMessage held by a ParametersOut. It then reports to
 * the listener through onSuccess, onWarning or onError. An ERROR with code 1006 while a token is
 * present triggers one re-login by user type and one repeated request.
 */
package soa.api.scheduler;

import com.pelmerex.AsyncCallbackListener;
import com.pelmerex.services.IService;
import com.pelmerex.services.IServiceParametersIn;
import com.pelmerex.services.IServiceParametersInFactory;
import com.pelmerex.services.IServiceParametersOut;
import com.pelmerex.services.IServiceParametersOutFactory;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.BatchService;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;

/**
 * The interface declares no methods of its own and only groups the nested classes.
 */
public interface Scheduler_InfoAsyncService 
{
    public static class NewInstance
    {
  		/**
  		 * The cast holds because Service.getParemetersInInstance names ParametersIn as the class
  		 * its factory creates.
  		 */
  		public static ParametersIn getInputData() 
  		{
  			return (ParametersIn) getInstance().getParemetersInInstance();
  		}

		/**
		 * Names the nested Service as the implementation before create, so each call yields a new
		 * Service.
		 */
		public static IService getInstance() 
		{
		    com.pelmerex.services.IServiceFactory.ServiceFactory srvFact = com.pelmerex.services.IServiceFactory.ServiceFactory.getInstance();
		    srvFact.setImplementationClassName(soa.api.scheduler.Scheduler_InfoAsyncService.NewInstance.Service.class.getName());
			return srvFact.create();
		}

        public static class Service implements com.pelmerex.services.IService 
        {	
			/**
			 * Failures while building or submitting the runnable become onError with code -1 and
			 * message Connection error. So does, on the inline path, any exception that escapes
			 * ConnectionRunnable.execute.
			 */
			public void execute(com.pelmerex.GeoQAuthenticate auth, IServiceParametersIn p_mapIn, com.pelmerex.ICallbackListener listener) 
			{
				try
				{
					Runnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					// Only an AsyncCallbackListener gets background execution. Every other
					// listener is called back on the caller's thread before this method returns.
					if (listener instanceof AsyncCallbackListener)
					{
						// Each call gets its own single-thread pool. Calling shutdown right after
						// submit still lets the queued task run, refuses further tasks and does
						// not block the caller.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit( runnable );
						executor.shutdown();
					}
					else
						((ConnectionRunnable)runnable).execute();
				}
				catch (Exception ex) 
				{
					listener.onError( new com.pelmerex.Error( "-1", "Connection error" ) );
				}
			}


			/**
			 * Carries the credentials, inputs and listener of one request, so the same work can
			 * run inline or on the executor thread.
			 */
			public class ConnectionRunnable implements Runnable
			{
				private com.pelmerex.GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private com.pelmerex.ICallbackListener listener = null;

				public ConnectionRunnable( com.pelmerex.GeoQAuthenticate auth, IServiceParametersIn p_mapIn, com.pelmerex.ICallbackListener listener )
				{ 
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener; 
				}
				
				/**
				 * Executor entry point. Exceptions thrown out of execute are dropped here, so on
				 * the background path the listener hears only what execute itself reports.
				 */
				public void run()
				{
					try
					{
						execute();
					}
					catch (Exception ex) 
					{
					}
				}

				/**
				 * The output holder is built first so that each branch can attach a message before
				 * notifying the listener. If the response field is none of ERROR, WARNING and OK,
				 * including null, no listener method is called at all.
				 */
				public void execute() throws Exception 
				{
					com.pelmerex.services.IServiceParametersOutFactory.ServiceParametersOutFactory factOut = com.pelmerex.services.IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				    factOut.setImplementationClassName(soa.api.scheduler.Scheduler_InfoAsyncService.ParametersOut.class.getName());
					ParametersOut res = (ParametersOut) factOut.create();
					InputStream source = null;

					try
					{
						// No separator is added after auth.getURL(), so the base must end with a
						// slash. For example, base B/ and api A give
						// B/json/exec/A/soa.api.scheduler.info-async.
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.scheduler.info-async";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			
						// ParametersIn always returns the single name i_ticket, so this check
						// passes for it and only the ticket is then considered.
						String[] aParameterNames = p_mapIn.getParametersNames();
						
						if (aParameterNames != null)
						{
							// The ticket is sent as request parameter ticket only when it is set.
							// A null ticket is omitted rather than sent empty.
							if (((ParametersIn)p_mapIn).getTicket() != null && ((ParametersIn)p_mapIn).getTicket().getClass().getName().equals("java.lang.String"))
								 params.add(new BasicNameValuePair("ticket", 
									 ((ParametersIn)p_mapIn).getTicket().toString() ));
						}

						Gson gson = new Gson(); 

						// The token, async flag, cron schedule and time zone travel with the
						// parameter list. A null stream is reported below as an error.
						source = com.pelmerex.util.Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);

						if (source != null)
						{
							try
							{
								// The whole body is read into a string and mapped onto
								// SimplifiedMessage. The response status, message code and message
								// it exposes are inherited through Bean.
								ParametersOut.SimplifiedMessage response = gson.fromJson(com.pelmerex.util.Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								// Attached before branching, so onWarning and onSuccess receive
								// res already filled.
								res.setMessage(response);

								if ("ERROR".equals(response.getResponse()))
								{
									// expired session: log in again and repeat the request once
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null)
									{
										// The login call follows the session's user type. A type
										// not listed skips the login but still repeats the
										// request.
										switch (auth.getUserType())
										{
											case com.pelmerex.GeoQAuthenticate.APPLICATION_USER_AUTH:
												auth.getLogin().loginAsApplication();
												break;
											case com.pelmerex.GeoQAuthenticate.REGISTERED_USER_AUTH:
												auth.getLogin().loginAsUser();
												break;
											case com.pelmerex.GeoQAuthenticate.REGISTERED_MOBILE_AUTH:
												auth.getLogin().loginAsDevice();
												break;
											case com.pelmerex.GeoQAuthenticate.ANONYMOUS_AUTH:
												auth.getLogin().loginAsAnonymous();
												break;
										}
										
										// The second attempt gets no further retry: its ERROR goes
										// straight to onError.
										try { source.close(); } catch (Exception ex) {}
										// auth.getToken() is read again here, so a token changed
										// by the login above is the one sent.
										source = com.pelmerex.util.Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if (source != null)
										{
											try
											{
												response = gson.fromJson(com.pelmerex.util.Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												res.setMessage(response);

												if ("ERROR".equals(response.getResponse()))
												{
													listener.onError( new com.pelmerex.Error( response.getMessageCode(), response.getMessage() ) );
												}
												else if ("WARNING".equals(response.getResponse()))
												{
													listener.onWarning(res);
												}
												else if ("OK".equals(response.getResponse()))
												{
													listener.onSuccess(res);
												}
											}
											catch (Exception ex)
											{
												// Catches failures in parsing and also exceptions
												// thrown by the listener's own onWarning or
												// onSuccess, turning them into onError. A listener
												// can therefore be called twice.
												ex.printStackTrace();
												ParametersOut.SimplifiedMessage mens = new ParametersOut.SimplifiedMessage();
												mens.setMessage("ERROR");
												res.setMessage(mens);
												listener.onError( new com.pelmerex.Error( mens.getMessageCode(), mens.getMessage() ) );
											}
											finally
											{
												// The retry stream is closed whatever the outcome,
												// and errors from close are ignored.
												if (source != null)
													try { source.close(); } catch (Exception ex) {}
											}
										}
										else
										{
											// A missing stream on the retry is reported the same
											// way as on the first attempt, with a message whose
											// text is ERROR.
											ParametersOut.SimplifiedMessage mens = new ParametersOut.SimplifiedMessage();
											mens.setMessage("ERROR");
											res.setMessage(mens);
											listener.onError( new com.pelmerex.Error( mens.getMessageCode(), mens.getMessage() ) );
										}
									}
									else
									{
										// Any other ERROR, or a 1006 when auth has no token, goes
										// straight to the listener with the server's code and
										// message.
										listener.onError( new com.pelmerex.Error( response.getMessageCode(), response.getMessage() ) );
									}
								}
								else if ("WARNING".equals(response.getResponse()))
								{
									// WARNING and OK both hand over the whole ParametersOut, not
									// just the message.
									listener.onWarning(res);
								}
								else if ("OK".equals(response.getResponse()))
								{
									listener.onSuccess(res);
								}
							}
							catch (Exception ex)
							{
								// Covers parse failures, listener exceptions and anything thrown
								// during the retry, including its retrieveGetStream call.
								ex.printStackTrace();
								ParametersOut.SimplifiedMessage mens = new ParametersOut.SimplifiedMessage();
								mens.setMessage("ERROR");
								res.setMessage(mens);
								listener.onError( new com.pelmerex.Error( mens.getMessageCode(), mens.getMessage() ) );
							}
							finally
							{
								// On the retry path, source refers to the second stream by this
								// point.
								if (source != null)
									try { source.close(); } catch (Exception ex) {}
							}
						}
						else
						{
							// The first request returned no stream, so an ERROR message is
							// attached to res before onError is called.
							ParametersOut.SimplifiedMessage mens = new ParametersOut.SimplifiedMessage();
							mens.setMessage("ERROR");
							res.setMessage(mens);
							listener.onError( new com.pelmerex.Error( mens.getMessageCode(), mens.getMessage() ) );
						}
					}
					catch (Exception ex) 
					{
						// Reached by exceptions from building the URL, reading the ticket, the
						// first retrieveGetStream or the listener's onError calls. In that case
						// res may carry no message.
						listener.onError( new com.pelmerex.Error( "-1", "Connection error" ) );
					}
				}
			}

			
			/**
			 * Naming ParametersIn before create is what lets NewInstance.getInputData cast the
			 * result.
			 */
			public IServiceParametersIn getParemetersInInstance() 
			{
			    IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
			    srvFact.setImplementationClassName(soa.api.scheduler.Scheduler_InfoAsyncService.ParametersIn.class.getName());
				return srvFact.create();
			}

			/**
			 * Configured the same way as the output factory at the start of
			 * ConnectionRunnable.execute.
			 */
			public IServiceParametersOut getParemetersOutInstance() 
			{
			    IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
			    srvFact.setImplementationClassName(soa.api.scheduler.Scheduler_InfoAsyncService.ParametersOut.class.getName());
				return srvFact.create();
			}
		}
    }	

	/**
	 * Request arguments plus execution options. The with methods and setTicket return this, so
	 * calls can be chained before execute.
	 */
	public static class ParametersIn implements IServiceParametersIn
	{	
		/**
		 * Maps each parameter name to its Java type name. It is filled once when the class loads
		 * and holds only i_ticket.
		 */
		private static HashMap<String, String> m_hmTypes = null; 

		static 
		{
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_ticket", "java.lang.String");

		}
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		private String i_ticket = null;

		/**
		 * Each call builds a new service through NewInstance and passes this object as its input.
		 */
		public void execute(com.pelmerex.GeoQAuthenticate auth, com.pelmerex.ICallbackListener listener) 
		{
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/**
		 * Returns null for any name other than i_ticket.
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

		/**
		 * Names and types form parallel arrays: index 0 of each describes i_ticket. A new array is
		 * returned on every call.
		 */
		public String[] getParametersNames() 
		{
			String[] aStrRes = {"i_ticket"};
			return aStrRes;
		}

		public String[] getParametersTypes() 
		{
			String[] aStrRes = {"java.lang.String"};
			return aStrRes;
		}

		public ParametersIn withAsynchronousExecution()
		{
			this.isAsync = true; 
			return this;
		}

		/**
		 * The pattern is passed unchanged to the request as the scheduled value; no syntax check
		 * happens here.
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
		
		public String getTicket()
		{
			return i_ticket;
		}

		public ParametersIn setTicket(String p_i_ticket)
		{
			i_ticket = p_i_ticket;
			return this;
		}


	}
	
	/**
	 * message stays null until ConnectionRunnable attaches a parsed or built SimplifiedMessage.
	 */
	public static class ParametersOut implements IServiceParametersOut
	{	
		private SimplifiedMessage message = null;
		
		public SimplifiedMessage getMessage()
		{
			return (SimplifiedMessage) message;
		}
		
		public void setMessage(SimplifiedMessage message)
		{
			this.message = message;
		}

		/**
		 * Gson target for the reply body: type, authentication data, batch payload, ticket and
		 * paging. The status and message fields that ConnectionRunnable reads come from Bean.
		 */
		public static class SimplifiedMessage extends Bean {
			
			private String type = null;
			private Authenticate authenticate = null;
			private BatchService data = null;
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

			public BatchService getData() {
				return data;
			}

			public void setData(BatchService data) {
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

}
