/*
 * Converts a POI cell into a Java value according to its cell type.
 */
package com.yy.excel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * 读取 Excel 单元格
 */
public class ExcelReader {
	
	/**
	 * 按单元格类型获取值
	 * @param cell 单元格
	 * @return 字符串、数字、日期、逻辑值或公式，空单元格为 null
	 */
	public static Object getTypeValue(Cell cell) {
		if (cell == null) {
			return null;
		}
		switch (cell.getCellTypeEnum()) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			// Numeric cells with a date format return a Date, and all others return a Double.
			return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue();
		case BOOLEAN:
			return cell.getBooleanCellValue();
		case FORMULA:
			// Returns the formula text, not its computed value.
			return cell.getCellFormula();
		default:
			// Blank, error and other types give null.
			return null;
		}
	}
}
