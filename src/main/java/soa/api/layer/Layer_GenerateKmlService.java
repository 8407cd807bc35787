/*
 * Calls the remote generate-kml operation for one layer resource and reports the parsed reply to a
 * callback listener. NewInstance builds a Service and a ParametersIn through the library
 * factories. The caller sets the resource id and execution options, then ParametersIn.execute
 * hands itself to a new Service. Service wraps the call in a ConnectionRunnable, which runs on a
 * one-thread executor when the listener is an AsyncCallbackListener and on the calling thread
 * otherwise. ConnectionRunnable builds the URL, posts the request, parses the JSON into
 * SimplifiedMessage, stores it in a ParametersOut and calls onSuccess, onWarning or onError; a
 * 1006 error with a token triggers one re-login and one retry.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.common.services.ResourceId;

public interface Layer_GenerateKmlService {

	/**
	 * Factory for the service and its input parameters.
	 */
	public static class NewInstance
	{

		/**
		 * Enable to create new instance of service parameters manipulation.
		 * @return ParametersIn
		 */
		public static ParametersIn getInputData(){
			// The cast relies on Service.getParemetersInInstance asking its factory for this
			// file's ParametersIn class; a Service is created here only to reach that method.
			return (ParametersIn)getInstance().getParemetersInInstance();
		}


		/**
		 * Enable to create new instance of service execution.
		 * @return IService
		 */
		public static IService getInstance(){
			// The implementation class name is set before create() so that the factory builds this
			// file's Service.
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

		/**
		 * Service Interface to perform the http connection and to receive the response.
		 */
		public static class Service
		implements IService
		{

			/**
			 * The thread is chosen by listener type alone: an AsyncCallbackListener gets the work
			 * on a fresh single-thread pool, so this returns at once and callbacks arrive on that
			 * worker thread; any other listener receives its callback before this method returns.
			 */
			@Override
			public void execute(GeoQAuthenticate auth,
					IServiceParametersIn p_mapIn,
					ICallbackListener listener) {
				try{
					ConnectionRunnable conn = new ConnectionRunnable(auth, p_mapIn, listener);
					if(listener instanceof AsyncCallbackListener){
						ExecutorService exec = Executors.newFixedThreadPool(1);
						exec.submit(conn);
						// shutdown() lets the one submitted task finish but accepts no more, so
						// the pool's thread ends after the request instead of staying alive.
						exec.shutdown();
					}
					else{
						conn.execute();
					}
				} catch (Exception e)
				{
					// Reached for failures thrown while creating or dispatching the runnable, or
					// escaping a direct execute call; the listener then gets code -1.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			@Override
			public IServiceParametersIn getParemetersInInstance(){
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance(){
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}
			/**
			 * Holds the three call inputs so the same request logic can run either directly
			 * through execute or on an executor thread through run.
			 */
			public class ConnectionRunnable
			implements Runnable
			{

				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(GeoQAuthenticate auth,
						IServiceParametersIn p_mapIn,
						ICallbackListener listener)
				{
					super();
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}

				@Override
				public void run() {
					// On the executor thread there is no caller to receive an exception, so
					// anything escaping execute ends here.
					try{
						this.execute();
					}catch(Exception e){}
				}
				/**
				 * A fresh ParametersOut is created per call; it carries the parsed reply to
				 * onSuccess or onWarning, or a built ERROR message when no reply can be read or
				 * parsed.
				 */
				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					try{
						// For example, if auth.getURL() returns "base/" and auth.getApi() returns
						// "v1", url starts as "base/json/exec/v1/soa.api.layer.generate-kml";
						// String.valueOf turns a null base URL into the text "null" instead of
						// throwing.
						String url = String.valueOf(auth.getURL()) + "json/exec/" + auth.getApi() + "/soa.api.layer.generate-kml";

						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						if(p_mapIn != null){
							String[] aParameterNames = p_mapIn.getParametersNames();
							if(aParameterNames != null)
							{
								// The cast assumes p_mapIn is this file's ParametersIn; any other
								// implementation throws ClassCastException, which the outer catch
								// reports as the -1 Connection error. With resource id "42" the
								// url gains the suffix "/42", and a null id leaves it unchanged.
								if(((ParametersIn)p_mapIn).getResourceId() != null)
								{
									url = url.concat("/").concat(((ParametersIn)p_mapIn).getResourceId().toString());
								}
							}
						}
						// Create a new instance of Gson
						Gson gson = new Gson();

						// The first request is a POST that carries the token plus the async flag,
						// cron schedule and time zone from the input; a null stream leads to the
						// generic ERROR branch below.
						source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if(source != null){
							try{
								// Gson maps the JSON reply by field name onto SimplifiedMessage,
								// and the message is stored in res before any branch so every
								// callback sees it.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut)res).setMessage(response);
								// A callback fires only when the response value equals ERROR,
								// WARNING or OK exactly; the comparison is case-sensitive.
								if("ERROR".equals(response.getResponse()))
								{
									// expired token: log in again with the same user type and retry
									if("1006".equals(response.getMessageCode()) && auth.getToken() != null)
									{
										// The login method matches the session's user type; for an
										// unmatched type no login is made, but the request is
										// still repeated.
										switch (auth.getUserType()) {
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
										// The first reply stream is closed before source is
										// reassigned, because the finally blocks below can reach
										// only the newest stream.
										if(source != null)try{source.close();}catch(Exception e){}
										// The retry is a GET to the same url and reads
										// auth.getToken() again after the login call; it happens
										// at most once, and an ERROR in its reply, 1006 included,
										// goes straight to onError.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if(source != null){
											try{
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												((ParametersOut)res).setMessage(response);
												if("ERROR".equals(response.getResponse())){
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												}
												else if("WARNING".equals(response.getResponse())){
													listener.onWarning(res);
												}
												else if("OK".equals(response.getResponse())){
													listener.onSuccess(res);
												}
											}catch(Exception e){
												e.printStackTrace();
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut)res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											}finally{
												if(source != null)try{source.close();}catch(Exception e){}
											}
										}
										else{
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
										// Returning here keeps the original 1006 error from also
										// reaching onError below, so the retry path produces the
										// only callback.
										return;
									}
									// Any ERROR other than a 1006 with a token present is passed
									// on with the server's own code and message.
									listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
								}
								else if("WARNING".equals(response.getResponse())){
									listener.onWarning(res);
								}
								else if("OK".equals(response.getResponse())){
									listener.onSuccess(res);
								}
							}catch(Exception e){
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut)res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							}finally{
								if(source != null)try{source.close();}catch(Exception e){}
							}
							// The return skips the no-reply branch below, which runs only when the
							// POST gave a null stream.
							return;
						}
						// With no reply stream the listener still gets one onError, built from a
						// SimplifiedMessage whose message text is ERROR.
						ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						sm.setMessage("ERROR");
						((ParametersOut)res).setMessage(sm);
						listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
					} catch (Exception e)
					{
						// Exceptions from building the url or opening the connection are reported
						// with code -1 and the text Connection error.
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}finally{
						if(source != null)try{source.close();}catch(Exception e){}
					}
				}
			}
		}

	}


	/**
	 * IServiceParametersIn implementation
	 */
	public static class ParametersIn
	implements IServiceParametersIn {

		/**
		 * Maps each parameter name to its Java type name; it is shared by all instances, filled
		 * once at class load, and getParameterType returns null for any name it lacks.
		 */
		private static HashMap<String,String> m_hmTypes = null;
		static{
			m_hmTypes = new HashMap<String,String>();
			m_hmTypes.put("i_resourceId", "java.lang.String");

		}
		/**
		 * Execution options read by the connection through isAsync, getScheduled and getTimeZone
		 * and passed to the request unchanged; all start unset.
		 */
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;

		/**
		 * Appended as the last path segment of the request url; when null, no segment is added.
		 */
		private String i_resourceId  = null;



		/**
		 * Each call creates a new Service and passes this object as its input, so the request uses
		 * the values set at the time of the call.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener)
		{
			NewInstance.getInstance().execute(auth, this, listener);
		}

		public ParametersIn() {
			super();
		}

		@Override
		public String getParameterType(String parameter){
			String strRes = null;
			if(m_hmTypes!= null){
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		@Override
		public String[] getParametersNames(){
			// A new array is built on each call; names line up by index with getParametersTypes,
			// so a parameter added here must also be added there and to m_hmTypes.
			String[] aStrRes = new String[]{            	"i_resourceId",            };

			return aStrRes;
		}

		@Override
		public String[] getParametersTypes(){
			String[] aStrRes = new String[]{            	"java.lang.String",            };
			return aStrRes;
		}
		/**
		 * The with methods return this so options can be chained, as in
		 * withAsynchronousExecution().withTimeZone(zone).
		 */
		public ParametersIn withAsynchronousExecution(){
			this.isAsync = true;
			return this;
		}
		public ParametersIn withScheduleCron(String cronPattern){
			this.scheduled = cronPattern;
			return this;
		}
		public ParametersIn withTimeZone(String timezone){
			this.timezone = timezone;
			return this;
		}
		@Override
		public boolean isAsync(){
			return this.isAsync;
		}
		@Override
		public String getScheduled(){
			return this.scheduled;
		}
		@Override
		public String getTimeZone(){
			return this.timezone;
		}


		/**
		 * Resource id appended to the service URL.
		 * @return String
		 */
		public String getResourceId()
		{
			return i_resourceId;
		}

		/**
		 * Resource id appended to the service URL.
		 * @param p_i_resourceId
		 * @return ParametersIn
		 */
		public ParametersIn setResourceId(String p_i_resourceId)
		{
			this.i_resourceId = p_i_resourceId;
			return this;
		}
	}

	/**
	 * IServiceParametersOut implementation
	 */
	public static class ParametersOut
	implements IServiceParametersOut {

		/**
		 * Set by the connection before any callback; it stays null until a reply or failure has
		 * been handled.
		 */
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
		 * Service Bean to reduce the response and improve the parsing. 
		 */
		public static class SimplifiedMessage extends Bean
		{
			/**
			 * Gson fills these fields by name from the JSON reply; the response value, message
			 * code and message text that execute checks are read through methods inherited from
			 * Bean.
			 */
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * This service reads its payload as a ResourceId.
			 */
			private ResourceId data = null;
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

			public ResourceId getData()
			{
				return data;
			}

			public void setData(ResourceId data)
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
