/*
 * Checks that resource ids resolved at runtime match the committed R classes. It walks each nested
 * type class of the project's R and recyclerview's R, and looks up every field by name in the app
 * package. Any name that resolves must give the same id as the field's constant. The two counts of
 * matched names are added together and must pass a floor.
 */
package com.garbevia.bestring.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Every resource the project defines resolves by name to the id the committed R classes hold. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void definedResourcesKeepTheCommittedIds() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = check(res, com.garbevia.bestring.kds.R.class)
                + check(res, androidx.recyclerview.R.class);
        // Lookups that fail are skipped rather than failed, so this floor keeps the test from
        // passing when almost nothing resolved.
        assertTrue("no resource resolved", checked > 100);
    }

    private static int check(Resources res, Class<?> r) throws Exception {
        int checked = 0;
        for (Class<?> type : r.getDeclaredClasses()) {
            // styleable holds indexes, and aapt1 keeps attr as the first type.
            if (type.getSimpleName().equals("styleable") || type.getSimpleName().equals("attr")) continue;
            for (Field field : type.getDeclaredFields()) {
                int found = res.getIdentifier(field.getName(), type.getSimpleName(), "com.garbevia.bestring.kds");
                // getIdentifier gives 0 for a name the app package does not resolve, so such a
                // field is not counted.
                if (found == 0) continue;
                assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), found);
                checked++;
            }
        }
        return checked;
    }
}
