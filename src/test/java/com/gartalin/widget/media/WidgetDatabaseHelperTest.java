/*
 * Tests that the widget database keeps at most one entry per widget id. A second setWidget for the
 * same id replaces the first, and lookups must match both the id and the kind. deleteEntry removes
 * only the given widget's entry.
 */
package com.gartalin.widget.media;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetDatabaseHelperTest {
    @Test
    public void storesOneEntryPerWidget() {
        WidgetDatabaseHelper h = new WidgetDatabaseHelper(RuntimeEnvironment.getApplication());
        h.setWidget(7, 1, "/v/1/folder'x", 2);
        h.setWidget(7, 2, "1", 2); // replaces
        // Widget 8 must survive the deletion of widget 7 below.
        h.setWidget(8, 1, "/v/1/other", 2);
        WidgetDatabaseHelper.Entry e = h.getEntry(7, 2);
        assertEquals(2, e.type);
        assertEquals("1", e.value);
        assertNull(h.getEntry(9, 2));
        // Widget 7 has an entry, but under kind 2, so asking for kind 1 gives null.
        assertNull(h.getEntry(7, 1)); // other kind
        h.deleteEntry(7);
        assertNull(h.getEntry(7, 2));
        assertEquals("/v/1/other", h.getEntry(8, 2).value);
        h.close();
    }
}
