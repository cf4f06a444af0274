/*
 * Checks how entities and settings become stored or sent text. It covers a price list written to a
 * column and read back, the two JSON forms a synced entity takes for deletion and for update, and
 * a list filter enum turned into text and back. Each test builds the value, converts it, and
 * parses the output again with Gson or with the same helper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * The encoded JSON of stored columns and the field rules of the sync JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonColumnsTest {

    @Test
    public void priceListColumnRoundTripsWithoutLocalFields() {
        Price price = new Price();
        price.name = "Small";
        price.amount = 2.5f;
        price.isSelected = true;

        String column = JsonHelper.toJsonList(Collections.singletonList(price));
        // The encoded column must not hold the name as plain text, yet parseArray still recovers
        // it below.
        assertFalse(column.contains("Small"));

        List<Price> prices = JsonHelper.parseArray(Price[].class, column);
        assertEquals(1, prices.size());
        assertEquals("Small", prices.get(0).name);
        assertEquals(2.5f, prices.get(0).amount, 0f);
        // isSelected is set to true before encoding but comes back false, so it is not part of the
        // stored column.
        assertFalse(prices.get(0).isSelected);
    }

    @Test
    public void deletionJsonKeepsOnlyExcludeMarkedFields() {
        Table table = new Table();
        table.guid = "g-1";
        table.name = "Terrace";
        table.setCreated(TrueTimeHelper.now());
        IDto<Table> dto = EntitySync.toDefaultDto(table);

        JsonObject deleted = new Gson().fromJson(EntitySync.serializeJson(dto, true), JsonObject.class);
        // The deletion form holds exactly two fields, one of them guid, so the name and every
        // other field are left out.
        assertEquals(2, deleted.size());
        assertEquals("g-1", deleted.get("guid").getAsString());

        JsonObject updated = new Gson().fromJson(EntitySync.serializeJson(dto, false), JsonObject.class);
        assertEquals("Terrace", updated.get("name").getAsString());
        // The update form carries the name but leaves out entitySource.
        assertFalse(updated.has("entitySource"));
    }

    @Test
    public void listFilterPassesThroughTextAndBack() {
        String text = SerializationUtils.serialize(SettingsDTO.OrderLocationListFilter.TAKEN);
        assertEquals(SettingsDTO.OrderLocationListFilter.TAKEN, SerializationUtils.deserialize(text));
    }
}
