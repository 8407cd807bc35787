/*
 * Calls a remote login operation over HTTP POST with a username and password, and passes the
 * parsed JSON reply to a callback listener. A caller gets a ParametersIn from
 * NewInstance.getInputData(), sets the credentials and any execution options through its chained
 * setters, then calls execute with an authenticate object and a listener. NewInstance.Service runs
 * a ConnectionRunnable on its own thread when the listener is an AsyncCallbackListener, and on the
 * caller's thread otherwise. The runnable builds the form fields, posts them and deserializes the
 * reply into ParametersOut.SimplifiedMessage. On an expired token it logs in again and retries
 * once, then reports error, warning or success to the listener.
 */
package soa.api.voilapp;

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

import soa.api.common.Extra;
import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;

public interface Voilapp_LoginAppService
{
	/** INPUT PARAMETERS **/
	static class ParametersIn implements IServiceParametersIn
	{
		/** PRIVATE ATTRIBUTTES **/
		private boolean 				isAsync 		= false;
		/**
		 * Cron pattern passed unchanged to the POST call; it stays null when no schedule is set.
		 */
		private String 					scheduled 		= null;
		private String 					timezone 		= null;
		/**
		 * Maps each service parameter name to its Java type name. It is shared by all instances
		 * and filled once, when the class loads.
		 */
		private static HashMap<String, String> 	m_hmTypes 		= null;

		/** SERVICE PARAMETERS **/
		private String 					i_password = null;
		private String 					i_username = null;
		
		static
		{
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_password", "java.lang.String");
			m_hmTypes.put("i_username", "java.lang.String");
		}

		/**
		 * Runs the call through a newly created service with this object as the input; the
		 * listener receives the outcome.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener)
		{
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/**
		 * Returns null for any name other than the two registered parameters.
		 */
		public String getParameterType(String parameter)
		{
			String strRes = null;
			if (m_hmTypes != null) strRes = m_hmTypes.get(parameter);
			return strRes;
		}

		public String[] getParametersNames()
		{
			// Kept in the same order as getParametersTypes, so index i of both arrays describes
			// the same parameter.
			String[] aStrRes = { "i_password", "i_username" };
			return aStrRes;
		}

		public String[] getParametersTypes()
		{
			String[] aStrRes = { "java.lang.String", "java.lang.String" };
			return aStrRes;
		}

		/**
		 * Returns this so options chain, e.g.
		 * getInputData().setUsername(u).setPassword(p).withAsynchronousExecution().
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
		
		public boolean isAsync() {
			return isAsync;
		}

		public String getScheduled() {
			return scheduled;
		}

		public String getTimeZone() {
			return timezone;
		}

		/* GETTERS & SETTERS */
						public String getPassword () { return this.i_password; }
/**
 * A null password is left out of the request entirely.
 */
public ParametersIn setPassword (String p_i_password) { this.i_password = p_i_password; return this; }
				public String getUsername () { return this.i_username; }
public ParametersIn setUsername (String p_i_username) { this.i_username = p_i_username; return this; }
		}

	/** OUTPUT PARAMETERS **/
	static class ParametersOut implements IServiceParametersOut {

		/**
		 * Holds the last parsed reply. After a retry it holds the retry's reply, and after a
		 * failure it holds a placeholder message.
		 */
		private SimplifiedMessage message = null;

		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
		

		/**
		 * Gson target for the JSON reply. The response status, message code and message text used
		 * by the runnable come from methods inherited from Bean.
		 */
		public static class SimplifiedMessage extends Bean {
			private String type = null;
			private Authenticate authenticate = null;
			private List<Extra> data = null;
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

			public List<Extra> getData() {
				return data;
			}

			public void setData(List<Extra> data) {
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

	static class NewInstance {
		public static ParametersIn getInputData() {
			// The cast holds because getParemetersInInstance sets the factory's implementation
			// class to ParametersIn.
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		/**	FACTORY INSTANCE**/
		public static IService getInstance()
		{
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The class name is set just before create() so that the factory builds a Service.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

		public static class Service implements IService
		{
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener)
			{
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					// Only an AsyncCallbackListener moves the work off the caller's thread; with
					// any other listener this call blocks until the reply has been handled.
					if(listener instanceof AsyncCallbackListener){
						// Creates a one-thread pool for each call. shutdown() lets the submitted
						// task finish and the thread then end, without waiting for it here.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					}else{
						runnable.execute();
					}

				} catch (Exception e) {
					// In the synchronous path, anything thrown out of execute() ends here, for
					// example a failure creating the output object before its inner try.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			public class ConnectionRunnable implements Runnable{

				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener){
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}
				public void run() {								
					try {
						execute();
					} catch (Exception ie) {
						// errors are ignored when running asynchronously
					}
				}
				public void execute() throws Exception{

					// Created outside the try below, so a failure here gets no error callback from
					// this method.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();			
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					InputStream source = null;

					try
					{
						// With a base URL B/ and an API name A, the target is
						// B/json/exec/A/soa.api.voilapp.login-app.
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.voilapp.login-app";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						// The casts below assume p_mapIn is a ParametersIn. Any other type throws
						// ClassCastException, which the outer catch reports as "-1", "Connection
						// error".
						String[] aParameterNames = p_mapIn.getParametersNames();
						if(aParameterNames != null){

							if(( (ParametersIn) p_mapIn).getPassword()!=null)
								if(((ParametersIn) p_mapIn).getPassword().getClass().getName().equals("java.lang.String"))
									params.add(new BasicNameValuePair("password", ((ParametersIn) p_mapIn).getPassword().toString()));
							if(( (ParametersIn) p_mapIn).getUsername()!=null)
								if(((ParametersIn) p_mapIn).getUsername().getClass().getName().equals("java.lang.String"))
									params.add(new BasicNameValuePair("username", ((ParametersIn) p_mapIn).getUsername().toString()));
						}

						Gson gson = new Gson();
						
						// The token, async flag, schedule and time zone are sent along with the
						// form fields. A null stream is handled as a failure in the else branch
						// below.
						source = Utility.getInstance().retrievePostStream(url,auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						
						if (source != null) {
							try{
								ParametersOut.SimplifiedMessage auxMessage = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(auxMessage);

								// If the status is none of ERROR, WARNING or OK, including a null
								// status, no listener callback is made at all.
								if ("ERROR".equals(auxMessage.getResponse())) {
									// expired token: log in again with the same user type and retry once
									if("1006".equals(auxMessage.getMessageCode()) && auth.getToken()!=null){
										// A user type not listed falls to default and skips the
										// login, so the retry is sent with whatever token auth
										// then returns.
										switch(auth.getUserType()){
										case GeoQAuthenticate.APPLICATION_USER_AUTH: // application
											auth.getLogin().loginAsApplication();
											break;
										case GeoQAuthenticate.REGISTERED_USER_AUTH: // user
											auth.getLogin().loginAsUser();
											break;
										case GeoQAuthenticate.REGISTERED_MOBILE_AUTH: // device
											auth.getLogin().loginAsDevice();
											break;
										case GeoQAuthenticate.ANONYMOUS_AUTH: // anonymous
											auth.getLogin().loginAsAnonymous();
											break;
										default:
											break;
										}
										// Closes the first reply before source is replaced by the
										// retry stream; close errors are ignored.
										try { source.close(); } catch (Exception ignore){}
										source = Utility.getInstance().retrievePostStream(url,auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										
										if (source != null) {
											try{
												auxMessage = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												((ParametersOut) res).setMessage(auxMessage);

												// The retry's outcome is final. An ERROR here, even
												// with code 1006 again, goes straight to onError
												// without another login.
												if ("ERROR".equals(auxMessage.getResponse())) {
													listener.onError(new com.pelmerex.Error(auxMessage.getMessageCode(), auxMessage.getMessage()));
												} else if ("WARNING".equals(auxMessage.getResponse())) {
													listener.onWarning(res);
												} else if ("OK".equals(auxMessage.getResponse())) {
													listener.onSuccess(res);
												}
											}catch(Exception e){
												e.printStackTrace();
												// Replaces the output's message with a placeholder
												// whose message text is "ERROR". The error sent to
												// the listener is built from this placeholder's code
												// and text.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
											} finally{
												try { source.close(); } catch (Exception ignore){}
											}
										}else{
											// The retry returned no stream, so the same
											// placeholder error is reported.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
									}else{
										// Any other ERROR, or code 1006 when no token is held, is
										// reported once with the server's code and text.
										listener.onError(new com.pelmerex.Error(auxMessage.getMessageCode(), auxMessage.getMessage()));
									}
								} else if ("WARNING".equals(auxMessage.getResponse())) {
									listener.onWarning(res);
								} else if ("OK".equals(auxMessage.getResponse())) {
									listener.onSuccess(res);
								}
							}catch(Exception e){
								// Covers malformed JSON, a null parse result and exceptions thrown
								// by the listener callbacks above.
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
							} finally{
								try { source.close(); } catch (Exception ignore){}
							}
						}else{
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}

					} catch (Exception e) {
						// Catches anything else thrown in this method, including exceptions from
						// callbacks in the null-stream branches, and reports a generic connection
						// error.
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}
				}
			}

			/**	CREATE INPUT PARAMETERS INSTANCE FUNCTION **/
			public IServiceParametersIn getParemetersInInstance()
			{	
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}

			/**	CREATE OUTPUT PARAMETERS INSTANCE FUNCTION **/
			public IServiceParametersOut getParemetersOutInstance()
			{	
				// Returns a new, empty ParametersOut. execute() builds its own output through the
				// same factory instead of calling this.
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}
		}
	}
}
