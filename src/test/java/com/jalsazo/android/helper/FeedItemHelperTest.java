/*
 * Checks how FeedItemHelper reads short and long key JSON, including date parsing, and how it
 * builds map and calendar intents.
 */
package com.jalsazo.android.helper;

import static org.junit.Assert.*;

import android.content.Intent;

import com.jalsazo.android.data.FeedItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedItemHelperTest {

	@Test
	public void shortKeysGiveTheItemAndItsDates() throws Exception {
		FeedItem item = FeedItemHelper.BuildFeedItemShortName(new JSONObject(
				"{\"1\":\"302\",\"2\":\"Open evening\",\"3\":\"Meet us\",\"11\":\"event\",\"16\":\"Leeds\","
						+ "\"13\":\"/Date(1799000000000)/\",\"14\":\"/Date(1799000000000+0100)/\",\"20\":\"-16777024\",\"9\":\"null\"}"));
		assertEquals("302", item.ID);
		assertEquals("Open evening", item.Text);
		assertEquals("Meet us", item.SubText);
		assertEquals("event", item.Type);
		assertEquals(1799000000000L, item.Start.getTime());
		assertEquals(1799000000000L, item.End.getTime());
		// The string "-16777024", read as a signed int, is 0xFF0000C0.
		assertEquals(0xFF0000C0, item.BackColor);
		assertEquals(-1, item.TextColor);
		assertNull(item.Intent);
		// A western zone's offset is dropped like an eastern one.
		assertEquals(1799000000000L, FeedItemHelper.BuildFeedItemShortName(new JSONObject("{\"13\":\"/Date(1799000000000-0500)/\"}")).Start.getTime());
	}

	@Test
	public void longKeysGiveTheItemWithOrWithoutDates() throws Exception {
		FeedItem item = FeedItemHelper.BuildFeedItem(new JSONObject(
				"{\"ID\":\"b\",\"Text\":\"Birmingham Alumni\",\"Intent\":\"\",\"Start\":\"/Date(5)/\",\"End\":null,\"Template\":\"HeadlineTextToggle\"}"));
		assertEquals("Birmingham Alumni", item.Text);
		// An empty Intent string is kept as "" and not turned into null.
		assertEquals("", item.Intent);
		assertEquals(5L, item.Start.getTime());
		// A JSON null End gives a null Date.
		assertNull(item.End);

		// Without Start and End, Type is still read.
		FeedItem partial = FeedItemHelper.BuildFeedItem(new JSONObject("{\"Text\":\"x\",\"Type\":\"news\"}"));
		assertEquals("x", partial.Text);
		assertEquals("news", partial.Type);
	}

	@Test
	public void mapAndCalendarIntents() {
		FeedItem item = new FeedItem();
		Intent fallback = FeedItemHelper.BuildMapIntent(item);
		// An item with no location falls back to a United Kingdom map query, and with no Start
		// there is no calendar intent.
		assertTrue(fallback.getData().toString().contains("q=United+Kingdom"));
		assertNull(FeedItemHelper.BuildCalendarIntent(item));

		item.Location = "Leeds";
		item.CID = "42";
		item.Text = "Assessment day";
		item.Start = new java.util.Date(1000);
		assertEquals("http://maps.google.co.uk/maps?sensor=false&q=Leeds&cid=42", FeedItemHelper.BuildMapIntent(item).getData().toString());
		Intent calendar = FeedItemHelper.BuildCalendarIntent(item);
		assertEquals(1000L, calendar.getLongExtra("beginTime", 0));
		// With no End set, the end time repeats Start.
		assertEquals(1000L, calendar.getLongExtra("endTime", 0));
		assertEquals("Assessment day", calendar.getStringExtra("title"));
	}
}
