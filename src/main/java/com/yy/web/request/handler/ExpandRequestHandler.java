/*
 * Serves files from the expand directory. getUri swaps in the expand-relative URI, and doRequest
 * reads it through a FileReaderBase rooted at DEFAULT_PATH for the visitor's factory. It reuses
 * the parent's result, which answers 404 when the read gives null.
 */
package com.yy.web.request.handler;

import com.yy.statuscode.StatuscodeTypeMap;
import com.yy.web.filereader.FileReaderBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 扩展文件请求，读取 WEB-INF/expand 下按工厂、版本链查找的文件
 */
public class ExpandRequestHandler extends AssetsRequestHandler{

    public static final String DEFAULT_PATH = "expand";

    public ExpandRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    @Override
    public String getUri() {
        return getRequestExpandUri();
    }


    @Override
    public StatuscodeTypeMap<byte[]> doRequest(){
        this.outContent = new FileReaderBase(getFactoryKey(), DEFAULT_PATH).read(getUri());
        return result(this.outContent);
    }
}
