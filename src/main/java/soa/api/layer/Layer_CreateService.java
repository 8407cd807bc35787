/*
 * Defines the client call that creates a layer on the server. ParametersIn collects six optional
 * string fields plus async, cron-schedule and timezone options. NewInstance.Service sends the
 * non-null fields as form pairs to a path built from the GeoQAuthenticate URL and API, and Gson
 * parses the JSON reply into ParametersOut.SimplifiedMessage. The request runs on the caller's
 * thread unless the listener is an AsyncCallbackListener, in which case a one-thread executor runs
 * it. The reply's response status selects onSuccess, onWarning or onError, and an error code
 * "1006" with a token present triggers a login by user type and one repeat request.
 */
package soa.api.layer;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.common.services.ResourceId;

/**
 * Serves only as a namespace: the interface declares no methods of its own and holds the
 * parameter, result and service classes as static nested types.
 */
public interface Layer_CreateService {
    /**
     * Mutable input for one call; every setter and with* method returns this so calls chain, and
     * ConnectionRunnable.execute casts the IServiceParametersIn it receives back to this class to
     * read the getters.
     */
    public static class ParametersIn implements IServiceParametersIn {
        /*
        * @return true if the service should be executed asynchronously
        * */
        @Override
        public boolean isAsync() {
            return isAsync;
        }

        /*
        * @return String containing the desired cron pattern
        * */
        @Override
        public String getScheduled() {
            return scheduled;
        }

        /*
        * @return String containing the desired timezone
        * */
        @Override
        public String getTimeZone() {
            return timezone;
        }

        /* optional method of all services, sets service to be executed asynchronously */
        public ParametersIn withAsynchronousExecution() {
            // This flag is only forwarded to retrievePostStream; it does not choose the thread,
            // which Service.execute decides from the listener type.
            isAsync = true;
            return this;
        }

        /* optional method of all services, sets service to execute at a specific date or re-execute periodically
        @param cronPattern - String containing the desired cron pattern
        * */
        public ParametersIn withScheduleCron(String cronPattern) {
            // Stored as given with no validation; null, the default, is forwarded unchanged to the
            // request helper.
            scheduled = cronPattern;
            return this;
        }

        /* optional method of all services, sets timezone based on region
        @param timezone - String containing the desired timezone
        * */
        public ParametersIn withTimeZone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        /**
         * With these defaults the request is plain, unscheduled and has no timezone unless a with*
         * method is called before execute.
         */
        private boolean isAsync = false;
        private String scheduled = null;
        private String timezone = null;

        /**
         * Constructor
         */
        public ParametersIn() {
        }

        /* Variables definition */
        private String i_extra = null;
        private String i_description = null;
        private String i_key = null;
        private String i_url = null;
        private String i_icon = null;
        private String i_name = null;

        /* Static list of parameters types */
        private static HashMap<String, String> m_hmTypes = null;

        /* Static constructor */
        static {
            // Maps each internal parameter name to its Java type name; keys carry the i_ prefix,
            // unlike the shorter names sent in the request (i_name is sent as name).
            m_hmTypes = new HashMap<String, String>();
            m_hmTypes.put("i_extra", "java.lang.String");
            m_hmTypes.put("i_description", "java.lang.String");
            m_hmTypes.put("i_key", "java.lang.String");
            m_hmTypes.put("i_url", "java.lang.String");
            m_hmTypes.put("i_icon", "java.lang.String");
            m_hmTypes.put("i_name", "java.lang.String");

        } /* end of Static constructor */

        /* Getters */
        public String getExtra() {
            return i_extra;
        }

        public String getDescription() {
            return i_description;
        }

        public String getKey() {
            return i_key;
        }

        public String getUrl() {
            return i_url;
        }

        public String getIcon() {
            return i_icon;
        }

        public String getName() {
            return i_name;
        }

        /* Setters */
        public ParametersIn setExtra(String p_i_extra) {
            i_extra = p_i_extra;
            return this;
        }

        public ParametersIn setDescription(String p_i_description) {
            i_description = p_i_description;
            return this;
        }

        public ParametersIn setKey(String p_i_key) {
            i_key = p_i_key;
            return this;
        }

        public ParametersIn setUrl(String p_i_url) {
            i_url = p_i_url;
            return this;
        }

        public ParametersIn setIcon(String p_i_icon) {
            i_icon = p_i_icon;
            return this;
        }

        public ParametersIn setName(String p_i_name) {
            i_name = p_i_name;
            return this;
        }

        /**
         * Gets a Service through the factory and runs it with this object as input, so threading
         * follows the listener type as in Service.execute.
         */
        public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
            NewInstance.getInstance().execute(auth, this, listener);
        }

        /* Method for returning the type of the requested parameter
         * @param parameter as String : character name of the parameter
         * @return parameter type as String
         */
        @Override
        public String getParameterType(String parameter) {
            // Any name not in the map gives null, e.g. "name" without the prefix yields null while
            // "i_name" yields "java.lang.String".
            String strRes = null;
            if (m_hmTypes != null) {
                strRes = m_hmTypes.get(parameter);
            } /* end of if block */
            return strRes;
        } /* end of getParameterType() method */

        /* List of parameters names
         * @return String array contains the list of the IN parameters names
         */
        @Override
        public String[] getParametersNames() {
            // A new array is built on each call, and its order matches getParametersTypes index by
            // index.
            String[] aStrRes = {
                    "i_extra",
                    "i_description",
                    "i_key",
                    "i_url",
                    "i_icon",
                    "i_name"
            };
            return aStrRes;
        } /* end of gets the IN parameters names list method */


        /* List of parameters types
         * @return String array contains the list of the IN parameters types
         */
        @Override
        public String[] getParametersTypes() {
            String[] aStrRes = {
                    "java.lang.String",
                    "java.lang.String",
                    "java.lang.String",
                    "java.lang.String",
                    "java.lang.String",
                    "java.lang.String"
            };
            return aStrRes;
        } /* end of gets the IN parameters types list method */
    }

    public static class ParametersOut implements IServiceParametersOut {

        /**
         * Holds the parsed reply; execute sets it again when the expired-token retry runs, so the
         * listener sees the latest reply.
         */
        private SimplifiedMessage message = null;

        public SimplifiedMessage getMessage() {
            return message;
        }

        public void setMessage(SimplifiedMessage message) {
            this.message = message;
        }

        /**
         * Gson fills these fields by name from the JSON body, and fields absent there stay null;
         * getResponse, getMessageCode, getMessage and setMessage(String), used in execute, are not
         * declared here and so come from Bean.
         */
        public static class SimplifiedMessage extends Bean {
            private String type = null;
            private Authenticate authenticate = null;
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

    public static class NewInstance {
        public static IService getInstance() {

            IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
            // The implementation class name is set on the shared factory right before create, so
            // create builds this file's Service.
            srvFact.setImplementationClassName(Service.class.getName());
            return srvFact.create();
        }

        public static ParametersIn getInputData() {
            // The cast holds because getParemetersInInstance configures its factory with
            // ParametersIn.
            return (ParametersIn) getInstance().getParemetersInInstance();
        }

        public static class Service implements IService {
            /**
             * Constructor
             */
            public Service() {
            }

            @Override
            public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
                // Exceptions thrown while building or starting the runnable are reported as error
                // "-1"; failures during the request itself are handled inside
                // ConnectionRunnable.execute.
                try {
                    // create runnable to perform connection
                    ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);

                    // check if callback is asynchronous
                    if (listener instanceof AsyncCallbackListener) {
                        // execute connection on new thread and return immediately
                        ExecutorService executor = Executors.newFixedThreadPool(1);
                        // A new one-thread pool per call; shutdown right after submit still lets
                        // the submitted task run, and this method returns without waiting for it.
                        executor.submit(runnable);
                        executor.shutdown();
                    } else {
                        // execute connection on the calling thread
                        runnable.execute();
                    }
                } catch (Exception e) {
                    // onError callback
                    listener.onError(new Error("-1", "Connection error"));
                }
            }

            @Override
            public IServiceParametersIn getParemetersInInstance() {
                // Same pattern as getInstance: the class name is set immediately before create so
                // the factory builds a ParametersIn.
                IServiceParametersInFactory.ServiceParametersInFactory srvFact = IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
                srvFact.setImplementationClassName(ParametersIn.class.getName());
                return srvFact.create();
            }

            @Override
            public IServiceParametersOut getParemetersOutInstance() {
                IServiceParametersOutFactory.ServiceParametersOutFactory srvFact = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                srvFact.setImplementationClassName(ParametersOut.class.getName());
                return srvFact.create();
            }

            /**
             * Non-static inner class that carries the call's inputs, so the same work can run on
             * the caller's thread via execute or on a pool thread via run.
             */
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
                    // Runnable.run cannot throw checked exceptions, so anything escaping execute
                    // is dropped here; execute sends its own handled failures to the listener.
                    try {
                        execute();
                    } catch (Exception e) {
                    }
                } /* end of run() method */

                public void execute() throws Exception {
                    IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                    factOut.setImplementationClassName(ParametersOut.class.getName());
                    // A new result object for each execution; it is the object passed to onSuccess
                    // and onWarning.
                    IServiceParametersOut res = factOut.create();
                    // Declared outside the try so the outer finally can close whichever stream is
                    // current, including the one opened by the retry.
                    InputStream source = null;
                    try {
                        // No slash is inserted before "json", e.g. getURL() "base/" and getApi()
                        // "v1" give "base/json/exec/v1/soa.api.layer.create".
                        String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.layer.create";
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        if (p_mapIn != null) {
                            // The names array only gates this block; the pairs are built from the
                            // getters, which needs p_mapIn to be a ParametersIn, otherwise the
                            // cast throws and the outer catch reports error "-1".
                            String[] aParameterNames = p_mapIn.getParametersNames();
                            if (aParameterNames != null) {
                                // Null fields are left out of the request, and the class-name test
                                // passes for any non-null value since the getters return String;
                                // with only extra and name set, params holds extra then name, in
                                // this order.
                                if (((ParametersIn) p_mapIn).getExtra() != null && ((ParametersIn) p_mapIn).getExtra().getClass().getName().equals("java.lang.String"))
                                    params.add(new BasicNameValuePair("extra", ((ParametersIn) p_mapIn).getExtra().toString()));
                                if (((ParametersIn) p_mapIn).getDescription() != null && ((ParametersIn) p_mapIn).getDescription().getClass().getName().equals("java.lang.String"))
                                    params.add(new BasicNameValuePair("description", ((ParametersIn) p_mapIn).getDescription().toString()));
                                if (((ParametersIn) p_mapIn).getKey() != null && ((ParametersIn) p_mapIn).getKey().getClass().getName().equals("java.lang.String"))
                                    params.add(new BasicNameValuePair("key", ((ParametersIn) p_mapIn).getKey().toString()));
                                if (((ParametersIn) p_mapIn).getUrl() != null && ((ParametersIn) p_mapIn).getUrl().getClass().getName().equals("java.lang.String"))
                                    params.add(new BasicNameValuePair("url", ((ParametersIn) p_mapIn).getUrl().toString()));
                                if (((ParametersIn) p_mapIn).getIcon() != null && ((ParametersIn) p_mapIn).getIcon().getClass().getName().equals("java.lang.String"))
                                    params.add(new BasicNameValuePair("icon", ((ParametersIn) p_mapIn).getIcon().toString()));
                                if (((ParametersIn) p_mapIn).getName() != null && ((ParametersIn) p_mapIn).getName().getClass().getName().equals("java.lang.String"))
                                    params.add(new BasicNameValuePair("name", ((ParametersIn) p_mapIn).getName().toString()));
                            } /* end of if block */
                        } /* end of if block */

                        Gson gson = new Gson();
                        // p_mapIn is used here without a null check, so a null input ends in the
                        // outer catch with error "-1" even though the block above skipped it.
                        source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                        if (source != null) {
                            try {
                                // Reads the whole stream into a string and maps it onto
                                // SimplifiedMessage; a parse failure, or a null result that makes
                                // getResponse throw below, goes to the catch that reports the
                                // generic ERROR message.
                                ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                                ((ParametersOut) res).setMessage(response);

                                // A response value other than ERROR, WARNING or OK calls no
                                // listener method at all.
                                if ("ERROR".equals(response.getResponse())) {
                                    // expired token: log in again with the same user type and retry once
                                    if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
                                        // The retry reads auth.getToken() again after this login;
                                        // a user type outside these four cases skips login, and
                                        // the retry then reads the token without logging in again.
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
                                            // reassigned, since the finally blocks only see the
                                            // current reference.
                                            source.close();
                                        } catch (Exception e) {
                                        }
                                        // The retry uses retrieveGetStream with the same URL,
                                        // flags and params, while the first attempt used
                                        // retrievePostStream.
                                        source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                                        if (source != null) {
                                            try {
                                                response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                                                ((ParametersOut) res).setMessage(response);

                                                if ("ERROR".equals(response.getResponse())) {
                                                    // A second failure, including another "1006", goes
                                                    // straight to onError with the server's code and
                                                    // message.
                                                    listener.onError(new Error(response.getMessageCode(), response.getMessage()));
                                                } else if ("WARNING".equals(response.getResponse())) {
                                                    listener.onWarning(res);
                                                } else if ("OK".equals(response.getResponse())) {
                                                    listener.onSuccess(res);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // Fallback reply: only the message text is set, so
                                                // the Error code is whatever getMessageCode returns
                                                // on a fresh bean.
                                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                                sm.setMessage("ERROR");
                                                ((ParametersOut) res).setMessage(sm);
                                                listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
                                            } finally {
                                                // The stream may be closed again by the enclosing
                                                // finally blocks; close errors are ignored in each
                                                // place.
                                                if (source != null) {
                                                    try {
                                                        source.close();
                                                    } catch (Exception e_f) {
                                                    }
                                                }
                                            }
                                        } else {
                                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                            sm.setMessage("ERROR");
                                            ((ParametersOut) res).setMessage(sm);
                                            listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
                                        }
                                    } else {
                                        // Any other ERROR code, or "1006" without a token, is
                                        // passed on with the server's own code and message.
                                        listener.onError(new Error(response.getMessageCode(), response.getMessage()));
                                    }
                                } else if ("WARNING".equals(response.getResponse())) {
                                    listener.onWarning(res);
                                } else if ("OK".equals(response.getResponse())) {
                                    listener.onSuccess(res);
                                }
                            } catch (Exception e) {
                                // Also reached when a listener callback above throws, so onError
                                // can follow an onSuccess or onWarning that was already delivered.
                                e.printStackTrace();
                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                sm.setMessage("ERROR");
                                ((ParametersOut) res).setMessage(sm);
                                listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
                            } finally {
                                if (source != null) {
                                    try {
                                        source.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else {
                            // A missing stream counts as a failure with the generic ERROR message
                            // rather than the "-1" connection error.
                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            sm.setMessage("ERROR");
                            ((ParametersOut) res).setMessage(sm);
                            listener.onError(new Error(sm.getMessageCode(), sm.getMessage()));
                        }
                    } catch (Exception e) {
                        // Catches failures outside the parse blocks, such as building the URL from
                        // auth, the ParametersIn casts, a null p_mapIn or retrievePostStream
                        // throwing.
                        listener.onError(new Error("-1", "Connection error"));
                    } finally {
                        // Last close of the current stream, covering paths where the inner finally
                        // was not reached, such as an exception before parsing began.
                        if (source != null) {
                            try {
                                source.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

    }
}
