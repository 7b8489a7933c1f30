package com.yy.excel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Excel 生成时的格式设置
 */
public interface ExcelFormater {
	/**
	 * 设置表头单元格格式
	 * @param cell 单元格
	 * @param cellIndex 列号
	 */
	void headCellFormat(Cell cell, int cellIndex);
	/**
	 * 设置数据单元格格式
	 * @param cell 单元格
	 * @param rowIndex 行号
	 * @param cellIndex 列号
	 */
	void cellFormat(Cell cell, int rowIndex, int cellIndex);
	/**
	 * 保存前对工作表的处理
	 * @param sheet 工作表
	 */
	void beforeSave(Sheet sheet);
}
