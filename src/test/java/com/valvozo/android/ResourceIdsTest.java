/*
 * Checks by reflection that each static int field in R's nested classes, except styleable,
 * resolves in the packaged resources to the package, type and entry name that R gives it, and that
 * exactly 188 such fields were checked.
 */
package com.valvozo.android;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /**
     * Every id in the hand-written R resolves, in the packaged resources, to the resource R names.
     */
    @Test
    public void everyRIdResolvesToItsNamedResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // R.styleable is skipped, so its int fields are neither resolved nor counted toward
            // the total.
            if (type == R.styleable.class) {
                continue;
            }
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                    String expected = "com.valvozo.android:" + type.getSimpleName() + "/" + field.getName();
                    assertEquals(expected, resources.getResourceName(field.getInt(null)));
                    checked++;
                }
            }
        }
        // The fixed total makes the test fail when an id is added to or removed from R without
        // this number changing, even if every remaining id resolves.
        assertEquals(188, checked);
    }
}
