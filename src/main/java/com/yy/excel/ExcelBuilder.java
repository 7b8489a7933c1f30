/*
 * Writes the rows into one sheet of a new XSSF workbook, lets an ExcelFormater style each cell and
 * then adjust the sheet, and serialises the workbook to bytes. Row 0 goes through headCellFormat,
 * every later row through cellFormat, and beforeSave runs once after all cells exist.
 */
package com.yy.excel;

import com.yy.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 生成 xlsx 格式的 Excel
 */
public class ExcelBuilder {
	
	/**
	 * 生成 Excel
	 * @param rows 行数据，第 0 行为表头
	 * @param formater 格式设置
	 * @return xlsx 文件内容，失败时返回 null
	 */
	public byte[] build(List<List<Object>> rows, ExcelFormater formater) {
		XSSFWorkbook workbook = new XSSFWorkbook();
		try {
			Sheet sheet = workbook.createSheet();
			// Rows may differ in length; each row gets exactly as many cells as it has values.
			for (int i = 0; i < rows.size(); i++) {
				Row row = sheet.createRow(i);
				List<Object> values = rows.get(i);
				for (int j = 0; j < values.size(); j++) {
					Cell cell = row.createCell(j);
					setValue(cell, values.get(j));
					// Formatting runs after setValue, so the formater sees the cell already
					// filled.
					if (i == 0) {
						formater.headCellFormat(cell, j);
					} else {
						formater.cellFormat(cell, i, j);
					}
				}
			}
			formater.beforeSave(sheet);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			return out.toByteArray();
		} catch (IOException e) {
			Logger.printStackTrace(e);
			return null;
		} finally {
			// The workbook is closed on both success and failure, and an error while closing is
			// ignored.
			try {
				workbook.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * 按值的类型设置单元格，null 为空单元格
	 */
	private void setValue(Cell cell, Object value) {
		if (value == null) {
			return;
		} else if (value instanceof Number) {
			// Every Number is stored as a double; for example Long 3 becomes 3.0.
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
		} else {
			cell.setCellValue(value.toString());
		}
	}
}
