/*
 * Sends one request to the remote soa.api.layer.unsubscribe JSON operation and reports the outcome
 * through a callback listener. A caller takes a ParametersIn from NewInstance.getInputData, sets
 * the id, resource id and optional async, cron and time-zone values, then calls its execute, which
 * passes itself to a factory-built Service. The Service wraps the call in a ConnectionRunnable and
 * runs it either on the caller's thread or on a one-thread executor when the listener is an
 * AsyncCallbackListener. The runnable builds the URL and form parameters, reads the JSON reply
 * into a ParametersOut, and picks onSuccess, onWarning or onError from the reply's response field.
 * On error code 1006 it logs in again and makes one more request.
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
import soa.api.common.services.ResourceId;

/**
 * Unsubscribe layer to a user
 */
public interface Layer_UnsubscribeService{
	/**
	 * This class creates one instance of a service, with its parameters and all that you need 
	 * to execute it. 
	 */
	class NewInstance{
		/**
		 * Get a parameter object with all fields
		 * 
		 * @return Layer_UnsubscribeService.ParametersIn all fields created
		 */
		public static Layer_UnsubscribeService.ParametersIn getInputData() {
			// Builds a whole Service only to ask it for a new ParametersIn; the cast holds because
			// getParemetersInInstance configures its factory with ParametersIn's class name.
			return (Layer_UnsubscribeService.ParametersIn) Layer_UnsubscribeService.NewInstance.getInstance().getParemetersInInstance();
		}
		
		/**
		 * Get an empty object for service execution
		 * 
		 * @return IService
		 */
		public static IService getInstance(){
			// The factory comes from getInstance, so the class name must be set on it right before
			// create for create to build this Service.
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Layer_UnsubscribeService.NewInstance.Service.class.getName());
			return srvFact.create();
		}

		
		/**
		 * Service implementation that calls the remote layer unsubscribe operation,
		 * synchronously or on a background thread for asynchronous listeners.
		 */
		public static class Service implements IService{
			@Override
			public void execute(  GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				// Every call gets its own runnable holding that call's auth, input and listener,
				// so separate executions share no request state.
				Layer_UnsubscribeService.NewInstance.Service.ConnectionRunnable runnable;
				try {
					runnable = new Layer_UnsubscribeService.NewInstance.Service.ConnectionRunnable(auth, p_mapIn, listener);
					if (listener instanceof AsyncCallbackListener){
						// Each asynchronous call makes its own one-thread pool; shutdown right
						// after submit still lets the queued task run, and the pool's thread can
						// end once it finishes.
						ExecutorService executor = Executors.newFixedThreadPool( 1 );
						executor.submit( runnable );
						executor.shutdown();
					}else{
						// Synchronous path: the listener is called on the caller's thread before
						// execute returns.
						runnable.execute();
					}
				} catch (Exception e) {
					// Reached when building, submitting or synchronously running the runnable
					// throws; the listener then receives code -1 with a connection error message.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}

			@Override
			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(Layer_UnsubscribeService.ParametersIn.class.getName());
				return srvFact.create();
			}
			
			@Override
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(Layer_UnsubscribeService.ParametersOut.class.getName());
				return srvFact.create();
			}

			/**
			 * Inner class of Service, so each instance is tied to the Service that created it; it
			 * carries the three execute arguments unchanged to the request code.
			 */
			public class ConnectionRunnable implements Runnable{
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;
				
				public ConnectionRunnable( GeoQAuthenticate auth,  IServiceParametersIn p_mapIn,  ICallbackListener listener ) {
					super();
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}
				
				@Override
				public void run() {
					// Runnable.run cannot throw checked exceptions, so anything escaping execute
					// is dropped here; results reach the caller only through the listener calls
					// inside execute.
					try{
						execute();
					}catch(Exception e){
						
					}
				}
				
				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(Layer_UnsubscribeService.ParametersOut.class.getName());
					// A fresh result object per request; the same instance is filled with the
					// parsed reply and then handed to whichever listener method fires.
					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					try {
						// Nothing is inserted between getURL() and json/exec/, so any separator
						// has to be part of the base URL; with api A the path ends
						// json/exec/A/soa.api.layer.unsubscribe.
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.layer.unsubscribe";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						if (p_mapIn != null){
							String[] aParameterNames = p_mapIn.getParametersNames();
							if (aParameterNames != null){
								// The id goes out as the form field named id only when it is
								// non-null.
								if (((Layer_UnsubscribeService.ParametersIn)p_mapIn).getId() != null && ((Layer_UnsubscribeService.ParametersIn)p_mapIn).getId().getClass().getName().equals("java.lang.String")){
									params.add(new BasicNameValuePair("id",((Layer_UnsubscribeService.ParametersIn)p_mapIn).getId().toString()));
								}
								if (((Layer_UnsubscribeService.ParametersIn)p_mapIn).getResourceId() != null ){
									// The resource id becomes an extra path segment, so resource
									// id 42 turns the URL's end into soa.api.layer.unsubscribe/42.
									url = url + "/" + ((Layer_UnsubscribeService.ParametersIn)p_mapIn).getResourceId().toString();
								}
							}
						}
					
						Gson gson = new Gson();
						// The token and the input's async flag, cron pattern and time zone go to
						// the POST helper together with the form parameters; a null stream is
						// handled by the last else branch.
						source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(),params);					
						if (source != null){
							try{
								// Gson maps JSON keys onto SimplifiedMessage fields by name; the
								// response, messageCode and message accessors used below are
								// inherited from Bean.
								Layer_UnsubscribeService.ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), Layer_UnsubscribeService.ParametersOut.SimplifiedMessage.class);
								((Layer_UnsubscribeService.ParametersOut)res).setMessage(response);
								// The reply is stored in the result before the outcome is chosen,
								// so onWarning and onSuccess receive the parsed message; a
								// response value other than ERROR, WARNING or OK leads to no
								// listener call.
								if ("ERROR".equals(response.getResponse())){
									// Error 1006 with a token: log in again according to the user type and retry once
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null){
										// The login method matches the user type held by auth; a
										// type not listed here skips login but the second request
										// is still made.
										switch (auth.getUserType()){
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
										// The first stream is closed before source is reassigned,
										// since the finally block at the end closes only the
										// stream source holds at that point.
										try{source.close();}catch(Exception e){}
										// The second request reads the token from auth again after
										// the login call, with the same URL and parameters, and is
										// made only once.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(),params);
										if (source != null){
											try{
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), Layer_UnsubscribeService.ParametersOut.SimplifiedMessage.class);
												((Layer_UnsubscribeService.ParametersOut)res).setMessage(response);
												if ("ERROR".equals(response.getResponse())){
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												}else if ("WARNING".equals(response.getResponse())){
													listener.onWarning(res);
												}else if ("OK".equals(response.getResponse())){
													listener.onSuccess(res);
												}
											} catch(Exception e){
												// A second reply that cannot be read is replaced by
												// a SimplifiedMessage whose message is ERROR, stored
												// in the result and reported through onError.
												e.printStackTrace();
												Layer_UnsubscribeService.ParametersOut.SimplifiedMessage sm = new Layer_UnsubscribeService.ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((Layer_UnsubscribeService.ParametersOut)res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally {
												try {
													// The outer finally closes this stream again; both
													// closes are wrapped so a second close cannot raise.
													source.close();
												} catch (Exception e) {
												}
											}
										}else{
											// No stream came back for the second request, so an
											// ERROR message is reported just as for a first
											// request that returns nothing.
											Layer_UnsubscribeService.ParametersOut.SimplifiedMessage sm = new Layer_UnsubscribeService.ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((Layer_UnsubscribeService.ParametersOut)res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
									}else{
										// Any other error code, or error 1006 without a token,
										// goes straight to the listener with the server's code and
										// message.
										listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
									}
								}else if ("WARNING".equals(response.getResponse())){
									listener.onWarning(res);
								}else if ("OK".equals(response.getResponse())){
									listener.onSuccess(res);
								}
								
							}catch(Exception e){
								e.printStackTrace();
								Layer_UnsubscribeService.ParametersOut.SimplifiedMessage sm = new Layer_UnsubscribeService.ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((Layer_UnsubscribeService.ParametersOut)res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							}
						}else{
							// A null stream from the first request yields an ERROR message in the
							// result and an onError call, with no second request.
							Layer_UnsubscribeService.ParametersOut.SimplifiedMessage sm = new Layer_UnsubscribeService.ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((Layer_UnsubscribeService.ParametersOut)res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception e) {
						// Exceptions while building the request or from the HTTP helper become
						// code -1 with a connection error message.
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}finally{
						if (source != null){
							try{source.close();}catch(Exception e){}
						}
					}
				}
			}
		}	
	}
	/**
	 * 	<pre>
	 * 		Layer to unsubscribe
	 *      						
	 *      <pre>
	 */
	static class ParametersIn implements IServiceParametersIn {
		/**
		 * Maps each input parameter name to its Java type name; getParameterType looks names up
		 * here and returns null for a name it does not hold.
		 */
		private static HashMap<String, String> m_hmTypes = null;
			
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_id", "java.lang.String");
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}	
		
		// Item property(ies)
		private boolean isAsync = false;
		/**
		 * Cron pattern from withScheduleCron, passed unchanged to the POST helper; null when no
		 * schedule was set.
		 */
		private String scheduled = null;
		private String timezone = null;
		
		/**
		 * Sent as the id form field; the resource id below goes into the URL path instead.
		 */
		private String i_id= null;
		private String i_resourceId= null;
	
		public void execute(  GeoQAuthenticate auth, ICallbackListener listener){
			// Shortcut that gets a new Service and passes this object as its input, so the same
			// parameters can be sent more than once.
			Layer_UnsubscribeService.NewInstance.getInstance().execute(auth, this, listener);
		}
		
		@Override 
		public String getParameterType(String parameter) {
			String strRes = null;
			if (Layer_UnsubscribeService.ParametersIn.m_hmTypes != null){
				strRes = Layer_UnsubscribeService.ParametersIn.m_hmTypes.get(parameter);
			}
			return strRes;
		}
		
		@Override 
		public String [] getParametersNames() {
			// Same order as getParametersTypes, so index 0 is i_id and index 1 is i_resourceId in
			// both arrays.
			String [] aStrRes = {"i_id","i_resourceId", };
			return aStrRes;
		}
		@Override 
		public String [] getParametersTypes() {
			String [] aStrRes = {"java.lang.String","java.lang.String", };
			return aStrRes;
		}
		
		/**
		 * Makes the Service run the request on its own thread only when the listener is an
		 * AsyncCallbackListener; this flag itself is passed to the POST helper.
		 */
		public Layer_UnsubscribeService.ParametersIn withAsynchronousExecution(){
			this.isAsync = true;
			return this;
		}
		
		public Layer_UnsubscribeService.ParametersIn withScheduleCron(String cronPattern){
			this.scheduled = cronPattern;
			return this;
		}
		
		public Layer_UnsubscribeService.ParametersIn withTimeZone(String timezone){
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
		
		public String getId(){
			return this.i_id;
		}
		
		public Layer_UnsubscribeService.ParametersIn setId(String p_i_id){
			this.i_id = p_i_id;
			return this;
		}
		
		public String getResourceId(){
			return this.i_resourceId;
		}
		
		public Layer_UnsubscribeService.ParametersIn setResourceId(String p_i_resourceId){
			this.i_resourceId = p_i_resourceId;
			return this;
		}
	}
	/**
	 * 	<pre>
	 * 		Result of the layer unsubscription
	 *      						
	 *      <pre>
	 */
	static class ParametersOut implements IServiceParametersOut {
		
		/**
		 * Null until execute parses a reply or builds an ERROR message, which happens before any
		 * listener method is called.
		 */
		private SimplifiedMessage message = null;
		
		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
		
		/**
		 * Gson target for the reply; fields it does not find in the JSON stay null.
		 */
		public static class SimplifiedMessage extends Bean {

			/**
			 *Response type
			 */
			private String type = null;

			/**
			 *User authentication
			 */
			private Authenticate authenticate = null;

			/**
			 *Resource ids returned by the service executed.
			 */
			private List<ResourceId> data = null;

			/**
			 *Service ticket
			 */
			private String ticket = null;

			/**
			 *Paging data
			 */
			private Paging paging = null;

			
			/**
			 * Response type.
			 * 
			 * @return type
			 */
			public String getType() {
				return type;
			}
			
			public void setType(String type) {
				this.type = type;
			}
			
			/**
			 * User authentication
			 * 
			 * @return authentication
			 */
			public Authenticate getAuthenticate() {
				return authenticate;
			}
			
			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}
			
			/**
			 * Resource ids returned by the service executed.
			 * 
			 * @return data
			 */
			public List<ResourceId> getData() {
				return data;
			}
			
			public void setData(List<ResourceId> data) {
				this.data = data;
			}
			
			/**
			 * Service ticket
			 * 
			 * @return ticket
			 */
			public String getTicket() {
				return ticket;
			}
			
			public void setTicket(String ticket) {
				this.ticket = ticket;
			}
			
			/**
			 * Paging data
			 * @return paging
			 */
			public Paging getPaging() {
				return paging;
			}
			
			public void setPaging(Paging paging) {
				this.paging = paging;
			}
			
		}
	}}
