/*
 * Runs one remote GET request for tracking-event info and hands the parsed result to a callback
 * listener. ParametersIn gathers the app name, resource id and scheduling options, and its execute
 * gets a Service from the factory and passes itself in. Service runs a ConnectionRunnable on a
 * one-thread executor when the listener is an AsyncCallbackListener, and otherwise on the calling
 * thread. The runnable builds the URL, reads the response stream through Utility, and uses Gson to
 * parse it into a SimplifiedMessage held by ParametersOut. It then calls onSuccess, onWarning or
 * onError, and on server code 1006 it logs in again and repeats the request.
 */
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Bean;

public interface TrackingEvent_InfoService {
	public static class NewInstance {
	
		/**
		 * A whole Service is built only to get a fresh ParametersIn; the cast holds because
		 * getParemetersInInstance sets the factory to ParametersIn first.
		 */
		public static ParametersIn getInputData() {
			return (ParametersIn) getInstance().getParemetersInInstance();
		}
	
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			// The factory comes from getInstance, so the class name is set right before create to
			// make it build this Service.
			srvFact.setImplementationClassName(Service.class.getName());
	
			return (IService)srvFact.create();
		}

		public static class Service implements IService {

			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				try {
					ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					if (listener instanceof AsyncCallbackListener) {
						// A new pool is made per call, and shutdown after submit still lets the
						// queued task run; execute then returns at once, so results arrive only
						// through the listener.
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else {
						runnable.execute();
					}
				} catch (Exception e) {
					// This catch only sees failures from setup or from the inline path; exceptions
					// on the pool thread never reach it.
					listener.onError(new com.pelmerex.Error("-1","Connection error"));					
				}
			}

			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
	
				return (IServiceParametersIn)srvFact.create();
			}

			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());

				return (IServiceParametersOut)srvFact.create();
			}
		
			public class ConnectionRunnable implements Runnable {
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;
				
				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
					this.auth 		= auth;
					this.p_mapIn 	= p_mapIn;
					this.listener = listener;
				}
				
				/**
				 * The executor enters here; execute reports its own failures to the listener, so
				 * anything that reaches this catch produces no callback.
				 */
				public void run() {
					try {
						execute();
					}
					catch (Exception _ex) {}
				}

				@SuppressWarnings({
					"unchecked", "rawtypes"
				})
				public void execute()
					throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
		
					// res is made up front so every branch can store its message in it before
					// notifying; onSuccess and onWarning receive this object.
					IServiceParametersOut res = (IServiceParametersOut)factOut.create();
					
					InputStream source = null;
		
					try {
						// With getURL() returning U and getApi() returning A, the URL is U +
						// "json/exec/" + A + "/soa.api.trackingevents.info", so U needs its own
						// trailing slash.
						String url = new StringBuilder().append(auth.getURL()).append("json/exec/").append(auth.getApi()).append("/soa.api.trackingevents.info").toString();
	
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						String[] aParameterNames = p_mapIn.getParametersNames();
		
						// For ParametersIn this array is never null; the casts below assume
						// p_mapIn is a ParametersIn, and any other type throws and ends in the
						// generic "-1" error at the outer catch.
						if (aParameterNames != null) {
							//p_i_appName
							if (((ParametersIn)p_mapIn).getAppName() != null && ((ParametersIn)p_mapIn).getAppName().getClass().getName().equals("java.lang.String")) {
								// appName goes out as a request parameter only when it is
								// non-null, and any non-null String passes the class-name check.
								params.add(new BasicNameValuePair("appName", ((ParametersIn)p_mapIn).getAppName().toString()));
							}
		
							//p_i_resourceId
							if (((ParametersIn)p_mapIn).getResourceId() != null) {
								// resourceId becomes a path segment as is, with no encoding, so
								// resource "42" gives ".../soa.api.trackingevents.info/42".
								url = new StringBuilder().append(url).append("/").append(((ParametersIn)p_mapIn).getResourceId().toString()).toString();
							}
						}
	
						//Para converter la respuesta
						com.google.gson.Gson gson = new com.google.gson.Gson();
						
						// A null stream counts as a failed request and is reported at once.
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						
						if (source == null) {
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut)res).setMessage(sm);

							// Only the message text is set, so the code passed to onError is the
							// one a new SimplifiedMessage starts with.
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							
							return;
						}
		
						try {
							try {
								// The whole body is read into a string first; an empty body makes
								// Gson return null, and the null response then throws into the
								// catch below as an ERROR.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								
								((ParametersOut)res).setMessage(response);
								
								// A response value other than ERROR, WARNING or OK triggers no
								// callback at all.
								if ("ERROR".equals(response.getResponse())) {
									// 1006: token no longer valid, log in again with the same user type and retry once
									if("1006".equals(response.getMessageCode()) && auth.getToken()!=null){
										// A user type that matches no case leaves the token as it
										// was, and the request is sent again with it.
										switch(auth.getUserType()){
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
										try {
											// The first stream is closed here because the finally
											// blocks below only close whatever source holds last.
											source.close();
										}
										catch (Exception _ex) {}
										// auth.getToken() is read again so the token from the new
										// login is the one sent; url and params are reused
										// unchanged.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(),p_mapIn.getTimeZone(),params);
										if (source == null) {
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);

											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											return;
										}
										try {
											response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
											((ParametersOut)res).setMessage(response);
											
											if ("ERROR".equals(response.getResponse())) {
												listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
											}else if ("WARNING".equals(response.getResponse())) {
												listener.onWarning(res);
											}
											else if ("OK".equals(response.getResponse())) {
												listener.onSuccess(res);
											}
										}
										catch (Exception e) {
											e.printStackTrace();
											
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut)res).setMessage(sm);
		
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
										finally {
											// The outer finally closes this same stream again; the
											// second close is wrapped so any error from it is
											// ignored.
											if (source != null) {
												try {
													source.close();
												}
												catch (Exception _ex) {}
											}
										}
									}
									else{
										listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
									}
								}
								else if ("WARNING".equals(response.getResponse())) {
									listener.onWarning(res);
								}
								else if ("OK".equals(response.getResponse())) {
									listener.onSuccess(res);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut)res).setMessage(sm);
		
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							}
						}
						finally {
							if (source != null){
								try {
									source.close();
								}
								catch (Exception _ex) {}
							}
						}
					}
					catch (Exception e) {
						// This catches failures outside the parse blocks, such as a bad cast, URL
						// building or retrieveGetStream throwing, and reports them all as code
						// "-1".
						listener.onError(new com.pelmerex.Error("-1","Connection error"));
					}
		
				}
			}
		}
	}
	
	public static class ParametersIn implements IServiceParametersIn {
		/**
		 * The map is static and shared by every instance; it is filled once when the class loads,
		 * and getParameterType returns null for any name not in it.
		 */
		private static java.util.HashMap<String, String> m_hmTypes = null;
		
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;

		static {
			m_hmTypes = new java.util.HashMap<String, String>();
			
			// Keys carry the "i_" prefix so they match getParametersNames, not the setter names.
			m_hmTypes.put("i_appName", "java.lang.String");
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}
		
		/**
		 * Each call builds a new Service and passes this object, so the values from the with- and
		 * set- methods go with the request.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		}

		public String getParameterType(String parameter) {
			String strRes = null;

			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}

			return strRes;
		}
		
		public String[] getParametersNames() {
			// A new array is returned on each call, and its order matches getParametersTypes
			// position by position.
			String[] aStrRes = {"i_appName", "i_resourceId"};
			return aStrRes;
		}

		public String[] getParametersTypes() {
			String[] aStrRes = {"java.lang.String", "java.lang.String"};
			return aStrRes;
		}
		
		/**
		 * These flags reach retrieveGetStream only; the choice of running on a separate thread
		 * depends on the listener type, not on isAsync.
		 */
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}
		
		public ParametersIn withScheduleCron(String scheduled) {
			this.scheduled = scheduled;
			return this;
		}
		public ParametersIn withTimeZone(String timezone) {
			this.timezone = timezone;
			return this;
		}

		public boolean isAsync() {
			return this.isAsync;
		}
		public String getScheduled() {
			return this.scheduled;
		}
		public String getTimeZone() {
			return this.timezone;
		}

		private String i_appName = null;
		
		public String getAppName() {
			return i_appName;
		}
		
		public ParametersIn setAppName(String p_i_appName) {
			i_appName = p_i_appName;
			return this;
		}
		
		
		private String i_resourceId = null;
		
		public String getResourceId() {
			return i_resourceId;
		}
		
		public ParametersIn setResourceId(String p_i_resourceId) {
			i_resourceId = p_i_resourceId;
			return this;
		}
		
	}
	
	/**
	 * Holds the last parsed message; after a 1006 retry, the second response replaces the first.
	 */
	public static class ParametersOut implements IServiceParametersOut {
	
		private SimplifiedMessage message = null;
		
		public SimplifiedMessage getMessage() {
			return this.message;
		}
		
		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Gson fills these fields by their names from the JSON, and absent fields stay null;
		 * getResponse, getMessage and getMessageCode used above come from Bean.
		 */
		public static class SimplifiedMessage extends Bean{
			
			//message
			private String type = null;
			private soa.api.common.services.Authenticate authenticate = null;
			/**
			 * Each response carries a single TrackingEvent, not a list, even though a paging field
			 * also exists.
			 */
			private soa.api.trackingevents.TrackingEvent data = null;
			private String ticket = null;
			private soa.api.common.services.Paging paging = null;
			
			
			public String getType() {
				return type;
			}
			public void setType(String type) {
				this.type = type;
			}
			public soa.api.common.services.Authenticate getAuthenticate() {
				return this.authenticate;
			}
			public void setAuthenticate(soa.api.common.services.Authenticate authenticate) {
				this.authenticate = authenticate;
			}
			public soa.api.trackingevents.TrackingEvent getData() {
				return data;
			}
			public void setData(soa.api.trackingevents.TrackingEvent data) {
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
}
