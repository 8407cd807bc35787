/*
 * Sends a bulk update of user locations to a remote JSON endpoint and reports the outcome through
 * a callback listener. A caller gets a ParametersIn from NewInstance, sets the updates text and an
 * optional resource id, then calls execute with an authentication object and a listener. Service
 * wraps these in a ConnectionRunnable, which builds the URL and form fields, posts them, and
 * parses the reply into ParametersOut.SimplifiedMessage, whose response field decides which
 * listener callback fires. On error code 1006 with a token present, the runnable logs in again by
 * user type and sends the request a second time. An AsyncCallbackListener makes the work run on a
 * one-thread executor; any other listener runs it on the caller's thread.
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

/**
 * Method to update user locations in bulk
 */
public interface UserLocation_UpdateBulkService {

	/**
	 * Newly instance object that returns both service instance and parameters in instance
	 */
	public static class NewInstance
	{
		/**
		 * Retrieve the instance object to set the input parameters
		 * 
		 * @return ParametersIn
		 */
		public static ParametersIn getInputData()
		{
			// A new Service is created only to obtain a fresh ParametersIn; the cast holds because
			// getParemetersInInstance names ParametersIn as the class to build.
			return (ParametersIn)getInstance().getParemetersInInstance();
		}
		/**
		 * Retrieve the instance object that includes the service method to call
		 * 
		 * @return IService
		 */
		public static IService getInstance()
		{
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The implementation class name is set right before create() so that the factory
			// builds this Service.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}
		
		/**
		 * Reference class of the service layer
		 *
		 */
		public static class Service implements IService
		{	
			/**
			 * Internal class to support asynchronous connections
			 *
			 */
			public class ConnectionRunnable implements Runnable 
			{
			
			  /**
			   * State captured for one call; each execute on Service builds a new runnable, so
			   * nothing is shared between calls.
			   */
			  private GeoQAuthenticate auth = null;
			  private IServiceParametersIn p_mapIn = null;
			  private ICallbackListener listener = null;
				
				/**
				 * Constructor of the class
				 */
				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) 
				{
				  this.auth = auth;
				  this.p_mapIn = p_mapIn;
				  this.listener = listener;
				}
				/**
				 * Runnable method
				 */
				public void run() 
				{
					try{
						// In asynchronous mode this is the entry point, and exceptions from
						// execute are dropped here, so the caller learns the result only through
						// listener calls made inside execute.
						execute();
					}catch(Exception e){}
				}
				/**
				 * Thread execution methot to call the web service as runnable process
				 */
				public void execute() throws Exception
				{
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					// The result object is built up front so every branch can attach a message to
					// it; onSuccess and onWarning receive this same object.
					IServiceParametersOut res = factOut.create();
					
					InputStream source = null;
					
					try{
					// The URL is the base URL, "json/exec/", the API name and the method name; for
					// base "B/", API "A" and resource id "42" it becomes
					// "B/json/exec/A/soa.api.user.location.update-bulk/42".
					String url = auth.getURL() +"json/exec/" + auth.getApi() +"/soa.api.user.location.update-bulk";
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					
					// With no input object the form-field block is skipped entirely.
					if (p_mapIn!=null){
						// Obtaining the parameters values
						String[] aParameterNames = p_mapIn.getParametersNames();
						
						if(aParameterNames!=null && aParameterNames!=null)
						{
							// The updates text goes out as the "updates" form field only when it
							// is non-null; as getUpdates returns a String, the class-name check
							// passes for every non-null value.
							if(((ParametersIn)p_mapIn).getUpdates()!=null 
							){
								if(((ParametersIn)p_mapIn).getUpdates().getClass().getName().equals(String.class.getName())){
									params.add(new BasicNameValuePair("updates", ((ParametersIn)p_mapIn).getUpdates().toString()));
								}
							}
							if(((ParametersIn)p_mapIn).getResourceId()!=null 
							){
								// The resource id is added as a path segment rather than a form
								// field, and its text is appended without encoding.
								url += "/" + ((ParametersIn)p_mapIn).getResourceId().toString();
							}
						}
					}
					
					Gson gson = new Gson();
					// The token, asynchronous flag, cron schedule and time zone all come through
					// unchanged; a null stream leads to the generic error branch at the bottom.
					source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
					if(source!=null){
						ParametersOut.SimplifiedMessage response = null;
						
						try
						{
							// Gson maps the whole reply text onto SimplifiedMessage; a parse
							// failure lands in the catch below and is reported as a generic error.
							response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
							((ParametersOut)res).setMessage(response);
							
							// Dispatch rule used twice in this method: "ERROR" goes to onError,
							// "WARNING" to onWarning, "OK" to onSuccess, and any other value,
							// including null, fires no callback at all.
							if("ERROR".equals(response.getResponse())){
								if("1006".equals(response.getMessageCode()) && auth.getToken()!=null){
									// Re-login and try again the request
									
									switch(auth.getUserType()){
									// The stored user type picks the login call that refreshes the
									// token; a type not listed here logs in nothing, yet the
									// request is still sent again.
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
									
									try{
										// The first stream is closed before source is reassigned,
										// because the finally block only closes whichever stream
										// source holds at the end.
										source.close();
									}catch(Exception e){}
									// The second request reads the refreshed token from auth; its
									// outcome is final, so a second 1006 goes to onError with no
									// further login.
									source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
									if(source!=null){
										try{
											response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
											((ParametersOut)res).setMessage(response);
											
											if("ERROR".equals(response.getResponse())){
												listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
											}else{
												if("WARNING".equals(response.getResponse())){
													listener.onWarning(res);
												}else{
													if("OK".equals(response.getResponse())){
														listener.onSuccess(res);
													}
												}
											}
										}catch(Exception e){
											e.printStackTrace();
											// Only the message text is set on this fallback, so
											// the error code passed on is whatever getMessageCode
											// returns for a new instance.
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
									}else{
										ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
										sm.setMessage("ERROR");
										((ParametersOut)res).setMessage(sm);
										listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
									}
								}else{
									// Any other error code, or 1006 without a token, goes straight
									// to the listener without a retry.
									listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
								}
							}else{
								if("WARNING".equals(response.getResponse())){
									listener.onWarning(res);
								}else{
									if("OK".equals(response.getResponse())){
										listener.onSuccess(res);
									}
								}
							}
						}catch(Exception e){
							e.printStackTrace();
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut)res).setMessage(sm);
							
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					}else{
						ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
						sm.setMessage("ERROR");
						((ParametersOut)res).setMessage(sm);
						
						listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
					}
					
					}catch(Exception e){
						// Failures not caught by the inner handlers, such as while building the
						// URL or opening the stream, are reported with code "-1".
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}finally
					{
						if(source!=null)
						{
							try{
								source.close();
							}catch(Exception e){}
						}
					}
				}
			}
	
			/**
			 * Execute the Web Service method and report the result or the error to the listener.
			 * 
			 * @param  auth Authentication details
			 * @param  p_mapIn Input parameters for the method
			 * @param  listener Class which implement the call backs to return the result or the error
			 */
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener)
			{
				try
				{
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener );
					if(listener instanceof AsyncCallbackListener){
						// A new one-thread pool is made per call; shutdown after submit lets the
						// queued task finish and then frees the thread, while this method returns
						// at once.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						
						executor.shutdown();
					}else{
						// Without an asynchronous listener the request runs on the caller's
						// thread, and its exceptions reach the catch below.
						runnable.execute();
					}
				}catch(Exception e){
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}
			/**
			 * Retrieve an object instance to reference to the Input Parameterss
			 * 
			 * @return IServiceParametersIn
			 */
			public IServiceParametersIn getParemetersInInstance()
			{
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				// Same pattern as getInstance: naming the class before create() makes the factory
				// return a ParametersIn.
				return srvFact.create();
			}
			/**
			 * Retrieve an object instance to reference to the Output Parameterss
			 * 
			 * @return IServiceParametersOut
			 */
			public IServiceParametersOut	getParemetersOutInstance()
			{
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}
		}
		
	}
	
	/**
	 * Input parameters object method to handle the input data
	 *
	 */
	public static class ParametersIn implements IServiceParametersIn {

		/**
		 * Static map from parameter name to type name, shared by all instances; getParameterType
		 * returns null for any name not listed.
		 */
		private static HashMap<String, String> m_hmTypes = null;

		private boolean isAsync = false;
		private String scheduled  = null;
		private String timezone  = null;
		
	    private String i_updates = null; 
		private String i_resourceId = null;
		
		/**
		 * Types of the input parameters.
		 */
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_updates", "java.lang.String");
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}
	
		/**
		 * Shortcut that creates a new Service and passes this object as its input.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener){
			NewInstance.getInstance().execute(auth, this, listener);
		}
		
		/**
		 * Retrieve the parameter type.
		 * 
		 * @return String
		 */
		public String getParameterType(String parameter){
			String strRes = null;
			if(m_hmTypes!=null){
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}
		/**
		 * Get the list of the parameter names.
		 * 
		 * @return String[]
		 */
		public String[] getParametersNames(){
			// The order here matches the types in getParametersTypes; the runnable only checks
			// that this array is non-null.
			String[] aStrRes = {"i_updates", "i_resourceId"};
			return aStrRes;
		}
		/**
		 * Get the list of parameter types .
		 * 
		 * @return String[]
		 */
		public String[] getParametersTypes(){
			String[] aStrRes = {"java.lang.String", "java.lang.String"};
			return aStrRes;
		}
		public ParametersIn withAsynchronousExecution(){
			// Builder-style setters return this for chaining; the flag is only forwarded to the
			// request, while the listener type alone decides threading.
			isAsync = true;
			return this;
		}
		public ParametersIn withScheduleCron(String cronPattern){
			// The cron pattern and time zone are passed to the request as given, including null.
			this.scheduled = cronPattern;
			return this;
		}
		public ParametersIn withTimeZone(String timezone){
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
		
		public String getUpdates(){
			return i_updates;
		}
		public ParametersIn setUpdates(String p_i_updates){
			// The text is sent verbatim as the "updates" form field; null leaves the field out.
			this.i_updates = p_i_updates;
			return this;
		}

		public String getResourceId(){
			return i_resourceId;
		}
		public ParametersIn setResourceId(String p_i_resourceId){
			// A non-null value becomes the last path segment of the request URL.
			this.i_resourceId = p_i_resourceId;
			return this;
		}
	}
		
	/**
	 * Output parameters object method to handle the output result
	 *
	 */
	public static class ParametersOut implements IServiceParametersOut {

		/**
		 * Set by the runnable before any callback fires; null until a request has finished.
		 */
		private SimplifiedMessage message = null;
		
		
		public SimplifiedMessage getMessage(){
			return message;
		}
		public void setMessage(SimplifiedMessage message){
			this.message = message;
		}

		
		/**
		 * Gson fills these fields from the reply by name; getResponse, getMessageCode and
		 * getMessage, which the runnable reads, are inherited from Bean.
		 */
		public static class SimplifiedMessage extends Bean
		{
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * Resource ids returned by the server for the update; null if the reply has no data
			 * field.
			 */
			private List<ResourceId> data = null;
			private String ticket = null;
			private Paging paging = null;

			
			public String getType(){
				return this.type;
			}
			public void setType(String type){
				this.type = type;
			}

			public Authenticate getAuthenticate(){
				return this.authenticate;
			}
			public void setAuthenticate(Authenticate authenticate){
				this.authenticate = authenticate;
			}

			public List<ResourceId> getData(){
				return this.data;
			}
			public void setData(List<ResourceId> data){
				this.data = data;
			}

			public String getTicket(){
				return this.ticket;
			}
			public void setTicket(String ticket){
				this.ticket = ticket;
			}
			public Paging getPaging(){
				return this.paging;
			}
			public void setPaging(Paging paging){
				this.paging = paging;
			}
		}

	}
}
