/*
 * Checks the fixed provider tables in Providers and the way date formats are chosen for each
 * provider. The first test fixes the provider count, the order of the ids, the key maps built from
 * them and a sample entry. It also checks that the key map cannot be changed. The second test
 * parses one moment in two ways: with espn's own pattern, read in US/Eastern, and with the shared
 * Default format, which reads an explicit offset.
 */
package com.zentania.newsflash;

import com.zentania.newsflash.common.datasets.ProviderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    @Test
    public void fixedProvidersAreListedAndKeyedByTheirIds() {
        // 20 fixed providers, in list order from nbc at index 0 to quartz at index 19.
        assertEquals(20, Providers.providerIds.size());
        assertEquals("nbc", Providers.providerIds.get(0));
        assertEquals("quartz", Providers.providerIds.get(19));
        // Every listed provider is flagged and has no key suffix, so each key is its id.
        assertEquals(20, Providers.providerKeys.size());
        assertEquals(20, Providers.providersByKey.size());
        for (String id : Providers.providerIds) {
            assertEquals(id, Providers.providerKeys.get(id));
            assertEquals(id, Providers.providersByKey.get(id).id);
        }
        ProviderData espn = Providers.providersByKey.get("espn");
        assertEquals("ESPN", espn.getProviderName());
        assertEquals("Sport", espn.categoryName);
        // providerKeys is read-only; a put throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> Providers.providerKeys.put("x", "x"));
    }

    @Test
    public void dateFormatIsTheProvidersPatternElseDefault() throws Exception {
        Providers providers = new Providers();
        // 10:00 in US/Eastern and 17:00 at +0200 both land on this same instant.
        long utc15h = 1420470000000L; // 2015-01-05 15:00 UTC
        SimpleDateFormat espn = providers.getDateFormat("espn", null);
        assertEquals("EEE, dd MMM yyyy HH:mm:ss", espn.toPattern());
        // The pattern has no zone: espn times are read in US/Eastern (UTC-5 in January).
        assertEquals(utc15h, espn.parse("Mon, 05 Jan 2015 10:00:00").getTime());

        SimpleDateFormat other = providers.getDateFormat("nbc", null);
        // A provider without a pattern of its own gets the very same shared instance stored under
        // "Default", not a copy.
        assertSame(providers.getDateFormatsMap().get("Default"), other);
        assertEquals(utc15h, other.parse("Mon, 05 Jan 2015 17:00:00 +0200").getTime());
    }
}
