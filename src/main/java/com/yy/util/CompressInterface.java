/*
 * For JS and for CSS alike it declares six overloads: one or many strings returning compressed
 * text, and one or many source files, optionally with an output file, returning nothing.
 */
package com.yy.util;

import java.io.File;

/**
 * JS、CSS 代码压缩接口
 */
public interface CompressInterface {
	String compressJs(String content);
	String compressJs(String[] content);
	void compressJs(File sourceFile);
	void compressJs(File[] sourceFiles);
	void compressJs(File sourceFile, File outFile);
	void compressJs(File[] sourceFiles, File outFile);
	String compressCss(String content);
	String compressCss(String[] content);
	void compressCss(File sourceFile);
	void compressCss(File[] sourceFiles);
	void compressCss(File sourceFile, File outFile);
	void compressCss(File[] sourceFiles, File outFile);
}
