/*
 * Calls the remote layer-list operation with an HTTP GET and passes the parsed JSON reply to a
 * callback listener. ParametersIn gathers the optional items and offset query values and the
 * async, schedule and time-zone settings, and its execute method gets a Service through
 * NewInstance. Service runs a ConnectionRunnable either on a one-thread executor, for
 * AsyncCallbackListener, or on the caller's thread. The runnable builds the URL from the
 * authenticate object, parses the reply into ParametersOut.SimplifiedMessage and calls onError,
 * onWarning or onSuccess according to its response field. A 1006 message code, when a token is
 * present, triggers one re-login by user type and a single retry.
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

/**
 * Client for the soa.api.layer.list service.
 */
	
public interface Layer_ListService {
	public static class NewInstance {
		public static ParametersIn getInputData(){
			// The cast holds because getInstance registers Service, and Service's
			// getParemetersInInstance registers ParametersIn as the class to create.
			return (ParametersIn)getInstance().getParemetersInInstance();
		}
		
		public static IService getInstance(){
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The class name is set just before create so that the factory builds this Service and
			// not another implementation.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();			
		}
	
		public static class Service implements IService {
			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn,ICallbackListener listener) {
				try{
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);

					// Async listeners get a new one-thread pool on each call; shutdown after
					// submit lets the queued task finish and the thread end, while execute returns
					// at once.
					if(listener instanceof AsyncCallbackListener){
						ExecutorService executor = Executors.newFixedThreadPool(1);				
						executor.submit(runnable);
						executor.shutdown();
					}else{
						// The synchronous path runs on the caller's thread; an exception escaping
						// here is reported as the generic "-1" connection error below.
						runnable.execute();
					}
				}catch (Exception e) {
					listener.onError(new com.pelmerex.Error("-1","Connection error"));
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
			 * Holds one request's authentication, parameters and listener so that the same work
			 * can run either as a Runnable or through a direct call.
			 */
			public class ConnectionRunnable implements Runnable{
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(GeoQAuthenticate auth,IServiceParametersIn p_mapIn, ICallbackListener listener){
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}
				@Override
				public void run() {
					// Exceptions are discarded here; execute already reports its failures through
					// the listener, and on the executor thread nobody else would see them.
					try{
						execute();
					}catch (Exception e) {
					}
				}
				
				public void execute() throws Exception{
					InputStream source = null;
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					// The result object is created first so that every branch below can attach a
					// message to it before calling the listener.
					IServiceParametersOut res = factOut.create();

					try{
						// No separator is added after getURL, so its value must end with a slash:
						// with base "b/" and api "x" the URL is
						// "b/json/exec/x/soa.api.layer.list".
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.layer.list";						


						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						String[] aParameterNames = p_mapIn.getParametersNames();
						// Each query value is added only when non-null and a String, so unset
						// values are left out rather than sent empty; the cast to ParametersIn
						// throws for any other input type, and that lands in the outer catch.
						if(aParameterNames!=null){
							if(((ParametersIn)p_mapIn).getItems()!=null&&((ParametersIn)p_mapIn).getItems().getClass().getName().equals("java.lang.String")){params.add(new BasicNameValuePair("items",((ParametersIn)p_mapIn).getItems().toString()));}
							if(((ParametersIn)p_mapIn).getOffset()!=null&&((ParametersIn)p_mapIn).getOffset().getClass().getName().equals("java.lang.String")){params.add(new BasicNameValuePair("offset",((ParametersIn)p_mapIn).getOffset().toString()));}
						}
						
						Gson gson = new Gson();
						// A null stream means no reply and takes the generic-error branch at the
						// end.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);

						if(source!=null){
							try{
								// If the body cannot be parsed, or parses to null, the exception
								// or null dereference falls to the catch below and becomes a
								// generic "ERROR" message.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								//Set root message
								((ParametersOut)res).setMessage(response);


								// Putting the constant first keeps a missing response field from
								// throwing; a value other than ERROR, WARNING or OK calls no
								// listener method.
								if("ERROR".equals(response.getResponse())){
									// The retry needs a non-null token, so a 1006 on a tokenless
									// call goes straight to onError.
									if("1006".equals(response.getMessageCode())&&auth.getToken()!=null){//Log in again and retry once
										// The login method matches the stored user type; an
										// unknown type skips login but still retries with the
										// current token.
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
										
										try{
											// The first stream is closed before the variable is
											// reassigned, because the finally blocks can only
											// close the latest stream.
											source.close();
										}catch (Exception e) {
										}
										// The same URL and parameters are sent with the token read
										// again after login; this retry happens once, so a second
										// ERROR, even 1006, goes to onError.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if(source!=null){
											try{
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												//Set root message
												((ParametersOut)res).setMessage(response);
												
												
												if("ERROR".equals(response.getResponse())){
													listener.onError(new com.pelmerex.Error(response.getMessageCode(),response.getMessage()));
												}else if("WARNING".equals(response.getResponse())){
													listener.onWarning(res);
												}else if("OK".equals(response.getResponse())){
													listener.onSuccess(res);
												}
											}catch (Exception e) {
												e.printStackTrace();
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												// Only the message text is set on this fallback
												// message; its code is whatever a new
												// SimplifiedMessage holds.
												sm.setMessage("ERROR");
												((ParametersOut)res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
											}finally {
												// The outer finally closes this same stream again;
												// exceptions from the repeat close are ignored.
												if(source!=null){
													try{
														source.close();
													}catch (Exception e) {
													}
												}
											}
										}else{
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
										}
									}else{
										listener.onError(new com.pelmerex.Error(response.getMessageCode(),response.getMessage()));
									}
								}else if("WARNING".equals(response.getResponse())){
									listener.onWarning(res);
								}else if("OK".equals(response.getResponse())){
									listener.onSuccess(res);
								}
								
								
							}catch (Exception e) {
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut)res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
							}finally {
								if(source!=null){
									try{
										source.close();
									}catch (Exception e) {
									}
								}
							}
						}else{
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut)res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(),sm.getMessage()));
						}						
					}catch (Exception e) {
						// Reached by failures outside the parsing blocks, such as building the
						// URL, the parameter cast or retrieveGetStream throwing.
						listener.onError(new com.pelmerex.Error("-1","Connection error"));
					}finally {
						//Close Input Stream
						if(source!=null){
							try{
								source.close();
							}catch (Exception e) {
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Holds only the parsed root message; the listener receives this object on warning or success.
	 */
	public static class ParametersOut implements IServiceParametersOut{
		private SimplifiedMessage message = null;
		
		public ParametersOut(){
		}

	
	
		public SimplifiedMessage getMessage() {
			return message;
		}
	
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
		
		
		
		
		
	
		/**
		 * Gson fills this from the reply's JSON keys, so field names must match them; the
		 * response, code and message accessors used above come from Bean.
		 */
		public static class SimplifiedMessage extends soa.api.common.services.Bean {
			private String type = null;
			private soa.api.common.services.Authenticate authenticate = null;
			private List<soa.api.layer.Layer> data = null;
			private String ticket = null;
			private soa.api.common.services.Paging paging = null;
		
		
		
			public String getType() {
				return type;
			}
		
			public void setType(String type) {
				this.type = type;
			}
			
			
			
			public soa.api.common.services.Authenticate getAuthenticate() {
				return authenticate;
			}
		
			public void setAuthenticate(soa.api.common.services.Authenticate authenticate) {
				this.authenticate = authenticate;
			}
			
			
			
			public List<soa.api.layer.Layer> getData() {
				return data;
			}
		
			public void setData(List<soa.api.layer.Layer> data) {
				this.data = data;
			}
			
			
			
			public String getTicket() {
				return ticket;
			}
		
			public void setTicket(String ticket) {
				this.ticket = ticket;
			}
			
			
			
			public soa.api.common.services.Paging getPaging() {
				return paging;
			}
		
			public void setPaging(soa.api.common.services.Paging paging) {
				this.paging = paging;
			}
			
			
			
		}
		
	
	}
	
	public static class ParametersIn implements IServiceParametersIn{
		/**
		 * Maps each parameter name, with its "i_" prefix, to its Java type name; it is filled once
		 * when the class loads.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static{
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_items", "java.lang.String");
			m_hmTypes.put("i_offset", "java.lang.String");
		}
		
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		
		private String i_items =  null;
		private String i_offset =  null;
		
		public ParametersIn(){
		}

		public void execute(GeoQAuthenticate auth, ICallbackListener listener){
			NewInstance.getInstance().execute(auth, this, listener);
		}

		@Override
		public String getParameterType(String p_parameter) {
			String strRes = null;
			
			if(m_hmTypes!=null){
				strRes = m_hmTypes.get(p_parameter);
			}

			return strRes;
		}
		
		@Override
		public String[] getParametersNames() {
			// Names and types are listed in the same order as getParametersTypes; the runnable
			// only checks that this array is non-null.
			String[] aStrRes = new String[] {"i_items","i_offset"};
			return aStrRes;
		}

		@Override
		public String[] getParametersTypes() {
			String[] aStrRes = new String[] {"java.lang.String","java.lang.String"};
			return aStrRes;
		}
		
		/**
		 * These three settings are passed unchanged to retrieveGetStream with every request,
		 * including the retry.
		 */
		public ParametersIn withAsynchronousExecution(){
			isAsync = true;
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
		public boolean isAsync() {
			return isAsync;
		}
		
		@Override
		public String getScheduled() {
			return scheduled;
		}
		
		@Override
		public String getTimeZone(){
			return timezone;
		}

		
		
		public String getItems() {
			return i_items;
		}
		
		/**
		 * Returns this for chaining; leaving items null omits it from the query.
		 */
		public ParametersIn setItems(String p_i_items) {
			i_items = p_i_items;
			return this;
		}
		
	
		
		
		public String getOffset() {
			return i_offset;
		}
		
		/**
		 * Returns this for chaining; leaving offset null omits it from the query.
		 */
		public ParametersIn setOffset(String p_i_offset) {
			i_offset = p_i_offset;
			return this;
		}
	
		
		
	}
}
