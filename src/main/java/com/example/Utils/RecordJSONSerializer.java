/*
 * Saves the records that passed the power filter into a private app file as a JSON array of id and
 * score, and reads them back as Records. GoalService uses the saved list to recognise match scores
 * it has already seen. The preferences are read once, in the constructor.
 */
package com.example.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.example.model.Record;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class RecordJSONSerializer {
    /**
     * Same key strings as the constants in GoalService, so both read the same settings.
     */
    public static final String PREF_ONLY_BETFAIR_CHECK = "onlyBetfairCheck";
    public static final String PREF_MIN_POWER = "values_of_power";

    private Context mContext;
    private String mFilename;
    private SharedPreferences prefs;
    private boolean mCheckBetfair;
    /**
     * A snapshot taken at construction; later changes to the preference are not seen by this
     * instance.
     */
    private int mMinPower;

    public RecordJSONSerializer(Context c, String f){
        mContext = c;
        mFilename = f;
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        mCheckBetfair = prefs.getBoolean(PREF_ONLY_BETFAIR_CHECK, false);
        mMinPower = prefs.getInt(PREF_MIN_POWER, 0);
    }

    public void saveNotifRecords(List<Record> notifRecords) throws JSONException, IOException {
        JSONArray array = new JSONArray();
        for (Record n : notifRecords) {
            String pow = n.getPower();
            // Drops "U/N" and anything below mMinPower; with a minimum of 3, "2" is dropped and
            // "5" is kept. Any other non-numeric power makes Integer.valueOf throw
            // NumberFormatException.
            if (pow.equals("U/N") || Integer.valueOf(pow) < mMinPower) continue;
            array.put(n.notifToJSON());
        }

        Writer writer = null;
        try {
            // MODE_PRIVATE replaces the file, so it only ever holds the latest saved batch.
            OutputStream out = mContext.openFileOutput(mFilename, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            writer.write(array.toString());
        } finally {
            // Closing flushes the writer; without it the JSON could stay buffered and never reach
            // the file.
            if (writer != null)
                writer.close();
        }
    }

    public List<Record> loadNotifRecords() throws IOException, JSONException {
        List<Record> records = new ArrayList<>();
        BufferedReader reader = null;

        try {
            // On the first run the file does not exist; the FileNotFoundException is caught below
            // and an empty list is returned.
            InputStream in = mContext.openFileInput(mFilename);
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder jsonString = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators; that is harmless because newlines in JSON
                // are only whitespace.
                jsonString.append(line);
            }
            // Expects a top-level array; any other JSON value makes the cast throw
            // ClassCastException.
            JSONArray array = (JSONArray) new JSONTokener(jsonString.toString()).nextValue();
            for (int i = 0; i < array.length(); i++) {
                // Only id and score are restored, because notifToJSON writes nothing else.
                records.add(new Record(array.getJSONObject(i)));
            }
        }
        catch (FileNotFoundException e) {
            // нечего делать - мы стартуем с чистого листа
        }
        finally {
            if (reader != null)
                reader.close();
        }

        return records;
    }
}
