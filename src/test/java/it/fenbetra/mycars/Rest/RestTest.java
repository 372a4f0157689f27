package it.fenbetra.mycars.Rest;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.sun.net.httpserver.HttpServer;

import it.fenbetra.mycars.Activities.Authentication;
import it.fenbetra.mycars.Annotations.RestClient;
import it.fenbetra.mycars.Annotations.RestErrorListener;
import it.fenbetra.mycars.Annotations.VolleySingleton;
import it.fenbetra.mycars.Database.DBAdapterDbLog;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.GCM.RegistrationIntentService;
import it.fenbetra.mycars.Models.DbLog;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.TestDb;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import server.RestServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in and the sync of local changes, against the app's REST server's stand-in (stubs/server/RestServer) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RestTest {
    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The server for the whole class; Remote Config's "rest_server" names it (read as the app starts). */
    @BeforeClass
    public static void startServer() throws Exception {
        server = RestServer.start(0);
        File config = File.createTempFile("remoteconfig", ".properties");
        config.deleteOnExit();
        Files.write(config.toPath(), ("rest_server=http://127.0.0.1:" + server.getAddress().getPort()).getBytes("UTF-8"));
        System.setProperty("firebase.remoteconfig", config.getPath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        System.clearProperty("firebase.remoteconfig");
    }

    @Before
    public void setUp() throws Exception {
        TestDb.resetSingletons();
        // Volley's queue, on the previous test's application, is a singleton too: stopped and dropped.
        Field volley = VolleySingleton.class.getDeclaredField("instance");
        volley.setAccessible(true);
        if (volley.get(null) != null) {
            Field queue = VolleySingleton.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(volley.get(null))).stop();
            volley.set(null, null);
        }
        shadowOf(getMainLooper()).idle(); // MyApplication's Remote Config fetch gets activated
    }

    /** Volley's network threads are real: runs the main looper (its clock too, for the snackbars) until the answer
     *  has been handled (at most 10 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Fills the given fields and presses the button; waits for the screen to close or to show the message (0: none). */
    private boolean submit(Activity auth, int button, int message, Object... idsAndTexts) throws InterruptedException {
        // A message still shown would queue the next one behind the snackbar manager's weak reference, which a
        // garbage collection can drop: the long snackbar's time (2.75 s) and its exit run out first.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) auth.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        auth.findViewById(button).performClick();
        BooleanSupplier shown = () -> message != 0 && shows(auth.getWindow().getDecorView(), app.getString(message));
        waitFor(() -> auth.isFinishing() || shown.getAsBoolean());
        return shown.getAsBoolean();
    }

    private String apiKey() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("api_key", null);
    }

    /** One request through the app's RestClient: the answer, or "HTTP <status>". */
    private String call(int method, String path, String apiKey, JSONObject body) throws InterruptedException {
        String[] answer = new String[1];
        RestClient.getInstance();
        RestClient.request(app, path, method, Collections.singletonMap("api-key", apiKey), body, r -> answer[0] = r,
                new RestErrorListener(app) {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        answer[0] = "HTTP " + (e.networkResponse == null ? 0 : e.networkResponse.statusCode);
                    }
                });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private String signup(String email) throws Exception {
        String answer = call(Request.Method.POST, "/users/signup", null, new JSONObject().put("email", email).put("password", "secret123"));
        return new JSONObject(answer).getString("api_key");
    }

    private Activity authentication() {
        return Robolectric.buildActivity(Authentication.class).setup().get();
    }

    /** Sign up on the signup card, then log in with the same account: the server's key is kept, GCM registration starts. */
    @Test
    public void signupThenLogin() throws Exception {
        Activity auth = authentication();
        auth.findViewById(R.id.login_tvSignup).performClick();
        submit(auth, R.id.signup_button, 0, R.id.signup_inputEmail, "anna@example.com",
                R.id.signup_inputPassword, "secret123", R.id.signup_inputConfirmPassword, "secret123");
        assertTrue(auth.isFinishing());
        String key = apiKey();
        assertNotNull(key);
        Intent service = shadowOf(auth).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Activity again = authentication();
        submit(again, R.id.login_button, 0, R.id.login_inputEmail, "anna@example.com", R.id.login_inputPassword, "secret123");
        assertTrue(again.isFinishing());
        assertEquals(key, apiKey());
    }

    /** Refusals: a wrong password (server, 401); on the signup card a short password and an unmatched confirmation (on
     *  the phone) and a taken e-mail (server, 403). Each shows its message; no key is stored, the form stays usable. */
    @Test
    public void wrongPasswordAndSignupRefusals() throws Exception {
        signup("bruno@example.com");
        Activity auth = authentication();
        assertTrue(submit(auth, R.id.login_button, R.string.wrongCredentials,
                R.id.login_inputEmail, "bruno@example.com", R.id.login_inputPassword, "secret124"));
        assertTrue(auth.findViewById(R.id.login_button).isEnabled());
        auth.findViewById(R.id.login_tvSignup).performClick();
        assertTrue(submit(auth, R.id.signup_button, R.string.passwordMinLength, R.id.signup_inputEmail, "dario@example.com",
                R.id.signup_inputPassword, " abc1234 ", R.id.signup_inputConfirmPassword, " abc1234 "));
        assertTrue(submit(auth, R.id.signup_button, R.string.passwordDoesNotMatch,
                R.id.signup_inputPassword, "secret123", R.id.signup_inputConfirmPassword, "secret124"));
        assertTrue(submit(auth, R.id.signup_button, R.string.accessForbidden,
                R.id.signup_inputEmail, "bruno@example.com", R.id.signup_inputConfirmPassword, "secret123"));
        assertFalse(auth.isFinishing());
        assertNull(apiKey());
    }

    /** Password recovery: a known e-mail gets "check your e-mail" and the form unlocks; an unknown one (401) shows "invalid e-mail". */
    @Test
    public void recoverPassword() throws Exception {
        signup("elena@example.com");
        Activity auth = authentication();
        auth.findViewById(R.id.login_tvRecover).performClick();
        assertTrue(submit(auth, R.id.recover_button, R.string.checkEmail, R.id.recover_inputEmail, "elena@example.com"));
        assertTrue(auth.findViewById(R.id.recover_button).isEnabled());
        assertTrue(submit(auth, R.id.recover_button, R.string.invalidEmail, R.id.recover_inputEmail, "nobody@example.com"));
        assertFalse(auth.isFinishing());
    }

    /** Facebook and Google sign-in: their tokens go to the server, whose key is stored; each account its own key. */
    @Test
    public void facebookAndGoogleSignIn() throws Exception {
        Authentication facebook = (Authentication) authentication();
        facebook.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token"));
        waitFor(facebook::isFinishing);
        assertTrue(facebook.isFinishing());
        String facebookKey = apiKey();
        assertNotNull(facebookKey);

        Activity google = authentication();
        ((ViewGroup) google.findViewById(R.id.login_google)).getChildAt(0).performClick(); // its "sign in with Google" button
        Intent signIn = shadowOf(google).getNextStartedActivityForResult().intent;
        shadowOf(google).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("idToken", "google-token"));
        waitFor(google::isFinishing);
        assertTrue(google.isFinishing());
        assertNotNull(apiKey());
        assertNotEquals(facebookKey, apiKey());
    }

    /** Sync: the oldest unsent log event goes to the server (create, update, delete); its answer replaces the local row. */
    @Test
    public void syncCreateUpdateDelete() throws Exception {
        // another user's row takes the server's first vehicle id
        call(Request.Method.POST, "/vehicles", signup("gino@example.com"), new JSONObject().put("manufacturer", "Lancia"));
        String key = signup("fabio@example.com");
        RestClient.setApiKey(app, key);
        DBAdapterVehicle vehicles = DBAdapterVehicle.getInstance(app);
        DBAdapterDbLog log = DBAdapterDbLog.getInstance(app);
        Long local = vehicles.create(new Vehicle(null, null, "Fiat", "Panda", 1, 1, "AB123CD", null, null, null, null, null, 40f, null, null, null, 0f, null, null, null));

        log.create(new DbLog(null, DbLog.DbLogType.CREATE, "vehicles", local, false, false));
        waitFor(() -> log.getAll().isEmpty());
        assertTrue(log.getAll().isEmpty());
        assertNull(vehicles.get(local));
        Vehicle synced = vehicles.get(2L);
        assertEquals("Panda", synced.getModel());
        assertEquals(40f, synced.getTank1(), 0f);
        assertEquals("Panda", new JSONObject(call(Request.Method.GET, "/vehicles/2", key, null)).getString("model"));

        synced.setModel("Punto");
        vehicles.update(2L, synced);
        log.create(new DbLog(null, DbLog.DbLogType.UPDATE, "vehicles", 2L, false, false));
        waitFor(() -> log.getAll().isEmpty());
        assertEquals("Punto", new JSONObject(call(Request.Method.GET, "/vehicles/2", key, null)).getString("model"));
        assertEquals("Punto", vehicles.get(2L).getModel());

        log.create(new DbLog(null, DbLog.DbLogType.DELETE, "vehicles", 2L, false, false));
        waitFor(() -> log.getAll().isEmpty());
        assertEquals("HTTP 404", call(Request.Method.GET, "/vehicles/2", key, null));
        assertNull(vehicles.get(2L));
    }

    /** A refused sync (unknown key, 401): the message shows, the event stays unsent for the next sync, the row as it was. */
    @Test
    public void syncRefusedKeepsEvent() throws Exception {
        RestClient.setApiKey(app, "no-such-key");
        Long local = DBAdapterVehicle.getInstance(app).create(new Vehicle(null, null, "Fiat", "Uno", 1, 1, "CD456EF", null, null, null, null, null, 40f, null, null, null, 0f, null, null, null));
        DBAdapterDbLog log = DBAdapterDbLog.getInstance(app);
        log.create(new DbLog(null, DbLog.DbLogType.CREATE, "vehicles", local, false, false));
        waitFor(() -> app.getString(R.string.wrongCredentials).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.wrongCredentials), ShadowToast.getTextOfLatestToast());
        assertEquals(1, log.getAll().size());
        assertFalse(log.getAll().get(0).isSent());
        assertEquals("Uno", DBAdapterVehicle.getInstance(app).get(local).getModel());
    }
}
