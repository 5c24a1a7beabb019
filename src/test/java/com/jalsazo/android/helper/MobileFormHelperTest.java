/*
 * Checks that MobileFormHelper builds a form's pages, sections and items from JSON. It covers how
 * null, string and missing values are read and which IME action each item gets.
 */
package com.jalsazo.android.helper;

import static org.junit.Assert.*;

import android.view.inputmethod.EditorInfo;

import com.jalsazo.android.data.MobileControlType;
import com.jalsazo.android.data.MobileForm;
import com.jalsazo.android.data.MobileFormItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileFormHelperTest {

	@Test
	public void buildsPagesSectionsAndItems() throws Exception {
		MobileForm form = MobileFormHelper.BuildForm(new JSONObject("{\"Text\":\"Site Report\",\"Description\":\"d\","
				+ "\"CaseReference\":\"1001\",\"Organisation\":\"Leeds\",\"Pages\":[{\"Text\":null,\"Description\":null,\"Sections\":["
				+ "{\"Text\":\"s\",\"Description\":null,\"Items\":["
				+ "{\"Text\":\"Subject\",\"ControlType\":\"7\",\"Mandatory\":true,\"Hint\":null,\"DefaultValue\":\"\",\"MaxLength\":40},"
				+ "{\"Text\":\"Category\",\"ControlType\":\"list\",\"Mandatory\":\"True\",\"Values\":\"A,B\",\"DefaultValue\":\"B\"}]}]},"
				+ "{\"Text\":\"Broken\"}]}"));
		assertEquals("Site Report", form.Text);
		assertEquals("1001", form.CaseNumber);
		assertEquals("Leeds", form.Organisation);
		// The second page lacks Description and Sections, so only the first is kept.
		assertEquals(1, form.Pages.size());
		assertEquals("", form.Pages.get(0).Text);
		assertNull(form.Pages.get(0).Description);
		// A JSON null section Description is read as the text "null", unlike the page's, which is
		// null.
		assertEquals("null", form.Pages.get(0).Sections.get(0).Description);

		MobileFormItem subject = form.Pages.get(0).Sections.get(0).Items.get(0);
		// A numeric string control type is parsed as that number.
		assertEquals(7, subject.ControlType);
		assertTrue(subject.Mandatory);
		// A JSON null Hint gives false, while an absent Hint gives null.
		assertFalse(subject.Hint);
		// An empty DefaultValue is read as null.
		assertNull(subject.DefaultValue);
		assertEquals(40, subject.MaxLength);
		// A non-final item moves focus to the next field, and the last item gets DONE.
		assertEquals(EditorInfo.IME_ACTION_NEXT, subject.EditorInfoAction);

		MobileFormItem category = form.Pages.get(0).Sections.get(0).Items.get(1);
		// An unrecognized control type falls back to TextSingleLine.
		assertEquals(MobileControlType.TextSingleLine, category.ControlType);
		// Mandatory given as the string "True" is not counted as true.
		assertFalse(category.Mandatory);
		assertNull(category.Hint);
		assertEquals("B", category.DefaultValue);
		assertEquals(EditorInfo.IME_ACTION_DONE, category.EditorInfoAction);
	}
}
