/*
 * Checks StatuscodeMap's JSON parsing and serialization. Blank or malformed text parses to null. A
 * result list survives toJson and parse with its values and key order intact, and the code and
 * result are carried in keys c and r.
 */
package com.yy.statuscode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.yy.util.MapValue;

public class StatuscodeMapTest {

	@Test
	public void parseRejectsBlankAndInvalidJson() {
		assertNull(StatuscodeMap.parse(""));
		assertNull(StatuscodeMap.parse(" \n"));
		assertNull(StatuscodeMap.parse("not json"));
	}

	@Test
	public void jsonRoundTripKeepsRowsAndColumnOrder() {
		MapValue row = new MapValue();
		row.put("zeta", 1);
		row.put("alpha", "a");
		StatuscodeMap sm = new StatuscodeMap();
		sm.setCode(1);
		sm.setResult(Arrays.asList(row));
		String json = sm.toJson();
		assertEquals("{\"c\":1,\"r\":[{\"zeta\":1,\"alpha\":\"a\"}]}", json);
		List<MapValue> rows = StatuscodeMap.parse(json).getResultAsList();
		assertEquals(row, rows.get(0));
		// Comparing keySet as a list checks the order, which map equality alone does not.
		assertEquals(Arrays.asList("zeta", "alpha"), new ArrayList<>(rows.get(0).keySet()));
	}
}
