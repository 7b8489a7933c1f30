/*
 * Serves a static asset. doRequest reads the URI's file through an AssetsFileReader keyed by the
 * visitor's factory. result then wraps the bytes with code 1 or, when nothing was read, sets a
 * failure description and HTTP status 404.
 */
package com.yy.web.request.handler;

import com.yy.statuscode.StatuscodeTypeMap;
import com.yy.web.filereader.AssetsFileReader;
import com.yy.web.request.abstracts.AssetsRequestAbstract;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AssetsRequestHandler extends AssetsRequestAbstract{

    public AssetsRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    @Override
    public boolean filter(){
        return true;
    }


    @Override
    public StatuscodeTypeMap<byte[]> doRequest(){
        AssetsFileReader fileReader = new AssetsFileReader(getFactoryKey());
        String uri = getUri();
        // The read happens only when getFile finds the file, so for a missing file result receives
        // whatever outContent already held.
        if(fileReader.getFile(uri) != null){
            this.outContent = fileReader.readUriFile(uri);
        }
        return result(this.outContent);
    }


    /**
     * 构造读取结果，没有内容时响应 404
     */
    protected StatuscodeTypeMap<byte[]> result(byte[] content){
        StatuscodeTypeMap<byte[]> sm = new StatuscodeTypeMap<byte[]>();
        if(content != null){
            sm.setCode(1);
            sm.setResult(content);
        }else{
            sm.setDescription("获取资源失败");
            getResponse().setStatus(404);
        }
        return sm;
    }
}
