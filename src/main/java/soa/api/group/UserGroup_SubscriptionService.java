/*
 * Sends a GET request to the soa.api.group.subscription operation, optionally with one id, and
 * reports the parsed JSON reply to a callback listener. Callers get a ParametersIn from
 * NewInstance.getInputData, fill it, and call its execute, which hands it to a new Service. The
 * Service runs a ConnectionRunnable on a one-thread executor when the listener is an
 * AsyncCallbackListener, or on the caller's thread otherwise. The runnable builds the URL from the
 * GeoQAuthenticate object, parses the reply into a ParametersOut, and on message code 1006 with a
 * token present logs in again and repeats the request once. Outcomes reach the listener through
 * onSuccess, onWarning or onError.
 */
package soa.api.group;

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

public interface UserGroup_SubscriptionService {
	
	public static class NewInstance{
		
		/**
		 * Builds a Service only to obtain its input object; the cast holds because
		 * getParemetersInInstance names ParametersIn on its factory before creating.
		 */
		public static ParametersIn getInputData(){
			return (ParametersIn) NewInstance.getInstance().getParemetersInInstance();
		}// end method
		
		/**
		 * A new Service is requested on each call, and the implementation class name is set on the
		 * factory before create is called so that create builds this file's Service.
		 */
		public static IService getInstance(){
			IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}// end method
		
		public static class Service implements IService{
			
			public Service(){
				
			}//end method
			
			/**
			 * In the async case the caller returns at once: shutdown still lets the one submitted
			 * task run and then lets the pool's thread end, so no executor is kept. In the inline
			 * case, an exception raised before ConnectionRunnable.execute's own try, such as from
			 * the output factory, reaches this catch and is reported as code -1.
			 */
			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				 try {
					 ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					 if(listener instanceof AsyncCallbackListener){
						 ExecutorService executor = Executors.newFixedThreadPool(1);
						 executor.submit(runnable);
						 executor.shutdown();
					 }else{
						 runnable.execute();
					 }
				 } catch (Exception e) {
					 listener.onError(new com.pelmerex.Error("-1", "Connection error"));
				 }
			}// end method
			
			/**
			 * Carries one call's authentication, input and listener, so the same request code can
			 * run on the executor thread through run or directly through execute.
			 */
			public class ConnectionRunnable implements Runnable{
				
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;
				
				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener){
					 this.auth = auth;
					 this.p_mapIn = p_mapIn;
					 this.listener = listener;
				}// end method
				
				/**
				 * Runnable cannot throw checked exceptions, so anything escaping execute ends here
				 * without a listener callback.
				 */
				@Override
				public void run() {
					try {
						execute();
					} catch (Exception e) {
						
					}// end try catch
				}// end method
				
				public void execute() throws Exception{
					// The result object is created before the try so that every branch below can
					// store its message in it; the listener receives this same object on success
					// or warning.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					// The URL is the plain concatenation of auth.getURL(), json/exec/,
					// auth.getApi() and the operation name, with no separator added, so getURL's
					// value must end where json/exec/ can follow directly. Any exception from here
					// to the end of the try that no inner catch handles becomes error -1
					// Connection error.
					try{
						//url to call
						String url = auth.getURL() + "json/exec/" + auth.getApi()+"/soa.api.group.subscription";
						
						//arguments
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						 
						// The id is sent only when the names array is non-null, which it is here
						// since it holds i_id, and the id is non-null. Because getId is declared
						// String, the class-name test passes for any non-null id. The wire name is
						// id, not i_id, and params holds at most this one pair. The cast requires
						// this file's ParametersIn; any other input type throws and is reported as
						// -1.
						String[] aParameterNames = p_mapIn.getParametersNames();
						if(aParameterNames!=null){
							if (((ParametersIn)p_mapIn).getId()!=null){
								if(((ParametersIn)p_mapIn).getId().getClass().getName().equals("java.lang.String")){
									params.add(new BasicNameValuePair("id", (((ParametersIn)p_mapIn).getId()).toString()));
								}
							}
						}// end if
						
						//gson to deserialize response from server
						Gson gson = new Gson();
						
						//execute
						source  = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						// A null stream means there is nothing to parse, and the else branch below
						// reports a synthesized ERROR.
						if(source != null){
							try{
								// An empty body makes Gson return null, so the dereference below
								// throws and the catch further down reports a synthesized ERROR.
								// The parsed message is stored in res before any callback, so
								// listeners can read it from the result.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut)res).setMessage(response);

								// Only the exact strings ERROR, WARNING and OK lead to a callback;
								// any other or null response value leaves the message in res and
								// calls nothing.
								if("ERROR".equals(response.getResponse())){
									// expired session: log in again and repeat the call once
									if("1006".equals(response.getMessageCode()) && auth.getToken()!=null){
										// The switch has no default, so an unlisted user type
										// makes no new login but the request is still repeated
										// with the current token. A login that throws lands in the
										// catch below and is reported as the synthesized ERROR.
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
							            }// end switch
										try {
											// The first stream is closed before its variable is
											// overwritten, because the finally blocks only see the
											// stream that source holds at the end.
											source.close();
										} catch (Exception e){
											
										} // ignore
										// getToken is read again here so the retry carries
										// whatever token the login just left in auth.
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if(source != null){
											try{
												response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
												((ParametersOut) res).setMessage(response);
												// Message
												if("ERROR".equals(response.getResponse())){
													listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
												}else if("WARNING".equals(response.getResponse())){
													listener.onWarning(res);
												}else if("OK".equals(response.getResponse())){
													listener.onSuccess(res);
												}// end if
											}catch(Exception e){
												e.printStackTrace();
												ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												((ParametersOut) res).setMessage(sm);
												// The synthesized message sets only its message
												// text, so onError receives whatever message code a
												// new SimplifiedMessage holds.
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally {
												try {
													source.close();
												} catch (Exception e){
													
												} // ignore
											}// end try catch
										}
										else{
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
										// Only one retry is made. Its result is the only one
										// reported.
										return;
									}
									// An ERROR whose code is not 1006, or any ERROR when no token
									// is held, goes straight to the listener with the server's
									// code and text.
									listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
								}else if("WARNING".equals(response.getResponse())){
									listener.onWarning(res);
								}else if("OK".equals(response.getResponse())){
									listener.onSuccess(res);
								}// end if
							}catch(Exception e){
								// This catch also receives exceptions thrown by the listener's own
								// onSuccess or onWarning, and the listener is then sent onError as
								// well.
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								try {
									// After the early return in the retry path this closes the
									// retry stream again; each close ignores its own failure, so
									// repeated closes cannot change the outcome already reported.
									source.close();
								} catch (Exception e){
									
								} // ignore
							}// end try catch
						}// end if
						else{
							ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
						}// end else
					}catch(Exception e){
						listener.onError(new com.pelmerex.Error("-1", "Connection error"));
					} finally {
						// Closes whatever stream source still refers to on any exit from the outer
						// try.
						if(source != null){
							try {
								source.close();
							} catch (Exception e){
								
							} // ignore
						}
					}// end try finally
				}// end metod
				
			}// end class
			
			/**
			 * Names ParametersIn before create so the returned object can be cast to ParametersIn
			 * by getInputData.
			 */
			@Override
			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}// end method

			/**
			 * Follows the same factory setup as ConnectionRunnable.execute, which builds its
			 * result object itself rather than calling this method.
			 */
			@Override
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}// end method
			
		}// end Service
		
	}// end NewInstance
	
	/**
	 * Holds the one request argument, i_id, plus the execution options that the runnable passes to
	 * retrieveGetStream; the with methods and setId return this for chaining.
	 */
	public static class ParametersIn implements IServiceParametersIn{

		/**
		 * These options stay false and null until the with methods set them, and the runnable
		 * reads them through isAsync, getScheduled and getTimeZone.
		 */
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		
		/**
		 * Shared by all instances and filled once by the static block, so getParameterType maps
		 * i_id to java.lang.String and returns null for any other name.
		 */
		static private HashMap<String, String> m_hmTypes = null;
		
				
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_id", "java.lang.String");
		}
		

		private String i_id = null;
		
		/**
		 * Each call makes a new Service through NewInstance and hands it this object, so results
		 * arrive only through the listener.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener){
			NewInstance.getInstance().execute(auth, this, listener);
		}// end method

		@Override
		public String getParameterType(String parameter) {
			String strRes = null;
			if(m_hmTypes!=null){
				strRes = m_hmTypes.get(parameter);
			}
			return strRes;
		}// end method
		
		@Override
		public String[] getParametersNames() {
			// Returns a new one-element array on each call; the runnable only tests it for null
			// before deciding whether to send the id.
			String[] aStrRes = {"i_id"}; 
			return aStrRes;
		}// end method
		
		@Override
		public String[] getParametersTypes() {
			String[] aStrRes = {"java.lang.String"}; 
			return aStrRes;
		}// end method
		
		/**
		 * Once set, the flag cannot be cleared through this class.
		 */
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}

		/**
		 * The pattern is stored as given and only passed on to retrieveGetStream; nothing here
		 * checks its format.
		 */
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
			return isAsync;
		}

		@Override
		public String getScheduled() {
			return scheduled;
		}

		@Override
		public String getTimeZone() {
			return timezone;
		}
		

		public ParametersIn(){
			super();
		}// end method
		
		/**
		 * Returns null until setId is called, and then no id parameter is sent.
		 */
		public String getId(){
			return i_id; 
		}// end method

		public ParametersIn setId(String p_i_id){
			this.i_id = p_i_id;
			return this;
		}// end method
	}// end ParamertersIn
	
	/**
	 * Wraps the single SimplifiedMessage of a call: either the parsed server reply, or a
	 * synthesized one with the message text ERROR when the stream is null or parsing fails.
	 */
	public static class ParametersOut implements IServiceParametersOut{
		
		private SimplifiedMessage message = null;
		
		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}// end m,ethod
		
		public ParametersOut(){
			super();
		}// end method
		
		/**
		 * Target type for Gson, which fills the fields whose names match the JSON keys;
		 * getResponse, getMessageCode, getMessage and setMessage, which the runnable uses, come
		 * from Bean.
		 */
		public static class SimplifiedMessage extends Bean{

			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * The data payload is read as a list of Data entries and stays null if the reply has
			 * no data key.
			 */
			private List<Data> data = null;
			private String ticket = null;
			private Paging paging = null;
			
			public SimplifiedMessage(){
				super();
			}// end method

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

			public List<Data> getData() {
				return data;
			}

			public void setData(List<Data> data) {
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
			
		}// end class
	}// end ParametersOut

}// end WebService
