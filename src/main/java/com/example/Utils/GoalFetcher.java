/*
 * Checks a user's login and password against the event server and fetches the current list of
 * matches from it. Both public entry points, checkAuth and fetchItems, make their own full request
 * through getUrl and then getGoals, so no connection is shared between calls. The encoded
 * credentials are built once in the constructor and sent as the POST body every time. A response
 * body of exactly "#" means authorization failed; any other body is treated as XML whose MATCH
 * elements become Record objects.
 */
package com.example.Utils;

import android.net.Uri;
import android.util.Log;

import com.example.model.Record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// Получает xml с сервера событий
public class GoalFetcher {
    public static final String TAG = "GoalFetcher";
    private static final String URL = "http://scores.example/nextgoal/live.php";

    /**
     * Positional placeholders: login fills %1$s and password fills %2$s, so login "a b" and
     * password "x&y" become "login=a%20b&password=x%26y".
     */
    private static final String PARAM = "login=%1$s&password=%2$s";
    /**
     * Built once per instance and sent unchanged with every request, so new credentials need a new
     * GoalFetcher.
     */
    private String mParamAuth;

    /**
     * Variables authorization
     */
    public static final String CONN_ERROR = "connError";
    public static final String AUTH_ERROR = "authError";
    public static final String AUTH_COMPLETE = "authComplete";
    /**
     * Overwritten with the request body on each getGoals call.
     */
    byte[] data = null;


    public GoalFetcher(String login, String password) {
        // Encoding each value keeps a '&' or '=' inside a login or password from splitting the
        // body into extra parameters.
        mParamAuth = String.format(PARAM, Uri.encode(login), Uri.encode(password));
    }


    // Метод формирует запрос и возвращает необработанные байты
    public byte[] getGoals(String urlSpec) throws IOException {
        URL url = new URL(urlSpec);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Both timeouts are in milliseconds (10 s to read, 15 s to connect); running past either
        // throws an IOException subclass out of this method.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");

        // Параметры заголовка
        conn.setRequestProperty("Content-Length", "" + Integer.toString(mParamAuth.getBytes().length));

        // Параметры метода Post отпраляем в виде потока байтов
        data = mParamAuth.getBytes("UTF-8");

        conn.setDoInput(true);
        conn.setDoOutput(true);
        // The body must be fully written before getInputStream, which sends the request and waits
        // for the response.
        conn.getOutputStream().write(data);

        conn.connect();

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // HttpURLConnection throws an IOException from getInputStream for error statuses (400
            // and up), so the check below only catches other non-200 codes.
            InputStream stream = conn.getInputStream();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Null means "not 200"; getUrl turns it into an IOException.
                return null;
            }
            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            // Copies 1024-byte chunks until read returns -1 at end of stream.
            while ((bytesRead = stream.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.close();
            return out.toByteArray();
        } finally {
            // Runs on every path, including the early null return and exceptions thrown while
            // reading.
            conn.disconnect();
        }
    }

    // Преобразует массив байтов в строку String
    String getUrl(String urlSpec) throws IOException {
        byte[] goals = getGoals(urlSpec);
        // Callers therefore only ever see text or an IOException, never null.
        if (goals == null) throw new IOException("Response code is not " + HttpURLConnection.HTTP_OK);
        // Decodes with the platform default charset.
        return new String(goals);
    }


    // Метод проверки наличия интернета и авторизации
    public String checkAuth() {
        // Returns AUTH_ERROR for a "#" body and AUTH_COMPLETE for any other body. A network
        // failure, timeout or non-200 status lands in the empty catch and leaves xmlString null,
        // which AuthorizationFragment shows as a connection error.
        String xmlString = null;
        try {
            xmlString = getUrl(URL);
            if (xmlString.equals("#")) {
                xmlString = AUTH_ERROR;
            } else if (xmlString == null) {
              xmlString = CONN_ERROR;
            } else {
                xmlString = AUTH_COMPLETE;
            }
        }
        catch (IOException ioe) {

        }

        return xmlString;
    }


    // Парсер xml полученного с сервера событий
    public ArrayList<Record> fetchItems() {
        // Starts empty, so a fetch failure returns an empty list and a parse failure returns
        // whatever was added before the error.
        ArrayList<Record> items = new ArrayList<>();

        try {
            String xmlString = getUrl(URL);
            // Если нет авторизации вернем нулл
            if (xmlString.equals("#")) {
                // Null, rather than an empty list, lets GoalService tell "not authorized" apart
                // from "no matches".
                items = null;
            } else {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(xmlString));
                // With namespaces off, tag names are matched exactly as written, e.g. "MATCH".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parseItems(items, parser);
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch items", ioe);
        } catch (XmlPullParserException xppe) {
            Log.e(TAG, "Failed to parse items", xppe);
        }

        return items;
    }


    // Читаем xml
    void parseItems(ArrayList<Record> items, XmlPullParser parser)
            throws XmlPullParserException, IOException {

        // Walks every parser event to the end of the document. Each MATCH start tag becomes one
        // Record built only from that tag's attributes; child content and other tags are skipped.
        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("MATCH")) {
                Record item = new Record();
                // Unknown attribute names fall through to default, and attributes that are absent
                // leave their field null.
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String name = parser.getAttributeName(i);
                    switch (name) {
                        case "ID" :
                            item.setId(parser.getAttributeValue(i));
                            break;
                        case "MINUTA" :
                            item.setTime(parser.getAttributeValue(i));
                            break;
                        case "HOME" : {
                            item.setHome(parser.getAttributeValue(i));
                            break;
                        }
                        case "AWAY" : {
                            item.setAway(parser.getAttributeValue(i));
                            break;
                        }
                        case "SCORE" : {
                            item.setScore(parser.getAttributeValue(i));
                            break;
                        }
                        case "HT" : {
                            item.setHT(parser.getAttributeValue(i));
                            break;
                        }
                        case "POWER" : {
                            item.setPower(parser.getAttributeValue(i));
                            break;
                        }
                        case "BETFAIR" : {
                            item.setBetfair(parser.getAttributeValue(i));
                            break;
                        }
                        case "LEAGUE" : {
                            // LEAGUE is reduced by setRegion, which needs a '.' in the value.
                            item.setRegion(parser.getAttributeValue(i));
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Matches are added in document order; repeated IDs are not merged.
                items.add(item);
            }
            eventType = parser.next();
        }
    }
}
