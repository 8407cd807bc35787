/*
 * Sends an update for one layer resource to a remote JSON service and reports the parsed reply to
 * a callback listener. Callers fill a ParametersIn, either from NewInstance.getInputData or built
 * directly, then call its execute. That obtains a Service through NewInstance.getInstance and
 * hands the work to ConnectionRunnable. The runnable builds the endpoint and form fields, posts
 * them with the token from the GeoQAuthenticate, parses the JSON into
 * ParametersOut.SimplifiedMessage and calls onSuccess, onWarning or onError. An
 * AsyncCallbackListener moves the work onto a background thread, while any other listener runs it
 * on the calling thread.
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

public interface Layer_UpdateService {

    /**
     * Holds the request values plus the async, cron and time zone options; every setter and
     * with-method returns this, so calls can be chained before execute.
     */
    public class ParametersIn implements IServiceParametersIn {

        /**
         * Read back through isAsync and forwarded to Utility's request call; it does not choose
         * the thread, which depends only on the listener type.
         */
        private boolean isAsync = false;
        private String scheduled = null;
        private String timezone = null;
        private String i_extra = null;
        private String i_description = null;
        private String i_deletePlacesIds = null;
        private String i_addPlacesIds = null;
        private String i_url = null;
        private String i_icon = null;
        private String i_resourceId = null;
        private String i_name = null;
        /**
         * Static, filled once when the class loads and shared by all instances; maps each request
         * parameter name to its Java type name for getParameterType.
         */
        private static HashMap<String, String> m_hmTypes = null;

        static {
            m_hmTypes = new HashMap<String, String>();
            m_hmTypes.put("i_extra", "java.lang.String");
            m_hmTypes.put("i_description", "java.lang.String");
            m_hmTypes.put("i_deletePlacesIds", "java.lang.String");
            m_hmTypes.put("i_addPlacesIds", "java.lang.String");
            m_hmTypes.put("i_url", "java.lang.String");
            m_hmTypes.put("i_icon", "java.lang.String");
            m_hmTypes.put("i_resourceId", "java.lang.String");
            m_hmTypes.put("i_name", "java.lang.String");
        }

        /**
         * Gets a Service on each call and passes this object as its input; results reach the
         * caller only through the listener.
         */
        public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
            NewInstance.getInstance().execute(auth, this, listener);
        }

        /**
         * Looks the name up in the static map, so unknown names, including the option fields
         * scheduled and timezone, give null.
         */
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
            // Names and getParametersTypes are parallel arrays in the same order, so index i of
            // one matches index i of the other; a fresh array is built on each call. Most fields
            // are sent with the i_ prefix dropped, for example i_addPlacesIds goes out as
            // addPlacesIds, while i_resourceId becomes part of the URL path instead.
            String[] aStrRes = new String[]{"i_extra" , "i_description" , "i_deletePlacesIds" , "i_addPlacesIds" , "i_url" , "i_icon" , "i_resourceId" , "i_name"};
            return aStrRes;
        }

        @Override
        public String[] getParametersTypes() {
            String[] aStrRes = new String[]{"java.lang.String" , "java.lang.String" , "java.lang.String" , "java.lang.String" , "java.lang.String" , "java.lang.String" , "java.lang.String" , "java.lang.String"};
            return aStrRes;
        }

        /**
         * Only sets a flag that is sent with the request; pair it with an AsyncCallbackListener if
         * execution should also leave the calling thread.
         */
        public ParametersIn withAsynchronousExecution() {
            this.isAsync = true;
            return this;
        }

        /**
         * Stored as given and forwarded with the request; nothing here checks that the pattern is
         * valid cron syntax.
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

        public String getExtra() {
            return i_extra;
        }

        public ParametersIn setExtra(String p_i_extra) {
            this.i_extra = p_i_extra;
            return this;
        }

        public String getDescription() {
            return i_description;
        }

        public ParametersIn setDescription(String p_i_description) {
            this.i_description = p_i_description;
            return this;
        }

        public String getDeletePlacesIds() {
            return i_deletePlacesIds;
        }

        public ParametersIn setDeletePlacesIds(String p_i_deletePlacesIds) {
            this.i_deletePlacesIds = p_i_deletePlacesIds;
            return this;
        }

        public String getAddPlacesIds() {
            return i_addPlacesIds;
        }

        public ParametersIn setAddPlacesIds(String p_i_addPlacesIds) {
            this.i_addPlacesIds = p_i_addPlacesIds;
            return this;
        }

        public String getUrl() {
            return i_url;
        }

        public ParametersIn setUrl(String p_i_url) {
            this.i_url = p_i_url;
            return this;
        }

        public String getIcon() {
            return i_icon;
        }

        public ParametersIn setIcon(String p_i_icon) {
            this.i_icon = p_i_icon;
            return this;
        }

        public String getResourceId() {
            return i_resourceId;
        }

        public ParametersIn setResourceId(String p_i_resourceId) {
            this.i_resourceId = p_i_resourceId;
            return this;
        }

        public String getName() {
            return i_name;
        }

        public ParametersIn setName(String p_i_name) {
            this.i_name = p_i_name;
            return this;
        }

    }

    /**
     * Wraps the parsed server reply; on local failures the code instead stores a fresh
     * SimplifiedMessage whose message is set to "ERROR".
     */
    public class ParametersOut implements IServiceParametersOut {

        private SimplifiedMessage message = null;

        /**
         * Target type for Gson, which fills these fields from JSON keys of the same names; the
         * response status, message code and message text are read through accessors inherited from
         * Bean.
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

        public SimplifiedMessage getMessage() {
            return message;
        }

        public void setMessage(SimplifiedMessage message) {
            this.message = message;
        }


    }

    /**
     * Entry points that point the factories at this file's Service, ParametersIn and ParametersOut
     * classes.
     */
    public class NewInstance {

        /**
         * The cast holds because getParemetersInInstance sets its factory to ParametersIn's class
         * name before calling create.
         */
        public static ParametersIn getInputData() {
            return (ParametersIn) NewInstance.getInstance().getParemetersInInstance();
        }

        /**
         * The implementation class name is set immediately before create, so the factory builds
         * this file's Service.
         */
        public static IService getInstance() {
            IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
            srvFact.setImplementationClassName(Service.class.getName());
            return srvFact.create();
        }

        public static class Service implements IService {

            /**
             * For synchronous listeners, exceptions from the request are reported here as a -1
             * connection error; with an AsyncCallbackListener this catch only covers building and
             * submitting the task.
             */
            @Override
            public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
                try {
                    ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);

                    // Each async call creates its own single-thread pool; shutdown lets the
                    // submitted task finish but refuses new work, so the thread ends once the
                    // request completes.
                    if (listener instanceof AsyncCallbackListener) {
                        ExecutorService executor = Executors.newFixedThreadPool(1);
                        executor.submit(runnable);
                        executor.shutdown();
                    } else {
                        runnable.execute();
                    }
                } catch (Exception e) {
                    // The fixed code "-1" marks local failures, as opposed to message codes
                    // returned by the server.
                    listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                }
            }

            /**
             * Carries the auth, input and listener to the worker thread; execute can also be
             * called directly for synchronous use.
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

                /**
                 * Exceptions escaping execute on the worker thread are discarded here, so on the
                 * async path the listener hears only what execute itself reports.
                 */
                @Override
                public void run() {
                    try {
                        execute();
                    } catch (Exception e) {
                    }

                }

                /**
                 * The result object is created first so that every later branch can attach a
                 * message to it before calling the listener. The steps are: build the URL and
                 * fields, post, parse, repeat once on code 1006, then dispatch on the status.
                 */
                public void execute() throws Exception {
                    IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                    factOut.setImplementationClassName(ParametersOut.class.getName());
                    IServiceParametersOut res = factOut.create();

                    InputStream source = null;
                    try {
                        // Joined without adding separators, so auth.getURL() must end with a
                        // slash; with api "x" the path becomes the base followed by
                        // json/exec/x/soa.api.layer.update.
                        String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.layer.update";

                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        // With a null p_mapIn no form fields are added. The casts below assume
                        // ParametersIn; any other implementation throws ClassCastException, which
                        // the outer catch reports as a -1 connection error.
                        if (p_mapIn != null) {
                            String[] aParameterNames = p_mapIn.getParametersNames();
                            if (aParameterNames != null) {
                                // The class-name test is always true for a non-null value because
                                // String is final, so each field is in effect sent only when it is
                                // not null; empty strings are still sent.
                                if (((ParametersIn) p_mapIn).getExtra() != null && ((ParametersIn) p_mapIn).getExtra().getClass().getName().equals("java.lang.String")) {
                                    params.add(new BasicNameValuePair("extra", ((ParametersIn) p_mapIn).getExtra().toString()));
                                }
                                if (((ParametersIn) p_mapIn).getDescription() != null && ((ParametersIn) p_mapIn).getDescription().getClass().getName().equals("java.lang.String")) {
                                    params.add(new BasicNameValuePair("description", ((ParametersIn) p_mapIn).getDescription().toString()));
                                }
                                if (((ParametersIn) p_mapIn).getDeletePlacesIds() != null && ((ParametersIn) p_mapIn).getDeletePlacesIds().getClass().getName().equals("java.lang.String")) {
                                    params.add(new BasicNameValuePair("deletePlacesIds", ((ParametersIn) p_mapIn).getDeletePlacesIds().toString()));
                                }
                                if (((ParametersIn) p_mapIn).getAddPlacesIds() != null && ((ParametersIn) p_mapIn).getAddPlacesIds().getClass().getName().equals("java.lang.String")) {
                                    params.add(new BasicNameValuePair("addPlacesIds", ((ParametersIn) p_mapIn).getAddPlacesIds().toString()));
                                }
                                if (((ParametersIn) p_mapIn).getUrl() != null && ((ParametersIn) p_mapIn).getUrl().getClass().getName().equals("java.lang.String")) {
                                    params.add(new BasicNameValuePair("url", ((ParametersIn) p_mapIn).getUrl().toString()));
                                }
                                if (((ParametersIn) p_mapIn).getIcon() != null && ((ParametersIn) p_mapIn).getIcon().getClass().getName().equals("java.lang.String")) {
                                    params.add(new BasicNameValuePair("icon", ((ParametersIn) p_mapIn).getIcon().toString()));
                                }
                                // The resource id is not a form field but an extra path segment,
                                // appended as is; for id 42 the URL ends in
                                // soa.api.layer.update/42.
                                if (((ParametersIn) p_mapIn).getResourceId() != null) {
                                    url = url + "/" + ((ParametersIn) p_mapIn).getResourceId().toString();
                                }
                                if (((ParametersIn) p_mapIn).getName() != null && ((ParametersIn) p_mapIn).getName().getClass().getName().equals("java.lang.String")) {
                                    params.add(new BasicNameValuePair("name", ((ParametersIn) p_mapIn).getName().toString()));
                                }
                            }
                        }

                        Gson gson = new Gson();

                        // Posts the collected fields with the caller's token and scheduling
                        // options; a null stream is handled below as a failure.
                        source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                        if (source != null) {
                            try {
                                // Reads the whole body into a string before parsing; if Gson
                                // returns null for an empty body, the status check throws and the
                                // catch below reports an error.
                                ParametersOut.SimplifiedMessage response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                                ((ParametersOut) res).setMessage(response);
                                // A status other than ERROR, WARNING or OK matches no branch, so
                                // the message is stored but no listener method is called.
                                if ("ERROR".equals(response.getResponse())) {
                                    // Code 1006: log in again with the same user type and retry once
                                    if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
                                        // A user type matching none of these cases performs no
                                        // login, but the request is still repeated below.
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

                                        // The first stream is closed before the variable is
                                        // reassigned, because the finally blocks close only
                                        // whichever stream source refers to last.
                                        try {
                                            source.close();
                                        } catch (Exception e) {
                                        }
                                        // The repeat uses retrieveGetStream with the same URL,
                                        // options and fields, and reads auth.getToken() again
                                        // after the login above. Its reply is handled once, with
                                        // no further retry even if it fails again.
                                        source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(), params);
                                        if (source != null) {
                                            try {
                                                response = gson.fromJson(Utility.getInstance().convertStreamToString(source), ParametersOut.SimplifiedMessage.class);
                                                ((ParametersOut) res).setMessage(response);
                                                // Same dispatch as for the first reply, but an ERROR
                                                // here goes straight to onError whatever its message
                                                // code.
                                                if ("ERROR".equals(response.getResponse())) {
                                                    listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                                } else if ("WARNING".equals(response.getResponse())) {
                                                    listener.onWarning(res);
                                                } else if ("OK".equals(response.getResponse())) {
                                                    listener.onSuccess(res);
                                                }

                                            } catch (Exception e) {
                                                // An exception thrown by a listener callback inside
                                                // this try also lands here, so that listener may
                                                // then receive onError as well.
                                                e.printStackTrace();
                                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                                sm.setMessage("ERROR");
                                                ((ParametersOut) res).setMessage(sm);
                                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                            } finally {
                                                if (source != null) {
                                                    try {
                                                        source.close();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        } else {
                                            // A null stream on the repeat is reported the same way
                                            // as a null first stream.
                                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                            sm.setMessage("ERROR");
                                            ((ParametersOut) res).setMessage(sm);
                                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                        }
                                    } else {
                                        // An error with any code other than 1006, or any error
                                        // when the auth had no token, goes straight to the
                                        // listener.
                                        listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                    }
                                } else if ("WARNING".equals(response.getResponse())) {
                                    listener.onWarning(res);
                                } else if ("OK".equals(response.getResponse())) {
                                    listener.onSuccess(res);
                                }

                            } catch (Exception e) {
                                // Covers parse failures, a null parse result and exceptions from
                                // the listener's own callbacks, so a listener that throws from
                                // onSuccess then also receives onError.
                                e.printStackTrace();
                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                sm.setMessage("ERROR");
                                ((ParametersOut) res).setMessage(sm);
                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                            } finally {
                                if (source != null) {
                                    try {
                                        source.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else {
                            // With no stream there is no reply to parse, so a local message set to
                            // "ERROR" is stored and reported.
                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            sm.setMessage("ERROR");
                            ((ParametersOut) res).setMessage(sm);
                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                        }
                    } catch (Exception e) {
                        // Catches failures outside the parsing block, such as the casts, URL
                        // building and the post itself, and reports them with the fixed -1 code.
                        listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                    } finally {
                        // The stream may already have been closed by an inner finally; any
                        // exception from closing it again is swallowed.
                        if (source != null) {
                            try {
                                source.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            @Override
            public IServiceParametersIn getParemetersInInstance() {
                // Uses the same set-then-create order as getInstance, so the created object is a
                // ParametersIn that getInputData can cast.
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

        }

    }

}
