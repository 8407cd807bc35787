/*
 * Sends one text value, the form, to a remote JSON service endpoint and reports the parsed reply
 * to a callback listener. ParametersIn.execute hands itself to NewInstance.getInstance().execute,
 * which builds a ConnectionRunnable and runs it either on the caller's thread or on a one-thread
 * pool when the listener is an AsyncCallbackListener. The runnable posts the form, parses the
 * reply into ParametersOut.SimplifiedMessage and calls onSuccess, onWarning or onError on its
 * "response" value. A reply with code 1006 makes it log in again with the same user type and retry
 * the request once.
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

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.common.services.ResourceId;

public interface Voilapp_SendFormService {

	public static class NewInstance {
		public static ParametersIn getInputData() {
			// The cast holds because Service.getParemetersInInstance configures its factory with
			// ParametersIn.
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		/**
		 * The implementation class name is set on the factory singleton right before create, so
		 * the object created here is a Service.
		 */
		public static IService getInstance() {
			IServiceFactory.ServiceFactory oSFactory = IServiceFactory.ServiceFactory.getInstance();
			oSFactory.setImplementationClassName(Service.class.getName());
			
			IService oSRes = oSFactory.create();
			return oSRes;
		}
		
		public static class Service implements IService {

			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				try {
					ConnectionRunnable connectionRunnable = new ConnectionRunnable(auth, p_mapIn, listener);
					// An async listener gets a new one-thread pool for each call, and this method
					// returns at once; shutdown after submit still lets the queued task run, then
					// lets the thread end. Any other listener is called on the caller's thread
					// before this method returns.
					if (listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(connectionRunnable);
						executor.shutdown();
					}else {
						connectionRunnable.execute();
					}
					
				} catch (Exception e) {
					// This catch sees only failures of the synchronous run or of the submit;
					// exceptions on the pool thread end in run.
					listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				}
			}
			
			
			public class ConnectionRunnable implements Runnable {

				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;
				
				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}
				
				@Override
				public void run() {
					// Runnable.run cannot throw checked exceptions, so any exception that escapes
					// execute is dropped here and no callback is made for it.
					try {
						execute();
					}catch(Exception e) {
					}
				}
				
				public void execute() throws Exception {
					IServiceParametersOutFactory.ServiceParametersOutFactory oSFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					oSFact.setImplementationClassName(ParametersOut.class.getName());
					// res is the object passed to the listener; its message is replaced by each
					// parse or synthetic error below.
					IServiceParametersOut res = oSFact.create();
					InputStream source = null;
					try {
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.voilapp.send-form";
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						if (p_mapIn != null) {
							String[] aParameterNames = p_mapIn.getParametersNames();
							if (aParameterNames != null) {
								// The form goes out as the "form" field only when the input, its
								// name list and the form are all non-null; otherwise the request
								// carries no fields.
								if((((ParametersIn)p_mapIn).getForm() != null) && (((ParametersIn)p_mapIn).getForm().getClass().getName().equals("java.lang.String"))) {
									params.add(new BasicNameValuePair("form", ((ParametersIn)p_mapIn).getForm().toString()));
								}
								
							}
						}
						
						Gson gson = new Gson();
						// With null input the params list stays empty, and p_mapIn.isAsync() then
						// throws a NullPointerException, which the outer catch reports as "-1" /
						// "Connection error".
						source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						if(source != null) {
							ParametersOut.SimplifiedMessage response = null;
							try {
								response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut)res).setMessage(response);
								// Only "ERROR", "WARNING" and "OK" reach a callback; any other
								// response value ends the call with no listener method invoked.
								if("ERROR".equals(response.getResponse())) {
									// Code 1006: log in again with the same user type and retry once
									if("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
										// An unknown user type skips the login but still retries
										// with whatever token auth holds.
										switch (auth.getUserType()) {
											case GeoQAuthenticate.APPLICATION_USER_AUTH: auth.getLogin().loginAsApplication();		break;
											case GeoQAuthenticate.REGISTERED_USER_AUTH: auth.getLogin().loginAsUser();				break;
											case GeoQAuthenticate.REGISTERED_MOBILE_AUTH: auth.getLogin().loginAsDevice();			break;
											case GeoQAuthenticate.ANONYMOUS_AUTH: auth.getLogin().loginAsAnonymous();			break;
											default:															break;
										}
										
										// The first stream is closed before the reference is
										// replaced, because the finally block only closes the
										// stream that source points to last.
										try { source.close(); } catch(Exception ex) {}
										// There is exactly one retry: a second 1006 goes straight
										// to onError.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if(source != null) {
											response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
											((ParametersOut)res).setMessage(response);
											if("ERROR".equals(response.getResponse())) {
												listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
											}else if("WARNING".equals(response.getResponse())){
												listener.onWarning(res);
											}else if("OK".equals(response.getResponse())) {
												listener.onSuccess(res);
											}
											
										}else {
											// A missing stream on the retry is reported as a
											// synthetic message whose message is "ERROR".
											ParametersOut.SimplifiedMessage errorMsg = new ParametersOut.SimplifiedMessage();
											errorMsg.setMessage("ERROR");
											((ParametersOut)res).setMessage(errorMsg);
											listener.onError(new com.pelmerex.Error(errorMsg.getMessageCode(), errorMsg.getMessage()));
											return;
										}
									}else {
										listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
									}
								}else if("WARNING".equals(response.getResponse())){
									listener.onWarning(res);
								}else if("OK".equals(response.getResponse())) {
									listener.onSuccess(res);
								}
							}catch (Exception e) {
								e.printStackTrace();
								// Parse failures and exceptions thrown by the listener's own
								// callbacks both land here, so onError can follow an onSuccess or
								// onWarning already delivered.
								ParametersOut.SimplifiedMessage errorMsg = new ParametersOut.SimplifiedMessage();
								errorMsg.setMessage("ERROR");
								((ParametersOut)res).setMessage(errorMsg);
								listener.onError(new com.pelmerex.Error(errorMsg.getMessageCode(), errorMsg.getMessage()));
								return;
							}
						}else {
							ParametersOut.SimplifiedMessage errorMsg = new ParametersOut.SimplifiedMessage();
							errorMsg.setMessage("ERROR");
							((ParametersOut)res).setMessage(errorMsg);
							listener.onError(new com.pelmerex.Error(errorMsg.getMessageCode(), errorMsg.getMessage()));
							return;
						}
					} catch (Exception e) {
						// Catches failures from building the request, the HTTP call and the
						// re-login.
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					}finally {
						 // Runs after the early returns too, closing whichever stream is current.
						 if(source != null)
							try { source.close(); } catch(Exception ex) {}
					}
				}
			}
			

			@Override
			public IServiceParametersIn getParemetersInInstance() {
					// The factory is configured the same way as in getInstance, so the created
					// object is a ParametersIn.
					IServiceParametersInFactory.ServiceParametersInFactory oSFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
					oSFact.setImplementationClassName(ParametersIn.class.getName());
					
					IServiceParametersIn oSRes = (IServiceParametersIn)oSFact.create();
					return oSRes;
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance() {
					IServiceParametersOutFactory.ServiceParametersOutFactory oSFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					oSFact.setImplementationClassName(ParametersOut.class.getName());
					
					IServiceParametersOut oSRes = (IServiceParametersOut)oSFact.create();
					return oSRes;
			}

			
		}
	}
	
	public static class ParametersIn implements IServiceParametersIn {
		/**
		 * Maps each parameter name to its Java type name; the map is static, so all instances
		 * share it, and it holds only "i_form".
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_form", "java.lang.String");
		}

		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			NewInstance.getInstance().execute(auth, this, listener);
		}
		@Override
		public String getParameterType(String parameter) {
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}
		@Override
		public String[] getParametersNames() {
		// The names array and the types array match by index: "i_form" is a java.lang.String.
		String[] aStrRes = new String[]{"i_form" };
			return aStrRes;
		}
		@Override
		public String[] getParametersTypes() {
			String[] aStrRes = new String[]{"java.lang.String" };
			return aStrRes;
		}
		
		/**
		 * Each with-method returns this for chaining; the async flag, cron pattern and time zone
		 * are passed to Utility on every request, first and retry.
		 */
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}
		
		public ParametersIn withScheduleCron(String cronPattern) {
			this.scheduled = cronPattern;
			return this;
		}
		
		public ParametersIn withTimeZone(String timezone) {
			this.timezone = timezone;
			return this;
		}
		
		@Override
		public boolean isAsync() {
			return this.isAsync;
		}
		@Override
		public String getScheduled() {
			return this.scheduled;
		}
		@Override
		public String getTimeZone() {
			return this.timezone;
		}
		
		private String i_form = null;
		public String getForm() {
			return i_form;
		
		}
		
		public ParametersIn setForm(String p_i_form) {
			i_form = p_i_form;
			return ParametersIn.this;
		}
		
		
		
	}
					
	public static class ParametersOut implements IServiceParametersOut {
		private SimplifiedMessage message = null;
		
		public SimplifiedMessage getMessage() {
			return this.message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}
		
		/**
		 * Gson fills this class from the reply JSON by field name; getResponse, getMessageCode and
		 * getMessage, used above, are inherited from Bean.
		 */
		public static class SimplifiedMessage extends Bean {
			private String type = null;
			private Authenticate authenticate = null;
			private List<ResourceId> data = null;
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
			public List<ResourceId> getData() {
				return data;
			}
			public void setData(List<ResourceId> data) {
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
