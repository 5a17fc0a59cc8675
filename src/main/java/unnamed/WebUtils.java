/*
 * Handles web traffic for an API whose requests and responses are encrypted. buildApiUrl merges an
 * action, caller parameters and global defaults into JSON and encrypts it into the query string.
 * fetch downloads a body and decrypts it. Both use static Crypto instances and lock on each
 * because Crypto shares one Cipher. The remaining helpers read JSON values without throwing,
 * logging through TaskQueue and returning null or a default on failure.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.jalvedex.offer.PPYOffers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebUtils
{
    private WebUtils() {}

    /**
     * Returns dValue when config is null, the key is absent, or the value cannot be read as an
     * int; only the last case is logged.
     */
    public static int getJsonInt(JSONObject config, String key, int dValue) {
        int result = dValue;
        if (config != null && config.has( key )) {
            try {
                result = config.getInt(key);
            }
            catch (JSONException e) {
                TaskQueue.logError("Failed to getJsonInt %s", e);
            }
        }
        return result;
    }

	/**
	 * Returns null for a null URL, a non-200 status, or any exception. The finally block closes
	 * the stream and disconnects on every path.
	 */
	public static Bitmap downloadBitmap(URL url) {
        Bitmap bitmap = null;
		if (url != null) {
			HttpURLConnection httpUrlConnection = null;
			InputStream inputStream = null;
			try {
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.connect();
				if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = httpUrlConnection.getInputStream();
					bitmap = BitmapFactory.decodeStream(inputStream);
				} else {
					TaskQueue.logWarning("bitmap error code %d",
							httpUrlConnection.getResponseCode());
				}
			} catch (Exception e) {
				TaskQueue.logWarning("failed to decode bitmap, %s", e);
			} finally {
				Crypto.closeQuietly(inputStream);
				if (httpUrlConnection != null) httpUrlConnection.disconnect();
			}
		}

		return bitmap;
	}


    /**
     * Eight bytes, the salt length that PBEWithMD5AndDES requires.
     */
    private static final byte[] accessSalt = new byte[8];
    private static final byte[] responseSalt = new byte[8];
    private static Crypto accessCipher;
    private static Crypto responseCipher;
    static
    {
        for( int i = 0; i < 8; ++i )
        {
            accessSalt[i] = 0;
            responseSalt[i] = 0;
        }
        // Requests and responses use separate instances, so encrypting a request and decrypting a
        // response lock different objects.
        accessCipher = new Crypto("PASSPHRASE_PLACEHOLDER", accessSalt, 1);
        responseCipher = new Crypto("PASSPHRASE_PLACEHOLDER", responseSalt, 1);
    }

    /**
     * The public entry point always asks for the encrypted form.
     */
    public static String buildApiUrl(String action, Map params)
    {
        return buildApiUrl(action, params, true);
    }

    private static String buildApiUrl(String action, Map params, boolean encrypt)
    {
        // A '?' in the action is rejected because the action is placed into a query string.
        if (action.contains("?"))
        {
            throw new IllegalArgumentException();
        }

        // merge params and default params
        JSONObject p = new JSONObject();
        StringBuilder requestString = new StringBuilder("access?");
        try
        {
            // Keys are put in order: action, then caller params, then defaultParams. Later puts
            // overwrite earlier ones, so a default with the same key wins over a caller value, and
            // a caller "action" key replaces the action argument.
            p.put("action", action);
            if( params != null )
            {
                for( Object o : params.entrySet() )
                {
                    Map.Entry entry = (Map.Entry) o;
                    p.put((String) entry.getKey(), entry.getValue());
                }
            }

            for( Object o : PPYOffers.defaultParams.entrySet() )
            {
                Map.Entry entry = (Map.Entry) o;
                p.put((String) entry.getKey(), entry.getValue());
            }

            final String s = p.toString();

            synchronized( accessCipher )
            {
                // The result looks like access?api_version=0.4&x=..., where x is the Base64
                // ciphertext. Its '+', '/' and '=' must be escaped by urlEncode. If anything
                // throws earlier, only the "access?" prefix is returned.
                requestString.append("api_version=").append("0.4").append("&x=" ).append(urlEncode(accessCipher.encrypt(
                        s)));
            }
        }
        catch (Exception e)
        {
            TaskQueue.logError("web utils internal error, %s", e);
        }

        return requestString.toString();
    }

    /**
     * Reads the body as UTF-8 in 1024-char chunks, then decrypts it under the responseCipher lock.
     * Returns null on a non-200 status or an exception. If decryption fails, Crypto returns the
     * raw body.
     */
    private static String fetchString(URL url, boolean isDecrypt) {
        String result = null;
        InputStreamReader inputStream = null;
        HttpURLConnection httpUrlConnection = null;
		try {
			httpUrlConnection = (HttpURLConnection) url.openConnection();

            httpUrlConnection.connect();
            if( httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK )
            {
				inputStream = new InputStreamReader(httpUrlConnection.getInputStream(), "utf-8");
				char[] buff = new char[1024];
				StringBuilder builder = new StringBuilder();
				int len = 0;
				while ((len = inputStream.read(buff)) != -1) {
					builder.append(buff, 0, len);
				}
				result = builder.toString();

				synchronized (responseCipher) {
					result = responseCipher.decrypt(result);
				}
            }
            else
            {
                TaskQueue.logError("error code %d", httpUrlConnection.getResponseCode());
            }
		} catch (Exception e) {
			TaskQueue.logError("failed to get content from url: %s", e);
		} finally {
			Crypto.closeQuietly(inputStream);
			if (httpUrlConnection != null) httpUrlConnection.disconnect();
		}

        return result;
    }

    /**
     * Uri.encode percent-escapes everything except unreserved characters, so '+' becomes %2B, '/'
     * becomes %2F and '=' becomes %3D.
     */
    public static String urlEncode(String data)
    {
        return Uri.encode(data);
    }

    public static String getJsonString(JSONObject root, String key)
    {
        return getJsonString(root, key, null);
    }

    /**
     * Returns an empty object on a JSONException, so callers can chain the getters below without a
     * null check.
     */
    public static JSONObject parseJson(String content)
    {
        JSONObject answer;
        try {
			answer = new JSONObject(content);
		} catch (JSONException e) {
			answer = new JSONObject();
		}
        return answer;
    }

    /**
     * Returns defaultValue when root is null or the key is absent. A read error is logged and also
     * leaves the default.
     */
    public static String getJsonString(JSONObject root, String key, String defaultValue)
    {
        String answer = defaultValue;
        if (root == null) {
            answer = defaultValue;
        } else {
            try {
                if( root.has( key ) )
                {
                    answer = root.getString( key );
                    if (answer == null) {
                        answer = defaultValue;
                    }
                }
            } catch (JSONException e) {
                TaskQueue.logError("Failed to get JsonString: %s", e);
            }
        }
        return answer;
    }

    /**
     * Returns null when root is null, the key is absent, or the value is not an array; the last
     * case is not logged.
     */
    public static JSONArray getJsonArray(JSONObject root, String key)
    {
        JSONArray a = null;
        if (root == null) {
            a = null;
        } else {
            try {
                if( root.has( key ) )
                {
                    a = root.getJSONArray( key );
                }
            } catch (JSONException e) {
            }
        }
        return a;
    }

    public static JSONObject getJsonObject(JSONObject root, String key)
    {
        JSONObject a = null;
        if (root == null) {
            a = null;
        } else {
            try {
                if( root.has( key ) )
                {
                    a = root.getJSONObject( key );
                }
            } catch (JSONException e) {
                TaskQueue.logError("Failed to getJsonObject %s", e);
            }
        }
        return a;
    }

    /**
     * Returns null for a null array, an out-of-range index, or an element that is not an object.
     */
    public static JSONObject getJsonObjectAt(JSONArray array, int i)
    {
        JSONObject a = null;
        try {
            if (array != null) {
                a = array.getJSONObject(i);
            }
        } catch (JSONException e) {
        }

        return a;
    }

    /**
     * Returns false and shows an alert with the response's "error" text, which can be null,
     * whenever isSuccess fails.
     */
    public static boolean showErrorIfFailed(Activity activity, JSONObject response, String title)
    {
        final boolean result;
        if (!isSuccess(response))
        {
            result = false;
            Dialogs.showAlert(activity, android.R.drawable.ic_dialog_alert, title, getJsonString(response, "error"));
        } else
        {
            result = true;
        }
        return result;
    }

    /**
     * Success depends only on "status" being greater than 0. A missing status, or a null root,
     * reads as 0 and fails. The "error" field is only logged, so {"status":1,"error":"x"} counts
     * as a success with a warning.
     */
    public static boolean isSuccess(JSONObject root)
    {
        final int status = getJsonInt( root, "status", 0 );
        final String error = getJsonString( root, "error" );
        if( error != null )
        {
            TaskQueue.logWarning("failed to get response for query: %s", error);
        }

        return status > 0;
    }

    public static int getJsonInt(JSONObject root, String key)
    {
        return getJsonInt(root, key, -1);
    }

    /**
     * A null path returns base, and a null base parses path as absolute. Otherwise path is
     * resolved relative to base. A malformed URL yields null.
     */
    public static URL resolveUrl(String path, URL base)
    {
        URL url = null;
        try
        {
            if ( path == null) {
                url = base;
            } else if (base == null) {
                url = new URL(path);
            } else {
                url = new URL( base, path );
            }
        } catch (Exception e)
        {
        }
        return url;
    }

    /**
     * Resolves the path against Defaults.baseUrl and returns the decrypted body, or null on
     * failure.
     */
    public static String fetch(String path)
    {
        return fetchString( resolveUrl( path, Defaults.baseUrl ), true );
    }
}
