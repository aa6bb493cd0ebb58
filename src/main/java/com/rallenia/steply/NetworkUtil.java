/*
 * Talks to the photo server's JSON API under serverUrl + "/api/1" and keeps the login locally.
 * Almost every call goes through request, which sends the app key header, an optional Basic
 * credential and an optional form body. It sets the Response's error for any status of 300 or more
 * and for any I/O failure; get adds the kept credential when someone is signed in. Login and
 * register keep username, password and user JSON only after a successful answer, and upload uses a
 * multipart client so it can report progress by broadcast.
 */
package com.rallenia.steply;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.rallenia.steply.model.SteplyPhoto;
import com.rallenia.steply.model.SteplyUser;
import com.rallenia.steply.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the native client to the photo-sharing server (base URL: Steply's server setting).
 * The login is kept in SharedPreferences "SteplyPref": username, password and the user's JSON.
 * Calls that change something return null on success and the message to show otherwise.
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    public static final String PREF = "SteplyPref";
    public static final String UPLOAD_PROGRESS_UPDATE = "com.rallenia.steply.UPLOAD_PROGRESS_UPDATE";
    private static final String[] SHARE_NAMES = {"facebook", "twitter", "tumblr", "weibo", "flickr", "posterous"};

    /* The answer of one call: status, body, and the server's message when refused */
    static class Response {
        int status;
        String body;
        String error;
    }

    public static boolean isLoggedIn(Context ctx) {
        // Signed in means a stored username that is not empty; the password and the user JSON are
        // not checked.
        return !prefs(ctx).getString("username", "").equals("");
    }

    public static String getCredential(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Rebuilds the Basic value from the stored pair on each call; nothing encoded is stored.
        return credential(p.getString("username", ""), p.getString("password", ""));
    }

    /** Signs in: the server checks the password; on success the login and the user are kept. */
    public static String login(String username, String password, Context ctx) {
        // The credential comes from the given pair, not the stored one, so a wrong password leaves
        // the kept login untouched.
        Response r = request("GET", "/account/verify_credentials.json", null, credential(username, password), ctx);
        if (r.error == null)
            keepLogin(ctx, username, password, r.body);
        return r.error;
    }

    /** Registers and, on success, signs the new user in. */
    public static String register(String username, String email, String password, Context ctx) {
        // Sent without a credential; each field is URL-encoded so that characters such as & or =
        // in a password do not break the form.
        String form = "username=" + enc(username) + "&email=" + enc(email) + "&password=" + enc(password);
        Response r = request("POST", "/account/register.json", form, null, ctx);
        if (r.error == null)
            keepLogin(ctx, username, password, r.body);
        return r.error;
    }

    /** Reloads the signed-in user (with the linked services) into the kept login. */
    public static String getUserProfile(Context ctx) {
        Response r = request("GET", "/account/verify_credentials.json", null, getCredential(ctx), ctx);
        if (r.error == null)
            prefs(ctx).edit().putString("user", r.body).commit();
        return r.error;
    }

    /** The user of that name, or an empty object when it can't be had. */
    public static JSONObject getProfile(String username, Context ctx) {
        Response r = get("/users/" + enc(username) + ".json", ctx);
        try {
            // A refusal, an I/O failure and a body that does not parse all end in an empty
            // JSONObject, so callers cannot tell these cases apart.
            if (r.error == null)
                return new JSONObject(r.body);
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
        return new JSONObject();
    }

    public static String listUploadedPhotos(String username, Context ctx, String max_pid, int count) {
        // Returns the raw body, which is null after an I/O failure and the server's error JSON
        // after a refusal; parsePhotoList turns anything that is not an array into an empty list.
        return get(page("/users/" + enc(username) + "/photos.json", max_pid, count), ctx).body;
    }

    public static String listLikedPhotos(String username, Context ctx, String max_pid, int count) {
        return get(page("/users/" + enc(username) + "/likes.json", max_pid, count), ctx).body;
    }

    public static String listFeaturedPhotos(Context ctx, String max_pid, int count) {
        return get(page("/photos/featured.json", max_pid, count), ctx).body;
    }

    public static String listLikedUsersOfPhoto(Context ctx, String pid) {
        return get("/photos/" + enc(pid) + "/likes.json", ctx).body;
    }

    public static String likePhoto(String pid, Context ctx) {
        // The empty form makes this a POST with a body of zero length.
        return request("POST", "/photos/" + enc(pid) + "/like.json", "", getCredential(ctx), ctx).error;
    }

    public static String unlikePhoto(String pid, Context ctx) {
        return request("POST", "/photos/" + enc(pid) + "/unlike.json", "", getCredential(ctx), ctx).error;
    }

    /** An empty list when json is null or not a JSON array. */
    public static List<SteplyPhoto> parsePhotoList(String json) {
        List<SteplyPhoto> list = new ArrayList<SteplyPhoto>();
        JSONArray a = array(json);
        // Elements that are not JSON objects are skipped, so the list can be shorter than the
        // array.
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null)
                list.add(new SteplyPhoto(o));
        }
        return list;
    }

    public static List<SteplyUser> parseUserList(String json, boolean largeThumb, int thumbSize) {
        List<SteplyUser> list = new ArrayList<SteplyUser>();
        JSONArray a = array(json);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null)
                list.add(new SteplyUser(o, largeThumb, thumbSize));
        }
        return list;
    }

    /**
     * Posts the photo with its description and share flags (bits of Constant.SHARE_MASKS),
     * broadcasting UPLOAD_PROGRESS_UPDATE with "percent" (0..100) as the body goes out.
     */
    public static String upload(String fileUri, String description, String credential, int additionShare,
            final Context ctx) {
        try {
            // Only the path of the parsed URI is used, so a file URI and a plain path both name
            // the local file.
            File file = new File(Uri.parse(fileUri).getPath());
            MultipartRequest mr = new MultipartRequest("/photos/upload", MultipartRequest.POST);
            mr.addPart("description", new StringBody(description == null ? "" : description, "text/plain",
                    Charset.forName("UTF-8")));
            mr.addPart("image", new FileBody(file, "image/jpeg"));
            // Bit i of additionShare adds share_to_ plus name i: 5 (1 | 4) adds share_to_facebook
            // and share_to_tumblr.
            for (int i = 0; i < SHARE_NAMES.length; i++) {
                if ((additionShare & Constant.SHARE_MASKS[i]) != 0)
                    mr.addPart("share_to_" + SHARE_NAMES[i], new StringBody("1"));
            }
            // The total size is read once before sending and is the divisor for every percentage.
            final long total = mr.getEntity().getContentLength();
            mr.setProgressListener(new MultipartRequest.CustomMultipartEntity.ProgressListener() {
                // Starting at -5 puts the first 0 % call in a different 5 % step (-1 against 0),
                // so 0 is broadcast.
                int last = -5;

                public void transferred(long num) {
                    // Max with 1 avoids dividing by zero. Example: 3,400 of 10,000 bytes gives 34,
                    // step 6, which is broadcast only if the last broadcast step was not 6.
                    int percent = (int) (num * 100 / Math.max(total, 1));
                    if (percent / 5 != last / 5) { // every 5 %, and 100 at the end
                        last = percent;
                        ctx.sendBroadcast(new Intent(UPLOAD_PROGRESS_UPDATE).putExtra("percent", percent));
                    }
                }
            });
            HttpPost post = new HttpPost(Steply.getInstance().getServerUrl() + "/api/1/photos/upload.json");
            post.setEntity(mr.getEntity());
            post.addHeader("X-Steply-App-Key", Steply.getInstance().getAppKey());
            post.addHeader("Authorization", "Basic " + credential);
            HttpResponse resp = new DefaultHttpClient().execute(post);
            String body = EntityUtils.toString(resp.getEntity());
            // Any status of 300 or more takes its message from the body's "error" field, or the
            // cannot-connect text when that field is missing.
            return resp.getStatusLine().getStatusCode() < 300 ? null : error(body, ctx);
        } catch (IOException e) {
            Log.w(TAG, e);
            return ctx.getString(R.string.steply_cannot_connect_to_server);
        }
    }

    /* Helpers */

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static void keepLogin(Context ctx, String username, String password, String userJson) {
        prefs(ctx).edit().putString("username", username).putString("password", password)
                .putString("user", userJson).commit();
    }

    private static String credential(String username, String password) {
        // Base64 of "user:password" without line breaks, the form HTTP Basic expects; getBytes
        // uses the platform's default charset.
        return Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    private static String enc(String s) {
        try {
            // Null becomes an empty parameter; the catch is there because encode declares
            // UnsupportedEncodingException, which is an IOException.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static String page(String path, String max_pid, int count) {
        // Example: ("/photos/featured.json", "42", 20) gives
        // "/photos/featured.json?count=20&max_pid=42"; a null max_pid leaves that parameter out.
        return path + "?count=" + count + (max_pid == null ? "" : "&max_pid=" + enc(max_pid));
    }

    private static JSONArray array(String json) {
        try {
            return json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String error(String body, Context ctx) {
        try {
            // Catches everything, so a null body, a body that is not JSON and one without "error"
            // all map to the generic message.
            return new JSONObject(body).getString("error");
        } catch (Exception e) {
            return ctx.getString(R.string.steply_cannot_connect_to_server);
        }
    }

    /* GET as the signed-in user when there is one */
    private static Response get(String path, Context ctx) {
        // Sends no Authorization header when no username is stored.
        return request("GET", path, null, isLoggedIn(ctx) ? getCredential(ctx) : null, ctx);
    }

    static Response request(String method, String path, String form, String credential, Context ctx) {
        Response r = new Response();
        try {
            URL url = new URL(Steply.getInstance().getServerUrl() + "/api/1" + path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Steply-App-Key", Steply.getInstance().getAppKey());
            if (credential != null)
                c.setRequestProperty("Authorization", "Basic " + credential);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            r.status = c.getResponseCode();
            // Statuses of 400 and up are read from the error stream, since getInputStream throws
            // for them; 3xx bodies come from the normal stream.
            InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // A null error stream leaves the body empty, which error() then turns into the generic
            // message.
            for (int n; in != null && (n = in.read(b)) > 0;)
                buf.write(b, 0, n);
            r.body = buf.toString("UTF-8");
            c.disconnect();
            // Redirect statuses count as refusals here as well.
            if (r.status >= 300)
                r.error = error(r.body, ctx);
        } catch (IOException e) {
            Log.w(TAG, e);
            // Any I/O failure, a malformed server URL included, gives the cannot-connect message
            // with status 0.
            r.error = ctx.getString(R.string.steply_cannot_connect_to_server);
        }
        return r;
    }
}
