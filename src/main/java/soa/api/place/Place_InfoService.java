package soa.api.place;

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

public interface Place_InfoService {

	/**
	 * Class of the parameters in of the service interface.
	 */
	public static class ParametersIn implements IServiceParametersIn {

		/**
		 * Maps each input parameter name to its Java type; unknown names yield null from
		 * getParameterType.
		 */
		private static HashMap<String, String> m_hmTypes = null;
		static {
			m_hmTypes = new HashMap<String, String>();
			m_hmTypes.put("i_resourceId", "java.lang.String");
		}

		// Initial values
		private boolean isAsync = false;
		private String scheduled = null;
		private String timezone = null;

		/**
		 * Executing the main method of the service.
		 */
		public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
			// Each call obtains a new IService from NewInstance and passes itself as the input.
			NewInstance.getInstance().execute(auth, this, listener);
		}

		/**
		 * Method to obtain the type of a parameter.
		 * @param i_parameter Name of the parameter.
		 * @return java.lang.String.
		 */
		@Override
		public String getParameterType(String i_parameter) {
			String strRes = null;
			if (m_hmTypes != null) {
				strRes = m_hmTypes.get(i_parameter);
			}
			return strRes;
		}

		/**
		 * Method to obtain the names of the parameters.
		 * @return String[]. Names of the parameters.
		 */
		@Override
		public String[] getParametersNames() {
			// This array, the types array and m_hmTypes must list the same parameters in the same
			// order.
			String[] aStrRes = {"i_resourceId"};
			return aStrRes;
		}

		/**
		 * Method to obtain the types of the parameters.
		 * @return String[]. Types of the parameters.
		 */
		@Override
		public String[] getParametersTypes() {
			String[] aStrRes = {"java.lang.String"};
			return aStrRes;
		}

		/**
		 * Asynchronous execution of a service.
		 * @return ParametersIn.
		 */
		public ParametersIn withAsynchronousExecution() {
			// Read back through isAsync() and passed to retrieveGetStream with each request.
			isAsync = true;
			return this;
		}

		/**
		 * Scheduling execution of a service.
		 * @param cronPattern Pattern in Cron format.
		 * @return ParametersIn.
		 */
		public ParametersIn withScheduleCron(String cronPattern) {
			// Passed unchanged as the schedule argument of each request; null means none was set.
			scheduled = cronPattern;
			return this;
		}

		/**
		 * Time zone of execution of a service.
		 * @param timezone Time zone.
		 * @return ParametersIn.
		 */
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

		// Data members
		private java.lang.String i_resourceId = null;

		/**
		 * Method to get the resource Id.
		 */
		public String getResourceId() {
			return i_resourceId;
		}
		
		/**
		 * Returns this so setters chain with the with... options.
		 */
		public ParametersIn setResourceId(final java.lang.String p_i_resourceId) {
			this.i_resourceId = p_i_resourceId;
			return this;
		}

	}

	/**
	 * Class of the parameters out of the service interface.
	 */
	public static class ParametersOut implements IServiceParametersOut {

		private SimplifiedMessage message = null;

		public SimplifiedMessage getMessage() {
			return message;
		}

		public void setMessage(SimplifiedMessage message) {
			this.message = message;
		}

		/**
		 * Gson fills this by field name, so renaming a field changes which JSON key it reads.
		 */
		public static class SimplifiedMessage extends Bean {

			private String type = null;

			/**
			 * Obtain the type of resource seeked.
			 */
			public String getType() {
				return type;
			}

			public void setType(String dataType) {
				this.type = dataType;
			}

			private Authenticate authenticate = null;

			public Authenticate getAuthenticate() {
				return authenticate;
			}

			public void setAuthenticate(Authenticate authenticate) {
				this.authenticate = authenticate;
			}

			private Place data = null;

			public Place getData() {
				return data;
			}

			public void setData(Place data) {
				this.data = data;
			}

			private String ticket = null;

			public String getTicket() {
				return ticket;
			}

			public void setTicket(String ticket) {
				this.ticket = ticket;
			}

			private Paging paging = null;

			public Paging getPaging() {
				return paging;
			}

			public void setPaging(Paging paging) {
				this.paging = paging;
			}

		}

	}

	/**
	 * Class of the service interface.
	 */
	public static class NewInstance {

		/**
		 * Method to obtain the parameters in
		 * @return ParametersIn.
		 */
		public static ParametersIn getInputData() {
			// The cast holds because getParemetersInInstance names ParametersIn as the class to
			// create.
			return (ParametersIn) getInstance().getParemetersInInstance();
		}

		/**
		 * Generic access to the service interface.
		 * @return IService.
		 */
		public static IService getInstance() {
			IServiceFactory.ServiceFactory srvFact =
					IServiceFactory.ServiceFactory.getInstance();
			// Names Service as the implementation before every create.
			srvFact.setImplementationClassName(Service.class.getName());
			return srvFact.create();
		}

		/**
		 * Class of the service interface.
		 */
		public static class Service implements IService {

			/**
			 * Runnable of the service interface connection, run on an executor
			 * for asynchronous listeners or directly otherwise.
			 * 
			 */
			public class ConnectionRunnable implements Runnable {
				// Data members
				private GeoQAuthenticate auth = null;
				private IServiceParametersIn p_mapIn = null;
				private ICallbackListener listener = null;

				// Constructor of the service interface connection
				public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
					super();
					this.auth = auth;
					this.p_mapIn = p_mapIn;
					this.listener = listener;
				}

				/**
				 * Method to launch the execution process of the service interface.
				 */
				@Override
				public void run() {
					// Exceptions are dropped here, so on the async path only the callbacks inside
					// execute() report failures.
					try {
						execute();
					} catch (Exception e) {
					}
				}

				/**
				 * Method to execute the service interface.
				 * 
				 * @throws Exception.
				 */
				public void execute() throws Exception {
					// Obtain output parameters of the service interface
					IServiceParametersOutFactory.ServiceParametersOutFactory factOut = 
							IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
					factOut.setImplementationClassName(ParametersOut.class.getName());
					IServiceParametersOut res = factOut.create();
					// Connecting to the service interface
					InputStream source = null;
					try {
						// Make the URL to connect to the service interface
						String url = auth.getURL() + "json/exec/" + auth.getApi() + "/" + "soa.api.place.info";
						// Stays empty because the only parameter travels in the path.
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						String[] aParameterNames = p_mapIn.getParametersNames();
						// The resource id goes into the path rather than the query, and only when
						// it is set; a p_mapIn that is not a ParametersIn fails this cast and ends
						// in the outer "Connection error" callback.
						if (aParameterNames != null && ((ParametersIn) p_mapIn).getResourceId() != null) {
							url += "/" + ((ParametersIn) p_mapIn).getResourceId().toString();
						}

						// Instancing object to depicts response
						Gson gson = new Gson();
						// Executing the service interface (GET) method
						
						source = Utility.getInstance().retrieveGetStream(url, auth.getToken(),
								p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
						
						// Analyzing the response
						if (source != null) {
							try {
								ParametersOut.SimplifiedMessage response = gson.fromJson(Utility
										.getInstance().convertStreamToString(source),
										ParametersOut.SimplifiedMessage.class);
								((ParametersOut) res).setMessage(response);
								// A response value other than ERROR, WARNING or OK reaches no
								// listener method.
								if ("ERROR".equals(response.getResponse())) {
									// Expired token: log in again and retry once
									if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
										// User types 1 to 4 pick the login flavour; any other
										// value skips the login and repeats the request with the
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
										try {
											source.close();
										} catch (Exception e2) {
										}
										source = Utility.getInstance().retrieveGetStream(url, auth.getToken(),
												p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
										if (source != null) {
											try {
												response = gson.fromJson(Utility
														.getInstance().convertStreamToString(source),
														ParametersOut.SimplifiedMessage.class);
												((ParametersOut) res).setMessage(response);
												if ("ERROR".equals(response.getResponse())) {
													listener.onError(new com.pelmerex.Error(
															response.getMessageCode(),
															response.getMessage()));
												} else if ("WARNING".equals(response.getResponse())) {
													listener.onWarning(res);
												} else if ("OK".equals(response.getResponse())) {
													listener.onSuccess(res);
												}
											} catch (Exception e) {
												e.printStackTrace();
												final ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
												sm.setMessage("ERROR");
												// Set the data info into the output
												// parameters of the service interface.
												((ParametersOut) res).setMessage(sm);
												listener.onError(new com.pelmerex.Error(sm
														.getMessageCode(), sm
														.getMessage()));
											} finally {
												try {
													source.close();
												} catch (Exception e2) {
												}
											}
										} else {
											final ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
											sm.setMessage("ERROR");
											((ParametersOut) res).setMessage(sm);
											listener.onError(new com.pelmerex.Error(sm
													.getMessageCode(), sm.getMessage()));
										}
									} else {
										listener.onError(new com.pelmerex.Error(
												response.getMessageCode(),
												response.getMessage()));
									}
								} else if ("WARNING".equals(response.getResponse())) {
									listener.onWarning(res);
								} else if ("OK".equals(response.getResponse())) {
									listener.onSuccess(res);
								}
							} catch (Exception e) {
								e.printStackTrace();
								// Parse failures produce a fresh message where only the message
								// text is set before it goes to onError.
								final ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
								sm.setMessage("ERROR");
								// Set the data info into the output parameters of
								// the service interface.
								((ParametersOut) res).setMessage(sm);
								listener.onError(new com.pelmerex.Error(sm
										.getMessageCode(), sm
										.getMessage()));
							} finally {
								try {
									source.close();
								} catch (Exception e2) {
								}
							}
						} else {
							// With no stream at all, the listener still gets exactly one onError.
							final ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
							sm.setMessage("ERROR");
							// Set the data info into the output parameters of the
							// service interface.
							((ParametersOut) res).setMessage(sm);
							listener.onError(new com.pelmerex.Error(sm
									.getMessageCode(), sm.getMessage()));
						}
					} catch (Exception exc) {
						// Failures outside response parsing, such as building the URL or opening
						// the stream, all map to code "-1".
						listener.onError(new com.pelmerex.Error("-1",
								"Connection error"));
					} finally {
						// Closes whichever stream source holds last, ignoring close errors.
						if (source != null) {
							try {
								source.close();
							} catch (Exception e2) {
							}
						}
					}
				}
			}

			@Override
			public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
				try {
					final ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);
					// Async listeners get a one-thread executor per call; shutdown() still lets
					// the submitted task run, after which the thread ends.
					if (listener instanceof AsyncCallbackListener) {
						ExecutorService executor = Executors.newFixedThreadPool(1);
						executor.submit(runnable);
						executor.shutdown();
					} else {
						// On the sync path the caller's thread does the request, and anything
						// thrown reaches the "-1" error below.
						runnable.execute();
					}
				} catch (Exception e) {
					listener.onError(new com.pelmerex.Error("-1",
							"Connection error"));
				}
			}

			@Override
			public IServiceParametersIn getParemetersInInstance() {
				IServiceParametersInFactory.ServiceParametersInFactory srvFact =
						IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
				srvFact.setImplementationClassName(ParametersIn.class.getName());
				return srvFact.create();
			}

			@Override
			public IServiceParametersOut getParemetersOutInstance() {
				IServiceParametersOutFactory.ServiceParametersOutFactory srvFact =
						IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
				srvFact.setImplementationClassName(ParametersOut.class.getName());
				return srvFact.create();
			}
		}

	}


}
