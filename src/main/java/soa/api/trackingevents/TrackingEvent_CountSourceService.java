package soa.api.trackingevents;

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
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;

/**
 * This interface contains the subclasses implementation for service. And integrate all in NewInstance class.
 * 
 */
public interface TrackingEvent_CountSourceService {

	public static class NewInstance {
				
		/**
		 * Returns parameters in instance to be used on service invocation.
		 */
		public static ParametersIn getInputData() {
			// This cast holds only while getParemetersInInstance names ParametersIn.
			return (ParametersIn) getInstance().getParemetersInInstance();
		}
		
		/**
		 * Returns <code>IService</code> instance with service implementation which do the work.
		 */
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The factory builds the service by class name, so this nested class must keep a
			// public no-argument constructor.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}
				
		/**
		 * <code>IService</code> implementation that create and process the request.
		 */
		public static class Service implements IService {
			
			/**
			 * Execute the service request using the GeoQ service invocation.
			 * @param auth GeoQAuthenticate Object for service invocation.
			 * @param p_mapIn The data in request needed by service to work.
			 * @param listener ICallbackListener interface implementation to handle callbacks from service invocation.
			 */
			public void execute(final GeoQAuthenticate auth, final IServiceParametersIn p_mapIn, final ICallbackListener listener) {
				try{
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					// An AsyncCallbackListener gets its callbacks on a new single-thread pool. Any
					// other listener is called on the caller's thread before execute returns.
					if (listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						// shutdown still lets the submitted task run to the end, after which the
						// pool's thread ends. No thread outlives one call.
						executor.shutdown();
					}
					else{
						runnable.execute();
					}
				}catch(Exception connError){
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}
			
			/**
			 * Returns parameters in instance to be used on service invocation.
			 */
			public IServiceParametersIn getParemetersInInstance(){
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}
			
			/**
			 * Returns parameters out instance to be used on service invocation.
			 */
			public IServiceParametersOut getParemetersOutInstance(){
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}
			
			/**
			 * Runnable that executes the request, synchronously or on an executor.
			 */
			public class ConnectionRunnable implements Runnable{
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;
				
				/**
				 * Creates the runnable instance to execute the request and handle callback for the service.
				 * @param auth GeoQAuthenticate Object for service invocation.
				 * @param p_mapIn The data in request needed by service to work.
				 * @param listener ICallbackListener interface implementation to handle callbacks from service invocation.
				 */
				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener){
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}
				
				@Override
				public void run() {
					// Anything escaping execute() on the executor thread, including an exception
					// thrown by a listener callback, is discarded here without a report.
					try{
						execute();						
					}catch(Exception connError){
					}
				}					

				/**
				 * Executes the service invocation.
				 * @throws Exception
				 */
				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					try{
						// The parts are joined without separators, so getURL() must end with one.
						// For example, base "B/" and api "A" give
						// "B/json/exec/A/soa.api.trackingevents.count-source".
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/" + "soa.api.trackingevents.count-source";
						ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
						String[] aParameterNames = p_mapIn.getParametersNames();
						// ParametersIn always returns the same five names, so for it this check
						// never skips the fields.
						if(aParameterNames!=null){
							// Every cast here requires p_mapIn to be a ParametersIn. Otherwise the
							// ClassCastException reaches the outer catch and is reported as "-1"
							// "Connection error". A field is sent only when it is non-null, and an
							// empty string is still sent.
							if(((ParametersIn) p_mapIn).getCategory()!=null && ((ParametersIn) p_mapIn).getCategory().getClass().getName().equals("java.lang.String")){
								params.add(new BasicNameValuePair("category",((ParametersIn) p_mapIn).getCategory().toString()));
							}
							if(((ParametersIn) p_mapIn).getAppName()!=null && ((ParametersIn) p_mapIn).getAppName().getClass().getName().equals("java.lang.String")){
								params.add(new BasicNameValuePair("appName",((ParametersIn) p_mapIn).getAppName().toString()));
							}
							if(((ParametersIn) p_mapIn).getEvent()!=null && ((ParametersIn) p_mapIn).getEvent().getClass().getName().equals("java.lang.String")){
								params.add(new BasicNameValuePair("event",((ParametersIn) p_mapIn).getEvent().toString()));
							}
							if(((ParametersIn) p_mapIn).getSource()!=null && ((ParametersIn) p_mapIn).getSource().getClass().getName().equals("java.lang.String")){
								params.add(new BasicNameValuePair("source",((ParametersIn) p_mapIn).getSource().toString()));
							}
							if(((ParametersIn) p_mapIn).getType()!=null && ((ParametersIn) p_mapIn).getType().getClass().getName().equals("java.lang.String")){
								params.add(new BasicNameValuePair("type",((ParametersIn) p_mapIn).getType().toString()));
							}
						}
						Gson gson = new Gson();
						// isAsync and the cron pattern are server-side options sent with the
						// request. They are separate from AsyncCallbackListener, which only
						// decides which local thread runs the call.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(),p_mapIn.isAsync(),p_mapIn.getScheduled(),p_mapIn.getTimeZone(),params);
						if(source != null) {
							try{
								// Gson returns null for empty input. The getResponse() call below
								// would then throw, and the catch reports a synthetic "ERROR"
								// message instead.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut)res).setMessage(response);
								// Code "1006" with a non-null token makes the client log in again
								// and repeat the request exactly once. A second "1006" on the
								// retry goes to onError like any other error. Any response value
								// other than "ERROR", "WARNING" or "OK", at either level, triggers
								// no listener callback at all.
								if ("ERROR".equals(response.getResponse())){
									if("1006".equals(response.getMessageCode()) && auth.getToken()!=null){
										// Log in again according to the account type, then retry the request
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
										try {source.close();} catch (Exception connError){}
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if(source != null) {
											try{
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												((ParametersOut)res).setMessage(response);
												if ("ERROR".equals(response.getResponse())){
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												} 
												else if ("WARNING".equals(response.getResponse())) {
													listener.onWarning(res);
												}
												else if ("OK".equals(response.getResponse())) {
													listener.onSuccess(res);
												}
											} catch (Exception connError) {
												connError.printStackTrace();
												// Parse or callback failures on the retry are
												// reported as an "ERROR" message built locally, not
												// as the server's own error.
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut)res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally {
												// Close failures are swallowed, so they cannot
												// replace the callback that was already delivered.
												if(source != null) {
													try {source.close();} catch (Exception connError){}
												}
											}
										}
										else{
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
									} else {
										listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
									}
								} 
								else if ("WARNING".equals(response.getResponse())) {
									listener.onWarning(res);
								}
								else if ("OK".equals(response.getResponse())) {
									listener.onSuccess(res);
								}
							} catch (Exception connError) {
								// The same local "ERROR" message is stored in res before onError
								// is called. A listener that reads the output therefore never
								// finds the earlier server message.
								connError.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut)res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								if(source != null) {
									try {source.close();} catch (Exception connError){}
								}
							}
						}
						else{
							// A null stream means nothing came back from the server. The caller
							// still gets exactly one onError.
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut)res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					}catch(Exception connError){
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					} finally {
						if(source != null) {
							try {source.close();} catch (Exception connError){}
						}
					}
				}
			}
		}
	}
	
	/**
	 * <code>IServiceParametersIn</code> implementation for service request input data.
	 */
	public static class ParametersIn implements com.pelmerex.services.IServiceParametersIn {

		/**
		 * The keys must match getParametersNames, and each type must sit at the same position in
		 * getParametersTypes.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		
		private java.lang.String i_category = null;
		private java.lang.String i_appName = null;
		private java.lang.String i_event = null;
		private java.lang.String i_source = null;
		private java.lang.String i_type = null;

		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_category", "java.lang.String");
			m_hmTypes.put("i_appName", "java.lang.String");
			m_hmTypes.put("i_event", "java.lang.String");
			m_hmTypes.put("i_source", "java.lang.String");
			m_hmTypes.put("i_type", "java.lang.String");
		}
				
		/**
		 * Creates the service request through the GeoQ service invocation.
		 * @param auth GeoQAuthenticate Object for service invocation.
		 * @param listener ICallbackListener interface implementation to handle callbacks from service invocation.
		 */
		public void execute(final GeoQAuthenticate auth, final ICallbackListener listener) {
			// Each call builds a new Service and passes this object as the input data.
			NewInstance.getInstance().execute(auth,this,listener);
		}
		
		/**
		 * Used to obtain the parameter type from its name.
		 * @param strParemeterName Parameter name to get type for.
		 * @return String object that defines the parameter type.
		 */
		public String getParameterType(String strParemeterName){
			String strRes = null;
			if(m_hmTypes!=null)
				strRes = m_hmTypes.get(strParemeterName);
			return strRes;
		}

		/**
		 * Returns Strings object array with parameter names.
		 * @return String array.
		 */
		public String[] getParametersNames(){
			// A new array is returned on each call, so callers may change it freely. Its order
			// must match getParametersTypes.
			String[] aStrRes = { "i_category", "i_appName", "i_event", "i_source", "i_type"};
			return aStrRes;
		}
		
		/**
		 * Returns Strings object array with parameter types.
		 * @return String array.
		 */
		public String[] getParametersTypes(){
			// Each entry lines up by position with getParametersNames.
			String[] aStrRes = { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
			return aStrRes;
		}
		
		/**
		 * Defines that service execution will be asynchronous 
		 * @return ParametersIn instance to concat information.
		 */
		public ParametersIn withAsynchronousExecution() {
			// This cannot be turned off again once set on an instance.
			isAsync = true;
			return this;
		}

		/**
		 * Defines that service execution will be scheduled in the Geo-Q server 
		 * @param cronPattern in which the service will be executed
		 * @return ParametersIn instance to concat information.
		 */
		public ParametersIn withScheduleCron(String cronPattern) {
			// The pattern is forwarded as given, without any local check.
			scheduled = cronPattern;
			return this;
		}

		/**
		 * Defines the time zone used in service execution.
		 * @param timezone time zone identifier
		 * @return ParametersIn instance to concat information.
		 */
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
		
		public ParametersIn() {
			super();
		}

		/**
		 * Used to obtain the value stored in input parameter 'i_category'.
		 * @return java.lang.String object that stores the value of input parameter.
		 */
		public java.lang.String getCategory() {
			return i_category;
		}

		/**
		 * Used to define the value to parameter 'i_category'.
		 * @param p_i_category of type java.lang.String.
		 * @return ParametersIn instance to concat information.
		 */
		public ParametersIn setCategory(java.lang.String p_i_category) {
			this.i_category = p_i_category;
			return this;
		}
		/**
		 * Used to obtain the value stored in input parameter 'i_appName'.
		 * @return java.lang.String object that stores the value of input parameter.
		 */
		public java.lang.String getAppName() {
			return i_appName;
		}

		/**
		 * Used to define the value to parameter 'i_appName'.
		 * @param p_i_appName of type java.lang.String.
		 * @return ParametersIn instance to concat information.
		 */
		public ParametersIn setAppName(java.lang.String p_i_appName) {
			this.i_appName = p_i_appName;
			return this;
		}
		/**
		 * Used to obtain the value stored in input parameter 'i_event'.
		 * @return java.lang.String object that stores the value of input parameter.
		 */
		public java.lang.String getEvent() {
			return i_event;
		}

		/**
		 * Used to define the value to parameter 'i_event'.
		 * @param p_i_event of type java.lang.String.
		 * @return ParametersIn instance to concat information.
		 */
		public ParametersIn setEvent(java.lang.String p_i_event) {
			this.i_event = p_i_event;
			return this;
		}
		/**
		 * Used to obtain the value stored in input parameter 'i_source'.
		 * @return java.lang.String object that stores the value of input parameter.
		 */
		public java.lang.String getSource() {
			return i_source;
		}

		/**
		 * Used to define the value to parameter 'i_source'.
		 * @param p_i_source of type java.lang.String.
		 * @return ParametersIn instance to concat information.
		 */
		public ParametersIn setSource(java.lang.String p_i_source) {
			this.i_source = p_i_source;
			return this;
		}
		/**
		 * Used to obtain the value stored in input parameter 'i_type'.
		 * @return java.lang.String object that stores the value of input parameter.
		 */
		public java.lang.String getType() {
			return i_type;
		}

		/**
		 * Used to define the value to parameter 'i_type'.
		 * @param p_i_type of type java.lang.String.
		 * @return ParametersIn instance to concat information.
		 */
		public ParametersIn setType(java.lang.String p_i_type) {
			this.i_type = p_i_type;
			return this;
		}
	}

	/**
	 * <code>IServiceParametersOut</code> implementation for service request out data.
	 */
	public static class ParametersOut implements com.pelmerex.services.IServiceParametersOut {

		private SimplifiedMessage message = null;
		
		/**
		 * Get the message from output including all the data.
		 * @return SimplifiedMessage output data.
		 */
		public SimplifiedMessage getMessage() {
			return message;
		}
		
		/**
		 * Define the message to the service ouput instance.
		 * @param message SimplifiedMessage output data.
		 */
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Simplified output message applied to the service.
		 */
		public static class SimplifiedMessage extends Bean {

			/**
			 * Gson fills these fields by name from the response JSON. Renaming a field stops that
			 * value from being read.
			 */
			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * For this operation the payload is a Count.
			 */
			private soa.api.common.services.Count data = null;
			private String ticket = null;
			private Paging paging = null;

			/**
			 * Get the type of message as String.
			 * @return String
			 */
			public String getType() {
				return type;
			}

			/**
			 * Define the type of message with String parameter.
			 * @param type String with message type.
			 */
			public void setType(String type) {
				this.type = type;
			}
			
			/**
			 * Get Authenticate object from output data.
			 * @return Authenticate
			 */
			public Authenticate getAuthenticate() {
				return authenticate;
			}

			/**
			 * Set Authenticate object for service output instance.
			 * @param authenticate
			 */
			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}

			/**
			 * Get Count object from output with all returned data.
			 * @return Count
			 */
			public soa.api.common.services.Count getData() {
				return data;
			}

			/**
			 * Set Count object for service output instance.
			 * @param data Count object with output informations. 
			 */
			public void setData(soa.api.common.services.Count data) {
				this.data = data;
			}

			/**
			 * Get the ticket as String.
			 * @return String
			 */
			public String getTicket() {
				return ticket;
			}

			/**
			 * Define the ticket for service output.
			 * @param ticket String with ticket.
			 */
			public void setTicket(String ticket) {
				this.ticket = ticket;
			}

			/**
			 * Get paging for output data.
			 * @return Paging
			 */
			public Paging getPaging() {
				return paging;
			}

			/**
			 * Set Paging object for service output data.
			 * @param paging his data.
			 */
			public void setPaging(Paging paging) {
				this.paging = paging;
			}
		}
	}
}
