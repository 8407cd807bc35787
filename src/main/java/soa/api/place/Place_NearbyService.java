/*
 * Runs a remote "nearby places" lookup and hands the result to a callback listener. ParametersIn
 * collects four text inputs (longitude, layerId, distance, latitude) and the async, cron and time
 * zone options, and its execute passes itself to a Service built by NewInstance. The Service wraps
 * the call in a ConnectionRunnable and runs it on a one-thread executor when the listener is an
 * AsyncCallbackListener, or inline otherwise. The runnable sends a GET request and parses the JSON
 * reply into ParametersOut.SimplifiedMessage. It then calls onSuccess, onWarning or onError
 * according to the reply's response field; an ERROR with code 1006 while a token is held triggers
 * one re-login and a single retry.
 */
package soa.api.place;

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

public interface Place_NearbyService {

	public static class NewInstance {

		public static ParametersIn getInputData() {
			// The cast holds because getParemetersInInstance names ParametersIn as the class for
			// its factory to build.
			return (soa.api.place.Place_NearbyService.ParametersIn) NewInstance.getInstance()
					.getParemetersInInstance();
		}
		
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory
					.getInstance();
			// The implementation class name is set on the factory before create, so the factory
			// builds this file's Service.
			srvFact.setImplementationClassName(Service.class.getName());
			IService imp = srvFact.create();
			return imp;
		}		

		public static class Service implements IService {

			@Override
			public void execute(GeoQAuthenticate auth,IServiceParametersIn p_mapIn, ICallbackListener listener) {
		      try{
					soa.api.place.Place_NearbyService.NewInstance.Service.ConnectionRunnable runnable;
					
					runnable = new soa.api.place.Place_NearbyService.NewInstance.Service.ConnectionRunnable(auth,p_mapIn, listener);
					
					// Each async call gets its own single-thread pool. shutdown still lets the
					// submitted task finish, but the pool accepts no further work. On this path
					// the listener is called from the pool thread after execute has returned.
					if(listener instanceof AsyncCallbackListener){
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					}else{
						// On the synchronous path the listener is called on the caller's thread
						// before execute returns. Exceptions that escape the runnable are reported
						// at the catch below as code "-1".
						runnable.execute();
					}
		      }catch(Exception e){
		    	  listener.onError(new Error("-1","Connection error"));
		      }
			}

			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory
						.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				IServiceParametersIn imp = srvFact.create();
				return imp;
			}

			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory
						.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				IServiceParametersOut imp = srvFact.create();
				return imp;
			}

			/**
			 * Carries one call's authentication, inputs and listener from Service.execute to the
			 * thread that performs the request.
			 */
			public class ConnectionRunnable implements Runnable {
				
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				public ConnectionRunnable(GeoQAuthenticate auth,
						IServiceParametersIn p_mapIn,
						ICallbackListener listener) {
					super();
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}

				@Override
				public void run() {
					// Exceptions escaping execute are discarded here, so on the async path the
					// listener hears only of failures that execute reports itself.
					try{
						execute();
					}catch(Exception e){}
									
				}
				
				public void execute() throws Exception{
										

					// This single result object serves both the first attempt and the retry; each
					// setMessage replaces the message the listener will see.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory
							.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					InputStream source;
					
					try {
						
						// No separator is added between the base URL and "json/exec/", so the base
						// URL's own last character decides where that path segment begins.
						String url = auth.getURL()+"json/exec/"+auth.getApi()+"/soa.api.place.nearby";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

						// The names array is only checked for null; the values come from the typed
						// getters. A parameter is sent only when its value is non-null, so unset
						// inputs are left out rather than sent empty. The order sent is longitude,
						// layerId, distance, latitude.
						String[] aParameterNames = p_mapIn.getParametersNames();
						if (aParameterNames != null) {
							// If p_mapIn is some other IServiceParametersIn implementation, this
							// cast throws, and the outer catch reports "-1" "Connection error".
							if ((((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn).getLongitude() != null)
									&& ((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn).getLongitude()
											.getClass().getName()
											.equals("java.lang.String")) {
								params.add(new BasicNameValuePair("longitude",
										((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn)
												.getLongitude().toString()));
							}
							if ((((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn).getLayerId() != null)
									&& ((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn).getLayerId()
											.getClass().getName()
											.equals("java.lang.String")) {
								params.add(new BasicNameValuePair("layerId",
										((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn)
												.getLayerId().toString()));
							}
							if ((((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn).getDistance() != null)
									&& ((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn).getDistance()
											.getClass().getName()
											.equals("java.lang.String")) {
								params.add(new BasicNameValuePair("distance",
										((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn)
												.getDistance().toString()));
							}
							if ((((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn).getLatitude() != null)
									&& ((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn).getLatitude()
											.getClass().getName()
											.equals("java.lang.String")) {
								params.add(new BasicNameValuePair("latitude",
										((soa.api.place.Place_NearbyService.ParametersIn) p_mapIn)
												.getLatitude().toString()));
							}

						}
						
						Gson gson=new Gson();
						

						// The token, async flag, cron pattern, time zone and query pairs are all
						// passed to the shared utility. A null stream takes the final else branch
						// and produces a generic error.
						source = Utility.getInstance().retrieveGetStream(url,auth.getToken(),p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(),params );
						if(source!=null){
							try{
								// The whole stream is read into one string before parsing. Gson
								// returns null for empty input; the getResponse call then throws,
								// and the catch below reports the generic error.
								ParametersOut.SimplifiedMessage response=gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								
								((ParametersOut)res).setMessage(response);
								// Only the exact values ERROR, WARNING and OK are matched. Any
								// other response value reaches no listener method.
								if("ERROR".equals(response.getResponse())){
									
									// Expired token: log in again with the same user type and retry once
									if("1006".equals(response.getMessageCode())&&auth.getToken()!=null){
										// The login method chosen matches how the session was
										// first opened. An unknown user type skips the login, and
										// the retry goes out with the current token.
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
											// The first reply stream is closed before the second
											// request is opened; a failure to close is ignored.
											source.close();
										}catch(Exception e2){}
										// auth.getToken() is read again here so that the retry
										// uses the token set by the login above. Only one retry is
										// made: a second 1006 goes straight to onError.
										source = Utility.getInstance().retrieveGetStream(url,auth.getToken(),p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(),params );
										if(source!=null){
											try{
												response=gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												
												((ParametersOut)res).setMessage(response);
												if("ERROR".equals(response.getResponse())){
													this.listener.onError(new Error(response.getMessageCode(),response.getMessage()));
												}else if("WARNING".equals(response.getResponse())){
													this.listener.onWarning(res);
												}else if("OK".equals(response.getResponse())){
													this.listener.onSuccess(res);
												}
												
											}catch(Exception e1){
												e1.printStackTrace();
												// Only the message text is set on this fallback, so
												// the reported code is whatever a new
												// SimplifiedMessage holds by default.
												ParametersOut.SimplifiedMessage sm=new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut)res).setMessage(sm);
												this.listener.onError(new Error(sm.getMessageCode(),sm.getMessage()));
											}finally{
												try{
													source.close();
												}catch(Exception e2){}
											}
											
										}else{
											ParametersOut.SimplifiedMessage sm=new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);
											this.listener.onError(new Error(sm.getMessageCode(),sm.getMessage()));
										}
										
									}else{
										this.listener.onError(new Error(response.getMessageCode(),response.getMessage()));	
									}
									
									
								}else if("WARNING".equals(response.getResponse())){
									this.listener.onWarning(res);
								}else if("OK".equals(response.getResponse())){
									this.listener.onSuccess(res);
								}
								
							}catch(Exception e){
								e.printStackTrace();
								// This catch also covers exceptions thrown from inside the
								// listener's own callbacks above. In that case onError follows the
								// callback that threw.
								ParametersOut.SimplifiedMessage sm=new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut)res).setMessage(sm);
								this.listener.onError(new Error(sm.getMessageCode(),sm.getMessage()));
							}finally{
								if(source!=null){
									try{
										source.close();
									}catch(Exception e){}
								}
							}
							
						}else{
							ParametersOut.SimplifiedMessage sm=new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut)res).setMessage(sm);
							this.listener.onError(new Error(sm.getMessageCode(),sm.getMessage()));
						}
						

					} catch (Exception e) {
						// This catch covers failures in building the URL or query and in opening
						// the request. It reports them all as code "-1" "Connection error".
						this.listener.onError(new Error("-1","Connection error"));
					}				
					
				}

			}		

		}
	}	
	
	

/**
 * Holds the inputs and call options for one request. The static map ties each field name, with its
 * i_ prefix, to a type name.
 */
public class ParametersIn implements IServiceParametersIn {
		private static HashMap<String, String> m_hmTypes = null;
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_longitude","java.lang.String");
			m_hmTypes.put("i_layerId","java.lang.String");
			m_hmTypes.put("i_distance","java.lang.String");
			m_hmTypes.put("i_latitude","java.lang.String");
			
		}
		private boolean isAsync = false;
		private String scheduled=null;
		private String timezone=null;
		
		
		/**
		 * A new Service instance is built for every call.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		} 

		/**
		 * Returns null for names absent from the map, such as ones without the i_ prefix.
		 */
		public String getParameterType(String parameter) {
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}

		/**
		 * A new array is returned on each call. Its order matches getParametersTypes index by
		 * index.
		 */
		public String[] getParametersNames() {
			String aStrRes[] = { 
								"i_longitude",
								"i_layerId",
								"i_distance",
								"i_latitude"
								 };
			return aStrRes;
		}

		public String[] getParametersTypes() {
			String aStrRes[] = { 
								"java.lang.String",
								"java.lang.String",
								"java.lang.String",
								"java.lang.String"
							 };
			return aStrRes;
		}
		/**
		 * Each option setter returns this for chaining, e.g.
		 * getInputData().setLatitude(a).setLongitude(b).withAsynchronousExecution().execute(auth,
		 * listener).
		 */
		public ParametersIn withAsynchronousExecution(){
			this.isAsync=true;
			return this;
		}
		/**
		 * The cron pattern and time zone are stored as given and passed on unchecked with the
		 * request.
		 */
		public ParametersIn withScheduleCron(String cronPattern){
			this.scheduled=cronPattern;
			return this;
		}
		public ParametersIn withTimeZone(String timezone){
			this.timezone=timezone;
			return this;
		}
		
		public boolean isAsync(){
			return this.isAsync;
		}
		public String getScheduled(){
			return this.scheduled;
		}
		public String getTimeZone(){
			return this.timezone;
		}
				
		/**
		 * Coordinates and distance are kept as text and sent unparsed, so format checks are left
		 * to the remote side.
		 */
		private String i_longitude=null;
		
		public String getLongitude(){ return  this.i_longitude; }
		
		
		public ParametersIn setLongitude(String p_i_longitude){ 
			this.i_longitude = p_i_longitude; 
			return this; 
			}
		
		private String i_layerId=null;
		
		public String getLayerId(){ return  this.i_layerId; }
		
		
		public ParametersIn setLayerId(String p_i_layerId){ 
			this.i_layerId = p_i_layerId; 
			return this; 
			}
		
		private String i_distance=null;
		
		public String getDistance(){ return  this.i_distance; }
		
		
		public ParametersIn setDistance(String p_i_distance){ 
			this.i_distance = p_i_distance; 
			return this; 
			}
		
		private String i_latitude=null;
		
		public String getLatitude(){ return  this.i_latitude; }
		
		
		public ParametersIn setLatitude(String p_i_latitude){ 
			this.i_latitude = p_i_latitude; 
			return this; 
			}
		

	}

	/**
	 * Holds the last parsed reply for the listener to read.
	 */
	public class ParametersOut implements IServiceParametersOut {

		private SimplifiedMessage message = null;
		
		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		
		/**
		 * Gson fills this reply shape by field name; keys absent from the JSON leave their fields
		 * null. data holds the returned places and paging their page information.
		 */
		public static class SimplifiedMessage extends Bean{

			private String type = null;
			private Authenticate authenticate = null;
			private List<Place> data = null;
			private String ticket = null;
			private Paging paging = null;
			
			public String getType() {
				return this.type;
			}
			public void setType(String type) {
				this.type = type;
			}
			public Authenticate getAuthenticate() {
				return this.authenticate;
			}
			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}
			public List<Place> getData() {
				return this.data;
			}
			public void setData(List<Place> data) {
				this.data = data;
			}
			public String getTicket() {
				return this.ticket;
			}
			public void setTicket(String ticket) {
				this.ticket = ticket;
			}
			public Paging getPaging() {
				return this.paging;
			}
			public void setPaging(Paging paging) {
				this.paging = paging;
			}	
			
			
		}		
		
	}

}
