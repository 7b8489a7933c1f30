/*
 * Holds one page of list results: the rows, the paging counts and a totals map. It renders them as
 * a map under fixed keys, or as a JSON string built from that map.
 */
package com.yy.web.resultset;

import com.alibaba.fastjson.JSONObject;
import com.yy.util.MapValue;

import java.util.HashMap;
import java.util.List;

public class PageListResultStruct {
    public static final String LIST_KEY="list";
    public static final String COUNT_KEY="count";
    public static final String TOTAL_KEY="total";

    private List<MapValue> list;
    private PageCountStruct count;
    private MapValue total;

    public List<MapValue> getList() {
        return list;
    }
    public void setList(List<MapValue> list) {
        this.list = list;
    }
    public PageCountStruct getCount() {
        return count;
    }
    public void setCount(PageCountStruct count) {
        this.count = count;
    }
    public MapValue getTotal() {
        return total;
    }
    public void setTotal(MapValue total) {
        this.total = total;
    }
    
    /**
     * All three keys are always put, even when a field was never set, so callers read null rather
     * than a missing key.
     */
    public MapValue toMap(){
    	MapValue map=new MapValue(new HashMap<>());
    	map.put(LIST_KEY, this.getList());
    	map.put(COUNT_KEY, this.getCount());
    	map.put(TOTAL_KEY, this.getTotal());
    	return map;
    }
    
    @Override
    public String toString() {
    	// The JSON is built from toMap, so it uses the list, count and total keys, and the count
    	// object is serialized by fastjson.
    	return JSONObject.toJSONString(this.toMap());
    }
}
