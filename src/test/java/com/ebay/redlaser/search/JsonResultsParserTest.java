/*
 * Checks JsonResultsParser against hand-written JSON: search results read from a top-level results
 * array under either image key, and suggestion parsing and its list adapter when there is no
 * result.
 */
package com.ebay.redlaser.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class JsonResultsParserTest {

	@Test
	public void resultsAtTopLevelAndEitherImageSpellingAreRead() throws Exception {
		// When an item has both imgUrl and img_url, the second row shows that img_url wins; an
		// item with neither keeps a null URL.
		ArrayList<SearchResult> results = new JsonResultsParser().parseSearchResult("{\"results\":["
				+ "{\"title\":\"Tea\",\"ean\":\"1\",\"imgUrl\":\"http://i/a\"},"
				+ "{\"title\":\"Mug\",\"ean\":\"2\",\"imgUrl\":\"http://i/b\",\"img_url\":\"http://i/c\"},"
				+ "{\"title\":\"Pot\",\"ean\":\"3\"}]}");
		assertEquals(3, results.size());
		assertEquals("http://i/a", results.get(0).getImgUrl());
		assertEquals("http://i/c", results.get(1).getImgUrl());
		assertNull(results.get(2).getImgUrl());
		// A body without a results array gives an empty list, not null.
		assertEquals(0, new JsonResultsParser().parseSearchResult("{\"products\":{}}").size());
	}

	@Test
	public void suggestionsWithoutResultGiveNoRows() throws Exception {
		// An empty object gives null, while null text gives a value of length 0, and the adapter
		// given no suggestions counts zero rows.
		assertNull(new JsonResultsParser().parseSearchSuggestions("te", "{}"));
		assertEquals(0, new SearchSuggestionsListAdapter(null, null, "te").getCount());
		assertEquals(0, new JsonResultsParser().parseSearchSuggestions("te", null).length());
	}
}
