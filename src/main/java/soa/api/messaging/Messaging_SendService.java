/*
 * Sends a messaging request to a remote JSON service and reports the outcome to a callback
 * listener. Callers fill a ParametersIn through its chained setters and call its execute, which
 * builds a Service through the service factory. Service wraps the inputs in a ConnectionRunnable
 * and runs it on a fresh single-thread executor when the listener is an AsyncCallbackListener, or
 * on the calling thread otherwise. The runnable turns each non-null input into a form pair, posts
 * the pairs with the token from the authenticate object, and parses the JSON reply with Gson into
 * a ParametersOut.SimplifiedMessage. The reply's response field chooses between onError, onWarning
 * and onSuccess, and error code 1006 triggers a new login and one repeat of the request.
 */
package soa.api.messaging;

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
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.Authenticate;
import soa.api.common.services.Bean;
import soa.api.common.services.Paging;
import soa.api.common.services.ResourceId;

/**
 * Messaging JAVA Service.
 *
 */
public interface Messaging_SendService {

    /**
     * Groups the static entry points that build Service objects through the factories, and the
     * Service class that those entry points name.
     */
    class NewInstance {


        /**
         * Return an instance of ParameterIn to submit to the service.
         *
         * @return ParametersIn
         */

        public static ParametersIn getInputData() {
            // Builds a whole Service only to ask it for an input object; the cast holds because
            // Service.getParemetersInInstance names ParametersIn as the class to create.
            return (ParametersIn) getInstance().getParemetersInInstance();
        }


        /**
         * Return an instance of Service
         *
         * @return IService
         */

        public static IService getInstance() {
            // Service is named as the implementation class before create is called, and create
            // returns the IService built from that name.
            IServiceFactory.ServiceFactory srvFact = IServiceFactory.ServiceFactory.getInstance();
            srvFact.setImplementationClassName(Service.class.getName());
            return srvFact.create();
        }


        /**
         * Service implementation class
         */
        public static class Service implements IService {
            /**
             * Execute the service to GeoQ API
             */
            public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {

                try {

                    // The runnable carries the three arguments and does the same work in both
                    // branches below; only the thread it runs on differs.
                    ConnectionRunnable runnable = new ConnectionRunnable(auth, p_mapIn, listener);

                    // The listener's type decides whether the request runs on another thread, not
                    // the isAsync flag on the inputs; that flag is only handed on to the request
                    // call.
                    if (listener instanceof AsyncCallbackListener) {
                        // A new single-thread pool is made for every call; calling shutdown right
                        // after submit lets the queued task finish and then lets the pool's thread
                        // end, so no pool stays behind.
                        ExecutorService threadcheck = Executors.newFixedThreadPool(1);
                        threadcheck.submit(runnable);
                        threadcheck.shutdown();
                    } else {
                        // Runs on the caller's thread, so any listener callback has happened by
                        // the time execute returns.
                        runnable.execute();
                    }

                } catch (Exception e) {
                    // Reached when building or submitting the runnable fails, or when the
                    // synchronous run throws; the listener gets code -1 and a fixed text, the same
                    // error the runnable reports for its own outer failures.
                    listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                }
            }


            /**
             * Return an instance of ParametersIn to perform the service operation.
             *
             * @return IServiceParametersIn
             */

            public IServiceParametersIn getParemetersInInstance() {
                IServiceParametersInFactory.ServiceParametersInFactory srvFact =
                        IServiceParametersInFactory.ServiceParametersInFactory.getInstance();
                // Names ParametersIn as the class to build, so callers may cast the result to
                // ParametersIn, as getInputData does.
                srvFact.setImplementationClassName(Messaging_SendService.ParametersIn.class.getName());
                return srvFact.create();
            }


            /**
             * Return an instance of ParametersOut to perform the service operation.
             *
             * @return IServiceParametersOut
             */

            public IServiceParametersOut getParemetersOutInstance() {
                IServiceParametersOutFactory.ServiceParametersOutFactory srvFact =
                        IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                // Names ParametersOut; ConnectionRunnable.execute builds its result object through
                // the same factory and class name rather than calling this method.
                srvFact.setImplementationClassName(Messaging_SendService.ParametersOut.class.getName());
                return srvFact.create();
            }


            /**
             * Holds one request's authentication, inputs and listener; run adapts execute to
             * Runnable for the executor, while the synchronous path in Service.execute calls
             * execute directly.
             */
            public class ConnectionRunnable implements Runnable {
                /**
                 * The three fields are set once by the constructor and only read afterwards.
                 */
                private GeoQAuthenticate auth = null;
                private IServiceParametersIn p_mapIn = null;
                private ICallbackListener listener = null;

                public ConnectionRunnable(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener) {
                    this.auth = auth;
                    this.p_mapIn = p_mapIn;
                    this.listener = listener;
                }

                public void run() {
                    // Exceptions that escape execute are dropped here, because a task on the
                    // executor has no caller to receive them; execute reports most failures to the
                    // listener itself.
                    try {
                        execute();
                    } catch (Exception ignored) {
                    }
                }


                /**
                 * Builds the output object, sends the request, maps the reply's response field to
                 * one listener call, and repeats the request once after a new login when the reply
                 * has code 1006 and a token is present.
                 */
                public void execute() throws Exception {

                    IServiceParametersOutFactory.ServiceParametersOutFactory factOut = IServiceParametersOutFactory.ServiceParametersOutFactory.getInstance();
                    factOut.setImplementationClassName(ParametersOut.class.getName());
                    // The result object is made before the request so that both the parsed reply
                    // and the fallback error messages can be stored in it before the listener is
                    // called.
                    IServiceParametersOut res = factOut.create();

                    // Declared outside the try so that the final finally block can close whatever
                    // stream is still open when an exception cuts the work short.
                    InputStream source = null;
                    try {
                        // With a base of B/ and an API value of A the target becomes
                        // B/json/exec/A/soa.api.messaging.send; the base needs its trailing slash,
                        // because nothing is inserted before json.
                        String url = auth.getURL() + "json/exec/" + auth.getApi() + "/soa.api.messaging.send";
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        // Each input maps to one form pair named without its i_ prefix, added in a
                        // fixed order; for example setText with hi gives the pair text=hi.
                        if (p_mapIn != null) {
                            String[] aParameterNames = p_mapIn.getParametersNames();
                            if (aParameterNames != null) {
                                // Each getter returns a String, so the class-name check holds
                                // whenever the value is non-null; in effect only unset inputs are
                                // left out of the request. The casts require p_mapIn to be a
                                // ParametersIn, and any other implementation throws and ends in
                                // the Connection error path.
                                if (((ParametersIn) p_mapIn).getUserId() != null &&
                                        ((ParametersIn) p_mapIn).getUserId().getClass().getName().equals(
                                                "java.lang.String")) {
                                    // Appending an empty string leaves the String value unchanged,
                                    // so the pair carries exactly what the setter received, empty
                                    // strings included.
                                    params.add(new BasicNameValuePair("userId", ((ParametersIn) p_mapIn).getUserId() +
                                            ""));
                                }
                                if (((ParametersIn) p_mapIn).getLayerId() != null &&
                                        ((ParametersIn) p_mapIn).getLayerId().getClass().getName().equals(
                                                "java.lang.String")) {
                                    params.add(new BasicNameValuePair("layerId", ((ParametersIn) p_mapIn).getLayerId() +
                                            ""));
                                }
                                if (((ParametersIn) p_mapIn).getConnected() != null &&
                                        ((ParametersIn) p_mapIn).getConnected().getClass().getName().equals(
                                                "java.lang.String")) {
                                    params.add(new BasicNameValuePair("connected",
                                            ((ParametersIn) p_mapIn).getConnected() + ""));
                                }
                                if (((ParametersIn) p_mapIn).getGroupId() != null &&
                                        ((ParametersIn) p_mapIn).getGroupId().getClass().getName().equals(
                                                "java.lang.String")) {
                                    params.add(new BasicNameValuePair("groupId", ((ParametersIn) p_mapIn).getGroupId() +
                                            ""));
                                }
                                if (((ParametersIn) p_mapIn).getData() != null &&
                                        ((ParametersIn) p_mapIn).getData().getClass().getName().equals(
                                                "java.lang.String")) {
                                    params.add(new BasicNameValuePair("data", ((ParametersIn) p_mapIn).getData() + ""));
                                }
                                if (((ParametersIn) p_mapIn).getExtraEqualsTo() != null &&
                                        ((ParametersIn) p_mapIn).getExtraEqualsTo().getClass().getName().equals(
                                                "java.lang.String")) {
                                    params.add(new BasicNameValuePair("extraEqualsTo",
                                            ((ParametersIn) p_mapIn).getExtraEqualsTo() + ""));
                                }
                                if (((ParametersIn) p_mapIn).getDeviceId() != null &&
                                        ((ParametersIn) p_mapIn).getDeviceId().getClass().getName().equals(
                                                "java.lang.String")) {
                                    params.add(new BasicNameValuePair("deviceId", ((ParametersIn) p_mapIn).getDeviceId() +
                                            ""));
                                }
                                if (((ParametersIn) p_mapIn).getUrl() != null &&
                                        ((ParametersIn) p_mapIn).getUrl().getClass().getName().equals("java.lang.String")) {
                                    params.add(new BasicNameValuePair("url", ((ParametersIn) p_mapIn).getUrl() + ""));
                                }
                                if (((ParametersIn) p_mapIn).getPlaceId() != null &&
                                        ((ParametersIn) p_mapIn).getPlaceId().getClass().getName().equals(
                                                "java.lang.String")) {
                                    params.add(new BasicNameValuePair("placeId",
                                            ((ParametersIn) p_mapIn).getPlaceId() + ""));
                                }
                                if (((ParametersIn) p_mapIn).getText() != null &&
                                        ((ParametersIn) p_mapIn).getText().getClass().getName().equals("java.lang.String")) {
                                    params.add(new BasicNameValuePair("text", ((ParametersIn) p_mapIn).getText() + ""));
                                }
                                if (((ParametersIn) p_mapIn).getTemplate() != null &&
                                        ((ParametersIn) p_mapIn).getTemplate().getClass().getName().equals(
                                                "java.lang.String")) {
                                    params.add(new BasicNameValuePair("template",
                                            ((ParametersIn) p_mapIn).getTemplate() + ""));
                                }
                                if (((ParametersIn) p_mapIn).getPlatform() != null &&
                                        ((ParametersIn) p_mapIn).getPlatform().getClass().getName().equals(
                                                "java.lang.String")) {
                                    params.add(new BasicNameValuePair("platform",
                                            ((ParametersIn) p_mapIn).getPlatform() + ""));
                                }
                            }
                        }
                        // One Gson instance parses both the first reply and the repeated one.
                        Gson gson = new Gson();

                        // Sends the pairs with the current token and the scheduling options taken
                        // from the inputs; a null stream is reported as an error in the else
                        // branch below.
                        source = Utility.getInstance().retrievePostStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(), p_mapIn.getTimeZone(),
                                params);
                        if (source != null) {
                            ParametersOut.SimplifiedMessage response;
                            try {
                                // The reply is read whole into a string and mapped onto
                                // SimplifiedMessage fields by name; if the body parses to null,
                                // the getResponse call that follows throws and the catch below
                                // reports an error.
                                response = gson.fromJson(Utility.getInstance().convertStreamToString(source),
                                        ParametersOut.SimplifiedMessage.class);

                                ((ParametersOut) res).setMessage(response);

                                // The parsed reply is already stored in the result, so warning and
                                // success listeners see it. Only ERROR, WARNING and OK lead to a
                                // callback; any other response value, null included, ends execute
                                // without calling the listener.
                                if ("ERROR".equals(response.getResponse())) {
                                    // Expired token: log in again and retry the request once
                                    if ("1006".equals(response.getMessageCode()) && auth.getToken() != null) {
                                        // The login method matches the user type the authenticate
                                        // object was set up with; a type outside these four skips
                                        // the login but still repeats the request.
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
                                            // The first stream is closed before the variable is
                                            // reassigned, since the finally blocks can only close
                                            // the stream it holds last.
                                            source.close();
                                        } catch (Exception ignored) {
                                        }
                                        // Repeated only once: this reply is checked but never
                                        // leads to another login, whatever its code. The token is
                                        // read again so the call uses whatever auth holds after
                                        // the login.
                                        source = Utility.getInstance().retrieveGetStream(url, auth.getToken(), p_mapIn.isAsync(), p_mapIn.getScheduled(),
                                                p_mapIn.getTimeZone(), params);

                                        if (source != null) {
                                            try {

                                                response = gson.fromJson(Utility.getInstance().convertStreamToString(source),
                                                        ParametersOut.SimplifiedMessage.class);

                                                ((ParametersOut) res).setMessage(response);

                                                // Same mapping as for the first reply, without the
                                                // retry branch; the repeated reply replaces the
                                                // first one in the result.
                                                if ("ERROR".equals(response.getResponse())) {
                                                    listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                                } else if ("WARNING".equals(response.getResponse())) {
                                                    listener.onWarning(res);
                                                } else if ("OK".equals(response.getResponse())) {
                                                    listener.onSuccess(res);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // On a parse or callback failure a fallback message
                                                // with text ERROR replaces the stored reply, and its
                                                // message code, as the new object holds it, goes to
                                                // the listener together with that text.
                                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                                sm.setMessage("ERROR");
                                                ((ParametersOut) res).setMessage(sm);
                                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                            } finally {
                                                // Closes the repeated request's stream; the outer
                                                // finally blocks may close it again, and close
                                                // errors are ignored each time.
                                                if (source != null) {
                                                    try {
                                                        source.close();
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                        } else {
                                            // The repeated request gave no stream, so the same
                                            // fallback error is reported as when the first request
                                            // gives none.
                                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                            sm.setMessage("ERROR");
                                            ((ParametersOut) res).setMessage(sm);
                                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                                        }

                                    } else {
                                        // Any other error code, or a 1006 when auth holds no
                                        // token, goes straight to the listener without a retry.
                                        listener.onError(new com.pelmerex.Error(response.getMessageCode(), response.getMessage()));
                                    }
                                } else if ("WARNING".equals(response.getResponse())) {
                                    listener.onWarning(res);
                                } else if ("OK".equals(response.getResponse())) {
                                    listener.onSuccess(res);
                                }
                            } catch (Exception e) {
                                // Also reached when a listener callback above throws, so onError
                                // can follow another callback for the same request.
                                e.printStackTrace();
                                ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                                sm.setMessage("ERROR");
                                ((ParametersOut) res).setMessage(sm);
                                listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                            } finally {
                                // Closes the first stream, or the repeated one if the retry
                                // reassigned the variable.
                                if (source != null) {
                                    try {
                                        source.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        } else {
                            // No stream came back from the first request; the fallback message
                            // with text ERROR is stored and reported.
                            ParametersOut.SimplifiedMessage sm = new ParametersOut.SimplifiedMessage();
                            sm.setMessage("ERROR");
                            ((ParametersOut) res).setMessage(sm);
                            listener.onError(new com.pelmerex.Error(sm.getMessageCode(), sm.getMessage()));
                        }
                    } catch (Exception e) {
                        // Catches failures outside the parsing blocks, such as building the URL,
                        // casting the inputs or sending the request, and reports them with code
                        // -1.
                        listener.onError(new com.pelmerex.Error("-1", "Connection error"));
                    } finally {
                        // Closes the stream when an exception skipped the inner finally blocks; a
                        // stream already closed there is closed again, and errors are ignored.
                        if (source != null) {
                            try {
                                source.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Service Input Parameters Methods.
     *
     */
    class ParametersIn implements IServiceParametersIn {
        /**
         * Check asynchronous or synchronous execution mode.
         */
        private boolean isAsync = false;
        /**
         * Schedule CRON pattern.
         */
        private String scheduled = null;
        /**
         * Scheduled timezone.
         */
        private String timezone = null;

        /**
         * Parameter i_userId.
         */
        private String i_userId = null;
        /**
         * Parameter i_layerId.
         */
        private String i_layerId = null;
        /**
         * Parameter i_connected.
         */
        private String i_connected = null;
        /**
         * Parameter i_groupId.
         */
        private String i_groupId = null;
        /**
         * Parameter i_data.
         */
        private String i_data = null;
        /**
         * Parameter i_extraEqualsTo.
         */
        private String i_extraEqualsTo = null;
        /**
         * Parameter i_deviceId.
         */
        private String i_deviceId = null;
        /**
         * Parameter i_url.
         */
        private String i_url = null;
        /**
         * Parameter i_placeId.
         */
        private String i_placeId = null;
        /**
         * Parameter i_text.
         */
        private String i_text = null;
        /**
         * Parameter i_template.
         */
        private String i_template = null;
        /**
         * Parameter i_platform.
         */
        private String i_platform = null;

        /**
         * A list of the types for the parameters accepted by the service.
         */
        private static HashMap<String, String> m_hmTypes = null;

        static {
            // Pairs each field name with its Java type name, matching getParametersNames and
            // getParametersTypes; filled once when the class loads and only read afterwards.
            m_hmTypes = new HashMap<String, String>();
            m_hmTypes.put("i_userId", "java.lang.String");
            m_hmTypes.put("i_layerId", "java.lang.String");
            m_hmTypes.put("i_connected", "java.lang.String");
            m_hmTypes.put("i_groupId", "java.lang.String");
            m_hmTypes.put("i_data", "java.lang.String");
            m_hmTypes.put("i_extraEqualsTo", "java.lang.String");
            m_hmTypes.put("i_deviceId", "java.lang.String");
            m_hmTypes.put("i_url", "java.lang.String");
            m_hmTypes.put("i_placeId", "java.lang.String");
            m_hmTypes.put("i_text", "java.lang.String");
            m_hmTypes.put("i_template", "java.lang.String");
            m_hmTypes.put("i_platform", "java.lang.String");
        }


        /**
         * Return the type of the given parameter.
         *
         * @param parameter
         * @return String
         */

        public String getParameterType(String parameter) {
            String strRes = null;
            if (m_hmTypes != null) {
                // Names are looked up with their i_ prefix; any other name, such as text instead
                // of i_text, gives null.
                strRes = m_hmTypes.get(parameter);
            }
            return strRes;
        }


        /**
         * Return the parameter names.
         *
         * @return String[]
         */

        public String[] getParametersNames() {
            // A new array on each call, so a caller that changes it does not affect later calls;
            // the order matches getParametersTypes index for index.
            String[] aStrRes =
                    {"i_userId", "i_layerId", "i_connected", "i_groupId", "i_data", "i_extraEqualsTo", "i_deviceId",
                            "i_url", "i_placeId", "i_text", "i_template", "i_platform"};
            return aStrRes;
        }


        /**
         * Return the parameter types.
         *
         * @return String[]
         */

        public String[] getParametersTypes() {
            // Parallel to getParametersNames: the type at each index belongs to the name at the
            // same index, and all twelve are String.
            String[] aStrRes =
                    {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String",
                            "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String",
                            "java.lang.String", "java.lang.String"};
            return aStrRes;
        }

        /**
         * Set this service to be performed asynchronously.
         *
         * @return ParametersIn
         */
        public ParametersIn withAsynchronousExecution() {
            // Only sets the flag handed to the request call; whether the work runs on another
            // thread is decided by the listener type in Service.execute.
            isAsync = true;
            return this;
        }


        /**
         * Schedule your service with the given pattern.
         *
         * @param cronPattern The CRON pattern.
         * @return ParametersIn
         */
        public ParametersIn withScheduleCron(String cronPattern) {
            // Stored as given without checking the pattern, and passed with every request made
            // from these inputs, the repeated one included.
            scheduled = cronPattern;
            return this;
        }


        /**
         * Set timezone for scheduled service.
         *
         * @param timezone The time zone.
         * @return ParametersIn
         */

        public ParametersIn withTimeZone(String timezone) {
            // Stored as given and passed alongside the schedule pattern with each request.
            this.timezone = timezone;
            return this;
        }


        /**
         * return flag asynchronous or synchronous execution mode.
         */

        public boolean isAsync() {
            // Read by ConnectionRunnable.execute for each request it sends, including the one
            // repeated after a login.
            return isAsync;
        }

        /**
         * return schedule CRON pattern.
         */
        public String getScheduled() {
            return scheduled;
        }

        /**
         * return scheduled timezone.
         */
        public String getTimeZone() {
            return timezone;
        }


        /**
         * Execute the service to GeoQ API
         */

        public void execute(GeoQAuthenticate auth, ICallbackListener listener) {
            // Builds a new Service for each call and hands it this object, so inputs are read when
            // the request runs; under an async listener that happens after execute returns, so
            // later setter calls on this object can change what is sent.
            Messaging_SendService.NewInstance.getInstance().execute(auth, this, listener);
        }


        /**
         * Get parameter i_userId
         *
         * @return String
         */
        public String getUserId() {
            return this.i_userId;
        }

        /**
         * Set parameter i_userId
         *
         * @param p_i_userId the userId
         * @return ParametersIn
         */
        public ParametersIn setUserId(String p_i_userId) {
            // Each setter returns this so calls can be chained; setting null removes the value
            // from the request, since only non-null inputs become form pairs.
            this.i_userId = p_i_userId;
            return this;
        }

        /**
         * Get parameter i_layerId
         *
         * @return String
         */
        public String getLayerId() {
            return this.i_layerId;
        }

        /**
         * Set parameter i_layerId
         *
         * @param p_i_layerId the layerId
         * @return ParametersIn
         */
        public ParametersIn setLayerId(String p_i_layerId) {
            // Sent as the layerId pair; an empty string is still sent, because only null values
            // are skipped.
            this.i_layerId = p_i_layerId;
            return this;
        }

        /**
         * Get parameter i_connected
         *
         * @return String
         */
        public String getConnected() {
            return this.i_connected;
        }

        /**
         * Set parameter i_connected
         *
         * @param p_i_connected the connected
         * @return ParametersIn
         */
        public ParametersIn setConnected(String p_i_connected) {
            this.i_connected = p_i_connected;
            return this;
        }

        /**
         * Get parameter i_groupId
         *
         * @return String
         */
        public String getGroupId() {
            return this.i_groupId;
        }

        /**
         * Set parameter i_groupId
         *
         * @param p_i_groupId the groupId
         * @return ParametersIn
         */
        public ParametersIn setGroupId(String p_i_groupId) {
            // Sent as the groupId pair; the value is not checked here.
            this.i_groupId = p_i_groupId;
            return this;
        }

        /**
         * Get parameter i_data
         *
         * @return String
         */
        public String getData() {
            return this.i_data;
        }

        /**
         * Set parameter i_data
         *
         * @param p_i_data the data
         * @return ParametersIn
         */
        public ParametersIn setData(String p_i_data) {
            // Sent as the data pair, as plain text; nothing here encodes or checks it.
            this.i_data = p_i_data;
            return this;
        }

        /**
         * Get parameter i_extraEqualsTo
         *
         * @return String
         */
        public String getExtraEqualsTo() {
            return this.i_extraEqualsTo;
        }

        /**
         * Set parameter i_extraEqualsTo
         *
         * @param p_i_extraEqualsTo the extraEqualsTo
         * @return ParametersIn
         */
        public ParametersIn setExtraEqualsTo(String p_i_extraEqualsTo) {
            this.i_extraEqualsTo = p_i_extraEqualsTo;
            return this;
        }

        /**
         * Get parameter i_deviceId
         *
         * @return String
         */
        public String getDeviceId() {
            return this.i_deviceId;
        }

        /**
         * Set parameter i_deviceId
         *
         * @param p_i_deviceId the deviceId
         * @return ParametersIn
         */
        public ParametersIn setDeviceId(String p_i_deviceId) {
            this.i_deviceId = p_i_deviceId;
            return this;
        }

        /**
         * Get parameter i_url
         *
         * @return String
         */
        public String getUrl() {
            return this.i_url;
        }

        /**
         * Set parameter i_url
         *
         * @param p_i_url the url
         * @return ParametersIn
         */
        public ParametersIn setUrl(String p_i_url) {
            // Sent as the url pair, apart from the service address that execute builds from the
            // authenticate object.
            this.i_url = p_i_url;
            return this;
        }

        /**
         * Get parameter i_placeId
         *
         * @return String
         */
        public String getPlaceId() {
            return this.i_placeId;
        }

        /**
         * Set parameter i_placeId
         *
         * @param p_i_placeId the placeId
         * @return ParametersIn
         */
        public ParametersIn setPlaceId(String p_i_placeId) {
            this.i_placeId = p_i_placeId;
            return this;
        }

        /**
         * Get parameter i_text
         *
         * @return String
         */
        public String getText() {
            return this.i_text;
        }

        /**
         * Set parameter i_text
         *
         * @param p_i_text the text
         * @return ParametersIn
         */
        public ParametersIn setText(String p_i_text) {
            // Sent as the text pair, in the order fixed by execute, after placeId and before
            // template.
            this.i_text = p_i_text;
            return this;
        }

        /**
         * Get parameter i_template
         *
         * @return String
         */
        public String getTemplate() {
            return this.i_template;
        }

        /**
         * Set parameter i_template
         *
         * @param p_i_template the template
         * @return ParametersIn
         */
        public ParametersIn setTemplate(String p_i_template) {
            this.i_template = p_i_template;
            return this;
        }

        /**
         * Get parameter i_platform
         *
         * @return String
         */
        public String getPlatform() {
            return this.i_platform;
        }

        /**
         * Set parameter i_platform
         *
         * @param p_i_platform the platform
         * @return ParametersIn
         */
        public ParametersIn setPlatform(String p_i_platform) {
            // Sent as the platform pair, the last of the twelve form pairs.
            this.i_platform = p_i_platform;
            return this;
        }

    }

    /**
     * Service Output Parameters Methods.
     *
     */
    class ParametersOut implements IServiceParametersOut {

        /**
         * The response message.
         */
        private SimplifiedMessage message = null;


        /**
         * Holds the last SimplifiedMessage stored by execute: the parsed reply, or a fallback with
         * text ERROR when reading or parsing failed.
         */
        public SimplifiedMessage getMessage() {
            return message;
        }

        /**
         * Called again after a retry, so the repeated request's reply replaces the first one.
         */
        public void setMessage(SimplifiedMessage message) {
            this.message = message;
        }


        /**
         * Gson fills these fields from JSON keys of the same names; Bean supplies the getResponse,
         * getMessageCode and getMessage accessors that execute reads to choose a callback.
         */
        public static class SimplifiedMessage extends Bean {

            /**
             * Each field stays null when the reply has no matching key.
             */
            private String type = null;
            private Authenticate authenticate = null;
            /**
             * Read as a ResourceId object, so a reply whose data key holds another JSON shape
             * fails to parse and is reported through the error fallback.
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

            /**
             * Null unless the reply carries a paging object.
             */
            public Paging getPaging() {
                return paging;
            }

            public void setPaging(Paging paging) {
                this.paging = paging;
            }

        }
    }


}
