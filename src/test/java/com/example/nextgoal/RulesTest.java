/*
 * Checks two rules without a screen. Record derives its region, a flag resource name, from the
 * league text given to setRegion. RecordJSONSerializer saves only rows whose power reaches the
 * stored minimum.
 */
package com.example.nextgoal;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.example.Utils.RecordJSONSerializer;
import com.example.model.Record;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the match list and the notifications rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * setRegion is given the full league text, not a region name.
     */
    private static Record record(String id, String score, String power, String league) {
        Record r = new Record();
        r.setId(id);
        r.setScore(score);
        r.setPower(power);
        r.setRegion(league);
        return r;
    }

    @Test
    public void regionIsTheFlagNameOfTheLeaguesCountry() {
        // The country before the first ". " is lower-cased with spaces turned into underscores,
        // e.g. "South Korea" becomes "south_korea". "Macedonia FYR" and "El Salvador" shorten to
        // "macedonia" and "salvador".
        String[][] names = {{"England. Premier League", "england"},
                {"South Korea. K League", "south_korea"}, {"Saudi Arabia. Pro", "saudi_arabia"},
                {"Czech Rep. First", "czech_rep"}, {"Hong Kong. Premier", "hong_kong"},
                {"Macedonia FYR. First", "macedonia"}, {"South Africa. PSL", "south_africa"},
                {"El Salvador. Primera", "salvador"}};
        for (String[] name : names) {
            assertEquals(name[1], record("1", "0:0", "50", name[0]).getRegion());
        }
    }

    @Test
    public void serializerKeepsIdAndScoreOfRowsFromTheMinimumPower() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With a minimum of 60 the bound is inclusive: power 60 is kept, 59 is dropped, and "U/N"
        // is dropped as not a number.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(RecordJSONSerializer.PREF_MIN_POWER, 60).commit();
        // rules.json keeps this test apart from the nextgoal.json file that the match list saves
        // to.
        RecordJSONSerializer serializer = new RecordJSONSerializer(context, "rules.json");
        serializer.saveNotifRecords(Arrays.asList(record("1", "2:1", "60", "A. B"),
                record("2", "0:0", "59", "A. B"), record("3", "0:0", "U/N", "A. B")));
        List<Record> loaded = serializer.loadNotifRecords();
        assertEquals(1, loaded.size());
        assertEquals("1", loaded.get(0).getId());
        assertEquals("2:1", loaded.get(0).getScore());
    }
}
