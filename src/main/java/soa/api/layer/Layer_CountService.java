/*
 * Sends an argument-free GET request to the soa.api.layer.count operation and reports the parsed
 * JSON reply to a callback listener. The ParametersIn returned by NewInstance.getInputData carries
 * only execution options, and its execute hands it to a new Service. The Service runs a
 * ConnectionRunnable on a one-thread executor for an AsyncCallbackListener, or inline otherwise.
 * The runnable builds the URL from GeoQAuthenticate and parses the reply into a ParametersOut
 * whose data is a single Count. On message code 1006 with a token present, it logs in again and
 * repeats the request once.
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
import soa.api.common.services.Count;
import soa.api.common.services.Paging;

public interface Layer_CountService {
	
	public static class NewInstance{
		
		/**
		 * Creates a Service only to obtain its input object; the cast holds because that factory
		 * is given the ParametersIn class name before create.
		 */
		public static ParametersIn getInputData(){
			return (ParametersIn) NewInstance.getInstance().getParemetersInInstance();
		}// end method
		
		/**
		 * The class name is set on the factory before create, so create builds this file's
		 * Service; a new Service is requested on each call.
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
			 * An AsyncCallbackListener gets the request on a single pool thread that ends after
			 * the task, since shutdown accepts no further work. Any other listener gets it on the
			 * calling thread, where exceptions raised before the runnable's outer try are reported
			 * here as -1.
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
			 * Keeps the three call inputs as fields so the request can run later on the executor
			 * thread as well as directly.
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
				 * Exceptions escaping execute are caught and dropped here because run cannot throw
				 * them, so they produce no listener callback.
				 */
				@Override
				public void run() {
					try {
						execute();
					} catch (Exception e) {
						
					}// end try catch
				}// end method
				
				public void execute() throws Exception{
					// The result is built before the try so that every branch can record its
					// message in it and pass this same object to onSuccess or onWarning.
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					InputStream source = null;
					// The URL is auth.getURL(), json/exec/, auth.getApi() and the operation name
					// joined with no separator added. Any exception not handled by an inner catch
					// from here on becomes -1 Connection error.
					try{
						//url to call
						String url = auth.getURL() + "json/exec/" + auth.getApi()+"/soa.api.layer.count";
						
						//arguments
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						 
						// The returned names are not read, and p_mapIn is never cast, so any
						// IServiceParametersIn works here; params stays empty and no argument
						// pairs are passed.
						p_mapIn.getParametersNames();
						
						//gson to deserialize response from server
						Gson gson = new Gson();
						
						//execute
						source  = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						// A null stream skips parsing, and the else branch below sends a
						// synthesized ERROR to the listener.
						if(source != null){
							try{
								// Gson returns null for an empty body, so the following
								// dereference throws and the catch below reports a synthesized
								// ERROR. The message is stored in res before the branches, so
								// callbacks see it.
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
								((ParametersOut)res).setMessage(response);

								// A response value other than exactly ERROR, WARNING or OK,
								// including null, leaves the message in res and makes no callback.
								if("ERROR".equals(response.getResponse())){
									// expired session: log in again and repeat the call once
									if("1006".equals(response.getMessageCode()) && auth.getToken()!=null){
										// Without a default case, an unlisted user type skips the
										// login but still repeats the request with the current
										// token. An exception from a login is caught below and
										// reported as the synthesized ERROR.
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
											// The first stream must be closed here because the
											// variable is reassigned next, and the finally blocks
											// close only the stream it holds last.
											source.close();
										} catch (Exception e){
											
										} // ignore
										// The token is read again after the login, so the repeated
										// request uses whatever token the login stored in auth.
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
												// Only the message text of the synthesized message
												// is set, so the error code passed is whatever a
												// fresh SimplifiedMessage holds.
												listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
											} finally {
												try {
													source.close();
												} catch (Exception e){
													
												} // ignore
											}// end try catch
										}else{
											ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
										}
										// The retry's outcome is final. If its stream is null, the
										// listener gets onError as for the first request.
										return;
									}
									// ERROR replies that are not 1006, or that arrive without a
									// token, go to the listener with the server's own code and
									// text.
									listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
								}else if("WARNING".equals(response.getResponse())){
									listener.onWarning(res);
								}else if("OK".equals(response.getResponse())){
									listener.onSuccess(res);
								}// end if
							}catch(Exception e){
								// Exceptions thrown by the listener's onSuccess or onWarning also
								// land here, after which the same listener receives onError.
								e.printStackTrace();
								ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
							} finally {
								try {
									// On the retry path's return this closes the retry stream a
									// second time; failed closes are ignored, so the reported
									// outcome is unaffected.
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
						// Closes the last stream source refers to on any exit from the outer try.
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
			 * Gives the factory the ParametersIn class name before create, which getInputData
			 * relies on for its cast.
			 */
			@Override
			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}// end method

			/**
			 * Same output-factory setup that ConnectionRunnable.execute repeats for itself when
			 * building its result.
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
	 * Carries only the async flag, cron schedule and time zone, which are forwarded to
	 * retrieveGetStream; the with methods return this for chaining.
	 */
	public static class ParametersIn implements IServiceParametersIn{

		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;
		
		/**
		 * Never assigned in this class, so getParameterType always returns null.
		 */
		static private HashMap<String, String> m_hmTypes = null;
		
		/**
		 * Runs the request through a new Service with this object as input; the outcome arrives
		 * only through the listener.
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
			// null marks that the operation has no arguments; the runnable calls this but ignores
			// the result.
			return null;
		}// end method
		
		@Override
		public String[] getParametersTypes() {
			// null for the same reason as getParametersNames, since there are no argument types to
			// report.
			return null;
		}// end method
		
		/**
		 * The flag can only be turned on here, never off.
		 */
		public ParametersIn withAsynchronousExecution() {
			this.isAsync = true;
			return this;
		}

		/**
		 * Stored unchecked and forwarded as is to retrieveGetStream.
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
	}// end ParamertersIn
	
	/**
	 * Holds the one SimplifiedMessage of a call, either parsed from the reply or synthesized with
	 * the message text ERROR when the stream is null or parsing fails.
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
		 * Gson fills these fields by matching JSON key names, and the response, code and message
		 * accessors the runnable calls come from Bean.
		 */
		public static class SimplifiedMessage extends Bean{

			private String type = null;
			private Authenticate authenticate = null;
			/**
			 * The data payload here is a single Count object, and it stays null when the reply has
			 * no data key.
			 */
			private Count data = null;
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

			public Count getData() {
				return data;
			}

			public void setData(Count data) {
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
