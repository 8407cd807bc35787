/*
 * Uploads a file through a remote storage service and reports the outcome to a callback listener.
 * NewInstance has a factory build the Service below, and ParametersIn can call back into it to run
 * itself. Each Service call wraps its inputs in a ConnectionRunnable, which posts the parameters
 * and optional file to a URL built from the authentication object and parses the JSON reply into
 * ParametersOut. Whether that work runs on a background thread or on the caller's thread depends
 * on the listener's type. The listener hears the result through onSuccess, onWarning or onError.
 */
package soa.api.storage;

import com.pelmerex.AsyncCallbackListener;
import com.pelmerex.GeoQAuthenticate;
import com.pelmerex.ICallbackListener;
import com.pelmerex.services.IServiceParametersIn;
import com.pelmerex.services.IServiceParametersInFactory;
import com.pelmerex.services.IServiceParametersOut;
import com.pelmerex.services.IServiceParametersOutFactory;
import com.pelmerex.services.IUploadService;
import com.pelmerex.services.IUploadServiceFactory;
import com.pelmerex.util.Utility;
import com.google.gson.Gson;

import java.io.File;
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
import soa.api.common.services.ResourceId;

/**
 * API Service Definition
 * Upload a file
 */
public interface Storage_UploadFileService {
    /**
     * ServiceLocator to get a new service instance.
     */
    class NewInstance {
        /**
         * The cast holds because the service built by getInstance asks its parameter factory for
         * ParametersIn, so callers can chain setters on the result and then call execute on it.
         */
        public static ParametersIn getInputData() {
            return (ParametersIn) getInstance().getParemetersInInstance();
        }

        /**
         * Create a service instance and returns it
         *
         * @return a Storage_UploadFileService Service instance
         */
        public static IUploadService getInstance() {
            // Service's class name is set on the factory before create is called, so the
            // IUploadService returned here is built from the Service class in this file.
            IUploadServiceFactory.ServiceFactory srvFact = IUploadServiceFactory.ServiceFactory.getInstance();
            srvFact.setImplementationClassName(Service.class.getName());
            return srvFact.create();
        }

        /**
         * Service Definition
         * Upload a file
         */
        public static class Service implements IUploadService {
            public Service() {
            }

            /**
             * Overload for uploads with a file; the file goes unchanged into the runnable and from
             * there to the POST request.
             */
            public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, File p_fileToUpload, ICallbackListener listener) {
                try {
                    ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, p_fileToUpload, listener);

                    // Only an AsyncCallbackListener moves the work to another thread; for any
                    // other listener, execute blocks and the callbacks run before this method
                    // returns.
                    if (listener instanceof AsyncCallbackListener) {
                        // A one-thread pool is made for each call; calling shutdown after submit
                        // still lets the queued task run, then lets the thread end, so no pool
                        // lives on after the call.
                        ExecutorService executor = Executors.newFixedThreadPool(1);
                        executor.submit(runnable);
                        executor.shutdown();
                    } else {
                        runnable.execute();
                    }
                } catch (Exception e) {
                    // Reached when building, submitting or synchronously running the runnable
                    // throws; failures on the worker thread of the async path never reach this
                    // handler.
                    listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                }
            }

            /**
             * Same dispatch as the file overload, but the runnable gets a null file, so the
             * request carries only the form parameters.
             */
            public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
                try {
                    ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, null, listener);

                    if (listener instanceof AsyncCallbackListener) {
                        ExecutorService executor = Executors.newFixedThreadPool(1);
                        executor.submit(runnable);
                        executor.shutdown();
                    } else {
                        runnable.execute();
                    }
                } catch (Exception e) {
                    listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                }
            }

            /**
             * Builds the input object through its factory by naming ParametersIn, which is what
             * NewInstance.getInputData casts to.
             */
            public IServiceParametersIn getParemetersInInstance() {
                IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory
                        .getInstance();
                srvFact.setImplementationClassName(ParametersIn.class.getName());
                return srvFact.create();
            }

            /**
             * Creates the output object in the same way as execute does when it builds its result
             * holder.
             */
            public IServiceParametersOut getParemetersOutInstance() {
                IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory
                        .getInstance();
                srvFact.setImplementationClassName(ParametersOut.class.getName());
                return srvFact.create();
            }

            /**
             * Holds one request's inputs so the same work can run through run on an executor
             * thread or through execute on the caller's thread.
             */
            public class ConnectionRunnable implements Runnable {
                private GeoQAuthenticate auth = null;
                private IServiceParametersIn p_mapIn = null;
                private ICallbackListener listener = null;
                private File file = null;

                public ConnectionRunnable(GeoQAuthenticate auth,
                                          IServiceParametersIn p_mapIn, File p_fileToUpload, ICallbackListener listener) {
                    this.auth = auth;
                    this.p_mapIn = p_mapIn;
                    this.listener = listener;
                    this.file = p_fileToUpload;
                }

                /**
                 * Runnable.run cannot throw checked exceptions, so execute's declared Exception is
                 * caught here; the listener is told only what execute reports itself.
                 */
                public void run() {
                    try {
                        execute();
                    } catch (Exception e) {
                    }
                }

                /**
                 * Posts the request, parses the reply and sends exactly one outcome to the
                 * listener for an OK, WARNING or ERROR response, retrying once after a fresh login
                 * when the server returns message code 1006 while a token is set.
                 */
                public void execute() throws Exception {
                     /*Factory to get ServicesFactoryOut objects*/
                    IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                    factOut.setImplementationClassName(ParametersOut.class.getName());
                    IServiceParametersOut res = factOut.create();

                    InputStream source = null;
                    try {

                        // No separator is added after the base URL, so it must end with a slash;
                        // with base B and api A the result is
                        // Bjson/exec/A/soa.api.storage.upload-file/upload.
                        String url = auth.getURL() + "json/exec/"
                                + auth.getApi() + "/"
                                + "soa.api.storage.upload-file" + "/"
                                + "upload";

                        // Form fields are added only when p_mapIn is non-null; the cast to
                        // ParametersIn means any other IServiceParametersIn implementation fails
                        // here and ends in the outer catch.
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        if (p_mapIn != null) {
                            // The names array only serves as a non-null gate; the three fields
                            // below are read through ParametersIn's getters, not through these
                            // names.
                            String[] aParameterNames = p_mapIn.getParametersNames();
                            if (aParameterNames != null) {
                                // Each field goes in only when it is non-null, so with only a path
                                // set, params holds the single pair path=value.
                                if (((ParametersIn) p_mapIn).getExtra() != null && ((ParametersIn) p_mapIn).getExtra().getClass().getName().equals("java.lang.String"))
                                    params.add(new BasicNameValuePair("extra", ((ParametersIn) p_mapIn).getExtra().toString()));
                                if (((ParametersIn) p_mapIn).getPath() != null && ((ParametersIn) p_mapIn).getPath().getClass().getName().equals("java.lang.String"))
                                    params.add(new BasicNameValuePair("path", ((ParametersIn) p_mapIn).getPath().toString()));
                                if (((ParametersIn) p_mapIn).getAppname() != null && ((ParametersIn) p_mapIn).getAppname().getClass().getName().equals("java.lang.String"))
                                    params.add(new BasicNameValuePair("appname", ((ParametersIn) p_mapIn).getAppname().toString()));
                            }
                        }

                        // One Gson instance serves both the first reply and the retry reply.
                        Gson gson = new Gson();

                        // The same URL, params and file are kept in local variables so the retry
                        // can resend an identical request, differing only in the token read after
                        // the new login.
                        source = Utility.getInstance().retrievePostStream(url,
                                auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(),
                                params, file);

                        // A null stream skips parsing and goes to the generic error at the else
                        // branch below.
                        if (source != null) {
                            try {
                                // The whole body is read into a string and mapped onto
                                // SimplifiedMessage; the message is stored in res before
                                // branching, so onWarning and onSuccess receive the parsed reply.
                                ParametersOut.SimplifiedMessage response = gson.fromJson(
                                        Utility.getInstance().convertStreamToString(
                                                source), ParametersOut.SimplifiedMessage.class);
                                ((ParametersOut) res).setMessage(response);

                                // The response field selects the branch; a value other than ERROR,
                                // WARNING or OK, including null, leaves the listener without any
                                // callback.
                                if ("ERROR".equals(response.getResponse())) {
                                    // Only this code with a non-null token triggers re-login and
                                    // retry; any other ERROR goes straight to onError with the
                                    // server's code and message.
                                    if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {

                                        // The user type picks which login method runs; a type
                                        // matching none of these cases runs no login, yet the
                                        // request is still retried.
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
                                        }
                                        try {
                                            // The first stream is closed before source is
                                            // reassigned, otherwise it would stay open; close
                                            // failures are ignored.
                                            source.close();
                                        } catch (Exception e1) {
                                        }
                                        // The retry calls auth.getToken() again, so it uses
                                        // whatever token the login left in auth; its outcome is
                                        // reported the same way, with no further retry.
                                        source = Utility.getInstance().retrievePostStream(url,
                                                auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(),
                                                params, file);
                                        if (source != null) {
                                            try {
                                                response = gson.fromJson(
                                                        Utility.getInstance().convertStreamToString(
                                                                source), ParametersOut.SimplifiedMessage.class);
                                                ((ParametersOut) res).setMessage(response);

                                                // A second ERROR is passed to the listener even if
                                                // it has code 1006, which keeps the retry to a
                                                // single attempt.
                                                if ("ERROR".equals(response.getResponse())) {
                                                    listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                                } else if ("WARNING".equals(response.getResponse())) {
                                                    listener.onWarning(res);
                                                } else if ("OK".equals(response.getResponse())) {
                                                    listener.onSuccess(res);
                                                }
                                            } catch (Exception e) {
                                                // Parsing the retry reply failed, or a listener
                                                // callback threw; the listener gets an error built
                                                // from a fresh message whose message text is set to
                                                // ERROR.
                                                e.printStackTrace();
                                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                                sm.setMessage("ERROR");
                                                ((ParametersOut) res).setMessage(sm);
                                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                            } finally {
                                                // Closes the retry stream; the outer finally then
                                                // sees the same stream again and closes it a second
                                                // time, ignoring any exception.
                                                if (source != null) {
                                                    try {
                                                        source.close();
                                                    } catch (Exception e1) {
                                                    }
                                                }
                                            }
                                        } else {
                                            // The retry returned no stream, so the same generic
                                            // error message is reported.
                                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                            sm.setMessage("ERROR");
                                            ((ParametersOut) res).setMessage(sm);
                                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                        }
                                    } else {
                                        // Server-side error without the re-login condition, passed
                                        // through with the server's own code and message.
                                        listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                    }
                                } else if ("WARNING".equals(response.getResponse())) {
                                    listener.onWarning(res);
                                } else if ("OK".equals(response.getResponse())) {
                                    listener.onSuccess(res);
                                }
                            } catch (Exception e) {
                                // Any exception inside this block lands here, including one thrown
                                // by the listener from onSuccess or onWarning, which then also
                                // gets onError.
                                e.printStackTrace();
                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                sm.setMessage("ERROR");
                                ((ParametersOut) res).setMessage(sm);
                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                            } finally {
                                // Closes whichever stream source now refers to, the first one or
                                // the retry one.
                                if (source != null) {
                                    try {
                                        source.close();
                                    } catch (Exception e1) {
                                    }
                                }
                            }
                        } else {
                            // No stream came back from the POST, so the listener gets the generic
                            // error message without any parsing.
                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            sm.setMessage("ERROR");
                            ((ParametersOut) res).setMessage(sm);
                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                        }
                    } catch (Exception e) {
                        // Covers failures outside the inner handlers, such as building params with
                        // a non-ParametersIn input or an exception thrown by retrievePostStream
                        // itself.
                        listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                    }

                }
            }
        }
    }

    /**
     * Input parameters definition for the Storage_UploadFileService service.
     */
    class ParametersIn implements IServiceParametersIn {
        /**
         * Static table from field name to Java type, filled once in the static block below;
         * getParameterType reads it.
         */
        private static HashMap<String, String> m_hmTypes = null;
        private boolean isAsync = false;
        private String scheduled = null;
        private String timezone = null;

        static {
            m_hmTypes = new HashMap<String, String>();
            m_hmTypes.put("i_extra", "java.lang.String");
            m_hmTypes.put("i_path", "java.lang.String");
            m_hmTypes.put("i_appname", "java.lang.String");
        }

        /**
         * Convenience entry point: each call obtains a new service from NewInstance and passes
         * this object as its input, with no file.
         */
        public void execute(GeoQAuthenticate auth,
                            ICallbackListener listener) {
            NewInstance.getInstance().execute(auth, this, listener);
        }

        /**
         * Same as the entry point above, but it also sends the given file with the request.
         */
        public void execute(GeoQAuthenticate auth, File file,
                            ICallbackListener listener) {
            NewInstance.getInstance().execute(auth, this, file, listener);
        }

        /*Helper methods*/

        public String getParameterType(String parameter) {
            // Returns null for a name that is not among the three i_ keys, for example "path"
            // without its prefix.
            String strRes = null;

            if (m_hmTypes != null) {
                strRes = m_hmTypes.get(parameter);
            }

            return strRes;
        }

        public String[] getParametersNames() {
            // Order lines up index by index with getParametersTypes.
            String[] aStrRes = {"i_extra", "i_path", "i_appname",};
            return aStrRes;
        }

        public String[] getParametersTypes() {
            String[] aStrRes = {"java.lang.String", "java.lang.String",
                    "java.lang.String",};
            return aStrRes;
        }

        /**
         * Enable asynchronous execution of service
         *
         * @return This instance, modified to accommodate the asynchronous settings
         */
        public ParametersIn withAsynchronousExecution() {
            // This flag is sent with the request to the server; it is separate from the local
            // threading, which depends on the listener's type.
            this.isAsync = true;
            return this;
        }

        /**
         * Schedule service execution
         *
         * @return This instance, modified to accommodate the scheduler settings
         */
        public ParametersIn withScheduleCron(String cronPattern) {
            // The pattern is stored as given and sent with the request unchanged; null, the
            // default, means no schedule.
            this.scheduled = cronPattern;
            return this;
        }

        /**
         * Set the time zone for scheduling service execution
         *
         * @param timezone the time zone
         * @return This instance, modified to accommodate the scheduler settings
         */
        public ParametersIn withTimeZone(String timezone) {
            // Sent next to the schedule; it is not checked or parsed here.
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

        /**
         * These three values become the extra, path and appname form fields, each sent only when
         * non-null.
         */
        private String i_extra = null;
        private String i_path = null;
        private String i_appname = null;

        /*Service input parameters accessors*/
        public String getExtra() {
            return i_extra;
        }

        /**
         * Setters return this for chaining, for example
         * NewInstance.getInputData().setPath(p).setAppname(a).execute(auth, file, listener).
         */
        public ParametersIn setExtra(String p_i_extra) {
            i_extra = p_i_extra;
            return this;
        }

        public String getPath() {
            return i_path;
        }

        public ParametersIn setPath(String p_i_path) {
            i_path = p_i_path;
            return this;
        }

        public String getAppname() {
            return i_appname;
        }

        public ParametersIn setAppname(String p_i_appname) {
            i_appname = p_i_appname;
            return this;
        }
    }

    /**
     * Output parameters definition for the Storage_UploadFileService service.
     */
    class ParametersOut implements IServiceParametersOut {
        /*Service output parameters*/
        private SimplifiedMessage message = null;

        /*Service returns a single parameter with all the information*/
        public SimplifiedMessage getMessage() {
            // Null until execute stores either the parsed reply or a generic error message.
            return message;
        }

        public void setMessage(SimplifiedMessage message) {
            this.message = message;
        }

        /**
         * Gson fills these fields from JSON keys of the same name; getResponse, getMessageCode and
         * getMessage, which execute relies on, are inherited from Bean.
         */
        public static class SimplifiedMessage extends Bean {
            private String type = null;
            private Authenticate authenticate = null;
            /**
             * Holds the reply's data object as a ResourceId, the resource the upload produced.
             */
            private ResourceId data = null;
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
            public ResourceId getData() {
                return data;
            }
            public void setData(ResourceId data) {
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
